/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « consultations, formulaire, impayées, file d'attente (les deux espaces) ».
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RoutesConsultations {

    private static final String M = "/api/v1/medecin";
    private static final String[] STATUTS_FILE = {"en_attente", "en_cours", "termine", "annule", "absent"};

    static void enregistrer() {
        // ── Consultations ──
        get(M + "/consultations", r -> {
            medecinSeul(r);
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject c : consultations(r))
                if (correspond(r.q("search"), rafraichir(c).optJSONObject("patient"), c.optString("motif"))) res.add(c);
            return pagine(res, r);
        });
        get(M + "/consultations/{id}", r -> {
            medecinSeul(r);
            return new JSONObject().put("data", publier(rafraichir(r.ligne("consultations", r.p("id")))));
        });
        post(M + "/create-consultation", r -> {
            String concerne = exige(r.corps, "patient_concerne_id");
            JSONObject c = new JSONObject().put("medecin_id", num(r.medecinId()))
                    .put("date", aujourdhui()).put("heure", LocalTime.now().withSecond(0).withNano(0).toString().substring(0, 5));
            Object rdv = num(r.corps.opt("rendez_vous_id"));
            JSONObject rendezVous = rdv == JSONObject.NULL ? null : r.ligne("rendez_vous", String.valueOf(rdv));
            if (rendezVous != null && "annule".equals(rendezVous.optString("statut"))) throw erreur(422, "Ce rendez-vous est annulé.");
            remplir(r, c.put("rendez_vous_id", rdv), concerne);
            r.ajouter("consultations", c);
            if (rendezVous != null) rendezVous.put("statut", "termine");
            ajouterDocumentsPatient(r, c);
            return message("Consultation enregistrée.").put("id", c.get("id")).put("data", publier(c));
        });
        post(M + "/update-consultation/{id}", r -> {
            medecinSeul(r);
            JSONObject c = r.ligne("consultations", r.p("id"));
            JSONObject maj = new JSONObject(c.toMap());
            remplir(r, maj, exige(r.corps, "patient_concerne_id"));
            for (String cle : maj.keySet()) c.put(cle, maj.get(cle));
            ajouterDocumentsPatient(r, c);
            return message("Consultation modifiée.").put("id", c.get("id")).put("data", publier(c));
        });
        get(M + "/consultations/{id}/documents", r -> {
            medecinSeul(r);
            Object id = r.ligne("consultations", r.p("id")).get("id");
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject d : r.lignes("documents_consultation")) if (memeId(d.opt("consultation_id"), id)) docs.add(d);
            return liste(docs);
        });
        post(M + "/document-consultation/{id}", r -> {
            Object id = r.ligne("consultations", r.p("id")).get("id");
            String type = exige(r.corps, "type");
            if (!type.equals("imaging") && !type.equals("sick_leave")) throw erreur(422, "Type de document inconnu : " + type);
            for (JSONObject d : r.lignes("documents_consultation"))
                if (memeId(d.opt("consultation_id"), id) && type.equals(d.optString("type"))) {
                    d.put("contenu", r.corps.opt("contenu"));
                    return message("Document remplacé.").put("data", publier(d));
                }
            JSONObject d = r.ajouter("documents_consultation", new JSONObject().put("consultation_id", id)
                    .put("type", type).put("contenu", r.corps.opt("contenu")));
            return message("Document enregistré.").put("data", publier(d));
        });
        get(M + "/consultations-impayees", r -> {
            r.exiger("consultation_impayee_perm");
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject c : consultations(r)) if (!c.optBoolean("paye")) res.add(rafraichir(c));
            return pagine(res, r);
        });
        post(M + "/payer-consultation/{id}", r -> {
            r.exiger("consultation_impayee_perm");
            JSONObject c = r.ligne("consultations", r.p("id"));
            if (c.optBoolean("paye")) throw erreur(422, "Cette consultation est déjà payée.");
            c.put("paye", true).put("date_paiement", aujourdhui());
            return message("Consultation encaissée.").put("data", publier(c));
        });

        // ── Recherches du formulaire ──
        get(M + "/analyses", r -> liste(table("analyses_catalogue")));
        get(M + "/patients-libres", r -> {
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject p : r.lignes("patients_libres")) if (correspond(r.q("search"), p)) res.add(p);
            return pagine(res, r);
        });
        get(M + "/proches-patient/{id}", r -> {
            Object id = patientPlateforme(r, r.p("id")).get("id");
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject p : table("proches")) if (memeId(p.opt("patient_id"), id)) res.add(p);
            return liste(res);
        });
        get(M + "/rendez-vous/patient/detail-patient", r -> {
            String concerne = r.q("patient_concerne_id").isEmpty() ? r.q("patient_id") : r.q("patient_concerne_id");
            JSONObject p = publier(personne(r, r.q("patient_concerne_type").isEmpty() ? "patient" : r.q("patient_concerne_type"), concerne));
            if (!p.has("antecedents")) p.put("antecedents", new JSONArray());
            return new JSONObject().put("data", p);
        });
        get(M + "/rendez-vous/patient/{id}/documents-patient", r -> {
            String id = r.p("id");
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject d : r.lignes("documents"))
                if (memeId(d.opt("proche_id"), id) || memeId(d.opt("patient_libre_id"), id)
                        || (!d.has("proche_id") && memeId(d.opt("patient_id"), id))) res.add(d);
            return liste(res);
        });

        // ── File d'attente (les deux espaces) ──
        for (String espace : new String[]{"medecin", "etablissement"}) {
            String F = "/api/v1/" + espace + "/file-attente";
            get(F, r -> {
                String date = r.q("date").isEmpty() ? aujourdhui() : r.q("date");
                JSONArray items = new JSONArray();
                int max = 0;
                for (JSONObject o : fileDuJour(r, date)) {
                    max = Math.max(max, o.optInt("numero"));
                    JSONObject item = publier(o);
                    JSONObject source = source(r, o.optString("patient_concerne_type"), o.opt("patient_concerne_id"));
                    if (source != null) item.put("libre".equals(o.optString("patient_concerne_type")) ? "patient_libre" : "patient", identite(source));
                    items.put(item);
                }
                return new JSONObject().put("data", new JSONObject().put("date", date).put("prochain_numero", max + 1).put("items", items));
            });
            post(F, r -> {
                String date = r.corps.optString("date", "").isEmpty() ? aujourdhui() : r.corps.getString("date");
                String type = r.corps.optString("patient_concerne_type", "patient");
                String id = exige(r.corps, "libre".equals(type) ? "patient_libre_id" : "patient_id");
                JSONObject p = personne(r, type, id);
                int max = 0;
                for (JSONObject o : fileDuJour(r, date)) max = Math.max(max, o.optInt("numero"));
                JSONObject o = new JSONObject().put("date", date).put("numero", max + 1).put("statut", "en_attente")
                        .put("motif", r.corps.isNull("motif") ? JSONObject.NULL : r.corps.optString("motif", ""))
                        .put("patient_concerne_type", type).put("patient_concerne_id", p.get("id"))
                        .put("libre".equals(type) ? "patient_libre_id" : "patient_id", p.get("id"));
                r.ajouter("file_attente", o);
                return message("Patient ajouté à la file d'attente (n° " + o.get("numero") + ").").put("data", publier(o));
            });
            post(F + "/prochain", r -> {
                String date = r.corps.optString("date", "").isEmpty() ? aujourdhui() : r.corps.getString("date");
                JSONObject suivant = null;
                for (JSONObject o : fileDuJour(r, date))
                    if ("en_attente".equals(o.optString("statut")) && suivant == null) suivant = o;
                if (suivant == null) throw erreur(422, "Aucun patient en attente.");
                for (JSONObject o : fileDuJour(r, date)) if ("en_cours".equals(o.optString("statut"))) o.put("statut", "termine");
                suivant.put("statut", "en_cours");
                return message("Patient n° " + suivant.get("numero") + " appelé.").put("data", publier(suivant));
            });
            post(F + "/{id}/statut", r -> {
                String statut = exige(r.corps, "statut");
                if (!List.of(STATUTS_FILE).contains(statut)) throw erreur(422, "Statut inconnu : " + statut);
                JSONObject o = r.ligne("file_attente", r.p("id")).put("statut", statut);
                return message("Statut modifié.").put("data", publier(o));
            });
        }
    }

    /* ==================== Aides ==================== */

    /** Réservé au compte médecin (menu « médecin seul ») : 403 pour un sous-utilisateur ou un assistant. */
    static void medecinSeul(ServeurStub.Requete r) {
        if (!"medecin".equals(r.compte.optString("role", "medecin")))
            throw erreur(403, "Vous n'avez pas la permission d'accéder à cette ressource.");
    }

    /** Id numérique quand il s'écrit en chiffres ; NULL s'il est vide. */
    static Object num(Object v) {
        if (v == null || v == JSONObject.NULL || String.valueOf(v).trim().isEmpty()) return JSONObject.NULL;
        String s = String.valueOf(v).trim();
        return s.matches("\\d{1,9}") ? (Object) Integer.parseInt(s) : s;
    }

    /** Consultations du compte, les plus récentes d'abord. */
    static List<JSONObject> consultations(ServeurStub.Requete r) {
        List<JSONObject> res = new ArrayList<>(r.lignes("consultations"));
        res.sort(Comparator.comparing((JSONObject c) -> c.optString("date") + " " + c.optString("heure"))
                .thenComparing(c -> c.optInt("id")).reversed());
        return res;
    }

    /** Vrai si chaque mot du terme se trouve dans le nom, le prénom, le téléphone de la personne ou dans les textes donnés. */
    static boolean correspond(String terme, JSONObject personne, String... textes) {
        StringBuilder sb = new StringBuilder();
        if (personne != null) for (String champ : new String[]{"nom", "prenom", "telephone"}) sb.append(personne.optString(champ)).append(' ');
        for (String t : textes) sb.append(t).append(' ');
        String tout = sb.toString().toLowerCase();
        for (String mot : terme.toLowerCase().split("\\s+")) if (!tout.contains(mot)) return false;
        return true;
    }

    /** Identité affichée d'une personne (patient, proche ou patient libre). */
    static JSONObject identite(JSONObject p) {
        JSONObject id = new JSONObject();
        for (String champ : new String[]{"id", "nom", "prenom", "telephone", "date_naissance", "genre", "adresse", "wilaya"})
            id.put(champ, p.opt(champ) == null ? JSONObject.NULL : p.get(champ));
        return id;
    }

    /** Un médecin voit un patient de la plateforme autorisé par OTP, ou qui a pris rendez-vous ou a été consulté chez lui. */
    static JSONObject patientPlateforme(ServeurStub.Requete r, Object id) {
        JSONObject p = trouver("patients", id);
        if (p == null) throw erreur(404, "Patient introuvable.");
        if (r.estEtablissement()) return p;
        for (JSONObject a : table("autorisations"))
            if (memeId(a.opt("medecin_id"), r.medecinId()) && memeId(a.opt("patient_id"), id)) return p;
        for (String t : new String[]{"rendez_vous", "consultations"})
            for (JSONObject o : r.lignes(t)) if (memeId(o.opt("patient_id"), id)) return p;
        throw erreur(403, "Ce patient ne vous a pas autorisé l'accès à son dossier.");
    }

    /** Ligne de la personne concernée selon son type (patient, proche, libre) ; 404 / 403 sinon. */
    static JSONObject personne(ServeurStub.Requete r, String type, Object id) {
        if ("libre".equals(type)) return r.ligne("patients_libres", String.valueOf(id));
        if ("proche".equals(type)) {
            JSONObject proche = trouver("proches", id);
            if (proche == null) throw erreur(404, "Proche introuvable.");
            patientPlateforme(r, proche.opt("patient_id"));
            return proche;
        }
        if ("patient".equals(type)) return patientPlateforme(r, id);
        throw erreur(422, "Type de patient inconnu : " + type);
    }

    /** Ligne source de la personne, sans contrôle ; null si elle n'existe plus. */
    static JSONObject source(ServeurStub.Requete r, String type, Object id) {
        if ("libre".equals(type)) {
            for (JSONObject p : r.lignes("patients_libres")) if (memeId(p.opt("id"), id)) return p;
            return null;
        }
        return trouver("proche".equals(type) ? "proches" : "patients", id);
    }

    /** Met à jour l'identité du patient gardée sur la consultation. */
    static JSONObject rafraichir(JSONObject c) {
        String type = c.optString("patient_concerne_type", "patient");
        JSONObject p = "libre".equals(type) ? trouver("patients_libres", c.opt("patient_concerne_id"))
                : trouver("proche".equals(type) ? "proches" : "patients", c.opt("patient_concerne_id"));
        if (p != null) c.put("patient", identite(p));
        return c;
    }

    /** Remplit la consultation depuis le corps : ids développés en objets, prix calculé s'il manque. */
    static void remplir(ServeurStub.Requete r, JSONObject c, String concerne) {
        JSONObject corps = r.corps;
        String type = corps.optString("patient_concerne_type", "patient");
        JSONObject p = personne(r, type, concerne);
        c.put("patient_concerne_type", type).put("patient_concerne_id", p.get("id"))
                .put("patient_id", corps.isNull("patient_id") ? p.get("id") : num(corps.get("patient_id")))
                .put("patient", identite(p));
        if ("libre".equals(type)) c.put("patient_libre_id", p.get("id"));
        for (String champ : new String[]{"motif", "symptomes", "diagnostic", "notes"})
            c.put(champ, corps.isNull(champ) ? JSONObject.NULL : corps.optString(champ, ""));
        c.put("examen_clinique", corps.optJSONArray("examen_clinique") != null ? corps.getJSONArray("examen_clinique") : new JSONArray());
        c.put("imagerie", corps.optJSONArray("imagerie") != null ? corps.getJSONArray("imagerie") : new JSONArray());
        JSONArray antecedents = corps.optJSONArray("antecedents") != null ? corps.getJSONArray("antecedents") : new JSONArray();
        c.put("antecedents", antecedents);

        JSONArray medicaments = new JSONArray();
        JSONArray lignes = corps.optJSONArray("medicaments");
        for (int i = 0; lignes != null && i < lignes.length(); i++) {
            JSONObject l = lignes.getJSONObject(i);
            JSONObject med = trouver("medicaments", l.opt("id"));
            if (med == null || (med.has("proprietaire") && !r.proprietaire().equals(med.optString("proprietaire"))))
                throw erreur(422, "Médicament introuvable : " + l.opt("id"));
            medicaments.put(new JSONObject().put("medicament", publier(med)).put("frequence", l.optString("frequence"))
                    .put("duree", l.optString("duree")).put("instructions", l.optString("instructions")));
        }
        c.put("medicaments", medicaments);

        JSONArray analyses = new JSONArray();
        JSONArray bilans = corps.optJSONArray("bilan");
        for (int i = 0; bilans != null && i < bilans.length(); i++) {
            JSONObject a = trouver("analyses_catalogue", bilans.getJSONObject(i).opt("bilan_id"));
            if (a == null) throw erreur(422, "Analyse introuvable : " + bilans.getJSONObject(i).opt("bilan_id"));
            analyses.put(new JSONObject().put("bilan", publier(a)));
        }
        c.put("analyses", analyses);

        JSONArray types = new JSONArray();
        double total = 0;
        JSONArray ids = corps.optJSONArray("types_consultation");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject t = typeConsultation(r, ids.getJSONObject(i).opt("id"));
            total += t.optDouble("tarif", 0);
            types.put(new JSONObject().put("id", t.get("id")).put("designation", t.optString("designation"))
                    .put("tarif", t.optDouble("tarif", 0)));
        }
        c.put("types_consultation", types);
        c.put("prix", corps.has("prix") && !corps.isNull("prix") ? corps.optDouble("prix", total) : total);
        boolean paye = corps.optBoolean("paye", false);
        if (paye && !c.optBoolean("paye")) c.put("date_paiement", aujourdhui());
        if (!paye) c.put("date_paiement", JSONObject.NULL);
        c.put("paye", paye);
        if (corps.has("antecedents")) p.put("antecedents", antecedents);
    }

    /** Type de consultation du médecin (le sien, ou celui de son établissement). */
    static JSONObject typeConsultation(ServeurStub.Requete r, Object id) {
        String etab = "etablissement:" + r.compte.opt("etablissement_id");
        for (JSONObject t : table("types_consultation"))
            if (memeId(t.opt("id"), id) && (r.proprietaire().equals(t.optString("proprietaire"))
                    || etab.equals(t.optString("proprietaire")))) return t;
        throw erreur(422, "Type de consultation introuvable : " + id);
    }

    /** Les fichiers joints à la consultation deviennent des documents du patient concerné. */
    static void ajouterDocumentsPatient(ServeurStub.Requete r, JSONObject c) {
        JSONArray docs = r.corps.optJSONArray("documents");
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            JSONObject doc = new JSONObject().put("designation", exige(d, "designation"))
                    .put("fichier", stockerFichier(exige(d, "fichier"))).put("type_document", JSONObject.NULL)
                    .put("consultation_id", c.get("id"));
            String type = c.optString("patient_concerne_type");
            if ("libre".equals(type)) doc.put("patient_libre_id", c.get("patient_concerne_id"));
            else doc.put("patient_id", c.get("patient_id"));
            if ("proche".equals(type)) doc.put("proche_id", c.get("patient_concerne_id"));
            r.ajouter("documents", doc);
        }
    }

    /** File du jour du compte, par numéro. */
    static List<JSONObject> fileDuJour(ServeurStub.Requete r, String date) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject o : r.lignes("file_attente")) if (date.equals(o.optString("date"))) res.add(o);
        res.sort(Comparator.comparingInt(o -> o.optInt("numero")));
        return res;
    }
}
