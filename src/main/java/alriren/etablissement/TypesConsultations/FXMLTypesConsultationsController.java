/*
 * Shows consultation types in a paged table with formatted fee and duration columns, and edits
 * them through a dialog built in code. Whether the session is an establishment picks between two
 * sets of server routes for listing, creating, modifying and deleting. Loads run on a background
 * thread and are applied on the JavaFX thread only if no newer load has started, with the page
 * pulled back when the server reports fewer pages. Each save or delete posts to the server and
 * then reloads the current page.
 */
package alriren.etablissement.TypesConsultations;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleTypeConsultation;
import alriren.Models.Session;
import alriren.Routage.ExternalRoute;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Écran Types de consultation de l'établissement.
 * Table : Désignation | Description | Tarif (DZD) | Durée (min).
 */
public class FXMLTypesConsultationsController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private TableView<ModeleTypeConsultation> tableTypes;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * Current page, starting at 1, moved by the paging buttons and clamped to the server's last
     * page.
     */
    private int pageCourante = 1;
    /**
     * Last page from the latest applied reply; it bounds pageSuivante and the next button.
     */
    private int dernierePage = 1;
    /**
     * Bumped by every charger call; only the reply whose number still matches is applied, so a
     * slow earlier request cannot overwrite a newer page.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("typesConsultations.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        TableColumn<ModeleTypeConsultation, String> colDes = new TableColumn<>(I18n.t("typesConsultations.designation"));
        // PropertyValueFactory looks up the model property by this name at run time, so the string
        // must match an accessor on the model.
        colDes.setCellValueFactory(new PropertyValueFactory<>("designation"));
        colDes.setPrefWidth(220);

        TableColumn<ModeleTypeConsultation, String> colDesc = new TableColumn<>(I18n.t("typesConsultations.description"));
        colDesc.setCellValueFactory(new PropertyValueFactory<>("description"));
        colDesc.setPrefWidth(280);

        TableColumn<ModeleTypeConsultation, ModeleTypeConsultation> colTarif = new TableColumn<>(I18n.t("typesConsultations.tarif"));
        // Fee and duration columns carry the whole row and format it in their cell factories
        // instead of showing a raw number.
        colTarif.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue()));
        colTarif.setPrefWidth(120);
        colTarif.setCellFactory(col -> new TableCell<ModeleTypeConsultation, ModeleTypeConsultation>() {
            @Override
            protected void updateItem(ModeleTypeConsultation item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells clear their text when empty; a fee of 2000.0 is shown as "2000
                // DZD".
                setText((empty || item == null) ? null : formaterMontant(item.getTarif()) + " DZD");
            }
        });

        TableColumn<ModeleTypeConsultation, ModeleTypeConsultation> colDuree = new TableColumn<>(I18n.t("typesConsultations.duree"));
        colDuree.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue()));
        colDuree.setPrefWidth(110);
        colDuree.setCellFactory(col -> new TableCell<ModeleTypeConsultation, ModeleTypeConsultation>() {
            @Override
            protected void updateItem(ModeleTypeConsultation item, boolean empty) {
                super.updateItem(item, empty);
                // The duration is shown as stored with a minutes suffix, e.g. 30 gives "30 min".
                setText((empty || item == null) ? null : item.getDureeEstimee() + " min");
            }
        });

        TableColumn<ModeleTypeConsultation, ModeleTypeConsultation> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(col -> new TableCell<ModeleTypeConsultation, ModeleTypeConsultation>() {
            @Override
            protected void updateItem(ModeleTypeConsultation item, boolean empty) {
                super.updateItem(item, empty);
                // An empty cell must drop its buttons, since cells are reused for other rows while
                // scrolling.
                if (empty || item == null) { setGraphic(null); return; }
                setGraphic(Ui.groupeActions(
                        Ui.boutonModifier(() -> ouvrirFormulaire(item)),
                        Ui.boutonSupprimer(() -> supprimer(item))
                ));
            }
        });

        tableTypes.getColumns().add(colDes);
        tableTypes.getColumns().add(colDesc);
        tableTypes.getColumns().add(colTarif);
        tableTypes.getColumns().add(colDuree);
        tableTypes.getColumns().add(colActions);
        // Columns are resized to fill the table width, so no horizontal scrollbar appears.
        tableTypes.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableTypes.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void charger() {
        // The number is taken on the JavaFX thread before the request starts, so the reply can be
        // compared with any newer call.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // The list route depends on the session type, and the page is passed in the query
                // string.
                JSONObject reponse = NetworkApi.httpGet((Session.estEtablissement()
                        ? "/api/v1/etablissement/types-consultation" : ExternalRoute.typesConsultation) + "?page=" + pageCourante);
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONArray tableau = reponse.optJSONArray("data");
                    List<ModeleTypeConsultation> liste = new ArrayList<>();
                    if (tableau != null) {
                        for (int i = 0; i < tableau.length(); i++) liste.add(ModeleTypeConsultation.fromJson(tableau.optJSONObject(i)));
                    }
                    JSONObject meta = reponse.optJSONObject("meta");
                    // Without meta or last_page the list counts as a single page.
                    int derniere = meta != null ? meta.optInt("last_page", 1) : 1;

                    Platform.runLater(() -> {
                        // A newer charger call started meanwhile, so this reply is dropped.
                        if (numero != dernierChargement) return;
                        // The page no longer exists, e.g. on page 2 after deleting its last entry
                        // the server reports last_page 1: the page becomes 1 and is fetched again.
                        if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                        dernierePage = derniere;
                        tableTypes.setItems(FXCollections.observableArrayList(liste));
                        // Makes visible cells run updateItem again, so the formatted fee and
                        // duration cells are redrawn from the new rows.
                        tableTypes.refresh();
                        lblPage.setText(pageCourante + " / " + dernierePage);
                        btnPrecedent.setDisable(pageCourante <= 1);
                        btnSuivant.setDisable(pageCourante >= dernierePage);
                    });
                } else if (reponse != null) {
                    // A non-200 reply shows the server's message or a generic error; a null reply
                    // shows nothing.
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * Each handler checks the page range first, so clicks at either end do nothing.
     */
    @FXML private void pagePrecedente() { if (pageCourante > 1) { pageCourante--; charger(); } }
    @FXML private void pageSuivante() { if (pageCourante < dernierePage) { pageCourante++; charger(); } }

    /**
     * A null type makes the dialog create a new entry instead of editing one.
     */
    @FXML private void ajouter() { ouvrirFormulaire(null); }

    private void ouvrirFormulaire(ModeleTypeConsultation type) {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));

        // A null type gives empty fields; otherwise the fields start from the current values, with
        // numbers turned into text.
        TextField txtDes = new TextField(type == null ? "" : type.getDesignation());
        TextArea txtDesc = new TextArea(type == null ? "" : type.getDescription());
        txtDesc.setPrefRowCount(3);
        TextField txtTarif = new TextField(type == null ? "" : String.valueOf(type.getTarif()));
        TextField txtDuree = new TextField(type == null ? "" : String.valueOf(type.getDureeEstimee()));

        grille.add(new Label(I18n.t("typesConsultations.designation")), 0, 0);
        grille.add(txtDes, 1, 0);
        grille.add(new Label(I18n.t("typesConsultations.description")), 0, 1);
        grille.add(txtDesc, 1, 1);
        grille.add(new Label(I18n.t("typesConsultations.tarif") + " (DZD)"), 0, 2);
        grille.add(txtTarif, 1, 2);
        grille.add(new Label(I18n.t("typesConsultations.duree") + " (min)"), 0, 3);
        grille.add(txtDuree, 1, 3);

        Dialog<ButtonType> dlg = Ui.formulaire(
                (type == null) ? I18n.t("typesConsultations.ajouterTitre") : I18n.t("typesConsultations.modifierTitre"),
                grille);
        // showAndWait blocks until the dialog closes; any way of closing other than OK discards
        // the input.
        Optional<ButtonType> res = dlg.showAndWait();
        if (res.isEmpty() || res.get() != ButtonType.OK) return;

        String des = txtDes.getText().trim();
        double tarif;
        int duree;
        try {
            // Both numbers are parsed before any range check; an empty field or text such as
            // "12,5" fails to parse and shows the invalid-input message.
            tarif = Double.parseDouble(txtTarif.getText().trim());
            duree = Integer.parseInt(txtDuree.getText().trim());
        } catch (NumberFormatException e) {
            Ui.erreur(I18n.t("typesConsultations.saisieInvalide"));
            return;
        }
        // A name is required, the fee may be zero but not negative, and the duration must be at
        // least 1: fee 0 with 15 minutes passes, while 0 minutes fails.
        if (des.isEmpty() || tarif < 0 || duree <= 0) {
            Ui.erreur(I18n.t("typesConsultations.saisieInvalide"));
            return;
        }

        // The body is built on the JavaFX thread from the dialog fields before the request thread
        // starts.
        JSONObject body = new JSONObject();
        Json.put(body, "designation", des);
        Json.put(body, "description", txtDesc.getText().trim());
        Json.put(body, "tarif", tarif);
        Json.put(body, "duree_estimee", duree);

        new Thread(() -> {
            try {
                boolean etab = Session.estEtablissement();
                // A null type posts to the list route to create; otherwise it posts to a modify
                // route built from the id, each in its establishment or general form.
                String route = (type == null)
                        ? (etab ? "/api/v1/etablissement/types-consultation" : ExternalRoute.typesConsultation)
                        : etab ? ExternalRouteEtab.typeConsultationModifier(type.getId()) : ExternalRoute.typeConsultationModifier(type.getId());
                JSONObject reponse = NetworkApi.httpPost(body, route);
                // Only statuses of 400 and above count as failures; a null reply is silent.
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String msg = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload runs whether the save succeeded or failed, so the table shows what the
            // server holds.
            Platform.runLater(this::charger);
        }).start();
    }

    private void supprimer(ModeleTypeConsultation t) {
        // Confirmation runs on the JavaFX thread before any request; cancelling sends nothing.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + t.getDesignation())) return;
        new Thread(() -> {
            try {
                // Deletion is an empty-body POST to a route built from the id, chosen by session
                // type.
                JSONObject reponse = NetworkApi.httpPost(new JSONObject(), Session.estEtablissement()
                        ? ExternalRouteEtab.typeConsultationSupprimer(t.getId()) : ExternalRoute.typeConsultationSupprimer(t.getId()));
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String msg = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload runs after success and failure alike.
            Platform.runLater(this::charger);
        }).start();
    }

    // Montant entier affiché sans décimales
    private static String formaterMontant(double montant) {
        // A whole amount is cast to long to drop the ".0": 1500.0 gives "1500", while 1500.5 stays
        // "1500.5".
        if (montant == Math.floor(montant)) return String.valueOf((long) montant);
        return String.valueOf(montant);
    }
}
