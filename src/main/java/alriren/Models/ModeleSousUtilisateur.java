/*
 * Wraps a user JSON object. Common fields are copied out at parse time, and the whole object is
 * kept so that permission flags can be read by key later.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModeleSousUtilisateur {

    private String id;
    private String nom;
    private String prenom;
    private String email;
    private String genre;
    private String telephone;
    private JSONObject brut;

    public static ModeleSousUtilisateur fromJson(JSONObject obj) {
        ModeleSousUtilisateur m = new ModeleSousUtilisateur();
        m.id        = obj.optString("id", obj.optString("_id", null));
        m.nom       = obj.optString("nom", "");
        m.prenom    = obj.optString("prenom", "");
        m.email     = obj.optString("email", "");
        m.genre     = obj.optString("genre", "");
        m.telephone = obj.optString("telephone", "");
        // The object passed in is stored as the same reference, so permission lookups see whatever
        // it holds at call time.
        m.brut      = obj;
        return m;
    }

    public String getId()          { return id; }
    public String getNom()         { return nom; }
    public String getPrenom()      { return prenom; }
    /**
     * The order here is "prenom nom", the reverse of the full names built by the other models.
     */
    public String getNomComplet()  { return (prenom + " " + nom).trim(); }
    public String getEmail()       { return email; }
    public String getGenre()       { return genre; }
    public String getTelephone()   { return telephone; }
    /**
     * A missing key gives false.
     */
    public boolean getPerm(String p) { return brut != null && brut.optBoolean(p, false); }
}
