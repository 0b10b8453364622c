/*
 * Stand-in de l'API REST ALRIREN : routes de la session (connexion,
 * déconnexion, profil du compte connecté, permissions).
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import org.json.JSONObject;

class RoutesSession {

    /** Permissions d'un sous-utilisateur ou d'un assistant, à plat sur son compte. */
    static final String[] PERMISSIONS = {
        "horaires_perm", "types_consultation_perm", "rdv_perm", "consultation_impayee_perm", "operations_perm",
        "medicament_perm", "trouver_patient_perm", "patients_perm", "depenses_perm", "benefices_perm", "calendrier_perm"
    };

    static void enregistrer() {
        for (String espace : new String[]{"medecin", "etablissement"}) {
            publique("POST", "/api/v1/" + espace + "/auth/login", r -> connexion(r, espace));
            post("/api/v1/" + espace + "/auth/logout", r -> {
                deconnecter(r.jeton);
                return message("Déconnecté.");
            });
        }
        get("/api/v1/medecin/me", r -> new JSONObject().put("data", publier(r.compte)));
        get("/api/v1/medecin/permissions", r -> {
            boolean medecin = "medecin".equals(r.compte.optString("role", "medecin"));
            JSONObject data = new JSONObject().put("role", r.compte.optString("role", "medecin"));
            for (String p : PERMISSIONS) data.put(p, medecin || r.compte.optBoolean(p, false));
            return new JSONObject().put("data", data);
        });
        get("/api/v1/etablissement/account", r -> new JSONObject().put("data", publier(r.compte)));
    }

    private static JSONObject connexion(ServeurStub.Requete r, String espace) {
        String email = r.corps.optString("email", "").trim();
        String motDePasse = r.corps.optString("password", "");
        if (email.isEmpty() || motDePasse.isEmpty()) throw erreur(422, "L'email et le mot de passe sont obligatoires.");
        for (JSONObject compte : table("comptes"))
            if (espace.equals(compte.optString("espace")) && email.equalsIgnoreCase(compte.optString("email"))
                    && motDePasse.equals(compte.optString("password"))) {
                String jeton = connecter(compte);
                return new JSONObject().put("data", new JSONObject().put("token", jeton));
            }
        throw erreur(401, "Email ou mot de passe incorrect.");
    }
}
