/*
 * Parses an appointment-like JSON object into flat strings, reading top-level scalar fields, the
 * nested type_consultation and patient objects, and the patient link fields. The fallbacks differ
 * between kinds of field. Display strings become "" when their nested object is absent, while
 * getTypeConsultationId, getPatientConcerneId and getPatientId can return null, so callers must
 * check them.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModeleRendezVous {
    private String id;
    private String statut;
    private String date;
    private String heure;
    private String motif;
    private String symptomes;
    private String typeConsultationDesignation;
    private String typeConsultationId;
    private String patientNomComplet;
    private String patientTelephone;
    private String patientId;
    private String patientConcerneType;
    private String patientConcerneId;

    public static ModeleRendezVous fromJson(JSONObject obj) {
        ModeleRendezVous rv = new ModeleRendezVous();
        rv.id       = obj.optString("id", obj.optString("_id", null));
        rv.statut   = obj.optString("statut", "");
        rv.date     = obj.isNull("date")    ? "" : obj.optString("date",   "");
        rv.heure    = obj.isNull("heure")   ? "" : obj.optString("heure",  "");
        rv.motif    = obj.isNull("motif")   ? "" : obj.optString("motif",  "");
        rv.symptomes = obj.isNull("symptomes") ? "" : obj.optString("symptomes", "");

        // Only the designation gets a fallback in the else branch, so typeConsultationId stays
        // null there. It is also null inside the branch when the nested object has no "id", since
        // no "_id" fallback is tried here.
        JSONObject type = obj.optJSONObject("type_consultation");
        if (type != null) {
            rv.typeConsultationDesignation = type.optString("designation", "");
            rv.typeConsultationId = type.optString("id", null);
        } else {
            rv.typeConsultationDesignation = "";
        }

        JSONObject patient = obj.optJSONObject("patient");
        if (patient != null) {
            rv.patientNomComplet = (patient.optString("nom", "") + " " + patient.optString("prenom", "")).trim();
            rv.patientTelephone  = patient.isNull("telephone") ? "" : patient.optString("telephone", "");
            // The nested patient's id is stored as the concerned patient id. patientId below comes
            // from the separate top-level "patient_id" key, and the two are never checked against
            // each other.
            rv.patientConcerneId = patient.optString("id", null);
        } else {
            rv.patientNomComplet = "";
            rv.patientTelephone  = "";
        }
        // There is no "" fallback here, so a missing patient_id gives null, unlike most text
        // fields in this class.
        rv.patientId           = obj.optString("patient_id", null);
        // A missing key defaults to "patient".
        rv.patientConcerneType = obj.optString("patient_concerne_type", "patient");
        return rv;
    }

    public String getId()                      { return id; }
    public String getStatut()                  { return statut; }
    public String getDate()                    { return date; }
    public String getHeure()                   { return heure; }
    public String getMotif()                   { return motif; }
    public String getSymptomes()               { return symptomes; }
    public String getTypeConsultationDesignation() { return typeConsultationDesignation; }
    public String getTypeConsultationId()      { return typeConsultationId; }
    public String getPatientNomComplet()       { return patientNomComplet; }
    public String getPatientTelephone()        { return patientTelephone; }
    public String getPatientId()               { return patientId; }
    public String getPatientConcerneType()     { return patientConcerneType; }
    public String getPatientConcerneId()       { return patientConcerneId; }
}
