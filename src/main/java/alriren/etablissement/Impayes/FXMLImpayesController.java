/*
 * Shows an establishment's unpaid amounts grouped by patient, loaded with one GET request on a
 * background thread. initialize sets the subtitle, builds the columns, then calls charger, which
 * returns at once because the request, parsing and summing run on a new thread. Rows and the grand
 * total are handed back to the FX thread with Platform.runLater. Each row's view button opens a
 * dialog that lists the row's items per category from its JSON arrays. Every amount shown, in
 * cells, total label and dialog, goes through montant and gets a " DZD" suffix.
 */
package alriren.etablissement.Impayes;

import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleImpayePatient;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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
 * An establishment's unpaid bills, grouped by patient.
 * <p>
 * Each row shows what is still owed, broken down per source service
 * (consultations / surgeries / hospitalisations / investigations) and as a
 * grand total.
 * </p>
 */
public class FXMLImpayesController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Label lblTotalGeneral;
    @FXML private TableView<ModeleImpayePatient> tableImpayes;

    /** Picks one montant column out of a {@link ModeleImpayePatient}. */
    private interface Extracteur {
        double valeur(ModeleImpayePatient patient);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("impayesEtab.sousTitre"));
        // Columns are built before loading starts, and charger returns immediately, so initialize
        // never waits on the network.
        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        TableColumn<ModeleImpayePatient, String> colPatient = new TableColumn<>(I18n.t("impayesEtab.patient"));
        colPatient.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getPatientNomComplet()));
        colPatient.setPrefWidth(180);

        TableColumn<ModeleImpayePatient, String> colTel = new TableColumn<>(I18n.t("impayesEtab.telephone"));
        colTel.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getPatientTelephone()));
        colTel.setPrefWidth(120);

        tableImpayes.getColumns().add(colPatient);
        tableImpayes.getColumns().add(colTel);
        // The five amount columns differ only in title and in the getter passed as the Extracteur
        // that colMontant applies to each row.
        tableImpayes.getColumns().add(colMontant(I18n.t("impayesEtab.consultations"), ModeleImpayePatient::getTotalConsultations));
        tableImpayes.getColumns().add(colMontant(I18n.t("impayesEtab.operations"), ModeleImpayePatient::getTotalOperations));
        tableImpayes.getColumns().add(colMontant(I18n.t("impayesEtab.hospitalisations"), ModeleImpayePatient::getTotalHospitalisations));
        tableImpayes.getColumns().add(colMontant(I18n.t("impayesEtab.prestations"), ModeleImpayePatient::getTotalPrestations));
        tableImpayes.getColumns().add(colMontant(I18n.t("impayesEtab.global"), ModeleImpayePatient::getTotalGlobal));

        TableColumn<ModeleImpayePatient, ModeleImpayePatient> colActions = new TableColumn<>(I18n.t("commun.actions"));
        // The cell value is the whole row object, so the cell can hand it to ouvrirDetail.
        colActions.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        colActions.setPrefWidth(70);
        colActions.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleImpayePatient item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the table scrolls, so an empty or null cell must drop its
                // graphic or it would keep a previous row's button.
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                setGraphic(Ui.groupeActions(
                    Ui.boutonVoir(I18n.t("consultationsEtab.voirDetail"), () -> ouvrirDetail(item))));
            }
        });
        tableImpayes.getColumns().add(colActions);
        // The columns are stretched to fill the table's width, with the preferred widths as
        // starting sizes.
        tableImpayes.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableImpayes.setPlaceholder(new Label(I18n.t("impayesEtab.aucun")));
    }

    private TableColumn<ModeleImpayePatient, ModeleImpayePatient> colMontant(String titre, Extracteur extracteur) {
        TableColumn<ModeleImpayePatient, ModeleImpayePatient> col = new TableColumn<>(titre);
        // As with the actions column, the value is the row itself, and the extractor picks the
        // amount only when the cell is drawn.
        col.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        col.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleImpayePatient item, boolean empty) {
                super.updateItem(item, empty);
                // For example, a consultations total of 1500.0 shows as "1500 DZD", and 12.5 shows
                // as "12.5 DZD".
                setText(empty || item == null ? null : montant(extracteur.valeur(item)) + " DZD");
            }
        });
        return col;
    }

    private void charger() {
        new Thread(() -> {
            try {
                JSONObject resultat = NetworkApi.httpGet("/api/v1/etablissement/impayes/groupes-par-patient");
                // A null result or a status other than 200 ends the thread silently: no error
                // dialog, the table keeps its placeholder and the total label is left unchanged.
                if (resultat == null || resultat.optInt("http_status") != 200) return;
                JSONArray data = resultat.optJSONArray("data");
                List<ModeleImpayePatient> liste = new ArrayList<>();
                double total = 0;
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        ModeleImpayePatient m = ModeleImpayePatient.fromJson(data.optJSONObject(i));
                        liste.add(m);
                        // This running sum of per-patient global totals is only used when the
                        // response carries no usable server total.
                        total += m.getTotalGlobal();
                    }
                }
                // The server's totals.global wins when present. If "totals" or its "global" key is
                // missing, the local sum is used, so rows of 1000 and 250.5 give 1250.5.
                final double totalGeneral = resultat.optJSONObject("totals") != null
                    ? resultat.optJSONObject("totals").optDouble("global", total) : total;
                // Table items and the label may only be changed on the FX application thread,
                // hence runLater from the worker.
                Platform.runLater(() -> {
                    tableImpayes.setItems(FXCollections.observableArrayList(liste));
                    lblTotalGeneral.setText(I18n.t("impayesEtab.totalGeneral") + " : " + montant(totalGeneral) + " DZD");
                });
            } catch (Exception e) {
                // Any exception in the worker, including one thrown while parsing a row, ends up
                // here as the generic network error.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    private void ouvrirDetail(ModeleImpayePatient p) {
        VBox contenu = new VBox(12);
        contenu.setPadding(new Insets(6));
        contenu.setMaxWidth(560);
        // Each category keeps its items under different keys: hospitalisations are labelled by
        // entry date, and prestations by designation with prix_total as amount. The sections
        // appear in this order, not in the table's column order.
        ajouterCategorie(contenu, I18n.t("impayesEtab.operations"), p.getOperations(), "date", "prix");
        ajouterCategorie(contenu, I18n.t("impayesEtab.consultations"), p.getConsultations(), "date", "prix");
        ajouterCategorie(contenu, I18n.t("impayesEtab.hospitalisations"), p.getHospitalisations(), "date_entree", "prix");
        ajouterCategorie(contenu, I18n.t("impayesEtab.prestations"), p.getPrestations(), "designation", "prix_total");

        ScrollPane scroll = new ScrollPane(contenu);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(440);
        scroll.setStyle("-fx-background-color: transparent;");

        // The title template's "{0}" placeholder is replaced with the patient's full name.
        Dialog<?> dlg = Ui.formulaire(
            I18n.t("impayesEtab.detailTitre").replace("{0}", p.getPatientNomComplet()), scroll);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dlg.getDialogPane().setMinWidth(600);
        // lookupButton can return null, so the label is only translated when the close button is
        // found.
        Button btnFermer = (Button) dlg.getDialogPane().lookupButton(ButtonType.CLOSE);
        if (btnFermer != null) btnFermer.setText(I18n.t("commun.fermer"));
        // The caller blocks here until the dialog is closed. Nothing is saved, as the dialog is
        // read-only.
        dlg.showAndWait();
    }

    /**
     * One section listing every unpaid item of a single category. The label is
     * the item's own date / designation (the keys differ per source service);
     * the amount is read under {@code cleMontant}. A category with no item adds
     * nothing at all.
     */
    private void ajouterCategorie(VBox contenu, String titre, JSONArray items,
                                  String cleLibelle, String cleMontant) {
        if (items == null || items.length() == 0) return;
        Label h = new Label(titre);
        h.getStyleClass().add("section-titre");
        VBox box = new VBox(4, h);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Array entries that are not JSON objects are skipped rather than shown as blank
            // lines.
            if (it == null) continue;
            // The explicit isNull check makes a JSON null label show as an empty string instead of
            // any text form of null.
            String libelle = it.isNull(cleLibelle) ? "" : it.optString(cleLibelle, "");
            // The fallback applies only when the label is empty and the item has a type_operation
            // object. Otherwise the bullet line simply has no label.
            if (libelle.isEmpty() && it.optJSONObject("type_operation") != null) {
                // Item without a label — fall back to its operation type designation.
                libelle = it.optJSONObject("type_operation").optString("designation", "");
            }
            // A missing or non-numeric amount is shown as 0 rather than skipping the item.
            double prix = it.optDouble(cleMontant, 0);
            Label ligne = new Label("• " + libelle + "   —   " + montant(prix) + " DZD");
            ligne.setWrapText(true);
            box.getChildren().add(ligne);
        }
        contenu.getChildren().add(box);
    }

    private static String montant(double v) {
        // Whole values drop the trailing ".0" through a long cast, so 1500.0 gives "1500".
        // Fractional values keep Java's default double text, so 99.9 stays "99.9".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
