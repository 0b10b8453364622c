/*
 * Shows the doctor's appointments one page at a time and lets the doctor change their status.
 * initialize fills the status filter from STATUTS, builds the columns and loads page 1.
 * construireRequete turns the current page and the filters into a query string. charger fetches it
 * on a worker thread and applies the result only if no newer load has started since. The row
 * buttons call confirmer and annuler, which post through envoyer and then reload the list.
 * terminer loads the consultation types and hands a prefilled context to the main controller.
 */
package alriren.RendezVous;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import alriren.Consultations.FXMLConsultationFormController;
import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.Impression;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleRendezVous;
import alriren.Models.ModeleTypeConsultation;
import alriren.Routage.ExternalRoute;

import java.net.URL;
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
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Liste paginée des rendez-vous du médecin, filtrable par statut et par dates.
 * <p>
 * Un rendez-vous en attente peut être confirmé ; un rendez-vous en attente ou
 * confirmé peut être terminé (ouverture du formulaire de consultation prérempli
 * depuis le RDV) ou annulé.
 */
public class FXMLRendezVousController implements Initializable {

    /** Statut réel envoyé à l'API + clé de libellé i18n, dans l'ordre du filtre. */
    private static final String[][] STATUTS = {
            {"",           "rdv.tous"},
            {"en_attente", "rdv.enAttente"},
            {"confirme",   "rdv.confirme"},
            {"termine",    "rdv.termine"},
            {"annule",     "rdv.annule"}
    };

    @FXML private ComboBox<String>             filtreStatut;
    @FXML private DatePicker                   filtreDateDebut;
    @FXML private DatePicker                   filtreDateFin;
    @FXML private Button                       btnFiltrer;
    @FXML private Button                       btnReinitialiser;
    @FXML private Button                       btnImprimer;
    @FXML private Label                        lblDu;
    @FXML private Label                        lblAu;
    @FXML private TableView<ModeleRendezVous>  tableRdv;
    @FXML private Button                       btnPrecedent;
    @FXML private Button                       btnSuivant;
    @FXML private Label                        lblPage;

    /**
     * pageCourante counts from 1. dernierePage comes from the last_page field of the most recently
     * applied reply. dernierChargement numbers each load so that out-of-date replies can be
     * ignored.
     */
    private int pageCourante = 1;
    private int dernierePage = 1;
    private int dernierChargement;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lblDu.setText(I18n.t("rdv.du"));
        lblAu.setText(I18n.t("rdv.au"));
        btnFiltrer.setText(I18n.t("rdv.filtrer"));
        btnReinitialiser.setText(I18n.t("rdv.reinitialiser"));
        btnImprimer.setText(I18n.t("impression.imprimer"));

        // The combo items are added in STATUTS order, so a selected index is also a row index in
        // STATUTS, which construireRequete relies on.
        for (String[] statut : STATUTS) {
            filtreStatut.getItems().add(I18n.t(statut[1]));
        }
        filtreStatut.getSelectionModel().selectFirst();

        construireColonnes();
        charger();
    }

    // ── Impression de la liste ─────────────────────────────────────────────────

    /** Aperçu d'impression de la liste courante (page affichée). */
    @FXML
    private void imprimerListe() {
        // Prints only the rows of the page on screen, copied into a new list.
        Impression.apercu(Impression.listeRendezVous(
                new ArrayList<>(tableRdv.getItems()), periodeTexte()));
    }

    /** Résumé du filtre appliqué (statut et/ou dates) pour l'impression. */
    private String periodeTexte() {
        StringBuilder sb = new StringBuilder();
        String statut = filtreStatut.getValue();
        // The status is compared with the translated "all" label, so choosing "all" adds no status
        // text.
        if (statut != null && !statut.equals(I18n.t("rdv.tous"))) sb.append(statut);
        // With a status and both dates, the result reads "<status>   ·   <du> <start>  <au>
        // <end>". Dates use the ISO form of LocalDate.toString.
        if (filtreDateDebut.getValue() != null || filtreDateFin.getValue() != null) {
            if (sb.length() > 0) sb.append("   ·   ");
            if (filtreDateDebut.getValue() != null) sb.append(I18n.t("rdv.du")).append(" ").append(filtreDateDebut.getValue());
            if (filtreDateDebut.getValue() != null && filtreDateFin.getValue() != null) sb.append("  ");
            if (filtreDateFin.getValue() != null) sb.append(I18n.t("rdv.au")).append(" ").append(filtreDateFin.getValue());
        }
        return sb.toString();
    }

    // ── Colonnes ──────────────────────────────────────────────────────────────

    private void construireColonnes() {
        TableColumn<ModeleRendezVous, String> cDate     = colonne(I18n.t("rdv.date"), 130,
                r -> r.getDate());
        TableColumn<ModeleRendezVous, String> cHeure    = colonne(I18n.t("rdv.heure"), 80,
                r -> r.getHeure());
        TableColumn<ModeleRendezVous, String> cPatient  = colonne(I18n.t("rdv.patient"), 180,
                r -> r.getPatientNomComplet());
        TableColumn<ModeleRendezVous, String> cType     = colonne(I18n.t("rdv.type"), 150,
                r -> r.getTypeConsultationDesignation());
        TableColumn<ModeleRendezVous, String> cMotif    = colonne(I18n.t("rdv.motif"), 160,
                r -> r.getMotif());

        // Statut rendu en badge.
        TableColumn<ModeleRendezVous, ModeleRendezVous> cStatut = new TableColumn<>(I18n.t("rdv.statut"));
        // The cell value is the whole row, so the cell factory can read the status without a
        // separate property.
        cStatut.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        cStatut.setPrefWidth(120);
        cStatut.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModeleRendezVous r, boolean vide) {
                super.updateItem(r, vide);
                // The badge receives the translated label together with the raw status code.
                setGraphic(vide || r == null ? null
                        : Ui.badge(libelleStatut(r.getStatut()), r.getStatut()));
            }
        });

        TableColumn<ModeleRendezVous, ModeleRendezVous> cActions = new TableColumn<>(I18n.t("commun.actions"));
        cActions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        cActions.setPrefWidth(150);
        cActions.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModeleRendezVous r, boolean vide) {
                super.updateItem(r, vide);
                // Cells are reused as the table scrolls, so an empty cell must clear any graphic
                // left over from a previous row.
                if (vide || r == null) { setGraphic(null); return; }

                HBox boite = new HBox(6);
                // A pending appointment gets confirm, finish and cancel buttons, and a confirmed
                // one gets finish and cancel. Finished or cancelled rows get an empty box.
                boolean actif = "en_attente".equals(r.getStatut()) || "confirme".equals(r.getStatut());
                if ("en_attente".equals(r.getStatut())) {
                    boite.getChildren().add(Ui.boutonIcone(FontAwesomeIcon.CHECK,
                            "btn-table", I18n.t("rdv.confirmer"), () -> confirmer(r)));
                }
                if (actif) {
                    boite.getChildren().add(Ui.boutonIcone(FontAwesomeIcon.STETHOSCOPE,
                            "btn-table", I18n.t("rdv.terminer"), () -> terminer(r)));
                    boite.getChildren().add(Ui.boutonIcone(FontAwesomeIcon.TIMES,
                            "btn-table-danger", I18n.t("rdv.annuler"), () -> annuler(r)));
                }
                setGraphic(boite);
            }
        });

        tableRdv.getColumns().add(cDate);
        tableRdv.getColumns().add(cHeure);
        tableRdv.getColumns().add(cPatient);
        tableRdv.getColumns().add(cType);
        tableRdv.getColumns().add(cMotif);
        tableRdv.getColumns().add(cStatut);
        tableRdv.getColumns().add(cActions);
        tableRdv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableRdv.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /**
     * Wraps the extractor in a fresh SimpleStringProperty each time a cell asks for its value, so
     * later changes to the model are not observed.
     */
    private TableColumn<ModeleRendezVous, String> colonne(String titre, double largeur,
                                                          Extracteur extracteur) {
        TableColumn<ModeleRendezVous, String> colonne = new TableColumn<>(titre);
        colonne.setCellValueFactory(c -> new SimpleStringProperty(extracteur.valeur(c.getValue())));
        colonne.setPrefWidth(largeur);
        return colonne;
    }

    // ── Chargement ────────────────────────────────────────────────────────────

    private String construireRequete() {
        // Page 2 filtered to "confirme" from a start date produces
        // "/api/v1/medecin/rendez-vous?page=2&statut=confirme&date_debut=<yyyy-MM-dd>".
        StringBuilder q = new StringBuilder("/api/v1/medecin/rendez-vous?page=" + pageCourante);
        int idx = filtreStatut.getSelectionModel().getSelectedIndex();
        // Index 0 ("all") and -1 (nothing selected) both leave out the statut parameter.
        if (idx > 0) q.append("&statut=").append(STATUTS[idx][0]);
        if (filtreDateDebut.getValue() != null) q.append("&date_debut=").append(filtreDateDebut.getValue());
        if (filtreDateFin.getValue() != null)   q.append("&date_fin=").append(filtreDateFin.getValue());
        return q.toString();
    }

    private void charger() {
        // The ticket and the query are taken on the JavaFX thread before the worker starts,
        // because building the query reads the controls.
        int numero = ++dernierChargement;
        String requete = construireRequete();
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpGet(requete);
                // A null reply ends the load silently and leaves the table unchanged.
                if (rep == null) return;
                if (rep.optInt("http_status", 0) != 200) {
                    String message = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                JSONArray tab = rep.optJSONArray("data");
                List<ModeleRendezVous> liste = new ArrayList<>();
                if (tab != null) {
                    for (int i = 0; i < tab.length(); i++) {
                        liste.add(ModeleRendezVous.fromJson(tab.getJSONObject(i)));
                    }
                }
                JSONObject meta = rep.optJSONObject("meta");
                int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    // A reply is dropped when a later charger call has taken a newer ticket. For
                    // example, if "next" is clicked twice, the reply to load 1 arriving after load
                    // 2 has started is ignored.
                    if (numero != dernierChargement) return;
                    dernierePage = derniere;
                    tableRdv.setItems(FXCollections.observableArrayList(liste));
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    // The pager buttons are enabled only within the range 1 to dernierePage, based
                    // on the page in use when the reply is applied.
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                // Network errors are shown even when they come from an out-of-date load, because
                // the ticket check covers only the success path.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * A new filter can shrink the page count, so the list goes back to page 1.
     */
    @FXML private void appliquerFiltres() { pageCourante = 1; charger(); }

    @FXML private void reinitialiser() {
        filtreStatut.getSelectionModel().selectFirst();
        filtreDateDebut.setValue(null);
        filtreDateFin.setValue(null);
        pageCourante = 1;
        charger();
    }

    @FXML private void pagePrecedente() {
        // The bounds here use dernierePage from the last applied reply, so they can lag behind
        // while a load is pending.
        if (pageCourante > 1) { pageCourante--; charger(); }
    }

    @FXML private void pageSuivante() {
        if (pageCourante < dernierePage) { pageCourante++; charger(); }
    }

    // ── Actions de statut ─────────────────────────────────────────────────────

    private void confirmer(ModeleRendezVous rdv) {
        // Confirming sends an empty JSON body to the route built for this appointment.
        envoyer(() -> NetworkApi.httpPost(new JSONObject(),
                ExternalRoute.rendezVousConfirmer(rdv.getId())));
    }

    private void annuler(ModeleRendezVous rdv) {
        TextInputDialog saisie = new TextInputDialog();
        saisie.setTitle(I18n.t("rdv.annuler"));
        saisie.setHeaderText(null);
        saisie.setContentText(I18n.t("rdv.motifAnnulation"));
        // The application stylesheet and style class are added so the dialog matches the other
        // windows.
        saisie.getDialogPane().getStylesheets().add(
                getClass().getResource("/alriren/style/global.css").toExternalForm());
        saisie.getDialogPane().getStyleClass().add("dialog-alriren");

        Optional<String> reponse = saisie.showAndWait();
        // Closing or cancelling the dialog sends nothing.
        if (!reponse.isPresent()) return;

        // A blank reason is replaced by the translated default text before posting.
        String motif = reponse.get().trim();
        envoyer(() -> NetworkApi.httpPost(
                Json.put(new JSONObject(), "motif_annulation",
                        motif.isEmpty() ? I18n.t("rdv.annuleParMedecin") : motif),
                ExternalRoute.rendezVousAnnuler(rdv.getId())));
    }

    private void terminer(ModeleRendezVous rdv) {
        // Charge les types de consultation puis ouvre le formulaire de
        // consultation prérempli depuis le RDV.
        new Thread(() -> {
            // chargerTypes makes blocking calls, so it runs here on a worker thread, and only the
            // form opening goes back to the JavaFX thread.
            List<ModeleTypeConsultation> types = chargerTypes();
            Platform.runLater(() -> {
                FXMLConsultationFormController.Contexte ctx =
                        new FXMLConsultationFormController.Contexte();
                ctx.rendezVousId       = rdv.getId();
                ctx.patientConcerneId   = rdv.getPatientConcerneId();
                ctx.patientConcerneType = rdv.getPatientConcerneType();
                ctx.patientId          = rdv.getPatientId();
                ctx.patientNom         = rdv.getPatientNomComplet();
                ctx.motif              = rdv.getMotif();

                // The callback sends the user back to the appointment screen through its menu key
                // once the consultation form is done.
                FXMLInitialController.instance.afficherConsultationForm(ctx, null, types,
                        () -> FXMLInitialController.instance.naviguerParCle("menu.rendezVous"));
            });
        }).start();
    }

    /**
     * Charge les types de consultation du médecin, page par page (50 pages au plus).
     * En cas d'erreur, renvoie les types déjà chargés.
     */
    public static List<ModeleTypeConsultation> chargerTypes() {
        List<ModeleTypeConsultation> liste = new ArrayList<>();
        try {
            // derniere starts at 1 and is updated after each page from meta.last_page. With
            // last_page 3, pages 1 to 3 are read. The loop also stops at page 50 or at the first
            // non-200 or null reply.
            for (int page = 1, derniere = 1; page <= derniere && page <= 50; page++) {
                JSONObject rep = NetworkApi.httpGet("/api/v1/medecin/types-consultation?page=" + page);
                if (rep == null || rep.optInt("http_status", 0) != 200) break;
                JSONArray tab = rep.optJSONArray("data");
                if (tab != null) {
                    for (int i = 0; i < tab.length(); i++) {
                        JSONObject obj = tab.optJSONObject(i);
                        // Entries that are not JSON objects are skipped.
                        if (obj != null) liste.add(ModeleTypeConsultation.fromJson(obj));
                    }
                }
                JSONObject meta = rep.optJSONObject("meta");
                derniere = meta != null ? meta.optInt("last_page", 1) : 1;
            }
        } catch (Exception ignored) {
        }
        return liste;
    }

    private void envoyer(AppelApi appel) {
        new Thread(() -> {
            try {
                JSONObject rep = appel.executer();
                // Only statuses of 400 or more show an error. A null reply shows nothing.
                if (rep != null && rep.optInt("http_status", 0) >= 400) {
                    String message = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The list is reloaded after success, error and exception alike, so the table always
            // follows the server's state.
            Platform.runLater(this::charger);
        }).start();
    }

    /**
     * Turns a status code into its translated label. An unknown code is shown as is, and "" maps
     * to the "all" label.
     */
    private static String libelleStatut(String statut) {
        for (String[] s : STATUTS) {
            if (s[0].equals(statut)) return I18n.t(s[1]);
        }
        return statut;
    }

    // ── Interfaces internes ───────────────────────────────────────────────────

    private interface Extracteur { String valeur(ModeleRendezVous r); }

    /**
     * Lets the caller's lambda throw checked exceptions, which envoyer catches and reports.
     */
    private interface AppelApi { JSONObject executer() throws Exception; }
}
