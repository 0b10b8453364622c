/*
 * Represents the signed-in doctor's account, filled once from JSON by fromJson and then read
 * through getters. Optional identifiers (id, photo, specialiteId, etablissementId) may be null,
 * while text fields default to empty strings.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente le compte médecin connecté au portail professionnel.
 */
public class ModeleMedecin {
    private String id;
    private String nom;
    private String prenom;
    private String email;
    private String telephone;
    private String photo;
    private String specialiteId;
    private String adresseCabinet;
    private String etablissementId;
    private String role;

    /**
     * Construit un objet ModeleMedecin à partir d'un JSONObject.
     */
    public static ModeleMedecin fromJson(JSONObject json) {
        ModeleMedecin med = new ModeleMedecin();
        med.id = json.optString("id", null);
        med.nom = json.optString("nom", "");
        med.prenom = json.optString("prenom", "");
        med.email = json.optString("email", "");
        med.telephone = json.optString("telephone", "");
        med.photo = json.optString("photo", null);
        med.specialiteId = json.optString("specialite_id", null);
        med.adresseCabinet = json.optString("adresse_cabinet", "");
        // à défaut de etablissement_id, on se replie sur la clé "etablissement"
        String etabId = json.optString("etablissement_id", null);
        // An empty value or the text "null" counts as missing too, so the second key is consulted
        // in those cases as well.
        if (etabId == null || etabId.isEmpty() || "null".equals(etabId)) {
            etabId = json.optString("etablissement", null);
        }
        // Checked again after the fallback so the field ends up either a usable id or null, never
        // empty or "null".
        med.etablissementId = (etabId != null && !etabId.isEmpty() && !"null".equals(etabId)) ? etabId : null;
        // Role defaults to medecin when absent.
        med.role = json.optString("role", "medecin");
        return med;
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public String getNomComplet() {
        // The order is nom then prenom, the reverse of ModeleMedecinAffilie; with both empty the
        // result is "".
        return (nom + " " + prenom).trim();
    }

    public String getId() { return id; }
    public String getNom() { return nom; }
    public String getPrenom() { return prenom; }
    public String getEmail() { return email; }
    public String getTelephone() { return telephone; }
    public String getPhoto() { return photo; }
    public String getSpecialiteId() { return specialiteId; }
    public String getAdresseCabinet() { return adresseCabinet; }
    public String getEtablissementId() { return etablissementId; }
    public String getRole() { return role; }
}
