/*
 * Holds a bloc read from API JSON with only an id and a designation; two blocs are equal when they
 * share a non-null id.
 */
package alriren.Models;

import org.json.JSONObject;

// Modele d'un bloc - JSONObject.
public class ModeleBloc {

    private String id;
    private String designation;

    public static ModeleBloc fromJson(JSONObject json) {
        ModeleBloc bloc = new ModeleBloc();
        // id wins over _id; with neither, the id is null and the bloc equals only itself.
        bloc.id = json.optString("id", json.optString("_id", null));
        bloc.designation = json.optString("designation", "");
        return bloc;
    }

    public String getId() { return id; }
    public String getDesignation() { return designation; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeleBloc)) return false;
        ModeleBloc autre = (ModeleBloc) o;
        return id != null && id.equals(autre.id);
    }

    @Override
    public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
