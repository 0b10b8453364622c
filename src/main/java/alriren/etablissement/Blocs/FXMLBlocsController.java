/*
 * Lists the establishment's blocs in a paged table with a text search, using the same load
 * pattern: charger fetches on a worker thread, and the JavaFX thread applies the result only if no
 * newer load has started. recherche holds the last submitted search so paging keeps it, and
 * pageCourante returns to 1 whenever the search changes. Adding and editing share one single-field
 * dialog whose result chooses the POST route. Saves and deletions both reload the list after the
 * request.
 */
package alriren.etablissement.Blocs;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleBloc;
import alriren.Routage.ExternalRouteEtab;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Écran « Blocs » de l'établissement.
 *
 * Liste paginée (GET /api/v1/etablissement/blocs) avec recherche ; ajout (POST
 * /api/v1/etablissement/add-bloc) et modification dans une modale ;
 * suppression.
 */
public class FXMLBlocsController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private TextField champRecherche;
    @FXML private Button btnRechercher;

    @FXML private TableView<ModeleBloc> tableBlocs;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    private int pageCourante = 1;
    private int dernierePage = 1;
    /**
     * Last submitted search text, trimmed; empty means no search parameter. It is kept apart from
     * the field, so paging ignores text typed but not yet submitted.
     */
    private String recherche = "";
    /**
     * Load counter; a result is applied only while its number is still the latest.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("blocsEtab.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        champRecherche.setPromptText(I18n.t("commun.rechercher"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        TableColumn<ModeleBloc, String> colDesignation = new TableColumn<>(I18n.t("servicesEtab.designation"));
        colDesignation.setCellValueFactory(cd ->
                new SimpleStringProperty(cd.getValue().getDesignation()));
        colDesignation.setPrefWidth(400);

        TableColumn<ModeleBloc, ModeleBloc> colActions = new TableColumn<>(I18n.t("commun.actions"));
        // The row model is passed through as the cell value so the buttons can act on it.
        colActions.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(col -> new TableCell<ModeleBloc, ModeleBloc>() {
            @Override
            protected void updateItem(ModeleBloc bloc, boolean vide) {
                super.updateItem(bloc, vide);
                // Reused cells clear their graphic when empty so that stale buttons do not remain.
                if (vide || bloc == null) { setGraphic(null); return; }
                Button btnEdit = Ui.boutonModifier(() -> ouvrirFormulaire(bloc));
                Button btnSup = Ui.boutonSupprimer(() -> supprimer(bloc));
                setGraphic(Ui.groupeActions(btnEdit, btnSup));
            }
        });

        tableBlocs.getColumns().add(colDesignation);
        tableBlocs.getColumns().add(colActions);
        tableBlocs.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableBlocs.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void charger() {
        // Takes the next load number on the FX thread, before the worker starts.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // Example: page 1 searching "bloc A" requests ?page=1&search=bloc+A; an empty
                // search sends only the page.
                String url = "/api/v1/etablissement/blocs?page=" + pageCourante
                        + (recherche.isEmpty() ? "" : "&search=" + encoder(recherche));
                JSONObject retour = NetworkApi.httpGet(url);
                // With no response object nothing changes on screen.
                if (retour == null) return;
                // Any status other than 200 shows the server's message, or a generic server error.
                if (retour.optInt("http_status") != 200) {
                    String message = retour.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                JSONArray data = retour.optJSONArray("data");
                List<ModeleBloc> blocs = new ArrayList<>();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        blocs.add(ModeleBloc.fromJson(data.optJSONObject(i)));
                    }
                }
                JSONObject meta = retour.optJSONObject("meta");
                // A missing meta object gives a single page.
                int lastPage = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    if (numero != dernierChargement) return;
                    // Stale results are discarded, and a page past the reported end is lowered and
                    // reloaded, for example after deleting the only row on the last page.
                    if (pageCourante > lastPage) { pageCourante = lastPage; charger(); return; }
                    dernierePage = lastPage;
                    tableBlocs.setItems(FXCollections.observableArrayList(blocs));
                    // Asks the table to redraw its visible cells from the new items.
                    tableBlocs.refresh();
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                Platform.runLater(() ->
                        Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void rechercher() {
        // A null field counts as empty, and trimming means blank input clears the search.
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        // A new search restarts at page 1.
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() {
        // Guards keep pageCourante within 1..dernierePage.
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
        ouvrirFormulaire(null);
    }

    private void ouvrirFormulaire(ModeleBloc bloc) {
        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(10);
        form.setPadding(new Insets(10));
        // Prefilled with the current designation when editing and empty when adding.
        TextField designation = new TextField(bloc == null ? "" : bloc.getDesignation());
        form.add(new Label(I18n.t("servicesEtab.designation")), 0, 0);
        form.add(designation, 1, 0);

        Dialog<ButtonType> dlg = Ui.formulaire(bloc == null ? I18n.t("blocsEtab.ajouterTitre")
                : I18n.t("blocsEtab.modifierTitre"), form);
        // Anything but OK, including closing the dialog without a button, cancels without sending
        // a request.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        String libelle = designation.getText().trim();
        // A blank designation is rejected locally, before any request.
        if (libelle.isEmpty()) {
            Ui.erreur(I18n.t("blocsEtab.saisieInvalide"));
            return;
        }
        // Add and edit send the same body; only the route differs.
        JSONObject body = Json.put(new JSONObject(), "designation", libelle);
        new Thread(() -> {
            try {
                // A null bloc posts to the add route; otherwise the route comes from blocModifier
                // with the bloc's id.
                JSONObject retour = NetworkApi.httpPost(body, bloc == null
                        ? "/api/v1/etablissement/add-bloc"
                        : ExternalRouteEtab.blocModifier(bloc.getId()));
                // Only statuses of 400 or more are reported; a null response shows nothing.
                if (retour != null && retour.optInt("http_status") >= 400) {
                    String message = retour.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() ->
                        Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads after every attempt so the table shows the server's current list.
            Platform.runLater(this::charger);
        }).start();
    }

    private void supprimer(ModeleBloc bloc) {
        // Nothing is sent unless the user confirms a prompt that names the bloc.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + bloc.getDesignation())) return;
        new Thread(() -> {
            try {
                // Deletion is a POST with an empty body to the route built from the bloc's id.
                JSONObject retour = NetworkApi.httpPost(new JSONObject(),
                        ExternalRouteEtab.blocSupprimer(bloc.getId()));
                if (retour != null && retour.optInt("http_status") >= 400) {
                    String message = retour.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() ->
                        Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads after every attempt, whether it succeeded or failed.
            Platform.runLater(this::charger);
        }).start();
    }

    /**
     * Percent-encodes the search for the query string as UTF-8, turning spaces into "+"; the
     * fallback returns the text unchanged, although every Java runtime supports UTF-8.
     */
    private static String encoder(String valeur) {
        try {
            return URLEncoder.encode(valeur, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return valeur;
        }
    }
}
