/*
 * Holds a document read from API JSON: its designation, file value, the designation of its
 * document type and its creation timestamp.
 */
package alriren.Models;

import org.json.JSONObject;

// Modele d'un document - JSON.
public class ModeleDocument {

    private String id;
    private String designation;
    private String fichier;
    private String type;       // designation du type de document
    private String dateCreation;

    public static ModeleDocument fromJson(JSONObject json) {
        ModeleDocument document = new ModeleDocument();
        // Prefers id, then _id, and stays null if neither is present.
        document.id = json.optString("id", json.optString("_id", null));
        document.designation = json.optString("designation", "");
        document.fichier = json.optString("fichier", "");
        JSONObject type = json.optJSONObject("type_document");
        // Reduces the nested type_document object to its designation, which is empty when the
        // object is missing.
        document.type = type == null ? "" : type.optString("designation", "");
        // dateCreation is read from created_at and is empty when that key is absent.
        document.dateCreation = json.optString("created_at", "");
        return document;
    }

    public String getId() { return id; }
    public String getDesignation() { return designation; }
    public String getFichier() { return fichier; }
    public String getType() { return type; }
    public String getDateCreation() { return dateCreation; }
}
