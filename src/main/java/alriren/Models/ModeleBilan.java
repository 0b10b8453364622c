/*
 * Holds a bilan of analyses built from API JSON: the patient's full name and ids, the concerned
 * patient's id and type, the creation date, and the raw analyses array with its count. Missing or
 * null text fields become empty strings, so among the string fields only id can be null.
 */
package alriren.Models;

import org.json.JSONArray;
import org.json.JSONObject;

// Modele d'un bilan d'analyses.
public class ModeleBilan {

    private String id;
    private String patientNomComplet;
    private String patientId;
    private String patientConcerneId;
    private String patientConcerneType;
    private String createdAt;
    private int nbAnalyses;
    private JSONArray analysesBrutes;

    public static ModeleBilan fromJson(JSONObject json) {
        ModeleBilan bilan = new ModeleBilan();
        bilan.id = json.optString("id", json.optString("_id", null));
        JSONObject patient = json.optJSONObject("patient");
        // Joined as nom then prenom and trimmed, so a missing part leaves no stray space.
        bilan.patientNomComplet = patient != null
                ? (patient.optString("nom", "") + " " + patient.optString("prenom", "")).trim() : "";
        bilan.patientId = json.isNull("patient_id") ? "" : json.optString("patient_id", "");
        bilan.patientConcerneId = json.isNull("patient_concerne_id") ? "" : json.optString("patient_concerne_id", "");
        // Defaults to patient when the key is absent.
        bilan.patientConcerneType = json.optString("patient_concerne_type", "patient");
        bilan.createdAt = json.isNull("created_at") ? "" : json.optString("created_at", "");
        // Kept unparsed and returned as is by getAnalysesBrutes; it is null when the key is
        // missing or is not an array.
        bilan.analysesBrutes = json.optJSONArray("analyses");
        // The count is the array length, or 0 when there is no array.
        bilan.nbAnalyses = bilan.analysesBrutes != null ? bilan.analysesBrutes.length() : 0;
        return bilan;
    }

    public String getId() { return id; }
    public String getPatientNomComplet() { return patientNomComplet; }
    public String getPatientId() { return patientId; }
    public String getPatientConcerneId() { return patientConcerneId; }
    public String getPatientConcerneType() { return patientConcerneType; }
    public String getCreatedAt() { return createdAt; }
    public int getNbAnalyses() { return nbAnalyses; }
    public JSONArray getAnalysesBrutes() { return analysesBrutes; }
}
