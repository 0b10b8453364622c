/*
 * Builds a form that creates or edits a bilan from two cards: a patient selector and a scrollable
 * list of analysis rows, each row pairing a chosen analysis with its result. init must be called
 * after the FXML fields are injected; it assembles both cards and starts loading the
 * establishment's analysis catalogue on a background thread. When the catalogue arrives on the
 * JavaFX thread, the rows are prefilled from the existing bilan or a single blank row is added.
 * valider turns the rows into an analyses array, posts it to the create or modify route and calls
 * onRetour on success.
 */
package alriren.etablissement.Bilans;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleAnalyseEtab;
import alriren.Models.ModeleBilan;
import alriren.Routage.ExternalRouteEtab;
import alriren.etablissement.Commun.SelecteurPatient;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FXMLBilanFormController {

    @FXML private VBox corps;
    @FXML private Button btnAnnuler;
    @FXML private Button btnValider;

    /**
     * Null in creation mode; otherwise the bilan being edited, which selects the modify route and
     * drives prefilling.
     */
    private ModeleBilan existant;
    /**
     * Run by annuler and after a successful save to leave the form; may be null.
     */
    private Runnable onRetour;

    private SelecteurPatient selecteurPatient;
    private VBox boiteLignes;
    /**
     * Kept in step with the children of boiteLignes, since ajouterLigne and retirerLigne update
     * both; valider reads only this list.
     */
    private final List<Ligne> lignes = new ArrayList<>();
    /**
     * Replaced as a whole on the JavaFX thread once the catalogue loads. Each row copies it into
     * its own combo items when created, so a later replacement does not reach rows that already
     * exist.
     */
    private List<ModeleAnalyseEtab> analysesDisponibles = new ArrayList<>();

    public void init(ModeleBilan existant, Runnable onRetour) {
        this.existant = existant;
        this.onRetour = onRetour;
        btnAnnuler.setText(I18n.t("commun.annuler"));
        btnValider.setText(I18n.t("bilansEtab.enregistrer"));

        // Carte 1 — patient concerné
        selecteurPatient = new SelecteurPatient();
        VBox carteP = section(I18n.t("bilansEtab.sectionPatient"), selecteurPatient);

        // Carte 2 — analyses (lignes)
        boiteLignes = new VBox(10);
        Button btnAjouter = new Button(I18n.t("bilansEtab.ajouterAnalyse"));
        btnAjouter.getStyleClass().add("btn-table");
        // Adds a blank row with no preselected analysis or result.
        btnAjouter.setOnAction(e -> ajouterLigne(null, null));
        VBox contenuA = new VBox(12, boiteLignes, btnAjouter);
        // The rows sit in a scroll pane that grows with its card, so a long bilan scrolls instead
        // of stretching the form.
        ScrollPane sc = new ScrollPane(contenuA);
        sc.setFitToWidth(true);
        sc.setStyle("-fx-background-color: transparent;");
        VBox.setVgrow(sc, Priority.ALWAYS);
        VBox carteA = section(I18n.t("bilansEtab.sectionAnalyses"), sc);
        VBox.setVgrow(carteA, Priority.ALWAYS);

        corps.getChildren().addAll(carteP, carteA);
        chargerAnalyses();
    }

    private VBox section(String titre, Node contenu) {
        Label t = new Label(titre);
        t.getStyleClass().add("section-titre");
        VBox v = new VBox(10, t, contenu);
        v.getStyleClass().add("carte");
        v.setPadding(new Insets(16));
        return v;
    }

    /** Charge le catalogue d'analyses de l'établissement, puis préremplit la
     * carte patient et les lignes du bilan en modification. */
    private void chargerAnalyses() {
        new Thread(() -> {
            List<ModeleAnalyseEtab> liste = new ArrayList<>();
            try {
                JSONObject r = NetworkApi.httpGet("/api/v1/etablissement/analyses/all");
                // Only a 200 status fills the catalogue; a null response leaves it empty and shows
                // no message.
                if (r != null && r.optInt("http_status") == 200) {
                    JSONArray d = r.optJSONArray("data");
                    if (d != null) for (int i = 0; i < d.length(); i++)
                        liste.add(ModeleAnalyseEtab.fromJson(d.optJSONObject(i)));
                } else if (r != null) {
                    String message = r.optString("message", I18n.t("commun.erreurServeur"));
                    // In edit mode a failed load disables the save button; in creation mode it
                    // stays enabled. Either way the final step below still runs with whatever was
                    // gathered.
                    Platform.runLater(() -> { btnValider.setDisable(existant != null); Ui.erreur(message); });
                }
            } catch (Exception e) {
                Platform.runLater(() -> { btnValider.setDisable(existant != null); Ui.erreur(I18n.t("commun.erreurReseau")); });
            }
            // Runs after success and failure alike, so the form gets its prefilled or blank rows
            // even with an empty catalogue.
            Platform.runLater(() -> {
                // The catalogue must be set before rows are built, because each Ligne copies it
                // and ajouterLigne matches ids against it.
                analysesDisponibles = liste;
                if (existant != null) {
                    prefill();
                } else {
                    ajouterLigne(null, null); // une ligne vide pour démarrer
                }
            });
        }).start();
    }

    private void prefill() {
        // The concerned patient id is used when it is non-empty; an empty one falls back to the
        // bilan's own patient id.
        selecteurPatient.preselectionner(existant.getPatientConcerneType(),
                existant.getPatientConcerneId().isEmpty()
                        ? existant.getPatientId() : existant.getPatientConcerneId());

        JSONArray brutes = existant.getAnalysesBrutes();
        // A bilan without stored analyses still gets one blank row to edit.
        if (brutes == null || brutes.length() == 0) {
            ajouterLigne(null, null);
            return;
        }
        for (int i = 0; i < brutes.length(); i++) {
            JSONObject a = brutes.optJSONObject(i);
            // Entries that are not JSON objects are skipped; each kept entry supplies its
            // analyse_id and its result, which defaults to an empty string.
            if (a != null)
                ajouterLigne(a.optString("analyse_id", null), a.optString("resultat", ""));
        }
    }

    // ── Lignes ───────────────────────────────────────────────────────────────

    private void ajouterLigne(String analyseId, String resultatInitial) {
        Ligne ligne = new Ligne(resultatInitial);
        // The id is looked up in the catalogue. With no match the combo stays empty, majResultat
        // never fires, and the saved result is not shown.
        if (analyseId != null) {
            for (ModeleAnalyseEtab a : analysesDisponibles) {
                if (a.getId() != null && a.getId().equals(analyseId)) {
                    ligne.comboAnalyse.setValue(a);
                    break;
                }
            }
        }
        // Registering the row in lignes and adding its node go together; without both, valider
        // would read rows that are not on screen or miss visible ones.
        lignes.add(ligne);
        boiteLignes.getChildren().add(ligne.conteneur);
    }

    private void retirerLigne(Ligne ligne) {
        lignes.remove(ligne);
        boiteLignes.getChildren().remove(ligne.conteneur);
    }

    /** Une ligne = un choix d'analyse + son résultat (adapté au type). */
    private class Ligne {
        final HBox conteneur;
        final ComboBox<ModeleAnalyseEtab> comboAnalyse;
        /**
         * Holds one child at a time, either the text field or the binary combo, swapped by
         * majResultat.
         */
        final StackPane zoneResultat;
        final TextField champTexte;
        final ComboBox<String> comboBinaire;
        /**
         * The result from the saved bilan; it is applied only when majResultat runs, that is,
         * after an analysis is selected.
         */
        String resultatInitial;

        Ligne(String resultatInitial) {
            this.resultatInitial = resultatInitial;

            comboAnalyse = new ComboBox<>();
            // observableArrayList copies the catalogue, so this combo keeps the analyses known
            // when the row was created.
            comboAnalyse.setItems(FXCollections.observableArrayList(analysesDisponibles));
            comboAnalyse.setMaxWidth(Double.MAX_VALUE);
            comboAnalyse.setPromptText(I18n.t("bilansEtab.choisirAnalyse"));
            comboAnalyse.setConverter(new StringConverter<ModeleAnalyseEtab>() {
                // Analyses are displayed by designation; fromString returns null, so typed text is
                // not turned back into an analysis.
                public String toString(ModeleAnalyseEtab a) { return a == null ? "" : a.getDesignation(); }
                public ModeleAnalyseEtab fromString(String s) { return null; }
            });
            HBox.setHgrow(comboAnalyse, Priority.ALWAYS);

            champTexte = new TextField();
            champTexte.setPromptText(I18n.t("bilansEtab.resultat"));

            comboBinaire = new ComboBox<>();
            comboBinaire.setMaxWidth(Double.MAX_VALUE);

            zoneResultat = new StackPane(champTexte);
            zoneResultat.setMinWidth(180);
            HBox.setHgrow(zoneResultat, Priority.ALWAYS);

            // Every change of analysis rebuilds the result area, including the programmatic
            // setValue made in ajouterLigne.
            comboAnalyse.valueProperty().addListener((obs, o, n) -> majResultat());

            // Removal takes this row out of both lignes and boiteLignes.
            Button btnRetirer = Ui.boutonSupprimer(() -> retirerLigne(this));

            conteneur = new HBox(10, comboAnalyse, zoneResultat, btnRetirer);
            conteneur.setAlignment(Pos.CENTER_LEFT);
        }

        /** Adapte le champ de résultat au type de l'analyse choisie. */
        void majResultat() {
            ModeleAnalyseEtab a = comboAnalyse.getValue();
            zoneResultat.getChildren().clear();
            if (a != null && a.estBinaire()) {
                comboBinaire.setItems(FXCollections.observableArrayList(a.getValeursPossibles()));
                // The saved result is preselected only if it is one of the analysis's possible
                // values; otherwise the combo starts empty.
                if (resultatInitial != null && a.getValeursPossibles().contains(resultatInitial))
                    comboBinaire.setValue(resultatInitial);
                zoneResultat.getChildren().add(comboBinaire);
            } else {
                // The same text field is reused across switches, so a result typed before changing
                // the analysis stays in it.
                if (resultatInitial != null) champTexte.setText(resultatInitial);
                zoneResultat.getChildren().add(champTexte);
            }
        }

        String getAnalyseId() {
            return comboAnalyse.getValue() == null ? null : comboAnalyse.getValue().getId();
        }

        String getResultat() {
            ModeleAnalyseEtab a = comboAnalyse.getValue();
            // A binary analysis returns the combo's value, which is null when nothing is picked,
            // and valider then drops the row.
            if (a != null && a.estBinaire()) return comboBinaire.getValue();
            // Text results are trimmed, so whitespace-only input becomes empty and the row is
            // dropped.
            return champTexte.getText() == null ? "" : champTexte.getText().trim();
        }
    }

    // ── Validation / soumission ──────────────────────────────────────────────

    @FXML
    private void annuler() {
        // Leaves the form without sending anything.
        if (onRetour != null) onRetour.run();
    }

    @FXML
    private void valider() {
        String patientId = selecteurPatient.getPatientId();
        String type = selecteurPatient.getType();

        // analyses : [{analyse_id, resultat}, ...]
        JSONArray analyses = new JSONArray();
        for (Ligne ligne : lignes) {
            String aid = ligne.getAnalyseId();
            String res = ligne.getResultat();
            // Rows without an analysis or with an empty result are left out without a message. For
            // example, three rows where one has no analysis and one has a blank result yield a
            // single entry.
            if (aid == null || res == null || res.isEmpty()) continue;
            analyses.put(Json.put(Json.put(new JSONObject(), "analyse_id", aid), "resultat", res));
        }

        // The save is refused when no patient is selected or no row passed the filter above.
        if (patientId == null || analyses.length() == 0) {
            Ui.erreur(I18n.t("bilansEtab.saisieInvalide"));
            return;
        }

        JSONObject corpsJson = new JSONObject();
        // patient_concerne_id = le patient lui-même
        Json.put(corpsJson, "patient_id", patientId);
        // patient_concerne_id repeats patient_id, so the bilan concerns the selected patient
        // directly; the type comes from the selector.
        Json.put(corpsJson, "patient_concerne_id", patientId);
        Json.put(corpsJson, "patient_concerne_type", type);
        Json.put(corpsJson, "analyses", analyses);

        // Disabled while the request runs and re-enabled below whatever the outcome.
        btnValider.setDisable(true);
        new Thread(() -> {
            boolean ok = false;
            String err = I18n.t("commun.erreurServeur");
            try {
                // Creation posts to the bilans collection; editing posts to the modify route built
                // from the existing id.
                JSONObject r = existant == null
                        ? NetworkApi.httpPost(corpsJson, "/api/v1/etablissement/bilans")
                        : NetworkApi.httpPost(corpsJson,
                                ExternalRouteEtab.bilanModifier(existant.getId()));
                // Any status below 400 counts as success; a response with no http_status reads as
                // 0 and passes as well.
                if (r != null && r.optInt("http_status") < 400) {
                    ok = true;
                } else if (r != null) {
                    err = r.optString("message", err);
                }
            } catch (Exception e) {
                // A network failure replaces the default server-error message with the network
                // one.
                err = I18n.t("commun.erreurReseau");
            }
            final boolean okFinal = ok;
            final String msgErr = err;
            Platform.runLater(() -> {
                btnValider.setDisable(false);
                if (okFinal) {
                    if (onRetour != null) onRetour.run();
                } else {
                    Ui.erreur(msgErr);
                }
            });
        }).start();
    }
}
