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
        ModeleConsultationEtab etab = new ModeleConsultationEtab();
        etab.id = json.optString("id", json.optString("_id", null));
        JSONObject patient = json.optJSONObject("patient");
        if (patient != null) {
            etab.patientNomComplet = (patient.optString("nom", "") + " " + patient.optString("prenom", "")).trim();
            etab.patientTelephone = patient.isNull("telephone") ? "" : patient.optString("telephone", "");
        } else {
            etab.patientNomComplet = "";
            etab.patientTelephone = "";
        }
        JSONObject medecin = json.optJSONObject("medecin");
        if (medecin != null) {
            etab.medecinNomComplet = (medecin.optString("nom", "") + " " + medecin.optString("prenom", "")).trim();
            etab.medecinId = medecin.optString("id", medecin.optString("_id", null));
        } else {
            etab.medecinNomComplet = "";
            etab.medecinId = null;
        }
        etab.motif = json.isNull("motif") ? "" : json.optString("motif", "");
        etab.date = json.isNull("date") ? "" : json.optString("date", "");
        etab.heure = json.isNull("heure") ? "" : json.optString("heure", "");
        etab.prix = json.optDouble("prix", 0.0);
        etab.paye = json.optBoolean("paye", false);
        return etab;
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
