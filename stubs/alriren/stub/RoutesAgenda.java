/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « horaires, types de consultation, calendrier, rendez-vous (les deux espaces) ».
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RoutesAgenda {

    /** Jours de la semaine, dans l'ordre du client (la semaine commence le samedi). */
    static final List<String> JOURS = Arrays.asList(
            "Samedi", "Dimanche", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi");

    static final List<String> STATUTS_RDV = Arrays.asList("en_attente", "confirme", "termine", "annule");

    private static final String M = "/api/v1/medecin";
    private static final String E = "/api/v1/etablissement";

    static void enregistrer() {
        /* ---------- Horaires : le médecin connecté, ou un médecin de l'établissement ---------- */
        get(M + "/horaires", r -> { r.exiger("horaires_perm"); return horaires(r.proprietaire()); });
        post(M + "/horaires", r -> { r.exiger("horaires_perm"); return creerHoraires(r, r.proprietaire()); });
        post(M + "/horaires/{id}", r -> { r.exiger("horaires_perm"); return modifierHoraire(r, r.proprietaire()); });
        post(M + "/horaires/delete/{id}", r -> { r.exiger("horaires_perm"); return supprimerHoraire(r, r.proprietaire()); });
        post(M + "/horaire/{id}/disponibilite", r -> { r.exiger("horaires_perm"); return basculerHoraire(r, r.proprietaire()); });
        get(E + "/medecin/{mid}/horaires", r -> horaires(medecinDeLEtablissement(r, r.p("mid"))));
        post(E + "/medecin/{mid}/horaires", r -> creerHoraires(r, medecinDeLEtablissement(r, r.p("mid"))));
        post(E + "/medecin/{mid}/horaires/{id}", r -> modifierHoraire(r, medecinDeLEtablissement(r, r.p("mid"))));
        post(E + "/medecin/{mid}/horaires/delete/{id}", r -> supprimerHoraire(r, medecinDeLEtablissement(r, r.p("mid"))));
        post(E + "/medecin/{mid}/horaire/{id}/disponibilite", r -> basculerHoraire(r, medecinDeLEtablissement(r, r.p("mid"))));

        /* ---------- Types de consultation (le médecin ou l'établissement connecté) ---------- */
        for (String espace : new String[]{M, E}) {
            boolean medecin = espace.equals(M);
            get(espace + "/types-consultation", r -> {
                if (medecin) exigerUne(r, "types_consultation_perm", "rdv_perm");
                return pagine(typesVisibles(r), r);
            });
            if (!medecin) get(espace + "/types-consultation/all", r -> liste(typesVisibles(r)));
            post(espace + "/types-consultation", r -> {
                if (medecin) r.exiger("types_consultation_perm");
                return new JSONObject().put("data", publier(r.ajouter("types_consultation", lireType(r.corps, new JSONObject()))));
            });
            post(espace + "/type-consultation/{id}/update", r -> {
                if (medecin) r.exiger("types_consultation_perm");
                return new JSONObject().put("data", publier(lireType(r.corps, r.ligne("types_consultation", r.p("id")))));
            });
            post(espace + "/type-consultation/{id}/delete", r -> {
                if (medecin) r.exiger("types_consultation_perm");
                r.supprimer("types_consultation", r.p("id"));
                return message("Type de consultation supprimé.");
            });
        }

        /* ---------- Calendrier : indisponibilités ---------- */
        get(M + "/calendrier/indisponibilites", r -> { r.exiger("calendrier_perm"); return indisponibilites(r.proprietaire()); });
        post(M + "/calendrier/indisponibilites", r -> {
            r.exiger("calendrier_perm");
            return creerIndisponibilite(r, r.proprietaire());
        });
        post(M + "/calendrier/update-indisponibilites/{id}", r -> {
            r.exiger("calendrier_perm");
            return modifierIndisponibilite(r, ligneDe("indisponibilites", r.proprietaire(), r.p("id")));
        });
        post(M + "/calendrier/delete-indisponibilites/{id}", r -> {
            r.exiger("calendrier_perm");
            table("indisponibilites").remove(ligneDe("indisponibilites", r.proprietaire(), r.p("id")));
            return message("Indisponibilité supprimée.");
        });
        get(E + "/medecin/calendrier/indisponibilites/{mid}", r -> indisponibilites(medecinDeLEtablissement(r, r.p("mid"))));
        post(E + "/medecin/calendrier/indisponibilites/{mid}", r -> creerIndisponibilite(r, medecinDeLEtablissement(r, r.p("mid"))));
        post(E + "/medecin/calendrier/update-indisponibilites/{id}", r ->
                modifierIndisponibilite(r, indisponibiliteDeLEtablissement(r, r.p("id"))));
        post(E + "/medecin/calendrier/delete-indisponibilites/{id}", r -> {
            table("indisponibilites").remove(indisponibiliteDeLEtablissement(r, r.p("id")));
            return message("Indisponibilité supprimée.");
        });

        /* ---------- Rendez-vous (pris par les patients dans l'application mobile) ---------- */
        get(M + "/rendez-vous", r -> {
            r.exiger("rdv_perm");
            String statut = r.q("statut");
            String debut = dateOuVide(r.q("date_debut"), "date_debut");
            String fin = dateOuVide(r.q("date_fin"), "date_fin");
            if (!statut.isEmpty() && !STATUTS_RDV.contains(statut)) throw erreur(422, "Statut inconnu : " + statut);
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject o : r.lignes("rendez_vous")) {
                String date = o.optString("date");
                if (!statut.isEmpty() && !statut.equals(o.optString("statut"))) continue;
                if (!debut.isEmpty() && date.compareTo(debut) < 0) continue;
                if (!fin.isEmpty() && date.compareTo(fin) > 0) continue;
                res.add(o);
            }
            // Les plus récents d'abord ; dans une journée, dans l'ordre des heures.
            res.sort(Comparator.comparing((JSONObject o) -> o.optString("date")).reversed()
                    .thenComparing(o -> o.optString("heure")));
            JSONObject page = pagine(res, r);
            JSONArray data = page.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) avecPatient(data.getJSONObject(i));
            return page;
        });
        get(M + "/rendez-vous/stats", r -> {
            r.exiger("rdv_perm");
            JSONObject data = new JSONObject();
            for (String s : STATUTS_RDV) data.put(s, 0);
            for (JSONObject o : r.lignes("rendez_vous"))
                if (STATUTS_RDV.contains(o.optString("statut"))) data.increment(o.optString("statut"));
            return new JSONObject().put("data", data);
        });
        post(M + "/rendez-vous/{id}/confirmer", r -> {
            r.exiger("rdv_perm");
            JSONObject rdv = r.ligne("rendez_vous", r.p("id"));
            if (!"en_attente".equals(rdv.optString("statut")))
                throw erreur(422, "Seul un rendez-vous en attente peut être confirmé.");
            rdv.put("statut", "confirme");
            return new JSONObject().put("message", "Rendez-vous confirmé.").put("data", avecPatient(publier(rdv)));
        });
        post(M + "/rendez-vous/{id}/annuler", r -> {
            r.exiger("rdv_perm");
            JSONObject rdv = r.ligne("rendez_vous", r.p("id"));
            if (!"en_attente".equals(rdv.optString("statut")) && !"confirme".equals(rdv.optString("statut")))
                throw erreur(422, "Ce rendez-vous ne peut plus être annulé.");
            rdv.put("motif_annulation", exige(r.corps, "motif_annulation"));
            rdv.put("statut", "annule");
            return new JSONObject().put("message", "Rendez-vous annulé.").put("data", avecPatient(publier(rdv)));
        });
    }

    /* ==================== Aides ==================== */

    /** 403 si le compte n'a aucune des permissions données. */
    static void exigerUne(Requete r, String... permissions) {
        for (int i = 0; i < permissions.length - 1; i++) {
            try { r.exiger(permissions[i]); return; } catch (ErreurApi e) { /* permission suivante */ }
        }
        r.exiger(permissions[permissions.length - 1]);
    }

    /** Propriétaire « medecin:ID » d'un médecin (ou assistant) rattaché à l'établissement connecté ; 404 sinon. */
    static String medecinDeLEtablissement(Requete r, String medecinId) {
        JSONObject compte = trouver("comptes", medecinId);
        if (compte == null || !"medecin".equals(compte.optString("espace"))
                || !memeId(compte.opt("etablissement_id"), r.compte.get("id")))
            throw erreur(404, "Médecin introuvable.");
        return "medecin:" + compte.get("id");
    }

    static List<JSONObject> lignesDe(String table, String proprietaire) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject o : table(table)) if (proprietaire.equals(o.optString("proprietaire"))) res.add(o);
        return res;
    }

    static JSONObject ligneDe(String table, String proprietaire, String id) {
        for (JSONObject o : lignesDe(table, proprietaire)) if (memeId(o.opt("id"), id)) return o;
        throw erreur(404, "Élément introuvable.");
    }

    static JSONObject ajouterA(String table, String proprietaire, JSONObject o) {
        o.put("id", nouvelId());
        o.put("proprietaire", proprietaire);
        o.put("medecin_id", Integer.parseInt(proprietaire.substring("medecin:".length())));
        o.put("created_at", java.time.LocalDateTime.now().withNano(0).toString());
        table(table).add(o);
        return o;
    }

    /** "HH:mm" valide, sinon 422. */
    static String heure(JSONObject corps, String champ) {
        String v = exige(corps, champ);
        if (!v.matches("([01]\\d|2[0-3]):[0-5]\\d")) throw erreur(422, "Le champ " + champ + " doit être une heure HH:mm.");
        return v;
    }

    /** Date "yyyy-MM-dd" valide, ou "" si absente ; 422 si mal formée. */
    static String dateOuVide(String v, String champ) {
        if (v == null || v.isEmpty() || "null".equals(v)) return "";
        try {
            return LocalDate.parse(v).toString();
        } catch (DateTimeParseException e) {
            throw erreur(422, "Le champ " + champ + " doit être une date AAAA-MM-JJ.");
        }
    }

    /* ---------- Horaires ---------- */

    static JSONObject horaires(String proprietaire) {
        List<JSONObject> res = lignesDe("horaires", proprietaire);
        res.sort(Comparator.comparing((JSONObject o) -> JOURS.indexOf(o.optString("jour_semaine")))
                .thenComparing(o -> o.optString("heure_debut")));
        return liste(res);
    }

    static JSONObject creerHoraires(Requete r, String proprietaire) {
        JSONArray horaire = r.corps.optJSONArray("horaire");
        if (horaire == null || horaire.isEmpty()) throw erreur(422, "Au moins un jour est obligatoire.");
        List<JSONObject> nouveaux = new ArrayList<>();
        for (int i = 0; i < horaire.length(); i++) {
            JSONObject h = horaire.getJSONObject(i);
            String jour = exige(h, "jour_semaine");
            if (!JOURS.contains(jour)) throw erreur(422, "Jour inconnu : " + jour);
            nouveaux.add(creneau(h, new JSONObject().put("jour_semaine", jour).put("est_disponible", true)));
        }
        JSONArray data = new JSONArray();
        for (JSONObject o : nouveaux) data.put(publier(ajouterA("horaires", proprietaire, o)));
        return new JSONObject().put("message", "Horaires ajoutés.").put("data", data);
    }

    /** Pose heure_debut et heure_fin (fin après début) ; 422 sinon. */
    static JSONObject creneau(JSONObject corps, JSONObject ligne) {
        String debut = heure(corps, "heure_debut");
        String fin = heure(corps, "heure_fin");
        if (fin.compareTo(debut) <= 0) throw erreur(422, "L'heure de fin doit être après l'heure de début.");
        return ligne.put("heure_debut", debut).put("heure_fin", fin);
    }

    static JSONObject modifierHoraire(Requete r, String proprietaire) {
        JSONObject ligne = ligneDe("horaires", proprietaire, r.p("id"));
        return new JSONObject().put("data", publier(creneau(r.corps, ligne)));
    }

    static JSONObject supprimerHoraire(Requete r, String proprietaire) {
        table("horaires").remove(ligneDe("horaires", proprietaire, r.p("id")));
        return message("Horaire supprimé.");
    }

    static JSONObject basculerHoraire(Requete r, String proprietaire) {
        JSONObject ligne = ligneDe("horaires", proprietaire, r.p("id"));
        ligne.put("est_disponible", !ligne.optBoolean("est_disponible", true));
        return new JSONObject().put("data", publier(ligne));
    }

    /* ---------- Types de consultation ---------- */

    /** Les types du compte ; un médecin d'établissement voit aussi ceux de son établissement. */
    static List<JSONObject> typesVisibles(Requete r) {
        List<JSONObject> res = r.lignes("types_consultation");
        Object etab = r.compte.opt("etablissement_id");
        if (!r.estEtablissement() && etab != null && etab != JSONObject.NULL)
            res.addAll(lignesDe("types_consultation", "etablissement:" + etab));
        res.sort(Comparator.comparing(o -> o.optInt("id")));
        return res;
    }

    static JSONObject lireType(JSONObject corps, JSONObject ligne) {
        String designation = exige(corps, "designation");
        double tarif = corps.optDouble("tarif", Double.NaN);
        int duree = corps.optInt("duree_estimee", 0);
        if (Double.isNaN(tarif) || tarif < 0) throw erreur(422, "Le tarif doit être un nombre positif.");
        if (duree <= 0) throw erreur(422, "La durée estimée doit être supérieure à zéro.");
        return ligne.put("designation", designation).put("description", corps.optString("description", ""))
                .put("tarif", tarif).put("duree_estimee", duree);
    }

    /* ---------- Indisponibilités ---------- */

    static JSONObject indisponibilites(String proprietaire) {
        List<JSONObject> res = lignesDe("indisponibilites", proprietaire);
        res.sort(Comparator.comparing(o -> o.optString("date_debut")));
        return liste(res);
    }

    static JSONObject creerIndisponibilite(Requete r, String proprietaire) {
        JSONObject ligne = lireIndisponibilite(r.corps, new JSONObject());
        return new JSONObject().put("data", publier(ajouterA("indisponibilites", proprietaire, ligne)));
    }

    static JSONObject modifierIndisponibilite(Requete r, JSONObject ligne) {
        return new JSONObject().put("data", publier(lireIndisponibilite(r.corps, ligne)));
    }

    /** Une indisponibilité d'un médecin de l'établissement connecté ; 404 sinon. */
    static JSONObject indisponibiliteDeLEtablissement(Requete r, String id) {
        JSONObject ligne = trouver("indisponibilites", id);
        if (ligne == null) throw erreur(404, "Élément introuvable.");
        medecinDeLEtablissement(r, ligne.optString("proprietaire").replace("medecin:", ""));
        return ligne;
    }

    /** Vérifie le corps (dates, heures, jour si récurrente) et le copie dans la ligne ; 422 sinon. */
    static JSONObject lireIndisponibilite(JSONObject corps, JSONObject ligne) {
        String debut = dateOuVide(corps.optString("date_debut", ""), "date_debut");
        if (debut.isEmpty()) throw erreur(422, "Le champ date_debut est obligatoire.");
        String fin = dateOuVide(corps.optString("date_fin", ""), "date_fin");
        if (fin.isEmpty()) fin = debut;
        if (fin.compareTo(debut) < 0) throw erreur(422, "La date de fin doit être après la date de début.");
        boolean avecHeures = !corps.isNull("heure_debut") || !corps.isNull("heure_fin");
        if (avecHeures) creneau(corps, ligne);
        else ligne.put("heure_debut", JSONObject.NULL).put("heure_fin", JSONObject.NULL);
        boolean recurrent = corps.optBoolean("recurrent", false);
        String jour = corps.isNull("jour_semaine") ? "" : corps.optString("jour_semaine");
        if (recurrent && !JOURS.contains(jour))
            throw erreur(422, "Le jour de la semaine est obligatoire pour une indisponibilité récurrente.");
        return ligne.put("date_debut", debut).put("date_fin", fin).put("recurrent", recurrent)
                .put("jour_semaine", recurrent ? jour : JSONObject.NULL)
                .put("raison", corps.isNull("raison") ? JSONObject.NULL : corps.get("raison"))
                .put("type", corps.isNull("type") ? JSONObject.NULL : corps.get("type"));
    }

    /* ---------- Rendez-vous ---------- */

    /** Ajoute patient{id,nom,prenom,telephone} : la personne concernée (le patient ou son proche). */
    static JSONObject avecPatient(JSONObject rdv) {
        Object concerne = rdv.opt("patient_concerne_id");
        if (concerne == null || concerne == JSONObject.NULL) concerne = rdv.opt("patient_id");
        JSONObject personne = trouver("proche".equals(rdv.optString("patient_concerne_type")) ? "proches" : "patients", concerne);
        if (personne != null)
            rdv.put("patient_concerne_id", personne.get("id")).put("patient", new JSONObject()
                    .put("id", personne.get("id")).put("nom", personne.optString("nom"))
                    .put("prenom", personne.optString("prenom")).put("telephone", personne.optString("telephone")));
        return rdv;
    }
}
