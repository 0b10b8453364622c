/*
 * Drives a JavaFX screen with two independent paginated tables: the signed-in doctor's expenses
 * and the expense types. Each table is filled by a background thread that calls the REST API and
 * then hands the parsed rows to the FX thread through Platform.runLater. Row action buttons and
 * the add buttons open modal forms; a confirmed form or deletion is posted on another background
 * thread, and the matching table is then reloaded. Each table keeps a current page, a last page
 * and a load counter, so replies that arrive out of order are dropped and an out-of-range page is
 * pulled back to the last one.
 */
package alriren.Depenses;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleDepense;
import alriren.Models.ModeleTypeDepense;
import alriren.Routage.ExternalRoute;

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
import javafx.scene.control.ComboBox;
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
 * Controleur de l'ecran des depenses du medecin et de ses types de depenses,
 * chacun avec sa propre table paginee et son propre CRUD.
 */
public class FXMLDepensesController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Label lblTotalDepenses;

    @FXML private TableView<ModeleDepense> tableDepenses;
    @FXML private TableView<ModeleTypeDepense> tableTypes;
    @FXML private Button btnAjouterDepense;
    @FXML private Button btnAjouterType;

    @FXML private Button btnPrecDepenses;
    @FXML private Button btnSuivDepenses;
    @FXML private Label lblPageDepenses;

    @FXML private Button btnPrecTypes;
    @FXML private Button btnSuivTypes;
    @FXML private Label lblPageTypes;

    /**
     * Current page of the expense table, 1-based; it is read when the request URL is built and can
     * be lowered by chargerDepenses when the server reports fewer pages.
     */
    private int pageDepenses = 1;
    /**
     * Last page reported by the server's meta.last_page; depenseSuivante uses it to decide whether
     * a next page exists.
     */
    private int dernierePageDepenses = 1;
    private int pageTypes = 1;
    private int dernierePageTypes = 1;
    /**
     * Incremented by each chargerDepenses call; a reply is applied only if its captured number
     * still equals this value, so only the newest request updates the table.
     */
    private int dernierChargementDepenses;
    private int dernierChargementTypes;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("depenses.sousTitre"));
        btnAjouterDepense.setText("+ " + I18n.t("commun.ajouter"));
        btnAjouterType.setText("+ " + I18n.t("commun.ajouter"));

        construireColonnesDepenses();
        construireColonnesTypes();
        chargerDepenses();
        chargerTypes();
    }

    // -- Depenses de l'utilisateur connecte ------------------------------

    @SuppressWarnings("unchecked")
    private void construireColonnesDepenses() {
        TableColumn<ModeleDepense, String> colType = new TableColumn<>(I18n.t("depenses.type"));
        colType.setCellValueFactory(new PropertyValueFactory<>("typeDepenseDesignation"));

        TableColumn<ModeleDepense, ModeleDepense> colMontant = new TableColumn<>(I18n.t("depenses.montant"));
        // The cell value is the whole row, not a single property, so the cell factory can read
        // getMontant() and format it itself.
        colMontant.setCellValueFactory(f -> new SimpleObjectProperty<>(f.getValue()));
        colMontant.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(ModeleDepense item, boolean empty) {
                super.updateItem(item, empty);
                // An amount of 1500.0 shows as "1500 DZD" and 12.5 as "12.5 DZD"; empty or reused
                // cells are cleared so stale text does not stay on blank rows.
                setText(empty || item == null ? null : formaterMontant(item.getMontant()) + " DZD");
            }
        });

        TableColumn<ModeleDepense, String> colDate = new TableColumn<>(I18n.t("depenses.date"));
        colDate.setCellValueFactory(new PropertyValueFactory<>("date"));

        TableColumn<ModeleDepense, String> colDesc = new TableColumn<>(I18n.t("depenses.description"));
        colDesc.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<ModeleDepense, ModeleDepense> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(f -> new SimpleObjectProperty<>(f.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(ModeleDepense item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are recycled while scrolling, so the graphic must be removed on empty rows
                // or buttons for an old row would remain.
                if (empty || item == null) { setGraphic(null); return; }
                // Each button captures this row's item, so edit and delete act on the row the cell
                // currently shows.
                setGraphic(Ui.groupeActions(
                        Ui.boutonModifier(() -> ouvrirFormDepense(item)),
                        Ui.boutonSupprimer(() -> supprimerDepense(item))));
            }
        });

        tableDepenses.getColumns().add(colType);
        tableDepenses.getColumns().add(colMontant);
        tableDepenses.getColumns().add(colDate);
        tableDepenses.getColumns().add(colDesc);
        tableDepenses.getColumns().add(colActions);
        tableDepenses.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableDepenses.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void chargerDepenses() {
        // The counter is taken on the calling thread before the worker starts; the lambda below
        // compares against it.
        int numero = ++dernierChargementDepenses;
        new Thread(() -> {
            try {
                JSONObject r = NetworkApi.httpGet("/api/v1/medecin/depenses?page=" + pageDepenses);
                // A null reply ends the load silently: no error is shown and the table keeps its
                // previous rows.
                if (r == null) return;
                // Any status other than 200 shows the server's message, or a generic server error
                // if it has none, and leaves the table unchanged.
                if (r.optInt("http_status") != 200) {
                    String msg = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                    return;
                }

                JSONArray data = r.optJSONArray("data");
                List<ModeleDepense> liste = new ArrayList<>();
                double total = 0;
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        liste.add(ModeleDepense.fromJson(data.optJSONObject(i)));
                    }
                }
                // Le total porte sur toutes les dépenses, pas seulement sur la page affichée.
                JSONObject toutes = NetworkApi.httpGetToutesPages("/api/v1/medecin/depenses");
                // If the all-pages call returns null or has no data array, the loop does not run
                // and the total stays 0.
                JSONArray lignes = toutes != null ? toutes.optJSONArray("data") : null;
                for (int i = 0; lignes != null && i < lignes.length(); i++) {
                    total += ModeleDepense.fromJson(lignes.optJSONObject(i)).getMontant();
                }
                JSONObject meta = r.optJSONObject("meta");
                // A missing meta object or missing last_page counts as a single page.
                int last = (meta != null) ? meta.optInt("last_page", 1) : 1;
                final double totalFinal = total;

                Platform.runLater(() -> {
                    // A newer load was started while this one ran, so its result is discarded. For
                    // example, clicking next twice quickly gives numbers 2 and 3, and only reply 3
                    // is shown.
                    if (numero != dernierChargementDepenses) return;
                    // If the page went past the end, for example after deleting the only row on
                    // page 3 when last becomes 2, the page is set to 2 and reloaded; that reload
                    // takes a new number, so this reply is dropped.
                    if (pageDepenses > last) { pageDepenses = last; chargerDepenses(); return; }
                    dernierePageDepenses = last;
                    tableDepenses.setItems(FXCollections.observableArrayList(liste));
                    lblPageDepenses.setText(pageDepenses + " / " + dernierePageDepenses);
                    lblTotalDepenses.setText(I18n.t("depenses.total") + " : " + formaterMontant(totalFinal) + " DZD");
                    // The previous button is off on page 1 and the next button is off on the last
                    // page, which matches the guards in depensePrecedente and depenseSuivante.
                    btnPrecDepenses.setDisable(pageDepenses <= 1);
                    btnSuivDepenses.setDisable(pageDepenses >= dernierePageDepenses);
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML private void depensePrecedente() {
        // The bound check stops the page from going below 1 even if the button's disabled state is
        // bypassed.
        if (pageDepenses > 1) { pageDepenses--; chargerDepenses(); }
    }

    @FXML private void depenseSuivante() {
        // Without this guard the page could exceed the last page; chargerDepenses would then pull
        // it back with an extra request.
        if (pageDepenses < dernierePageDepenses) { pageDepenses++; chargerDepenses(); }
    }

    @FXML
    private void ajouterDepense() {
        // A null expense puts the form in create mode: empty fields and a POST to the collection
        // route.
        ouvrirFormDepense(null);
    }

    private void ouvrirFormDepense(ModeleDepense depense) {
        // La liste des types est chargee hors du thread de l'interface avant d'afficher le formulaire.
        new Thread(() -> {
            List<ModeleTypeDepense> types = new ArrayList<>();
            // This message is kept when the call succeeds but returns no types, so the user learns
            // that a type must be created before any expense.
            String erreur = I18n.t("depenses.aucunType");
            try {
                JSONObject r = NetworkApi.httpGet("/api/v1/medecin/types-depenses-non-pagines");
                if (r != null && r.optInt("http_status") == 200) {
                    JSONArray data = r.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            types.add(ModeleTypeDepense.fromJson(data.optJSONObject(i)));
                        }
                    }
                } else if (r != null) {
                    // A non-200 reply replaces the default message with the server's one; a null
                    // reply keeps the "no type" message.
                    erreur = r.optString("message", I18n.t("commun.erreurServeur"));
                }
            } catch (Exception e) { erreur = I18n.t("commun.erreurReseau"); }

            final String erreurFinale = erreur;
            Platform.runLater(() -> {
                // With no types the combo box would have nothing to choose, so the form is not
                // opened and the error is shown instead.
                if (types.isEmpty()) {
                    Ui.erreur(erreurFinale);
                    return;
                }
                afficherFormDepense(depense, types);
            });
        }).start();
    }

    /**
     * Runs on the FX thread; showAndWait blocks this method until the dialog closes, while the UI
     * keeps handling events.
     */
    private void afficherFormDepense(ModeleDepense depense, List<ModeleTypeDepense> types) {
        GridPane grille = new GridPane();
        grille.setHgap(12); grille.setVgap(10);
        grille.setPadding(new Insets(10));

        ComboBox<ModeleTypeDepense> cbType = new ComboBox<>(FXCollections.observableArrayList(types));
        cbType.setMaxWidth(Double.MAX_VALUE);
        cbType.setPromptText(I18n.t("depenses.choisirType"));
        if (depense != null) {
            for (ModeleTypeDepense t : types) {
                // The current type is preselected by matching ids. If no id matches, the combo
                // stays empty and saving is refused by the check below.
                if (t.getId() != null && t.getId().equals(depense.getTypeDepenseId())) {
                    cbType.setValue(t);
                    break;
                }
            }
        }

        // The amount is filled using the same formatting as the table, so 1500.0 appears as
        // "1500", which Double.parseDouble reads back.
        TextField txtMontant = new TextField(depense == null ? "" : formaterMontant(depense.getMontant()));
        TextField txtDate     = new TextField(depense == null ? "" : depense.getDate());
        txtDate.setPromptText("YYYY-MM-DD");
        TextArea txtDesc      = new TextArea(depense == null ? "" : depense.getDescription());
        txtDesc.setPrefRowCount(3);

        grille.add(new Label(I18n.t("depenses.type")), 0, 0);      grille.add(cbType, 1, 0);
        grille.add(new Label(I18n.t("depenses.montant") + " (DZD)"), 0, 1); grille.add(txtMontant, 1, 1);
        grille.add(new Label(I18n.t("depenses.date") + " (" + I18n.t("commun.optionnel") + ")"), 0, 2); grille.add(txtDate, 1, 2);
        grille.add(new Label(I18n.t("depenses.description")), 0, 3); grille.add(txtDesc, 1, 3);

        javafx.scene.control.Dialog<ButtonType> form = Ui.formulaire(
                depense == null ? I18n.t("depenses.ajouterTitre") : I18n.t("depenses.modifierTitre"), grille);
        Optional<ButtonType> res = form.showAndWait();
        // Closing the dialog or choosing any button other than OK discards the input without any
        // request.
        if (res.isEmpty() || res.get() != ButtonType.OK) return;

        ModeleTypeDepense typeChoisi = cbType.getValue();
        double montant;
        try {
            // Double.parseDouble needs a dot as the decimal separator, so "12,5" or an empty field
            // ends here with the invalid-input error.
            montant = Double.parseDouble(txtMontant.getText().trim());
        } catch (NumberFormatException e) {
            Ui.erreur(I18n.t("depenses.saisieInvalide"));
            return;
        }
        // Zero is accepted; only a negative amount or a missing type is refused.
        if (typeChoisi == null || montant < 0) {
            Ui.erreur(I18n.t("depenses.saisieInvalide"));
            return;
        }

        JSONObject payload = new JSONObject();
        Json.put(payload, "type_depense_id", typeChoisi.getId());
        Json.put(payload, "montant", montant);
        // A blank date is left out of the payload instead of being sent as an empty string.
        if (!txtDate.getText().trim().isEmpty()) Json.put(payload, "date", txtDate.getText().trim());
        Json.put(payload, "description", txtDesc.getText().trim());

        new Thread(() -> {
            try {
                JSONObject r = NetworkApi.httpPost(payload,
                        depense == null ? "/api/v1/medecin/depenses" : ExternalRoute.depenseModifier(depense.getId()));
                // Only status 400 or above is shown as an error; a null reply produces no message.
                if (r != null && r.optInt("http_status") >= 400) {
                    String msg = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The table is reloaded in every case, after success, an error reply or an exception,
            // so it always shows the server's state.
            Platform.runLater(this::chargerDepenses);
        }).start();
    }

    private void supprimerDepense(ModeleDepense depense) {
        // Nothing is sent unless the user confirms.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression"))) return;
        new Thread(() -> {
            try {
                // The delete route carries the id in its path, so the request body is an empty
                // JSON object.
                JSONObject r = NetworkApi.httpPost(new JSONObject(), ExternalRoute.depenseSupprimer(depense.getId()));
                if (r != null && r.optInt("http_status") >= 400) {
                    String msg = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload may find the current page now empty; chargerDepenses then moves back to
            // the last page.
            Platform.runLater(this::chargerDepenses);
        }).start();
    }

    // -- Types de depenses -----------------------------------------------

    @SuppressWarnings("unchecked")
    private void construireColonnesTypes() {
        TableColumn<ModeleTypeDepense, String> colDesignation = new TableColumn<>(I18n.t("depenses.designation"));
        colDesignation.setCellValueFactory(new PropertyValueFactory<>("designation"));

        TableColumn<ModeleTypeDepense, String> colDesc = new TableColumn<>(I18n.t("depenses.description"));
        colDesc.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<ModeleTypeDepense, ModeleTypeDepense> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(f -> new SimpleObjectProperty<>(f.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(ModeleTypeDepense item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setGraphic(null); return; }
                setGraphic(Ui.groupeActions(
                        Ui.boutonModifier(() -> ouvrirFormType(item)),
                        Ui.boutonSupprimer(() -> supprimerType(item))));
            }
        });

        tableTypes.getColumns().add(colDesignation);
        tableTypes.getColumns().add(colDesc);
        tableTypes.getColumns().add(colActions);
        tableTypes.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableTypes.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void chargerTypes() {
        // Same stale-reply guard as for the expenses, with its own counter, so loads of the two
        // tables never cancel each other.
        int numero = ++dernierChargementTypes;
        new Thread(() -> {
            try {
                // Unlike chargerDepenses, no total is needed here, so only the requested page is
                // fetched.
                JSONObject r = NetworkApi.httpGet("/api/v1/medecin/types-depenses?page=" + pageTypes);
                if (r == null) return;
                if (r.optInt("http_status") != 200) {
                    String msg = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                    return;
                }

                JSONArray data = r.optJSONArray("data");
                List<ModeleTypeDepense> liste = new ArrayList<>();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        liste.add(ModeleTypeDepense.fromJson(data.optJSONObject(i)));
                    }
                }
                JSONObject meta = r.optJSONObject("meta");
                int last = (meta != null) ? meta.optInt("last_page", 1) : 1;

                Platform.runLater(() -> {
                    if (numero != dernierChargementTypes) return;
                    // Same clamping as the expense table: an out-of-range page is lowered to last
                    // and loaded again under a new number.
                    if (pageTypes > last) { pageTypes = last; chargerTypes(); return; }
                    dernierePageTypes = last;
                    tableTypes.setItems(FXCollections.observableArrayList(liste));
                    lblPageTypes.setText(pageTypes + " / " + dernierePageTypes);
                    btnPrecTypes.setDisable(pageTypes <= 1);
                    btnSuivTypes.setDisable(pageTypes >= dernierePageTypes);
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML private void typePrecedent() {
        // Guarded by the page number itself, as with the expense buttons.
        if (pageTypes > 1) { pageTypes--; chargerTypes(); }
    }

    @FXML private void typeSuivant() {
        if (pageTypes < dernierePageTypes) { pageTypes++; chargerTypes(); }
    }

    @FXML
    private void ajouterType() {
        // A null type gives an empty form and the create route.
        ouvrirFormType(null);
    }

    /**
     * No list has to be fetched first, so this form is built and shown directly on the FX thread.
     */
    private void ouvrirFormType(ModeleTypeDepense type) {
        GridPane grille = new GridPane();
        grille.setHgap(12); grille.setVgap(10);
        grille.setPadding(new Insets(10));

        TextField txtDesignation = new TextField(type == null ? "" : type.getDesignation());
        TextArea txtDesc         = new TextArea(type == null ? "" : type.getDescription());
        txtDesc.setPrefRowCount(3);

        grille.add(new Label(I18n.t("depenses.designation")), 0, 0); grille.add(txtDesignation, 1, 0);
        grille.add(new Label(I18n.t("depenses.description")), 0, 1); grille.add(txtDesc, 1, 1);

        javafx.scene.control.Dialog<ButtonType> form = Ui.formulaire(
                type == null ? I18n.t("depenses.ajouterTypeTitre") : I18n.t("depenses.modifierTypeTitre"), grille);
        Optional<ButtonType> res = form.showAndWait();
        // Any result other than OK cancels without sending anything.
        if (res.isEmpty() || res.get() != ButtonType.OK) return;

        String designation = txtDesignation.getText().trim();
        // The designation is trimmed first, so a value made only of spaces is refused; the
        // description may be empty.
        if (designation.isEmpty()) {
            Ui.erreur(I18n.t("depenses.typeSaisieInvalide"));
            return;
        }

        JSONObject payload = new JSONObject();
        Json.put(payload, "designation", designation);
        Json.put(payload, "description", txtDesc.getText().trim());

        new Thread(() -> {
            try {
                JSONObject r = NetworkApi.httpPost(payload,
                        type == null ? "/api/v1/medecin/types-depenses" : ExternalRoute.typeDepenseModifier(type.getId()));
                if (r != null && r.optInt("http_status") >= 400) {
                    String msg = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The type table is reloaded after any outcome; the expense table is not reloaded
            // here.
            Platform.runLater(this::chargerTypes);
        }).start();
    }

    private void supprimerType(ModeleTypeDepense type) {
        // The type's designation is shown under the confirmation text so the user can see which
        // type will be deleted.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + type.getDesignation())) return;
        new Thread(() -> {
            try {
                JSONObject r = NetworkApi.httpPost(new JSONObject(), ExternalRoute.typeDepenseSupprimer(type.getId()));
                if (r != null && r.optInt("http_status") >= 400) {
                    String msg = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads the type table whether the deletion succeeded or not.
            Platform.runLater(this::chargerTypes);
        }).start();
    }

    private static String formaterMontant(double montant) {
        // Whole values lose their ".0": 250.0 gives "250" through the long cast, while 12.5 fails
        // the test and gives "12.5".
        if (montant == Math.floor(montant)) return String.valueOf((long) montant);
        return String.valueOf(montant);
    }
}
