/*
 * Parses a prestation type's id, designation and price from JSON, with the price defaulting to 0.0
 * when missing. equals and hashCode are tied to the id.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModeleTypePrestation {
    private String id;
    private String designation;
    private double prix;

    public static ModeleTypePrestation fromJson(JSONObject obj) {
        ModeleTypePrestation t = new ModeleTypePrestation();
        t.id          = obj.optString("id", obj.optString("_id", null));
        t.designation = obj.optString("designation", "");
        t.prix        = obj.optDouble("prix", 0.0);
        return t;
    }

    public String getId()          { return id; }
    public String getDesignation() { return designation; }
    public double getPrix()        { return prix; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeleTypePrestation)) return false;
        ModeleTypePrestation other = (ModeleTypePrestation) o;
        // Objects with the same id are equal even when their price or designation differ. A
        // HashSet given two versions of one type therefore keeps the first one added.
        return id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
