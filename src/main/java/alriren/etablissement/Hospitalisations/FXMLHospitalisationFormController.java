/*
 * Builds and drives a form for creating or editing a hospitalisation stay. init assembles the
 * patient, stay-detail, price and payment sections into the injected corps container. It then
 * loads the room list on a background thread and, when an existing record is given, fills the
 * fields from it. Listeners on the entry date, planned exit date and room combo keep the total
 * price label in step through recalculerPrix. valider checks the inputs, serialises them to JSON
 * and posts them off the FX thread, then back on the FX thread re-enables the button and either
 * runs onRetour or shows the error.
 */
package alriren.etablissement.Hospitalisations;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleChambre;
import alriren.Models.ModeleHospitalisation;
import alriren.Routage.ExternalRouteEtab;
import alriren.etablissement.Commun.SelecteurPatient;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formulaire de création/modification d'une hospitalisation.
 * Sélection du patient (interne/externe), chambre, dates d'entrée et de sortie
 * prévue/réelle ; le prix total est calculé en direct à partir du prix/nuitée
 * de la chambre × le nombre de nuitées. Le paiement se gère ici (« marquer
 * payée »).
 */
public class FXMLHospitalisationFormController {

    /**
     * Used both to parse dates from the existing record and to format the dates sent back, so both
     * directions use the year-month-day form.
     */
    private static final DateTimeFormatter FORMAT_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML private VBox corps;
    @FXML private Button btnAnnuler;
    @FXML private Button btnValider;

    /** <code>null</code> = création, sinon = édition de cette hospitalisation. */
    private ModeleHospitalisation existant;
    /**
     * Run to leave the form, both on cancel and after a successful save; when it is null nothing
     * happens.
     */
    private Runnable onRetour;

    /**
     * These controls are created in code by init, not injected, so they stay null until init has
     * run.
     */
    private SelecteurPatient selecteurPatient;
    private DatePicker dateEntree;
    private DatePicker dateSortiePrevue;
    private DatePicker dateSortieReelle;
    private ComboBox<ModeleChambre> comboChambre;
    private Label lblPrixTotal;
    private Label lblDetailPrix;
    private CheckBox champPaye;

    /**
     * Must be called after FXML injection because it uses corps and both buttons. The listeners
     * are attached before prefill, so setting the dates from the existing record already triggers
     * a price recalculation.
     */
    public void init(ModeleHospitalisation existant, Runnable onRetour) {
        this.existant = existant;
        this.onRetour = onRetour;

        btnAnnuler.setText(I18n.t("commun.annuler"));
        btnValider.setText(I18n.t("hospitalisationsEtab.enregistrer"));

        // --- 1. Patient ---
        selecteurPatient = new SelecteurPatient();
        VBox sePatient = section(I18n.t("hospitalisationsEtab.sectionPatient"), selecteurPatient);

        // --- 2. Détails du séjour ---
        dateEntree = new DatePicker();
        dateSortiePrevue = new DatePicker();
        dateSortieReelle = new DatePicker();

        comboChambre = new ComboBox<>();
        comboChambre.setMaxWidth(Double.MAX_VALUE);
        comboChambre.setPromptText(I18n.t("hospitalisationsEtab.choisirChambre"));
        // Shows each room as its designation plus nightly price; fromString is only needed by an
        // editable combo, which this one is not set to be.
        comboChambre.setConverter(new StringConverter<ModeleChambre>() {
            @Override public String toString(ModeleChambre c) {
                return c == null ? "" : c.getDesignation() + " — " + montant(c.getPrixNuitee())
                        + " DZD/nuit";
            }
            @Override public ModeleChambre fromString(String s) { return null; }
        });

        // Recalcul du prix à chaque changement de dates ou de chambre.
        dateEntree.valueProperty().addListener((o, a, b) -> recalculerPrix());
        dateSortiePrevue.valueProperty().addListener((o, a, b) -> recalculerPrix());
        comboChambre.valueProperty().addListener((o, a, b) -> recalculerPrix());

        HBox ligneDates = new HBox(16,
                champ(I18n.t("hospitalisationsEtab.dateEntree"), dateEntree),
                champ(I18n.t("hospitalisationsEtab.dateSortiePrevue"), dateSortiePrevue));
        HBox ligneSortie = new HBox(16,
                champ(I18n.t("hospitalisationsEtab.dateSortieReelle") + " (" + I18n.t("commun.optionnel") + ")", dateSortieReelle),
                champ(I18n.t("hospitalisationsEtab.chambre"), comboChambre));
        // Lets every field column share the row width instead of keeping its preferred size.
        for (HBox ligne : new HBox[] { ligneDates, ligneSortie }) {
            for (javafx.scene.Node n : ligne.getChildren()) {
                HBox.setHgrow(n, Priority.ALWAYS);
            }
        }
        VBox colDetails = new VBox(12, ligneDates, ligneSortie);
        VBox seDetails = section(I18n.t("hospitalisationsEtab.sectionDetails"), colDetails);

        // --- 3. Prix total + paiement ---
        lblPrixTotal = new Label("0 DZD");
        lblPrixTotal.getStyleClass().add("prix-total-valeur");
        lblPrixTotal.setStyle("-fx-font-size: 26px; -fx-font-weight: bold; -fx-text-fill: #1a3c8b;");
        lblDetailPrix = new Label("");
        lblDetailPrix.getStyleClass().add("accueil-sous-titre");
        Label titrePrix = new Label(I18n.t("hospitalisationsEtab.prixTotal"));
        titrePrix.getStyleClass().add("section-titre");
        VBox cartePrix = new VBox(6, titrePrix, lblPrixTotal, lblDetailPrix);
        cartePrix.getStyleClass().add("carte");
        cartePrix.setPadding(new Insets(18));

        champPaye = new CheckBox(I18n.t("hospitalisationsEtab.marquerPayee"));
        champPaye.setStyle("-fx-text-fill: #1f2937;");
        VBox sePaiement = section(I18n.t("hospitalisationsEtab.sectionPaiement"), champPaye);

        VBox colDroite = new VBox(16, cartePrix, sePaiement);
        colDroite.setMinWidth(320);
        colDroite.setPrefWidth(360);
        HBox.setHgrow(seDetails, Priority.ALWAYS);

        HBox ligneCorps = new HBox(18, seDetails, colDroite);
        corps.getChildren().addAll(sePatient, ligneCorps);

        // Called before prefill; for an existing record the room is selected when the loaded list
        // arrives, not here.
        chargerChambres();

        if (existant != null) {
            prefill();
        }
    }

    // =====================================================================
    // Construction UI
    // =====================================================================

    private VBox section(String titre, javafx.scene.Node contenu) {
        // Wraps content in a padded card with a styled title; used for the patient, details and
        // payment sections.
        Label t = new Label(titre);
        t.getStyleClass().add("section-titre");
        VBox box = new VBox(10, t, contenu);
        box.getStyleClass().add("carte");
        box.setPadding(new Insets(16));
        return box;
    }

    private VBox champ(String label, javafx.scene.Node champ) {
        Label l = new Label(label);
        // Only DatePicker and ComboBox are stretched to fill their column; other nodes keep their
        // own maximum width.
        if (champ instanceof DatePicker || champ instanceof ComboBox) {
            ((javafx.scene.control.Control) champ).setMaxWidth(Double.MAX_VALUE);
        }
        return new VBox(4, l, champ);
    }

    // =====================================================================
    // Chargement
    // =====================================================================

    private void chargerChambres() {
        // The request runs off the FX thread; every control update is posted back with
        // Platform.runLater.
        new Thread(() -> {
            List<ModeleChambre> chambres = new ArrayList<>();
            try {
                JSONObject resp = NetworkApi.httpGet("/api/v1/etablissement/get-chambres");
                // Only status 200 fills the list; a null response shows no message and leaves the
                // list empty.
                if (resp != null && resp.optInt("http_status") == 200) {
                    JSONArray arr = resp.optJSONArray("data");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            chambres.add(ModeleChambre.fromJson(arr.optJSONObject(i)));
                        }
                    }
                } else if (resp != null) {
                    String message = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Runs after success or failure, so the combo items are always replaced, possibly by
            // an empty list. Selecting the matching room fires the value listener and so
            // recomputes the price of an edited stay.
            Platform.runLater(() -> {
                comboChambre.getItems().setAll(chambres);
                if (existant != null && existant.getChambreId() != null) {
                    for (ModeleChambre c : chambres) {
                        if (existant.getChambreId().equals(c.getId())) {
                            comboChambre.setValue(c);
                            break;
                        }
                    }
                }
            });
        }).start();
    }

    private void prefill() {
        // Uses the concerned-patient id when it is set, otherwise falls back to the plain patient
        // id.
        selecteurPatient.preselectionner(existant.getPatientConcerneType(),
                existant.getPatientConcerneId().isEmpty() ? existant.getPatientId() : existant.getPatientConcerneId());
        dateEntree.setValue(parse(existant.getDateEntree()));
        dateSortiePrevue.setValue(parse(existant.getDateSortiePrevue()));
        dateSortieReelle.setValue(parse(existant.getDateSortieReelle()));
        // Le combo chambre se positionne quand la liste arrive (cf. chargerChambres).
        champPaye.setSelected(existant.estPaye());
    }

    private static LocalDate parse(String s) {
        // Null, empty or unparsable strings all give null, which leaves the picker blank.
        if (s == null || s.isEmpty()) return null;
        try { return LocalDate.parse(s, FORMAT_ISO); } catch (Exception e) { return null; }
    }

    // =====================================================================
    // Calcul du prix total
    // =====================================================================

    private void recalculerPrix() {
        ModeleChambre ch = comboChambre.getValue();
        LocalDate deb = dateEntree.getValue();
        LocalDate fin = dateSortiePrevue.getValue();
        // Until the room and both dates are set, the total shows 0 with no detail line.
        if (ch == null || deb == null || fin == null) {
            lblPrixTotal.setText("0 DZD");
            lblDetailPrix.setText("");
            return;
        }
        // Nights are the days between entry and planned exit; a same-day or reversed range counts
        // as one night. For example, entry and exit three days apart at 2000 per night give 3 ×
        // 2000 = 6000 DZD, and a same-day stay gives 1 × 2000 = 2000 DZD.
        long jours = ChronoUnit.DAYS.between(deb, fin);
        if (jours <= 0) jours = 1; // au moins une nuitée
        double total = jours * ch.getPrixNuitee();
        lblPrixTotal.setText(montant(total) + " DZD");
        // The translated text holds {0} for the night count and {1} for the nightly price, filled
        // by plain string replacement.
        lblDetailPrix.setText(I18n.t("hospitalisationsEtab.joursNuit")
                .replace("{0}", String.valueOf(jours))
                .replace("{1}", montant(ch.getPrixNuitee())));
    }

    // =====================================================================
    // Actions
    // =====================================================================

    @FXML
    private void annuler() {
        if (onRetour != null) onRetour.run();
    }

    @FXML
    private void valider() {
        String patientId = selecteurPatient.getPatientId();
        String type = selecteurPatient.getType();
        LocalDate entree = dateEntree.getValue();
        LocalDate sortiePrevue = dateSortiePrevue.getValue();
        ModeleChambre choixChambre = comboChambre.getValue();

        // Patient, both main dates and room are required; the actual exit date and the paid flag
        // are optional.
        if (patientId == null || entree == null || sortiePrevue == null || choixChambre == null) {
            Ui.erreur(I18n.t("hospitalisationsEtab.saisieInvalide"));
            return;
        }
        // Rejects a planned exit before entry; equal dates pass and are priced as one night.
        if (sortiePrevue.isBefore(entree) && !sortiePrevue.isEqual(entree)) {
            Ui.erreur(I18n.t("hospitalisationsEtab.datesInvalides"));
            return;
        }

        JSONObject body = new JSONObject();
        Json.put(body, "patient_id", patientId);
        // The selected id is sent as both patient_id and patient_concerne_id, with the selector's
        // type telling which kind of patient it is.
        Json.put(body, "patient_concerne_id", patientId);
        Json.put(body, "patient_concerne_type", type);
        Json.put(body, "chambre_id", choixChambre.getId());
        Json.put(body, "date_entree", entree.format(FORMAT_ISO));
        Json.put(body, "date_sortie_prevue", sortiePrevue.format(FORMAT_ISO));
        // An empty actual exit date is sent as JSON null rather than left out.
        Json.put(body, "date_sortie_reelle",
                dateSortieReelle.getValue() == null ? JSONObject.NULL : dateSortieReelle.getValue().format(FORMAT_ISO));
        Json.put(body, "paye", champPaye.isSelected());

        // Stays disabled until the response is handled, so a second click cannot send another
        // request meanwhile.
        btnValider.setDisable(true);
        new Thread(() -> {
            boolean ok = false;
            String msg = I18n.t("commun.erreurServeur");
            try {
                // Creation posts to the collection route; editing posts to the route built from
                // the existing id.
                String route = (existant == null)
                        ? "/api/v1/etablissement/hospitalisations"
                        : ExternalRouteEtab.hospitalisationModifier(existant.getId());
                JSONObject resp = NetworkApi.httpPost(body, route);
                // Any status below 400 counts as success. Otherwise the server message is shown if
                // present, else the generic server error; a null response keeps the generic server
                // error.
                if (resp != null && resp.optInt("http_status") < 400) ok = true;
                else if (resp != null) msg = resp.optString("message", msg);
            } catch (Exception e) {
                msg = I18n.t("commun.erreurReseau");
            }
            // Copied into final locals because the lambda can only capture effectively final
            // variables.
            final boolean okFinal = ok;
            final String msgFinal = msg;
            Platform.runLater(() -> {
                btnValider.setDisable(false);
                if (okFinal) {
                    if (onRetour != null) onRetour.run();
                } else {
                    Ui.erreur(msgFinal);
                }
            });
        }).start();
    }

    /**
     * Whole amounts print without a decimal part, so 4500.0 gives 4500, while 4500.5 stays 4500.5.
     */
    private static String montant(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
