/*
 * Fetches unpaid consultations from the server one page at a time on a background thread and shows
 * them in a table, along with a total for the page, previous/next buttons and a collect button on
 * each row. Every load, whether from initialization, paging or after a collect request, runs
 * through charger. Each load is numbered so that only the most recent response updates the UI.
 * Collecting asks for confirmation, posts a payment request for that consultation and then reloads
 * the current page whatever the outcome.
 */
package alriren.Consultations;

import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleConsultation;
import alriren.Routage.ExternalRoute;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.json.JSONObject;

/**
 * Table paginee des consultations non encaissees. Le total affiche
 * porte sur la page courante et est calcule cote client.
 */
public class FXMLConsultationsImpayeesController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Label lblTotalDu;
    @FXML private TableView<ModeleConsultation> tableImpayees;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * One-based page index sent to the server; the paging handlers and charger's UI callback both
     * read and change it.
     */
    private int pageCourante = 1;
    private int dernierePage = 1;
    /**
     * Sequence number of the latest load request, used to ignore responses that arrive after a
     * newer request was started.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("impayees.sousTitre"));
        construireColonnes();
        charger();
    }

    @SuppressWarnings("unchecked")
    private void construireColonnes() {
        tableImpayees.getColumns().add(colonne(I18n.t("consultations.date"), 120, "date"));
        tableImpayees.getColumns().add(colonne(I18n.t("consultations.heure"), 80, "heure"));
        tableImpayees.getColumns().add(colonne(I18n.t("consultations.patient"), 180, "patientNomComplet"));
        tableImpayees.getColumns().add(colonne(I18n.t("consultations.motif"), 200, "motif"));

        // The cell value is the whole row object rather than a single property, so the cell can
        // format the price itself.
        TableColumn<ModeleConsultation, ModeleConsultation> colPrix = new TableColumn<>(I18n.t("consultations.prix"));
        colPrix.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        colPrix.setPrefWidth(110);
        colPrix.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleConsultation c, boolean empty) {
                super.updateItem(c, empty);
                setText(empty || c == null ? null : montant(c.getPrix()) + " DZD");
            }
        });

        TableColumn<ModeleConsultation, ModeleConsultation> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        colActions.setPrefWidth(80);
        colActions.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleConsultation c, boolean empty) {
                super.updateItem(c, empty);
                if (empty || c == null) {
                    setGraphic(null);
                    return;
                }
                // A new button is built on each update so the action is bound to the consultation
                // currently shown in this recycled cell.
                setGraphic(Ui.boutonEncaisser(() -> encaisser(c)));
            }
        });

        tableImpayees.getColumns().add(colPrix);
        tableImpayees.getColumns().add(colActions);
        tableImpayees.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableImpayees.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private TableColumn<ModeleConsultation, String> colonne(String
            titre, double largeur, String propriete) {
        TableColumn<ModeleConsultation, String> column = new TableColumn<>(titre);
        // PropertyValueFactory finds the value by name, so for example "patientNomComplet" must
        // match a getter or property on ModeleConsultation or the cell stays empty.
        column.setCellValueFactory(new PropertyValueFactory<>(propriete));
        column.setPrefWidth(largeur);
        return column;
    }

    private void charger() {
        // The pre-increment gives each call a distinct number, captured before the thread starts.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                JSONObject r = NetworkApi.httpGet("/api/v1/medecin/consultations-impayees?page=" + pageCourante);
                // A null response ends the load without a message or any change to the table.
                if (r == null) return;
                if (r.optInt("http_status") != 200) {
                    String message = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }

                List<ModeleConsultation> liste = FXMLConsultationsController.extraire(r);
                // The sum covers only the rows of this page; for example, prices 1500 and 2000
                // show a total of 3500.
                double total = 0;
                for (ModeleConsultation c : liste) {
                    total += c.getPrix();
                }
                final double totalDu = total;
                JSONObject meta = r.optJSONObject("meta");
                // Without meta, the result is treated as a single page.
                int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    // A response that belongs to an older request is dropped here, on the FX
                    // thread, where dernierChargement is safe to compare.
                    if (numero != dernierChargement) return;
                    // If the page shrank, for example page 3 was shown and after a payment the
                    // server reports last_page 2, the index is clamped to 2 and the page is loaded
                    // again instead of showing an empty page.
                    if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                    dernierePage = derniere;
                    tableImpayees.setItems(FXCollections.observableArrayList(liste));
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    lblTotalDu.setText(I18n.t("impayees.totalPage") + " : " + montant(totalDu) + " DZD");
                    // Buttons are re-enabled or disabled after each load, so paging past either
                    // end is blocked in the UI as well as in the handlers.
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    private void encaisser(ModeleConsultation c) {
        if (!Ui.confirmer(I18n.t("impayees.confirmerEncaissement") + "\n" + c.getPatientNomComplet() + " — " + montant(c.getPrix()) + " DZD")) {
            return;
        }

        new Thread(() -> {
            try {
                // The request body is an empty JSON object; the consultation is identified only by
                // the route.
                JSONObject r = NetworkApi.httpPost(new JSONObject(), ExternalRoute.consultationPayer(c.getId()));
                if (r != null && r.optInt("http_status") >= 400) {
                    String message = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // rafraichit la liste dans tous les cas, succes ou erreur
            Platform.runLater(this::charger);
        }).start();
    }

    @FXML
    private void pagePrecedente() {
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

    private static String montant(double v) {
        // Whole amounts drop the decimal part: 1500.0 is shown as "1500", while 1500.5 stays
        // "1500.5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
