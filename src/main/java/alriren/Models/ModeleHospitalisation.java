/*
 * Flattens a hospitalisation JSON record, including its nested patient and chambre objects, into
 * plain fields read through getters. Dates stay as strings, and missing or null values become
 * empty strings through val. id and chambreId can still be null.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente une hospitalisation dans le portail médecin.
 */
public class ModeleHospitalisation {
    private String  id;
    private String  patientNomComplet;
    private String  chambreDesignation;
    private String  chambreId;
    private String  dateEntree;
    private String  dateSortiePrevue;
    private String  dateSortieReelle;
    private String  patientId;
    private String  patientConcerneId;
    private String  patientConcerneType;
    private double  prix;
    private boolean paye;

    public static ModeleHospitalisation fromJson(JSONObject json) {
        ModeleHospitalisation h = new ModeleHospitalisation();
        h.id              = json.optString("id", json.optString("_id", null));

        JSONObject patient = json.optJSONObject("patient");
        if (patient != null) {
            String nom    = patient.optString("nom", "");
            String prenom = patient.optString("prenom", "");
            // The name is nom followed by prenom; trim drops the stray space when one part is
            // empty, so both empty gives "".
            h.patientNomComplet = (nom + " " + prenom).trim();
        } else {
            h.patientNomComplet = "";
        }

        JSONObject chambre = json.optJSONObject("chambre");
        if (chambre != null) {
            h.chambreDesignation = chambre.optString("designation", "");
            // chambreId is set only when a chambre object exists; otherwise it keeps its default
            // null, unlike chambreDesignation, which becomes empty.
            h.chambreId          = chambre.optString("id", chambre.optString("_id", null));
        } else {
            h.chambreDesignation = "";
        }

        h.dateEntree        = val(json, "date_entree");
        // A null or absent date_sortie_prevue falls back to date_sortie, which itself may yield an
        // empty string.
        h.dateSortiePrevue  = json.isNull("date_sortie_prevue")
                ? val(json, "date_sortie") : val(json, "date_sortie_prevue");
        h.dateSortieReelle  = val(json, "date_sortie_reelle");
        h.patientId             = val(json, "patient_id");
        h.patientConcerneId     = val(json, "patient_concerne_id");
        // Without patient_concerne_type the record is treated as concerning a patient.
        h.patientConcerneType   = json.optString("patient_concerne_type", "patient");
        // A missing prix reads as 0.0 and a missing paye as unpaid.
        h.prix              = json.optDouble("prix", 0.0);
        h.paye              = json.optBoolean("paye", false);
        return h;
    }

    /**
     * Returns an empty string for an absent key or an explicit JSON null, so callers never receive
     * null from it.
     */
    private static String val(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public String  getId()               { return id; }
    public String  getPatientNomComplet(){ return patientNomComplet; }
    public String  getChambreDesignation(){return chambreDesignation; }
    public String  getChambreId()        { return chambreId; }
    public String  getDateEntree()       { return dateEntree; }
    public String  getDateSortiePrevue(){ return dateSortiePrevue; }
    public String  getDateSortieReelle(){ return dateSortieReelle; }
    public String  getPatientId()            { return patientId; }
    public String  getPatientConcerneId()    { return patientConcerneId; }
    public String  getPatientConcerneType()  { return patientConcerneType; }
    public double  getPrix()             { return prix; }
    public boolean estPaye()             { return paye; }
}
