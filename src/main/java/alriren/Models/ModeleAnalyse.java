/*
 * Holds an analysis read from API JSON, keeping only its id and designation; equality and hashing
 * use the id alone.
 */
package alriren.Models;

import org.json.JSONObject;

// Modele d'une analyse - JSON.
public class ModeleAnalyse {

    private String id;
    private String designation;

    public static ModeleAnalyse fromJson(JSONObject json) {
        ModeleAnalyse analyse = new ModeleAnalyse();
        // Prefers id, then _id, and stays null if neither is present; for example, {"_id":"a7"}
        // gives a7.
        analyse.id = json.optString("id", json.optString("_id", null));
        analyse.designation = json.optString("designation", "");
        return analyse;
    }

    public String getId() { return id; }
    public String getDesignation() { return designation; }

    @Override
    public String toString() { return designation; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeleAnalyse)) return false;
        ModeleAnalyse autre = (ModeleAnalyse) o;
        // Two analyses with null ids are equal only when they are the same instance.
        return id != null && id.equals(autre.id);
    }

    @Override
    public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
