/*
 * Represents a collaborator affiliated with the establishment, parsed from JSON with empty-string
 * defaults for text. It also keeps the whole source object in brut so that getPerm can read any
 * boolean flag by key without a dedicated field.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente un collaborateur (médecin ou professionnel de santé) affilié à l'établissement.
 */
public class ModeleMedecinAffilie {
    private String id;
    private String nom;
    private String prenom;
    private String email;
    private String genre;
    private String telephone;
    private String dateNaissance;
    private String specialiteId;
    private String specialiteDesignation;
    private String role;
    private String serviceId;
    private boolean show;
    private JSONObject brut;

    public static ModeleMedecinAffilie fromJson(JSONObject json) {
        ModeleMedecinAffilie item = new ModeleMedecinAffilie();
        item.id         = json.optString("id", json.optString("_id", null));
        item.nom        = json.optString("nom", "");
        item.prenom     = json.optString("prenom", "");
        item.email      = json.optString("email", "");
        item.genre      = json.optString("genre", "");
        item.telephone  = json.optString("telephone", "");
        item.dateNaissance = json.optString("date_naissance", "");
        item.specialiteId  = json.optString("specialite_id", null);

        JSONObject specialite = json.optJSONObject("specialite");
        // Only the designation of the nested specialite object is kept; without that object it is
        // empty even when specialite_id is set.
        item.specialiteDesignation = specialite != null
                ? specialite.optString("designation", "") : "";

        item.role      = json.optString("role", "medecin");
        item.serviceId = json.optString("service_id", null);
        // A missing show defaults to true, so a collaborator counts as shown unless the JSON sets
        // it to false.
        item.show      = json.optBoolean("show", true);
        // Holds a reference to the caller's JSONObject, so later changes to that object show up in
        // getPerm.
        item.brut      = json;
        return item;
    }

    public String getId()                   { return id; }
    public String getNom()                  { return nom; }
    public String getPrenom()               { return prenom; }
    /**
     * Unlike ModeleMedecin, prenom comes first here.
     */
    public String getNomComplet()           { return (prenom + " " + nom).trim(); }
    public String getEmail()                { return email; }
    public String getGenre()                { return genre; }
    public String getTelephone()            { return telephone; }
    public String getDateNaissance()        { return dateNaissance; }
    public String getSpecialiteId()         { return specialiteId; }
    public String getSpecialiteDesignation(){ return specialiteDesignation; }
    public String getRole()                 { return role; }
    /**
     * Exact, case-sensitive match; any other role, including an empty one, gives false.
     */
    public boolean isMedecin()              { return "medecin".equals(role); }
    public String getServiceId()            { return serviceId; }
    public boolean isShow()                 { return show; }

    /**
     * Returns false when brut is null, when the key is absent, or when its value cannot be read as
     * a boolean; for example with {"x":true}, getPerm("x") is true and getPerm("y") is false.
     */
    public boolean getPerm(String cle) {
        return brut != null && brut.optBoolean(cle, false);
    }
}
