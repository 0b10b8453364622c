/*
 * Lists the establishment's service types with their price in a paged, searchable table, and
 * supports creating, editing and deleting them through a server API. Each network call runs on a
 * fresh background thread, and its outcome reaches the JavaFX thread through Platform.runLater.
 * charger fetches the current page and updates the table, the page label and the Previous and Next
 * buttons. Search, paging, saving and deleting all finish by calling charger, so the displayed
 * list is refetched after each change. The form sends only a designation and a price.
 */
package alriren.etablissement.TypesPrestations;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleTypePrestation;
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
 * Types de prestation du catalogue de l'établissement : liste paginée,
 * recherche, et ajout / modification / suppression. Le prix est un montant
 * en DZD.
 */
public class FXMLTypesPrestationsController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private TextField champRecherche;
    @FXML private Button btnRechercher;
    @FXML private TableView<ModeleTypePrestation> tableTypes;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * Current page, counted from 1, sent as the page parameter. It is clamped down when the server
     * reports fewer pages.
     */
    private int pageCourante = 1;
    /**
     * Highest page known from meta.last_page, or 1 by default. pageSuivante and the Next button
     * stop there.
     */
    private int dernierePage = 1;
    /**
     * Trimmed search text. An empty string means the request carries no search parameter.
     */
    private String recherche = "";
    /**
     * Load counter. Each charger call takes the next number, and only the callback holding the
     * latest number applies its data.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("typesPrestationsEtab.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        champRecherche.setPromptText(I18n.t("commun.rechercher"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        // The table columns are built first so the initial load has somewhere to put its rows.
        construireColonnes();
        charger();
    }

    /**
     * addAll with generically typed columns raises an unchecked varargs warning, which this
     * suppresses.
     */
    @SuppressWarnings("unchecked")
    private void construireColonnes() {
        TableColumn<ModeleTypePrestation, String> cDesignation = new TableColumn<>(I18n.t("servicesEtab.designation"));
        cDesignation.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDesignation()));
        cDesignation.setPrefWidth(320);

        TableColumn<ModeleTypePrestation, ModeleTypePrestation> cPrix = new TableColumn<>(I18n.t("typesPrestationsEtab.prix"));
        // The whole row becomes the cell value so the price can be formatted: 250.0 displays as
        // "250 DZD".
        cPrix.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        cPrix.setPrefWidth(140);
        cPrix.setCellFactory(col -> new TableCell<ModeleTypePrestation, ModeleTypePrestation>() {
            @Override protected void updateItem(ModeleTypePrestation item, boolean vide) {
                super.updateItem(item, vide);
                setText(vide || item == null ? null : montant(item.getPrix()) + " DZD");
            }
        });

        TableColumn<ModeleTypePrestation, ModeleTypePrestation> cActions = new TableColumn<>(I18n.t("commun.actions"));
        // The row object itself is the value, so the edit and delete actions target that item.
        cActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        cActions.setPrefWidth(110);
        cActions.setCellFactory(col -> new TableCell<ModeleTypePrestation, ModeleTypePrestation>() {
            @Override protected void updateItem(ModeleTypePrestation item, boolean vide) {
                super.updateItem(item, vide);
                // Cells are recycled, so an empty one must clear its graphic or old buttons would
                // stay on blank rows.
                if (vide || item == null) { setGraphic(null); return; }
                setGraphic(Ui.groupeActions(
                    Ui.boutonModifier(() -> ouvrirFormulaire(item)),
                    Ui.boutonSupprimer(() -> supprimer(item))));
            }
        });

        tableTypes.getColumns().addAll(cDesignation, cPrix, cActions);
        // The constrained policy spreads the columns over the full table width, so the preferred
        // widths only set starting proportions.
        tableTypes.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableTypes.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void charger() {
        // Stored before the thread starts, so the UI callback can compare it with the counter
        // after the request returns.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // Page 1 with the term "gel" yields ?page=1&search=gel. With no term, only the
                // page is sent.
                String route = "/api/v1/etablissement/types-prestations?page=" + pageCourante
                    + (recherche.isEmpty() ? "" : "&search=" + encoder(recherche));
                JSONObject reponse = NetworkApi.httpGet(route);
                if (reponse == null) {
                    return;
                }
                // A status other than 200 shows the server's message, or a generic server error,
                // and the table is not touched.
                if (reponse.optInt("http_status") != 200) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                JSONArray tableau = reponse.optJSONArray("data");
                List<ModeleTypePrestation> liste = new ArrayList<>();
                if (tableau != null) {
                    for (int i = 0; i < tableau.length(); i++) {
                        // One row per element of data. A missing array gives an empty list and the
                        // "no data" placeholder.
                        liste.add(ModeleTypePrestation.fromJson(tableau.optJSONObject(i)));
                    }
                }
                JSONObject meta = reponse.optJSONObject("meta");
                // A response without meta or last_page is taken as a single page.
                int dernier = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    // A newer charger call has started, so this older result is ignored and cannot
                    // overwrite a later page.
                    if (numero != dernierChargement) return;
                    // If the server now has fewer pages than the current one, the controller moves
                    // to the last page and fetches it again. Example: with 2 pages while on page
                    // 3, it reloads page 2.
                    if (pageCourante > dernier) { pageCourante = dernier; charger(); return; }
                    dernierePage = dernier;
                    tableTypes.setItems(FXCollections.observableArrayList(liste));
                    // Makes every visible cell redraw with the new items.
                    tableTypes.refresh();
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception ex) {
                // A request or parsing exception shows a network error on the UI thread.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    // ── Recherche & pagination ─────────────────────────────────────────────────

    @FXML
    private void rechercher() {
        // A null field text is treated as an empty term, which clears the filter.
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        // Each new search goes back to page 1, since the filtered list may have fewer pages.
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() {
        // Stays put on page 1. The Previous button is disabled there as well.
        if (pageCourante > 1) { pageCourante--; charger(); }
    }

    @FXML
    private void pageSuivante() {
        // Stays put on the last known page. The Next button is disabled there as well.
        if (pageCourante < dernierePage) { pageCourante++; charger(); }
    }

    // ── Ajout / modification ───────────────────────────────────────────────────

    @FXML
    private void ajouter() {
        // Null signals a new service type: blank fields, the add title and the creation route.
        ouvrirFormulaire(null);
    }

    private void ouvrirFormulaire(ModeleTypePrestation prestation) {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));
        TextField champDesignation = new TextField(prestation == null ? "" : prestation.getDesignation());
        // Editing pre-fills the price through montant, so 80.0 shows as "80" and 80.5 stays
        // "80.5".
        TextField champPrix = new TextField(prestation == null ? "" : montant(prestation.getPrix()));
        grille.add(new Label(I18n.t("servicesEtab.designation")), 0, 0);
        grille.add(champDesignation, 1, 0);
        grille.add(new Label(I18n.t("typesPrestationsEtab.prix") + " (DZD)"), 0, 1);
        grille.add(champPrix, 1, 1);

        Optional<ButtonType> res = Ui.formulaire(
            prestation == null ? I18n.t("typesPrestationsEtab.ajouterTitre") : I18n.t("typesPrestationsEtab.modifierTitre"),
            grille).showAndWait();
        // The request is sent only when the dialog returns OK. Closing it without a button yields
        // an empty Optional.
        if (res.isEmpty() || res.get() != ButtonType.OK) {
            return;
        }
        String designation = champDesignation.getText().trim();
        double prix;
        try {
            // The price must parse as a double: "1200" or "1200.50" pass, while "1 200" or
            // "1200,50" are rejected.
            prix = Double.parseDouble(champPrix.getText().trim());
        } catch (NumberFormatException ex) {
            Ui.erreur(I18n.t("typesPrestationsEtab.saisieInvalide"));
            return;
        }
        // A zero price is allowed, but a negative price or a blank designation is not. Invalid
        // input is discarded without any request.
        if (designation.isEmpty() || prix < 0) {
            Ui.erreur(I18n.t("typesPrestationsEtab.saisieInvalide"));
            return;
        }
        JSONObject corps = new JSONObject();
        Json.put(corps, "designation", designation);
        Json.put(corps, "prix", prix);
        new Thread(() -> {
            try {
                // A new entry posts to the collection route. An existing one posts to a route
                // built from its id.
                String route = prestation == null
                    ? "/api/v1/etablissement/types-prestations"
                    : ExternalRouteEtab.typePrestationModifier(prestation.getId());
                JSONObject reponse = NetworkApi.httpPost(corps, route);
                // Errors are reported only for statuses of 400 and above. A null response shows
                // nothing.
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception ex) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The list is fetched again after every attempt, whether it succeeded or failed.
            Platform.runLater(this::charger);
        }).start();
    }

    // ── Suppression ────────────────────────────────────────────────────────────

    private void supprimer(ModeleTypePrestation prestation) {
        // The confirmation shows the designation on a second line before anything is sent.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + prestation.getDesignation())) {
            return;
        }
        new Thread(() -> {
            try {
                // Deletion sends an empty JSON body by POST to the item's delete route.
                JSONObject reponse = NetworkApi.httpPost(new JSONObject(),
                    ExternalRouteEtab.typePrestationSupprimer(prestation.getId()));
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception ex) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads regardless of the outcome. If the last row of the final page was removed,
            // charger steps back a page.
            Platform.runLater(this::charger);
        }).start();
    }

    /** Formate un montant : entier si pas de partie décimale, sinon tel quel. */
    private static String montant(double valeur) {
        // The long cast removes the trailing ".0": 300.0 gives "300", while 300.25 stays "300.25".
        return valeur == Math.floor(valeur) ? String.valueOf((long) valeur) : String.valueOf(valeur);
    }

    private static String encoder(String s) {
        try {
            // Spaces turn into "+" and non-ASCII characters into percent escapes, so "soin
            // dentaire" becomes "soin+dentaire".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 support is required on every Java platform, so returning the raw term here is
            // not expected to happen.
            return s;
        }
    }
}
