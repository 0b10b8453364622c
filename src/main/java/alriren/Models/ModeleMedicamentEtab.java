/*
 * Represents a drug listed by the establishment with its price. It is parsed from JSON, turned
 * into one display label, and compared by id, so it works in sets and in list lookups.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente un médicament référencé par l'établissement.
 */
public class ModeleMedicamentEtab {
    private String id;
    private String numeroEnregistrement;
    private String designation;
    private String dosage;
    private String forme;
    private double prix;

    public static ModeleMedicamentEtab fromJson(JSONObject json) {
        ModeleMedicamentEtab item = new ModeleMedicamentEtab();
        // Three-level fallback: id, then _id, then medicament_id, else null.
        item.id                   = json.optString("id", json.optString("_id", json.optString("medicament_id", null)));
        // val turns missing or null keys into empty strings, which getLibelle needs because it
        // calls isEmpty on dosage and forme.
        item.numeroEnregistrement = val(json, "numero_enregistrement");
        item.designation          = json.optString("designation", "");
        item.dosage               = val(json, "dosage");
        item.forme                = val(json, "forme");
        item.prix                 = json.optDouble("prix", 0.0);
        return item;
    }

    private static String val(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public String getId()                   { return id; }
    public String getNumeroEnregistrement() { return numeroEnregistrement; }
    public String getDesignation()          { return designation; }
    public String getDosage()               { return dosage; }
    public String getForme()                { return forme; }
    public double getPrix()                 { return prix; }

    /** Libellé complet : {@code "Désignation Dosage — Forme"}. */
    public String getLibelle() {
        // Expects fields set by fromJson; with designation "D", dosage "10" and forme "F" the
        // result is "D 10 — F", and an empty dosage gives "D — F".
        StringBuilder sb = new StringBuilder(designation);
        if (!dosage.isEmpty()) sb.append(" ").append(dosage);
        if (!forme.isEmpty())  sb.append(" — ").append(forme);
        return sb.toString();
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeleMedicamentEtab)) return false;
        ModeleMedicamentEtab other = (ModeleMedicamentEtab) o;
        // Two distinct objects with null ids are never equal, each only to itself; hashCode maps a
        // null id to 0 to stay consistent with this.
        return id != null && id.equals(other.id);
    }

    @Override public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
