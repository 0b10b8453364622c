/*
 * Holds a room read from API JSON: its designation, bed count, beds available, nightly price and
 * status. Equality and hashing are based on the id.
 */
package alriren.Models;

import org.json.JSONObject;

// Modele d'une chambre - JSONObject.
public class ModeleChambre {

    private String id;
    private String designation;
    private int nbrLits;
    private int litsDisponibles;
    private double prixNuitee;
    private String statut;

    public static ModeleChambre fromJson(JSONObject json) {
        ModeleChambre chambre = new ModeleChambre();
        chambre.id = json.optString("id", json.optString("_id", null));
        chambre.designation = json.optString("designation", "");
        // Missing bed counts and a missing price default to 0.
        chambre.nbrLits = json.optInt("nbr_lits", 0);
        // Must come after nbrLits: when lits_disponibles is missing, every bed counts as
        // available, so nbr_lits 4 gives 4 available.
        chambre.litsDisponibles = json.optInt("lits_disponibles", chambre.nbrLits);
        chambre.prixNuitee = json.optDouble("prix_nuitee", 0.0);
        chambre.statut = json.optString("statut", "");
        return chambre;
    }

    public String getId() { return id; }
    public String getDesignation() { return designation; }
    public int getNbrLits() { return nbrLits; }
    public int getLitsDisponibles() { return litsDisponibles; }
    public double getPrixNuitee() { return prixNuitee; }
    public String getStatut() { return statut; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeleChambre)) return false;
        ModeleChambre autre = (ModeleChambre) o;
        // Null ids never compare equal, so two rooms without ids differ unless they are the same
        // instance.
        return id != null && id.equals(autre.id);
    }

    @Override
    public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
