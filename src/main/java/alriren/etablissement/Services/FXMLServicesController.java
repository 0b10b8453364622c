/*
 * Shows the establishment's services in a paged table and lets the user add, edit or delete them.
 * Each page is fetched on a background thread and applied on the JavaFX thread, where a load
 * counter drops out-of-date replies and the page number is pulled back if the server reports fewer
 * pages. Add and edit open a full-page form screen whose return action navigates to the services
 * menu entry, while delete posts to the server and then reloads the current page.
 */
package alriren.etablissement.Services;

import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleService;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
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
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Écran Services de l'établissement.
 * Affiche : Nom, Chef de service, No. médecins, No. assistants.
 */
public class FXMLServicesController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private TableView<ModeleService> tableServices;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * Current page, starting at 1; changed by the paging buttons and pulled back to the server's
     * last page when a reply shows it is out of range.
     */
    private int pageCourante = 1;
    /**
     * Last page from the latest applied reply; it bounds pageSuivante and the next button.
     */
    private int dernierePage = 1;
    /**
     * Bumped by every charger call; a reply is applied only if its number still equals this, so
     * only the newest request updates the table.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("servicesEtab.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        TableColumn<ModeleService, String> colDes = new TableColumn<>(I18n.t("servicesEtab.designation"));
        colDes.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getDesignation()));
        colDes.setPrefWidth(220);

        TableColumn<ModeleService, String> colChef = new TableColumn<>(I18n.t("servicesEtab.chef"));
        colChef.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getChefServiceNom()));
        colChef.setPrefWidth(200);

        TableColumn<ModeleService, String> colNbM = new TableColumn<>(I18n.t("servicesEtab.nbMedecins"));
        // Counts are turned into text, so sorting these columns compares strings, e.g. "10" comes
        // before "9".
        colNbM.setCellValueFactory(p -> new SimpleStringProperty(String.valueOf(p.getValue().getNbMedecins())));
        colNbM.setPrefWidth(100);

        TableColumn<ModeleService, String> colNbA = new TableColumn<>(I18n.t("servicesEtab.nbAssistants"));
        colNbA.setCellValueFactory(p -> new SimpleStringProperty(String.valueOf(p.getValue().getNbAssistants())));
        colNbA.setPrefWidth(100);

        TableColumn<ModeleService, ModeleService> colActions = new TableColumn<>(I18n.t("commun.actions"));
        // The whole row object is the cell value so the action buttons can hand it to the edit and
        // delete handlers.
        colActions.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(col -> new TableCell<ModeleService, ModeleService>() {
            @Override
            protected void updateItem(ModeleService item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty cell must drop its buttons or it
                // would keep actions for a row it no longer shows.
                if (empty || item == null) { setGraphic(null); return; }
                setGraphic(Ui.groupeActions(
                        Ui.boutonModifier(() -> ouvrirFormulaire(item)),
                        Ui.boutonSupprimer(() -> supprimer(item))
                ));
            }
        });

        tableServices.getColumns().add(colDes);
        tableServices.getColumns().add(colChef);
        tableServices.getColumns().add(colNbM);
        tableServices.getColumns().add(colNbA);
        tableServices.getColumns().add(colActions);
        // Columns are resized to fill the table width, so no horizontal scrollbar appears.
        tableServices.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableServices.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void charger() {
        // The number is taken on the JavaFX thread before the request starts, so the reply can
        // later be compared with any newer call.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpGet("/api/v1/etablissement/services?page=" + pageCourante);
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONArray tableau = reponse.optJSONArray("data");
                    List<ModeleService> liste = new ArrayList<>();
                    if (tableau != null) {
                        for (int i = 0; i < tableau.length(); i++) liste.add(ModeleService.fromJson(tableau.optJSONObject(i)));
                    }
                    JSONObject meta = reponse.optJSONObject("meta");
                    // Without meta or last_page the list is treated as a single page.
                    int derniere = meta != null ? meta.optInt("last_page", 1) : 1;

                    Platform.runLater(() -> {
                        // A newer charger call started while this one was running, so this reply
                        // is dropped.
                        if (numero != dernierChargement) return;
                        // The page no longer exists, e.g. after deleting the only service on page
                        // 3 the server reports last_page 2: the page becomes 2 and is fetched
                        // again instead of showing this reply.
                        if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                        dernierePage = derniere;
                        tableServices.setItems(FXCollections.observableArrayList(liste));
                        lblPage.setText(pageCourante + " / " + dernierePage);
                        btnPrecedent.setDisable(pageCourante <= 1);
                        btnSuivant.setDisable(pageCourante >= dernierePage);
                    });
                } else if (reponse != null) {
                    // A non-200 reply shows the server's message or a generic server error; a null
                    // reply shows nothing and the table keeps its rows.
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                // Any exception while requesting or parsing is reported as a network error,
                // leaving the table unchanged.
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
     * A null service tells the form to create rather than edit.
     */
    @FXML private void ajouter() { ouvrirFormulaire(null); }

    private void ouvrirFormulaire(ModeleService service) {

        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLServiceForm.fxml"));

            Parent contenu = loader.load();

            FXMLServiceFormController controller = loader.getController();

            // Given both to the form and to the full-page screen, so either one can lead back to
            // the services entry of the main menu.
            Runnable retour = () -> {

                FXMLInitialController.instance.naviguerParCle("menuEtab.services");
            };

            controller.init(service, retour);

            String titre = (service == null)

                    ? I18n.t("servicesEtab.ajouterTitre")

                    : I18n.t("servicesEtab.modifierTitre");

            FXMLInitialController.instance.afficherEcranPleinPage(contenu, titre, retour);

        } catch (Exception e) {

            // A failed load is logged with its stack trace and reported to the user; the current
            // screen stays as it was.
            System.err.println("Erreur ouverture formulaire service : " + e);

            e.printStackTrace();

            Ui.erreur(I18n.t("commun.erreurOuverture"));

        }

    }

    private void supprimer(ModeleService s) {
        // Confirmation runs on the JavaFX thread before any request; cancelling sends nothing.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + s.getDesignation())) return;
        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpPost(new JSONObject(), ExternalRouteEtab.serviceSupprimer(s.getId()));
                // Only statuses of 400 and above count as failures; a null reply is silent.
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String msg = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload runs after success and failure alike, so the table shows what the server
            // holds either way.
            Platform.runLater(this::charger);
        }).start();
    }
}
