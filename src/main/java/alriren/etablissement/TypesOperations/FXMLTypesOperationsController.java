/*
 * Lists the establishment's operation types in a paged, searchable table and lets the user create,
 * edit or delete them through a server API. Each request runs on its own background thread, and
 * its result is applied on the JavaFX thread through Platform.runLater. charger fetches one page
 * and refreshes the table, the page label and the navigation buttons. Searching, paging, saving
 * the form and deleting all end by calling charger again, so the table follows the server after
 * each change. The form sends a designation, a tariff and a whole number of minutes.
 */
package alriren.etablissement.TypesOperations;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleTypeOperation;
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
 * Types d'opération du catalogue de l'établissement : liste paginée,
 * recherche, et ajout / modification / suppression. Tarif en DZD, durée
 * estimée en minutes.
 */
public class FXMLTypesOperationsController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private TextField champRecherche;
    @FXML private Button btnRechercher;
    @FXML private TableView<ModeleTypeOperation> tableTypes;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * One-based page number sent as the page query parameter. charger lowers it when the server
     * reports fewer pages.
     */
    private int pageCourante = 1;
    /**
     * Last page from the server's meta.last_page, defaulting to 1. It bounds pageSuivante and the
     * Next button.
     */
    private int dernierePage = 1;
    /**
     * Trimmed search term. When it is empty, no search parameter is added to the request.
     */
    private String recherche = "";
    /**
     * Incremented on every charger call so that only the most recent load may update the table.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("typesOperationsEtab.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        champRecherche.setPromptText(I18n.t("commun.rechercher"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        // The columns must exist before the first load fills the table.
        construireColonnes();
        charger();
    }

    /**
     * Silences the unchecked generic-array warning raised by addAll with several TableColumn
     * types.
     */
    @SuppressWarnings("unchecked")
    private void construireColonnes() {
        TableColumn<ModeleTypeOperation, String> cDesignation = new TableColumn<>(I18n.t("servicesEtab.designation"));
        cDesignation.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDesignation()));
        cDesignation.setPrefWidth(260);

        TableColumn<ModeleTypeOperation, ModeleTypeOperation> cTarif = new TableColumn<>(I18n.t("typesOperationsEtab.tarif"));
        // The cell gets the whole row so its factory can format the tariff: 1500.0 shows as "1500
        // DZD".
        cTarif.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        cTarif.setPrefWidth(140);
        cTarif.setCellFactory(col -> new TableCell<ModeleTypeOperation, ModeleTypeOperation>() {
            @Override protected void updateItem(ModeleTypeOperation item, boolean vide) {
                super.updateItem(item, vide);
                setText(vide || item == null ? null : montant(item.getTarif()) + " DZD");
            }
        });

        TableColumn<ModeleTypeOperation, String> cDuree = new TableColumn<>(I18n.t("typesOperationsEtab.duree"));
        cDuree.setCellValueFactory(c -> new SimpleStringProperty(dureeAffichage(c.getValue().getDureeEstimee())));
        cDuree.setPrefWidth(140);

        TableColumn<ModeleTypeOperation, ModeleTypeOperation> cActions = new TableColumn<>(I18n.t("commun.actions"));
        // Passes the row itself so the edit and delete buttons act on that exact item.
        cActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        cActions.setPrefWidth(110);
        cActions.setCellFactory(col -> new TableCell<ModeleTypeOperation, ModeleTypeOperation>() {
            @Override protected void updateItem(ModeleTypeOperation item, boolean vide) {
                super.updateItem(item, vide);
                // A reused cell that becomes empty must drop its buttons, or blank rows would keep
                // actions for an earlier item.
                if (vide || item == null) { setGraphic(null); return; }
                setGraphic(Ui.groupeActions(
                    Ui.boutonModifier(() -> ouvrirFormulaire(item)),
                    Ui.boutonSupprimer(() -> supprimer(item))));
            }
        });

        tableTypes.getColumns().addAll(cDesignation, cTarif, cDuree, cActions);
        // Columns are stretched to fill the table width, so the preferred widths are starting
        // sizes rather than fixed ones.
        tableTypes.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableTypes.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /** Ajoute « min » aux durées purement numériques, sinon affiche la valeur telle quelle. */
    private static String dureeAffichage(String duree) {
        if (duree == null || duree.isEmpty()) return "";
        // For example "45" becomes "45 min", while "1h30" is shown unchanged.
        return duree.matches("\\d+") ? duree + " min" : duree;
    }

    private void charger() {
        // Taken before the thread starts so the later callback can tell whether a newer load has
        // begun.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // For page 2 and the term "soin", the route ends in ?page=2&search=soin, with the
                // term URL-encoded.
                String route = "/api/v1/etablissement/types-operations?page=" + pageCourante
                    + (recherche.isEmpty() ? "" : "&search=" + encoder(recherche));
                JSONObject reponse = NetworkApi.httpGet(route);
                if (reponse == null) {
                    return;
                }
                // Any status other than 200 shows the server's message, or a generic server error
                // if it has none, and leaves the table unchanged.
                if (reponse.optInt("http_status") != 200) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                JSONArray tableau = reponse.optJSONArray("data");
                List<ModeleTypeOperation> liste = new ArrayList<>();
                if (tableau != null) {
                    for (int i = 0; i < tableau.length(); i++) {
                        // Each element of data becomes one row. A missing array gives an empty
                        // list and the placeholder label.
                        liste.add(ModeleTypeOperation.fromJson(tableau.optJSONObject(i)));
                    }
                }
                JSONObject meta = reponse.optJSONObject("meta");
                // Without meta or last_page, the list is treated as a single page.
                int dernier = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    // Drops a superseded response. If Next is clicked twice quickly, only the
                    // second load's result is shown.
                    if (numero != dernierChargement) return;
                    // If the current page no longer exists, it jumps to the last page and reloads
                    // instead of showing this response. Example: on page 3, the last item there is
                    // deleted and the server now reports 2 pages.
                    if (pageCourante > dernier) { pageCourante = dernier; charger(); return; }
                    dernierePage = dernier;
                    tableTypes.setItems(FXCollections.observableArrayList(liste));
                    // Forces the cells to redraw so the formatted columns reflect the new items.
                    tableTypes.refresh();
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception ex) {
                // Any exception during the request or the parsing is reported as a network error
                // on the UI thread.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    // ── Recherche & pagination ─────────────────────────────────────────────────

    @FXML
    private void rechercher() {
        // Null text counts as an empty search, which removes the filter.
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        // A new search restarts at page 1, since the old page may not exist in the filtered
        // results.
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() {
        // Does nothing on the first page. charger also disables the Previous button there.
        if (pageCourante > 1) { pageCourante--; charger(); }
    }

    @FXML
    private void pageSuivante() {
        if (pageCourante < dernierePage) { pageCourante++; charger(); }
    }

    // ── Ajout / modification ───────────────────────────────────────────────────

    @FXML
    private void ajouter() {
        // A null type means creation: empty fields, the add title and the collection route.
        ouvrirFormulaire(null);
    }

    private void ouvrirFormulaire(ModeleTypeOperation type) {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));
        // When editing, the fields start from the current values. montant formats the tariff, so
        // 2000.0 appears as "2000".
        TextField champDesignation = new TextField(type == null ? "" : type.getDesignation());
        TextField champTarif = new TextField(type == null ? "" : montant(type.getTarif()));
        TextField champDuree = new TextField(type == null ? "" : type.getDureeEstimee());
        grille.add(new Label(I18n.t("servicesEtab.designation")), 0, 0);
        grille.add(champDesignation, 1, 0);
        grille.add(new Label(I18n.t("typesOperationsEtab.tarif") + " (DZD)"), 0, 1);
        grille.add(champTarif, 1, 1);
        grille.add(new Label(I18n.t("typesOperationsEtab.duree") + " (min)"), 0, 2);
        grille.add(champDuree, 1, 2);

        Optional<ButtonType> res = Ui.formulaire(
            type == null ? I18n.t("typesOperationsEtab.ajouterTitre") : I18n.t("typesOperationsEtab.modifierTitre"),
            grille).showAndWait();
        // An empty result means the dialog closed without a button. Any button other than OK
        // cancels without sending a request.
        if (res.isEmpty() || res.get() != ButtonType.OK) {
            return;
        }
        String designation = champDesignation.getText().trim();
        double tarif;
        int duree;
        try {
            tarif = Double.parseDouble(champTarif.getText().trim());
            // The duration must be a whole number: "30" passes, while "30.5" or "30 min" throws
            // and is rejected. A comma decimal such as "12,5" in the tariff also fails to parse.
            duree = Integer.parseInt(champDuree.getText().trim());
        } catch (NumberFormatException ex) {
            Ui.erreur(I18n.t("typesOperationsEtab.saisieInvalide"));
            return;
        }
        // A zero tariff is accepted, but the duration must be at least 1. On any failure the
        // entered values are discarded and nothing is sent.
        if (designation.isEmpty() || tarif < 0 || duree <= 0) {
            Ui.erreur(I18n.t("typesOperationsEtab.saisieInvalide"));
            return;
        }
        JSONObject corps = new JSONObject();
        Json.put(corps, "designation", designation);
        Json.put(corps, "tarif", tarif);
        Json.put(corps, "duree_estimee", duree);
        new Thread(() -> {
            try {
                // Creation posts to the collection route, while editing posts to a route built
                // from the item's id.
                String route = type == null
                    ? "/api/v1/etablissement/types-operations"
                    : ExternalRouteEtab.typeOperationModifier(type.getId());
                JSONObject reponse = NetworkApi.httpPost(corps, route);
                // Only statuses of 400 and above show the server's message. A null response is not
                // reported here.
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception ex) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads after success or failure alike, so the table shows what the server now
            // holds.
            Platform.runLater(this::charger);
        }).start();
    }

    // ── Suppression ────────────────────────────────────────────────────────────

    private void supprimer(ModeleTypeOperation type) {
        // The designation appears on its own line so the user sees which item will be removed.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + type.getDesignation())) {
            return;
        }
        new Thread(() -> {
            try {
                // Deletion is a POST with an empty JSON body to the item's delete route.
                JSONObject reponse = NetworkApi.httpPost(new JSONObject(),
                    ExternalRouteEtab.typeOperationSupprimer(type.getId()));
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception ex) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads even on failure. If the deleted row was the only one on the last page,
            // charger's page check moves back one page.
            Platform.runLater(this::charger);
        }).start();
    }

    /** Formate un montant : entier si pas de partie décimale, sinon tel quel. */
    private static String montant(double valeur) {
        // 1500.0 gives "1500" and 1500.5 gives "1500.5". The long cast drops the ".0" that
        // String.valueOf(double) would add.
        return valeur == Math.floor(valeur) ? String.valueOf((long) valeur) : String.valueOf(valeur);
    }

    private static String encoder(String s) {
        try {
            // Spaces become "+" and non-ASCII characters are percent-encoded: "soin dentaire"
            // becomes "soin+dentaire".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this unencoded fallback is not expected
            // to run.
            return s;
        }
    }
}
