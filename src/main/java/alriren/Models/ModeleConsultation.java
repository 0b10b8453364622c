/*
 * Holds a consultation read from API JSON with the patient's name and phone, the motif, date,
 * time, price and payment flag. Every text field except id falls back to an empty string, so getId
 * is the only getter that can return null.
 */
package alriren.Models;

import org.json.JSONObject;

// Modele d'une consultation - JSONObject.
public class ModeleConsultation {

    private String id;
    private String patientNomComplet;
    private String patientTelephone;
    private String motif;
    private String date;
    private String heure;
    private double prix;
    private boolean paye;

    // Fabrique a partir d'un JSONObject d'API.
    public static ModeleConsultation fromJson(JSONObject json) {
        ModeleConsultation consultation = new ModeleConsultation();
        // Prefers id, then _id, and stays null when both are missing.
        consultation.id = json.optString("id", json.optString("_id", null));
        JSONObject patient = json.optJSONObject("patient");
        // Without a nested patient object, both patient fields are set to empty strings rather
        // than left null.
        if (patient != null) {
            // Joined as nom then prenom and trimmed, so a missing prenom leaves no trailing space.
            consultation.patientNomComplet = (patient.optString("nom", "") + " " + patient.optString("prenom", "")).trim();
            consultation.patientTelephone = patient.isNull("telephone") ? "" : patient.optString("telephone", "");
        } else {
            consultation.patientNomComplet = "";
            consultation.patientTelephone = "";
        }
        // JSON null values for these keys become empty strings.
        consultation.motif = json.isNull("motif") ? "" : json.optString("motif", "");
        consultation.date = json.isNull("date") ? "" : json.optString("date", "");
        consultation.heure = json.isNull("heure") ? "" : json.optString("heure", "");
        // A missing price gives 0.0, and a missing paye flag means unpaid.
        consultation.prix = json.optDouble("prix", 0.0);
        consultation.paye = json.optBoolean("paye", false);
        return consultation;
    }

    public String getId() { return id; }
    public String getPatientNomComplet() { return patientNomComplet; }
    public String getPatientTelephone() { return patientTelephone; }
    public String getMotif() { return motif; }
    public String getDate() { return date; }
    public String getHeure() { return heure; }
    public double getPrix() { return prix; }
    public boolean estPaye() { return paye; }
}
