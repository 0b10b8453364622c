/*
 * Builds a service-like record from JSON. The head's id is taken from a top-level key or from the
 * nested head object, and ids from three arrays of member objects are collected into lists owned
 * by the instance. The two member counts are fixed at parse time from those list sizes. The
 * getters return the live lists, so later changes to them do not update the counts.
 */
package alriren.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModeleService {

    private String id;
    private String designation;
    private String chefServiceId;
    private String chefServiceNom;
    private final List<String> typesConsultationIds = new ArrayList<>();
    private final List<String> medecinsIds = new ArrayList<>();
    private final List<String> assistantsIds = new ArrayList<>();
    private int nbMedecins;
    private int nbAssistants;

    public static ModeleService fromJson(JSONObject obj) {
        ModeleService s = new ModeleService();
        s.id = obj.optString("id", obj.optString("_id", null));
        s.designation = obj.optString("designation", "");
        // Set to null when the key is missing or JSON null, so that the nested head object below
        // can supply it.
        s.chefServiceId = obj.isNull("chef_service_id") ? null
                : obj.optString("chef_service_id", null);

        JSONObject chef = obj.optJSONObject("chef_service");
        if (chef != null) {
            s.chefServiceNom = (chef.optString("nom", "") + " " + chef.optString("prenom", "")).trim();
            // The top-level key wins, and the nested "id", then "_id", is used only when the
            // top-level value was absent or null. A top-level "" is kept, because it is not null.
            if (s.chefServiceId == null) s.chefServiceId = chef.optString("id", chef.optString("_id", null));
        } else {
            s.chefServiceNom = "";
        }

        collecterIds(obj.optJSONArray("types_consultation"), s.typesConsultationIds);
        collecterIds(obj.optJSONArray("medecins"), s.medecinsIds);
        collecterIds(obj.optJSONArray("assistants"), s.assistantsIds);
        // Skipped elements are not counted, so an array of three with one id-less entry gives 2.
        s.nbMedecins = s.medecinsIds.size();
        s.nbAssistants = s.assistantsIds.size();
        return s;
    }

    /**
     * Appends each element's "id", or else its "_id", to dest in array order. Non-object elements
     * and entries with no id or an empty id are skipped, duplicates are kept, and a null array
     * leaves dest unchanged. For example, [{"id":"a"},"x",{"_id":"b"},{}] adds "a" then "b".
     */
    private static void collecterIds(JSONArray arr, List<String> dest) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            String mid = m.optString("id", m.optString("_id", null));
            if (mid != null && !mid.isEmpty()) dest.add(mid);
        }
    }

    public String getId() { return id; }
    public String getDesignation() { return designation; }
    public String getChefServiceId() { return chefServiceId; }
    public String getChefServiceNom() { return chefServiceNom; }
    public List<String> getTypesConsultationIds() { return typesConsultationIds; }
    public List<String> getMedecinsIds() { return medecinsIds; }
    public List<String> getAssistantsIds() { return assistantsIds; }
    public int getNbMedecins() { return nbMedecins; }
    public int getNbAssistants() { return nbAssistants; }
}
