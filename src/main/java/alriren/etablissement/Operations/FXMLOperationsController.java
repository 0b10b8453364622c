/*
 * Shows an establishment's surgical operations as a paged, filterable table and handles the
 * actions on each row: view detail, edit, change status, record payment and print a receipt. Every
 * network call runs on its own background thread, and UI changes are posted back through
 * Platform.runLater. charger builds the query from the filter controls and the current page, and
 * the page buttons and filter handlers change pageCourante before calling it. A load counter drops
 * responses from older requests. changerEtat and payer go through envoyer, which reloads the list
 * once the request finishes.
 */
package alriren.etablissement.Operations;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.Impression;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleOperation;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FXMLOperationsController implements Initializable {

    /**
     * Formats the date filters as year-month-day for the query string.
     */
    private static final DateTimeFormatter FORMAT_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Each pair holds the status code used by the API and the I18n key of its label. The order of
     * the rows sets the order in both status combos, and libelleStatut searches these rows.
     */
    private static final String[][] STATUTS = {
        {"en_attente", "operations.enAttente"},
        {"en_cours",   "operations.enCours"},
        {"termine",    "operations.termine"},
        {"annule",     "operations.annule"},
    };

    @FXML
    private Label lblSousTitre;
    @FXML
    private Button btnAjouter;
    @FXML
    private Label lblDu;
    @FXML
    private Label lblAu;
    @FXML
    private DatePicker dateDebut;
    @FXML
    private DatePicker dateFin;
    @FXML
    private ComboBox<String[]> comboStatut;
    @FXML
    private ComboBox<String[]> comboPaye;
    @FXML
    private Button btnFiltrer;
    @FXML
    private Button btnReinit;
    @FXML
    private TableView<ModeleOperation> tableOperations;
    @FXML
    private Button btnPrecedent;
    @FXML
    private Button btnSuivant;
    @FXML
    private Label lblPage;

    /**
     * One-based page number sent as the page query parameter.
     */
    private int pageCourante = 1;
    /**
     * Taken from meta.last_page of the last accepted response, so it stays 1 until a page loads.
     */
    private int dernierePage = 1;
    /**
     * Raised by each charger call, so a response is applied only if no newer load started after
     * it.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("operations.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("operationsEtab.nouvelle"));
        lblDu.setText(I18n.t("benefices.du"));
        lblAu.setText(I18n.t("benefices.au"));
        btnFiltrer.setText(I18n.t("consultationsEtab.filtrer"));
        btnReinit.setText(I18n.t("consultationsEtab.reinitialiser"));

        // Each combo item is {code, label}. Only the label at index 1 is displayed, and index 0 is
        // what charger puts in the query.
        StringConverter<String[]> converteurLibelle = new StringConverter<String[]>() {
            @Override
            public String toString(String[] e) {
                return e == null ? "" : e[1];
            }

            @Override
            public String[] fromString(String s) {
                return null;
            }
        };
        comboStatut.setConverter(converteurLibelle);
        // A null code means "all": charger skips the statut parameter when index 0 is null.
        comboStatut.getItems().add(new String[] {null, I18n.t("operations.tous")});
        for (String[] s : STATUTS) {
            comboStatut.getItems().add(new String[] {s[0], I18n.t(s[1])});
        }
        comboStatut.getSelectionModel().selectFirst();

        comboPaye.setConverter(converteurLibelle);
        comboPaye.getItems().add(new String[] {null, I18n.t("operationsEtab.tousPaiements")});
        // These codes are appended as-is, giving paye=true or paye=false.
        comboPaye.getItems().add(new String[] {"true", I18n.t("operationsEtab.filtrePaye")});
        comboPaye.getItems().add(new String[] {"false", I18n.t("operationsEtab.filtreImpaye")});
        comboPaye.getSelectionModel().selectFirst();

        construireColonnes();
        // Columns must exist before the first load. That load uses page 1, no dates and the "all"
        // entries just selected.
        charger();
    }

    private void construireColonnes() {
        TableColumn<ModeleOperation, String> colDate = new TableColumn<>(I18n.t("operations.dateHeure"));
        // Trimming removes the trailing space when the time is empty, so "date " shows as "date".
        colDate.setCellValueFactory(c -> new SimpleStringProperty(
            (c.getValue().getDate() + " " + c.getValue().getHeure()).trim()));
        colDate.setPrefWidth(130);

        TableColumn<ModeleOperation, String> colType = new TableColumn<>(I18n.t("operations.type"));
        colType.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getTypeOperation()));
        colType.setPrefWidth(160);

        TableColumn<ModeleOperation, String> colBloc = new TableColumn<>(I18n.t("operations.bloc"));
        colBloc.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getBlocOperatoire()));
        colBloc.setPrefWidth(130);

        TableColumn<ModeleOperation, ModeleOperation> colStatut = new TableColumn<>(I18n.t("operations.statut"));
        // Status, price, payment and actions columns carry the whole row so their cell factories
        // can read several fields at once.
        colStatut.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colStatut.setPrefWidth(120);
        colStatut.setCellFactory(col -> new TableCell<ModeleOperation, ModeleOperation>() {
            @Override
            protected void updateItem(ModeleOperation m, boolean vide) {
                // Cells are reused while scrolling, so empty or null rows must clear the graphic.
                // Otherwise an old badge stays visible.
                super.updateItem(m, vide);
                // The label comes from libelleStatut, which returns the raw code for statuses not
                // listed in STATUTS. The raw code is also passed as the badge's second argument.
                setGraphic((vide || m == null) ? null : Ui.badge(libelleStatut(m.getStatut()), m.getStatut()));
            }
        });

        TableColumn<ModeleOperation, ModeleOperation> colPrix = new TableColumn<>(I18n.t("operations.prix"));
        colPrix.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colPrix.setPrefWidth(100);
        colPrix.setCellFactory(col -> new TableCell<ModeleOperation, ModeleOperation>() {
            @Override
            protected void updateItem(ModeleOperation m, boolean vide) {
                super.updateItem(m, vide);
                // montant drops a zero fraction, so a price of 1500.0 shows as "1500 DZD".
                setText((vide || m == null) ? null : montant(m.getPrix()) + " DZD");
            }
        });

        TableColumn<ModeleOperation, ModeleOperation> colPaiement = new TableColumn<>(I18n.t("operations.paiement"));
        colPaiement.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colPaiement.setPrefWidth(100);
        colPaiement.setCellFactory(col -> new TableCell<ModeleOperation, ModeleOperation>() {
            @Override
            protected void updateItem(ModeleOperation m, boolean vide) {
                super.updateItem(m, vide);
                if (vide || m == null) {
                    setGraphic(null);
                } else {
                    setGraphic(m.isPaye()
                        ? Ui.badge(I18n.t("operations.paye"), "paye")
                        : Ui.badge(I18n.t("operations.impaye"), "impaye"));
                }
            }
        });

        TableColumn<ModeleOperation, ModeleOperation> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colActions.setPrefWidth(180);
        colActions.setCellFactory(col -> new TableCell<ModeleOperation, ModeleOperation>() {
            @Override
            protected void updateItem(ModeleOperation m, boolean vide) {
                super.updateItem(m, vide);
                if (vide || m == null) {
                    setGraphic(null);
                    return;
                }
                // Rows always get view, edit and change-status buttons. The fourth button depends
                // on payment: unpaid rows get a payment button, paid rows a receipt print button.
                List<Button> btns = new ArrayList<>();
                btns.add(Ui.boutonVoir(I18n.t("operations.voirDetail"), () -> ouvrirDetail(m)));
                btns.add(Ui.boutonModifier(() -> ouvrirFormulaire(m)));
                btns.add(Ui.boutonIcone(FontAwesomeIcon.EXCHANGE, "btn-table",
                    I18n.t("operationsEtab.changerEtat"), () -> changerEtat(m)));
                if (!m.isPaye()) {
                    btns.add(Ui.boutonEncaisser(() -> payer(m)));
                } else {
                    btns.add(Ui.boutonIcone(FontAwesomeIcon.PRINT, "btn-table",
                        I18n.t("impression.recuImprimer"), () -> imprimerRecu(m)));
                }
                setGraphic(Ui.groupeActions(btns.toArray(new Button[0])));
            }
        });

        tableOperations.getColumns().add(colDate);
        tableOperations.getColumns().add(colType);
        tableOperations.getColumns().add(colBloc);
        tableOperations.getColumns().add(colStatut);
        tableOperations.getColumns().add(colPrix);
        tableOperations.getColumns().add(colPaiement);
        tableOperations.getColumns().add(colActions);
        // Columns share the table width, so their preferred widths act as proportions.
        tableOperations.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableOperations.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void charger() {
        // The load number and the filter values are read here on the FX thread, before the worker
        // starts.
        int numero = ++dernierChargement;
        LocalDate debut = dateDebut.getValue();
        LocalDate fin = dateFin.getValue();
        String[] statut = comboStatut.getValue();
        String[] paye = comboPaye.getValue();
        new Thread(() -> {
            try {
                // Each non-empty filter adds a parameter. For example, page 2 with status "en
                // cours" and "unpaid" selected gives ?page=2&statut=en_cours&paye=false.
                String url = "/api/v1/etablissement/operations?page=" + pageCourante;
                if (debut != null) {
                    url += "&date_debut=" + debut.format(FORMAT_ISO);
                }
                if (fin != null) {
                    url += "&date_fin=" + fin.format(FORMAT_ISO);
                }
                if (statut != null && statut[0] != null) {
                    url += "&statut=" + statut[0];
                }
                if (paye != null && paye[0] != null) {
                    url += "&paye=" + paye[0];
                }

                JSONObject resp = NetworkApi.httpGet(url);
                // Only a 200 response updates the table. Any other status, or a null response,
                // leaves the current rows shown with no message, while an exception shows a
                // network error.
                if (resp != null && resp.optInt("http_status") == 200) {
                    JSONArray data = resp.optJSONArray("data");
                    List<ModeleOperation> lignes = new ArrayList<>();
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            lignes.add(ModeleOperation.fromJson(data.optJSONObject(i)));
                        }
                    }
                    JSONObject meta = resp.optJSONObject("meta");
                    // A missing meta object or last_page field counts as a single page.
                    int last = (meta != null) ? meta.optInt("last_page", 1) : 1;
                    Platform.runLater(() -> {
                        // If the user filtered or paged again before this answer arrived,
                        // dernierChargement has moved on, and this older result is dropped.
                        if (numero != dernierChargement) return;
                        dernierePage = last;
                        tableOperations.setItems(FXCollections.observableArrayList(lignes));
                        lblPage.setText(pageCourante + " / " + dernierePage);
                        // With page 1 of 1 both buttons are disabled, and with page 2 of 3 both
                        // are enabled.
                        btnPrecedent.setDisable(pageCourante <= 1);
                        btnSuivant.setDisable(pageCourante >= dernierePage);
                    });
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void filtrer() {
        // A new filter can change the page count, so the load starts again from the first page.
        pageCourante = 1;
        charger();
    }

    @FXML
    private void reinitialiser() {
        // Clearing the controls and going back to page 1 makes the next load match the initial
        // one.
        dateDebut.setValue(null);
        dateFin.setValue(null);
        comboStatut.getSelectionModel().selectFirst();
        comboPaye.getSelectionModel().selectFirst();
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() {
        // Also guarded here so the page number cannot drop below 1, even if the button is somehow
        // enabled.
        if (pageCourante > 1) {
            pageCourante--;
            charger();
        }
    }

    @FXML
    private void pageSuivante() {
        // Checked against the last page received, so the user cannot page past the end.
        if (pageCourante < dernierePage) {
            pageCourante++;
            charger();
        }
    }

    @FXML
    private void ajouter() {
        ouvrirFormulaire(null);
    }

    /**
     * A null m opens an empty creation form. Otherwise the row's id is passed so the form edits
     * that operation.
     */
    private void ouvrirFormulaire(ModeleOperation m) {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("FXMLOperationForm.fxml"));
            Parent vue = fxml.load();
            FXMLOperationFormController ctrl = fxml.getController();
            // The same return action goes to both the form controller and the full-page screen. It
            // navigates back to the operations menu entry.
            Runnable retour = () -> FXMLInitialController.instance.naviguerParCle("menuEtab.operations");
            ctrl.init(m == null ? null : m.getId(), retour);
            String titre = (m == null) ? I18n.t("operationsEtab.ajouterTitre") : I18n.t("operationsEtab.modifierTitre");
            FXMLInitialController.instance.afficherEcranPleinPage(vue, titre, retour);
        } catch (Exception e) {
            System.err.println("Erreur ouverture formulaire opération : " + e);
            e.printStackTrace();
            Ui.erreur(I18n.t("commun.erreurOuverture"));
        }
    }

    private void changerEtat(ModeleOperation m) {
        // A separate combo is built without the "all" entry, because a new status has to be a real
        // code.
        ComboBox<String[]> combo = new ComboBox<>();
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.setConverter(new StringConverter<String[]>() {
            @Override
            public String toString(String[] e) {
                return e == null ? "" : e[1];
            }

            @Override
            public String[] fromString(String s) {
                return null;
            }
        });
        for (String[] s : STATUTS) {
            String[] element = {s[0], I18n.t(s[1])};
            combo.getItems().add(element);
            // The row's current status is preselected. If the code is not in STATUTS, nothing is
            // selected, and OK sends nothing until the user picks a value.
            if (s[0].equals(m.getStatut())) {
                combo.setValue(element);
            }
        }
        VBox contenu = new VBox(10, new Label(I18n.t("operations.statut")), combo);
        contenu.setPadding(new Insets(6));
        Optional<ButtonType> reponse = Ui.formulaire(I18n.t("operationsEtab.changerEtatTitre"), contenu).showAndWait();
        // Cancelling, closing the dialog or leaving the combo empty sends nothing and does not
        // reload.
        if (reponse.isPresent() && reponse.get() == ButtonType.OK && combo.getValue() != null) {
            String nouveau = combo.getValue()[0];
            envoyer(() -> NetworkApi.httpPost(Json.put(new JSONObject(), "statut", nouveau),
                ExternalRouteEtab.operationEtat(m.getId())));
        }
    }

    private void payer(ModeleOperation m) {
        // Payment is sent only after confirmation, with an empty JSON body, to the row's payment
        // route.
        if (!Ui.confirmer(I18n.t("operationsEtab.confirmerPaiement"))) {
            return;
        }
        envoyer(() -> NetworkApi.httpPost(new JSONObject(), ExternalRouteEtab.operationPayer(m.getId())));
    }

    /**
     * Like a Supplier, but allowed to throw checked exceptions, so network calls can be passed
     * straight to envoyer.
     */
    private interface AppelApi {
        JSONObject executer() throws Exception;
    }

    /**
     * Runs the call on a worker thread. Any status of 400 or more shows the server's message, or a
     * generic server error if there is none, and an exception shows a network error.
     */
    private void envoyer(AppelApi appel) {
        new Thread(() -> {
            try {
                JSONObject resp = appel.executer();
                if (resp != null && resp.optInt("http_status") >= 400) {
                    String msg = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Runs whatever the outcome, so the table shows the server's current state even after
            // a failure. It is posted to the FX thread because charger reads the filter controls.
            Platform.runLater(this::charger);
        }).start();
    }

    /**
     * The patient name comes from the detail endpoint. If that request fails or returns no
     * patient, the receipt is still built, with an empty name.
     */
    private void imprimerRecu(ModeleOperation m) {
        new Thread(() -> {
            String patient = "";
            try {
                JSONObject resp = NetworkApi.httpGet(ExternalRouteEtab.operationDetail(m.getId()));
                if (resp != null && resp.optInt("http_status") == 200) {
                    // Accepts both a response with a data wrapper and one whose fields are at the
                    // top level.
                    JSONObject data = resp.optJSONObject("data") != null ? resp.optJSONObject("data") : resp;
                    JSONObject pat = data.optJSONObject("patient");
                    if (pat != null) {
                        patient = (pat.optString("nom", "") + " " + pat.optString("prenom", "")).trim();
                    }
                }
            } catch (Exception ignore) {
            }
            final String nomPatient = patient;
            Platform.runLater(() -> {
                // The receipt has one line, the operation type with its formatted price, and uses
                // the total and payment state taken from the row.
                List<String[]> lignes = Collections.singletonList(
                    new String[] {m.getTypeOperation(), montant(m.getPrix()) + " DZD"});
                Impression.apercu(Impression.recuEtablissement(nomPatient, m.getDate(),
                    lignes, m.getPrix(), m.isPaye()));
            });
        }).start();
    }

    /**
     * Loads the full record on a worker thread. Any failure, or a status other than 200, leaves
     * detail null, and the user then sees the "no detail" error.
     */
    private void ouvrirDetail(ModeleOperation m) {
        new Thread(() -> {
            JSONObject data = null;
            try {
                JSONObject resp = NetworkApi.httpGet(ExternalRouteEtab.operationDetail(m.getId()));
                if (resp != null && resp.optInt("http_status") == 200) {
                    data = resp.optJSONObject("data") != null ? resp.optJSONObject("data") : resp;
                }
            } catch (Exception ignore) {
            }
            // Copied into a final variable because the lambda below cannot capture data, which is
            // assigned more than once.
            final JSONObject detail = data;
            Platform.runLater(() -> {
                if (detail == null) {
                    Ui.erreur(I18n.t("operations.aucunDetail"));
                    return;
                }
                afficherDetail(detail);
            });
        }).start();
    }

    private void afficherDetail(JSONObject data) {
        VBox contenu = new VBox(10);
        contenu.setPadding(new Insets(6));
        contenu.setMaxWidth(520);

        // Nested objects may be missing. Each missing one gives an empty value, which ajouterLigne
        // turns into the "none" label.
        JSONObject patient = data.optJSONObject("patient");
        String nomPatient = (patient != null)
            ? (patient.optString("nom", "") + " " + patient.optString("prenom", "")).trim() : "";
        ajouterLigne(contenu, I18n.t("operations.patient"), nomPatient);

        JSONObject type = data.optJSONObject("type_operation");
        ajouterLigne(contenu, I18n.t("operations.type"),
            type != null ? type.optString("designation", "") : "");
        JSONObject bloc = data.optJSONObject("bloc_operatoire");
        ajouterLigne(contenu, I18n.t("operations.bloc"),
            bloc != null ? bloc.optString("designation", "") : "");
        ajouterLigne(contenu, I18n.t("operations.dateHeure"),
            (data.optString("date", "") + " " + data.optString("heure", "")).trim());
        ajouterLigne(contenu, I18n.t("operations.medecins"), noms(data.optJSONArray("medecins")));
        ajouterLigne(contenu, I18n.t("operations.assistants"), noms(data.optJSONArray("assistants")));
        ajouterLigne(contenu, I18n.t("operations.statut"), libelleStatut(data.optString("statut", "")));
        // A missing price defaults to 0 and is shown as "0 DZD".
        ajouterLigne(contenu, I18n.t("operations.prix"), montant(data.optDouble("prix", 0)) + " DZD");
        ajouterLigne(contenu, I18n.t("operations.paiement"),
            data.optBoolean("paye", false) ? I18n.t("operations.paye") : I18n.t("operations.impaye"));

        ScrollPane scroll = new ScrollPane(contenu);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(420);
        scroll.setStyle("-fx-background-color: transparent;");

        Dialog<ButtonType> dialog = Ui.formulaire(I18n.t("operations.detailTitre"), scroll);
        // Replaces the buttons supplied by Ui.formulaire with a single close button, so the detail
        // view cannot be confirmed.
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dialog.getDialogPane().setMinWidth(560);
        // lookupButton can return null, so the close button is relabelled only if it is found.
        Button fermer = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        if (fermer != null) {
            fermer.setText(I18n.t("commun.fermer"));
        }
        dialog.showAndWait();
    }

    private void ajouterLigne(VBox contenu, String libelle, String valeur) {
        Label l = new Label(libelle);
        l.getStyleClass().add("section-titre");
        // Empty or null values show the translated "none" label instead of an empty line.
        Label v = new Label((valeur == null || valeur.isEmpty()) ? I18n.t("consultationsEtab.aucun") : valeur);
        v.setWrapText(true);
        v.setMaxWidth(500);
        contenu.getChildren().add(new VBox(2, l, v));
    }

    /**
     * Joins "nom prenom" for each entry with ", ", skipping entries that are not objects or whose
     * name is blank. For example, [{nom:A, prenom:B}, {}, {nom:C}] gives "A B, C".
     */
    private static String noms(JSONArray tab) {
        if (tab == null || tab.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tab.length(); i++) {
            JSONObject o = tab.optJSONObject(i);
            if (o != null) {
                String nom = (o.optString("nom", "") + " " + o.optString("prenom", "")).trim();
                if (!nom.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(nom);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the translated label for a known code and the code itself otherwise. A null code
     * matches no row and comes back as null.
     */
    private static String libelleStatut(String code) {
        for (String[] s : STATUTS) {
            if (s[0].equals(code)) {
                return I18n.t(s[1]);
            }
        }
        return code;
    }

    private static String montant(double v) {
        // Whole numbers are printed without a decimal part, so 2500.0 gives "2500" while 2500.5
        // stays "2500.5".
        return (v == Math.floor(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
