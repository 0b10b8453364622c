/*
 * Parses an operation type from JSON, with a numeric tarif and an estimated duration kept as text.
 * Equality and hashing follow the id alone.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModeleTypeOperation {

    private String id;
    private String designation;
    private double tarif;
    private String dureeEstimee;

    public static ModeleTypeOperation fromJson(JSONObject obj) {
        ModeleTypeOperation m = new ModeleTypeOperation();
        m.id = obj.optString("id", obj.optString("_id", null));
        m.designation = obj.optString("designation", "");
        m.tarif = obj.optDouble("tarif", 0.0);
        // The duration is kept as a string, not a number, so a numeric JSON value becomes its text
        // form: 30 becomes "30".
        m.dureeEstimee = obj.isNull("duree_estimee") ? ""
                : obj.optString("duree_estimee", "");
        return m;
    }

    public String getId() { return id; }
    public String getDesignation() { return designation; }
    public double getTarif() { return tarif; }
    public String getDureeEstimee() { return dureeEstimee; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeleTypeOperation)) return false;
        ModeleTypeOperation other = (ModeleTypeOperation) o;
        // Only non-null ids can match; an instance with a null id equals only itself.
        return id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
