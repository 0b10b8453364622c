/*
 * Holds an establishment's analysis read from API JSON, with its price and a reference that is
 * either a list of allowed values or a min-max range. fromJson gives every field a default, so the
 * getters return null only for a missing id. getReference formats the reference according to the
 * value mode. Equality and hashing use the id only.
 */
package alriren.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Modele d'une analyse d'etablissement (avec prix et plage de reference).
public class ModeleAnalyseEtab {

    private String id;
    private String designation;
    private double prix;
    private String modeValeur;            // intervalle | binaire
    private final List<String> valeursPossibles = new ArrayList<>();  // mode binaire
    private String min;                   // mode intervalle
    private String max;

    public static ModeleAnalyseEtab fromJson(JSONObject json) {
        ModeleAnalyseEtab analyse = new ModeleAnalyseEtab();
        // On accepte id, _id ou analyse_id.
        analyse.id = json.optString("id", json.optString("_id", json.optString("analyse_id", null)));
        analyse.designation = json.optString("designation", "");
        analyse.prix = json.optDouble("prix", 0.0);
        // Any value other than binaire, including the intervalle default for a missing key, is
        // treated as a range by estBinaire and getReference.
        analyse.modeValeur = json.optString("mode_valeur", "intervalle");
        // A JSON null or missing bound becomes an empty string, which getReference checks to
        // detect that there is no range.
        analyse.min = json.isNull("min") ? "" : json.optString("min", "");
        analyse.max = json.isNull("max") ? "" : json.optString("max", "");
        JSONArray valeurs = json.optJSONArray("valeurs_possibles");
        if (valeurs != null) {
            for (int i = 0; i < valeurs.length(); i++) {
                // A null entry becomes an empty string; other values are stored as their text
                // form.
                analyse.valeursPossibles.add(valeurs.optString(i, ""));
            }
        }
        return analyse;
    }

    public String getId() { return id; }
    public String getDesignation() { return designation; }
    public double getPrix() { return prix; }
    public String getModeValeur() { return modeValeur; }
    public boolean estBinaire() { return "binaire".equals(modeValeur); }
    public List<String> getValeursPossibles() { return valeursPossibles; }
    public String getMin() { return min; }
    public String getMax() { return max; }

    // Affichage de la reference selon le mode de valeur.
    public String getReference() {
        // Binary mode joins the allowed values; for example, [positif, negatif] gives "positif /
        // negatif", and an empty list gives an empty string.
        if (estBinaire()) return String.join(" / ", valeursPossibles);
        if (min.isEmpty() && max.isEmpty()) return "";
        // A single bound still gets the dash; for example, min 4 with no max gives "4 - ".
        return min + " - " + max;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeleAnalyseEtab)) return false;
        ModeleAnalyseEtab autre = (ModeleAnalyseEtab) o;
        return id != null && id.equals(autre.id);
    }

    @Override
    public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
