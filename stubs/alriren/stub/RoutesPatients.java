/*
 * Stand-in de l'API REST ALRIREN : routes du domaine « Espace médecin : patients, trouver patient, médicaments, opérations, dépenses, bénéfices ».
 */
package alriren.stub;

import static alriren.stub.ServeurStub.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RoutesPatients {

    private static final String M = "/api/v1/medecin";

    static void enregistrer() {
        medicaments();
        patientsAutorises();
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
}
