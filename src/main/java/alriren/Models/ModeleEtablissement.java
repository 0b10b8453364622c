/*
 * Maps one establishment record from a JSON object into private fields, which only the static
 * fromJson factory writes and the getters only read. Missing text fields become empty strings,
 * except id, wilaya_id and photo, whose default is null. An object made with the implicit
 * constructor instead has every field null and etat false.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente un établissement médical.
 */
public class ModeleEtablissement {
    private String  id;
    private String  designation;
    private String  adresse;
    private String  wilayaId;
    private String  wilaya;
    private String  telephone;
    private String  email;
    private String  type;
    private String  photo;
    private String  dateDebutContrat;
    private String  dateFinContrat;
    /**
     * ISO copy of the contract end date, read from its own key; nothing here converts between it
     * and dateFinContrat.
     */
    private String  dateFinContratIso;
    private boolean etat;

    public static ModeleEtablissement fromJson(JSONObject json) {
        ModeleEtablissement etab = new ModeleEtablissement();
        etab.id                  = json.optString("id", null);
        etab.designation         = json.optString("designation", "");
        etab.adresse             = json.optString("adresse", "");
        etab.wilayaId            = json.optString("wilaya_id", null);
        // wilaya peut être un objet ou une chaîne
        JSONObject wilayaObj = json.optJSONObject("wilaya");
        // optJSONObject gives null both when the key is missing and when it holds a plain string,
        // so a string or absent wilaya falls to the else branch.
        if (wilayaObj != null) {
            // Inside an object, designation wins, nom is the fallback and an empty string the last
            // resort; for example {"nom":"X"} gives "X".
            etab.wilaya = wilayaObj.optString("designation", wilayaObj.optString("nom", ""));
        } else {
            etab.wilaya = json.optString("wilaya", "");
        }
        etab.telephone           = json.optString("telephone", "");
        etab.email               = json.optString("email", "");
        etab.type                = json.optString("type", "");
        etab.photo               = json.optString("photo", null);
        etab.dateDebutContrat    = json.optString("date_debut_contrat", "");
        etab.dateFinContrat      = json.optString("date_fin_contrat", "");
        etab.dateFinContratIso   = json.optString("date_fin_contrat_iso", "");
        // An establishment with no etat key counts as active (true).
        etab.etat                = json.optBoolean("etat", true);
        return etab;
    }

    public String getId()                { return id; }
    public String getDesignation()       { return designation; }
    public String getAdresse()           { return adresse; }
    public String getWilayaId()          { return wilayaId; }
    public String getWilaya()            { return wilaya; }
    public String getTelephone()         { return telephone; }
    public String getEmail()             { return email; }
    public String getType()              { return type; }
    public String getPhoto()             { return photo; }
    public String getDateDebutContrat()  { return dateDebutContrat; }
    public String getDateFinContrat()    { return dateFinContrat; }
    public String getDateFinContratIso() { return dateFinContratIso; }
    public boolean isEtat()              { return etat; }
}
