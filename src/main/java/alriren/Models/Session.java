/*
 * Holds the logged-in state for the whole application in static fields: the active space, token,
 * doctor or establishment profile, role and permission map. A caller picks the space with
 * setEspace, then chargerDepuisApi fetches the matching profile over the network. For the doctor
 * space it also fetches permissions, which may overwrite the role taken from the profile. vider
 * puts every field back to its starting value.
 */
package alriren.Models;

import alriren.Helpers.NetworkApi;

import org.json.JSONObject;

public class Session {

    public static final String ESPACE_MEDECIN       = "medecin";
    public static final String ESPACE_ETABLISSEMENT = "etablissement";

    /**
     * The doctor space stays active until setEspace or vider changes it.
     */
    private static String espace = ESPACE_MEDECIN;

    private static String token;
    private static ModeleMedecin medecin;
    /**
     * The starting value "medecin" grants every permission through hasPerm until a profile or a
     * permission response sets another role.
     */
    private static String role = "medecin";
    private static JSONObject permissions;
    private static ModeleEtablissement etablissement;

    public static String getEspace()                   { return espace; }
    /**
     * Any value other than the establishment constant, null included, selects the doctor space.
     */
    public static void setEspace(String e)             { espace = ESPACE_ETABLISSEMENT.equals(e) ? ESPACE_ETABLISSEMENT : ESPACE_MEDECIN; }
    public static boolean estEtablissement()           { return ESPACE_ETABLISSEMENT.equals(espace); }

    public static String getToken()                    { return token; }
    public static void setToken(String t)              { token = t; }

    public static ModeleMedecin getMedecin()           { return medecin; }

    public static void setMedecin(ModeleMedecin m) {
        medecin = m;
        // A null or empty role in the profile leaves the previous role in place rather than
        // clearing it.
        if (m != null && m.getRole() != null && !m.getRole().isEmpty())
            role = m.getRole();
    }

    public static ModeleEtablissement getEtablissement()                       { return etablissement; }
    public static void setEtablissement(ModeleEtablissement e)                 { etablissement = e; }

    /**
     * Returns "" when the profile for the active space is not loaded.
     */
    public static String getNomAffiche() {
        if (estEtablissement())
            return etablissement != null ? etablissement.getDesignation() : "";
        return medecin != null ? medecin.getNomComplet() : "";
    }

    public static String getRole()                     { return role; }
    public static boolean isMedecin()                  { return "medecin".equals(role); }
    /**
     * Also true when no doctor is loaded, as in establishment space or before loading.
     */
    public static boolean estIndependant()             { return medecin == null || medecin.getEtablissementId() == null; }

    public static boolean hasPerm(String perm) {
        // The establishment space and the "medecin" role bypass the map. Any other role needs its
        // flag set to true in the permission response, and until that response loads every check
        // is false.
        if (estEtablissement() || isMedecin()) return true;
        return permissions != null && permissions.optBoolean(perm, false);
    }

    public static boolean chargerDepuisApi() {
        return estEtablissement() ? chargerEtablissement() : chargerMedecin();
    }

    private static boolean chargerMedecin() {
        try {
            JSONObject res = NetworkApi.httpGet("/api/v1/medecin/me");
            // A null response, or any status other than 200, counts as failure and leaves the
            // session unchanged. A missing status reads as 0 and also fails.
            if (res == null || res.optInt("http_status") != 200) return false;
            JSONObject data = res.optJSONObject("data");
            if (data == null) return false;
            setMedecin(ModeleMedecin.fromJson(data));
            // Runs after setMedecin so that a role in the permission response overrides the
            // profile's role. A failed permission fetch does not make this load fail.
            chargerPermissions();
            return true;
        } catch (Exception e) {
            System.err.println("Erreur chargement session médecin : " + e.getMessage());
            return false;
        }
    }

    private static boolean chargerEtablissement() {
        try {
            JSONObject res = NetworkApi.httpGet("/api/v1/etablissement/account");
            if (res == null || res.optInt("http_status") != 200) return false;
            JSONObject data = res.optJSONObject("data");
            // Unlike the doctor path, a response with no "data" object is parsed as the profile
            // itself rather than rejected.
            if (data == null) data = res;
            setEtablissement(ModeleEtablissement.fromJson(data));
            return true;
        } catch (Exception e) {
            System.err.println("Erreur chargement session établissement : " + e.getMessage());
            return false;
        }
    }

    public static void chargerPermissions() {
        try {
            JSONObject res = NetworkApi.httpGet("/api/v1/medecin/permissions");
            if (res == null || res.optInt("http_status") != 200) return;
            JSONObject data = res.optJSONObject("data");
            // Same fallback: with no "data" object the whole response becomes the permission map,
            // and hasPerm reads flags from it directly.
            permissions = data != null ? data : res;
            String r = permissions.optString("role", null);
            if (r != null && !r.isEmpty()) role = r;
        } catch (Exception e) {
            // Failures are only logged, and the earlier permissions and role stay as they were.
            System.err.println("Erreur chargement permissions : " + e.getMessage());
        }
    }

    /**
     * Restores the starting values, so afterwards hasPerm returns true again because the role is
     * back to "medecin".
     */
    public static void vider() {
        espace = ESPACE_MEDECIN;
        token = null;
        medecin = null;
        role = "medecin";
        permissions = null;
        etablissement = null;
    }
}
