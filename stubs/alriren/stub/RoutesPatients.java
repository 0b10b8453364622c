/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace médecin : patients, trouver patient, médicaments, opérations, dépenses, bénéfices ».
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class RoutesPatients {

    private static final String M = "/api/v1/medecin";

    static void enregistrer() {
        medicaments();
        patientsAutorises();
        trouverPatient();
        patientsLibres();
        operations();
        for (String espace : new String[]{"medecin", "etablissement"}) {
            depenses("/api/v1/" + espace);
            get("/api/v1/" + espace + "/benefices", RoutesPatients::benefices);
        }
    }

    /* ==================== Médicaments du médecin ==================== */

    private static void medicaments() {
        // Liste nationale (sans propriétaire) puis ceux du médecin ; recherche sur désignation et numéro
        get(M + "/medicaments", r -> {
            r.exiger("medicament_perm");
            List<JSONObject> lignes = new ArrayList<>();
            for (JSONObject m : table("medicaments")) if (!m.has("proprietaire")) lignes.add(m);
            lignes.addAll(r.lignes("medicaments"));
            return pagine(chercher(lignes, r.q("search"), "designation", "numero_enregistrement", "forme"), r);
        });
        post(M + "/medicaments", r -> {
            r.exiger("medicament_perm");
            exige(r.corps, "designation");
            JSONObject m = fusionner(new JSONObject(), r.corps, "numero_enregistrement", "designation", "dosage", "forme");
            m.put("medecin_id", Integer.parseInt(r.medecinId()));
            return new JSONObject().put("data", publier(r.ajouter("medicaments", m))).put("message", "Médicament ajouté.");
        });
        post(M + "/medicaments/{id}", r -> {
            r.exiger("medicament_perm");
            JSONObject m = medicamentPersonnel(r);
            if (r.corps.has("designation")) exige(r.corps, "designation");
            fusionner(m, r.corps, "numero_enregistrement", "designation", "dosage", "forme");
            return new JSONObject().put("data", publier(m)).put("message", "Médicament modifié.");
        });
        post(M + "/medicaments/{id}/delete", r -> {
            r.exiger("medicament_perm");
            table("medicaments").remove(medicamentPersonnel(r));
            return message("Médicament supprimé.");
        });
    }

    /** Médicament du médecin ; la liste nationale ne se modifie pas. */
    private static JSONObject medicamentPersonnel(ServeurStub.Requete r) {
        JSONObject m = trouver("medicaments", r.p("id"));
        if (m != null && !m.has("proprietaire"))
            throw erreur(403, "Les médicaments de la liste nationale ne peuvent pas être modifiés.");
        return r.ligne("medicaments", r.p("id"));
    }

    /* ==================== Patients autorisés ==================== */

    private static void patientsAutorises() {
        // Sans permission propre : la file d'attente et le formulaire de consultation la lisent aussi
        get(M + "/patients", r -> {
            List<JSONObject> lignes = new ArrayList<>();
            for (JSONObject p : table("patients"))
                if (autorise(r, p.opt("id"))) lignes.add(new JSONObject(p.toMap()).put("isAuthorized", true));
            return pagine(chercher(lignes, r.q("search"), "nom", "prenom", "telephone", "email"), r);
        });
        get(M + "/patients/dossier/{id}", r -> {
            r.exiger("patients_perm");
            JSONObject p = trouver("patients", r.p("id"));
            if (p == null || !autorise(r, r.p("id"))) throw erreur(404, "Patient introuvable.");
            JSONObject data = publier(p).put("isAuthorized", true);
            JSONArray docs = new JSONArray();
            for (JSONObject d : table("documents"))
                if (memeId(d.opt("patient_id"), r.p("id"))
                        && (!d.has("proprietaire") || r.proprietaire().equals(d.optString("proprietaire"))))
                    docs.put(publier(d));
            return new JSONObject().put("data", data.put("documents", docs));
        });
        get(M + "/consultations/patient/{id}", r -> {
            r.exiger("patients_perm");
            JSONObject p = trouver("patients", r.p("id"));
            if (p == null || !autorise(r, r.p("id"))) throw erreur(404, "Patient introuvable.");
            List<JSONObject> lignes = new ArrayList<>();
            for (JSONObject c : consultationsDuMedecin(r))
                if (!"libre".equals(c.optString("patient_concerne_type")) && memeId(c.opt("patient_id"), r.p("id")))
                    lignes.add(avecPatient(c, p));
            return liste(lignes);
        });
    }

    /** Patient de la plateforme que ce médecin peut voir : code OTP donné, rendez-vous ou consultation chez lui. */
    static boolean autorise(ServeurStub.Requete r, Object patientId) {
        for (JSONObject a : table("autorisations"))
            if (memeId(a.opt("medecin_id"), r.medecinId()) && memeId(a.opt("patient_id"), patientId)) return true;
        for (String t : new String[]{"rendez_vous", "consultations"})
            for (JSONObject o : table(t)) {
                if (!r.proprietaire().equals(o.optString("proprietaire")) && !memeId(o.opt("medecin_id"), r.medecinId())) continue;
                if ("libre".equals(o.optString("patient_concerne_type"))) continue;
                if (memeId(o.opt("patient_id"), patientId)) return true;
            }
        return false;
    }

    /** Consultations du médecin (les siennes, ou celles faites pour lui dans un établissement), plus récentes d'abord. */
    static List<JSONObject> consultationsDuMedecin(ServeurStub.Requete r) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject c : table("consultations"))
            if (r.proprietaire().equals(c.optString("proprietaire")) || memeId(c.opt("medecin_id"), r.medecinId())) res.add(c);
        res.sort(Comparator.comparing((JSONObject c) -> c.optString("date") + " " + c.optString("heure")).reversed());
        return res;
    }

    /** Copie de la consultation avec la personne concernée sous « patient » si elle n'y est pas. */
    private static JSONObject avecPatient(JSONObject c, JSONObject titulaire) {
        JSONObject copie = publier(c);
        if (copie.optJSONObject("patient") != null) return copie;
        JSONObject concerne = "proche".equals(c.optString("patient_concerne_type"))
                ? trouver("proches", c.opt("patient_concerne_id")) : titulaire;
        return copie.put("patient", publier(concerne != null ? concerne : titulaire));
    }

    /* ==================== Trouver patient (code OTP) ==================== */

    private static final Random HASARD = new Random();

    private static void trouverPatient() {
        // Recherche exacte par téléphone (espaces ignorés) ou par email
        get(M + "/patients/find", r -> {
            r.exiger("trouver_patient_perm");
            String terme = r.q("search");
            if (terme.isEmpty()) throw erreur(422, "Saisissez un téléphone ou un email.");
            for (JSONObject p : table("patients"))
                if (p.optString("email").equalsIgnoreCase(terme)
                        || p.optString("telephone").replace(" ", "").equals(terme.replace(" ", "")))
                    return new JSONObject().put("data", publier(p).put("isAuthorized", autorise(r, p.opt("id"))));
            throw erreur(404, "Aucun patient ne correspond à ce téléphone ou cet email.");
        });
        post(M + "/patients/{id}/request-otp", r -> {
            r.exiger("trouver_patient_perm");
            JSONObject p = trouver("patients", r.p("id"));
            if (p == null) throw erreur(404, "Patient introuvable.");
            String code = String.format("%06d", HASARD.nextInt(1000000));
            table("codes_otp").removeIf(o -> memeId(o.opt("patient_id"), r.p("id")) && memeId(o.opt("medecin_id"), r.medecinId()));
            table("codes_otp").add(new JSONObject().put("medecin_id", r.medecinId()).put("patient_id", p.get("id")).put("code", code));
            // Le SMS du vrai serveur : le code est écrit sur la console
            System.out.println("SMS au " + p.optString("telephone") + " : code ALRIREN " + code);
            return message("Un code a été envoyé au patient.");
        });
        post(M + "/patients/{id}/verify-otp", r -> {
            r.exiger("trouver_patient_perm");
            String code = r.corps.optString("code", "").trim();
            JSONObject attendu = null;
            for (JSONObject o : table("codes_otp"))
                if (memeId(o.opt("patient_id"), r.p("id")) && memeId(o.opt("medecin_id"), r.medecinId())) attendu = o;
            if (attendu == null) throw erreur(422, "Demandez d'abord un code.");
            if (!attendu.optString("code").equals(code)) throw erreur(422, "Code incorrect.");
            table("codes_otp").remove(attendu);
            if (!autorise(r, r.p("id")))
                table("autorisations").add(new JSONObject().put("id", nouvelId())
                        .put("medecin_id", Integer.parseInt(r.medecinId())).put("patient_id", attendu.get("patient_id")));
            return new JSONObject().put("message", "Patient autorisé.")
                    .put("data", publier(trouver("patients", r.p("id"))).put("isAuthorized", true));
        });
    }

    /* ==================== Patients libres ==================== */

    private static final String[] CHAMPS_LIBRE = {"nom", "prenom", "telephone", "email", "adresse", "genre", "date_naissance"};

    private static void patientsLibres() {
        // Sans permission propre : la file d'attente la lit aussi
        get(M + "/get-patients-libres", r ->
                liste(chercher(r.lignes("patients_libres"), r.q("search"), "nom", "prenom", "telephone", "email")));
        get(M + "/types-documents", r -> liste(table("types_documents")));
        post(M + "/add-patient-libre", r -> {
            r.exiger("patients_perm");
            for (String champ : new String[]{"nom", "prenom", "telephone"}) exige(r.corps, champ);
            JSONObject p = fusionner(new JSONObject(), r.corps, CHAMPS_LIBRE);
            p.put("antecedents", antecedents(r.corps, new JSONArray()));
            r.ajouter("patients_libres", p);
            ajouterDocuments(r, p, r.corps.optJSONArray("documents"));
            return new JSONObject().put("data", publier(p)).put("message", "Patient ajouté.");
        });
        post(M + "/update-patient-libre/{id}", r -> {
            r.exiger("patients_perm");
            JSONObject p = r.ligne("patients_libres", r.p("id"));
            for (String champ : new String[]{"nom", "prenom", "telephone"}) if (r.corps.has(champ)) exige(r.corps, champ);
            fusionner(p, r.corps, CHAMPS_LIBRE);
            p.put("antecedents", antecedents(r.corps, p.optJSONArray("antecedents")));
            ajouterDocuments(r, p, r.corps.optJSONArray("documents"));
            return new JSONObject().put("data", publier(p)).put("message", "Patient modifié.");
        });
        post(M + "/patient-libre/{id}/add-documents", r -> {
            r.exiger("patients_perm");
            JSONObject p = r.ligne("patients_libres", r.p("id"));
            ajouterDocuments(r, p, r.corps.optJSONArray("documents"));
            return message("Documents ajoutés.");
        });
        post(M + "/delete-patient-libre/{id}", r -> {
            r.exiger("patients_perm");
            r.supprimer("patients_libres", r.p("id"));
            table("documents").removeIf(d -> memeId(d.opt("patient_libre_id"), r.p("id"))
                    && r.proprietaire().equals(d.optString("proprietaire")));
            return message("Patient supprimé.");
        });
        get(M + "/dossier-patient/{id}", r -> {
            r.exiger("patients_perm");
            JSONObject data = publier(r.ligne("patients_libres", r.p("id")));
            JSONArray docs = new JSONArray();
            for (JSONObject d : r.lignes("documents")) if (memeId(d.opt("patient_libre_id"), r.p("id"))) docs.put(publier(d));
            return new JSONObject().put("data", data.put("documents", docs));
        });
        get(M + "/consultations/patient-libre/{id}", r -> {
            r.exiger("patients_perm");
            JSONObject p = r.ligne("patients_libres", r.p("id"));
            List<JSONObject> lignes = new ArrayList<>();
            for (JSONObject c : consultationsDuMedecin(r))
                if ("libre".equals(c.optString("patient_concerne_type"))
                        && (memeId(c.opt("patient_concerne_id"), r.p("id")) || memeId(c.opt("patient_libre_id"), r.p("id"))))
                    lignes.add(avecPatient(c, p));
            return liste(lignes);
        });
    }

    /** Antécédents déjà gardés, suivis de ceux du corps qui ont un type. */
    private static JSONArray antecedents(JSONObject corps, JSONArray existants) {
        JSONArray res = existants == null ? new JSONArray() : existants;
        JSONArray nouveaux = corps.optJSONArray("antecedents");
        if (nouveaux == null) return res;
        for (int i = 0; i < nouveaux.length(); i++) {
            JSONObject a = nouveaux.optJSONObject(i);
            if (a == null || a.optString("type", "").trim().isEmpty()) throw erreur(422, "Chaque antécédent doit avoir un type.");
            res.put(new JSONObject().put("type", a.getString("type")).put("description", a.opt("description")));
        }
        return res;
    }

    /** Garde les fichiers data-URI reçus et les range comme documents du patient libre. */
    private static void ajouterDocuments(ServeurStub.Requete r, JSONObject patient, JSONArray documents) {
        if (documents == null) return;
        for (int i = 0; i < documents.length(); i++) {
            JSONObject d = documents.getJSONObject(i);
            String designation = exige(d, "designation");
            String fichier = exige(d, "fichier");
            JSONObject type = trouver("types_documents", d.opt("type_document_id"));
            if (type == null) throw erreur(422, "Type de document inconnu.");
            r.ajouter("documents", new JSONObject().put("patient_libre_id", patient.get("id")).put("designation", designation)
                    .put("type_document", new JSONObject(type.toMap())).put("fichier", stockerFichier(fichier)));
        }
    }

    /* ==================== Opérations du médecin (lecture) ==================== */

    private static void operations() {
        get(M + "/operations", r -> {
            r.exiger("operations_perm");
            String debut = r.q("date_debut"), fin = r.q("date_fin"), statut = r.q("statut");
            List<JSONObject> lignes = new ArrayList<>();
            for (JSONObject o : operationsDuMedecin(r)) {
                String date = o.optString("date");
                if (!statut.isEmpty() && !statut.equals(o.optString("statut"))) continue;
                if (!debut.isEmpty() && date.compareTo(debut) < 0) continue;
                if (!fin.isEmpty() && date.compareTo(fin) > 0) continue;
                lignes.add(operationComplete(o));
            }
            return pagine(lignes, r);
        });
        get(M + "/operation/{id}", r -> {
            r.exiger("operations_perm");
            for (JSONObject o : operationsDuMedecin(r))
                if (memeId(o.opt("id"), r.p("id"))) return new JSONObject().put("data", operationComplete(o));
            throw erreur(404, "Opération introuvable.");
        });
    }

    /** Opérations (faites par l'établissement) auxquelles ce médecin prend part, plus récentes d'abord. */
    private static List<JSONObject> operationsDuMedecin(ServeurStub.Requete r) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject o : table("operations"))
            if (contientId(o.optJSONArray("medecins"), r.medecinId())) res.add(o);
        res.sort(Comparator.comparing((JSONObject o) -> o.optString("date") + " " + o.optString("heure")).reversed());
        return res;
    }

    private static boolean contientId(JSONArray ids, String id) {
        if (ids == null) return false;
        for (int i = 0; i < ids.length(); i++) {
            Object v = ids.get(i);
            if (memeId(v instanceof JSONObject ? ((JSONObject) v).opt("id") : v, id)) return true;
        }
        return false;
    }

    /** Opération publiée avec son type, son bloc, son patient, ses médecins et assistants en objets. */
    private static JSONObject operationComplete(JSONObject o) {
        JSONObject res = publier(o);
        if (res.optJSONObject("type_operation") == null && trouver("types_operations", o.opt("type_operation_id")) != null)
            res.put("type_operation", publier(trouver("types_operations", o.opt("type_operation_id"))));
        if (res.optJSONObject("bloc_operatoire") == null && trouver("blocs", o.opt("bloc_operatoire_id")) != null)
            res.put("bloc_operatoire", publier(trouver("blocs", o.opt("bloc_operatoire_id"))));
        if (res.optJSONObject("patient") == null) {
            JSONObject p = trouver("libre".equals(o.optString("patient_concerne_type")) ? "patients_libres" : "patients",
                    o.opt("patient_id"));
            if (p != null) res.put("patient", publier(p));
        }
        for (String cle : new String[]{"medecins", "assistants"}) {
            JSONArray ids = o.optJSONArray(cle), personnes = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Object v = ids.get(i);
                JSONObject c = trouver("comptes", v instanceof JSONObject ? ((JSONObject) v).opt("id") : v);
                if (c != null) personnes.put(new JSONObject().put("id", c.get("id"))
                        .put("nom", c.optString("nom")).put("prenom", c.optString("prenom")));
            }
            res.put(cle, personnes);
        }
        return res;
    }

    /* ==================== Dépenses et types de dépenses (les deux espaces) ==================== */

    private static void depenses(String prefixe) {
        get(prefixe + "/depenses", r -> {
            r.exiger("depenses_perm");
            List<JSONObject> lignes = new ArrayList<>();
            for (JSONObject d : r.lignes("depenses")) lignes.add(avecType(d));
            lignes.sort(Comparator.comparing((JSONObject d) -> d.optString("date")).reversed());
            return pagine(lignes, r);
        });
        post(prefixe + "/depenses", r -> {
            r.exiger("depenses_perm");
            JSONObject d = r.ajouter("depenses", lireDepense(r, new JSONObject()));
            return new JSONObject().put("data", publier(avecType(d))).put("message", "Dépense ajoutée.");
        });
        post(prefixe + "/depenses/{id}", r -> {
            r.exiger("depenses_perm");
            JSONObject d = lireDepense(r, r.ligne("depenses", r.p("id")));
            return new JSONObject().put("data", publier(avecType(d))).put("message", "Dépense modifiée.");
        });
        post(prefixe + "/depenses/{id}/delete", r -> {
            r.exiger("depenses_perm");
            r.supprimer("depenses", r.p("id"));
            return message("Dépense supprimée.");
        });
        get(prefixe + "/types-depenses", r -> {
            r.exiger("depenses_perm");
            return pagine(r.lignes("types_depenses"), r);
        });
        get(prefixe + "/types-depenses-non-pagines", r -> {
            r.exiger("depenses_perm");
            return liste(r.lignes("types_depenses"));
        });
        post(prefixe + "/types-depenses", r -> {
            r.exiger("depenses_perm");
            exige(r.corps, "designation");
            JSONObject t = r.ajouter("types_depenses", fusionner(new JSONObject(), r.corps, "designation", "description"));
            return new JSONObject().put("data", publier(t)).put("message", "Type de dépense ajouté.");
        });
        post(prefixe + "/types-depenses/{id}", r -> {
            r.exiger("depenses_perm");
            JSONObject t = r.ligne("types_depenses", r.p("id"));
            if (r.corps.has("designation")) exige(r.corps, "designation");
            fusionner(t, r.corps, "designation", "description");
            return new JSONObject().put("data", publier(t)).put("message", "Type de dépense modifié.");
        });
        post(prefixe + "/types-depenses/{id}/delete", r -> {
            r.exiger("depenses_perm");
            r.ligne("types_depenses", r.p("id"));
            for (JSONObject d : r.lignes("depenses"))
                if (memeId(d.opt("type_depense_id"), r.p("id")))
                    throw erreur(422, "Ce type est utilisé par des dépenses : il ne peut pas être supprimé.");
            r.supprimer("types_depenses", r.p("id"));
            return message("Type de dépense supprimé.");
        });
    }

    /** Champs d'une dépense lus du corps : type du compte, montant >= 0, date (aujourd'hui par défaut). */
    private static JSONObject lireDepense(ServeurStub.Requete r, JSONObject d) {
        if (r.corps.has("type_depense_id") || !d.has("type_depense_id")) {
            String typeId = exige(r.corps, "type_depense_id");
            d.put("type_depense_id", r.ligne("types_depenses", typeId).get("id"));
        }
        if (r.corps.has("montant") || !d.has("montant")) {
            double montant = r.corps.optDouble("montant", Double.NaN);
            if (Double.isNaN(montant) || montant < 0) throw erreur(422, "Le montant doit être un nombre positif.");
            d.put("montant", montant);
        }
        String date = r.corps.optString("date", "").trim();
        if (!date.isEmpty() && !"null".equals(date)) {
            try { LocalDate.parse(date); } catch (DateTimeParseException e) { throw erreur(422, "La date doit être au format AAAA-MM-JJ."); }
            d.put("date", date);
        } else if (!d.has("date")) d.put("date", aujourdhui());
        if (r.corps.has("description")) d.put("description", r.corps.opt("description"));
        return d;
    }

    private static JSONObject avecType(JSONObject d) {
        JSONObject t = trouver("types_depenses", d.opt("type_depense_id"));
        JSONObject copie = publier(d);
        if (t != null) copie.put("type_depense", new JSONObject().put("id", t.get("id")).put("designation", t.optString("designation")));
        return copie;
    }

    /* ==================== Bénéfices (les deux espaces) ==================== */

    /** Revenus (paiements encaissés) et dépenses, au total, aujourd'hui, cette semaine, ce mois et sur la période demandée. */
    private static JSONObject benefices(ServeurStub.Requete r) {
        r.exiger("benefices_perm");
        List<Object[]> revenus = new ArrayList<>();
        if (r.estEtablissement()) {
            List<String> medecins = new ArrayList<>();
            for (JSONObject c : table("comptes"))
                if (memeId(c.opt("etablissement_id"), r.compte.get("id"))) medecins.add(String.valueOf(c.get("id")));
            for (JSONObject c : table("consultations"))
                if (r.proprietaire().equals(c.optString("proprietaire")) || medecins.contains(c.optString("medecin_id")))
                    paiement(revenus, c, "prix", "date");
            for (JSONObject o : r.lignes("operations")) paiement(revenus, o, "prix", "date");
            for (JSONObject h : r.lignes("hospitalisations")) paiement(revenus, h, "prix", "date_entree");
            for (JSONObject p : r.lignes("prestations")) paiement(revenus, p, "prix_total", "date");
        } else {
            for (JSONObject c : consultationsDuMedecin(r)) paiement(revenus, c, "prix", "date");
        }
        List<Object[]> sorties = new ArrayList<>();
        for (JSONObject d : r.lignes("depenses")) sorties.add(new Object[]{d.optString("date"), d.optDouble("montant", 0)});

        JSONObject paiements = periodes(revenus, r), depenses = periodes(sorties, r);
        return new JSONObject().put("data", new JSONObject()
                .put("benefice_total", paiements.getDouble("total") - depenses.getDouble("total"))
                .put("paiements", paiements).put("depenses", depenses));
    }

    /** Ajoute [date, montant] d'une ligne payée ; la date est celle du paiement, sinon celle de la ligne. */
    private static void paiement(List<Object[]> revenus, JSONObject o, String champPrix, String champDate) {
        if (!o.optBoolean("paye", false)) return;
        String date = o.optString("date_paiement", "");
        if (date.isEmpty() || "null".equals(date)) date = o.optString(champDate, o.optString("created_at", ""));
        revenus.add(new Object[]{date, o.optDouble(champPrix, 0)});
    }

    private static JSONObject periodes(List<Object[]> montants, ServeurStub.Requete r) {
        LocalDate jour = LocalDate.now();
        // La semaine commence le samedi, comme le calendrier du programme
        String debutSemaine = jour.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY)).toString();
        String finSemaine = jour.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY)).plusDays(6).toString();
        String mois = jour.toString().substring(0, 7);
        String debut = r.q("date_debut"), fin = r.q("date_fin");
        double total = 0, aujourdhui = 0, semaine = 0, duMois = 0, periode = 0;
        for (Object[] m : montants) {
            String date = ((String) m[0]).length() >= 10 ? ((String) m[0]).substring(0, 10) : (String) m[0];
            double v = (Double) m[1];
            total += v;
            if (date.equals(jour.toString())) aujourdhui += v;
            if (date.compareTo(debutSemaine) >= 0 && date.compareTo(finSemaine) <= 0) semaine += v;
            if (date.startsWith(mois)) duMois += v;
            if (!debut.isEmpty() && !fin.isEmpty() && date.compareTo(debut) >= 0 && date.compareTo(fin) <= 0) periode += v;
        }
        return new JSONObject().put("total", total).put("aujourdhui", aujourdhui).put("semaine", semaine)
                .put("mois", duMois).put("periode_personnalisee", periode);
    }
}
