/*
 * Holds a person record parsed once from JSON. The kinship label is kept only as the "designation"
 * of a nested "lien_parente" object, and the full name comes back trimmed.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModeleProche {
    private String id;
    private String nom;
    private String prenom;
    private String telephone;
    private String dateNaissance;
    private String lienParente;

    public static ModeleProche fromJson(JSONObject obj) {
        ModeleProche p = new ModeleProche();
        p.id            = obj.optString("id", obj.optString("_id", null));
        p.nom           = obj.optString("nom", "");
        p.prenom        = obj.optString("prenom", "");
        p.telephone     = obj.isNull("telephone")      ? "" : obj.optString("telephone", "");
        p.dateNaissance = obj.isNull("date_naissance") ? "" : obj.optString("date_naissance", "");
        // If lien_parente is absent or is not an object, the label is "".
        JSONObject lien = obj.optJSONObject("lien_parente");
        p.lienParente   = lien != null ? lien.optString("designation", "") : "";
        return p;
    }

    /**
     * The result is "nom prenom", trimmed. It is never null, because nom and prenom default to "".
     */
    public String getNomComplet()   { return (nom + " " + prenom).trim(); }
    public String getId()           { return id; }
    public String getTelephone()    { return telephone; }
    public String getDateNaissance(){ return dateNaissance; }
    public String getLienParente()  { return lienParente; }
}
