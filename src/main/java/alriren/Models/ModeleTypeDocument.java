/*
 * Parses a document type's id and designation from JSON. toString returns the designation, so the
 * object displays by its label wherever toString is used.
 */
package alriren.Models;

import org.json.JSONObject;

public class ModeleTypeDocument {
    private String id;
    private String designation;

    public static ModeleTypeDocument fromJson(JSONObject obj) {
        ModeleTypeDocument t = new ModeleTypeDocument();
        t.id          = obj.optString("id", obj.optString("_id", null));
        t.designation = obj.optString("designation", "");
        return t;
    }

    public String getId()          { return id; }
    public String getDesignation() { return designation; }

    @Override public String toString() { return designation; }
}
