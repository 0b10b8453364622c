/*
 * JavaFX controller that lists a doctor's weekly recurring time slots in a table and lets the user
 * add, edit, delete and toggle the availability of each slot. Reads go through charger, which
 * fetches the list on a worker thread and replaces the table items on the FX thread. Each change
 * goes through envoyer, which sends the request off the UI thread, shows any error and then calls
 * charger so the table matches the server. When Session.estEtablissement() is true, routes come
 * from ExternalRouteEtab and are keyed by medecinId, so init must run first; otherwise
 * ExternalRoute is used without an id.
 */
package alriren.etablissement.Medecins;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleHoraire;
import alriren.Models.Session;
import alriren.Routage.ExternalRoute;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Disponibilités d'un médecin (récurrentes hebdomadaires).
 */
public class FXMLHorairesMedecinController implements Initializable {

    /**
     * The order sets the add dialog's grid layout, and each label is posted verbatim as
     * jour_semaine, because the checkbox text is what gets sent.
     */
    private static final String[] JOURS = {
        "Samedi", "Dimanche", "Lundi", "Mardi",
        "Mercredi", "Jeudi", "Vendredi"
    };

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private TableView<ModeleHoraire> tableHoraires;

    /**
     * Null until init is called; it is only read when building establishment routes.
     */
    private String medecinId;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lblSousTitre.setText(I18n.t("horaires.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));
        construireColonnes();
        // Establishment sessions wait for init, because their route needs medecinId; other
        // sessions can load at once.
        if (!Session.estEtablissement()) charger();
    }

    /** Fixe le médecin et charge sa grille. */
    public void init(String idSoignant, String nomComplet) {
        // Must be assigned before charger, because the worker thread reads it to build the route.
        this.medecinId = idSoignant;
        charger();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void construireColonnes() {
        TableColumn colJour = new TableColumn(I18n.t("horaires.jour"));
        colJour.setCellValueFactory(new PropertyValueFactory<ModeleHoraire, String>("jourSemaine"));
        colJour.setPrefWidth(160);

        TableColumn colDebut = new TableColumn(I18n.t("horaires.debut"));
        colDebut.setCellValueFactory(new PropertyValueFactory<ModeleHoraire, String>("heureDebut"));

        TableColumn colFin = new TableColumn(I18n.t("horaires.fin"));
        colFin.setCellValueFactory(new PropertyValueFactory<ModeleHoraire, String>("heureFin"));

        // Disponibilité : case à cocher qui bascule l'état côté serveur.
        TableColumn<ModeleHoraire, ModeleHoraire> colDispo = new TableColumn<>(I18n.t("horaires.disponible"));
        // The cell value is the whole row, so the cell factory gets the full ModeleHoraire instead
        // of a single property.
        colDispo.setCellValueFactory(cd ->
            new SimpleObjectProperty<ModeleHoraire>(cd.getValue()));
        colDispo.setCellFactory(col -> new TableCell<ModeleHoraire, ModeleHoraire>() {
            @Override
            protected void updateItem(ModeleHoraire item, boolean vide) {
                super.updateItem(item, vide);
                // TableView reuses cells, so empty rows must drop their graphic or a stale
                // checkbox from an earlier row would stay visible.
                if (vide || item == null) { setGraphic(null); return; }
                CheckBox cb = new CheckBox();
                cb.setSelected(item.isEstDisponible());
                // The click does not change item locally; the server toggles the state, and the
                // reload triggered by envoyer rebuilds this checkbox from fresh data.
                cb.setOnAction(e -> basculerDisponibilite(item));
                setGraphic(cb);
            }
        });

        TableColumn<ModeleHoraire, ModeleHoraire> colActions = new TableColumn<>(I18n.t("commun.actions"));
        colActions.setCellValueFactory(cd ->
            new SimpleObjectProperty<ModeleHoraire>(cd.getValue()));
        colActions.setPrefWidth(110);
        colActions.setCellFactory(col -> new TableCell<ModeleHoraire, ModeleHoraire>() {
            @Override
            protected void updateItem(ModeleHoraire item, boolean vide) {
                super.updateItem(item, vide);
                if (vide || item == null) { setGraphic(null); return; }
                // Each button captures the row shown in this cell when it is rendered.
                Button modifier = Ui.boutonModifier(() -> modifier(item));
                Button supprimer = Ui.boutonSupprimer(() -> supprimer(item));
                setGraphic(Ui.groupeActions(modifier, supprimer));
            }
        });

        tableHoraires.getColumns().add(colJour);
        tableHoraires.getColumns().add(colDebut);
        tableHoraires.getColumns().add(colFin);
        tableHoraires.getColumns().add(colDispo);
        tableHoraires.getColumns().add(colActions);
        tableHoraires.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableHoraires.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    // ----------------------------------------------------------------- data

    private void charger() {
        new Thread(() -> {
            try {
                JSONObject res = NetworkApi.httpGet(Session.estEtablissement()
                        ? ExternalRouteEtab.horaires(medecinId) : ExternalRoute.horaires);
                // A null or non-200 response leaves the table unchanged without a message; only an
                // exception shows the network error.
                if (res == null || res.optInt("http_status") != 200) return;
                JSONArray data = res.optJSONArray("data");
                List<ModeleHoraire> liste = new ArrayList<>();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        liste.add(ModeleHoraire.fromJson(data.optJSONObject(i)));
                    }
                }
                // The scene graph may only be touched on the FX thread, so the new list is handed
                // over through runLater.
                Platform.runLater(() ->
                        tableHoraires.setItems(FXCollections.observableArrayList(liste)));
            } catch (Exception ex) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    // ------------------------------------------------------------ actions

    @FXML
    private void ajouter() {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));

        // Plusieurs jours possibles : un créneau identique est créé par jour coché.
        List<CheckBox> cases = new ArrayList<>();
        for (int i = 0; i < JOURS.length; i++) {
            CheckBox cb = new CheckBox(JOURS[i]);
            cases.add(cb);
            // Two columns filled row by row: index i goes to column i % 2, row i / 2, so the
            // seventh day (index 6) lands at column 0, row 3, and the time fields start at row 4.
            grille.add(cb, i % 2, i / 2);
        }
        TextField champDebut = new TextField("08:00");
        champDebut.setPromptText("HH:mm");
        TextField champFin = new TextField("17:00");
        champFin.setPromptText("HH:mm");
        grille.add(new Label(I18n.t("horaires.debut")), 0, 4);
        grille.add(champDebut, 1, 4);
        grille.add(new Label(I18n.t("horaires.fin")), 0, 5);
        grille.add(champFin, 1, 5);

        Dialog<ButtonType> dialog = Ui.formulaire(I18n.t("horaires.ajouterTitre"), grille);
        Optional<ButtonType> res = dialog.showAndWait();
        // Cancel or closing the dialog sends nothing.
        if (!res.isPresent() || res.get() != ButtonType.OK) return;

        String debut = champDebut.getText().trim();
        String fin = champFin.getText().trim();
        List<String> jours = new ArrayList<>();
        for (CheckBox cb : cases) if (cb.isSelected()) jours.add(cb.getText());
        // At least one day, both times in HH:mm, and the end strictly after the start. Comparing
        // strings works because the format is fixed and zero-padded: "09:30" sorts before "17:00".
        // Equal times such as "08:00"/"08:00" and slots crossing midnight such as "22:00"/"02:00"
        // are rejected.
        if (jours.isEmpty() || !heureValide(debut) || !heureValide(fin)
                || fin.compareTo(debut) <= 0) {
            Ui.erreur(I18n.t("horaires.saisieInvalide"));
            return;
        }
        // One entry per checked day with the same times, all sent in a single POST under
        // "horaire"; checking Lundi and Mardi at 08:00–17:00 yields two entries.
        JSONArray horaire = new JSONArray();
        for (String jour : jours) {
            JSONObject o = new JSONObject();
            Json.put(o, "jour_semaine", jour);
            Json.put(o, "heure_debut", debut);
            Json.put(o, "heure_fin", fin);
            horaire.put(o);
        }
        envoyer(() -> NetworkApi.httpPost(Json.put(new JSONObject(), "horaire", horaire),
                Session.estEtablissement() ? ExternalRouteEtab.horaires(medecinId) : ExternalRoute.horaires));
    }

    private void modifier(ModeleHoraire item) {
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));
        // Only the times can be edited; the day appears in the title and is not sent.
        TextField champDebut = new TextField(item.getHeureDebut());
        TextField champFin = new TextField(item.getHeureFin());
        grille.add(new Label(I18n.t("horaires.debut")), 0, 0);
        grille.add(champDebut, 1, 0);
        grille.add(new Label(I18n.t("horaires.fin")), 0, 1);
        grille.add(champFin, 1, 1);

        Dialog<ButtonType> dialog = Ui.formulaire(
                I18n.t("horaires.modifierTitre") + " — " + item.getJourSemaine(), grille);
        Optional<ButtonType> res = dialog.showAndWait();
        if (!res.isPresent() || res.get() != ButtonType.OK) return;

        String debut = champDebut.getText().trim();
        String fin = champFin.getText().trim();
        // Same time checks as in ajouter, without the day check.
        if (!heureValide(debut) || !heureValide(fin) || fin.compareTo(debut) <= 0) {
            Ui.erreur(I18n.t("horaires.saisieInvalide"));
            return;
        }
        envoyer(() -> {
            JSONObject body = new JSONObject();
            Json.put(body, "heure_debut", debut);
            Json.put(body, "heure_fin", fin);
            return NetworkApi.httpPost(body,
                    Session.estEtablissement() ? ExternalRouteEtab.horaireModifier(medecinId, item.getId())
                    : ExternalRoute.horaireModifier(item.getId()));
        });
    }

    private void supprimer(ModeleHoraire item) {
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression")
                + "\n" + item.getJourSemaine() + " " + item.getHeureDebut()
                + " - " + item.getHeureFin())) return;
        // The slot is identified by the route alone, so the body is empty.
        envoyer(() -> NetworkApi.httpPost(new JSONObject(),
                Session.estEtablissement() ? ExternalRouteEtab.horaireSupprimer(medecinId, item.getId())
                : ExternalRoute.horaireSupprimer(item.getId())));
    }

    /** Bascule la disponibilité d'un créneau côté serveur. */
    private void basculerDisponibilite(ModeleHoraire item) {
        // Only the route is sent, with no target value; the server decides the new state.
        envoyer(() -> NetworkApi.httpPost(new JSONObject(),
                Session.estEtablissement() ? ExternalRouteEtab.horaireDisponibilite(medecinId, item.getId())
                : ExternalRoute.horaireDisponibilite(item.getId())));
    }

    // ---------------------------------------------------------------- aide

    /** Exécute un appel API hors thread UI, affiche l'éventuelle erreur, recharge. */
    private void envoyer(AppelApi appel) {
        new Thread(() -> {
            try {
                JSONObject res = appel.executer();
                // Only statuses of 400 or more show an error, using the server's message if
                // present; a null response shows nothing.
                if (res != null && res.optInt("http_status") >= 400) {
                    String msg = res.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception ex) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads after success, HTTP error or exception alike, so the table always resyncs
            // with the server; charger starts its own thread.
            charger();
        }).start();
    }

    /**
     * A custom interface lets envoyer accept request lambdas that throw checked exceptions, which
     * Supplier does not allow.
     */
    private interface AppelApi {
        JSONObject executer() throws Exception;
    }

    private static boolean heureValide(String heure) {
        // The whole string must be two-digit hours 00–23, a colon, then two-digit minutes 00–59:
        // "8:00" and "24:00" fail, "23:59" passes.
        return heure.matches("([01]\\d|2[0-3]):[0-5]\\d");
    }
}
