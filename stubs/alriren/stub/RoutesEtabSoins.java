/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace établissement : services, blocs, chambres, hospitalisations, analyses, bilans ».
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RoutesEtabSoins {

    private static final String E = "/api/v1/etablissement";

    static void enregistrer() {
        /* ==================== Services ==================== */
        get(E + "/services", r -> pagine(publierTous(r, r.lignes("services"), RoutesEtabSoins::service), r));
        post(E + "/services", r -> cree("Service ajouté.", service(r, r.ajouter("services", lireService(r, new JSONObject())))));
        post(E + "/services/{id}/update", r -> cree("Service modifié.", service(r, lireService(r, r.ligne("services", r.p("id"))))));
        post(E + "/services/{id}/delete", r -> { r.supprimer("services", r.p("id")); return message("Service supprimé."); });

        /* ==================== Blocs opératoires ==================== */
        get(E + "/blocs", r -> pagine(chercher(r.lignes("blocs"), r.q("search"), "designation"), r));
        get(E + "/get-blocs", r -> liste(r.lignes("blocs")));
        post(E + "/add-bloc", r -> cree("Bloc ajouté.",
                r.ajouter("blocs", new JSONObject().put("designation", exige(r.corps, "designation")))));
        post(E + "/update-bloc/{id}", r -> cree("Bloc modifié.",
                r.ligne("blocs", r.p("id")).put("designation", exige(r.corps, "designation"))));
        post(E + "/delete-bloc/{id}", r -> { r.supprimer("blocs", r.p("id")); return message("Bloc supprimé."); });

        /* ==================== Chambres ==================== */
        get(E + "/chambres", r -> pagine(publierTous(r,
                chercher(r.lignes("chambres"), r.q("search"), "designation"), RoutesEtabSoins::chambre), r));
        get(E + "/get-chambres", r -> liste(publierTous(r, r.lignes("chambres"), RoutesEtabSoins::chambre)));
        post(E + "/chambres", r -> cree("Chambre ajoutée.", chambre(r, r.ajouter("chambres", lireChambre(r, new JSONObject())))));
        post(E + "/chambres/{id}", r -> cree("Chambre modifiée.", chambre(r, lireChambre(r, r.ligne("chambres", r.p("id"))))));
        post(E + "/chambres/delete/{id}", r -> { r.supprimer("chambres", r.p("id")); return message("Chambre supprimée."); });

        /* ==================== Hospitalisations ==================== */
        get(E + "/hospitalisations", r -> {
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject h : r.lignes("hospitalisations"))
                if (dansPeriode(r, h.optString("date_entree")) && (r.q("paye").isEmpty()
                        || h.optBoolean("paye") == Boolean.parseBoolean(r.q("paye"))))
                    res.add(hospitalisation(r, h));
            res.sort(Comparator.comparing((JSONObject h) -> h.optString("date_entree")).reversed());
            return pagine(res, r);
        });
        post(E + "/hospitalisations", r -> cree("Hospitalisation ajoutée.",
                hospitalisation(r, r.ajouter("hospitalisations", lireHospitalisation(r, new JSONObject())))));
        post(E + "/hospitalisations/{id}", r -> cree("Hospitalisation modifiée.",
                hospitalisation(r, lireHospitalisation(r, r.ligne("hospitalisations", r.p("id"))))));
        post(E + "/hospitalisations/payer/{id}", r -> {
            JSONObject h = r.ligne("hospitalisations", r.p("id"));
            if (h.optBoolean("paye")) throw erreur(422, "Cette hospitalisation est déjà payée.");
            h.put("paye", true).put("date_paiement", aujourdhui());
            return cree("Paiement enregistré.", hospitalisation(r, h));
        });
        post(E + "/hospitalisations/delete/{id}", r -> {
            r.supprimer("hospitalisations", r.p("id"));
            return message("Hospitalisation supprimée.");
        });

        /* ==================== Analyses ==================== */
        get(E + "/analyses", r -> pagine(chercher(r.lignes("analyses"), r.q("search"), "designation"), r));
        get(E + "/analyses/all", r -> liste(r.lignes("analyses")));
        post(E + "/analyses", r -> cree("Analyse ajoutée.", r.ajouter("analyses", lireAnalyse(r, new JSONObject()))));
        post(E + "/analyses/{id}/update", r -> cree("Analyse modifiée.", lireAnalyse(r, r.ligne("analyses", r.p("id")))));
        post(E + "/analyses/{id}/delete", r -> { r.supprimer("analyses", r.p("id")); return message("Analyse supprimée."); });

        /* ==================== Bilans ==================== */
        get(E + "/bilans", r -> {
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject b : r.lignes("bilans"))
                if (dansPeriode(r, jour(b.optString("created_at")))) res.add(bilan(r, b));
            res.sort(Comparator.comparing((JSONObject b) -> b.optString("created_at")).reversed());
            return pagine(res, r);
        });
        post(E + "/bilans", r -> cree("Bilan enregistré.", bilan(r, r.ajouter("bilans", lireBilan(r, new JSONObject())))));
        post(E + "/bilans/{id}", r -> cree("Bilan modifié.", bilan(r, lireBilan(r, r.ligne("bilans", r.p("id"))))));
        post(E + "/bilans/{id}/delete", r -> { r.supprimer("bilans", r.p("id")); return message("Bilan supprimé."); });
    }

    /* ==================== Aides ==================== */

    interface Publication { JSONObject publier(Requete r, JSONObject ligne); }

    /** Lignes publiées une à une (avec leurs objets liés). */
    static List<JSONObject> publierTous(Requete r, List<JSONObject> lignes, Publication p) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject o : lignes) res.add(p.publier(r, o));
        return res;
    }

    /** Réponse d'une création ou d'une modification : {message, data}. */
    static JSONObject cree(String message, JSONObject ligne) {
        return message(message).put("data", publier(ligne));
    }

    /** Id reçu en texte ("12") rendu en nombre. */
    static Object id(Object v) {
        String s = String.valueOf(v).trim();
        return s.matches("\\d{1,18}") ? (Object) Long.parseLong(s) : s;
    }

    static double nombre(JSONObject corps, String champ) {
        try { return Double.parseDouble(exige(corps, champ).replace(',', '.')); }
        catch (NumberFormatException e) { throw erreur(422, "Le champ " + champ + " doit être un nombre."); }
    }

    static LocalDate date(String v, String champ) {
        try { return LocalDate.parse(v); }
        catch (Exception e) { throw erreur(422, "Le champ " + champ + " doit être une date (aaaa-mm-jj)."); }
    }

    /** "2026-05-01T10:00:00" → "2026-05-01". */
    static String jour(String dateHeure) { return dateHeure.length() >= 10 ? dateHeure.substring(0, 10) : dateHeure; }

    /** Date comprise dans les filtres date_debut / date_fin (inclus) de la requête. */
    static boolean dansPeriode(Requete r, String jour) {
        return (r.q("date_debut").isEmpty() || jour.compareTo(r.q("date_debut")) >= 0)
                && (r.q("date_fin").isEmpty() || jour.compareTo(r.q("date_fin")) <= 0);
    }

    /** Ids d'un tableau reçu (ids ou objets {id}). */
    static List<Object> ids(JSONArray tableau) {
        List<Object> res = new ArrayList<>();
        if (tableau != null)
            for (int i = 0; i < tableau.length(); i++) {
                Object v = tableau.get(i);
                if (v instanceof JSONObject) v = ((JSONObject) v).opt("id");
                if (v != null && v != JSONObject.NULL && !String.valueOf(v).isBlank()) res.add(id(v));
            }
        return res;
    }

    /** Médecin ou assistant de l'établissement ; 422 sinon. */
    static JSONObject membre(Requete r, Object id, String role) {
        JSONObject c = trouver("comptes", id);
        if (c == null || !r.proprietaire().equals(c.optString("proprietaire")) || !role.equals(c.optString("role")))
            throw erreur(422, ("medecin".equals(role) ? "Médecin" : "Assistant") + " introuvable dans l'établissement.");
        return c;
    }

    static JSONObject personne(JSONObject o) {
        return new JSONObject().put("id", o.get("id")).put("nom", o.optString("nom")).put("prenom", o.optString("prenom"))
                .put("telephone", o.optString("telephone"));
    }

    /** Patient choisi (plateforme, ou patient interne de l'établissement) ; 422 s'il est inconnu. */
    static JSONObject patientChoisi(Requete r, String type, Object id) {
        JSONObject p = "libre".equals(type) ? trouver("patients_libres", id) : trouver("patients", id);
        if (p == null || ("libre".equals(type) && !r.proprietaire().equals(p.optString("proprietaire"))))
            throw erreur(422, "Patient introuvable.");
        return p;
    }

    /** Pose le patient du corps sur la ligne : type, ids. */
    static void lirePatient(Requete r, JSONObject ligne) {
        String type = "libre".equals(r.corps.optString("patient_concerne_type")) ? "libre" : "patient";
        String brut = r.corps.optString("patient_concerne_id", "").trim();
        if (brut.isEmpty() || "null".equals(brut)) brut = exige(r.corps, "patient_id");
        Object pid = patientChoisi(r, type, id(brut)).get("id");
        ligne.put("patient_concerne_type", type).put("patient_concerne_id", pid).put("patient_id", pid);
    }

    /** Nom du patient d'une ligne, pour l'affichage : {id, nom, prenom, telephone}. */
    static Object patientDe(JSONObject ligne) {
        JSONObject p = trouver("libre".equals(ligne.optString("patient_concerne_type")) ? "patients_libres" : "patients",
                ligne.opt("patient_concerne_id"));
        return p == null ? JSONObject.NULL : personne(p);
    }

    /* ==================== Services ==================== */

    static JSONObject lireService(Requete r, JSONObject s) {
        s.put("designation", exige(r.corps, "designation"));
        s.put("chef_service_id", membre(r, id(exige(r.corps, "chef_service_id")), "medecin").get("id"));
        JSONArray types = new JSONArray();
        for (Object t : ids(r.corps.optJSONArray("types_consultation"))) {
            JSONObject type = trouver("types_consultation", t);
            if (type == null || !r.proprietaire().equals(type.optString("proprietaire")))
                throw erreur(422, "Type de consultation introuvable.");
            types.put(type.get("id"));
        }
        JSONArray medecins = new JSONArray(), assistants = new JSONArray();
        for (Object m : ids(r.corps.optJSONArray("medecins"))) medecins.put(membre(r, m, "medecin").get("id"));
        for (Object a : ids(r.corps.optJSONArray("assistants"))) assistants.put(membre(r, a, "assistant").get("id"));
        return s.put("types_consultation", types).put("medecins", medecins).put("assistants", assistants);
    }

    /** Service publié : chef, types, médecins et assistants en objets {id, ...}. */
    static JSONObject service(Requete r, JSONObject s) {
        JSONObject o = publier(s);
        JSONObject chef = trouver("comptes", s.opt("chef_service_id"));
        o.put("chef_service", chef == null ? JSONObject.NULL : personne(chef));
        JSONArray types = new JSONArray(), medecins = new JSONArray(), assistants = new JSONArray();
        for (Object t : ids(s.optJSONArray("types_consultation"))) {
            JSONObject type = trouver("types_consultation", t);
            if (type != null) types.put(new JSONObject().put("id", type.get("id")).put("designation", type.optString("designation")));
        }
        for (Object m : ids(s.optJSONArray("medecins"))) { JSONObject c = trouver("comptes", m); if (c != null) medecins.put(personne(c)); }
        for (Object a : ids(s.optJSONArray("assistants"))) { JSONObject c = trouver("comptes", a); if (c != null) assistants.put(personne(c)); }
        return o.put("types_consultation", types).put("medecins", medecins).put("assistants", assistants);
    }

    /* ==================== Chambres ==================== */

    static JSONObject lireChambre(Requete r, JSONObject c) {
        c.put("designation", exige(r.corps, "designation"));
        double lits = nombre(r.corps, "nbr_lits"), prix = nombre(r.corps, "prix_nuitee");
        if (lits < 1 || lits != Math.floor(lits)) throw erreur(422, "Le nombre de lits doit être un entier positif.");
        if (prix < 0) throw erreur(422, "Le prix de la nuitée ne peut pas être négatif.");
        return c.put("nbr_lits", (int) lits).put("prix_nuitee", prix);
    }

    /** Chambre publiée, avec les lits libres aujourd'hui et son statut. */
    static JSONObject chambre(Requete r, JSONObject c) {
        LocalDate auj = LocalDate.now();
        int occupes = 0;
        for (JSONObject h : r.lignes("hospitalisations"))
            if (memeId(h.opt("chambre_id"), c.opt("id")) && chevauche(h, auj, auj.plusDays(1))) occupes++;
        int libres = Math.max(0, c.optInt("nbr_lits") - occupes);
        return publier(c).put("lits_disponibles", libres).put("statut", libres > 0 ? "Disponible" : "Complète");
    }

    /* ==================== Hospitalisations ==================== */

    /** Fin d'un séjour : sortie réelle, sinon prévue ; au moins le lendemain de l'entrée. */
    static LocalDate fin(JSONObject h) {
        LocalDate entree = LocalDate.parse(h.getString("date_entree"));
        String sortie = h.isNull("date_sortie_reelle") ? h.optString("date_sortie_prevue") : h.optString("date_sortie_reelle");
        LocalDate f = LocalDate.parse(sortie);
        return f.isAfter(entree) ? f : entree.plusDays(1);
    }

    /** Le séjour occupe un lit entre debut (inclus) et fin (exclue). */
    static boolean chevauche(JSONObject h, LocalDate debut, LocalDate finPeriode) {
        return LocalDate.parse(h.getString("date_entree")).isBefore(finPeriode) && fin(h).isAfter(debut);
    }

    static JSONObject lireHospitalisation(Requete r, JSONObject h) {
        lirePatient(r, h);
        String brut = exige(r.corps, "chambre_id");
        JSONObject chambre = null;
        for (JSONObject c : r.lignes("chambres")) if (memeId(c.opt("id"), brut)) chambre = c;
        if (chambre == null) throw erreur(422, "Chambre introuvable.");
        LocalDate entree = date(exige(r.corps, "date_entree"), "date_entree");
        LocalDate prevue = date(exige(r.corps, "date_sortie_prevue"), "date_sortie_prevue");
        String reelleBrute = r.corps.optString("date_sortie_reelle", "").trim();
        LocalDate reelle = reelleBrute.isEmpty() || "null".equals(reelleBrute) ? null : date(reelleBrute, "date_sortie_reelle");
        if (prevue.isBefore(entree) || (reelle != null && reelle.isBefore(entree)))
            throw erreur(422, "La date de sortie ne peut pas précéder la date d'entrée.");

        JSONObject sejour = new JSONObject().put("date_entree", entree.toString()).put("date_sortie_prevue", prevue.toString())
                .put("date_sortie_reelle", reelle == null ? JSONObject.NULL : reelle.toString());
        int occupes = 0;
        for (JSONObject autre : r.lignes("hospitalisations"))
            if (autre != h && memeId(autre.opt("chambre_id"), chambre.opt("id"))
                    && chevauche(autre, entree, fin(sejour))) occupes++;
        if (occupes >= chambre.optInt("nbr_lits")) throw erreur(422, "La chambre est complète pour ces dates.");

        long nuits = Math.max(1, ChronoUnit.DAYS.between(entree, prevue));
        boolean paye = r.corps.optBoolean("paye", h.optBoolean("paye"));
        if (paye && !h.optBoolean("paye")) h.put("date_paiement", aujourdhui());
        if (!paye) h.put("date_paiement", JSONObject.NULL);
        for (String champ : sejour.keySet()) h.put(champ, sejour.get(champ));
        return h.put("chambre_id", chambre.get("id"))
                .put("prix", nuits * chambre.optDouble("prix_nuitee", 0)).put("paye", paye);
    }

    /** Hospitalisation publiée, avec son patient et sa chambre. */
    static JSONObject hospitalisation(Requete r, JSONObject h) {
        JSONObject c = trouver("chambres", h.opt("chambre_id"));
        return publier(h).put("patient", patientDe(h)).put("chambre", c == null ? JSONObject.NULL
                : new JSONObject().put("id", c.get("id")).put("designation", c.optString("designation"))
                        .put("prix_nuitee", c.optDouble("prix_nuitee", 0)));
    }

    /* ==================== Analyses ==================== */

    static JSONObject lireAnalyse(Requete r, JSONObject a) {
        a.put("designation", exige(r.corps, "designation"));
        double prix = nombre(r.corps, "prix");
        if (prix < 0) throw erreur(422, "Le prix ne peut pas être négatif.");
        String mode = r.corps.optString("mode_valeur", "intervalle");
        a.put("prix", prix).put("mode_valeur", mode);
        if ("intervalle".equals(mode))
            return a.put("min", exige(r.corps, "min")).put("max", exige(r.corps, "max")).put("valeurs_possibles", new JSONArray());
        if (!"binaire".equals(mode)) throw erreur(422, "Le mode de valeur doit être « intervalle » ou « binaire ».");
        JSONArray valeurs = r.corps.optJSONArray("valeurs_possibles");
        if (valeurs == null || valeurs.length() != 2 || valeurs.optString(0).isBlank() || valeurs.optString(1).isBlank())
            throw erreur(422, "Une analyse binaire a deux valeurs possibles.");
        return a.put("min", JSONObject.NULL).put("max", JSONObject.NULL).put("valeurs_possibles", valeurs);
    }

    /* ==================== Bilans ==================== */

    /** Bilan reçu : patient et lignes {analyse_id, resultat}, chaque ligne gardant les repères de son analyse. */
    static JSONObject lireBilan(Requete r, JSONObject b) {
        lirePatient(r, b);
        JSONArray recues = r.corps.optJSONArray("analyses"), lignes = new JSONArray();
        if (recues == null || recues.length() == 0) throw erreur(422, "Le bilan doit contenir au moins une analyse.");
        for (int i = 0; i < recues.length(); i++) {
            JSONObject l = recues.optJSONObject(i);
            if (l == null) throw erreur(422, "Ligne d'analyse invalide.");
            JSONObject a = null;
            for (JSONObject x : r.lignes("analyses")) if (memeId(x.opt("id"), l.opt("analyse_id"))) a = x;
            if (a == null) throw erreur(422, "Analyse introuvable.");
            String resultat = exige(l, "resultat");
            JSONArray valeurs = a.optJSONArray("valeurs_possibles");
            if ("binaire".equals(a.optString("mode_valeur")) && valeurs != null && !valeurs.toList().contains(resultat))
                throw erreur(422, "Résultat invalide pour " + a.optString("designation") + ".");
            lignes.put(new JSONObject().put("analyse_id", a.get("id")).put("resultat", resultat)
                    .put("designation", a.optString("designation")).put("mode_valeur", a.optString("mode_valeur"))
                    .put("min", a.opt("min")).put("max", a.opt("max")).put("valeurs_possibles", valeurs));
        }
        return b.put("analyses", lignes);
    }

    static JSONObject bilan(Requete r, JSONObject b) { return publier(b).put("patient", patientDe(b)); }
}
