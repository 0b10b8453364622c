/*
 * JavaFX controller that lists an establishment's consultations page by page, with filters for
 * date range, doctor and paid status, and opens a read-only detail dialog per row. initialize
 * fills the combos, builds the table columns and starts the first load. Every server call runs on
 * a new background thread, and every UI update goes back through Platform.runLater. charger builds
 * the query from the current page and the filter controls. A shared counter lets only the newest
 * load update the table. The filter, reset and paging handlers change pageCourante and then call
 * charger.
 */
package alriren.etablissement.Consultations;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleConsultationEtab;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gestion des consultations : liste paginée, filtres date/médecin/statut,
 * impayés, détail (motif, diagnostic, médicaments, analyses, types, notes).
 */
public class FXMLConsultationsController implements Initializable {

    /**
     * Formats the date_debut and date_fin query parameters as a four-digit year, then a two-digit
     * month and day, separated by dashes.
     */
    private static final DateTimeFormatter FORMAT_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML private Label lblSousTitre;
    @FXML private Label lblDu, lblAu;
    @FXML private DatePicker dateDebut, dateFin;
    /**
     * Each item is a two-element array: index 0 is the value sent to the server and index 1 is the
     * label the converter shows.
     */
    @FXML private ComboBox<String[]> comboMedecin, comboStatut;
    @FXML private Button btnFiltrer, btnReinit;

    @FXML private TableView<ModeleConsultationEtab> tableConsultations;
    @FXML private Button btnPrecedent, btnSuivant;
    @FXML private Label lblPage;

    /**
     * pageCourante is 1-based and is the page requested by the next charger call. dernierePage
     * comes from meta.last_page of the last accepted reply, and both values drive the paging
     * buttons.
     */
    private int pageCourante = 1;
    private int dernierePage = 1;
    /**
     * Incremented by each charger call. A reply updates the table only if its captured number
     * still equals this field.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        lblSousTitre.setText(I18n.t("consultationsEtab.sousTitre"));
        lblDu.setText(I18n.t("consultationsEtab.filtrer") + " — " + I18n.t("benefices.du"));
        lblAu.setText(I18n.t("benefices.au"));
        btnFiltrer.setText(I18n.t("consultationsEtab.filtrer"));
        btnReinit.setText(I18n.t("consultationsEtab.reinitialiser"));

        // Combos (string[] = {valeur, libellé}).
        StringConverter<String[]> conv = new StringConverter<>() {
            // A null item renders as an empty string; otherwise the label at index 1 is shown.
            @Override public String toString(String[] o) { return o == null ? "" : o[1]; }
            @Override public String[] fromString(String s) { return null; }
        };
        comboStatut.setConverter(conv);
        // Any value other than "impayees" makes charger use the regular consultations route.
        comboStatut.getItems().add(new String[]{"toutes", I18n.t("consultationsEtab.toutes")});
        comboStatut.getItems().add(new String[]{"impayees", I18n.t("consultationsEtab.impayees")});
        comboStatut.getSelectionModel().selectFirst();

        comboMedecin.setConverter(conv);
        // A null id means charger adds no medecin_id parameter, so all doctors are listed.
        comboMedecin.getItems().add(new String[]{null, I18n.t("consultationsEtab.tousMedecins")});
        comboMedecin.getSelectionModel().selectFirst();
        // Doctors are appended asynchronously after the "all doctors" entry, so the first-item
        // selection made above stays in place.
        chargerMedecins();

        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        tableConsultations.getColumns().add(colonne(I18n.t("consultations.date"), 110, "date"));
        tableConsultations.getColumns().add(colonne(I18n.t("consultations.heure"), 70, "heure"));
        tableConsultations.getColumns().add(colonne(I18n.t("consultations.patient"), 160, "patientNomComplet"));
        tableConsultations.getColumns().add(colonne(I18n.t("consultationsEtab.medecin"), 150, "medecinNomComplet"));
        tableConsultations.getColumns().add(colonne(I18n.t("consultations.motif"), 170, "motif"));

        // The cell value is the whole row model, so the cell itself can format the price.
        TableColumn<ModeleConsultationEtab, ModeleConsultationEtab> cPrix = new TableColumn<>(I18n.t("consultations.prix"));
        cPrix.setCellValueFactory(f -> new SimpleObjectProperty<>(f.getValue()));
        cPrix.setPrefWidth(100);
        cPrix.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModeleConsultationEtab c, boolean vide) {
                super.updateItem(c, vide);
                // Whole amounts lose their decimal part through montant: 1500.0 shows "1500 DZD"
                // and 1500.5 shows "1500.5 DZD".
                setText(vide || c == null ? null : montant(c.getPrix()) + " DZD");
            }
        });

        TableColumn<ModeleConsultationEtab, ModeleConsultationEtab> cPay = new TableColumn<>(I18n.t("consultations.paiement"));
        cPay.setCellValueFactory(f -> new SimpleObjectProperty<>(f.getValue()));
        cPay.setPrefWidth(100);
        cPay.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModeleConsultationEtab c, boolean vide) {
                super.updateItem(c, vide);
                // Cells are reused across rows, so an empty row must clear its graphic or it would
                // keep an earlier row's badge.
                if (vide || c == null) { setGraphic(null); return; }
                setGraphic(c.estPaye()
                        ? Ui.badge(I18n.t("consultations.paye"), "paye")
                        : Ui.badge(I18n.t("consultations.impaye"), "impaye"));
            }
        });

        TableColumn<ModeleConsultationEtab, ModeleConsultationEtab> cAct = new TableColumn<>(I18n.t("commun.actions"));
        cAct.setCellValueFactory(f -> new SimpleObjectProperty<>(f.getValue()));
        cAct.setPrefWidth(80);
        cAct.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(ModeleConsultationEtab c, boolean vide) {
                super.updateItem(c, vide);
                if (vide || c == null) { setGraphic(null); return; }
                // The button is rebuilt on each updateItem, so its action captures the row
                // currently shown in this cell.
                Button v = Ui.boutonIcone(FontAwesomeIcon.EYE, "btn-table", I18n.t("consultationsEtab.voirDetail"),
                        () -> ouvrirDetail(c));
                setGraphic(Ui.groupeActions(v));
            }
        });

        tableConsultations.getColumns().add(cPrix);
        tableConsultations.getColumns().add(cPay);
        tableConsultations.getColumns().add(cAct);
        // Under the constrained policy the preferred widths act as starting proportions that share
        // the table's width.
        tableConsultations.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableConsultations.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private TableColumn<ModeleConsultationEtab, String> colonne(String titre, double largeur, String propriete) {
        TableColumn<ModeleConsultationEtab, String> c = new TableColumn<>(titre);
        // PropertyValueFactory looks up, by reflection, a property or getter on the model named
        // after propriete. If the name doesn't match, the cell stays empty and no error is raised.
        c.setCellValueFactory(new PropertyValueFactory<>(propriete));
        c.setPrefWidth(largeur);
        return c;
    }

    /** Charge la liste des médecins rattachés (filtre). */
    private void chargerMedecins() {
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpGet("/api/v1/etablissement/liste-medecins-filtrage");
                // Any failure leaves the combo with only the "all doctors" entry and shows no
                // message; exceptions are swallowed below as well.
                if (rep == null || rep.optInt("http_status") != 200) return;
                JSONArray arr = rep.optJSONArray("data");
                List<String[]> medecins = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject m = arr.optJSONObject(i);
                        if (m == null) continue;
                        // The id is taken from "id", then from "_id", and is otherwise null. A
                        // null id filters like the "all doctors" entry.
                        String id = m.optString("id", m.optString("_id", null));
                        // The result is "nom prenom", trimmed so that a missing part leaves no
                        // stray space.
                        String nom = (m.optString("nom", "") + " " + m.optString("prenom", "")).trim();
                        medecins.add(new String[]{id, nom});
                    }
                }
                // The list is built on the worker thread and added to the combo only on the FX
                // thread.
                Platform.runLater(() -> comboMedecin.getItems().addAll(medecins));
            } catch (Exception ignored) { }
        }).start();
    }

    private void charger() {
        // This call's number is captured so the reply can later be matched against the latest
        // request.
        int numero = ++dernierChargement;
        // The filter values are read here on the FX thread, before the worker starts.
        boolean impayees = comboStatut.getValue() != null && "impayees".equals(comboStatut.getValue()[0]);
        String[] med = comboMedecin.getValue();
        String medecinId = med != null ? med[0] : null;
        LocalDate dd = dateDebut.getValue();
        LocalDate df = dateFin.getValue();

        new Thread(() -> {
            try {
                // For example, unpaid only, page 2 and doctor id 7 give
                // /api/v1/etablissement/consultations-impayees?page=2&medecin_id=7, with ISO dates
                // appended when they are set.
                String route = (impayees ? "/api/v1/etablissement/consultations-impayees" : "/api/v1/etablissement/consultations")
                        + "?page=" + pageCourante;
                if (medecinId != null) route += "&medecin_id=" + medecinId;
                if (dd != null) route += "&date_debut=" + dd.format(FORMAT_ISO);
                if (df != null) route += "&date_fin=" + df.format(FORMAT_ISO);

                JSONObject rep = NetworkApi.httpGet(route);
                // A null reply changes nothing and shows no message.
                if (rep == null) return;
                if (rep.optInt("http_status") != 200) {
                    // The server's own message is preferred, with a generic server error as the
                    // fallback.
                    String message = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }

                JSONArray arr = rep.optJSONArray("data");
                List<ModeleConsultationEtab> liste = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // Every array slot is passed to fromJson, including the null that
                        // optJSONObject returns for a non-object entry.
                        liste.add(ModeleConsultationEtab.fromJson(arr.optJSONObject(i)));
                    }
                }
                JSONObject meta = rep.optJSONObject("meta");
                // A reply without meta is treated as a single page.
                int last = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    // This discards stale replies. If "next" is clicked twice quickly, loads 5 and
                    // 6 start; if load 5 answers after load 6, it is ignored.
                    if (numero != dernierChargement) return;
                    dernierePage = last;
                    tableConsultations.setItems(FXCollections.observableArrayList(liste));
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    // The buttons are disabled at the bounds, which agrees with the guards in
                    // pagePrecedente and pageSuivante.
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                // Any exception, including one thrown while parsing the reply, shows the network
                // error; the load number is not checked here.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * New filters may yield fewer pages, so the page restarts at 1.
     */
    @FXML private void filtrer() { pageCourante = 1; charger(); }

    /**
     * Resets dates, status and doctor to their defaults, restarts at page 1 and reloads.
     */
    @FXML private void reinitialiser() {
        dateDebut.setValue(null);
        dateFin.setValue(null);
        comboMedecin.getSelectionModel().selectFirst();
        comboStatut.getSelectionModel().selectFirst();
        pageCourante = 1;
        charger();
    }

    /**
     * Each handler changes the page only inside the range 1 to dernierePage, then reloads.
     */
    @FXML private void pagePrecedente() { if (pageCourante > 1) { pageCourante--; charger(); } }
    @FXML private void pageSuivante() { if (pageCourante < dernierePage) { pageCourante++; charger(); } }

    /** Charge le détail de la consultation puis ouvre le dialogue. */
    private void ouvrirDetail(ModeleConsultationEtab c) {
        new Thread(() -> {
            JSONObject detail = null;
            try {
                // The detail route is built from the row's id.
                JSONObject rep = NetworkApi.httpGet(ExternalRouteEtab.consultationDetail(c.getId()));
                if (rep != null && rep.optInt("http_status") == 200) {
                    // Uses the "data" object when the reply has one; otherwise the whole reply is
                    // read as the detail.
                    detail = rep.optJSONObject("data") != null ? rep.optJSONObject("data") : rep;
                }
            } catch (Exception ignored) { }
            final JSONObject d = detail;
            Platform.runLater(() -> {
                // A null d covers a null reply, a non-200 status and any exception; all three show
                // the same message.
                if (d == null) { Ui.erreur(I18n.t("consultationsEtab.aucunDetail")); return; }
                afficherDetail(c, d);
            });
        }).start();
    }

    /**
     * Patient, doctor, date, price and payment come from the row model. The clinical texts and
     * lists come from the detail JSON.
     */
    private void afficherDetail(ModeleConsultationEtab c, JSONObject d) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(6));
        box.setMaxWidth(560);

        ajouterLigne(box, I18n.t("consultations.patient"), c.getPatientNomComplet());
        ajouterLigne(box, I18n.t("consultationsEtab.medecin"), c.getMedecinNomComplet());
        // The trim keeps a missing time from leaving a trailing space.
        ajouterLigne(box, I18n.t("consultations.date"), (c.getDate() + " " + c.getHeure()).trim());
        ajouterLigne(box, I18n.t("consultations.motif"), texte(d, "motif"));
        ajouterLigne(box, I18n.t("consultationsEtab.symptomes"), texte(d, "symptomes"));
        ajouterLigne(box, I18n.t("consultationsEtab.diagnostic"), texte(d, "diagnostic"));
        ajouterLigne(box, I18n.t("consultationsEtab.notes"), texte(d, "notes"));
        ajouterLigne(box, I18n.t("consultationsEtab.medicaments"), joindre(d.optJSONArray("medicaments"), "designation", "nom"));
        ajouterLigne(box, I18n.t("consultationsEtab.analyses"), joindre(d.optJSONArray("analyses"), "designation", "nom"));
        ajouterLigne(box, I18n.t("consultationsEtab.types"), joindre(d.optJSONArray("types_consultation"), "designation", "nom"));
        ajouterLigne(box, I18n.t("consultations.prix"), montant(c.getPrix()) + " DZD");
        ajouterLigne(box, I18n.t("consultations.paiement"),
                c.estPaye() ? I18n.t("consultations.paye") : I18n.t("consultations.impaye"));

        ScrollPane sp = new ScrollPane(box);
        sp.setFitToWidth(true);
        sp.setPrefViewportHeight(440);
        sp.setStyle("-fx-background-color: transparent;");

        Dialog<ButtonType> dialog = Ui.formulaire(I18n.t("consultationsEtab.detailTitre"), sp);
        // setAll replaces any buttons the dialog already had, so only Close remains.
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dialog.getDialogPane().setMinWidth(600);
        // lookupButton can return null, so relabelling happens only when the button is found.
        Button close = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        if (close != null) close.setText(I18n.t("commun.fermer"));
        // showAndWait blocks until the dialog closes; it is reached only from the FX thread
        // through runLater.
        dialog.showAndWait();
    }

    private void ajouterLigne(VBox box, String label, String valeur) {
        Label l = new Label(label);
        l.getStyleClass().add("section-titre");
        // A null or empty value is shown as the localized "none" text.
        Label v = new Label(valeur == null || valeur.isEmpty() ? I18n.t("consultationsEtab.aucun") : valeur);
        v.setWrapText(true);
        v.setMaxWidth(540);
        VBox ligne = new VBox(2, l, v);
        box.getChildren().add(ligne);
    }

    private static String texte(JSONObject d, String cle) {
        // Returns an empty string both for a missing key and for an explicit JSON null.
        return d.isNull(cle) ? "" : d.optString(cle, "");
    }

    /** Joint une liste d'objets JSON sur une propriété (ou imbriqué medicament/analyse). */
    private static String joindre(JSONArray arr, String... cles) {
        // An empty result makes ajouterLigne show "none".
        if (arr == null || arr.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String v = "";
            // The keys are tried in order, and the first one with a non-empty value wins.
            for (String k : cles) {
                if (!o.isNull(k) && !o.optString(k, "").isEmpty()) { v = o.optString(k, ""); break; }
            }
            if (v.isEmpty()) {
                // If no key matched, a nested "medicament" object is tried, then "analyse",
                // reading its designation and falling back to nom. For example,
                // [{"designation":"A"},{"medicament":{"nom":"B"}},{}] gives "A, B".
                JSONObject imbrique = o.optJSONObject("medicament");
                if (imbrique == null) imbrique = o.optJSONObject("analyse");
                if (imbrique != null) v = imbrique.optString("designation", imbrique.optString("nom", ""));
            }
            if (!v.isEmpty()) {
                // The separator goes only between names, so there is no leading or trailing comma.
                if (sb.length() > 0) sb.append(", ");
                sb.append(v);
            }
        }
        return sb.toString();
    }

    private static String montant(double n) {
        // For example, 250.0 equals its floor and prints as "250", while 250.75 prints as
        // "250.75".
        return n == Math.floor(n) ? String.valueOf((long) n) : String.valueOf(n);
    }
}
