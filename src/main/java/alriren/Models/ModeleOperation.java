/*
 * Represents an operation sheet from JSON. Scalar fields are copied as sent, and the nested
 * operation type and operating block are reduced to their designation strings.
 */
package alriren.Models;

import org.json.JSONObject;

/**
 * Représente une fiche opératoire dans le portail médecin.
 */
public class ModeleOperation {
    private String  id;
    private String  statut;
    private String  date;
    private String  heure;
    private double  prix;
    private boolean paye;
    private String  dureeEstimee;
    private String  datePaiement;
    private String  typeOperation;
    private String  blocOperatoire;

    public static ModeleOperation fromJson(JSONObject json) {
        ModeleOperation op = new ModeleOperation();
        op.id           = json.optString("id", json.optString("_id", null));
        op.statut       = json.optString("statut", "");
        // date and heure are kept as separate raw strings with no parsing.
        op.date         = json.optString("date", "");
        op.heure        = json.optString("heure", "");
        // A missing prix reads as 0.0 and a missing paye as unpaid; date_paiement stays a raw
        // string.
        op.prix         = json.optDouble("prix", 0.0);
        op.paye         = json.optBoolean("paye", false);
        op.dureeEstimee = json.optString("duree_estimee", "");
        op.datePaiement = json.optString("date_paiement", "");

        // Only an object value is read; a missing key or a non-object value leaves an empty
        // designation, and the block below works the same way.
        JSONObject typeOp = json.optJSONObject("type_operation");
        op.typeOperation = typeOp != null ? typeOp.optString("designation", "") : "";

        JSONObject bloc = json.optJSONObject("bloc_operatoire");
        op.blocOperatoire = bloc != null ? bloc.optString("designation", "") : "";
        return op;
    }

    public String  getId()            { return id; }
    public String  getStatut()        { return statut; }
    public String  getDate()          { return date; }
    public String  getHeure()         { return heure; }
    public double  getPrix()          { return prix; }
    public boolean isPaye()           { return paye; }
    public String  getDureeEstimee()  { return dureeEstimee; }
    public String  getDatePaiement()  { return datePaiement; }
    public String  getTypeOperation() { return typeOperation; }
    public String  getBlocOperatoire(){ return blocOperatoire; }
}
