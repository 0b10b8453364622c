/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace établissement : profil, médecins, patients, consultations, impayés, bénéfices ».
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class RoutesEtab {

    private static final String E = "/api/v1/etablissement";

    static void enregistrer() {
        /* ── Profil et listes de référence ── */
        post(E + "/account", RoutesEtab::modifierCompte);
        get(E + "/wilayas", r -> liste(table("wilayas")));
        get(E + "/specialites", r -> liste(table("specialites")));

        /* ── Médecins et assistants ── */
        get(E + "/medecins", r -> {
            List<JSONObject> lignes = chercher(soignants(r, null), r.q("search"), "nom", "prenom", "email", "telephone");
            return pagine(avecSpecialite(lignes), r);
        });
        get(E + "/liste-medecins-filtrage", r -> liste(soignants(r, "medecin")));
        get(E + "/liste-assistants", r -> liste(soignants(r, "assistant")));
        post(E + "/add-medecin", r -> enregistrerSoignant(r, null));
        post(E + "/update-medecin/{id}", r -> enregistrerSoignant(r, soignant(r, r.p("id"))));
        post(E + "/delete-medecin/{id}", r -> {
            table("comptes").remove(soignant(r, r.p("id")));
            return message("Compte supprimé.");
        });

        /* ── Patients de la plateforme et patients libres ── */
        get(E + "/patients-publics", r ->
                pagine(chercher(table("patients"), r.q("search"), "nom", "prenom", "telephone", "email"), r));
        get(E + "/proches-patient/{id}", r -> {
            if (trouver("patients", r.p("id")) == null) throw erreur(404, "Patient introuvable.");
            JSONArray data = new JSONArray();
            for (JSONObject p : table("proches"))
                if (memeId(p.opt("patient_id"), r.p("id"))) {
                    JSONObject o = publier(p);
                    // cet écran lit le lien de parenté comme un texte
                    JSONObject lien = p.optJSONObject("lien_parente");
                    o.put("lien_parente", lien != null ? lien.optString("designation") : p.optString("lien_parente", ""));
                    data.put(o);
                }
            return new JSONObject().put("data", data);
        });
        get(E + "/patients-libres", r ->
                pagine(chercher(r.lignes("patients_libres"), r.q("search"), "nom", "prenom", "telephone"), r));
        get(E + "/get-patients-libres", r -> liste(r.lignes("patients_libres")));
        post(E + "/add-patient-libre", r -> {
            JSONObject o = new JSONObject();
            exige(r.corps, "nom"); exige(r.corps, "prenom"); exige(r.corps, "telephone");
            fusionner(o, r.corps, CHAMPS_LIBRE);
            r.ajouter("patients_libres", o);
            return new JSONObject().put("message", "Patient ajouté.").put("data", publier(o));
        });
        post(E + "/update-patient-libre/{id}", r -> {
            JSONObject o = r.ligne("patients_libres", r.p("id"));
            for (String champ : new String[]{"nom", "prenom", "telephone"})
                if (r.corps.has(champ)) exige(r.corps, champ);
            fusionner(o, r.corps, CHAMPS_LIBRE);
            return new JSONObject().put("message", "Patient modifié.").put("data", publier(o));
        });
        post(E + "/delete-patient-libre/{id}", r -> {
            r.supprimer("patients_libres", r.p("id"));
            return message("Patient supprimé.");
        });

        /* ── Consultations des médecins de l'établissement ── */
        get(E + "/consultations", r -> pagine(filtrerConsultations(r, false), r));
        get(E + "/consultations-impayees", r -> pagine(filtrerConsultations(r, true), r));
        get(E + "/consultation/{id}", r -> {
            for (JSONObject c : consultations(r))
                if (memeId(c.opt("id"), r.p("id"))) return new JSONObject().put("data", detailConsultation(c));
            throw erreur(404, "Consultation introuvable.");
        });

        /* ── Impayés groupés par patient ── */
        get(E + "/impayes/groupes-par-patient", RoutesEtab::impayesParPatient);
    }

    private static final String[] CHAMPS_LIBRE = {"nom", "prenom", "telephone", "email", "adresse", "genre", "date_naissance"};

    /* ==================== Profil ==================== */

    private static JSONObject modifierCompte(Requete r) {
        JSONObject c = r.compte;
        String email = exige(r.corps, "email");
        exige(r.corps, "designation");
        if (!email.contains("@")) throw erreur(422, "L'email n'est pas valide.");
        verifierEmail(email, "etablissement", c);
        verifierMotDePasse(r.corps, false);
        fusionner(c, r.corps, "designation", "type", "email", "telephone", "adresse");
        if (r.corps.has("wilaya_id")) {
            JSONObject wilaya = trouver("wilayas", r.corps.get("wilaya_id"));
            if (wilaya == null) throw erreur(422, "Wilaya inconnue.");
            c.put("wilaya_id", wilaya.get("id")).put("wilaya", publier(wilaya));
        }
        if (!r.corps.optString("password", "").isEmpty()) c.put("password", r.corps.getString("password"));
        return new JSONObject().put("message", "Profil mis à jour.").put("data", publier(c));
    }

    /** 422 si l'email sert déjà à un autre compte du même espace. */
    private static void verifierEmail(String email, String espace, JSONObject soi) {
        for (JSONObject c : table("comptes"))
            if (c != soi && espace.equals(c.optString("espace")) && email.equalsIgnoreCase(c.optString("email")))
                throw erreur(422, "Cet email est déjà utilisé.");
    }

    /** Mot de passe identique à sa confirmation ; à la création d'un compte, 6 caractères au moins. */
    private static void verifierMotDePasse(JSONObject corps, boolean creation) {
        String mdp = corps.optString("password", "");
        if (mdp.isEmpty() && !creation) return;
        if (creation && mdp.length() < 6) throw erreur(422, "Le mot de passe doit contenir au moins 6 caractères.");
        if (!mdp.equals(corps.optString("password_confirmation", "")))
            throw erreur(422, "La confirmation du mot de passe ne correspond pas.");
    }

    /* ==================== Médecins et assistants ==================== */

    /** Comptes (médecins et assistants) de l'établissement, d'un rôle ou de tous (null). */
    private static List<JSONObject> soignants(Requete r, String role) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject c : r.lignes("comptes"))
            if ("medecin".equals(c.optString("espace")) && (role == null || role.equals(c.optString("role"))))
                res.add(c);
        return res;
    }

    private static JSONObject soignant(Requete r, String id) {
        for (JSONObject c : soignants(r, null)) if (memeId(c.opt("id"), id)) return c;
        throw erreur(404, "Médecin introuvable.");
    }

    /** Copies publiées avec la spécialité imbriquée. */
    private static List<JSONObject> avecSpecialite(List<JSONObject> lignes) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject c : lignes) {
            JSONObject o = publier(c);
            JSONObject specialite = trouver("specialites", c.opt("specialite_id"));
            o.put("specialite", specialite != null ? publier(specialite) : JSONObject.NULL);
            res.add(o);
        }
        return res;
    }

    /** Crée (existant == null) ou modifie un médecin ou un assistant ; ses permissions à plat. */
    private static JSONObject enregistrerSoignant(Requete r, JSONObject existant) {
        JSONObject b = r.corps;
        String role = existant == null ? exige(b, "role") : b.optString("role", existant.optString("role"));
        if (!role.equals("medecin") && !role.equals("assistant")) throw erreur(422, "Rôle inconnu : " + role);
        for (String champ : new String[]{"nom", "prenom", "email", "telephone"})
            if (existant == null || b.has(champ)) exige(b, champ);
        String email = b.optString("email", existant == null ? "" : existant.optString("email")).trim();
        if (!email.contains("@")) throw erreur(422, "L'email n'est pas valide.");
        verifierEmail(email, "medecin", existant);
        verifierMotDePasse(b, existant == null);
        Object specialite = b.has("specialite_id") ? b.get("specialite_id") : existant == null ? null : existant.opt("specialite_id");
        if (specialite != null && specialite != JSONObject.NULL && trouver("specialites", specialite) == null)
            throw erreur(422, "Spécialité inconnue.");
        if (role.equals("medecin") && (specialite == null || specialite == JSONObject.NULL))
            throw erreur(422, "La spécialité d'un médecin est obligatoire.");

        JSONObject c = existant != null ? existant : new JSONObject();
        fusionner(c, b, "nom", "prenom", "email", "telephone", "genre", "date_naissance");
        c.put("role", role).put("espace", "medecin").put("etablissement_id", r.compte.get("id"));
        if (specialite != null) c.put("specialite_id", nombre(specialite));
        if (!b.optString("password", "").isEmpty()) c.put("password", b.getString("password"));
        for (String p : RoutesSession.PERMISSIONS)
            if (role.equals("medecin")) c.remove(p);
            else c.put(p, b.has(p) ? b.optBoolean(p, false) : c.optBoolean(p, false));
        if (existant == null) r.ajouter("comptes", c);
        return new JSONObject().put("message", existant == null ? "Compte créé." : "Compte modifié.")
                .put("data", avecSpecialite(List.of(c)).get(0));
    }

    /** Id numérique quand il s'écrit en chiffres. */
    private static Object nombre(Object v) {
        String s = String.valueOf(v);
        return s.matches("\\d{1,9}") ? (Object) Integer.parseInt(s) : v;
    }

    /* ==================== Patients concernés ==================== */

    /** Type du patient concerné : patient (plateforme), proche ou libre. */
    private static String typePatient(JSONObject o) {
        String t = o.optString("patient_concerne_type", "");
        return t.equals("libre") || t.equals("proche") ? t : "patient";
    }

    private static Object idPatient(JSONObject o) {
        for (String cle : new String[]{"patient_concerne_id", "patient_libre_id", "patient_id"})
            if (!o.isNull(cle) && !o.optString(cle, "").isEmpty()) return o.get(cle);
        return null;
    }

    /** {id, nom, prenom, telephone} du patient concerné par une ligne. */
    private static JSONObject patientDe(JSONObject o) {
        String type = typePatient(o);
        JSONObject p = trouver(type.equals("libre") ? "patients_libres" : type.equals("proche") ? "proches" : "patients", idPatient(o));
        if (p == null) p = o.optJSONObject("patient");
        JSONObject res = new JSONObject().put("id", idPatient(o) == null ? JSONObject.NULL : idPatient(o)).put("type", type);
        for (String cle : new String[]{"nom", "prenom", "telephone"})
            res.put(cle, p == null || p.isNull(cle) ? "" : p.optString(cle));
        return res;
    }

    /* ==================== Consultations ==================== */

    /** Médecin (compte) de l'établissement qui a fait la consultation ; null s'il n'en est pas. */
    private static JSONObject medecinDe(Requete r, JSONObject consultation) {
        String proprietaire = consultation.optString("proprietaire");
        if (!proprietaire.startsWith("medecin:")) return null;
        JSONObject m = trouver("comptes", proprietaire.substring("medecin:".length()));
        return m != null && memeId(m.opt("etablissement_id"), r.compte.get("id")) ? m : null;
    }

    /** Consultations faites par les médecins de l'établissement, les plus récentes d'abord. */
    private static List<JSONObject> consultations(Requete r) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject c : table("consultations")) if (medecinDe(r, c) != null) res.add(c);
        res.sort(Comparator.comparing((JSONObject c) -> c.optString("date") + " " + c.optString("heure")).reversed());
        return res;
    }

    /** Liste filtrée par medecin_id, date_debut, date_fin (et impayées seulement si demandé). */
    private static List<JSONObject> filtrerConsultations(Requete r, boolean impayees) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject c : consultations(r)) {
            String date = c.optString("date");
            date = date.length() > 10 ? date.substring(0, 10) : date;
            if (impayees && c.optBoolean("paye", false)) continue;
            if (!r.q("medecin_id").isEmpty() && !memeId(medecinDe(r, c).opt("id"), r.q("medecin_id"))) continue;
            if (!r.q("date_debut").isEmpty() && date.compareTo(r.q("date_debut")) < 0) continue;
            if (!r.q("date_fin").isEmpty() && date.compareTo(r.q("date_fin")) > 0) continue;
            JSONObject o = new JSONObject(c.toMap());
            JSONObject m = medecinDe(r, c);
            o.put("patient", patientDe(c));
            o.put("medecin", new JSONObject().put("id", m.get("id")).put("nom", m.optString("nom")).put("prenom", m.optString("prenom")));
            o.put("paye", c.optBoolean("paye", false));
            res.add(o);
        }
        return res;
    }

    /** Détail : médicaments, analyses et types avec leur désignation. */
    private static JSONObject detailConsultation(JSONObject c) {
        JSONObject o = publier(c);
        o.put("medicaments", designations(c.optJSONArray("medicaments"), "medicaments", "medicament_id", "id"));
        JSONArray analyses = c.optJSONArray("analyses") != null ? c.optJSONArray("analyses") : c.optJSONArray("bilan");
        o.put("analyses", designations(analyses, "analyses", "analyse_id", "bilan_id", "id"));
        o.put("types_consultation", designations(c.optJSONArray("types_consultation"), "types_consultation", "id"));
        return o;
    }

    /** Éléments complétés de la désignation lue dans leur table quand elle manque. */
    private static JSONArray designations(JSONArray items, String table, String... cles) {
        JSONArray res = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            JSONObject o = new JSONObject(it.toMap());
            for (String imbrique : new String[]{"medicament", "analyse", "bilan"})
                if (o.optJSONObject(imbrique) != null && !o.has("designation"))
                    o.put("designation", o.getJSONObject(imbrique).optString("designation"));
            for (String cle : cles) {
                if (o.has("designation") || o.isNull(cle)) continue;
                JSONObject ref = trouver(table, o.get(cle));
                if (ref != null) o.put("designation", ref.optString("designation"));
            }
            res.put(o);
        }
        return res;
    }

    /* ==================== Impayés ==================== */

    private static final String[] SORTES = {"consultations", "operations", "hospitalisations", "prestations"};

    /** Consultations, opérations, hospitalisations et prestations impayées, groupées par patient. */
    private static JSONObject impayesParPatient(Requete r) {
        Map<String, JSONObject> groupes = new LinkedHashMap<>();
        for (JSONObject c : consultations(r))
            if (!c.optBoolean("paye", false))
                grouper(groupes, c, "consultations", c.optDouble("prix", 0),
                        new JSONObject().put("id", c.get("id")).put("date", c.optString("date")));
        for (JSONObject o : r.lignes("operations"))
            if (!o.optBoolean("paye", false) && !"annule".equals(o.optString("statut"))) {
                JSONObject type = o.optJSONObject("type_operation");
                if (type == null) type = trouver("types_operations", o.opt("type_operation_id"));
                grouper(groupes, o, "operations", o.optDouble("prix", 0), new JSONObject().put("id", o.get("id"))
                        .put("date", o.optString("date"))
                        .put("type_operation", new JSONObject().put("designation", type == null ? "" : type.optString("designation"))));
            }
        for (JSONObject h : r.lignes("hospitalisations"))
            if (!h.optBoolean("paye", false))
                grouper(groupes, h, "hospitalisations", h.optDouble("prix", 0),
                        new JSONObject().put("id", h.get("id")).put("date_entree", h.optString("date_entree")));
        for (JSONObject p : r.lignes("prestations"))
            if (!p.optBoolean("paye", false)) {
                JSONObject totaux = p.optJSONObject("totals");
                double prix = p.has("prix_total") ? p.optDouble("prix_total", 0) : totaux != null ? totaux.optDouble("prix_total", 0) : 0;
                grouper(groupes, p, "prestations", prix, new JSONObject().put("id", p.get("id"))
                        .put("designation", p.optString("designation")));
            }

        List<JSONObject> data = new ArrayList<>(groupes.values());
        data.sort(Comparator.comparingDouble((JSONObject g) -> -g.getJSONObject("totals").getDouble("global")));
        JSONObject totaux = new JSONObject();
        for (String sorte : SORTES) totaux.put(sorte, 0.0);
        totaux.put("global", 0.0);
        for (JSONObject g : data)
            for (String cle : new ArrayList<>(totaux.keySet()))
                totaux.put(cle, totaux.getDouble(cle) + g.getJSONObject("totals").getDouble(cle));
        return new JSONObject().put("data", new JSONArray(data)).put("totals", totaux);
    }

    /** Ajoute un élément impayé au groupe de son patient (public, proche ou libre, gardés à part). */
    private static void grouper(Map<String, JSONObject> groupes, JSONObject ligne, String sorte, double prix, JSONObject element) {
        JSONObject patient = patientDe(ligne);
        JSONObject g = groupes.computeIfAbsent(patient.getString("type") + ":" + patient.opt("id"), cle -> {
            JSONObject n = new JSONObject().put("patient", patient);
            JSONObject totaux = new JSONObject().put("global", 0.0);
            for (String s : SORTES) { n.put(s, new JSONArray()); totaux.put(s, 0.0); }
            return n.put("totals", totaux);
        });
        element.put(sorte.equals("prestations") ? "prix_total" : "prix", prix);
        g.getJSONArray(sorte).put(element);
        JSONObject totaux = g.getJSONObject("totals");
        totaux.put(sorte, totaux.getDouble(sorte) + prix).put("global", totaux.getDouble("global") + prix);
    }
}
