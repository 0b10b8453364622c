/*
 * Shows the establishment's medical assessments in a paged table, filtered by an optional start
 * and end date. charger builds the query from pageCourante and the two date pickers, fetches on a
 * worker thread, and applies the result on the JavaFX thread, where a counter drops answers from
 * superseded requests. The filter, reset and paging handlers adjust pageCourante before calling
 * charger. Row buttons open a read-only analyses dialog, open the full-page edit form, or run a
 * confirmed delete that reloads the list afterwards.
 */
package alriren.etablissement.Bilans;

import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleBilan;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Écran « Bilans médicaux » de l'établissement. Liste paginée des bilans (GET
 * {@code /api/v1/etablissement/bilans}) avec filtre de période
 * (date_debut/date_fin) ; détail en modale (analyses du bilan) ; création,
 * modification et suppression via l'écran plein page
 * {@code FXMLBilanForm.fxml}.
 */
public class FXMLBilansController implements Initializable {

    /**
     * Pattern for the date_debut and date_fin query parameters: four-digit year, two-digit month
     * and two-digit day, joined by hyphens.
     */
    private static final DateTimeFormatter FORMAT_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private Label lblDu;
    @FXML private Label lblAu;
    @FXML private DatePicker dateDebut;
    @FXML private DatePicker dateFin;
    @FXML private Button btnFiltrer;
    @FXML private Button btnReinit;

    @FXML private TableView<ModeleBilan> tableBilans;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * One-based page being shown or requested; charger reads it and lowers it to the last page the
     * server reports.
     */
    private int pageCourante = 1;
    /**
     * Last page taken from the server's meta.last_page, defaulting to 1; pageSuivante uses it to
     * stop at the end.
     */
    private int dernierePage = 1;
    /**
     * Incremented by every charger call; a response is applied only if its captured number still
     * equals this field, so an older, slower request cannot overwrite newer results.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("bilansEtab.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        lblDu.setText(I18n.t("benefices.du"));
        lblAu.setText(I18n.t("benefices.au"));
        btnFiltrer.setText(I18n.t("consultationsEtab.filtrer"));
        btnReinit.setText(I18n.t("consultationsEtab.reinitialiser"));
        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        TableColumn<ModeleBilan, String> colDate = new TableColumn<>(I18n.t("bilansEtab.date"));
        // Shows getCreatedAt exactly as returned, without parsing or reformatting.
        colDate.setCellValueFactory(cd ->
                new SimpleStringProperty(cd.getValue().getCreatedAt()));
        colDate.setPrefWidth(160);

        TableColumn<ModeleBilan, String> colPatient = new TableColumn<>(I18n.t("consultations.patient"));
        colPatient.setCellValueFactory(cd ->
                new SimpleStringProperty(cd.getValue().getPatientNomComplet()));
        colPatient.setPrefWidth(220);

        TableColumn<ModeleBilan, String> colAnalyses = new TableColumn<>(I18n.t("bilansEtab.nbAnalyses"));
        colAnalyses.setCellValueFactory(cd ->
                new SimpleStringProperty(String.valueOf(cd.getValue().getNbAnalyses())));
        colAnalyses.setPrefWidth(100);

        TableColumn<ModeleBilan, ModeleBilan> colActions = new TableColumn<>(I18n.t("commun.actions"));
        // The cell value is the row's model itself, so the action cell can hand it to the button
        // callbacks.
        colActions.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        colActions.setPrefWidth(150);
        colActions.setCellFactory(col -> new TableCell<ModeleBilan, ModeleBilan>() {
            @Override
            protected void updateItem(ModeleBilan bilan, boolean vide) {
                super.updateItem(bilan, vide);
                // The table reuses cells, so clearing the graphic for empty or null rows stops a
                // previous row's buttons from lingering on blank lines.
                if (vide || bilan == null) { setGraphic(null); return; }
                // Buttons are rebuilt on every update so their callbacks capture the bilan
                // currently in this cell.
                Button btnVoir = Ui.boutonVoir(I18n.t("consultationsEtab.voirDetail"), () -> ouvrirDetail(bilan));
                Button btnEdit = Ui.boutonModifier(() -> ouvrirFormulaire(bilan));
                Button btnSup = Ui.boutonSupprimer(() -> supprimer(bilan));
                setGraphic(Ui.groupeActions(btnVoir, btnEdit, btnSup));
            }
        });

        tableBilans.getColumns().add(colDate);
        tableBilans.getColumns().add(colPatient);
        tableBilans.getColumns().add(colAnalyses);
        tableBilans.getColumns().add(colActions);
        tableBilans.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableBilans.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void charger() {
        // Claims the next load number on the FX thread before the worker starts; the runLater
        // block below compares it again.
        int numero = ++dernierChargement;
        // Picker values are read here on the FX thread and captured by the worker, which never
        // touches the controls.
        LocalDate debut = dateDebut.getValue();
        LocalDate fin = dateFin.getValue();
        new Thread(() -> {
            try {
                // Example: page 2 with only a start date gives ?page=2&date_debut=… and no
                // date_fin parameter.
                String url = "/api/v1/etablissement/bilans?page=" + pageCourante;
                if (debut != null) url += "&date_debut=" + debut.format(FORMAT_ISO);
                if (fin != null) url += "&date_fin=" + fin.format(FORMAT_ISO);
                JSONObject retour = NetworkApi.httpGet(url);
                // With no response object nothing is shown and the table keeps its previous rows.
                if (retour == null) return;
                // Any status other than 200 counts as failure; the server's message is shown when
                // present, otherwise a generic server error.
                if (retour.optInt("http_status") != 200) {
                    String message = retour.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                JSONArray data = retour.optJSONArray("data");
                List<ModeleBilan> bilans = new ArrayList<>();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        // Each entry is converted by ModeleBilan.fromJson; optJSONObject yields
                        // null for entries that are not objects.
                        bilans.add(ModeleBilan.fromJson(data.optJSONObject(i)));
                    }
                }
                JSONObject meta = retour.optJSONObject("meta");
                // A missing meta object or last_page field means a single page.
                int lastPage = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    // A newer charger call has started since this one, so this result is
                    // discarded.
                    if (numero != dernierChargement) return;
                    // If the requested page no longer exists, for example page 3 after deletions
                    // leave last_page at 2, the page is lowered and reloaded rather than showing
                    // an empty table.
                    if (pageCourante > lastPage) { pageCourante = lastPage; charger(); return; }
                    dernierePage = lastPage;
                    tableBilans.setItems(FXCollections.observableArrayList(bilans));
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    // Buttons follow the bounds; for example, page 1 of 1 disables both.
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                // Any exception while building the URL, calling the server or parsing the result
                // is reported as a network error.
                Platform.runLater(() ->
                        Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void filtrer() {
        // A new filter restarts at page 1, since the current page may not exist in the filtered
        // results.
        pageCourante = 1;
        charger();
    }

    @FXML
    private void reinitialiser() {
        // Clearing both pickers drops both date parameters from the next request.
        dateDebut.setValue(null);
        dateFin.setValue(null);
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() {
        // Guards keep pageCourante within 1..dernierePage even if the button fires while already
        // at a bound.
        if (pageCourante > 1) {
            pageCourante--;
            charger();
        }
    }

    @FXML
    private void pageSuivante() {
        if (pageCourante < dernierePage) {
            pageCourante++;
            charger();
        }
    }

    @FXML
    private void ajouter() {
        // A null bilan opens the form in creation mode and selects the add title.
        ouvrirFormulaire(null);
    }

    /** Ouvre le formulaire plein-page (création ou modification). */
    private void ouvrirFormulaire(ModeleBilan bilan) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLBilanForm.fxml"));
            Parent frm = loader.load();
            FXMLBilanFormController ctrl = loader.getController();
            // Returns to this list by navigating through its menu key; the same callback goes to
            // the form controller and to the full-page display.
            final Runnable retour = () -> FXMLInitialController.instance.naviguerParCle("menuEtab.bilans");
            // The form receives its bilan and return callback before it is displayed.
            ctrl.init(bilan, retour);
            String titre = bilan == null
                    ? I18n.t("bilansEtab.ajouterTitre") : I18n.t("bilansEtab.modifierTitre");
            FXMLInitialController.instance.afficherEcranPleinPage(frm, titre, retour);
        } catch (Exception e) {
            System.err.println("Erreur ouverture formulaire bilan : " + e);
            e.printStackTrace();
            Ui.erreur(I18n.t("commun.erreurOuverture"));
        }
    }

    private void ouvrirDetail(ModeleBilan bilan) {
        VBox contenu = new VBox(10);
        contenu.setPadding(new Insets(6));
        contenu.setMaxWidth(520);

        Label patient = new Label(I18n.t("consultations.patient") + " : " + bilan.getPatientNomComplet());
        patient.getStyleClass().add("section-titre");
        contenu.getChildren().add(patient);

        // If the raw analyses array is null, only the patient line appears.
        JSONArray analyses = bilan.getAnalysesBrutes();
        if (analyses != null) {
            for (int i = 0; i < analyses.length(); i++) {
                JSONObject analyse = analyses.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (analyse == null) continue;
                String borne = "";
                // A range is shown only for non-binary analyses that have a min or a max. For
                // example, min 3.5 and max 5 append "  (3.5 - 5)", and a null max leaves the right
                // side empty.
                if (!"binaire".equals(analyse.optString("mode_valeur"))
                        && (!analyse.isNull("min") || !analyse.isNull("max"))) {
                    borne = "  (" + analyse.optString("min", "") + " - " + analyse.optString("max", "") + ")";
                }
                Label lblAnalyse = new Label(analyse.optString("designation", "")
                        + " : " + analyse.optString("resultat", "") + borne);
                lblAnalyse.setWrapText(true);
                contenu.getChildren().add(lblAnalyse);
            }
        }

        ScrollPane scroll = new ScrollPane(contenu);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(400);
        scroll.setStyle("-fx-background-color: transparent;");

        Dialog<ButtonType> dlg = Ui.formulaire(I18n.t("bilansEtab.detailTitre"), scroll);
        // Replaces the helper dialog's buttons with a single Close button, so the dialog only
        // displays data.
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dlg.getDialogPane().setMinWidth(560);
        Button btnClose = (Button) dlg.getDialogPane().lookupButton(ButtonType.CLOSE);
        // The Close text is localised; the null check covers a pane that lacks that button.
        if (btnClose != null) btnClose.setText(I18n.t("commun.fermer"));
        dlg.showAndWait();
    }

    private void supprimer(ModeleBilan bilan) {
        // Nothing is sent unless the user confirms a prompt that names the patient.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + bilan.getPatientNomComplet())) return;
        new Thread(() -> {
            try {
                // Deletion is a POST with an empty body to the route built from the bilan's id.
                JSONObject retour = NetworkApi.httpPost(new JSONObject(),
                        ExternalRouteEtab.bilanSupprimer(bilan.getId()));
                // Only statuses of 400 or more count as errors here; a null response shows
                // nothing.
                if (retour != null && retour.optInt("http_status") >= 400) {
                    String message = retour.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() ->
                        Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The list reloads after every attempt, success or failure, and runLater keeps charger
            // on the FX thread where it reads the pickers.
            Platform.runLater(this::charger);
        }).start();
    }
}
