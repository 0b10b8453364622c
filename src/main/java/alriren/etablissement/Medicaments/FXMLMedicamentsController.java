/*
 * Shows the establishment's medicine catalogue in a paged, searchable table and lets the user add,
 * edit or delete entries, each with its own price in DZD. Every load, save and delete calls the
 * HTTP API on a background thread and hands results back to the JavaFX thread with
 * Platform.runLater. The fields pageCourante, dernierePage and recherche hold the paging and
 * search state that charger reads, and each save or delete ends by calling charger again so the
 * table shows the server's current data.
 */
package alriren.etablissement.Medicaments;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleMedicamentEtab;
import alriren.Routage.ExternalRouteEtab;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catalogue de médicaments propre à l'établissement, avec son propre prix.
 */
public class FXMLMedicamentsController implements Initializable {

    @FXML private Label     lblSousTitre;
    @FXML private Button    btnAjouter;
    @FXML private TextField champRecherche;
    @FXML private Button    btnRechercher;
    @FXML private TableView<ModeleMedicamentEtab> tableMedicaments;
    @FXML private Button    btnPrecedent;
    @FXML private Button    btnSuivant;
    @FXML private Label     lblPage;

    /**
     * The page is 1-based, and dernierePage starts at 1 so the Next button stays inactive until
     * the first response gives the real last page.
     */
    private int pageCourante  = 1;
    private int dernierePage  = 1;
    private String recherche  = "";
    /**
     * A generation counter: each charger call takes the next number, and a response is applied
     * only if no newer load has started since.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("medicamentsEtab.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        champRecherche.setPromptText(I18n.t("medicaments.rechercher"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        // Columns are built before the first load so the items set by charger have columns to
        // fill.
        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        tableMedicaments.getColumns().add(colonne(I18n.t("medicaments.numero"),
            ModeleMedicamentEtab::getNumeroEnregistrement, 150));
        tableMedicaments.getColumns().add(colonne(I18n.t("medicaments.designation"),
            ModeleMedicamentEtab::getDesignation, 220));
        tableMedicaments.getColumns().add(colonne(I18n.t("medicaments.dosage"),
            ModeleMedicamentEtab::getDosage, 100));
        tableMedicaments.getColumns().add(colonne(I18n.t("medicaments.forme"),
            ModeleMedicamentEtab::getForme, 150));

        // Prix - cellule personnalisée en DZD
        TableColumn<ModeleMedicamentEtab, ModeleMedicamentEtab> colPrix =
            new TableColumn<>(I18n.t("medicamentsEtab.prix"));
        // The cell value is the whole row object rather than one field, so the cell factory can
        // format the price and the actions column can act on the row.
        colPrix.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue()));
        colPrix.setPrefWidth(110);
        colPrix.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModeleMedicamentEtab item, boolean vide) {
                super.updateItem(item, vide);
                // Empty or recycled rows get null text, so a reused cell never keeps an old price.
                setText(vide || item == null ? null : montant(item.getPrix()) + " DZD");
            }
        });

        // Actions
        TableColumn<ModeleMedicamentEtab, ModeleMedicamentEtab> colActions =
            new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModeleMedicamentEtab item, boolean vide) {
                super.updateItem(item, vide);
                // Empty rows must drop their buttons, because JavaFX reuses cells as the table
                // scrolls.
                if (vide || item == null) { setGraphic(null); return; }
                // The lambdas capture the item passed to this update, so each button acts on the
                // row the cell currently shows.
                setGraphic(Ui.groupeActions(
                    Ui.boutonModifier(() -> ouvrirFormulaire(item)),
                    Ui.boutonSupprimer(() -> supprimer(item))));
            }
        });

        tableMedicaments.getColumns().add(colPrix);
        tableMedicaments.getColumns().add(colActions);
        tableMedicaments.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableMedicaments.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private TableColumn<ModeleMedicamentEtab, String> colonne(
            String titre, Extracteur ext, double largeur) {
        TableColumn<ModeleMedicamentEtab, String> c = new TableColumn<>(titre);
        // Applies the extractor to the row model to get the text of a column.
        c.setCellValueFactory(p -> new SimpleStringProperty(ext.valeur(p.getValue())));
        c.setPrefWidth(largeur);
        return c;
    }

    /**
     * Lets colonne take a method reference such as ModeleMedicamentEtab::getDesignation to pick a
     * column's text.
     */
    private interface Extracteur { String valeur(ModeleMedicamentEtab m); }

    // ══ CHARGEMENT ════════════════════════════════════════════════════════════

    private void charger() {
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // The search parameter is added only when recherche is not empty, and it is
                // URL-encoded, so a term like "acide folique" is sent as search=acide+folique.
                String endpoint = "/api/v1/etablissement/medicaments?page=" + pageCourante
                    + (recherche.isEmpty() ? "" : "&search=" + encoder(recherche));
                JSONObject rep = NetworkApi.httpGet(endpoint);
                // With a null response the method returns without a message and leaves the table
                // as it was.
                if (rep == null) return;
                if (rep.optInt("http_status") != 200) {
                    String message = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }

                JSONArray arr = rep.optJSONArray("data");
                List<ModeleMedicamentEtab> liste = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        liste.add(ModeleMedicamentEtab.fromJson(arr.optJSONObject(i)));
                    }
                }
                JSONObject meta = rep.optJSONObject("meta");
                // If meta or last_page is missing, the last page defaults to 1, which disables
                // both paging buttons.
                int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    // Drops the response if a newer charger call has started, so a slow earlier
                    // request cannot overwrite newer results.
                    if (numero != dernierChargement) return;
                    // Keeps the page in range, for example after the only entry on the last page
                    // is deleted: on page 3 with last_page 2, pageCourante becomes 2 and a new
                    // load runs, and its higher number makes any older reply stale.
                    if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                    dernierePage = derniere;
                    tableMedicaments.setItems(FXCollections.observableArrayList(liste));
                    tableMedicaments.refresh();
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    // Previous is disabled on page 1 and Next on the last page; with a single page
                    // both are disabled.
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    // ══ ACTIONS BARRE ═════════════════════════════════════════════════════════

    @FXML
    private void rechercher() {
        // A null or blank field clears the search, and the trim means surrounding spaces never
        // reach the query.
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        // A new search always starts again at page 1, since the old page number may not exist
        // among the new results.
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() { if (pageCourante > 1) { pageCourante--; charger(); } }

    @FXML
    private void pageSuivante() { if (pageCourante < dernierePage) { pageCourante++; charger(); } }

    @FXML
    private void ajouter() { ouvrirFormulaire(null); }

    // ══ FORMULAIRE AJOUT / MODIFICATION ═══════════════════════════════════════

    private void ouvrirFormulaire(ModeleMedicamentEtab existant) {
        // Receives null when adding and the row's model when editing, which decides the prefilled
        // values, the title and the endpoint.
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));

        TextField champNumero = new TextField(existant == null ? "" : existant.getNumeroEnregistrement());
        TextField champDesignation = new TextField(existant == null ? "" : existant.getDesignation());
        TextField champDosage = new TextField(existant == null ? "" : existant.getDosage());
        TextField champForme = new TextField(existant == null ? "" : existant.getForme());
        // The stored price is shown through montant, so 250.0 appears as "250" and not "250.0".
        TextField champPrix = new TextField(existant == null ? "" : montant(existant.getPrix()));

        int ligne = 0;
        grille.add(new Label(I18n.t("medicaments.numero")), 0, ligne); grille.add(champNumero, 1, ligne++);
        grille.add(new Label(I18n.t("medicaments.designation")), 0, ligne); grille.add(champDesignation, 1, ligne++);
        grille.add(new Label(I18n.t("medicaments.dosage")), 0, ligne); grille.add(champDosage, 1, ligne++);
        grille.add(new Label(I18n.t("medicaments.forme")), 0, ligne); grille.add(champForme, 1, ligne++);
        grille.add(new Label(I18n.t("medicamentsEtab.prix") + " (DZD)"), 0, ligne); grille.add(champPrix, 1, ligne++);

        String titre = existant == null
            ? I18n.t("medicamentsEtab.ajouterTitre")
            : I18n.t("medicamentsEtab.modifierTitre");
        Optional<ButtonType> reponse = Ui.formulaire(titre, grille).showAndWait();

        // A closed dialog or any button other than OK sends nothing to the server.
        if (reponse.isEmpty() || reponse.get() != ButtonType.OK) return;

        String designation = champDesignation.getText().trim();
        double prix;
        try {
            // Double.parseDouble accepts only a dot as decimal separator, so "12,5" or an empty
            // field shows the invalid-input message and the method returns without a request.
            prix = Double.parseDouble(champPrix.getText().trim());
        } catch (NumberFormatException e) {
            Ui.erreur(I18n.t("medicamentsEtab.saisieInvalide"));
            return;
        }
        // Designation is the only required text field; number, dosage and form may be sent as
        // empty strings.
        if (designation.isEmpty()) {
            Ui.erreur(I18n.t("medicamentsEtab.saisieInvalide"));
            return;
        }

        JSONObject data = new JSONObject();
        Json.put(data, "numero_enregistrement", champNumero.getText().trim());
        Json.put(data, "designation", designation);
        Json.put(data, "dosage", champDosage.getText().trim());
        Json.put(data, "forme", champForme.getText().trim());
        Json.put(data, "prix", prix);

        // The JSON body is built on the JavaFX thread before this thread starts, so the background
        // code never reads the text fields.
        new Thread(() -> {
            try {
                // Creating uses the collection endpoint, while editing uses the route built from
                // the existing entry's id.
                String endpoint = existant == null
                    ? "/api/v1/etablissement/medicaments"
                    : ExternalRouteEtab.medicamentModifier(existant.getId());
                JSONObject rep = NetworkApi.httpPost(data, endpoint);
                // Only statuses of 400 and above are reported; a null response shows no message.
                if (rep != null && rep.optInt("http_status") >= 400) {
                    String msg = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads whether the request worked or failed, and does so on the JavaFX thread
            // because charger and the table fields belong to it.
            Platform.runLater(this::charger);
        }).start();
    }

    private void supprimer(ModeleMedicamentEtab item) {
        // The confirmation shows the designation so the user can see which entry will be removed;
        // if it is refused nothing is sent.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression")
                + "\n" + item.getDesignation())) return;
        new Thread(() -> {
            try {
                // Deletion is sent as a POST with an empty JSON body to the route built from the
                // item's id.
                JSONObject rep = NetworkApi.httpPost(new JSONObject(),
                    ExternalRouteEtab.medicamentSupprimer(item.getId()));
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

    // ══ UTILITAIRES ═══════════════════════════════════════════════════════════

    private static String montant(double v) {
        // Whole values lose their decimal part through the long cast, so 1500.0 gives "1500",
        // while 12.5 stays "12.5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static String encoder(String texte) {
        // UTF-8 is always supported on the Java platform, so the catch branch that returns the raw
        // text is not expected to run.
        try { return URLEncoder.encode(texte, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return texte; }
    }
}
