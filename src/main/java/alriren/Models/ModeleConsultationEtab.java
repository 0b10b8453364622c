/*
 * Holds an establishment's consultation read from API JSON, adding the consulting doctor's name
 * and id to the patient, motif, date, time, price and payment fields. The nested patient and
 * medecin objects are read when present. When they are absent, their text fields become empty
 * strings, while medecinId becomes null, as a missing top-level id does.
 */
package alriren.Models;

import org.json.JSONObject;

// Modele d'une consultation d'etablissement (inclut le medecin consultant).
public class ModeleConsultationEtab {

    private String id;
    private String patientNomComplet;
    private String patientTelephone;
    private String medecinNomComplet;
    private String medecinId;
    private String motif;
    private String date;
    private String heure;
    private double prix;
    private boolean paye;

    public static ModeleConsultationEtab fromJson(JSONObject json) {
        ModeleConsultationEtab consultation = new ModeleConsultationEtab();
        // Prefers id, then _id; with neither, the consultation id is null.
        consultation.id = json.optString("id", json.optString("_id", null));
        JSONObject patient = json.optJSONObject("patient");
        if (patient != null) {
            consultation.patientNomComplet = (patient.optString("nom", "") + " " + patient.optString("prenom", "")).trim();
            // A null telephone in the patient object becomes an empty string.
            consultation.patientTelephone = patient.isNull("telephone") ? "" : patient.optString("telephone", "");
        } else {
            consultation.patientNomComplet = "";
            consultation.patientTelephone = "";
        }
        JSONObject medecin = json.optJSONObject("medecin");
        if (medecin != null) {
            // Uses the same nom then prenom join and trim as the patient name.
            consultation.medecinNomComplet = (medecin.optString("nom", "") + " " + medecin.optString("prenom", "")).trim();
            // The doctor id takes id, then _id, and stays null if both are missing.
            consultation.medecinId = medecin.optString("id", medecin.optString("_id", null));
        } else {
            consultation.medecinNomComplet = "";
            // Null here, unlike the name field, which is set to an empty string.
            consultation.medecinId = null;
        }
        // JSON null values for motif, date and heure become empty strings.
        consultation.motif = json.isNull("motif") ? "" : json.optString("motif", "");
        consultation.date = json.isNull("date") ? "" : json.optString("date", "");
        consultation.heure = json.isNull("heure") ? "" : json.optString("heure", "");
        consultation.prix = json.optDouble("prix", 0.0);
        // A missing paye flag counts as unpaid, and a missing price as 0.0.
        consultation.paye = json.optBoolean("paye", false);
        return consultation;
    }

    public String getId() { return id; }
    public String getPatientNomComplet() { return patientNomComplet; }
    public String getPatientTelephone() { return patientTelephone; }
    public String getMedecinNomComplet() { return medecinNomComplet; }
    public String getMedecinId() { return medecinId; }
    public String getMotif() { return motif; }
    public String getDate() { return date; }
    public String getHeure() { return heure; }
    public double getPrix() { return prix; }
    public boolean estPaye() { return paye; }
}
