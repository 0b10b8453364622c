/*
 * Holds what one patient still owes: identity from the nested patient object, per-category totals
 * from totals, and the raw item arrays of each category. Totals are copied as sent; fromJson
 * neither recomputes totalGlobal nor checks it against the four category amounts.
 */
package alriren.Models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Représente un patient avec des éléments impayés (consultations, opérations, hospitalisations, prestations).
 */
public class ModeleImpayePatient {
    private String patientNomComplet;
    private String patientTelephone;
    private double totalConsultations;
    private double totalOperations;
    private double totalHospitalisations;
    private double totalPrestations;
    private double totalGlobal;
    private JSONArray consultations;
    private JSONArray operations;
    private JSONArray hospitalisations;
    private JSONArray prestations;

    public static ModeleImpayePatient fromJson(JSONObject json) {
        ModeleImpayePatient item = new ModeleImpayePatient();

        JSONObject patient = json.optJSONObject("patient");
        if (patient != null) {
            String nom    = patient.optString("nom", "");
            String prenom = patient.optString("prenom", "");
            item.patientNomComplet = (nom + " " + prenom).trim();
            // A JSON null or missing telephone becomes an empty string.
            item.patientTelephone  = patient.isNull("telephone") ? "" : patient.optString("telephone", "");
        } else {
            item.patientNomComplet = "";
            item.patientTelephone  = "";
        }

        JSONObject totals = json.optJSONObject("totals");
        // Without a totals object every total keeps the double default 0.0, the same value a
        // missing key inside it gives.
        if (totals != null) {
            item.totalConsultations   = totals.optDouble("consultations", 0.0);
            item.totalOperations      = totals.optDouble("operations", 0.0);
            item.totalHospitalisations= totals.optDouble("hospitalisations", 0.0);
            item.totalPrestations     = totals.optDouble("prestations", 0.0);
            item.totalGlobal          = totals.optDouble("global", 0.0);
        }

        // These arrays stay org.json objects, not converted; optJSONArray gives null when the key
        // is absent or not an array, so callers must check for null before iterating.
        item.consultations    = json.optJSONArray("consultations");
        item.operations       = json.optJSONArray("operations");
        item.hospitalisations = json.optJSONArray("hospitalisations");
        item.prestations      = json.optJSONArray("prestations");
        return item;
    }

    public String     getPatientNomComplet()    { return patientNomComplet; }
    public String     getPatientTelephone()     { return patientTelephone; }
    public double     getTotalConsultations()   { return totalConsultations; }
    public double     getTotalOperations()      { return totalOperations; }
    public double     getTotalHospitalisations(){ return totalHospitalisations; }
    public double     getTotalPrestations()     { return totalPrestations; }
    public double     getTotalGlobal()          { return totalGlobal; }
    /**
     * Returns the stored array reference itself, not a copy.
     */
    public JSONArray  getConsultations()        { return consultations; }
    public JSONArray  getOperations()           { return operations; }
    public JSONArray  getHospitalisations()     { return hospitalisations; }
    public JSONArray  getPrestations()          { return prestations; }
}
