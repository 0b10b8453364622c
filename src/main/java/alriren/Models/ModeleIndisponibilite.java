/*
 * Represents a period when the doctor is unavailable, built from JSON with its dates parsed into
 * LocalDate. parserDate accepts either ISO or French long-form dates, and versIso turns a date
 * back into ISO text. Both methods share the two static formatters.
 */
package alriren.Models;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Représente une indisponibilité du médecin.
 */
public class ModeleIndisponibilite {
    /**
     * Unpadded day, full French month name and four-digit year; Locale.FRENCH is what lets the
     * month names parse.
     */
    private static final DateTimeFormatter FORMAT_FR  = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH);
    private static final DateTimeFormatter FORMAT_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private String    id;
    private LocalDate dateDebut;
    private LocalDate dateFin;
    private String    heureDebut;
    private String    heureFin;
    private String    raison;
    private String    type;
    private boolean   recurrent;
    private String    jourSemaine;

    public static ModeleIndisponibilite fromJson(JSONObject json) {
        ModeleIndisponibilite item = new ModeleIndisponibilite();
        item.id          = json.optString("id", json.optString("_id", null));
        item.dateDebut   = parserDate(json.optString("date_debut", null));
        item.dateFin     = parserDate(json.optString("date_fin", null));
        item.heureDebut  = json.optString("heure_debut", "");
        item.heureFin    = json.optString("heure_fin", "");
        item.raison      = json.optString("raison", "");
        item.type        = json.optString("type", "");
        // recurrent defaults to false; jourSemaine is read whatever this flag holds.
        item.recurrent   = json.optBoolean("recurrent", false);
        item.jourSemaine = json.optString("jour_semaine", "");
        return item;
    }

    private static LocalDate parserDate(String chaine) {
        // Empty input and the literal text null give null without any parse attempt.
        if (chaine == null || chaine.isEmpty() || "null".equals(chaine)) return null;
        // ISO is tried first, then the French form; each parse failure is swallowed, and null is
        // returned when neither matches, so a malformed date looks the same as a missing one.
        try { return LocalDate.parse(chaine, FORMAT_ISO); } catch (Exception ignored) {}
        try { return LocalDate.parse(chaine, FORMAT_FR);  } catch (Exception ignored) {}
        return null;
    }

    /**
     * Inverse of the ISO branch of parserDate; null passes through as null.
     */
    public static String versIso(LocalDate date) {
        return date == null ? null : date.format(FORMAT_ISO);
    }

    public String    getId()          { return id; }
    public LocalDate getDateDebut()   { return dateDebut; }
    public LocalDate getDateFin()     { return dateFin; }
    public String    getHeureDebut()  { return heureDebut; }
    public String    getHeureFin()    { return heureFin; }
    public String    getRaison()      { return raison; }
    public String    getType()        { return type; }
    public boolean   isRecurrent()    { return recurrent; }
    public String    getJourSemaine() { return jourSemaine; }
}
