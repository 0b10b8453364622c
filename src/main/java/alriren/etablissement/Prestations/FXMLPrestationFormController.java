/*
 * Builds a prestation form entirely in code inside the FXML-injected containers. The form has a
 * designation field, a patient selector and three columns: service types loaded from the server as
 * checkboxes, and medications and analyses added one by one through a server search. Every
 * checkbox click, price edit, addition or removal calls recalculerTotal, which rewrites the total
 * label. init must run first: it builds the layout, starts the asynchronous type load and, when
 * editing, prefills lines from the existing record. valider turns the checked types and lines into
 * a JSON payload and posts it on a worker thread to either the create or the modify route, then
 * returns through onRetour on success.
 */
package alriren.etablissement.Prestations;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleAnalyseEtab;
import alriren.Models.ModeleMedicamentEtab;
import alriren.Models.ModelePrestation;
import alriren.Models.ModeleTypePrestation;
import alriren.Routage.ExternalRouteEtab;
import alriren.etablissement.Commun.SelecteurPatient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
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
 * Formulaire de prestation : types cochables, médicaments et analyses ajoutés
 * par recherche, chacun avec un prix éditable, et total recalculé à la volée.
 */
public class FXMLPrestationFormController {

    @FXML private VBox corps;
    @FXML private Label lblTotal;
    @FXML private Button btnAnnuler;
    @FXML private Button btnValider;

    /**
     * Null means a new prestation; non-null switches init to prefill, sends valider to the
     * modification route and makes chargerTypes disable saving when the type list cannot be
     * loaded.
     */
    private ModelePrestation existant;
    /**
     * Run by annuler and after a successful save; both call sites tolerate null.
     */
    private Runnable onRetour;

    private TextField champDesignation;
    private SelecteurPatient selecteurPatient;

    private VBox boiteTypes;
    /**
     * Rebuilt on the FX thread each time chargerTypes finishes; stays empty until then, so early
     * totals and early saves see no types.
     */
    private final List<OptionType> optionsTypes = new ArrayList<>();

    private VBox boiteMedicaments;
    private final List<LigneItem> lignesMedicaments = new ArrayList<>();

    private VBox boiteAnalyses;
    private final List<LigneItem> lignesAnalyses = new ArrayList<>();

    /**
     * Mirror the ids held in the two line lists: a false result from add is how duplicate
     * medications or analyses are rejected, and rafraichirLignes rebuilds them after a removal so
     * a removed id can be added again.
     */
    private final Set<String> medicamentsAjoutes = new LinkedHashSet<>();
    private final Set<String> analysesAjoutees = new LinkedHashSet<>();

    public void init(ModelePrestation existant, Runnable onRetour) {
        this.existant = existant;
        this.onRetour = onRetour;

        btnAnnuler.setText(I18n.t("commun.annuler"));
        btnValider.setText(I18n.t("prestationsEtab.enregistrer"));

        // In creation mode the designation starts empty; otherwise it shows the stored
        // designation.
        champDesignation = new TextField(this.existant == null ? "" : this.existant.getDesignation());
        champDesignation.setPromptText(I18n.t("prestationsEtab.designation"));

        selecteurPatient = new SelecteurPatient();

        VBox blocHaut = champ(I18n.t("prestationsEtab.designation"), champDesignation);
        VBox sectionPatient = section(I18n.t("operationsEtab.sectionPatient"), selecteurPatient);
        HBox.setHgrow(sectionPatient, Priority.ALWAYS);
        HBox ligneHaute = new HBox(16, sectionPatient);   // un seul bloc, qui prend toute la largeur
        VBox haut = new VBox(12, blocHaut, ligneHaute);

        boiteTypes = new VBox(6);
        // The types column gets no toolbar (null), so it has no search bar, unlike the two columns
        // below.
        VBox colTypes = colonne(I18n.t("prestationsEtab.sectionTypes"),
                I18n.t("prestationsEtab.sectionTypesVide"), boiteTypes, null);

        boiteMedicaments = new VBox(6);
        VBox colMeds = colonne(I18n.t("prestationsEtab.sectionMedicaments"),
                I18n.t("prestationsEtab.hintPrix"), boiteMedicaments,
                barreRecherche(I18n.t("prestationsEtab.rechercherMedicament"), true));

        boiteAnalyses = new VBox(6);
        VBox colAnalyses = colonne(I18n.t("prestationsEtab.sectionAnalyses"),
                I18n.t("prestationsEtab.hintPrix"), boiteAnalyses,
                barreRecherche(I18n.t("prestationsEtab.rechercherAnalyse"), false));

        HBox trois = new HBox(16, colTypes, colMeds, colAnalyses);
        VBox.setVgrow(trois, Priority.ALWAYS);

        corps.getChildren().addAll(haut, trois);

        lblTotal.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-text-fill: #1a3c8b;");

        // The type load is asynchronous while prefill runs synchronously, so prefilled medication
        // and analysis lines appear first and the stored type ticks are applied only when the
        // server answers; both paths end with recalculerTotal so the final total covers
        // everything.
        chargerTypes();
        if (this.existant != null) {
            prefill();
        }
    }

    // ── Constructeurs de blocs ────────────────────────────────────────

    private VBox champ(String libelle, Node contenu) {
        Label l = new Label(libelle);
        l.getStyleClass().add("section-titre");
        return new VBox(4, l, contenu);
    }

    private VBox section(String titre, Node contenu) {
        Label l = new Label(titre);
        l.getStyleClass().add("section-titre");
        VBox box = new VBox(10, l, contenu);
        box.getStyleClass().add("carte");
        box.setPadding(new Insets(16));
        return box;
    }

    /** Une colonne = des cases à cocher ou une liste de lignes, défilante. */
    private VBox colonne(String titre, String indication, VBox liste, Node barreOutils) {
        Label l = new Label(titre);
        l.getStyleClass().add("section-titre");
        Label hint = new Label(indication);
        hint.getStyleClass().add("accueil-sous-titre");
        hint.setWrapText(true);

        ScrollPane scroll = new ScrollPane(liste);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox col = new VBox(8);
        col.getStyleClass().add("carte");
        col.setPadding(new Insets(16));
        col.getChildren().addAll(l, hint);
        if (barreOutils != null) {
            col.getChildren().add(barreOutils);
        }
        col.getChildren().add(scroll);
        col.setPrefWidth(340);
        HBox.setHgrow(col, Priority.ALWAYS);
        return col;
    }

    /** Barre de recherche médicament/analyse + bouton ajouter. */
    private HBox barreRecherche(String invite, boolean estMedicament) {
        TextField champ = new TextField();
        champ.setPromptText(invite);
        HBox.setHgrow(champ, Priority.ALWAYS);

        // Holds medication or analysis models depending on estMedicament; the converter below
        // casts to whichever of the two types the flag selects.
        ComboBox<Object> resultats = new ComboBox<>();
        resultats.setMaxWidth(Double.MAX_VALUE);
        StringConverter<Object> conv = new StringConverter<Object>() {
            @Override public String toString(Object o) {
                if (o == null) return "";
                return estMedicament
                        ? ((ModeleMedicamentEtab) o).getLibelle()
                        : ((ModeleAnalyseEtab) o).getDesignation();
            }
            // The combo box is left non-editable, the JavaFX default, so typed text is never
            // turned back into an item.
            @Override public Object fromString(String s) { return null; }
        };
        resultats.setConverter(conv);

        Button btnAjouter = new Button(I18n.t("prestationsEtab.ajouter"));
        btnAjouter.getStyleClass().add("btn-table");

        // The query text is read on the FX thread before the worker starts, so the worker only
        // builds the route and parses the reply.
        Runnable chercher = () -> {
            String q = champ.getText() == null ? "" : champ.getText().trim();
            new Thread(() -> {
                List<Object> trouves = new ArrayList<>();
                try {
                    // Only the first page is asked for; for example the query "para cetamol"
                    // yields "?page=1&search=para+cetamol", since URLEncoder turns a space into a
                    // plus, and an empty query yields just "?page=1".
                    String qs = "?page=1" + (q.isEmpty() ? "" : "&search=" + encoder(q));
                    String route = (estMedicament
                            ? "/api/v1/etablissement/medicaments"
                            : "/api/v1/etablissement/analyses") + qs;
                    JSONObject resp = NetworkApi.httpGet(route);
                    // A null reply, any status other than 200 or any exception leaves trouves
                    // empty, which silently clears the result list instead of showing an error.
                    if (resp != null && resp.optInt("http_status") == 200) {
                        JSONArray data = resp.optJSONArray("data");
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.optJSONObject(i);
                                if (obj != null) {
                                    trouves.add(estMedicament
                                            ? ModeleMedicamentEtab.fromJson(obj)
                                            : ModeleAnalyseEtab.fromJson(obj));
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { }
                // Controls may only be touched on the FX thread; the popup opens only when at
                // least one result came back.
                Platform.runLater(() -> {
                    resultats.setItems(FXCollections.observableArrayList(trouves));
                    if (!trouves.isEmpty()) resultats.show();
                });
            }).start();
        };
        champ.setOnAction(e -> chercher.run());

        Button btnChercher = new Button(I18n.t("commun.rechercher"));
        btnChercher.getStyleClass().add("btn-table");
        btnChercher.setOnAction(e -> chercher.run());

        // With no selection this does nothing; a medication or analysis whose id is already in the
        // form fails the set add and produces no second line, and a new line starts from the
        // catalogue price.
        btnAjouter.setOnAction(e -> {
            Object sel = resultats.getValue();
            if (sel == null) return;
            if (estMedicament) {
                ModeleMedicamentEtab m = (ModeleMedicamentEtab) sel;
                if (medicamentsAjoutes.add(m.getId())) {
                    LigneItem li = new LigneItem(m.getId(), m.getLibelle(), m.getPrix(), lignesMedicaments);
                    lignesMedicaments.add(li);
                    boiteMedicaments.getChildren().add(li.conteneur);
                    recalculerTotal();
                }
            } else {
                ModeleAnalyseEtab a = (ModeleAnalyseEtab) sel;
                if (analysesAjoutees.add(a.getId())) {
                    LigneItem li = new LigneItem(a.getId(), a.getDesignation(), a.getPrix(), lignesAnalyses);
                    lignesAnalyses.add(li);
                    boiteAnalyses.getChildren().add(li.conteneur);
                    recalculerTotal();
                }
            }
        });

        VBox deux = new VBox(6, new HBox(6, champ, btnChercher), new HBox(6, resultats, btnAjouter));
        HBox.setHgrow(resultats, Priority.ALWAYS);
        return new HBox(deux);
    }

    // ── Chargement ────────────────────────────────────────────────────

    private void chargerTypes() {
        // The worker fetches the full type list; on a server error the reply's message is shown,
        // and on a network error a generic one.
        new Thread(() -> {
            List<ModeleTypePrestation> types = new ArrayList<>();
            try {
                JSONObject resp = NetworkApi.httpGet("/api/v1/etablissement/types-prestations/all");
                if (resp != null && resp.optInt("http_status") == 200) {
                    JSONArray data = resp.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            types.add(ModeleTypePrestation.fromJson(data.optJSONObject(i)));
                        }
                    }
                } else if (resp != null) {
                    String message = resp.optString("message", I18n.t("commun.erreurServeur"));
                    // Only in edit mode is saving disabled after a failed load, because the empty
                    // type list would otherwise make valider send the prestation with none of its
                    // stored types.
                    Platform.runLater(() -> { btnValider.setDisable(existant != null); Ui.erreur(message); });
                }
            } catch (Exception e) {
                Platform.runLater(() -> { btnValider.setDisable(existant != null); Ui.erreur(I18n.t("commun.erreurReseau")); });
            }
            // This block runs after both success and failure, so a failed load still clears the
            // column and leaves it empty.
            Platform.runLater(() -> {
                optionsTypes.clear();
                boiteTypes.getChildren().clear();
                // Ids come from the stored type_prestation_id entries; an entry missing that key
                // contributes an empty string, which matches no loaded type.
                Set<String> dejaCoches = new LinkedHashSet<>();
                if (existant != null && existant.getTypePrestationIds() != null) {
                    JSONArray coches = existant.getTypePrestationIds();
                    for (int i = 0; i < coches.length(); i++) {
                        JSONObject o = coches.optJSONObject(i);
                        if (o != null) dejaCoches.add(o.optString("type_prestation_id", ""));
                    }
                }
                for (ModeleTypePrestation t : types) {
                    OptionType opt = new OptionType(t);
                    if (dejaCoches.contains(t.getId())) {
                        // setSelected does not fire the checkbox action handler, which is why
                        // recalculerTotal is called explicitly once the column is rebuilt.
                        opt.caseACocher.setSelected(true);
                    }
                    optionsTypes.add(opt);
                    boiteTypes.getChildren().add(opt.caseACocher);
                }
                recalculerTotal();
            });
        }).start();
    }

    private void prefill() {
        // The concerned patient id is preferred; when it is an empty string the plain patient id
        // is used instead.
        selecteurPatient.preselectionner(existant.getPatientConcerneType(),
                existant.getPatientConcerneId().isEmpty() ? existant.getPatientId()
                        : existant.getPatientConcerneId());

        JSONArray meds = existant.getMedicamentIds();
        if (meds != null) {
            for (int i = 0; i < meds.length(); i++) {
                JSONObject o = meds.optJSONObject(i);
                if (o == null) continue;
                // A null default lets entries without a medicament_id be skipped, and the set add
                // drops repeated ids so each medication appears once.
                String id = o.optString("medicament_id", null);
                if (id == null) continue;
                if (medicamentsAjoutes.add(id)) {
                    // The stored designation and price are used as the line's label and default; a
                    // missing price gives 0, which leaves the price field empty.
                    LigneItem li = new LigneItem(id, o.optString("designation", ""),
                            o.optDouble("prix", 0), lignesMedicaments);
                    lignesMedicaments.add(li);
                    boiteMedicaments.getChildren().add(li.conteneur);
                }
            }
        }
        JSONArray ans = existant.getAnalyses();
        if (ans != null) {
            for (int i = 0; i < ans.length(); i++) {
                JSONObject o = ans.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("analyse_id", null);
                if (id == null) continue;
                if (analysesAjoutees.add(id)) {
                    LigneItem li = new LigneItem(id, o.optString("designation", ""),
                            o.optDouble("prix", 0), lignesAnalyses);
                    lignesAnalyses.add(li);
                    boiteAnalyses.getChildren().add(li.conteneur);
                }
            }
        }
        // At this point the types have usually not arrived, so the total covers only the lines
        // until chargerTypes recomputes it.
        recalculerTotal();
    }

    // ── Représentation d'une ligne avec prix éditable ─────────────────

    /**
     * Une ligne (médicament/analyse) avec son prix éditable : un prix vide
     * revient au prix de base.
     */
    private class LigneItem {
        final String id;
        final double prixDefaut;
        final TextField champPrix;
        final HBox conteneur;

        LigneItem(String id, String libelle, double prixDefaut, List<LigneItem> liste) {
            this.id = id;
            this.prixDefaut = prixDefaut;

            // Only a positive default is shown, formatted by montant: 1500.0 appears as "1500",
            // while 0 leaves the field empty with its prompt visible.
            champPrix = new TextField(prixDefaut > 0 ? montant(prixDefaut) : "");
            champPrix.setPromptText(I18n.t("prestationsEtab.prix"));
            champPrix.setPrefWidth(110);
            // Every text change, keystroke by keystroke, recomputes the total.
            champPrix.textProperty().addListener((o, a, b) -> recalculerTotal());

            Label l = new Label(libelle);
            l.setWrapText(true);
            l.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(l, Priority.ALWAYS);

            // The owning list is identified by reference to pick the matching box, then the box
            // and the id set are rebuilt from the list so the removed id no longer blocks a later
            // addition.
            Button btnSupprimer = Ui.boutonSupprimer(() -> {
                liste.remove(this);
                rafraichirLignes(liste == lignesMedicaments ? boiteMedicaments : boiteAnalyses, liste);
                recalculerTotal();
            });

            conteneur = new HBox(8, l, champPrix, btnSupprimer);
            conteneur.setAlignment(Pos.CENTER_LEFT);
        }

        /**
         * An empty field falls back to the default when it is positive, else null; text that fails
         * to parse gives null rather than the default, so "12,5" adds nothing to the total and is
         * sent as a JSON null.
         */
        Double prix() {
            String v = champPrix.getText() == null ? "" : champPrix.getText().trim();
            if (!v.isEmpty()) {
                try { return Double.parseDouble(v); } catch (NumberFormatException e) { return null; }
            }
            return prixDefaut > 0 ? prixDefaut : null;
        }
    }

    private class OptionType {
        final ModeleTypePrestation type;
        final CheckBox caseACocher;

        OptionType(ModeleTypePrestation type) {
            this.type = type;
            // The label shows designation and price with the DZD suffix, for example "Consultation
            // —   2000 DZD".
            caseACocher = new CheckBox(type.getDesignation() + "   —   " + montant(type.getPrix()) + " DZD");
            caseACocher.setStyle("-fx-text-fill: #1f2937;");
            // Only user clicks fire this action, so the total follows manual ticking.
            caseACocher.setOnAction(e -> recalculerTotal());
        }
    }

    /**
     * The id set is chosen by comparing the box reference, then both the box and the set are
     * refilled in list order from the remaining lines.
     */
    private void rafraichirLignes(VBox boite, List<LigneItem> liste) {
        boite.getChildren().clear();
        Set<String> ids = boite == boiteMedicaments ? medicamentsAjoutes : analysesAjoutees;
        ids.clear();
        for (LigneItem li : liste) {
            boite.getChildren().add(li.conteneur);
            ids.add(li.id);
        }
    }

    /**
     * Sums checked type prices and each line price that is not null; for example a checked 2000
     * type, a medication typed as "350" and an analysis left empty with default 1200 give 3550,
     * shown as "3550 DZD".
     */
    private void recalculerTotal() {
        double total = 0;
        for (OptionType t : optionsTypes) {
            if (t.caseACocher.isSelected()) total += t.type.getPrix();
        }
        for (LigneItem li : lignesMedicaments) {
            Double p = li.prix(); if (p != null) total += p;
        }
        for (LigneItem li : lignesAnalyses) {
            Double p = li.prix(); if (p != null) total += p;
        }
        lblTotal.setText(I18n.t("prestationsEtab.totalLabel") + " : " + montant(total) + " DZD");
    }

    // ── Actions ───────────────────────────────────────────────────────

    @FXML private void annuler() { if (onRetour != null) onRetour.run(); }

    @FXML
    private void valider() {
        // A null patient id makes the form invalid below, whatever is ticked.
        String patientId = selecteurPatient.getPatientId();
        String patientType = selecteurPatient.getType();

        JSONArray typePrestations = new JSONArray();
        for (OptionType t : optionsTypes) {
            if (t.caseACocher.isSelected()) {
                typePrestations.put(Json.put(new JSONObject(), "type_prestation_id", t.type.getId()));
            }
        }
        JSONArray medicaments = new JSONArray();
        for (LigneItem li : lignesMedicaments) {
            JSONObject o = Json.put(new JSONObject(), "medicament_id", li.id);
            Double p = li.prix();
            // A line without a usable price is still sent, with an explicit JSON null for prix
            // rather than an omitted key.
            Json.put(o, "prix", p == null ? JSONObject.NULL : p);
            medicaments.put(o);
        }
        JSONArray analyses = new JSONArray();
        for (LigneItem li : lignesAnalyses) {
            JSONObject o = Json.put(new JSONObject(), "analyse_id", li.id);
            Double p = li.prix();
            Json.put(o, "prix", p == null ? JSONObject.NULL : p);
            analyses.put(o);
        }

        // Saving needs a patient and at least one type, medication or analysis; otherwise an error
        // is shown and nothing is sent.
        if (patientId == null || (typePrestations.length() == 0 && medicaments.length() == 0
                && analyses.length() == 0)) {
            Ui.erreur(I18n.t("prestationsEtab.saisieInvalide"));
            return;
        }

        JSONObject payload = new JSONObject();
        Json.put(payload, "designation", champDesignation.getText() == null ? "" : champDesignation.getText().trim());
        Json.put(payload, "patient_id", patientId);
        // The concerned patient is always set to the selected patient, with the selector's type.
        Json.put(payload, "patient_concerne_id", patientId);
        Json.put(payload, "patient_concerne_type", patientType);
        // Empty categories are left out of the payload instead of being sent as empty arrays.
        if (typePrestations.length() > 0) Json.put(payload, "type_prestations", typePrestations);
        if (medicaments.length() > 0) Json.put(payload, "medicaments", medicaments);
        if (analyses.length() > 0) Json.put(payload, "analyses", analyses);

        // The button stays disabled while the request runs and is re-enabled in every outcome
        // inside the runLater block below.
        btnValider.setDisable(true);
        new Thread(() -> {
            boolean ok = false;
            String erreur = I18n.t("commun.erreurServeur");
            try {
                // A new prestation posts to the collection route; an existing one uses the
                // modification route built from its id.
                String route = existant == null
                        ? "/api/v1/etablissement/prestations"
                        : ExternalRouteEtab.prestationModifier(existant.getId());
                JSONObject resp = NetworkApi.httpPost(payload, route);
                // Any status below 400 counts as success; otherwise the server's message replaces
                // the default error text when present.
                if (resp != null && resp.optInt("http_status") < 400) {
                    ok = true;
                } else if (resp != null) {
                    erreur = resp.optString("message", erreur);
                }
            } catch (Exception e) {
                erreur = I18n.t("commun.erreurReseau");
            }
            // Copies into effectively final locals so the FX-thread lambda can capture the
            // outcome.
            boolean okFinal = ok;
            String msgErreur = erreur;
            Platform.runLater(() -> {
                btnValider.setDisable(false);
                if (okFinal) {
                    if (onRetour != null) onRetour.run();
                } else {
                    Ui.erreur(msgErreur);
                }
            });
        }).start();
    }

    private static String montant(double v) {
        // Whole values print without a decimal part, 1500.0 as "1500", while fractional ones keep
        // it, 12.5 as "12.5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static String encoder(String v) {
        // UTF-8 is always supported by Java, so the raw text fallback is only there to satisfy the
        // checked exception.
        try { return URLEncoder.encode(v, "UTF-8"); } catch (UnsupportedEncodingException e) { return v; }
    }
}
