/*
 * Loads one page of hospitalisation records from the establishment API on a background thread and
 * shows them in a table with price, payment badge and row actions. The records can be filtered by
 * an optional date range and payment state. charger builds the query from pageCourante and the
 * filter controls, then applies the result on the FX thread only if no newer load has started
 * since. The filter, reset and paging handlers change pageCourante and call charger again. Pay and
 * delete post to a route through envoyer, which then reloads the list; add and edit open a
 * full-page form that returns to this screen.
 */
package alriren.etablissement.Hospitalisations;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.Impression;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleHospitalisation;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Espace d'un établissement : liste des hospitalisations.
 * Filtres date et état de paiement.
 */
public class FXMLHospitalisationsController implements Initializable {

    /**
     * Turns a LocalDate into a four-digit year, month and day joined by dashes, the form sent in
     * the date_debut and date_fin query parameters.
     */
    private static final DateTimeFormatter FORMAT_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private Label lblDu;
    @FXML private Label lblAu;
    @FXML private DatePicker dateDebut;
    @FXML private DatePicker dateFin;
    /**
     * Each item is a pair: index 0 is the value sent as the paye parameter (null means no payment
     * filter), and index 1 is the label shown.
     */
    @FXML private ComboBox<String[]> comboPaye;
    @FXML private Button btnFiltrer;
    @FXML private Button btnReinit;
    @FXML private TableView<ModeleHospitalisation> tableHospit;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * One-based page number that is sent to the server; pageSuivante keeps it at or below
     * dernierePage, and charger clamps it to the server's last page.
     */
    private int pageCourante = 1;
    /**
     * Last page as reported by the server's meta.last_page, used to enable or disable the next
     * button.
     */
    private int dernierePage = 1;
    /**
     * Counts each charger call, so a response that arrives after a newer request has started is
     * thrown away.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("hospitalisationsEtab.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        lblDu.setText(I18n.t("benefices.du"));
        lblAu.setText(I18n.t("benefices.au"));
        btnFiltrer.setText(I18n.t("consultationsEtab.filtrer"));
        btnReinit.setText(I18n.t("consultationsEtab.reinitialiser"));

        // Only the display direction is used: the combo shows the label at index 1 and fromString
        // returns null.
        comboPaye.setConverter(new StringConverter<String[]>() {
            @Override public String toString(String[] f) { return f == null ? "" : f[1]; }
            @Override public String[] fromString(String s) { return null; }
        });
        comboPaye.getItems().add(new String[] { null, I18n.t("hospitalisationsEtab.tous") });
        comboPaye.getItems().add(new String[] { "true", I18n.t("hospitalisationsEtab.paye") });
        comboPaye.getItems().add(new String[] { "false", I18n.t("hospitalisationsEtab.impaye") });
        // Selects the entry with a null value, so the first load has no payment filter.
        comboPaye.getSelectionModel().selectFirst();

        // The columns are added before charger runs, because its asynchronous result only replaces
        // the table items.
        construireColonnes();
        charger();
    }

    @SuppressWarnings("unchecked")
    private void construireColonnes() {
        // Each plain text column reads one string getter of the row through colonne.
        tableHospit.getColumns().add(colonne(I18n.t("hospitalisationsEtab.dateEntree"), h -> h.getDateEntree()));
        tableHospit.getColumns().add(colonne(I18n.t("hospitalisationsEtab.dateSortiePrevue"), h -> h.getDateSortiePrevue()));
        tableHospit.getColumns().add(colonne(I18n.t("hospitalisationsEtab.chambre"), h -> h.getChambreDesignation()));
        tableHospit.getColumns().add(colonne(I18n.t("consultations.patient"), h -> h.getPatientNomComplet()));

        TableColumn<ModeleHospitalisation, ModeleHospitalisation> colPrix =
                new TableColumn<>(I18n.t("hospitalisationsEtab.prixTotal"));
        // The cell value is the whole row, so the cell factory can read the price or the payment
        // state itself.
        colPrix.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colPrix.setPrefWidth(110);
        colPrix.setCellFactory(c -> new TableCell<ModeleHospitalisation, ModeleHospitalisation>() {
            @Override
            protected void updateItem(ModeleHospitalisation h, boolean empty) {
                super.updateItem(h, empty);
                // Gives "1500 DZD" for a price of 1500.0 and "1500.5 DZD" for 1500.5, through
                // montant.
                setText(empty || h == null ? null : montant(h.getPrix()) + " DZD");
            }
        });

        TableColumn<ModeleHospitalisation, ModeleHospitalisation> colPaiement =
                new TableColumn<>(I18n.t("consultations.paiement"));
        colPaiement.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colPaiement.setPrefWidth(100);
        colPaiement.setCellFactory(c -> new TableCell<ModeleHospitalisation, ModeleHospitalisation>() {
            @Override
            protected void updateItem(ModeleHospitalisation h, boolean empty) {
                super.updateItem(h, empty);
                if (empty || h == null) {
                    setGraphic(null);
                    return;
                }
                setGraphic(h.estPaye()
                    ? Ui.badge(I18n.t("consultations.paye"), "paye")
                    : Ui.badge(I18n.t("consultations.impaye"), "impaye"));
            }
        });

        TableColumn<ModeleHospitalisation, ModeleHospitalisation> colActions =
                new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colActions.setPrefWidth(150);
        colActions.setCellFactory(c -> new TableCell<ModeleHospitalisation, ModeleHospitalisation>() {
            @Override
            protected void updateItem(ModeleHospitalisation h, boolean empty) {
                super.updateItem(h, empty);
                if (empty || h == null) {
                    setGraphic(null);
                    return;
                }
                // Every row gets three buttons: edit, then collect for an unpaid stay or print
                // receipt for a paid one, then delete.
                List<Button> b = new ArrayList<>();
                b.add(Ui.boutonModifier(() -> ouvrirFormulaire(h)));
                if (!h.estPaye()) {
                    b.add(Ui.boutonEncaisser(() -> payer(h)));
                } else {
                    b.add(Ui.boutonIcone(FontAwesomeIcon.PRINT, "btn-table",
                        I18n.t("impression.recuImprimer"), () -> imprimerRecu(h)));
                }
                b.add(Ui.boutonSupprimer(() -> supprimer(h)));
                setGraphic(Ui.groupeActions(b.toArray(new Button[0])));
            }
        });

        tableHospit.getColumns().add(colPrix);
        tableHospit.getColumns().add(colPaiement);
        tableHospit.getColumns().add(colActions);
        tableHospit.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableHospit.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /**
     * A one-method interface, so colonne can take the getter lambdas used in construireColonnes.
     */
    private interface Extracteur { String valeur(ModeleHospitalisation h); }

    private TableColumn<ModeleHospitalisation, String> colonne(String titre, Extracteur e) {
        TableColumn<ModeleHospitalisation, String> col = new TableColumn<>(titre);
        col.setCellValueFactory(c -> new SimpleStringProperty(e.valeur(c.getValue())));
        return col;
    }

    private void charger() {
        // Incremented before the thread starts, so the lambda captures the number of this request
        // for the later staleness check.
        int numero = ++dernierChargement;
        // The filter values are read here on the FX thread, before the worker thread starts.
        LocalDate du = dateDebut.getValue();
        LocalDate au = dateFin.getValue();
        String[] paye = comboPaye.getValue();

        new Thread(() -> {
            try {
                // For example, page 2 with only the paid filter gives
                // "...hospitalisations?page=2&paye=true"; a date bound is added only when its
                // picker has a value.
                String url = "/api/v1/etablissement/hospitalisations?page=" + pageCourante;
                if (du != null) url += "&date_debut=" + du.format(FORMAT_ISO);
                if (au != null) url += "&date_fin=" + au.format(FORMAT_ISO);
                if (paye != null && paye[0] != null) url += "&paye=" + paye[0];

                JSONObject reponse = NetworkApi.httpGet(url);
                // A null response or any status other than 200 leaves the table unchanged, with no
                // message; only an exception shows the network error.
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONArray data = reponse.optJSONArray("data");
                    List<ModeleHospitalisation> liste = new ArrayList<>();
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            liste.add(ModeleHospitalisation.fromJson(data.optJSONObject(i)));
                        }
                    }
                    JSONObject meta = reponse.optJSONObject("meta");
                    // If meta or last_page is missing, there is taken to be a single page.
                    int derniere = meta != null ? meta.optInt("last_page", 1) : 1;

                    Platform.runLater(() -> {
                        // A newer charger call has started since this one, so this result is stale
                        // and is dropped.
                        if (numero != dernierChargement) return;
                        // If a delete leaves page 3 empty and last_page is now 2, the page moves
                        // to 2 and loads again, and this response's list is ignored.
                        if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                        dernierePage = derniere;
                        tableHospit.setItems(FXCollections.observableArrayList(liste));
                        lblPage.setText(pageCourante + " / " + dernierePage);
                        btnPrecedent.setDisable(pageCourante <= 1);
                        btnSuivant.setDisable(pageCourante >= dernierePage);
                    });
                }
            } catch (Exception e) {
                // Covers failures from the HTTP call and from JSON parsing.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * Goes back to page 1, because the old page number may not exist once the new filter is
     * applied.
     */
    @FXML private void filtrer() { pageCourante = 1; charger(); }

    @FXML
    private void reinitialiser() {
        // Clearing both pickers and choosing the null combo entry removes every query filter.
        dateDebut.setValue(null);
        dateFin.setValue(null);
        comboPaye.getSelectionModel().selectFirst();
        pageCourante = 1;
        charger();
    }

    /**
     * Both handlers stop at the page bounds, even if a disabled button is ever triggered.
     */
    @FXML private void pagePrecedente() { if (pageCourante > 1) { pageCourante--; charger(); } }
    @FXML private void pageSuivante()   { if (pageCourante < dernierePage) { pageCourante++; charger(); } }

    // ============= Formulaire =============

    @FXML private void ajouter() { ouvrirFormulaire(null); }

    /**
     * A null argument opens the form in create mode and picks the add title; otherwise the given
     * row is edited.
     */
    private void ouvrirFormulaire(ModeleHospitalisation hospitalisation) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLHospitalisationForm.fxml"));
            Parent vue = loader.load();
            FXMLHospitalisationFormController ctrl = loader.getController();
            // The same callback goes to the form and to the full-page screen, and it navigates
            // back to this list by its menu key.
            Runnable retour = () -> FXMLInitialController.instance.naviguerParCle("menuEtab.hospitalisations");
            ctrl.init(hospitalisation, retour);
            String titre = hospitalisation == null
                ? I18n.t("hospitalisationsEtab.ajouterTitre")
                : I18n.t("hospitalisationsEtab.modifierTitre");
            FXMLInitialController.instance.afficherEcranPleinPage(vue, titre, retour);
        } catch (Exception e) {
            // The exception is logged to stderr and the user only sees a generic opening error.
            System.err.println("Erreur ouverture formulaire hospitalisation : " + e);
            e.printStackTrace();
            Ui.erreur(I18n.t("commun.erreurOuverture"));
        }
    }

    private void imprimerRecu(ModeleHospitalisation h) {
        // Le reçu résume l'hospitalisation en une seule ligne.
        String designation = (I18n.t("hospitalisationsEtab.chambre") + " "
                + h.getChambreDesignation()).trim();
        List<String[]> lignes = Collections.singletonList(
            new String[] { designation, montant(h.getPrix()) + " DZD" });
        // The receipt has the patient, the entry date, the single line, the total and the paid
        // flag, and it is shown in a preview.
        Impression.apercu(Impression.recuEtablissement(h.getPatientNomComplet(),
            h.getDateEntree(), lignes, h.getPrix(), h.estPaye()));
    }

    private void payer(ModeleHospitalisation h) {
        // If the user cancels, nothing is sent.
        if (!Ui.confirmer(I18n.t("hospitalisationsEtab.confirmerPaiement"))) return;
        envoyer(ExternalRouteEtab.hospitalisationPayer(h.getId()));
    }

    private void supprimer(ModeleHospitalisation h) {
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + h.getPatientNomComplet())) return;
        envoyer(ExternalRouteEtab.hospitalisationSupprimer(h.getId()));
    }

    /**
     * Posts an empty JSON body to the given route; a status of 400 or above shows the server's
     * message, or a generic server error when the message is missing.
     */
    private void envoyer(String url) {
        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpPost(new JSONObject(), url);
                // A null response, or any status below 400, is treated as success and shows no
                // message.
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Runs after the try/catch, so the list reloads after success and after any error.
            Platform.runLater(this::charger);
        }).start();
    }

    private static String montant(double v) {
        // Whole amounts lose the ".0" through a long cast, so 2500.0 gives "2500"; other values
        // use the default double text, so 2500.75 gives "2500.75".
        return (v == Math.floor(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
