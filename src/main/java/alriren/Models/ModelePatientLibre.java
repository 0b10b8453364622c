/*
 * Builds a read-only patient record from one JSON object. The static factory gives each text field
 * a fallback so getters return "" rather than null. The id is the exception: it stays null when
 * neither "id" nor "_id" is present.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModelePatientLibre {
    private String id;
    private String nom;
    private String prenom;
    private String telephone;
    private String genre;
    private String dateNaissance;
    private String email;
    private String adresse;
    private String wilaya;

    /**
     * A missing key or a JSON null gives "" for each text field. The wilaya comes from the nested
     * object's "designation", so a wilaya sent as a plain string instead of an object ends up as
     * "".
     */
    public static ModelePatientLibre fromJson(JSONObject obj) {
        ModelePatientLibre p = new ModelePatientLibre();
        p.id            = obj.optString("id", obj.optString("_id", null));
        p.nom           = obj.optString("nom", "");
        p.prenom        = obj.optString("prenom", "");
        p.telephone     = obj.isNull("telephone")      ? "" : obj.optString("telephone", "");
        p.genre         = obj.isNull("genre")          ? "" : obj.optString("genre", "");
        p.dateNaissance = obj.isNull("date_naissance") ? "" : obj.optString("date_naissance", "");
        p.email         = obj.isNull("email")          ? "" : obj.optString("email", "");
        p.adresse       = obj.isNull("adresse")        ? "" : obj.optString("adresse", "");
        JSONObject wil  = obj.optJSONObject("wilaya");
        p.wilaya        = wil != null ? wil.optString("designation", "") : "";
        return p;
    }

    /**
     * Trimmed so that an empty part leaves no stray space, e.g. nom "Benali" with prenom "" gives
     * "Benali".
     */
    public String getNomComplet() { return (nom + " " + prenom).trim(); }

    public String getId()           { return id; }
    public String getNom()          { return nom; }
    public String getPrenom()       { return prenom; }
    public String getTelephone()    { return telephone; }
    public String getGenre()        { return genre; }
    public String getDateNaissance(){ return dateNaissance; }
    public String getEmail()        { return email; }
    public String getAdresse()      { return adresse; }
    public String getWilaya()       { return wilaya; }
}
