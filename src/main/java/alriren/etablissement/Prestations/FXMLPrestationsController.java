/*
 * Shows a paged, filterable table of prestations fetched from the server, and lets the user add,
 * edit, mark as paid, delete or print them. initialize fills the payment filter, builds the
 * columns and starts the first load. Every later load goes through charger, which runs the HTTP
 * call on a background thread and applies the result on the JavaFX thread. pageCourante,
 * dernierePage and recherche are shared between the search handler, the paging handlers and
 * charger, and dernierChargement numbers each load so that only the newest reply updates the
 * table. Pay and delete actions post to the server through envoyer and then reload the current
 * page.
 */
package alriren.etablissement.Prestations;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.Impression;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModelePrestation;
import alriren.Routage.ExternalRouteEtab;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Etablissement - onglet "Prestations". Liste paginée et filtrable des
 * prestations (GET /api/v1/etablissement/prestations). Les filtres envoyés à l'API
 * sont calculés à partir de la sélection de l'utilisateur ;
 * "Payées"/"Impayées" ajoutent le paramètre {@code paye=true|false},
 * "Tous" n'en envoie aucun. Le montant TOTAL est affiché sur chaque
 * ligne. Les prestations payées ne sont plus modifiables ; leur reçu
 * peut être imprimé.
 */
public class FXMLPrestationsController implements Initializable {

    @FXML private TextField champRecherche;
    @FXML private Button btnRechercher;
    /**
     * Each item is a two-element array: index 0 is the raw value sent as the paye parameter (null
     * for all), and index 1 is the label shown.
     */
    @FXML private ComboBox<String[]> comboPaye;
    @FXML private Button btnAjouter;

    @FXML private TableView<ModelePrestation> tablePrestations;

    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * One-based page index sent to the API; charger clamps it down when the server reports fewer
     * pages.
     */
    private int pageCourante = 1;
    /**
     * Last page reported in the server's meta.last_page; it bounds pageSuivante and the state of
     * the Next button.
     */
    private int dernierePage = 1;
    /**
     * Trimmed search text captured when a search is launched, not the live field content, so
     * paging keeps the last submitted query.
     */
    private String recherche = "";
    /**
     * Incremented by each charger call; a reply whose number no longer matches is ignored, so an
     * older slow response cannot overwrite a newer one.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        champRecherche.setPromptText(I18n.t("commun.rechercher"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));

        // Filtre paiement : Tous / Payées / Impayées
        // (chaque entrée = [valeurEnvoyée (ou null), libellé affiché]).
        comboPaye.setConverter(new StringConverter<String[]>() {
            // Only the label at index 1 is shown; the null guard keeps an empty selection from
            // throwing.
            public String toString(String[] o) { return o == null ? "" : o[1]; }
            // The combo takes no typed text, so converting back is not used and returns null.
            public String[] fromString(String s) { return null; }
        });
        comboPaye.getItems().add(new String[]{null, I18n.t("prestationsEtab.tous")});
        comboPaye.getItems().add(new String[]{"true", I18n.t("prestationsEtab.paye")});
        comboPaye.getItems().add(new String[]{"false", I18n.t("prestationsEtab.impaye")});
        // The default selection is made before the action handler is installed, so it does not
        // fire a search; afterwards any filter change restarts from page 1 through rechercher.
        comboPaye.getSelectionModel().selectFirst();
        comboPaye.setOnAction(e -> rechercher());

        construireColonnes();
        // The columns must exist before the first load fills the table.
        charger();
    }

    private void construireColonnes() {
        TableColumn<ModelePrestation, String> colDesignation =
                new TableColumn<>(I18n.t("prestationsEtab.designation"));
        colDesignation.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getDesignation()));
        colDesignation.setPrefWidth(220);

        TableColumn<ModelePrestation, String> colPatient =
                new TableColumn<>(I18n.t("consultations.patient"));
        colPatient.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getPatientNomComplet()));
        colPatient.setPrefWidth(200);

        // TOTAL (préformaté + DZD).
        TableColumn<ModelePrestation, ModelePrestation> colPrix =
                new TableColumn<>(I18n.t("prestationsEtab.total"));
        // The cell value is the whole row object so the cell factory can read any field; the
        // status and actions columns use the same pattern.
        colPrix.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colPrix.setPrefWidth(120);
        colPrix.setCellFactory(col -> new TableCell<ModelePrestation, ModelePrestation>() {
            @Override protected void updateItem(ModelePrestation p, boolean empty) {
                super.updateItem(p, empty);
                // A total of 1500.0 shows as "1500 DZD" and 1500.5 as "1500.5 DZD"; empty rows are
                // cleared because cells are reused.
                setText(empty || p == null ? null : montant(p.getPrixTotal()) + " DZD");
            }
        });

        TableColumn<ModelePrestation, ModelePrestation> colStatut =
                new TableColumn<>(I18n.t("consultations.paiement"));
        colStatut.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colStatut.setPrefWidth(100);
        colStatut.setCellFactory(col -> new TableCell<ModelePrestation, ModelePrestation>() {
            @Override protected void updateItem(ModelePrestation p, boolean empty) {
                super.updateItem(p, empty);
                // Cells are recycled while scrolling, so the graphic must be removed on empty rows
                // or a stale badge would stay visible.
                if (empty || p == null) { setGraphic(null); return; }
                setGraphic(p.estPaye() ? Ui.badge(I18n.t("consultations.paye"), "paye")
                                       : Ui.badge(I18n.t("consultations.impaye"), "impaye"));
            }
        });

        // ACTIONS : impayé → Modifier / Encaisser / Supprimer ; payé → Voir / Imprimer le reçu.
        TableColumn<ModelePrestation, ModelePrestation> colActions =
                new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colActions.setPrefWidth(150);
        colActions.setCellFactory(col -> new TableCell<ModelePrestation, ModelePrestation>() {
            @Override protected void updateItem(ModelePrestation p, boolean empty) {
                super.updateItem(p, empty);
                if (empty || p == null) { setGraphic(null); return; }
                // The buttons are rebuilt on every update so each lambda captures the row this
                // reused cell currently shows.
                List<Button> boutons = new ArrayList<>();
                if (!p.estPaye()) {
                    // Non payée → modifiable.
                    boutons.add(Ui.boutonModifier(() -> ouvrirFormulaire(p)));
                    boutons.add(Ui.boutonEncaisser(() -> payer(p)));
                    boutons.add(Ui.boutonSupprimer(() -> supprimer(p)));
                } else {
                    // Payée → consultable + reçu imprimable.
                    boutons.add(Ui.boutonVoir(I18n.t("consultationsEtab.voirDetail"),
                            () -> ouvrirFormulaire(p)));
                    boutons.add(Ui.boutonIcone(FontAwesomeIcon.PRINT, "btn-table",
                            I18n.t("impression.recuImprimer"), () -> imprimerRecu(p)));
                }
                setGraphic(Ui.groupeActions(boutons.toArray(new Button[0])));
            }
        });

        tablePrestations.getColumns().add(colDesignation);
        tablePrestations.getColumns().add(colPatient);
        tablePrestations.getColumns().add(colPrix);
        tablePrestations.getColumns().add(colStatut);
        tablePrestations.getColumns().add(colActions);
        tablePrestations.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tablePrestations.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void charger() {
        // Taken on the FX thread before the worker starts, so the number identifies this request.
        int numero = ++dernierChargement;
        // Valeur du filtre choisie ("true" / "false" / null = Tous).
        final String[] filtre = comboPaye.getValue();
        new Thread(() -> {
            try {
                // With page 2, search "a b" and the unpaid filter, the route ends in
                // ?page=2&search=a+b&paye=false.
                String route = "/api/v1/etablissement/prestations"
                        + "?page=" + pageCourante
                        + (recherche.isEmpty() ? "" : "&search=" + encoder(recherche))
                        // Paramètre "paye" : omis pour "Tous",
                        // envoyé en true/false pour "Payées"/"Impayées".
                        + ((filtre != null && filtre[0] != null)
                                ? "&paye=" + filtre[0] : "");
                JSONObject rep = NetworkApi.httpGet(route);
                // A null reply or any status other than 200 leaves the table unchanged and shows
                // no message; only exceptions report a network error.
                if (rep != null && rep.optInt("http_status") == 200) {
                    JSONArray arr = rep.optJSONArray("data");
                    List<ModelePrestation> liste = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            liste.add(ModelePrestation.fromJson(arr.optJSONObject(i)));
                        }
                    }
                    JSONObject meta = rep.optJSONObject("meta");
                    // A missing meta object or last_page field counts as a single page.
                    final int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                    Platform.runLater(() -> {
                        if (numero != dernierChargement) return;
                        // If the requested page is now past the end (for example page 5 asked for
                        // but only 3 exist after a deletion), the page is clamped and reloaded
                        // instead of showing an empty table.
                        if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                        dernierePage = derniere;
                        tablePrestations.setItems(FXCollections.observableArrayList(liste));
                        lblPage.setText(pageCourante + " / " + dernierePage);
                        // The buttons follow the page bounds; page 1 of 1 disables both.
                        btnPrecedent.setDisable(pageCourante <= 1);
                        btnSuivant.setDisable(pageCourante >= dernierePage);
                    });
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML private void rechercher() {
        // Null text counts as empty, so no search parameter is sent.
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        // Each new search or filter starts from the first page, since the old page number may not
        // exist in the new result.
        pageCourante = 1;
        charger();
    }

    @FXML private void pagePrecedente() {
        // This guard matches the disabled buttons, so a call at the bound does nothing.
        if (pageCourante > 1) { pageCourante--; charger(); }
    }

    @FXML private void pageSuivante() {
        if (pageCourante < dernierePage) { pageCourante++; charger(); }
    }

    /**
     * Passing null opens the form in add mode.
     */
    @FXML private void ajouter() { ouvrirFormulaire(null); }

    /**
     * Ouvre le formulaire de prestation en écran plein page
     * (ajout si {@code prestation} est null, sinon modification/consultation).
     */
    private void ouvrirFormulaire(ModelePrestation prestation) {
        try {
            FXMLLoader fl = new FXMLLoader(getClass().getResource("FXMLPrestationForm.fxml"));
            Parent root = fl.load();
            FXMLPrestationFormController ctrl = fl.getController();
            // Retour à la liste des prestations (rechargée).
            Runnable apresAction = () ->
                    FXMLInitialController.instance.naviguerParCle("menuEtab.prestations");
            ctrl.init(prestation, apresAction);
            String titre = (prestation == null ? I18n.t("prestationsEtab.ajouterTitre")
                                               : I18n.t("prestationsEtab.modifierTitre"));
            FXMLInitialController.instance.afficherEcranPleinPage(root, titre, apresAction);
        } catch (Exception e) {
            // Failures while loading the FXML or initialising the form are logged with a stack
            // trace and reported to the user, and the list stays as it was.
            System.err.println("Erreur ouverture formulaire prestation : " + e);
            e.printStackTrace();
            Ui.erreur(I18n.t("commun.erreurOuverture"));
        }
    }

    private void imprimerRecu(ModelePrestation p) {
        // Lignes du reçu : types de prestation, médicaments et analyses
        // (les libellés sont les désignations renvoyées par l'API).
        ArrayList<String[]> lignes = new ArrayList<>();
        // All three sources read each entry's price under the "prix" key; the patient name and
        // total come from the row itself.
        ajouterLignes(lignes, p.getTypePrestationIds(), "prix");
        ajouterLignes(lignes, p.getMedicamentIds(), "prix");
        ajouterLignes(lignes, p.getAnalyses(), "prix");
        Impression.apercu(Impression.recuEtablissement(
                p.getPatientNomComplet(), "", lignes, p.getPrixTotal(), p.estPaye()));
    }

    /**
     * Appends one [label, formatted price] pair per JSON object in arr: {designation: "Scanner",
     * prix: 250} gives ["Scanner", "250 DZD"]. A null array adds nothing, non-object elements are
     * skipped, and missing fields become an empty label or 0.
     */
    private void ajouterLignes(List<String[]> out, JSONArray arr, String prixCle) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            String designation = o.optString("designation", "");
            double prix = o.optDouble(prixCle, 0);
            out.add(new String[]{designation, montant(prix) + " DZD"});
        }
    }

    private void payer(ModelePrestation p) {
        // Nothing is sent unless the user confirms.
        if (!Ui.confirmer(I18n.t("prestationsEtab.confirmerPaiement"))) return;
        envoyer(ExternalRouteEtab.prestationPayer(p.getId()));
    }

    private void supprimer(ModelePrestation p) {
        // The designation is appended so the user sees which prestation will be deleted.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + p.getDesignation())) return;
        envoyer(ExternalRouteEtab.prestationSupprimer(p.getId()));
    }

    private void envoyer(String route) {
        new Thread(() -> {
            try {
                // Posts an empty JSON body; the route alone identifies the prestation and the
                // action.
                JSONObject rep = NetworkApi.httpPost(new JSONObject(), route);
                // A status of 400 or above shows the server's message, or a generic text if there
                // is none; other statuses and a null reply show nothing.
                if (rep != null && rep.optInt("http_status") >= 400) {
                    final String msg = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Runs after success, error or exception alike, so the table is reloaded after every
            // attempt.
            Platform.runLater(this::charger);
        }).start();
    }

    private static String montant(double v) {
        // Whole numbers drop the ".0" through the cast to long, so 2500.0 becomes "2500"; other
        // values keep Double's text, such as "99.5".
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.valueOf(v);
    }

    private static String encoder(String s) {
        try {
            // Encodes the text as a query-string value: spaces become "+", and characters such as
            // & or = are percent-escaped so they cannot split the parameter.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
