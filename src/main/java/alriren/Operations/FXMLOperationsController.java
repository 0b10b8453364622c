/*
 * Shows a doctor's operations in a paged table that can be filtered, with a status badge, a price,
 * a payment badge and a detail button on each row. initialize sets the labels, fills the status
 * map, builds the columns and loads page 1. charger builds a GET query from the current page and
 * filters, fetches on a background thread and hands the rows back to the FX thread. A request
 * counter there drops any response that is not the latest. The filter, reset and paging handlers
 * change pageCourante and then call charger, while ouvrirDetail fetches the full record in the
 * background before afficherDetail opens a grid dialog.
 */
package alriren.Operations;

import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleOperation;
import alriren.Routage.ExternalRoute;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;

import org.json.JSONArray;
import org.json.JSONObject;

public class FXMLOperationsController implements Initializable {

    @FXML private Label lblSousTitre, lblLibStatut, lblDu, lblAu;
    @FXML private ComboBox<String> filtreStatut;
    @FXML private DatePicker filtreDateDebut, filtreDateFin;
    @FXML private Button btnFiltrer, btnReinitialiser;
    @FXML private TableView<ModeleOperation> tableOperations;
    @FXML private Button btnPrecedent, btnSuivant;
    @FXML private Label lblPage;

    /**
     * One-based page number sent as the page parameter, changed only by the handlers just before
     * they call charger.
     */
    private int pageCourante = 1;
    /**
     * Taken from meta.last_page of the last accepted response, and used as the upper bound for
     * pageSuivante and the Suivant button.
     */
    private int dernierePage = 1;
    /**
     * Raised by each charger call, and each response compares its captured number with it. If two
     * quick Suivant clicks launch requests 2 and 3 and request 2 returns last, request 2 is
     * ignored.
     */
    private int dernierChargement;
    /** Clé de statut (code backend) → libellé affiché. */
    private final Map<String, String> statuts = new LinkedHashMap<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("operations.sousTitre"));
        lblLibStatut.setText(I18n.t("operations.statut"));
        lblDu.setText(I18n.t("operations.du"));
        lblAu.setText(I18n.t("operations.au"));
        btnFiltrer.setText(I18n.t("operations.filtrer"));
        btnReinitialiser.setText(I18n.t("operations.reinitialiser"));

        // The empty key stands for all statuses, so charger sends no statut parameter for it.
        // Insertion order puts it first in the combo box. The reverse lookup expects distinct
        // labels, and if two labels were equal the first key would win.
        statuts.put("", I18n.t("operations.tous"));
        statuts.put("en_attente", I18n.t("operations.enAttente"));
        statuts.put("en_cours", I18n.t("operations.enCours"));
        statuts.put("termine", I18n.t("operations.termine"));
        statuts.put("annule", I18n.t("operations.annule"));
        statuts.put("confirme", I18n.t("operations.confirme"));
        // The combo box holds the translated labels, not the backend keys.
        filtreStatut.setItems(FXCollections.observableArrayList(statuts.values()));
        filtreStatut.setValue(statuts.get(""));

        // The columns must exist before charger fills the table, and charger only starts the fetch
        // and returns.
        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        // trim removes the joining space when the date or time is empty.
        tableOperations.getColumns().add(colonne(I18n.t("operations.dateHeure"),
                o -> (o.getDate() + " " + o.getHeure()).trim()));
        tableOperations.getColumns().add(colonne(I18n.t("operations.type"), ModeleOperation::getTypeOperation));
        tableOperations.getColumns().add(colonne(I18n.t("operations.duree"), ModeleOperation::getDureeEstimee));
        tableOperations.getColumns().add(colonne(I18n.t("operations.bloc"), ModeleOperation::getBlocOperatoire));

        // The whole row is the cell value so the cell factory can read the status key and turn it
        // into a badge.
        TableColumn<ModeleOperation, ModeleOperation> cStatut = new TableColumn<>(I18n.t("operations.statut"));
        cStatut.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        cStatut.setCellFactory(tc -> new TableCell<ModeleOperation, ModeleOperation>() {
            @Override protected void updateItem(ModeleOperation item, boolean empty) {
                super.updateItem(item, empty);
                // The raw status key goes with its label, and libelleStatut falls back to the key
                // itself for statuses not in the map.
                setGraphic(empty || item == null ? null
                        : Ui.badge(libelleStatut(item.getStatut()), item.getStatut()));
            }
        });
        tableOperations.getColumns().add(cStatut);

        TableColumn<ModeleOperation, ModeleOperation> cPrix = new TableColumn<>(I18n.t("operations.prix"));
        cPrix.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        cPrix.setCellFactory(tc -> new TableCell<ModeleOperation, ModeleOperation>() {
            @Override protected void updateItem(ModeleOperation item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : formaterMontant(item.getPrix()) + " DZD");
            }
        });
        tableOperations.getColumns().add(cPrix);

        TableColumn<ModeleOperation, ModeleOperation> cPaiement = new TableColumn<>(I18n.t("operations.paiement"));
        cPaiement.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        cPaiement.setCellFactory(tc -> new TableCell<ModeleOperation, ModeleOperation>() {
            @Override protected void updateItem(ModeleOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    // The payment badge is keyed "paye" or "impaye" from isPaye.
                    setGraphic(item.isPaye() ? Ui.badge(I18n.t("operations.paye"), "paye")
                            : Ui.badge(I18n.t("operations.impaye"), "impaye"));
                }
            }
        });
        tableOperations.getColumns().add(cPaiement);

        TableColumn<ModeleOperation, ModeleOperation> cAction = new TableColumn<>(I18n.t("commun.actions"));
        cAction.setCellValueFactory(d -> new SimpleObjectProperty<>(d.getValue()));
        cAction.setPrefWidth(80);
        cAction.setCellFactory(tc -> new TableCell<ModeleOperation, ModeleOperation>() {
            @Override protected void updateItem(ModeleOperation item, boolean empty) {
                super.updateItem(item, empty);
                // Each render makes a new button whose action captures this cell's current item.
                setGraphic(empty || item == null ? null
                        : Ui.boutonVoir(I18n.t("operations.voirDetail"), () -> ouvrirDetail(item)));
            }
        });
        tableOperations.getColumns().add(cAction);

        tableOperations.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableOperations.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /**
     * Turns an Extracteur into a read-only string column, wrapping each extracted value in a fresh
     * property.
     */
    private TableColumn<ModeleOperation, String> colonne(String titre, Extracteur ex) {
        TableColumn<ModeleOperation, String> col = new TableColumn<>(titre);
        col.setCellValueFactory(d -> new SimpleStringProperty(ex.valeur(d.getValue())));
        return col;
    }

    /** Filtres et pagination via la query string (GET). */
    private void charger() {
        // Captured before the thread starts so the FX callback can tell whether a newer load has
        // begun.
        int numero = ++dernierChargement;
        // Page 2 with status "en cours" and no dates gives ?page=2&statut=en_cours.
        StringBuilder query = new StringBuilder("?page=" + pageCourante);
        String statut = cleStatutSelectionnee();
        if (!statut.isEmpty()) query.append("&statut=").append(statut);
        // The date range is sent only when both ends are set, and a single chosen date is ignored.
        if (filtreDateDebut.getValue() != null && filtreDateFin.getValue() != null) {
            query.append("&date_debut=").append(filtreDateDebut.getValue());
            query.append("&date_fin=").append(filtreDateFin.getValue());
        }

        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpGet("/api/v1/medecin/operations" + query);
                // A null response ends the load with no message and leaves the table as it was.
                if (reponse == null) return;
                // On a non-200 status the server's message, or a generic one, is shown and the
                // table is left unchanged.
                if (reponse.optInt("http_status") != 200) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }

                JSONArray donnees = reponse.optJSONArray("data");
                List<ModeleOperation> ops = new ArrayList<>();
                if (donnees != null) {
                    for (int i = 0; i < donnees.length(); i++) {
                        ops.add(ModeleOperation.fromJson(donnees.optJSONObject(i)));
                    }
                }
                JSONObject meta = reponse.optJSONObject("meta");
                // A missing meta block or last_page counts as a single page, which disables
                // Suivant.
                int lastPage = meta != null ? meta.optInt("last_page", 1) : 1;

                Platform.runLater(() -> {
                    // Every handler that changes pageCourante then calls charger, so a matching
                    // number means pageCourante still equals the page that was requested.
                    if (numero != dernierChargement) return;
                    dernierePage = lastPage;
                    tableOperations.setItems(FXCollections.observableArrayList(ops));
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                // Any failure while fetching or parsing shows the generic network error.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * Maps the selected label back to its backend key. A null selection or an unknown label gives
     * "", which means no status filter.
     */
    private String cleStatutSelectionnee() {
        String selection = filtreStatut.getValue();
        if (selection == null) return "";
        for (Map.Entry<String, String> e : statuts.entrySet()) {
            if (e.getValue().equals(selection)) return e.getKey();
        }
        return "";
    }

    @FXML
    private void appliquerFiltres() { pageCourante = 1; charger(); }

    @FXML
    private void reinitialiser() {
        // Restores the all-statuses label and clears both dates before reloading page 1.
        filtreStatut.setValue(statuts.get(""));
        filtreDateDebut.setValue(null);
        filtreDateFin.setValue(null);
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() { if (pageCourante > 1) { pageCourante--; charger(); } }

    @FXML
    private void pageSuivante() { if (pageCourante < dernierePage) { pageCourante++; charger(); } }

    /** Détail complet (patient, médecins, assistants) chargé en arrière-plan. */
    private void ouvrirDetail(ModeleOperation op) {
        // The detail fetch runs off the FX thread, and only the dialog is built back on it.
        new Thread(() -> {
            JSONObject complet = null;
            try {
                JSONObject reponse = NetworkApi.httpGet(ExternalRoute.operationDetail(op.getId()));
                // The data object is used when present, otherwise the whole response. A failed
                // status or an exception leaves complet null.
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    complet = reponse.optJSONObject("data") != null
                            ? reponse.optJSONObject("data") : reponse;
                }
            } catch (Exception ignored) { }
            JSONObject completFinal = complet;
            // The dialog opens even when the fetch failed, showing only the fields already on the
            // row.
            Platform.runLater(() -> afficherDetail(op, completFinal));
        }).start();
    }

    private void afficherDetail(ModeleOperation op, JSONObject complet) {
        GridPane grille = new GridPane();
        grille.setHgap(16);
        grille.setVgap(8);
        grille.setPadding(new Insets(10));

        // A one-element array lets ajouterLigne advance a row counter shared with this method.
        int[] rang = {0};
        ajouterLigne(grille, rang, I18n.t("operations.type"), op.getTypeOperation());
        ajouterLigne(grille, rang, I18n.t("operations.bloc"), op.getBlocOperatoire());
        ajouterLigne(grille, rang, I18n.t("operations.dateHeure"), (op.getDate() + " " + op.getHeure()).trim());
        ajouterLigne(grille, rang, I18n.t("operations.duree"), op.getDureeEstimee());
        ajouterLigne(grille, rang, I18n.t("operations.statut"), libelleStatut(op.getStatut()));
        ajouterLigne(grille, rang, I18n.t("operations.prix"), formaterMontant(op.getPrix()) + " DZD");
        ajouterLigne(grille, rang, I18n.t("operations.paiement"),
                op.isPaye() ? I18n.t("operations.paye") : I18n.t("operations.impaye"));

        // Patient, doctors and assistants are added only when the full record loaded and the text
        // is not empty.
        if (complet != null) {
            String patient = nomPatient(complet.optJSONObject("patient"));
            if (!patient.isEmpty()) ajouterLigne(grille, rang, I18n.t("operations.patient"), patient);
            String medecins = noms(complet.optJSONArray("medecins"));
            if (!medecins.isEmpty()) ajouterLigne(grille, rang, I18n.t("operations.medecins"), medecins);
            String assistants = noms(complet.optJSONArray("assistants"));
            if (!assistants.isEmpty()) ajouterLigne(grille, rang, I18n.t("operations.assistants"), assistants);
        }

        // showAndWait keeps the dialog modal until it is closed.
        Ui.formulaire(I18n.t("operations.detailTitre"), grille).showAndWait();
    }

    private void ajouterLigne(GridPane grille, int[] rang, String libelle, String valeur) {
        // Null or blank values show as a dash so every label has a value beside it.
        if (valeur == null || valeur.trim().isEmpty()) valeur = "—";
        Label lbl = new Label(libelle);
        lbl.getStyleClass().add("fiche-cle");
        Label val = new Label(valeur);
        val.getStyleClass().add("fiche-valeur");
        val.setWrapText(true);
        grille.add(lbl, 0, rang[0]);
        grille.add(val, 1, rang[0]);
        rang[0]++;
    }

    /**
     * Uses prénom and nom, otherwise designation, otherwise nom_complet. For example {"nom":"X"}
     * gives "X", and an object with only designation gives the designation.
     */
    private static String nomPatient(JSONObject patient) {
        if (patient == null) return "";
        String p = (patient.optString("prenom", "") + " " + patient.optString("nom", "")).trim();
        if (p.isEmpty()) p = patient.optString("designation", patient.optString("nom_complet", ""));
        return p;
    }

    /** Concatène prénom + nom d'un tableau de personnes (médecins, assistants). */
    private static String noms(JSONArray tableau) {
        // Entries that are not objects or have no name are skipped, and the rest are joined with
        // ", ".
        if (tableau == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tableau.length(); i++) {
            JSONObject p = tableau.optJSONObject(i);
            if (p == null) continue;
            String nom = (p.optString("prenom", "") + " " + p.optString("nom", "")).trim();
            if (!nom.isEmpty()) {
                if (out.length() > 0) out.append(", ");
                out.append(nom);
            }
        }
        return out.toString();
    }

    private String libelleStatut(String cle) {
        // An unknown key is shown as is instead of as null.
        String libelle = statuts.get(cle);
        return libelle != null ? libelle : cle;
    }

    /** Affiche 20000.0 en « 20000 » et 750.5 en « 750.5 ». */
    private static String formaterMontant(double montant) {
        // A whole amount is cast to long to drop the ".0", and a fractional amount keeps Java's
        // default double text.
        if (montant == Math.floor(montant)) return String.valueOf((long) montant);
        return String.valueOf(montant);
    }

    /**
     * Has a single method, so the lambdas and method references in construireColonnes fit it.
     */
    private interface Extracteur { String valeur(ModeleOperation op); }
}
