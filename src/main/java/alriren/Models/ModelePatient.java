/*
 * Represents a patient managed by the doctor, parsed from JSON into strings, all defaulting to
 * empty except id, plus an authorisation flag. isAuthorized takes precedence; etat is used only
 * when isAuthorized is missing, and both missing means not authorised.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente un patient géré par le médecin dans le portail pro.
 */
public class ModelePatient {
    private String id;
    private String nom;
    private String prenom;
    private String email;
    private String telephone;
    private String genre;
    private String dateNaissance;
    private String adresse;
    private String photo;
    private String wilaya;
    private boolean autorise;

    public static ModelePatient fromJson(JSONObject json) {
        ModelePatient pat = new ModelePatient();
        pat.id            = json.optString("id", json.optString("_id", null));
        pat.nom           = json.optString("nom", "");
        pat.prenom        = json.optString("prenom", "");
        // val maps absent and JSON null values to empty strings, so these fields can be shown
        // without null checks.
        pat.email         = val(json, "email");
        pat.telephone     = val(json, "telephone");
        pat.genre         = val(json, "genre");
        pat.dateNaissance = val(json, "date_naissance");
        pat.adresse       = val(json, "adresse");
        pat.photo         = val(json, "photo");

        JSONObject wilayaObj = json.optJSONObject("wilaya");
        // Only a wilaya object yields a name; a plain string under wilaya gives an empty string,
        // unlike in ModeleEtablissement.
        pat.wilaya = wilayaObj != null ? wilayaObj.optString("designation", "") : "";

        // isAuthorized prioritaire, sinon etat
        pat.autorise = json.optBoolean("isAuthorized",
                           json.optBoolean("etat", false));
        return pat;
    }

    private static String val(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    /**
     * nom then prenom, trimmed, so a missing part leaves no stray space.
     */
    public String getNomComplet()    { return (nom + " " + prenom).trim(); }
    public String getId()            { return id; }
    public String getNom()           { return nom; }
    public String getPrenom()        { return prenom; }
    public String getEmail()         { return email; }
    public String getTelephone()     { return telephone; }
    public String getGenre()         { return genre; }
    public String getDateNaissance() { return dateNaissance; }
    public String getAdresse()       { return adresse; }
    public String getPhoto()         { return photo; }
    public String getWilaya()        { return wilaya; }
    public boolean estAutorise()     { return autorise; }
}
