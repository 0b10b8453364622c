/*
 * Turns one weekly schedule slot from JSON into read-only fields; the day and times are kept as
 * the raw strings sent, with no parsing or format check.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente un créneau horaire dans le planning hebdomadaire du médecin.
 */
public class ModeleHoraire {
    private String id;
    private String jourSemaine;
    private String heureDebut;
    private String heureFin;
    private boolean estDisponible;

    public static ModeleHoraire fromJson(JSONObject json) {
        ModeleHoraire item = new ModeleHoraire();
        // id is preferred over _id; null when both are missing.
        item.id            = json.optString("id", json.optString("_id", null));
        item.jourSemaine   = json.optString("jour_semaine", "");
        item.heureDebut    = json.optString("heure_debut", "");
        item.heureFin      = json.optString("heure_fin", "");
        // A slot without est_disponible is treated as available.
        item.estDisponible = json.optBoolean("est_disponible", true);
        return item;
    }

    public String getId()            { return id; }
    public String getJourSemaine()   { return jourSemaine; }
    public String getHeureDebut()    { return heureDebut; }
    public String getHeureFin()      { return heureFin; }
    public boolean isEstDisponible() { return estDisponible; }
}
