/*
 * Drives an expense screen with two paginated tables, one for expenses and one for expense types,
 * both filled from the HTTP API. Each load runs on a new background thread, and its results are
 * applied on the JavaFX thread through Platform.runLater. Per-table page counters, last-page
 * values and load sequence numbers are the shared state: a response is applied only if it is still
 * the latest load for its table. Add and edit go through modal forms that POST to the API and then
 * reload the current page. Delete confirms first, then does the same.
 */
package alriren.etablissement.Depenses;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleDepense;
import alriren.Models.ModeleTypeDepense;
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
 * FXMLDepensesController : controller dial l'écran des dépenses.
 * Kayafficher les dépenses w les types dial dépenses (paginés) men l'API,
 * w kaydir l'ajout, la modification w la suppression dialhom.
 */
public class FXMLDepensesController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Label lblTotalDepenses;

    @FXML private TableView<ModeleDepense>     tableDepenses;
    @FXML private TableView<ModeleTypeDepense> tableTypes;

    @FXML private Button btnAjouterDepense;
    @FXML private Button btnAjouterType;
    @FXML private Button btnPrecDepenses;
    @FXML private Button btnSuivDepenses;
    @FXML private Label  lblPageDepenses;
    @FXML private Button btnPrecTypes;
    @FXML private Button btnSuivTypes;
    @FXML private Label  lblPageTypes;

    /**
     * Pages are 1-based. The dernierePage fields change only after a successful load, so until the
     * first response arrives they stay at 1 and the "next" handlers do nothing.
     */
    private int pageDepenses = 1;
    private int dernierePageDepenses = 1;
    private int pageTypes = 1;
    private int dernierePageTypes = 1;
    /**
     * Each load increments one of these counters and remembers its own number, so the UI ignores
     * any response from a load that a newer one has replaced.
     */
    private int dernierChargementDepenses;
    private int dernierChargementTypes;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The columns are built before the loads start, because each response only sets items on a
        // table whose columns already exist. The two loads run in parallel and touch separate
        // state, so they may finish in either order.
        lblSousTitre.setText(I18n.t("depenses.sousTitre"));
        btnAjouterDepense.setText("+ " + I18n.t("commun.ajouter"));
        btnAjouterType.setText("+ " + I18n.t("commun.ajouter"));
        construireColonnesDepenses();
        construireColonnesTypes();
        chargerDepenses();
        chargerTypes();
    }

    /**
     * The montant and actions columns use the whole row as their cell value, so a cell can format
     * the amount or act on that exact expense.
     */
    private void construireColonnesDepenses() {
        TableColumn<ModeleDepense, String> colType = new TableColumn<>(I18n.t("depenses.type"));
        colType.setCellValueFactory(new PropertyValueFactory<>("typeDepenseDesignation"));

        TableColumn<ModeleDepense, ModeleDepense> colMontant = new TableColumn<>(I18n.t("depenses.montant"));
        // The row is wrapped in a property so the cell factory below can read getMontant itself;
        // for example, 1500.0 is shown as "1500 DZD".
        colMontant.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colMontant.setCellFactory(c -> new TableCell<ModeleDepense, ModeleDepense>() {
            @Override
            protected void updateItem(ModeleDepense item, boolean empty) {
                // Cells are recycled as the table scrolls, so empty or null cells must have their
                // text cleared, or they would show an old amount.
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : formaterMontant(item.getMontant()) + " DZD");
            }
        });

        TableColumn<ModeleDepense, String> colDate = new TableColumn<>(I18n.t("depenses.date"));
        colDate.setCellValueFactory(new PropertyValueFactory<>("date"));

        TableColumn<ModeleDepense, String> colDescription = new TableColumn<>(I18n.t("depenses.description"));
        colDescription.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<ModeleDepense, ModeleDepense> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(c -> new TableCell<ModeleDepense, ModeleDepense>() {
            @Override
            protected void updateItem(ModeleDepense depense, boolean empty) {
                super.updateItem(depense, empty);
                // The graphic is removed from cells that become empty; otherwise the buttons of an
                // earlier row would stay visible on blank lines.
                if (empty || depense == null) {
                    setGraphic(null);
                    return;
                }
                // Each button's lambda captures this row's depense, so edit and delete act on the
                // row that was clicked.
                setGraphic(Ui.groupeActions(
                        Ui.boutonModifier(() -> ouvrirFormDepense(depense)),
                        Ui.boutonSupprimer(() -> supprimerDepense(depense))));
            }
        });

        tableDepenses.getColumns().add(colType);
        tableDepenses.getColumns().add(colMontant);
        tableDepenses.getColumns().add(colDate);
        tableDepenses.getColumns().add(colDescription);
        tableDepenses.getColumns().add(colActions);
        tableDepenses.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableDepenses.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /**
     * chargerDepenses : katjib la page courante dial les dépenses men l'API f thread ekher,
     * w katmettre à jour la table, la pagination w le total dial la page.
     */
    private void chargerDepenses() {
        // The counter is incremented before the thread starts. If "next" is clicked twice quickly,
        // loads 1 and 2 are both in flight; if load 1 answers last, its numero no longer matches
        // the counter and the result is dropped.
        int numero = ++dernierChargementDepenses;
        new Thread(() -> {
            try {
                // The page number is read when the request is built, so it is the page value at
                // the moment the thread runs.
                JSONObject reponse = NetworkApi.httpGet("/api/v1/etablissement/depenses?page=" + pageDepenses);
                // Only status 200 counts as success. Any other status shows the server message,
                // and a null response shows nothing.
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONArray lignes = reponse.optJSONArray("data");
                    List<ModeleDepense> liste = new ArrayList<>();
                    // The total covers only the rows on this page, not every page. For example,
                    // rows of 1000 and 250.5 give 1250.5.
                    double total = 0;
                    if (lignes != null) {
                        for (int i = 0; i < lignes.length(); i++) {
                            ModeleDepense depense = ModeleDepense.fromJson(lignes.optJSONObject(i));
                            liste.add(depense);
                            total += depense.getMontant();
                        }
                    }
                    // The total is copied into a local that is never reassigned so the runLater
                    // lambda can capture it.
                    double totalFinal = total;
                    JSONObject meta = reponse.optJSONObject("meta");
                    // When meta or its last_page key is missing, the table is treated as having a
                    // single page.
                    int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                    Platform.runLater(() -> {
                        if (numero != dernierChargementDepenses) return;
                        // If rows were deleted so that the current page no longer exists (for
                        // example page 3 when the server now reports last_page 2), the page is
                        // moved to the last one and reloaded. The new load gets a new number, so
                        // this stale result is not displayed.
                        if (pageDepenses > derniere) { pageDepenses = derniere; chargerDepenses(); return; }
                        dernierePageDepenses = derniere;
                        tableDepenses.setItems(FXCollections.observableArrayList(liste));
                        lblPageDepenses.setText(pageDepenses + " / " + dernierePageDepenses);
                        lblTotalDepenses.setText(I18n.t("depenses.total") + " : " + formaterMontant(totalFinal) + " DZD");
                        // The buttons are disabled at the first and last page. On a single page
                        // both are disabled.
                        btnPrecDepenses.setDisable(pageDepenses <= 1);
                        btnSuivDepenses.setDisable(pageDepenses >= dernierePageDepenses);
                    });
                } else if (reponse != null) {
                    // The server's message is used when it is present; otherwise the generic
                    // server-error text is shown.
                    String mes = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(mes));
                }
            } catch (Exception e) {
                // Any failure, whether network, parsing or a bad row, ends here with the same
                // network-error message, and the table keeps its previous content.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void depensePrecedente() {
        // This guard keeps the page at 1 or more, even if the handler runs while the button is
        // still enabled.
        if (pageDepenses > 1) {
            pageDepenses--;
            chargerDepenses();
        }
    }

    @FXML
    private void depenseSuivante() {
        if (pageDepenses < dernierePageDepenses) {
            pageDepenses++;
            chargerDepenses();
        }
    }

    @FXML
    private void ajouterDepense() {
        // Passing null puts the form in create mode: fields start empty and the POST goes to the
        // create route.
        ouvrirFormDepense(null);
    }

    /**
     * ouvrirFormDepense : katjib la liste complète dial les types, men b3d katbayyin l'formulaire.
     * Ila ma kayn hta type, katbayyin erreur.
     * @param existant (ModeleDepense) la dépense à modifier, ou null l'ajout.
     */
    private void ouvrirFormDepense(ModeleDepense existant) {
        // Awwel: njibou l'types (bach ibano fl'select).
        new Thread(() -> {
            // The full, unpaginated list of types is fetched each time the form opens, so the
            // selector shows every type and not just the page shown in tableTypes.
            List<ModeleTypeDepense> types = new ArrayList<>();
            try {
                JSONObject reponse = NetworkApi.httpGet("/api/v1/etablissement/types-depenses-non-pagines");
                // A null response matches neither branch, so it falls through with an empty list
                // and ends in the "no type" message below.
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONArray lignes = reponse.optJSONArray("data");
                    if (lignes != null) {
                        for (int i = 0; i < lignes.length(); i++) {
                            types.add(ModeleTypeDepense.fromJson(lignes.optJSONObject(i)));
                        }
                    }
                } else if (reponse != null) {
                    String mes = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(mes));
                    // Returning here keeps the form closed, so no error message is followed by an
                    // empty selector.
                    return;
                }
            } catch (Exception ignored) {
                // Katban l'erreur, machi « aucun type ».
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
                return;
            }
            // The form is a modal dialog with showAndWait, so it has to be built and shown on the
            // JavaFX thread.
            Platform.runLater(() -> {
                // A type is required to save, so with no types the form is not opened at all.
                if (types.isEmpty()) {
                    Ui.erreur(I18n.t("depenses.aucunType"));
                    return;
                }
                afficherFormDepense(existant, types);
            });
        }).start();
    }

    /**
     * afficherFormDepense : tatjamma l'formulaire ta3 la dépense (select type + montant + date + description).
     * Type khassou ykoun mkhtar w montant ma ykounch négatif.
     * @param existant (ModeleDepense) la dépense à modifier, ou null l'ajout.
     * @param types (List<ModeleTypeDepense>) les types li ibano fl'select.
     */
    private void afficherFormDepense(ModeleDepense existant, List<ModeleTypeDepense> types) {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));

        ComboBox<ModeleTypeDepense> selectType = new ComboBox<>(FXCollections.observableArrayList(types));
        selectType.setMaxWidth(Double.MAX_VALUE);
        selectType.setPromptText(I18n.t("depenses.choisirType"));
        // The existing type is preselected by comparing ids with equals. If no type matches, the
        // selector stays empty and saving is refused until a type is chosen.
        if (existant != null) {
            for (ModeleTypeDepense t : types) {
                if (t.getId() != null && t.getId().equals(existant.getTypeDepenseId())) {
                    selectType.setValue(t); // sélection f l'ComboBox
                    break;
                }
            }
        }

        // The amount is prefilled through formaterMontant: 1500.0 becomes "1500", which parses
        // back to 1500.0.
        TextField champMontant = new TextField(existant == null ? "" : formaterMontant(existant.getMontant()));
        TextField champDate = new TextField(existant == null ? "" : existant.getDate());
        // The date is not checked on the client side; the text is sent as typed.
        champDate.setPromptText("YYYY-MM-DD");
        TextArea champDescription = new TextArea(existant == null ? "" : existant.getDescription());
        champDescription.setPrefRowCount(3);

        grille.add(new Label(I18n.t("depenses.type")), 0, 0);
        grille.add(selectType, 1, 0);
        grille.add(new Label(I18n.t("depenses.montant") + " (DZD)"), 0, 1);
        grille.add(champMontant, 1, 1);
        grille.add(new Label(I18n.t("depenses.date") + " (" + I18n.t("commun.optionnel") + ")"), 0, 2);
        grille.add(champDate, 1, 2);
        grille.add(new Label(I18n.t("depenses.description")), 0, 3);
        grille.add(champDescription, 1, 3);

        Optional<ButtonType> resultat = Ui.formulaire(
                existant == null ? I18n.t("depenses.ajouterTitre") : I18n.t("depenses.modifierTitre"), grille).showAndWait();
        // Closing or cancelling the dialog exits without a request or a reload.
        if (resultat.isEmpty() || resultat.get() != ButtonType.OK) {
            return;
        }
        ModeleTypeDepense typeChoisi = selectType.getValue();
        double montant;
        try {
            // Double.parseDouble takes "12.5" but throws on "12,5", so a comma decimal leads to
            // the invalid-input message.
            montant = Double.parseDouble(champMontant.getText().trim());
        } catch (NumberFormatException e) {
            Ui.erreur(I18n.t("depenses.saisieInvalide"));
            return;
        }
        // Zero is accepted and negative amounts are refused. The dialog is already closed at this
        // point, so the values that were typed are not kept.
        if (typeChoisi == null || montant < 0) {
            Ui.erreur(I18n.t("depenses.saisieInvalide"));
            return;
        }
        JSONObject payload = new JSONObject();
        Json.put(payload, "type_depense_id", typeChoisi.getId());
        Json.put(payload, "montant", montant);
        // A blank date is left out of the payload rather than sent as an empty string.
        String date = champDate.getText().trim();
        if (!date.isEmpty()) {
            Json.put(payload, "date", date);
        }
        // The description is always sent; it may be an empty string.
        Json.put(payload, "description", champDescription.getText().trim());
        // The request runs off the JavaFX thread. A null existant targets the create route, and
        // otherwise the edit route built from the expense id.
        new Thread(() -> { // ferr lThread-ekher
            try {
                JSONObject resp = NetworkApi.httpPost(payload,
                        existant == null ? "/api/v1/etablissement/depenses"
                                : ExternalRouteEtab.depenseModifier(existant.getId()));
                // Only statuses of 400 or more are reported; a null response produces no message.
                if (resp != null && resp.optInt("http_status") >= 400) {
                    String mes = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(mes)); // ferr lGUI-thread
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The page is reloaded whether the save worked or not. This runLater is queued after
            // any error message, so the message is shown first.
            Platform.runLater(this::chargerDepenses);
        }).start();
    }

    /**
     * supprimerDepense : katmse7 la dépense par l'API ba3d la confirmation, w katrecharger la liste.
     * @param depense (ModeleDepense) la dépense à supprimer.
     */
    private void supprimerDepense(ModeleDepense depense) {
        // Confirmation is asked on the JavaFX thread before any thread starts; refusing means
        // nothing is sent.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression"))) { // byqa ytlab tsdiq 9bel suppression
            return;
        }
        new Thread(() -> {
            try {
                // Deletion is a POST with an empty body to the delete route built from the expense
                // id.
                JSONObject reponse = NetworkApi.httpPost(new JSONObject(),
                        ExternalRouteEtab.depenseSupprimer(depense.getId()));
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String mes = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(mes)); // ferr lGUI-thread
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // After a delete the current page may be past the last one; the clamp in
            // chargerDepenses then moves back a page.
            Platform.runLater(this::chargerDepenses);
        }).start();
    }

    /**
     * Same layout as the expense table: the actions column takes the whole row so its buttons can
     * edit or delete that type.
     */
    private void construireColonnesTypes() {
        TableColumn<ModeleTypeDepense, String> colDesignation = new TableColumn<>(I18n.t("depenses.designation"));
        colDesignation.setCellValueFactory(new PropertyValueFactory<>("designation"));

        TableColumn<ModeleTypeDepense, String> colDescription = new TableColumn<>(I18n.t("depenses.description"));
        colDescription.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<ModeleTypeDepense, ModeleTypeDepense> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(c -> new TableCell<ModeleTypeDepense, ModeleTypeDepense>() {
            @Override
            protected void updateItem(ModeleTypeDepense type, boolean empty) {
                super.updateItem(type, empty);
                if (empty || type == null) {
                    setGraphic(null);
                    return;
                }
                setGraphic(Ui.groupeActions(
                        Ui.boutonModifier(() -> ouvrirFormType(type)),
                        Ui.boutonSupprimer(() -> supprimerType(type))));
            }
        });

        tableTypes.getColumns().add(colDesignation);
        tableTypes.getColumns().add(colDescription);
        tableTypes.getColumns().add(colActions);
        tableTypes.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableTypes.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /**
     * chargerTypes : katjib la page courante dial les types men l'API f thread ekher,
     * w katmettre à jour la table w la pagination.
     */
    private void chargerTypes() {
        // This counter is separate from the expense one, so type and expense loads never discard
        // each other's results.
        int numero = ++dernierChargementTypes;
        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpGet("/api/v1/etablissement/types-depenses?page=" + pageTypes);
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONArray lignes = reponse.optJSONArray("data");
                    List<ModeleTypeDepense> liste = new ArrayList<>();
                    if (lignes != null) {
                        for (int i = 0; i < lignes.length(); i++) {
                            liste.add(ModeleTypeDepense.fromJson(lignes.optJSONObject(i)));
                        }
                    }
                    JSONObject meta = reponse.optJSONObject("meta");
                    int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                    Platform.runLater(() -> {
                        if (numero != dernierChargementTypes) return;
                        // Same clamp as for expenses: a page that no longer exists is replaced by
                        // the last one and reloaded.
                        if (pageTypes > derniere) { pageTypes = derniere; chargerTypes(); return; }
                        dernierePageTypes = derniere;
                        tableTypes.setItems(FXCollections.observableArrayList(liste));
                        lblPageTypes.setText(pageTypes + " / " + dernierePageTypes);
                        btnPrecTypes.setDisable(pageTypes <= 1);
                        btnSuivTypes.setDisable(pageTypes >= dernierePageTypes);
                    });
                } else if (reponse != null) {
                    String mes = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(mes));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void typePrecedent() {
        if (pageTypes > 1) {
            pageTypes--;
            chargerTypes();
        }
    }

    @FXML
    private void typeSuivant() {
        if (pageTypes < dernierePageTypes) {
            pageTypes++;
            chargerTypes();
        }
    }

    @FXML
    private void ajouterType() {
        ouvrirFormType(null);
    }

    /**
     * ouvrirFormType : katbayyin l'formulaire dial type (désignation obligatoire + description)
     * w katsift l'ajout ou la modification l'API.
     * @param existant (ModeleTypeDepense) le type à modifier, ou null l'ajout.
     */
    private void ouvrirFormType(ModeleTypeDepense existant) {
        // No data needs to be fetched first, so the form is built and shown directly on the
        // calling JavaFX thread.
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));

        TextField champDesignation = new TextField(existant == null ? "" : existant.getDesignation());
        TextArea champDescription = new TextArea(existant == null ? "" : existant.getDescription());
        champDescription.setPrefRowCount(3);

        grille.add(new Label(I18n.t("depenses.designation")), 0, 0);
        grille.add(champDesignation, 1, 0);
        grille.add(new Label(I18n.t("depenses.description")), 0, 1);
        grille.add(champDescription, 1, 1);

        Optional<ButtonType> resultat = Ui.formulaire(
                existant == null ? I18n.t("depenses.ajouterTypeTitre") : I18n.t("depenses.modifierTypeTitre"), grille).showAndWait();
        if (resultat.isEmpty() || resultat.get() != ButtonType.OK) {
            return;
        }
        String designation = champDesignation.getText().trim();
        // The designation is required after trimming, so a value of only spaces is refused. The
        // description may be empty.
        if (designation.isEmpty()) {
            Ui.erreur(I18n.t("depenses.typeSaisieInvalide"));
            return;
        }
        JSONObject payload = new JSONObject();
        Json.put(payload, "designation", designation);
        Json.put(payload, "description", champDescription.getText().trim());
        // Create or edit runs off the JavaFX thread, and the route is chosen by whether existant
        // is null.
        new Thread(() -> { // ferr lThread-ekher
            try {
                JSONObject resp = NetworkApi.httpPost(payload,
                        existant == null ? "/api/v1/etablissement/types-depenses"
                                : ExternalRouteEtab.typeDepenseModifier(existant.getId()));
                if (resp != null && resp.optInt("http_status") >= 400) {
                    String mes = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(mes)); // ferr lGUI-thread
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Only the types table is reloaded. Expense rows keep the type designation they were
            // loaded with until chargerDepenses runs again.
            Platform.runLater(this::chargerTypes);
        }).start();
    }

    /**
     * supprimerType : katmse7 le type par l'API ba3d la confirmation, w katrecharger la liste.
     * @param type (ModeleTypeDepense) le type à supprimer.
     */
    private void supprimerType(ModeleTypeDepense type) {
        // The designation is appended to the confirmation text so the user can see which type will
        // be deleted.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + type.getDesignation())) { // byqa ytlab tsdiq 9bel suppression
            return;
        }
        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpPost(new JSONObject(),
                        ExternalRouteEtab.typeDepenseSupprimer(type.getId()));
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String mes = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(mes)); // ferr lGUI-thread
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The types table is reloaded whatever the result, so a type refused by the server
            // stays listed.
            Platform.runLater(this::chargerTypes);
        }).start();
    }

    /**
     * formaterMontant : ila l'montant entier, kayrjja3 bla décimales.
     * @param montant le montant à formater.
     * @return le montant en texte.
     */
    private static String formaterMontant(double montant) {
        // Whole values lose the ".0" through a long cast: 1500.0 gives "1500", while 1250.5 stays
        // "1250.5". String.valueOf on a double switches to exponent form from 10 million upward,
        // so 12345678.9 gives "1.23456789E7", while 10000000.0 takes the long path and gives
        // "10000000".
        if (montant == Math.floor(montant)) {
            return String.valueOf((long) montant);
        }
        return String.valueOf(montant);
    }
}
