/*
 * Shows a Saturday-first month grid with unavailable days highlighted, and a table of a doctor's
 * unavailability entries with edit and delete buttons. charger() fetches the entries on a
 * background thread and stores them in indisponibilites, which both the grid painter and the table
 * read; each completed load redraws the grid on the JavaFX thread. Creating, editing and deleting
 * go through a dialog or a confirmation, send a POST from a background thread, then call charger()
 * to reload. medecinId chooses between the establishment routes for a given doctor and the
 * logged-in doctor's own routes, so an establishment session must call init() to trigger the first
 * load.
 */
package alriren.Calendrier;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleIndisponibilite;
import alriren.Models.Session;
import alriren.Routage.ExternalRoute;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controleur du calendrier : une indisponibilite couvre une periode (date_fin
 * = date_debut par defaut) et peut etre recurrente pour un jour de la semaine.
 */
public class FXMLCalendrierController implements Initializable {

    /** Jours de la semaine, indexes comme colonnePour() (samedi = 0). */
    private static final String[] JOURS_FR = {
        "Samedi", "Dimanche", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi"
    };

    @FXML private Label lblMois;
    @FXML private Label lblIndispos;
    @FXML private Label lblLegende;
    @FXML private Button btnAjouter;
    @FXML private GridPane grilleMois;
    @FXML private TableView<ModeleIndisponibilite> tableIndispos;

    /**
     * Month shown by the grid; it starts at the current month and the arrows move it one month at
     * a time.
     */
    private YearMonth moisCourant = YearMonth.now();
    /**
     * Last list received from the server; charger() replaces the reference as a whole, and
     * estIndisponible() scans it for every day cell.
     */
    private List<ModeleIndisponibilite> indisponibilites = new ArrayList<>();
    /** Médecin ouvert par l'établissement (null = le médecin connecté). */
    private String medecinId;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblIndispos.setText(I18n.t("calendrier.indisponibilites"));
        lblLegende.setText(I18n.t("calendrier.legende"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        // Columns are built before the first draw; the grid is drawn at once with an empty list so
        // the month shows before data arrives, then drawn again when charger() completes.
        construireColonnes();
        dessinerMois();
        // An establishment session has no doctor yet, so loading waits for init(); otherwise the
        // logged-in doctor's entries load immediately.
        if (!Session.estEtablissement()) charger();
    }

    /** Ouvre le calendrier d'un médecin de l'établissement. */
    public void init(String medecinId, String nomComplet) {
        // Set before charger() so the load and later POSTs all use the establishment routes for
        // this doctor; nomComplet is not used here.
        this.medecinId = medecinId;
        charger();
    }

    @FXML
    private void moisPrecedent() {
        // YearMonth handles year rollover, so January minus one month gives December of the
        // previous year.
        moisCourant = moisCourant.minusMonths(1);
        dessinerMois();
    }

    @FXML
    private void moisSuivant() {
        moisCourant = moisCourant.plusMonths(1);
        dessinerMois();
    }

    /* ── Calendrier mensuel ── */

    private void dessinerMois() {
        // Only Arabic is singled out; every other language gets French month names.
        Locale lang = "ar".equals(I18n.getLangue()) ? new Locale("ar") : Locale.FRENCH;
        lblMois.setText(moisCourant.format(DateTimeFormatter.ofPattern("MMMM yyyy", lang)));
        // The grid is rebuilt from scratch on each redraw, so old cells must be removed or new
        // ones would stack on top of them.
        grilleMois.getChildren().clear();

        // Headers follow the same Saturday-first order as colonnePour(), so header i sits above
        // the days whose column is i.
        String[] entetes = {"Sam", "Dim", "Lun", "Mar", "Mer", "Jeu", "Ven"};
        for (int i = 0; i < 7; i++) {
            Label entete = new Label(entetes[i]);
            entete.getStyleClass().add("cal-entete");
            entete.setMaxWidth(Double.MAX_VALUE);
            entete.setAlignment(Pos.CENTER);
            grilleMois.add(entete, i, 0);
        }

        LocalDate premierJour = moisCourant.atDay(1);
        int ligne = 1;
        // Row 0 holds the headers; days start on row 1 and move down one row each time a Saturday
        // is reached.
        for (int jour = 1; jour <= moisCourant.lengthOfMonth(); jour++) {
            LocalDate date = moisCourant.atDay(jour);
            int colonne = colonnePour(date.getDayOfWeek());
            // The jour > 1 test keeps the 1st on row 1 when the month starts on a Saturday; a
            // month starting on a Wednesday puts the 1st in column 4 of row 1 and the 4th, a
            // Saturday, in column 0 of row 2.
            if (jour > 1 && colonne == 0) {
                ligne++;   // nouvelle semaine a partir du samedi
            }

            Label numero = new Label(String.valueOf(jour));
            StackPane cellule = new StackPane(numero);
            cellule.setPrefSize(50, 40);
            cellule.getStyleClass().add("cal-jour");
            if (date.equals(LocalDate.now())) {
                cellule.getStyleClass().add("cal-aujourdhui");
            }
            // A cell can carry both the today class and the unavailable class.
            if (estIndisponible(date)) {
                cellule.getStyleClass().add("cal-indispo");
            }
            grilleMois.add(cellule, colonne, ligne);
        }
    }

    /** Colonne dans la semaine commencant le samedi (0 = samedi ... 6 = vendredi). */
    private static int colonnePour(DayOfWeek jour) {
        // DayOfWeek values run from Monday = 1 to Sunday = 7, so adding 1 and taking modulo 7 puts
        // Saturday first: Saturday 6 gives 0, Sunday 7 gives 1, Monday 1 gives 2, Friday 5 gives
        // 6.
        return (jour.getValue() + 1) % 7;
    }

    /** Une date est indisponible si une indisponibilite la couvre ou tombe ce jour-la chaque semaine. */
    private boolean estIndisponible(LocalDate date) {
        for (ModeleIndisponibilite indispo : indisponibilites) {
            // Recurrent entries match on the weekday name alone, ignoring dates and hours; the
            // comparison ignores case against the French names in JOURS_FR, which the form also
            // offers.
            if (indispo.isRecurrent()) {
                if (JOURS_FR[colonnePour(date.getDayOfWeek())].equalsIgnoreCase(indispo.getJourSemaine())) {
                    return true;
                }
            } else if (indispo.getDateDebut() != null) {
                // Non-recurrent entries without a start date are skipped; a missing end date
                // limits the entry to its start day, and both ends are inclusive, so a start on
                // the 10th and an end on the 12th marks the 10th, 11th and 12th.
                LocalDate fin = indispo.getDateFin() != null ? indispo.getDateFin() : indispo.getDateDebut();
                if (!date.isBefore(indispo.getDateDebut()) && !date.isAfter(fin)) {
                    return true;
                }
            }
        }
        return false;
    }

    /* ── Liste des indisponibilites ── */

    private void construireColonnes() {
        // Every column receives the whole row object, so each cell factory can format several
        // fields of the entry.
        TableColumn<ModeleIndisponibilite, ModeleIndisponibilite> colPeriode = new TableColumn<>(I18n.t("calendrier.periode"));
        colPeriode.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
        colPeriode.setPrefWidth(190);
        colPeriode.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleIndisponibilite item, boolean vide) {
                super.updateItem(item, vide);
                // Cells are reused while scrolling, so empty or null rows must clear their text,
                // or a previous row's value would stay visible.
                if (vide || item == null) { setText(null); return; }
                if (item.isRecurrent()) {
                    setText(I18n.t("calendrier.chaque") + " " + item.getJourSemaine());
                } else {
                    // A missing start prints as "?", and a missing end reuses the start, so a
                    // one-day entry shows a single date instead of a range with an arrow.
                    String debut = item.getDateDebut() != null ? item.getDateDebut().toString() : "?";
                    String fin = item.getDateFin() != null ? item.getDateFin().toString() : debut;
                    setText(debut.equals(fin) ? debut : debut + " → " + fin);
                }
            }
        });

        TableColumn<ModeleIndisponibilite, ModeleIndisponibilite> colHeures = new TableColumn<>(I18n.t("calendrier.heures"));
        colHeures.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
        colHeures.setPrefWidth(120);
        colHeures.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleIndisponibilite item, boolean vide) {
                super.updateItem(item, vide);
                if (vide || item == null) { setText(null); return; }
                // Only the start hour is checked: when it is empty or the literal text "null", the
                // entry is shown as a whole day.
                boolean journeeEntiere = item.getHeureDebut().isEmpty() || "null".equals(item.getHeureDebut());
                setText(journeeEntiere ? I18n.t("calendrier.journeeEntiere")
                        : item.getHeureDebut() + " - " + item.getHeureFin());
            }
        });

        TableColumn<ModeleIndisponibilite, ModeleIndisponibilite> colType = new TableColumn<>(I18n.t("calendrier.type"));
        colType.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
        colType.setPrefWidth(130);
        colType.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleIndisponibilite item, boolean vide) {
                super.updateItem(item, vide);
                if (vide || item == null) { setText(null); return; }
                String type = item.getType();
                setText(type.isEmpty() || "null".equals(type) ? "—" : type);
            }
        });

        TableColumn<ModeleIndisponibilite, ModeleIndisponibilite> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleIndisponibilite item, boolean vide) {
                super.updateItem(item, vide);
                // The graphic is cleared on empty rows because cells are recycled; the buttons
                // capture this row's item, so edit and delete act on the displayed entry.
                if (vide || item == null) { setGraphic(null); return; }
                setGraphic(Ui.groupeActions(
                        Ui.boutonModifier(() -> ouvrirFormulaire(item)),
                        Ui.boutonSupprimer(() -> supprimer(item))));
            }
        });

        tableIndispos.getColumns().add(colPeriode);
        tableIndispos.getColumns().add(colHeures);
        tableIndispos.getColumns().add(colType);
        tableIndispos.getColumns().add(colActions);
        tableIndispos.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableIndispos.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void charger() {
        // The request runs off the JavaFX thread so the window stays responsive; UI changes are
        // posted back with Platform.runLater.
        new Thread(() -> {
            try {
                JSONObject res = NetworkApi.httpGet(medecinId != null ? ExternalRouteEtab.indisponibilites(medecinId)
                        : "/api/v1/medecin/calendrier/indisponibilites");
                // A null response or any status other than 200 is ignored without a message and
                // keeps the previous list and table.
                if (res != null && res.optInt("http_status") == 200) {
                    JSONArray data = res.optJSONArray("data");
                    List<ModeleIndisponibilite> liste = new ArrayList<>();
                    // A missing data array produces an empty list, which clears both the table and
                    // the highlights.
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            liste.add(ModeleIndisponibilite.fromJson(data.getJSONObject(i)));
                        }
                    }
                    // The field, the table and the grid are updated together on the JavaFX thread,
                    // so the worker thread only builds the local list.
                    Platform.runLater(() -> {
                        indisponibilites = liste;
                        tableIndispos.setItems(FXCollections.observableArrayList(liste));
                        dessinerMois();
                    });
                }
            } catch (Exception e) {
                // Any exception, including one raised while parsing an entry, shows the network
                // error and leaves the displayed data unchanged.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void ajouter() {
        // A null entry means creation: the form opens with today's date and empty fields.
        ouvrirFormulaire(null);
    }

    /* ── Formulaire ── */

    private void ouvrirFormulaire(ModeleIndisponibilite existante) {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));

        // When editing, the fields are prefilled from the entry; an end date left empty is later
        // sent equal to the start date.
        DatePicker dpDebut = new DatePicker(existante != null ? existante.getDateDebut() : LocalDate.now());
        DatePicker dpFin = new DatePicker(existante != null ? existante.getDateFin() : null);
        TextField txtHDebut = new TextField(existante != null ? nettoyer(existante.getHeureDebut()) : "");
        txtHDebut.setPromptText("HH:mm (" + I18n.t("commun.optionnel") + ")");
        TextField txtHFin = new TextField(existante != null ? nettoyer(existante.getHeureFin()) : "");
        txtHFin.setPromptText("HH:mm (" + I18n.t("commun.optionnel") + ")");
        // The type box is editable, so typed text is accepted alongside the five proposals.
        ComboBox<String> cbType = new ComboBox<>(FXCollections.observableArrayList(
                "Congé", "Déplacement", "Formation", "Urgence", "Autre"));
        cbType.setEditable(true);
        if (existante != null && !existante.getType().isEmpty() && !"null".equals(existante.getType())) {
            cbType.setValue(existante.getType());
        }
        TextField txtRaison = new TextField(existante != null ? nettoyer(existante.getRaison()) : "");
        CheckBox cbRecurrent = new CheckBox(I18n.t("calendrier.recurrent"));
        // The weekday picker is enabled only while the recurrent box is ticked.
        ComboBox<String> cbJour = new ComboBox<>(FXCollections.observableArrayList(JOURS_FR));
        cbJour.setDisable(true);
        if (existante != null && existante.isRecurrent()) {
            cbRecurrent.setSelected(true);
            cbJour.setDisable(false);
            cbJour.setValue(existante.getJourSemaine());
        }
        cbRecurrent.setOnAction(e -> cbJour.setDisable(!cbRecurrent.isSelected()));

        grid.add(new Label(I18n.t("calendrier.dateDebut")), 0, 0); grid.add(dpDebut, 1, 0);
        grid.add(new Label(I18n.t("calendrier.dateFin")), 0, 1); grid.add(dpFin, 1, 1);
        grid.add(new Label(I18n.t("horaires.debut")), 0, 2); grid.add(txtHDebut, 1, 2);
        grid.add(new Label(I18n.t("horaires.fin")), 0, 3); grid.add(txtHFin, 1, 3);
        grid.add(new Label(I18n.t("calendrier.type")), 0, 4); grid.add(cbType, 1, 4);
        grid.add(new Label(I18n.t("calendrier.raison")), 0, 5); grid.add(txtRaison, 1, 5);
        grid.add(cbRecurrent, 0, 6); grid.add(cbJour, 1, 6);

        String titre = existante == null ? I18n.t("calendrier.ajouterTitre") : I18n.t("calendrier.modifierTitre");
        // showAndWait blocks until the dialog closes; any result other than OK, including closing
        // the window, discards the input.
        Optional<ButtonType> choix = Ui.formulaire(titre, grid).showAndWait();
        if (!choix.isPresent() || choix.get() != ButtonType.OK) return;

        // Only the start date is required; the hours must be given together or left out together,
        // so 09:00 with no end is refused. Their format is not checked here.
        if (dpDebut.getValue() == null) {
            Ui.erreur(I18n.t("calendrier.dateRequise"));
            return;
        }
        String heureDebut = txtHDebut.getText().trim();
        String heureFin = txtHFin.getText().trim();
        if (heureDebut.isEmpty() != heureFin.isEmpty()) {
            Ui.erreur(I18n.t("calendrier.heuresIncompletes"));
            return;
        }

        // Empty optional fields are sent as JSON null rather than as empty strings.
        JSONObject body = new JSONObject();
        Json.put(body, "date_debut", ModeleIndisponibilite.versIso(dpDebut.getValue()));
        Json.put(body, "date_fin", ModeleIndisponibilite.versIso(
                dpFin.getValue() != null ? dpFin.getValue() : dpDebut.getValue()));
        Json.put(body, "heure_debut", heureDebut.isEmpty() ? JSONObject.NULL : heureDebut);
        Json.put(body, "heure_fin", heureFin.isEmpty() ? JSONObject.NULL : heureFin);
        String raison = txtRaison.getText().trim();
        Json.put(body, "raison", raison.isEmpty() ? JSONObject.NULL : raison);
        String typeSaisi = cbType.getValue() == null ? "" : cbType.getValue().trim();
        Json.put(body, "type", typeSaisi.isEmpty() ? JSONObject.NULL : typeSaisi);
        Json.put(body, "recurrent", cbRecurrent.isSelected());
        // The day is sent only when recurrent is ticked and a day is chosen; otherwise
        // jour_semaine is null.
        Json.put(body, "jour_semaine",
                cbRecurrent.isSelected() && cbJour.getValue() != null ? cbJour.getValue() : JSONObject.NULL);

        new Thread(() -> {
            try {
                // Creation posts to the list route and editing posts to the entry's modify route,
                // with the establishment or doctor variant of each chosen by medecinId.
                JSONObject res = NetworkApi.httpPost(body, existante == null
                        ? (medecinId != null ? ExternalRouteEtab.indisponibilites(medecinId) : "/api/v1/medecin/calendrier/indisponibilites")
                        : medecinId != null ? ExternalRouteEtab.indisponibiliteModifier(existante.getId())
                        : ExternalRoute.indisponibiliteModifier(existante.getId()));
                // A status of 400 or more shows the server's message, or a generic server error
                // when there is none.
                if (res != null && res.optInt("http_status") >= 400) {
                    String message = res.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload happens after success, error or exception alike, and charger() starts its
            // own thread.
            charger();
        }).start();
    }

    private void supprimer(ModeleIndisponibilite indispo) {
        // The confirmation runs on the JavaFX thread before any request; declining it returns
        // without contacting the server.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression"))) return;
        new Thread(() -> {
            try {
                // Deletion is a POST with an empty body to the entry's delete route, using the
                // establishment or doctor variant chosen by medecinId.
                JSONObject res = NetworkApi.httpPost(new JSONObject(),
                        medecinId != null ? ExternalRouteEtab.indisponibiliteSupprimer(indispo.getId())
                        : ExternalRoute.indisponibiliteSupprimer(indispo.getId()));
                if (res != null && res.optInt("http_status") >= 400) {
                    String message = res.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            charger();
        }).start();
    }

    /** Remplace une valeur nulle ou "null" par une chaine vide. */
    private static String nettoyer(String valeur) {
        // Used to prefill the form, so an absent value shows as an empty box instead of the text
        // "null".
        return valeur == null || "null".equals(valeur) ? "" : valeur;
    }
}
