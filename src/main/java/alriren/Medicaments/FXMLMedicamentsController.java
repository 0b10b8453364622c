/*
 * Drives a paginated, searchable table of medicaments fetched from the doctor's medicaments API,
 * with dialogs to add, edit and delete entries. initialize labels the controls, builds the columns
 * and calls charger. The search and paging handlers change the shared fields pageCourante and
 * recherche, then call charger again. Each network call runs on a new background thread and hands
 * its results to the JavaFX thread through Platform.runLater, where the controls are updated. Add,
 * edit and delete all end by calling charger, so the table shows the server's list after each
 * change.
 */
package alriren.Medicaments;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleMedicament;
import alriren.Routage.ExternalRoute;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;

import org.json.JSONArray;
import org.json.JSONObject;

public class FXMLMedicamentsController implements Initializable {

    @FXML private TextField champRecherche;
    @FXML private Button    btnRechercher;
    @FXML private Button    btnAjouter;
    @FXML private TableView<ModeleMedicament> tableMedicaments;
    @FXML private Button    btnPrecedent;
    @FXML private Button    btnSuivant;
    @FXML private Label     lblPage;
    @FXML private Label     lblTotal;

    /**
     * 1-based page number sent as the page query parameter; it is clamped to the server's last
     * page when a response shows it is past the end.
     */
    private int    pageCourante = 1;
    /**
     * Last page reported by the most recent applied response; it bounds pageSuivante and decides
     * whether btnSuivant is disabled.
     */
    private int    dernierePage = 1;
    /**
     * Trimmed search text; when it is empty, no search parameter is sent.
     */
    private String recherche    = "";
    /**
     * Counter of issued loads; a response is applied only while its number still matches, so an
     * older, slower request cannot overwrite a newer one.
     */
    private int    dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        champRecherche.setPromptText(I18n.t("medicaments.rechercher"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        construireColonnes();
        charger();
    }

    @SuppressWarnings("unchecked")
    private void construireColonnes() {
        TableColumn<ModeleMedicament, String> colNumero = new TableColumn<>(I18n.t("medicaments.numero"));
        // PropertyValueFactory looks up a property or getter with this name on ModeleMedicament,
        // such as getNumeroEnregistrement; a misspelled name leaves the column blank.
        colNumero.setCellValueFactory(new PropertyValueFactory<>("numeroEnregistrement"));
        colNumero.setPrefWidth(150);

        TableColumn<ModeleMedicament, String> colDesignation = new TableColumn<>(I18n.t("medicaments.designation"));
        colDesignation.setCellValueFactory(new PropertyValueFactory<>("designation"));
        colDesignation.setPrefWidth(220);

        TableColumn<ModeleMedicament, String> colDosage = new TableColumn<>(I18n.t("medicaments.dosage"));
        colDosage.setCellValueFactory(new PropertyValueFactory<>("dosage"));
        colDosage.setPrefWidth(120);

        TableColumn<ModeleMedicament, String> colForme = new TableColumn<>(I18n.t("medicaments.forme"));
        colForme.setCellValueFactory(new PropertyValueFactory<>("forme"));
        colForme.setPrefWidth(280);

        // Colonne Source (Personnel / National)
        TableColumn<ModeleMedicament, ModeleMedicament> colSource = new TableColumn<>(I18n.t("medicaments.source"));
        // Passes the whole row object to the cell, so the cell factory can call estPersonnel
        // instead of reading a single property.
        colSource.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colSource.setPrefWidth(130);
        colSource.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleMedicament item, boolean vide) {
                // Cells are reused across rows, so empty or null rows must clear their text, or a
                // stale label would stay visible.
                super.updateItem(item, vide);
                setText(vide || item == null ? null
                        : I18n.t(item.estPersonnel() ? "medicaments.personnel" : "medicaments.national"));
            }
        });

        // Colonne Actions (uniquement pour les medicaments personnels)
        TableColumn<ModeleMedicament, ModeleMedicament> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleMedicament item, boolean vide) {
                super.updateItem(item, vide);
                // Rows from the national list get no buttons; the graphic is cleared because a
                // recycled cell may still hold buttons from a personal row.
                if (vide || item == null || !item.estPersonnel()) {
                    setGraphic(null);
                    return;
                }
                // Each button captures this row's item: edit reopens the form prefilled with it,
                // and delete targets its id.
                setGraphic(Ui.groupeActions(
                        Ui.boutonModifier(() -> ouvrirFormulaire(item)),
                        Ui.boutonSupprimer(() -> supprimer(item))));
            }
        });

        tableMedicaments.getColumns().add(colNumero);
        tableMedicaments.getColumns().add(colDesignation);
        tableMedicaments.getColumns().add(colDosage);
        tableMedicaments.getColumns().add(colForme);
        tableMedicaments.getColumns().add(colSource);
        tableMedicaments.getColumns().add(colActions);
        // Columns are stretched to fill the table width, so the preferred widths above are not
        // kept exactly.
        tableMedicaments.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableMedicaments.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    // Charge la page courante
    private void charger() {
        // Takes a new number before the thread starts; any later call increments the counter
        // again, which marks this load as stale.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // pageCourante and recherche are read here, at request time, so a change made
                // after this point only affects the next load.
                String endpoint = "/api/v1/medecin/medicaments?page=" + pageCourante;
                // Search text is URL-encoded; for example, "acide folique" becomes
                // "acide+folique".
                if (!recherche.isEmpty()) endpoint += "&search=" + encoder(recherche);

                JSONObject reponse = NetworkApi.httpGet(endpoint);
                // A null response ends the load with no message and no change to the table.
                if (reponse == null) return;
                // Any status other than 200 shows the server's message, or a generic server error,
                // and leaves the table as it was.
                if (reponse.optInt("http_status") != 200) {
                    String msg = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                    return;
                }

                JSONArray tableau = reponse.optJSONArray("data");
                List<ModeleMedicament> liste = new ArrayList<>();
                if (tableau != null) {
                    for (int i = 0; i < tableau.length(); i++) {
                        liste.add(ModeleMedicament.fromJson(tableau.getJSONObject(i)));
                    }
                }
                JSONObject meta = reponse.optJSONObject("meta");
                // Without meta, the result is treated as one page whose total is the row count;
                // for example, 7 rows gives "1 / 1" and a total of 7.
                int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                int total    = meta != null ? meta.optInt("total", liste.size()) : liste.size();

                Platform.runLater(() -> {
                    // Drops the result if another load has started since, for example when the
                    // user pages twice quickly.
                    if (numero != dernierChargement) return;
                    // If the requested page is past the last one, for example page 3 after a
                    // deletion leaves last_page 2, the page is set to 2 and reloaded.
                    if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                    dernierePage = derniere;
                    tableMedicaments.setItems(FXCollections.observableArrayList(liste));
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    lblTotal.setText(total + " " + I18n.t("medicaments.total"));
                    // Buttons are disabled at the bounds, so page 1 of 1 disables both.
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                // An exception from the request or from parsing an entry shows a network error;
                // the table keeps its previous contents.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void rechercher() {
        // The search restarts from page 1 because the old page number may not exist in the new
        // results.
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() {
        // The limits come from the last applied response, so a load still in flight does not move
        // them.
        if (pageCourante > 1) { pageCourante--; charger(); }
    }

    @FXML
    private void pageSuivante() {
        if (pageCourante < dernierePage) { pageCourante++; charger(); }
    }

    @FXML
    private void ajouter() {
        // A null medicament opens the form in add mode.
        ouvrirFormulaire(null);
    }

    // Formulaire ajout/modification d'un medicament
    private void ouvrirFormulaire(ModeleMedicament medicament) {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));

        // In add mode the fields start empty; in edit mode they show the current values.
        TextField champNumero  = new TextField(medicament == null ? "" : medicament.getNumeroEnregistrement());
        TextField champDesig   = new TextField(medicament == null ? "" : medicament.getDesignation());
        TextField champDosage  = new TextField(medicament == null ? "" : medicament.getDosage());
        TextField champForme   = new TextField(medicament == null ? "" : medicament.getForme());

        grille.add(new Label(I18n.t("medicaments.numero")), 0, 0); grille.add(champNumero, 1, 0);
        grille.add(new Label(I18n.t("medicaments.designation")), 0, 1); grille.add(champDesig, 1, 1);
        grille.add(new Label(I18n.t("medicaments.dosage")), 0, 2); grille.add(champDosage, 1, 2);
        grille.add(new Label(I18n.t("medicaments.forme")), 0, 3); grille.add(champForme, 1, 3);

        Dialog<ButtonType> dialog = Ui.formulaire(medicament == null
                ? I18n.t("medicaments.ajouterTitre") : I18n.t("medicaments.modifierTitre"), grille);
        Optional<ButtonType> resultat = dialog.showAndWait();
        // Closing or cancelling the dialog leaves everything unchanged.
        if (resultat.isEmpty() || resultat.get() != ButtonType.OK) return;

        // Only designation is required; the other fields may be sent as empty strings.
        if (champDesig.getText().trim().isEmpty()) { Ui.erreur(I18n.t("medicaments.saisieInvalide")); return; }

        // The body is built from trimmed field values on the JavaFX thread, before the background
        // thread starts.
        JSONObject corps = new JSONObject();
        Json.put(corps, "numero_enregistrement", champNumero.getText().trim());
        Json.put(corps, "designation", champDesig.getText().trim());
        Json.put(corps, "dosage", champDosage.getText().trim());
        Json.put(corps, "forme", champForme.getText().trim());

        new Thread(() -> {
            try {
                // Add posts to the collection route; edit posts to the route built from the
                // medicament's id.
                JSONObject rep = NetworkApi.httpPost(corps, medicament == null
                        ? "/api/v1/medecin/medicaments"
                        : ExternalRoute.medicamentModifier(medicament.getId()));
                // A status of 400 or above shows the server's message; a null response or a lower
                // status is treated as success.
                if (rep != null && rep.optInt("http_status") >= 400) {
                    String msg = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload runs whether the request succeeded or failed, so the table reflects the
            // server after every attempt.
            Platform.runLater(this::charger);
        }).start();
    }

    private void supprimer(ModeleMedicament medicament) {
        // The confirmation shows the designation; declining stops before any request is sent.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + medicament.getDesignation())) return;
        new Thread(() -> {
            try {
                // Deletion is a POST with an empty body to the id-based route.
                JSONObject rep = NetworkApi.httpPost(new JSONObject(),
                        ExternalRoute.medicamentSupprimer(medicament.getId()));
                if (rep != null && rep.optInt("http_status") >= 400) {
                    String msg = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            Platform.runLater(this::charger);
        }).start();
    }

    private static String encoder(String texte) {
        // Falls back to the raw text if UTF-8 is reported as unsupported.
        try { return URLEncoder.encode(texte, "UTF-8"); } catch (UnsupportedEncodingException e) { return texte; }
    }
}
