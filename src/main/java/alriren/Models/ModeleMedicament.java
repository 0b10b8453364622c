/*
 * Represents a drug in the doctor's portal, parsed from JSON, and tells a doctor-owned drug from a
 * shared one by whether medecinId is set.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente un médicament dans le portail médecin (médicament personnel ou non).
 */
public class ModeleMedicament {
    private String id;
    private String numeroEnregistrement;
    private String designation;
    private String dosage;
    private String forme;
    private String medecinId;   // non-null = médicament personnel

    public static ModeleMedicament fromJson(JSONObject json) {
        ModeleMedicament med = new ModeleMedicament();
        med.id                   = json.optString("id", json.optString("_id", null));
        med.numeroEnregistrement = json.optString("numero_enregistrement", "");
        med.designation          = json.optString("designation", "");
        med.dosage               = json.optString("dosage", "");
        med.forme                = json.optString("forme", "");
        String mid = json.optString("medecin_id", null);
        // An empty value or the text "null" becomes null, which estPersonnel relies on: only a
        // real id counts as personal.
        med.medecinId = (mid != null && !mid.isEmpty() && !"null".equals(mid)) ? mid : null;
        return med;
    }

    /** true si ce médicament est rattaché à un médecin. */
    public boolean estPersonnel() {
        // Depends on fromJson having normalised medecinId; an object made with the default
        // constructor also reports false.
        return medecinId != null;
    }

    public String getId()                   { return id; }
    public String getNumeroEnregistrement() { return numeroEnregistrement; }
    public String getDesignation()          { return designation; }
    public String getDosage()               { return dosage; }
    public String getForme()                { return forme; }
    public String getMedecinId()            { return medecinId; }
}
