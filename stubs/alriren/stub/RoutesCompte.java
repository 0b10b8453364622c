/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace médecin : tableau de bord, portfolio, mon compte, sous-utilisateurs ».
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RoutesCompte {

    private static final String[] CHAMPS_PORTFOLIO = {
        "description", "adresse", "telephone", "email", "site_web", "formations", "experiences", "langues"
    };

    static void enregistrer() {
        // ── Portfolio : un seul par médecin, créé au premier enregistrement ──
        get("/api/v1/medecin/portfolio", r -> {
            medecinSeul(r, false);
            return new JSONObject().put("data", publierPortfolio(portfolio(r, false)));
        });
        post("/api/v1/medecin/portfolio", r -> {
            medecinSeul(r, false);
            JSONObject c = r.corps;
            if (!c.isNull("annees_experience")
                    && !String.valueOf(c.get("annees_experience")).matches("\\d+"))
                throw erreur(422, "Les années d'expérience doivent être un entier positif.");
            for (String champ : new String[]{"formations", "experiences", "langues"})
                if (c.has(champ) && !(c.get(champ) instanceof JSONArray))
                    throw erreur(422, "Le champ " + champ + " doit être une liste.");
            if (c.has("langues"))
                for (Object code : c.getJSONArray("langues"))
                    if (!String.valueOf(code).matches("(?i)fr|ar|en")) throw erreur(422, "Langue inconnue : " + code);
            JSONObject p = portfolio(r, true);
            fusionner(p, c, CHAMPS_PORTFOLIO);
            if (c.has("annees_experience")) p.put("annees_experience", c.isNull("annees_experience")
                    ? JSONObject.NULL : Integer.parseInt(String.valueOf(c.get("annees_experience"))));
            if (!c.isNull("wilaya_id")) p.put("wilaya_id", idExistant("wilayas", c.get("wilaya_id")));
            if (!c.isNull("specialite_id"))
                p.put("specialite_id", idExistant("specialites", c.get("specialite_id")));
            return message("Portfolio enregistré.").put("data", publierPortfolio(p));
        });

        // ── Mon compte : le compte connecté lui-même ──
        get("/api/v1/medecin/account", r -> new JSONObject().put("data", publierCompte(r)));
        post("/api/v1/medecin/account", r -> {
            JSONObject c = r.corps;
            for (String champ : new String[]{"nom", "prenom", "email"})
                if (c.has(champ)) exige(c, champ);
            if (c.has("email")) emailLibre(c.getString("email").trim(), r.compte);
            if (c.has("password")) {
                if (!c.optString("password").equals(c.optString("password_confirmation", null)))
                    throw erreur(422, "La confirmation du mot de passe ne correspond pas.");
                motDePasse(c);
            }
            fusionner(r.compte, c, "nom", "prenom", "telephone", "genre", "date_naissance", "adresse_cabinet", "password");
            if (c.has("email")) r.compte.put("email", c.getString("email").trim());
            if (!c.isNull("wilaya_id")) r.compte.put("wilaya_id", idExistant("wilayas", c.get("wilaya_id")));
            return message("Profil mis à jour.").put("data", publierCompte(r));
        });
        post("/api/v1/medecin/add-document", r -> {
            String designation = exige(r.corps, "designation");
            String fichier = exige(r.corps, "fichier");
            if (!fichier.startsWith("data:") || !fichier.contains(";base64,"))
                throw erreur(422, "Le fichier doit être envoyé en data-URI base64.");
            JSONObject doc = r.ajouter("documents_justificatifs", new JSONObject()
                    .put("compte_id", r.compte.get("id")).put("designation", designation)
                    .put("fichier", stockerFichier(fichier)).put("type_document", JSONObject.NULL));
            return message("Document ajouté.").put("data", publier(doc));
        });
        post("/api/v1/medecin/delete-document/{id}", r -> {
            table("documents_justificatifs").remove(document(r, r.p("id")));
            return message("Document supprimé.");
        });

        // ── Sous-utilisateurs du médecin indépendant ──
        get("/api/v1/medecin/sous-utilisateurs", r -> {
            medecinSeul(r, true);
            return pagine(sousUtilisateurs(r), r);
        });
        post("/api/v1/medecin/add-sous-utilisateur", r -> {
            medecinSeul(r, true);
            JSONObject c = r.corps;
            JSONObject su = new JSONObject().put("espace", "medecin").put("role", "sous_utilisateur")
                    .put("medecin_id", r.compte.get("id")).put("etablissement_id", JSONObject.NULL).put("actif", true);
            for (String champ : new String[]{"nom", "prenom", "email"}) su.put(champ, exige(c, champ));
            emailLibre(su.getString("email"), null);
            su.put("password", motDePasse(c));
            su.put("genre", genre(c.optString("genre", "homme")));
            su.put("telephone", c.optString("telephone", ""));
            for (String perm : RoutesSession.PERMISSIONS) su.put(perm, false);
            permissions(su, c);
            return message("Sous-utilisateur ajouté.").put("data", publier(r.ajouter("comptes", su)));
        });
        post("/api/v1/medecin/update-sous-utilisateur/{id}", r -> {
            medecinSeul(r, true);
            JSONObject su = r.ligne("comptes", r.p("id"));
            JSONObject c = r.corps;
            for (String champ : new String[]{"nom", "prenom", "email"})
                if (c.has(champ)) su.put(champ, exige(c, champ));
            if (c.has("email")) emailLibre(su.getString("email"), su);
            if (c.has("password") && !c.optString("password").isEmpty()) su.put("password", motDePasse(c));
            if (c.has("genre")) su.put("genre", genre(c.optString("genre")));
            fusionner(su, c, "telephone");
            permissions(su, c);
            return message("Sous-utilisateur modifié.").put("data", publier(su));
        });
        post("/api/v1/medecin/delete-sous-utilisateur/{id}", r -> {
            medecinSeul(r, true);
            r.supprimer("comptes", r.p("id"));
            return message("Sous-utilisateur supprimé.");
        });
    }

    /** Refuse (403) à un sous-utilisateur ou assistant ; et, si independant, à un médecin d'établissement. */
    static void medecinSeul(Requete r, boolean independant) {
        if (!"medecin".equals(r.compte.optString("role", "medecin"))
                || (independant && !r.compte.isNull("etablissement_id")))
            throw erreur(403, "Vous n'avez pas la permission d'accéder à cette ressource.");
    }

    /** Portfolio du médecin ; créé (vide, spécialité et wilaya du compte) si creer, sinon un brouillon non gardé. */
    private static JSONObject portfolio(Requete r, boolean creer) {
        List<JSONObject> lignes = r.lignes("portfolios");
        if (!lignes.isEmpty()) return lignes.get(0);
        JSONObject p = new JSONObject().put("medecin_id", Integer.parseInt(r.medecinId()))
                .put("description", "").put("annees_experience", JSONObject.NULL)
                .put("adresse", r.compte.optString("adresse_cabinet", "")).put("telephone", r.compte.optString("telephone", ""))
                .put("email", r.compte.optString("email", "")).put("site_web", "")
                .put("formations", new JSONArray()).put("experiences", new JSONArray()).put("langues", new JSONArray())
                .putOpt("specialite_id", r.compte.opt("specialite_id")).putOpt("wilaya_id", r.compte.opt("wilaya_id"));
        return creer ? r.ajouter("portfolios", p) : p;
    }

    private static JSONObject publierPortfolio(JSONObject p) {
        JSONObject res = publier(p);
        JSONObject specialite = trouver("specialites", p.opt("specialite_id"));
        res.put("specialite", specialite == null ? JSONObject.NULL : publier(specialite));
        JSONObject wilaya = trouver("wilayas", p.opt("wilaya_id"));
        res.put("wilaya", wilaya == null ? JSONObject.NULL : publier(wilaya));
        return res;
    }

    /** Profil du compte connecté, avec sa wilaya, sa spécialité et ses documents justificatifs. */
    private static JSONObject publierCompte(Requete r) {
        JSONObject res = publier(r.compte);
        JSONObject wilaya = trouver("wilayas", r.compte.opt("wilaya_id"));
        if (wilaya != null) res.put("wilaya", publier(wilaya));
        JSONObject specialite = trouver("specialites", r.compte.opt("specialite_id"));
        if (specialite != null) res.put("specialite", publier(specialite));
        res.put("actif", r.compte.optBoolean("actif", true));
        JSONArray docs = new JSONArray();
        for (JSONObject d : table("documents_justificatifs"))
            if (memeId(d.opt("compte_id"), r.compte.get("id"))) docs.put(publier(d));
        return res.put("documents_justificatifs", docs);
    }

    private static JSONObject document(Requete r, String id) {
        for (JSONObject d : table("documents_justificatifs"))
            if (memeId(d.opt("id"), id) && memeId(d.opt("compte_id"), r.compte.get("id"))) return d;
        throw erreur(404, "Document introuvable.");
    }

    private static List<JSONObject> sousUtilisateurs(Requete r) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject c : r.lignes("comptes"))
            if (memeId(c.opt("medecin_id"), r.compte.get("id"))) res.add(c);
        return res;
    }

    /** Pose les permissions présentes dans le corps (booléens) ; 422 s'il n'en reste aucune. */
    private static void permissions(JSONObject su, JSONObject corps) {
        boolean auMoinsUne = false;
        for (String perm : RoutesSession.PERMISSIONS) {
            if (corps.has(perm)) su.put(perm, corps.optBoolean(perm, false));
            auMoinsUne |= su.optBoolean(perm, false);
        }
        if (!auMoinsUne) throw erreur(422, "Donnez au moins une permission.");
    }

    /** 422 si un autre compte de l'espace médecin a déjà cet email. */
    private static void emailLibre(String email, JSONObject soi) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw erreur(422, "L'adresse email n'est pas valide.");
        for (JSONObject c : table("comptes"))
            if (c != soi && "medecin".equals(c.optString("espace")) && email.equalsIgnoreCase(c.optString("email")))
                throw erreur(422, "Cette adresse email est déjà utilisée.");
    }

    private static String motDePasse(JSONObject corps) {
        String mdp = corps.optString("password", "");
        if (mdp.length() < 6) throw erreur(422, "Le mot de passe doit contenir au moins 6 caractères.");
        return mdp;
    }

    private static String genre(String genre) {
        if (!"homme".equals(genre) && !"femme".equals(genre)) throw erreur(422, "Le genre doit être homme ou femme.");
        return genre;
    }

    /** Id d'une ligne existante de la table (nombre) ; 422 sinon. */
    private static Object idExistant(String table, Object id) {
        JSONObject ligne = trouver(table, id);
        if (ligne == null) throw erreur(422, "Identifiant inconnu dans " + table + " : " + id);
        return ligne.get("id");
    }
}
