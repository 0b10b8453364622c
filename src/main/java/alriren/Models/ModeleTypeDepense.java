/*
 * Holds an expense type parsed from JSON. toString returns the designation, so wherever the object
 * is displayed through toString it shows by its label.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModeleTypeDepense {
    private String id;
    private String designation;
    private String description;

    public static ModeleTypeDepense fromJson(JSONObject obj) {
        ModeleTypeDepense t = new ModeleTypeDepense();
        t.id          = obj.optString("id", obj.optString("_id", null));
        t.designation = obj.optString("designation", "");
        t.description = obj.optString("description", "");
        return t;
    }

    public String getId()          { return id; }
    public String getDesignation() { return designation; }
    public String getDescription() { return description; }

    @Override public String toString() { return designation; }
}
