/*
 * Builds a JavaFX form that creates or edits an operation: patient, operation type, bloc, date,
 * time, paid flag, and several doctors and assistants. init lays out the sections inside corps and
 * then calls chargerListes, which fetches the reference lists on a background thread and applies
 * them together on the FX thread. In edit mode, chargerDetail runs only after that, so prefill can
 * match the fetched ids against items that already exist. The preselect sets are shared by remplir
 * and cocher. valider checks the input, builds a JSON request and posts it on another thread, then
 * calls onRetour on success.
 */
package alriren.etablissement.Operations;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleBloc;
import alriren.Models.ModeleTypeOperation;
import alriren.Routage.ExternalRouteEtab;
import alriren.etablissement.Commun.SelecteurPatient;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formulaire de création / modification d'une opération.
 *
 * Charge en tâche de fond les référentiels (types d'opération, blocs, médecins,
 * assistants). En mode modification, pré-remplit tous les champs depuis le
 * détail de l'opération.
 */
public class FXMLOperationFormController {

    // Dates échangées au format yyyy-MM-dd.
    private static final DateTimeFormatter FORMAT_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML private VBox corps;
    @FXML private Button btnAnnuler;
    @FXML private Button btnValider;

    /**
     * When set, valider posts to the modify route, and chargerDetail runs once the lists have
     * loaded.
     */
    private String operationId;            // null = création
    /**
     * Run on cancel and after a successful save; when it is null, both do nothing.
     */
    private Runnable onRetour;

    // Sélecteur patient (réutilisable).
    private SelecteurPatient selecteurPatient;

    // Chps détails opération.
    private ComboBox<ModeleTypeOperation> comboType;
    private ComboBox<ModeleBloc> comboBloc;
    private DatePicker champDate;
    private TextField champHeure;
    private CheckBox champPaye;

    // Chaque médecin / assistant a sa propre case à cocher (multi-sélection).
    private static class Option {
        /**
         * The server id, sent back in the medecins or assistants array when the box is checked;
         * the displayed label is the name built by chargerNoms.
         */
        final String id;
        final CheckBox caseACocher;
        Option(String id, String nom) { this.id = id; this.caseACocher = new CheckBox(nom); this.caseACocher.setStyle("-fx-text-fill: #1f2937;"); }
    }
    private final List<Option> optionsMedecins = new ArrayList<>();
    private final List<Option> optionsAssistants = new ArrayList<>();
    private VBox listeMedecins;
    private VBox listeAssistants;
    /**
     * Ids that must end up checked. cocher adds to these sets and remplir reads them, so an id is
     * checked whichever of the two runs first. The sets are never cleared.
     */
    private final Set<String> medecinsPreselect = new HashSet<>();
    private final Set<String> assistantsPreselect = new HashSet<>();

    /**
     * Must run on the FX thread after FXML injection, because it uses corps and both buttons. The
     * combos and lists are created before chargerListes because its background callback writes
     * into them.
     */
    public void init(String operationId, Runnable onRetour) {
        this.operationId = operationId;
        this.onRetour = onRetour;
        btnAnnuler.setText(I18n.t("commun.annuler"));
        btnValider.setText(I18n.t("operationsEtab.enregistrer"));

        // ===== Section Patient : réutilisation du composant SelecteurPatient =====
        selecteurPatient = new SelecteurPatient();
        VBox blocPatient = section(I18n.t("operationsEtab.sectionPatient"), selecteurPatient);

        // ===== Section Opération : champs avec libellés traduits =====
        comboType = new ComboBox<>();
        comboType.setMaxWidth(Double.MAX_VALUE);
        comboType.setPromptText(I18n.t("operationsEtab.choisirType"));
        // Shows the designation in the list and the button cell. The combo is not made editable,
        // so fromString returning null is never used for input.
        comboType.setConverter(new StringConverter<ModeleTypeOperation>() {
            public String toString(ModeleTypeOperation t) { return t == null ? "" : t.getDesignation(); }
            public ModeleTypeOperation fromString(String s) { return null; }
        });

        comboBloc = new ComboBox<>();
        comboBloc.setMaxWidth(Double.MAX_VALUE);
        comboBloc.setPromptText(I18n.t("operationsEtab.choisirBloc"));
        comboBloc.setConverter(new StringConverter<ModeleBloc>() {
            public String toString(ModeleBloc b) { return b == null ? "" : b.getDesignation(); }
            public ModeleBloc fromString(String s) { return null; }
        });

        champDate = new DatePicker();
        champDate.setMaxWidth(Double.MAX_VALUE);
        champHeure = new TextField();
        champHeure.setPromptText("HH:mm");

        // Disposition en 2 colonnes (libellé au-dessus du champ).
        HBox ligne1 = new HBox(16, champ(I18n.t("operationsEtab.typeOperation"), comboType),
                                   champ(I18n.t("operationsEtab.bloc"), comboBloc));
        HBox ligne2 = new HBox(16, champ(I18n.t("operationsEtab.date"), champDate),
                                   champ(I18n.t("operationsEtab.heure"), champHeure));
        // Every field column gets ALWAYS horizontal grow, so the two columns of each row share the
        // extra width.
        for (HBox ligne : new HBox[]{ligne1, ligne2}) {
            for (Node c : ligne.getChildren()) HBox.setHgrow(c, Priority.ALWAYS);
        }
        champPaye = new CheckBox(I18n.t("operationsEtab.marquerPayee"));
        champPaye.setStyle("-fx-text-fill: #1f2937;");
        VBox blocDetails = section(I18n.t("operationsEtab.sectionDetails"),
                new VBox(12, ligne1, ligne2, champPaye));

        // Section Équipe : médecins & assistants en case à cocher (multi-sélection).
        listeMedecins = new VBox(6);
        listeAssistants = new VBox(6);
        HBox grille = new HBox(16,
                colonneSelection(I18n.t("operationsEtab.medecins"), listeMedecins),
                colonneSelection(I18n.t("operationsEtab.assistants"), listeAssistants));
        VBox.setVgrow(grille, Priority.ALWAYS);
        VBox blocEquipe = section(I18n.t("operationsEtab.sectionEquipe"), grille);

        VBox.setVgrow(blocEquipe, Priority.ALWAYS);

        // ===== Corps en 2 colonnes : Opération | Équipe médicale =====
        HBox.setHgrow(blocDetails, Priority.ALWAYS);
        HBox.setHgrow(blocEquipe, Priority.ALWAYS);
        HBox deuxColonnes = new HBox(18, blocDetails, blocEquipe);
        VBox.setVgrow(deuxColonnes, Priority.ALWAYS);

        // The patient section sits on top; under it, the operation details and the team sit side
        // by side, and both may grow.
        corps.getChildren().addAll(blocPatient, deuxColonnes);

        // Chargement des référentiels + préremplissage en modification.
        chargerListes();
    }

    private VBox section(String titre, Node contenu) {
        Label t = new Label(titre);
        t.getStyleClass().add("section-titre");
        VBox v = new VBox(10, t, contenu);
        v.getStyleClass().add("carte");
        v.setPadding(new Insets(16));
        return v;
    }

    private VBox champ(String libelle, Node saisie) {
        Label l = new Label(libelle);
        return new VBox(4, l, saisie);
    }

    // Une colonne de sélection multiple (titre + liste défilante de cases à cocher).
    private VBox colonneSelection(String titre, VBox liste) {
        Label t = new Label(titre);
        t.getStyleClass().add("section-titre");
        ScrollPane sp = new ScrollPane(liste);
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background-color: transparent;");
        // A preferred viewport height keeps a long list scrolling inside its column instead of
        // stretching the whole form.
        sp.setPrefViewportHeight(180);
        VBox.setVgrow(sp, Priority.ALWAYS);
        VBox col = new VBox(8, t, sp);
        HBox.setHgrow(col, Priority.ALWAYS);
        return col;
    }

    /**
     * All four requests run one after another on a single worker thread. Doctors and assistants
     * come from chargerNoms, which may return null. Types and blocs fall back to empty lists on
     * failure. The UI is updated only once, at the end, on the FX thread.
     */
    private void chargerListes() {
        new Thread(() -> {
            List<ModeleTypeOperation> types = new ArrayList<>();
            List<ModeleBloc> blocs = new ArrayList<>();
            List<String[]> medecins = chargerNoms("/api/v1/etablissement/liste-medecins-filtrage");
            List<String[]> assistants = chargerNoms("/api/v1/etablissement/liste-assistants");
            try {
                JSONObject r = NetworkApi.httpGet("/api/v1/etablissement/types-operations/all");
                // The status is read from the response body. optInt gives 0 when the key is
                // missing, which counts as a failure here. A null response shows no message and
                // leaves the list empty.
                if (r != null && r.optInt("http_status") == 200) {
                    JSONArray data = r.optJSONArray("data");
                    if (data != null) for (int i = 0; i < data.length(); i++) types.add(ModeleTypeOperation.fromJson(data.optJSONObject(i)));
                } else if (r != null) {
                    String message = r.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
                JSONObject rb = NetworkApi.httpGet("/api/v1/etablissement/get-blocs");
                if (rb != null && rb.optInt("http_status") == 200) {
                    JSONArray data = rb.optJSONArray("data");
                    if (data != null) for (int i = 0; i < data.length(); i++) blocs.add(ModeleBloc.fromJson(data.optJSONObject(i)));
                } else if (rb != null) {
                    String message = rb.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                // Both requests share this try, so an exception on the types request also skips
                // the blocs request. Whatever was collected before it is still applied below.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            Platform.runLater(() -> {
                comboType.getItems().setAll(types);
                comboBloc.getItems().setAll(blocs);
                remplir(optionsMedecins, listeMedecins, medecins, medecinsPreselect);
                remplir(optionsAssistants, listeAssistants, assistants, assistantsPreselect);
                // This must follow the four updates above: prefill selects combo items and
                // checkboxes by id, and it would find none if it ran earlier.
                if (operationId != null) chargerDetail();   // préremplir une fois les listes arrivées
            });
        }).start();
    }

    /** Récupère une liste {id, "nom prénom"} depuis un endpoint simple ; null si elle n'a pas pu être chargée. */
    private List<String[]> chargerNoms(String url) {
        List<String[]> res = new ArrayList<>();
        try {
            JSONObject r = NetworkApi.httpGet(url);
            // A null response gives an empty list, not null, so it does not disable Valider in
            // remplir.
            if (r == null) return res;
            if (r.optInt("http_status") != 200) {
                String message = r.optString("message", I18n.t("commun.erreurServeur"));
                Platform.runLater(() -> Ui.erreur(message));
                return null;
            }
            JSONArray data = r.optJSONArray("data");
            if (data == null) return res;
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.optJSONObject(i);
                if (o == null) continue;
                // The id is taken from "id", else "_id". Entries with neither are dropped. The
                // name is nom and prenom joined and trimmed, e.g. nom "N" and prenom "" give "N".
                String id = o.optString("id", o.optString("_id", null));
                String nom = (o.optString("nom", "") + " " + o.optString("prenom", "")).trim();
                if (id != null && !id.isEmpty()) res.add(new String[]{id, nom});
            }
        } catch (Exception e) {
            Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            return null;
        }
        return res;
    }

    /** Construit la liste de cases à cocher et pré-coche celles déjà associées. */
    private void remplir(List<Option> options, VBox colonne, List<String[]> entrees, Set<String> aCocher) {
        // Clearing first means a repeated call replaces the previous boxes instead of appending to
        // them.
        options.clear();
        colonne.getChildren().clear();
        if (entrees == null) {   // liste non chargée : enregistrer une modification effacerait l'équipe
            // A null list means the load failed. Valider stays enabled in creation mode and is
            // disabled in edit mode.
            btnValider.setDisable(operationId != null);
            return;
        }
        for (String[] e : entrees) {
            Option o = new Option(e[0], e[1]);
            if (aCocher.contains(e[0])) o.caseACocher.setSelected(true);
            options.add(o);
            colonne.getChildren().add(o.caseACocher);
        }
        // The placeholder label is added only to the view, never to options, so it never reaches
        // the request.
        if (entrees.isEmpty()) colonne.getChildren().add(new Label(I18n.t("commun.aucuneDonnee")));
    }

    private void chargerDetail() {
        new Thread(() -> {
            JSONObject d = null;
            try {
                JSONObject r = NetworkApi.httpGet(ExternalRouteEtab.operationDetail(operationId));
                if (r != null && r.optInt("http_status") == 200) {
                    // Uses the "data" object when present; otherwise the whole response is treated
                    // as the detail.
                    d = r.optJSONObject("data") != null ? r.optJSONObject("data") : r;
                } else if (r != null) {
                    String message = r.optString("message", I18n.t("commun.erreurServeur"));
                    // Disabling Valider keeps a form that was never prefilled from being posted to
                    // the modify route.
                    Platform.runLater(() -> { btnValider.setDisable(true); Ui.erreur(message); });
                }
            } catch (Exception e) {
                Platform.runLater(() -> { btnValider.setDisable(true); Ui.erreur(I18n.t("commun.erreurReseau")); });
            }
            final JSONObject detail = d;
            // On any failure the form is left empty, and only the error message is shown.
            if (detail == null) return;
            Platform.runLater(() -> prefill(detail));
        }).start();
    }

    private void prefill(JSONObject d) {
        // Zone patient : préselection déléguée au composant SelecteurPatient.
        JSONObject patient = d.optJSONObject("patient");
        // When the key is missing, the concerned party type defaults to "patient".
        String typeConcerne = d.optString("patient_concerne_type", "patient");
        String patientId = patient != null ? patient.optString("id", patient.optString("_id", null)) : null;
        if (patientId != null) selecteurPatient.preselectionner(typeConcerne, patientId);

        // Opération — dates en ISO.
        champDate.setValue(parse(d.optString("date", "")));
        // A JSON null heure is shown as an empty field.
        champHeure.setText(d.isNull("heure") ? "" : d.optString("heure", ""));
        champPaye.setSelected(d.optBoolean("paye", false));

        // Préremplir type / bloc avec comparaison par ID.
        JSONObject to = d.optJSONObject("type_operation");
        // Compares ids by equals. A missing id (null) or an id absent from the loaded items leaves
        // the combo with no value.
        if (to != null) {
            String tid = to.optString("id", to.optString("_id", null));
            for (ModeleTypeOperation t : comboType.getItems()) {
                if (t.getId() != null && t.getId().equals(tid)) { comboType.setValue(t); break; }
            }
        }
        JSONObject bo = d.optJSONObject("bloc_operatoire");
        if (bo != null) {
            String bid = bo.optString("id", bo.optString("_id", null));
            for (ModeleBloc b : comboBloc.getItems()) {
                if (b.getId() != null && b.getId().equals(bid)) { comboBloc.setValue(b); break; }
            }
        }

        // Pré-sélectionner médecins et assistants (par ID, plusieurs).
        cocher(optionsMedecins, medecinsPreselect, d.optJSONArray("medecins"));
        cocher(optionsAssistants, assistantsPreselect, d.optJSONArray("assistants"));
    }

    /** Coche les cases dont l'ID figure dans le tableau d'objets JSON fourni. */
    private void cocher(List<Option> options, Set<String> aCocher, JSONArray tableau) {
        // A missing array leaves both the set and the checkboxes unchanged.
        if (tableau == null) return;
        for (int i = 0; i < tableau.length(); i++) {
            JSONObject o = tableau.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", o.optString("_id", null));
            // Adding to the shared set also makes any later remplir check this id. The loop below
            // only selects boxes and never unselects them.
            if (id != null) aCocher.add(id);
        }
        for (Option opt : options) {
            if (aCocher.contains(opt.id)) opt.caseACocher.setSelected(true);
        }
    }

    /**
     * Accepts only yyyy-MM-dd. A value with a time part or a one-digit month fails to parse and
     * gives null, which leaves the picker empty.
     */
    private static LocalDate parse(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return LocalDate.parse(s, FORMAT_ISO); } catch (Exception e) { return null; }
    }

    /** Construit un tableau d'objets {id} pour les cases cochées (multi-sélection). */
    private JSONArray objetsSelectionnes(List<Option> options) {
        // Gives, for example, [{"id":"a1"}] when only a1 is checked. Unchecked boxes are left out,
        // and an empty array is sent when none is checked.
        JSONArray a = new JSONArray();
        for (Option o : options) {
            if (o.caseACocher.isSelected()) a.put(Json.put(new JSONObject(), "id", o.id));
        }
        return a;
    }

    @FXML private void annuler() { if (onRetour != null) onRetour.run(); }

    @FXML
    private void valider() {
        // Patient via le composant SelecteurPatient.
        String patientId = selecteurPatient.getPatientId();
        String type = selecteurPatient.getType();

        ModeleTypeOperation typeOp = comboType.getValue();
        ModeleBloc bloc = comboBloc.getValue();
        LocalDate date = champDate.getValue();
        String heure = champHeure.getText() == null ? "" : champHeure.getText().trim();

        // The pattern requires a 24-hour, two-digit HH:mm: "09:30" passes, while "9:30" and
        // "24:00" are rejected. Any missing required field stops the save with a single message.
        if (patientId == null || typeOp == null || bloc == null || date == null
                || !heure.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            Ui.erreur(I18n.t("operationsEtab.saisieInvalide"));
            return;
        }

        JSONObject req = new JSONObject();
        // The same patient id is sent under both keys, together with the concerned type from the
        // selector.
        Json.put(req, "patient_id", patientId);
        Json.put(req, "patient_concerne_id", patientId);
        Json.put(req, "patient_concerne_type", type);
        Json.put(req, "type_operation_id", typeOp.getId());
        Json.put(req, "bloc_operatoire_id", bloc.getId());
        Json.put(req, "date", date.format(FORMAT_ISO));
        Json.put(req, "heure", heure);
        Json.put(req, "medecins", objetsSelectionnes(optionsMedecins));
        Json.put(req, "assistants", objetsSelectionnes(optionsAssistants));
        Json.put(req, "paye", champPaye.isSelected());

        // Disabled while the request is in flight to block a second submission. It is re-enabled
        // on the FX thread whatever the outcome.
        btnValider.setDisable(true);
        new Thread(() -> {
            boolean ok = false;
            String msg = I18n.t("commun.erreurServeur");
            try {
                // Route de création ou de modification selon le mode.
                String url = operationId == null
                        ? "/api/v1/etablissement/add-operation"
                        : ExternalRouteEtab.operationModifier(operationId);
                JSONObject r = NetworkApi.httpPost(req, url);
                // Any status below 400 counts as success. Otherwise the server message replaces
                // the default error, when there is one.
                if (r != null && r.optInt("http_status") < 400) ok = true;
                else if (r != null) msg = r.optString("message", msg);
            } catch (Exception e) { msg = I18n.t("commun.erreurReseau"); }
            final boolean okF = ok;
            final String msgF = msg;
            // The result is applied on the FX thread. Success hands control to onRetour; failure
            // shows msgF and leaves the form as it was, so the user can retry.
            Platform.runLater(() -> {
                btnValider.setDisable(false);
                if (okF) { if (onRetour != null) onRetour.run(); }
                else Ui.erreur(msgF);
            });
        }).start();
    }
}
