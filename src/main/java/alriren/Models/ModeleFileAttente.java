/*
 * Builds a queue entry from JSON, taking the id from id or _id and the patient's display name from
 * the first of several nested sources that yields one.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente une entrée de la file d'attente.
 */
public class ModeleFileAttente {
    private String id;
    private int    numero;
    private String statut;
    private String motif;
    private String patientConcerneType;
    private String patientNomComplet;

    public static ModeleFileAttente fromJson(JSONObject json) {
        ModeleFileAttente item = new ModeleFileAttente();
        // Both defaults are evaluated before the call: id wins, _id is the fallback, and null
        // remains when neither exists.
        item.id     = json.optString("id", json.optString("_id", null));
        // A missing or non-numeric numero gives 0, which cannot be told apart from a real zero.
        item.numero = json.optInt("numero", 0);
        item.statut = json.optString("statut", "");
        // isNull covers both a missing key and an explicit JSON null, so motif is never null.
        item.motif  = json.isNull("motif") ? "" : json.optString("motif", "");
        item.patientConcerneType = json.optString("patient_concerne_type", "");
        item.patientNomComplet   = extraireNomPatient(json);
        return item;
    }

    /**
     * Tries patient, then patient_libre, then patient_concerne; each must be an object whose nom
     * plus prenom trims to something non-empty, e.g. nom "A" with empty prenom gives "A". Only
     * when all three fail is the snapshot's patient_nom used, and an empty string comes back when
     * nothing matches.
     */
    private static String extraireNomPatient(JSONObject json) {
        for (String cle : new String[]{"patient", "patient_libre", "patient_concerne"}) {
            JSONObject p = json.optJSONObject(cle);
            if (p != null) {
                String nom = (p.optString("nom", "") + " " + p.optString("prenom", "")).trim();
                if (!nom.isEmpty()) return nom;
            }
        }
        JSONObject snapshot = json.optJSONObject("rendez_vous_snapshot");
        if (snapshot != null) return snapshot.optString("patient_nom", "");
        return "";
    }

    public String getId()                  { return id; }
    public int    getNumero()              { return numero; }
    public String getStatut()              { return statut; }
    public String getMotif()               { return motif; }
    public String getPatientConcerneType() { return patientConcerneType; }
    public String getPatientNomComplet()   { return patientNomComplet; }
}
