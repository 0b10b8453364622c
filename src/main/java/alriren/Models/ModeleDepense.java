/*
 * Holds an expense read from API JSON: its type's id and designation, amount, description and
 * date. The type comes from a nested object when one is present, otherwise from a flat id field.
 */
package alriren.Models;

import org.json.JSONObject;

// Modele d'une depense - JSON.
public class ModeleDepense {

    private String id;
    private String typeDepenseId;
    private String typeDepenseDesignation;
    private double montant;
    private String description;
    private String date;

    public static ModeleDepense fromJson(JSONObject json) {
        ModeleDepense depense = new ModeleDepense();
        depense.id = json.optString("id", json.optString("_id", null));
        // type_depense en objet si present, sinon seulement type_depense_id.
        JSONObject type = json.optJSONObject("type_depense");
        // When the nested object is present, its id and designation are used, and type_depense_id
        // is not read.
        if (type != null) {
            depense.typeDepenseId = type.optString("id", type.optString("_id", null));
            depense.typeDepenseDesignation = type.optString("designation", "");
        } else {
            // Without the object the designation is empty; for example, {"type_depense_id":"t1"}
            // gives id t1 and no designation.
            depense.typeDepenseId = json.optString("type_depense_id", null);
            depense.typeDepenseDesignation = "";
        }
        // A missing amount gives 0.0; description and date default to empty strings.
        depense.montant = json.optDouble("montant", 0.0);
        depense.description = json.optString("description", "");
        depense.date = json.optString("date", "");
        return depense;
    }

    public String getId() { return id; }
    public String getTypeDepenseId() { return typeDepenseId; }
    public String getTypeDepenseDesignation() { return typeDepenseDesignation; }
    public double getMontant() { return montant; }
    public String getDescription() { return description; }
    public String getDate() { return date; }
}
