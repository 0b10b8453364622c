/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace établissement : médicaments, opérations, prestations, dépenses ».
 * Médicaments, types d'opérations, opérations, types de prestations et prestations de l'établissement
 * (les dépenses et les bénéfices sont servis par RoutesPatients).
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RoutesEtabFacturation {

    private static final String E = "/api/v1/etablissement";
    private static final List<String> STATUTS = List.of("en_attente", "en_cours", "termine", "annule");

    static void enregistrer() {
        medicaments();
        typesOperations();
        operations();
        typesPrestations();
        prestations();
    }

    /* ==================== Médicaments ==================== */

    private static void medicaments() {
        get(E + "/medicaments", r -> {
            List<JSONObject> lignes = chercher(r.lignes("medicaments"), r.q("search"),
                    "designation", "numero_enregistrement", "dosage", "forme");
            lignes.sort(Comparator.comparing(o -> o.optString("designation").toLowerCase()));
            return pagine(lignes, r);
        });
        post(E + "/medicaments", r -> {
            JSONObject m = remplirMedicament(new JSONObject(), r.corps);
            return new JSONObject().put("message", "Médicament ajouté.").put("data", publier(r.ajouter("medicaments", m)));
        });
        post(E + "/medicaments/{id}", r -> new JSONObject().put("message", "Médicament modifié.")
                .put("data", publier(remplirMedicament(r.ligne("medicaments", r.p("id")), r.corps))));
        post(E + "/medicaments/{id}/delete", r -> {
            r.supprimer("medicaments", r.p("id"));
            return message("Médicament supprimé.");
        });
    }

    private static JSONObject remplirMedicament(JSONObject m, JSONObject corps) {
        String designation = exige(corps, "designation");
        double prix = montant(corps, "prix");
        for (String champ : new String[]{"numero_enregistrement", "dosage", "forme"})
            m.put(champ, corps.optString(champ, "").trim());
        return m.put("designation", designation).put("prix", prix).put("medecin_id", JSONObject.NULL);
    }

    /* ==================== Types d'opérations ==================== */

    private static void typesOperations() {
        get(E + "/types-operations", r -> pagine(chercher(r.lignes("types_operations"), r.q("search"), "designation"), r));
        get(E + "/types-operations/all", r -> liste(r.lignes("types_operations")));
        post(E + "/types-operations", r -> {
            JSONObject t = remplirTypeOperation(new JSONObject(), r.corps);
            return new JSONObject().put("message", "Type d'opération ajouté.").put("data", publier(r.ajouter("types_operations", t)));
        });
        post(E + "/types-operations/{id}/update", r -> new JSONObject().put("message", "Type d'opération modifié.")
                .put("data", publier(remplirTypeOperation(r.ligne("types_operations", r.p("id")), r.corps))));
        post(E + "/types-operations/{id}/delete", r -> {
            r.supprimer("types_operations", r.p("id"));
            return message("Type d'opération supprimé.");
        });
    }

    private static JSONObject remplirTypeOperation(JSONObject t, JSONObject corps) {
        String designation = exige(corps, "designation");
        double tarif = montant(corps, "tarif");
        int duree = corps.optInt("duree_estimee", 0);
        if (duree <= 0) throw erreur(422, "La durée estimée doit être un nombre de minutes positif.");
        return t.put("designation", designation).put("tarif", tarif).put("duree_estimee", duree);
    }

    /* ==================== Opérations ==================== */

    private static void operations() {
        get(E + "/operations", r -> {
            List<JSONObject> res = new ArrayList<>();
            String debut = r.q("date_debut"), fin = r.q("date_fin"), statut = r.q("statut"), paye = r.q("paye");
            for (JSONObject o : r.lignes("operations")) {
                String date = o.optString("date");
                if (!debut.isEmpty() && date.compareTo(debut) < 0) continue;
                if (!fin.isEmpty() && date.compareTo(fin) > 0) continue;
                if (!statut.isEmpty() && !statut.equals(o.optString("statut"))) continue;
                if (!paye.isEmpty() && Boolean.parseBoolean(paye) != o.optBoolean("paye")) continue;
                res.add(operationPubliee(o));
            }
            res.sort(Comparator.comparing((JSONObject o) -> o.optString("date") + " " + o.optString("heure")).reversed());
            return pagine(res, r);
        });
        get(E + "/operation/{id}", r -> new JSONObject().put("data", publier(operationPubliee(r.ligne("operations", r.p("id"))))));
        post(E + "/add-operation", r -> {
            JSONObject o = remplirOperation(r, new JSONObject().put("statut", "en_attente").put("paye", false));
            r.ajouter("operations", o);
            return new JSONObject().put("message", "Opération ajoutée.").put("data", publier(operationPubliee(o)));
        });
        post(E + "/update-operation/{id}", r -> {
            JSONObject o = remplirOperation(r, r.ligne("operations", r.p("id")));
            return new JSONObject().put("message", "Opération modifiée.").put("data", publier(operationPubliee(o)));
        });
        post(E + "/update-etat-operation/{id}", r -> {
            JSONObject o = r.ligne("operations", r.p("id"));
            String statut = exige(r.corps, "statut");
            if (!STATUTS.contains(statut)) throw erreur(422, "Statut inconnu : " + statut);
            o.put("statut", statut);
            return new JSONObject().put("message", "État de l'opération modifié.").put("data", publier(operationPubliee(o)));
        });
        post(E + "/payer-operation/{id}", r -> {
            JSONObject o = r.ligne("operations", r.p("id"));
            if (o.optBoolean("paye")) throw erreur(422, "Cette opération est déjà payée.");
            o.put("paye", true).put("date_paiement", aujourdhui());
            return new JSONObject().put("message", "Opération payée.").put("data", publier(operationPubliee(o)));
        });
    }

    /** Remplit l'opération depuis le corps : patient, type (le prix vient de son tarif), bloc, date, équipe, paiement. */
    private static JSONObject remplirOperation(ServeurStub.Requete r, JSONObject o) {
        JSONObject c = r.corps;
        String type = c.optString("patient_concerne_type", "patient");
        JSONObject patient = patient(r, type, exige(c, "patient_id"));
        JSONObject typeOp = propre(r, "types_operations", exige(c, "type_operation_id"), "Type d'opération introuvable.");
        JSONObject bloc = propre(r, "blocs", exige(c, "bloc_operatoire_id"), "Bloc opératoire introuvable.");
        String date = exige(c, "date");
        String heure = c.optString("heure", "").trim();
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) throw erreur(422, "La date doit être au format aaaa-mm-jj.");
        if (!heure.matches("([01]\\d|2[0-3]):[0-5]\\d")) throw erreur(422, "L'heure doit être au format HH:mm.");
        boolean paye = c.optBoolean("paye", false);
        if (paye && !o.optBoolean("paye")) o.put("date_paiement", aujourdhui());
        if (!paye) o.put("date_paiement", JSONObject.NULL);
        return o.put("patient_id", patient.get("id")).put("patient_concerne_id", patient.get("id"))
                .put("patient_concerne_type", type).put("patient", patient)
                .put("type_operation_id", typeOp.get("id"))
                .put("type_operation", resume(typeOp)).put("prix", typeOp.optDouble("tarif", 0))
                .put("duree_estimee", typeOp.optString("duree_estimee"))
                .put("bloc_operatoire_id", bloc.get("id")).put("bloc_operatoire", resume(bloc))
                .put("date", date).put("heure", heure).put("paye", paye)
                .put("medecins", equipe(r, c.optJSONArray("medecins"), "medecin"))
                .put("assistants", equipe(r, c.optJSONArray("assistants"), "assistant"));
    }

    /** Ids des comptes de l'établissement ayant ce rôle ; 422 pour un id inconnu. */
    private static JSONArray equipe(ServeurStub.Requete r, JSONArray demandes, String role) {
        JSONArray ids = new JSONArray();
        for (int i = 0; demandes != null && i < demandes.length(); i++) {
            JSONObject d = demandes.optJSONObject(i);
            Object id = d != null ? d.opt("id") : demandes.opt(i);
            JSONObject compte = propre(r, "comptes", id, "Membre de l'équipe introuvable.");
            if (!role.equals(compte.optString("role"))) throw erreur(422, "Membre de l'équipe introuvable.");
            ids.put(compte.get("id"));
        }
        return ids;
    }

    /** Copie de l'opération avec son équipe en objets {id, nom, prenom}. */
    private static JSONObject operationPubliee(JSONObject o) {
        JSONObject copie = new JSONObject(o.toMap());
        for (String champ : new String[]{"medecins", "assistants"}) {
            JSONArray noms = new JSONArray();
            JSONArray ids = o.optJSONArray(champ);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject compte = trouver("comptes", ids.get(i));
                if (compte != null) noms.put(new JSONObject().put("id", compte.get("id"))
                        .put("nom", compte.optString("nom")).put("prenom", compte.optString("prenom")));
            }
            copie.put(champ, noms);
        }
        return copie;
    }

    /* ==================== Types de prestations ==================== */

    private static void typesPrestations() {
        get(E + "/types-prestations", r -> pagine(chercher(r.lignes("types_prestations"), r.q("search"), "designation"), r));
        get(E + "/types-prestations/all", r -> liste(r.lignes("types_prestations")));
        post(E + "/types-prestations", r -> {
            JSONObject t = new JSONObject().put("designation", exige(r.corps, "designation")).put("prix", montant(r.corps, "prix"));
            return new JSONObject().put("message", "Type de prestation ajouté.").put("data", publier(r.ajouter("types_prestations", t)));
        });
        post(E + "/types-prestations/{id}/update", r -> {
            JSONObject t = r.ligne("types_prestations", r.p("id"));
            t.put("designation", exige(r.corps, "designation")).put("prix", montant(r.corps, "prix"));
            return new JSONObject().put("message", "Type de prestation modifié.").put("data", publier(t));
        });
        post(E + "/types-prestations/{id}/delete", r -> {
            r.supprimer("types_prestations", r.p("id"));
            return message("Type de prestation supprimé.");
        });
    }

    /* ==================== Prestations ==================== */

    private static void prestations() {
        get(E + "/prestations", r -> {
            List<JSONObject> res = new ArrayList<>();
            String paye = r.q("paye"), terme = r.q("search").toLowerCase();
            for (JSONObject p : r.lignes("prestations")) {
                if (!paye.isEmpty() && Boolean.parseBoolean(paye) != p.optBoolean("paye")) continue;
                JSONObject pat = p.optJSONObject("patient");
                String texte = (p.optString("designation") + " " + (pat == null ? "" : pat.optString("nom") + " "
                        + pat.optString("prenom") + " " + pat.optString("nom"))).toLowerCase();
                if (!terme.isEmpty() && !texte.contains(terme)) continue;
                res.add(0, prestationPubliee(p));
            }
            return pagine(res, r);
        });
        post(E + "/prestations", r -> {
            JSONObject p = remplirPrestation(r, new JSONObject().put("paye", false).put("date_paiement", JSONObject.NULL));
            r.ajouter("prestations", p);
            return new JSONObject().put("message", "Prestation ajoutée.").put("data", publier(prestationPubliee(p)));
        });
        post(E + "/prestations/{id}", r -> {
            JSONObject p = prestationImpayee(r);
            return new JSONObject().put("message", "Prestation modifiée.").put("data", publier(prestationPubliee(remplirPrestation(r, p))));
        });
        post(E + "/prestations/payer/{id}", r -> {
            JSONObject p = prestationImpayee(r);
            p.put("paye", true).put("date_paiement", aujourdhui());
            return new JSONObject().put("message", "Prestation payée.").put("data", publier(prestationPubliee(p)));
        });
        post(E + "/prestations/{id}/delete", r -> {
            prestationImpayee(r);
            r.supprimer("prestations", r.p("id"));
            return message("Prestation supprimée.");
        });
    }

    private static JSONObject prestationImpayee(ServeurStub.Requete r) {
        JSONObject p = r.ligne("prestations", r.p("id"));
        if (p.optBoolean("paye")) throw erreur(422, "Cette prestation est déjà payée.");
        return p;
    }

    /**
     * Remplit la prestation : lignes lues dans les catalogues de l'établissement (désignation, prix),
     * prix d'une ligne de médicament ou d'analyse repris du catalogue s'il n'est pas donné, total calculé.
     */
    private static JSONObject remplirPrestation(ServeurStub.Requete r, JSONObject p) {
        JSONObject c = r.corps;
        String type = c.optString("patient_concerne_type", "patient");
        JSONObject patient = patient(r, type, exige(c, "patient_id"));
        JSONArray types = lignes(r, c.optJSONArray("type_prestations"), "type_prestation_id", "types_prestations", false);
        JSONArray meds = lignes(r, c.optJSONArray("medicaments"), "medicament_id", "medicaments", true);
        JSONArray analyses = lignes(r, c.optJSONArray("analyses"), "analyse_id", "analyses", true);
        if (types.length() + meds.length() + analyses.length() == 0)
            throw erreur(422, "Choisissez au moins un type de prestation, un médicament ou une analyse.");
        double total = 0;
        for (JSONArray a : new JSONArray[]{types, meds, analyses})
            for (int i = 0; i < a.length(); i++) total += a.getJSONObject(i).getDouble("prix");
        return p.put("designation", c.optString("designation", "").trim())
                .put("patient_id", patient.get("id")).put("patient_concerne_id", patient.get("id"))
                .put("patient_concerne_type", type).put("patient", patient)
                .put("type_prestation_ids", types).put("medicament_ids", meds).put("analyses", analyses)
                .put("prix_total", total);
    }

    /** Lignes {cle, designation, prix} d'après le catalogue ; le prix donné l'emporte si permis. */
    private static JSONArray lignes(ServeurStub.Requete r, JSONArray demandes, String cle, String table, boolean prixLibre) {
        JSONArray res = new JSONArray();
        for (int i = 0; demandes != null && i < demandes.length(); i++) {
            JSONObject d = demandes.getJSONObject(i);
            JSONObject ref = propre(r, table, d.opt(cle), "Élément de la prestation introuvable.");
            double prix = ref.optDouble("prix", 0);
            if (prixLibre && d.has("prix") && !d.isNull("prix")) {
                prix = d.optDouble("prix", Double.NaN);
                if (Double.isNaN(prix) || prix < 0) throw erreur(422, "Le prix d'une ligne est invalide.");
            }
            String designation = ref.optString("designation");
            if ("medicaments".equals(table)) {
                if (!ref.optString("dosage").isEmpty()) designation += " " + ref.optString("dosage");
                if (!ref.optString("forme").isEmpty()) designation += " — " + ref.optString("forme");
            }
            res.put(new JSONObject().put(cle, ref.get("id")).put("designation", designation).put("prix", prix));
        }
        return res;
    }

    /** Copie de la prestation avec totals.prix_total (le total reste aussi à la racine). */
    private static JSONObject prestationPubliee(JSONObject p) {
        JSONObject copie = new JSONObject(p.toMap());
        return copie.put("totals", new JSONObject().put("prix_total", p.optDouble("prix_total", 0)));
    }

    /* ==================== Aides ==================== */

    /** Patient concerné : patient de la plateforme, ou patient libre de l'établissement ; 422 sinon. */
    private static JSONObject patient(ServeurStub.Requete r, String type, Object id) {
        JSONObject p = "libre".equals(type) ? propre(r, "patients_libres", id, "Patient introuvable.") : trouver("patients", id);
        if (p == null) throw erreur(422, "Patient introuvable.");
        return new JSONObject().put("id", p.get("id")).put("nom", p.optString("nom"))
                .put("prenom", p.optString("prenom")).put("telephone", p.optString("telephone"));
    }

    /** Ligne de la table appartenant au compte connecté ; 422 avec ce message sinon. */
    private static JSONObject propre(ServeurStub.Requete r, String table, Object id, String messageErreur) {
        for (JSONObject o : r.lignes(table)) if (memeId(o.opt("id"), id)) return o;
        throw erreur(422, messageErreur);
    }

    private static JSONObject resume(JSONObject o) {
        return new JSONObject().put("id", o.get("id")).put("designation", o.optString("designation"));
    }

    /** Montant positif ou nul du corps ; 422 sinon. */
    private static double montant(JSONObject corps, String champ) {
        double v = corps.optDouble(champ, Double.NaN);
        if (Double.isNaN(v) || v < 0) throw erreur(422, "Le champ " + champ + " doit être un montant positif.");
        return v;
    }
}
