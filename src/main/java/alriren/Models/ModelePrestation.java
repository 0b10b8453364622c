/*
 * Turns one JSON object into a fixed snapshot of a priced entry that carries a paid flag. The
 * factory reads the plain fields and flattens the nested patient object into a display name. It
 * takes the total from a nested "totals" object when one exists. The three id arrays are kept as
 * JSONArray and stay null when their key is missing or is not an array.
 */
package alriren.Models;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelePrestation {

    private String id;
    private String designation;
    private String patientNomComplet;
    private String patientId;
    private String patientConcerneId;
    private String patientConcerneType;
    private double prixTotal;
    private boolean paye;
    private JSONArray typePrestationIds;
    private JSONArray medicamentIds;
    private JSONArray analyses;

    public static ModelePrestation fromJson(JSONObject obj) {
        ModelePrestation p = new ModelePrestation();
        p.id          = obj.optString("id", obj.optString("_id", null));
        p.designation = obj.isNull("designation") ? "" : obj.optString("designation", "");

        JSONObject patient = obj.optJSONObject("patient");
        // The name is "nom prenom", trimmed. With no nested patient object the name is "" even
        // when patient_id is set.
        p.patientNomComplet = patient != null
                ? (patient.optString("nom", "") + " " + patient.optString("prenom", "")).trim() : "";
        p.patientId          = obj.isNull("patient_id") ? "" : obj.optString("patient_id", "");
        p.patientConcerneId  = obj.isNull("patient_concerne_id") ? "" : obj.optString("patient_concerne_id", "");
        // Unlike the other text fields, a missing key defaults to "patient", not "".
        p.patientConcerneType = obj.optString("patient_concerne_type", "patient");

        JSONObject totals = obj.optJSONObject("totals");
        // The nested "totals.prix_total" wins over a top-level "prix_total". If "totals" exists
        // but lacks prix_total, the result is 0.0 and the top-level value is not read.
        p.prixTotal   = totals != null ? totals.optDouble("prix_total", 0.0) : obj.optDouble("prix_total", 0.0);
        p.paye        = obj.optBoolean("paye", false);

        p.typePrestationIds = obj.optJSONArray("type_prestation_ids");
        p.medicamentIds     = obj.optJSONArray("medicament_ids");
        p.analyses          = obj.optJSONArray("analyses");
        return p;
    }

    public String getId()                    { return id; }
    public String getDesignation()           { return designation; }
    public String getPatientNomComplet()     { return patientNomComplet; }
    public String getPatientId()             { return patientId; }
    public String getPatientConcerneId()     { return patientConcerneId; }
    public String getPatientConcerneType()   { return patientConcerneType; }
    public double getPrixTotal()             { return prixTotal; }
    public boolean estPaye()                 { return paye; }
    public JSONArray getTypePrestationIds()  { return typePrestationIds; }
    public JSONArray getMedicamentIds()      { return medicamentIds; }
    public JSONArray getAnalyses()           { return analyses; }
}
