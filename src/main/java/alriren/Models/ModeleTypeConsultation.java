/*
 * Parses a consultation type from JSON, with the tarif and estimated duration read as numbers that
 * default to 0. Identity is defined by id alone, so instances behave consistently in sets, maps
 * and list lookups whatever their other fields hold.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModeleTypeConsultation {

    private String id;
    private String designation;
    private String description;
    private double tarif;
    private int dureeEstimee;

    public static ModeleTypeConsultation fromJson(JSONObject obj) {
        ModeleTypeConsultation m = new ModeleTypeConsultation();
        m.id = obj.optString("id", obj.optString("_id", null));
        m.designation = obj.optString("designation", "");
        m.description = obj.optString("description", "");
        m.tarif = obj.optDouble("tarif", 0.0);
        // Read as an int, so a missing or non-numeric value gives 0.
        m.dureeEstimee = obj.optInt("duree_estimee", 0);
        return m;
    }

    public String getId() { return id; }
    public String getDesignation() { return designation; }
    public String getDescription() { return description; }
    public double getTarif() { return tarif; }
    public int getDureeEstimee() { return dureeEstimee; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeleTypeConsultation)) return false;
        ModeleTypeConsultation other = (ModeleTypeConsultation) o;
        // Two instances whose id is null are never equal unless they are the same object, even
        // when every other field matches.
        return id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0. This stays consistent with equals, because such instances equal
        // only themselves.
        return id == null ? 0 : id.hashCode();
    }
}
