/*
 * Builds and drives a single-screen JavaFX form that creates or edits a medical consultation, then
 * posts it to the server as one JSON payload. init lays out the patient picker and billing card on
 * top, with the clinical sections and six tabs below. It starts loading the lab-test catalogue
 * and, in edit mode, fills every field from the context's JSON detail before fetching the
 * consultation's stored imaging and sick-leave documents. Network calls run on their own threads
 * and return their results through Platform.runLater, so all fields and widgets change only on the
 * FX thread. On save, valider checks the inputs, gathers every section into the payload and posts
 * it, then posts the imaging and sick-leave documents separately against the resulting
 * consultation id.
 */
package alriren.Consultations;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import alriren.Helpers.I18n;
import alriren.Helpers.Impression;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleAnalyse;
import alriren.Models.ModeleMedicament;
import alriren.Models.ModelePatient;
import alriren.Models.ModeleProche;
import alriren.Models.ModeleTypeConsultation;
import alriren.Routage.ExternalRoute;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formulaire de création et de modification de consultation — assistant en un seul écran.
 *
 * Mode modification si {@link Contexte#consultationId} et {@link Contexte#detail} sont renseignés
 * (le formulaire est alors pré-rempli depuis {@link Contexte#detail}), mode création sinon.
 */
public class FXMLConsultationFormController {

    // ─── Interface ─────────────────────────────────────────────────────────────
    @FXML private HBox corps;
    /**
     * Both buttons are injected from FXML; init replaces their labels, and the validate label
     * switches to the modify wording in edit mode.
     */
    @FXML private Button btnAnnuler;
    @FXML private Button btnValider;

    /**
     * Input the caller fills before calling init. A non-null patientConcerneId locks the patient
     * choice, and consultationId plus detail together switch the form to edit mode.
     * patientConcerneType defaults to "patient" when the caller leaves it unset.
     */
    public static class Contexte {
        public String rendezVousId;
        public String patientConcerneId;
        public String patientConcerneType = "patient";
        public String patientId;
        public String patientNom;
        public String motif;
        /** Renseigné en modification. */
        public String consultationId;
        /** Consultation chargée (JSON brut), pré-remplissage du mode modification. */
        public JSONObject detail;
    }

    /**
     * Never null after init, because a missing context is replaced by an empty one; later code
     * only has to null-check the individual fields.
     */
    private Contexte ctx;
    private Runnable onRetour;
    /**
     * True only when init received both a consultation id and its detail; it selects the modify
     * route in valider and is required before any document can be printed.
     */
    private boolean editionMode;
    private String consultationId;

    /**
     * A null value makes the zone show the two type cards. "proche" is set only through the
     * relatives combo, and leaving the selected card turns it back into "patient".
     */
    private String typePatient;            // patient | proche | libre
    /**
     * The person the consultation is for. patientId stays the account holder, so choosing a
     * relative in the combo changes only this id and the type.
     */
    private String patientConcerneId;
    private String patientId;
    private String patientNom;
    /**
     * When true, the selected-patient card has no change button. It is set from the context or in
     * edit mode and nothing in this class clears it again.
     */
    private boolean patientVerrouille;
    private VBox zonePatientCorps;
    /**
     * Relatives of the selected public patient, filled by chargerProches and listed after the
     * patient entry in the combo of vuePatientSelectionne.
     */
    private final List<ModeleProche> proches = new ArrayList<>();

    // ─── Champs ────────────────────────────────────────────────────────────────
    private TextField champMotif;
    /**
     * Symptoms are written from the detail in edit mode and sent trimmed under "symptomes".
     */
    private TextArea  champSymptomes;
    /**
     * Holds one card per antecedent row and is created by contenuAntecedents. It must exist before
     * prefillFromDetail or remplirAntecedents clear it.
     */
    private VBox      boiteAntecedents;

    /**
     * The five vital-sign fields are plain text and are sent as typed, trimmed, inside the single
     * entry of "examen_clinique".
     */
    private TextField champTension;
    private TextField champTemperature;
    private TextField champPoids;
    private TextField champTaille;
    private TextField champFc;

    /**
     * Diagnosis and notes are the only fields of the left column that grow vertically.
     */
    private TextArea  champDiagnostic;
    private TextArea  champNotes;

    /**
     * Container of prescription cards. Its children are kept in step with lignesMedicaments by
     * each row's delete button.
     */
    private VBox boiteMedicaments;
    /**
     * Parallel to the children of boiteMedicaments. valider reads only this list, so a row removed
     * here is never sent.
     */
    private final List<LigneMedicament> lignesMedicaments = new ArrayList<>();

    // Analyses (bilans) — choix multiple, à la manière des tarifs de facturation.
    private FlowPane boiteAnalyses;
    /**
     * Insertion order is kept, so the chips and the "bilan" array follow the order in which tests
     * were picked. Membership depends on how ModeleAnalyse defines equality.
     */
    private final Set<ModeleAnalyse> analysesChoisies = new LinkedHashSet<>();
    /**
     * Replaced on the FX thread once the catalogue request completes. Until then the analyses
     * popup shows the no-result label.
     */
    private List<ModeleAnalyse> analysesDisponibles = new ArrayList<>();

    /**
     * Imaging requests are shown as collapsible panes inside this box, each backed by a
     * DemandeImagerie in demandesImagerie.
     */
    private VBox boiteDemandesImagerie;
    /**
     * Kept so the add button can scroll to the bottom after a new pane is laid out.
     */
    private ScrollPane defilementDemandesImagerie;
    private Button btnAjouterDemandeImagerie;
    private final List<DemandeImagerie> demandesImagerie = new ArrayList<>();
    /**
     * True when the server already holds an imaging document. In that case
     * construireDocumentImagerie still builds a document, marked inactive, even after every
     * request has been removed.
     */
    private boolean documentImagerieExistant;

    /**
     * Sick-leave panes live here, each backed by an ArretTravail in arretsTravail.
     */
    private VBox boiteArretsTravail;
    private ScrollPane defilementArretsTravail;
    private Button btnAjouterArretTravail;
    /**
     * Parallel to the panes in boiteArretsTravail. The add, delete and apply methods all update
     * both together.
     */
    private final List<ArretTravail> arretsTravail = new ArrayList<>();
    /**
     * Same role as documentImagerieExistant for sick leave: it lets an emptied tab still produce
     * an inactive document to post.
     */
    private boolean documentArretExistant;

    /** Faux tant que les documents médicaux de la consultation modifiée ne sont pas chargés. */
    private boolean documentsMedicauxCharges = true;

    private VBox boiteDocuments;
    /**
     * Each entry holds a designation field and, once a file is read, its data URL. Rows lacking
     * either are left out of the payload.
     */
    private final List<LigneDocument> lignesDocuments = new ArrayList<>();

    // Type de consultation — choix multiple, à la manière des tarifs de facturation.
    private List<ModeleTypeConsultation> typesDisponibles = new ArrayList<>();
    /**
     * The billing selection. When filled from a saved consultation, each type is replaced by the
     * catalogue object with the same id where one exists.
     */
    private final Set<ModeleTypeConsultation> typesChoisis = new LinkedHashSet<>();
    /**
     * Rebuilt by rafraichirTypesChoisis, which also refreshes the total.
     */
    private VBox boiteTypesChoisis;     // affiche les examens choisis + leur tarif
    private Label lblTotal;             // total à payer
    /**
     * Sent as "paye"; edit mode restores it from the detail, with false when the key is missing.
     */
    private CheckBox champPaye;

    /** Documents bruts du patient (JSON de l'API), réutilisés par la popup de détail. */
    private JSONArray documentsPatient = new JSONArray();

    /**
     * Holders for the antecedent cards. Each row's delete button removes the holder and the card
     * together.
     */
    private final List<LigneAntecedent> lignesAntecedents = new ArrayList<>();
    /** Vrai une fois les antécédents pré-remplis. */
    private boolean antecedentsPrefilled = false;

    // ─── Initialisation ────────────────────────────────────────────────────────
    public void init(Contexte c, List<ModelePatient> patients,
                     List<ModeleTypeConsultation> types, Runnable retour) {
        // A null context becomes an empty one, so the rest of init and every handler can read ctx
        // fields without checking ctx itself.
        this.ctx = c != null ? c : new Contexte();
        this.onRetour = retour;

        btnAnnuler.setText(I18n.t("commun.annuler"));
        btnValider.setText(I18n.t("consultations.enregistrer"));

        // Contexte patient fixé depuis le contexte.
        if (ctx.patientConcerneId != null) {
            // A context that already names the concerned person skips the type choice and search.
            // The zone opens directly on the selected card, with no change button.
            patientVerrouille = true;
            typePatient       = ctx.patientConcerneType;
            patientConcerneId = ctx.patientConcerneId;
            patientId         = ctx.patientId;
            patientNom        = ctx.patientNom;
        }

        VBox colGauche = new VBox(14);
        HBox.setHgrow(colGauche, Priority.ALWAYS);
        // The sections are built here, before any prefill or load below, because they create the
        // fields those later steps write into.
        colGauche.getChildren().addAll(
                sectionInfosCliniques(),
                sectionExamen());
        // Only the diagnosis section is allowed to grow vertically, so it takes the space left
        // under the clinical info and vital signs.
        VBox diagnostic = sectionDiagnostic();
        VBox.setVgrow(diagnostic, Priority.ALWAYS);
        colGauche.getChildren().add(diagnostic);

        // Onglets dans une carte dédiée, alignés à droite.
        TabPane tabs = new TabPane();
        tabs.getStyleClass().add("onglets-consultation");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Each tab builder creates its container and, except sick leave, one empty first row.
        // prefillFromDetail later clears and refills these containers, so it must run after this
        // call.
        tabs.getTabs().addAll(
                ongletTab(I18n.t("consultations.tabAntecedents"), contenuAntecedents()),
                ongletTab(I18n.t("consultations.tabPrescription"), contenuMedicaments()),
                ongletTab(I18n.t("consultations.tabAnalyses"), contenuAnalyses()),
                ongletTab(I18n.t("consultations.tabImagerie"), contenuImagerie()),
                ongletTab(I18n.t("consultations.tabArret"), contenuArretTravail()),
                ongletTab(I18n.t("consultations.tabDocuments"), contenuDocuments()));
        VBox.setVgrow(tabs, Priority.ALWAYS);
        VBox colDroite = new VBox(tabs);
        colDroite.setMinWidth(440);
        colDroite.setPrefWidth(500);

        // Sélection du patient et facturation sont affichées côte à côte.
        VBox carteSelectionPatient = sectionPatient();
        HBox.setHgrow(carteSelectionPatient, Priority.ALWAYS);
        // Building the billing card also stores the type catalogue in typesDisponibles, which
        // prefillFromDetail needs in order to match saved types.
        Node carteFacturation = carteFacturation(types);
        // The billing card gets a fixed width range matching the tab column below. The patient
        // card on its left takes the remaining width.
        if (carteFacturation instanceof Region region) {
            region.setMinWidth(440);
            region.setPrefWidth(500);
            region.setMaxWidth(500);
        }

        HBox ligneHaute = new HBox(16, carteSelectionPatient, carteFacturation);
        ligneHaute.setAlignment(Pos.TOP_LEFT);

        HBox ligneBasse = new HBox(16, colGauche, colDroite);
        VBox.setVgrow(ligneBasse, Priority.ALWAYS);

        VBox contenu = new VBox(14, ligneHaute, ligneBasse);
        contenu.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(contenu, Priority.ALWAYS);
        corps.getChildren().add(contenu);

        // Catalogue des bilans disponibles (pour le choix par examen).
        chargerAnalysesDisponibles();

        // Edit mode needs both the id and the detail. With only an id the form stays in create
        // mode and will post a new consultation.
        if (ctx.consultationId != null && ctx.detail != null) {
            editionMode = true;
            consultationId = ctx.consultationId;
            btnValider.setText(I18n.t("consultations.enregistrerModif"));
            prefillFromDetail(ctx.detail);
            // Imaging and sick-leave inputs stay disabled until the stored documents arrive,
            // because applying them clears and rebuilds those rows and would discard anything
            // typed before.
            documentsMedicauxCharges = false;
            definirSaisieDocumentsDesactivee(true);
            chargerDocumentsMedicaux();
            // In edit mode this call mainly loads the documents for the detail popup. Its
            // antecedents are dropped because prefill has already set antecedentsPrefilled.
            chargerDetailPatient();
        } else if (patientVerrouille) {
            // A patient locked from the context gets its antecedents and documents loaded at once,
            // since no selection step will trigger the load.
            chargerDetailPatient();
        }
    }

    /** Pré-remplit le formulaire depuis le détail d'une consultation existante. */
    private void prefillFromDetail(JSONObject d) {
        // The patient block may carry its id under "id" or "_id". When it has no first or last
        // name, the id is shown as the name, and patient_id falls back to the concerned id when
        // absent.
        typePatient = d.optString("patient_concerne_type", "patient");
        JSONObject pc = d.optJSONObject("patient");
        if (pc != null) {
            patientConcerneId = pc.optString("id", pc.optString("_id", null));
            String nom = (pc.optString("prenom", "") + " " + pc.optString("nom", "")).trim();
            patientNom = nom.isEmpty() ? patientConcerneId : nom;
        }
        patientId = d.optString("patient_id", patientConcerneId);
        // An edited consultation never lets the patient be changed, so the redrawn zone shows the
        // selected card without a change button.
        patientVerrouille = true;
        rafraichirZonePatient();

        champMotif.setText(nettoyer(d.optString("motif", "")));
        champSymptomes.setText(nettoyer(d.optString("symptomes", "")));

        // Only the first clinical-exam entry is read, which matches valider, since it always
        // writes exactly one.
        JSONArray exam = d.optJSONArray("examen_clinique");
        if (exam != null && exam.length() > 0) {
            JSONObject e = exam.optJSONObject(0);
            if (e != null) {
                champTension.setText(e.optString("tension", ""));
                champTemperature.setText(e.optString("temperature", ""));
                champPoids.setText(e.optString("poids", ""));
                champTaille.setText(e.optString("taille", ""));
                champFc.setText(e.optString("frequence_cardiaque", ""));
            }
        }

        // Saved antecedents replace the default blank row. An empty list still leaves one blank
        // row, and the flag set below stops a later patient load from overwriting these rows.
        JSONArray ant = d.optJSONArray("antecedents");
        boiteAntecedents.getChildren().clear();
        lignesAntecedents.clear();
        if (ant != null) {
            for (int i = 0; i < ant.length(); i++) {
                JSONObject a = ant.optJSONObject(i);
                if (a == null) continue;
                ajouterLigneAntecedent(a.optString("type", ""), a.optString("description", ""));
            }
        }
        if (lignesAntecedents.isEmpty()) ajouterLigneAntecedent("", "");
        antecedentsPrefilled = true;

        // The shown name joins designation and dosage with a middle dot. An entry without a nested
        // medication object becomes an unselected row with a null id, which valider then skips.
        JSONArray meds = d.optJSONArray("medicaments");
        boiteMedicaments.getChildren().clear();
        lignesMedicaments.clear();
        if (meds != null) {
            for (int i = 0; i < meds.length(); i++) {
                JSONObject m = meds.optJSONObject(i);
                if (m == null) continue;
                JSONObject med = m.optJSONObject("medicament");
                String medId = med != null ? med.optString("id", med.optString("_id", null)) : null;
                String nom = med != null
                        ? (med.optString("designation", "") + " · " + med.optString("dosage", "")).trim() : "";
                ajouterLigneMedicament(medId, nom,
                        m.optString("frequence", ""), m.optString("duree", ""), m.optString("instructions", ""));
            }
        }
        if (lignesMedicaments.isEmpty()) ajouterLigneMedicament();

        // Analyses (bilans) : on les reconstitue depuis le lien consultation–bilan afin que
        // la carte reflète les choix enregistrés.
        JSONArray analysesJson = d.optJSONArray("analyses");
        // Only links that carry a nested "bilan" object are kept. Entries without one are skipped.
        if (analysesJson != null) {
            for (int i = 0; i < analysesJson.length(); i++) {
                JSONObject lien = analysesJson.optJSONObject(i);
                JSONObject bilan = lien != null ? lien.optJSONObject("bilan") : null;
                if (bilan == null) continue;
                analysesChoisies.add(ModeleAnalyse.fromJson(bilan));
            }
        }
        rafraichirChipsAnalyses();

        // The flat saved list is wrapped into one open request, so the exams show before the
        // documents load. appliquerDocumentImagerie may later replace it with the structured
        // requests.
        JSONArray imagerie = d.optJSONArray("imagerie");
        boiteDemandesImagerie.getChildren().clear();
        demandesImagerie.clear();
        if (imagerie != null && imagerie.length() > 0) {
            JSONObject demande = new JSONObject();
            Json.put(demande, "imageries", imagerie);
            ajouterDemandeImagerie(demande, true);
        }

        champDiagnostic.setText(nettoyer(d.optString("diagnostic", "")));
        // Notes that are missing or JSON null become an empty field.
        champNotes.setText(d.isNull("notes") ? "" : d.optString("notes", ""));

        JSONArray tc = d.optJSONArray("types_consultation");
        typesChoisis.clear();
        if (tc != null) {
            for (int i = 0; i < tc.length(); i++) {
                JSONObject tObj = tc.optJSONObject(i);
                if (tObj == null) continue;
                ModeleTypeConsultation t = ModeleTypeConsultation.fromJson(tObj);
                // Aligne sur l'instance du catalogue pour fiabiliser l'état de la checkbox.
                ModeleTypeConsultation match = trouverType(t.getId());
                // Ids not found in the catalogue keep the parsed object, so the type is still
                // listed and billed at its saved tariff.
                typesChoisis.add(match != null ? match : t);
            }
        }
        rafraichirTypesChoisis();
        champPaye.setSelected(d.optBoolean("paye", false));
    }

    /**
     * Runs on a daemon thread so the load never keeps the application alive. A null response or
     * error status is thrown into the catch, which only shows a notice. The loaded flag then stays
     * false and the inputs stay disabled, so that session's save posts no medical documents.
     */
    private void chargerDocumentsMedicaux() {
        Thread thread = new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpGet(
                        ExternalRoute.consultationDocuments(consultationId));
                if (reponse == null || reponse.optInt("http_status") >= 400) {
                    throw new IllegalStateException("documents indisponibles");
                }
                JSONArray documents = reponse.optJSONArray("data");
                JSONObject documentImagerie = null;
                JSONObject documentArret = null;
                boolean imagerieExistante = false;
                boolean arretExistant = false;
                if (documents != null) {
                    for (int i = 0; i < documents.length(); i++) {
                        JSONObject document = documents.optJSONObject(i);
                        if (document == null) continue;
                        String type = document.optString("type", "");
                        // When several documents share a type, the later one in the list replaces
                        // the earlier one, and only the last of each type is applied.
                        if ("imaging".equals(type)) {
                            imagerieExistante = true;
                            documentImagerie = contenuDocument(document);
                        } else if ("sick_leave".equals(type)) {
                            arretExistant = true;
                            documentArret = contenuDocument(document);
                        }
                    }
                }
                // Copies into effectively final locals are needed because the runLater lambda can
                // capture only final or effectively final variables.
                boolean imagerieExistanteFinal = imagerieExistante;
                boolean arretExistantFinal = arretExistant;
                JSONObject imagerieFinal = documentImagerie;
                JSONObject arretFinal = documentArret;
                // Both existence flags are set before the documents are applied, and the loaded
                // flag and re-enable come last. The builders therefore never see a half-applied
                // state as loaded.
                Platform.runLater(() -> {
                    documentImagerieExistant = imagerieExistanteFinal;
                    documentArretExistant = arretExistantFinal;
                    appliquerDocumentImagerie(imagerieFinal);
                    appliquerDocumentArret(arretFinal);
                    documentsMedicauxCharges = true;
                    definirSaisieDocumentsDesactivee(false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.info(
                        I18n.t("consultations.documentsMedicauxChargementEchec")));
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Disables the add buttons and the request containers together. Disabling a container also
     * blocks every field and print or delete button inside it.
     */
    private void definirSaisieDocumentsDesactivee(boolean desactive) {
        btnAjouterDemandeImagerie.setDisable(desactive);
        btnAjouterArretTravail.setDisable(desactive);
        boiteDemandesImagerie.setDisable(desactive);
        boiteArretsTravail.setDisable(desactive);
    }

    /**
     * The content may arrive as an object or as JSON text, since enregistrerDocumentMedical posts
     * it as a string. Blank or unparsable text gives null, which both apply methods treat as no
     * document.
     */
    private JSONObject contenuDocument(JSONObject document) {
        Object value = document.opt("contenu");
        if (value instanceof JSONObject json) return json;
        if (value instanceof String text && !text.trim().isEmpty()) {
            try { return new JSONObject(text); } catch (Exception ignored) { return null; }
        }
        return null;
    }

    /**
     * A structured document with an imagingRequests array replaces every row. Inactive entries are
     * skipped, and only the entry at index 0 opens expanded, so if it is inactive all panes start
     * collapsed.
     */
    private void appliquerDocumentImagerie(JSONObject document) {
        if (document == null) return;

        JSONArray demandesJson = document.optJSONArray("imagingRequests");
        if (demandesJson != null) {
            boiteDemandesImagerie.getChildren().clear();
            demandesImagerie.clear();
            for (int i = 0; i < demandesJson.length(); i++) {
                JSONObject demandeJson = demandesJson.optJSONObject(i);
                if (demandeJson == null || !demandeJson.optBoolean("active", true)) continue;
                ajouterDemandeImagerie(demandeJson, i == 0);
            }
            return;
        }

        // Older single-request format: an inactive document clears the tab. Otherwise its details
        // go onto the first request, which prefill may already have built from the flat exam list.
        if (!document.optBoolean("active", true)) {
            boiteDemandesImagerie.getChildren().clear();
            demandesImagerie.clear();
            return;
        }

        DemandeImagerie premiere;
        if (demandesImagerie.isEmpty()) {
            premiere = ajouterDemandeImagerie(document, true);
        } else {
            premiere = demandesImagerie.get(0);
            appliquerInfosDemandeImagerie(premiere, document);
        }
        actualiserResumeImagerie(premiere);
    }

    /**
     * Unlike imaging, the rows are cleared before the format is checked, so any non-null document,
     * even one that yields no leave, empties the tab.
     */
    private void appliquerDocumentArret(JSONObject document) {
        if (document == null) return;

        boiteArretsTravail.getChildren().clear();
        arretsTravail.clear();

        JSONArray sickLeavesJson = document.optJSONArray("sickLeaves");
        if (sickLeavesJson != null) {
            for (int i = 0; i < sickLeavesJson.length(); i++) {
                JSONObject arretJson = sickLeavesJson.optJSONObject(i);
                if (arretJson == null || !arretJson.optBoolean("active", true)) continue;
                ajouterArretTravail(arretJson, i == 0);
            }
            return;
        }

        // Older format: the document counts only with a non-blank reason and when it is not marked
        // inactive. A missing active flag is read as true when a reason exists; for example, a
        // reason with active false is skipped.
        String motif = document.optString("sickLeaveReason", "").trim();
        if (!document.optBoolean("active", !motif.isEmpty()) || motif.isEmpty()) return;
        ajouterArretTravail(document, true);
    }

    /**
     * Reverse of codeUrgenceImagerie. Both spellings of semi-urgent give index 1, and any other
     * code, including an empty one, falls back to routine at 0. The indices depend on the item
     * order set in ajouterDemandeImagerie.
     */
    private void selectionnerImagerieUrgence(ComboBox<String> box, String code) {
        int index;
        if ("urgent".equalsIgnoreCase(code)) {
            index = 2;
        } else if ("semi-urgent".equalsIgnoreCase(code) || "semi_urgent".equalsIgnoreCase(code)) {
            index = 1;
        } else {
            index = 0;
        }
        box.getSelectionModel().select(index);
    }

    /**
     * Reverse of codeRepriseTravail, with the match ignoring case. Unknown codes fall back to
     * immediate resumption at index 0, following the item order in ajouterArretTravail.
     */
    private void selectionnerReprise(ComboBox<String> box, String code) {
        int index;
        if ("progressive".equalsIgnoreCase(code)) {
            index = 1;
        } else if ("consultation".equalsIgnoreCase(code)) {
            index = 2;
        } else {
            index = 0;
        }
        box.getSelectionModel().select(index);
    }

    /**
     * Linear search of the catalogue by id. A null id or an id that is not present returns null.
     */
    private ModeleTypeConsultation trouverType(String id) {
        if (id == null) return null;
        for (ModeleTypeConsultation t : typesDisponibles) {
            if (id.equals(t.getId())) return t;
        }
        return null;
    }

    /**
     * null becomes empty. The text is trimmed before the slash check, so " / " is also treated as
     * empty.
     */
    private static String nettoyer(String v) {
        if (v == null) return "";
        String t = v.trim();
        // "/" est traité comme un champ vide.
        return t.equals("/") ? "" : t;
    }

    // ─── Étape 1 : patient ─────────────────────────────────────────────────────
    private VBox sectionPatient() {
        // zonePatientCorps must exist before rafraichirZonePatient runs, and prefillFromDetail
        // later redraws it through the same field.
        zonePatientCorps = new VBox(12);
        rafraichirZonePatient();
        return section(I18n.t("consultations.sectionPatient2"), zonePatientCorps);
    }

    /** Affiche le bon sous-écran patient selon l'état (choix / recherche / confirmation). */
    private void rafraichirZonePatient() {
        // A selected person takes priority over the type choice. A known type with no person shows
        // the search view.
        zonePatientCorps.getChildren().clear();
        if (patientConcerneId != null) {
            zonePatientCorps.getChildren().add(vuePatientSelectionne());
        } else if (typePatient == null) {
            zonePatientCorps.getChildren().add(vueChoixType());
        } else {
            zonePatientCorps.getChildren().add(vueRecherche());
        }
    }

    /**
     * The internal card sets the type to "libre", which routes searches to the free-patient list
     * and hides the relatives combo once a person is chosen.
     */
    private Node vueChoixType() {
        Label question = cle(I18n.t("consultations.quelType"));

        VBox cartePublic = cartePatientType(I18n.t("consultations.patientPublic"),
                "USER", "#2563eb", () -> { typePatient = "patient"; rafraichirZonePatient(); });
        VBox carteInterne = cartePatientType(I18n.t("consultations.patientInterne"),
                "USER_CIRCLE", "#16a34a", () -> { typePatient = "libre"; rafraichirZonePatient(); });

        HBox cartes = new HBox(16, cartePublic, carteInterne);
        HBox.setHgrow(cartePublic, Priority.ALWAYS);
        HBox.setHgrow(carteInterne, Priority.ALWAYS);
        return new VBox(10, question, cartes);
    }

    /**
     * An unknown icon name falls back to the user icon, because the enum's valueOf throws on names
     * it does not contain.
     */
    private VBox cartePatientType(String titre, String iconeNom, String couleur, Runnable action) {
        FontAwesomeIconView icone;
        try {
            icone = new FontAwesomeIconView(FontAwesomeIcon.valueOf(iconeNom));
        } catch (Exception e) {
            icone = new FontAwesomeIconView(FontAwesomeIcon.USER);
        }
        icone.setStyle("-fx-font-family: FontAwesome; -fx-font-size: 30px; -fx-fill: " + couleur + ";");
        Label lblTitre = new Label(titre);
        lblTitre.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #1f2937;");
        VBox carte = new VBox(10, icone, lblTitre);
        carte.setAlignment(Pos.CENTER);
        carte.setPadding(new Insets(26));
        carte.setStyle("-fx-background-color: white; -fx-border-color: " + couleur
                + "; -fx-border-width: 2; -fx-border-radius: 12; -fx-background-radius: 12; -fx-cursor: hand;");
        carte.setOnMouseClicked(e -> action.run());
        return carte;
    }

    /**
     * Expects typePatient to be non-null, which rafraichirZonePatient guarantees before calling
     * it. The back button clears the type to return to the two cards.
     */
    private Node vueRecherche() {
        TextField search = champTexte("");
        search.setPromptText(I18n.t("consultations.rechercherPatient"));
        Button btnCherche = new Button(I18n.t("commun.rechercher"));
        btnCherche.getStyleClass().add("btn-table");
        Button btnNouveau = new Button("+ " + I18n.t("consultations.nouveauPatient"));
        btnNouveau.getStyleClass().add("btn-table");
        btnNouveau.setOnAction(e -> creerPatient());
        Button btnRetour = new Button(I18n.t("consultations.retour"));
        btnRetour.getStyleClass().add("btn-annuler-grand");
        btnRetour.setStyle("-fx-padding: 6 14 6 14;");
        btnRetour.setOnAction(e -> { typePatient = null; rafraichirZonePatient(); });

        HBox ligne = new HBox(10, search, btnCherche, btnNouveau, new Region(), btnRetour);
        HBox.setHgrow(search, Priority.ALWAYS);

        VBox liste = new VBox(4);
        search.setOnAction(e -> rechercherPatient(search.getText(), liste));
        btnCherche.setOnAction(e -> rechercherPatient(search.getText(), liste));

        Label titre = cle(typePatient.equals("patient")
                ? I18n.t("consultations.patientPublic") : I18n.t("consultations.patientInterne"));
        return new VBox(10, titre, ligne, liste);
    }

    /**
     * Fewer than two characters shows a hint and sends no request. Each hit is kept as id, the nom
     * and prenom fields joined by a space, and the phone, with a JSON null phone shown as empty.
     */
    private void rechercherPatient(String terme, VBox liste) {
        String q = terme == null ? "" : terme.trim();
        liste.getChildren().clear();
        if (q.length() < 2) {
            liste.getChildren().add(cle(I18n.t("consultations.min2car")));
            return;
        }
        String url;
        // Any type other than "patient", which is "libre" at this point, queries the free-patient
        // list instead of the public one.
        if ("patient".equals(typePatient)) {
            url = "/api/v1/medecin/patients?page=1&search=" + encoder(q);
        } else {
            url = "/api/v1/medecin/patients-libres?page=1&search=" + encoder(q);
        }
        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpGet(url);
                List<String[]> lignes = new ArrayList<>();
                // A non-200 status is handled like an empty result, so the user sees the
                // no-patient message rather than an error.
                if (resp != null && resp.optInt("http_status") == 200) {
                    JSONArray data = resp.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject p = data.optJSONObject(i);
                            if (p == null) continue;
                            String nom = (p.optString("nom", "") + " " + p.optString("prenom", "")).trim();
                            lignes.add(new String[]{p.optString("id", null), nom,
                                    p.isNull("telephone") ? "" : p.optString("telephone", "")});
                        }
                    }
                }
                // Each reply clears the list before filling it, so when several searches overlap,
                // the last reply to arrive decides the rows shown.
                Platform.runLater(() -> {
                    liste.getChildren().clear();
                    if (lignes.isEmpty()) {
                        liste.getChildren().add(cle(I18n.t("consultations.aucunPatient")));
                    }
                    for (String[] l : lignes) {
                        liste.getChildren().add(ligneResultatPatient(l[0], l[1], l[2]));
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * The phone is appended after a middle dot only when non-empty. The button passes the same id
     * and name to selectionnerPatient.
     */
    private Node ligneResultatPatient(String id, String nom, String tel) {
        Label lbl = new Label(nom + (tel.isEmpty() ? "" : "  ·  " + tel));
        lbl.setStyle("-fx-font-weight: bold; -fx-text-fill: #1f2937;");
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        Button choisir = new Button(I18n.t("consultations.choisir"));
        choisir.getStyleClass().add("btn-table");
        choisir.setOnAction(e -> selectionnerPatient(id, nom));
        HBox ligne = new HBox(10, lbl, space, choisir);
        ligne.setAlignment(Pos.CENTER_LEFT);
        ligne.setPadding(new Insets(8, 12, 8, 12));
        ligne.setStyle("-fx-background-color: #f6f8fe; -fx-background-radius: 8;");
        return ligne;
    }

    /**
     * The chosen id becomes both the concerned and the account id. Relatives and the antecedent
     * flag are reset, so the new patient's antecedents replace the current rows when they arrive.
     */
    private void selectionnerPatient(String id, String nom) {
        patientConcerneId = id;
        patientId = id;
        patientNom = nom;
        proches.clear();
        antecedentsPrefilled = false;
        rafraichirZonePatient();
        chargerDetailPatient();
        // Les proches ne concernent que le patient global.
        if ("patient".equals(typePatient)) chargerProches(id);
    }

    /**
     * Opens a modal form. Cancel, or a blank last or first name, stops before any request, and a
     * missing gender is sent as JSON null.
     */
    private void creerPatient() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(4));
        TextField nom = new TextField();
        TextField prenom = new TextField();
        TextField telephone = new TextField();
        ComboBox<String> genre = new ComboBox<>(FXCollections.observableArrayList("homme", "femme"));
        grid.add(new Label(I18n.t("patients.nom2")), 0, 0);      grid.add(nom, 1, 0);
        grid.add(new Label(I18n.t("patients.prenom")), 0, 1);    grid.add(prenom, 1, 1);
        grid.add(new Label(I18n.t("patients.telephone")), 0, 2); grid.add(telephone, 1, 2);
        grid.add(new Label(I18n.t("patients.genre")), 0, 3);     grid.add(genre, 1, 3);

        Optional<ButtonType> rep = Ui.formulaire(I18n.t("consultations.nouveauPatient"), grid).showAndWait();
        if (rep.isEmpty() || rep.get() != ButtonType.OK) return;
        if (nom.getText().trim().isEmpty() || prenom.getText().trim().isEmpty()) {
            Ui.erreur(I18n.t("patients.saisieInvalide"));
            return;
        }
        JSONObject payload = new JSONObject();
        Json.put(payload, "nom", nom.getText().trim());
        Json.put(payload, "prenom", prenom.getText().trim());
        Json.put(payload, "telephone", telephone.getText().trim());
        Json.put(payload, "genre", genre.getValue() == null ? JSONObject.NULL : genre.getValue());

        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpPost(payload, "/api/v1/medecin/add-patient-libre");
                // The new record is read from "patient", else "data". If no id comes back, the
                // user only gets a created notice and must then search for the patient.
                if (resp != null && resp.optInt("http_status") < 400) {
                    JSONObject patient = resp.optJSONObject("patient");
                    if (patient == null) patient = resp.optJSONObject("data");
                    String newId = patient != null ? patient.optString("id", null) : null;
                    String newNom = nom.getText().trim() + " " + prenom.getText().trim();
                    Platform.runLater(() -> {
                        if (newId != null) {
                            // A patient created here is internal, so the type is forced to "libre"
                            // before selection, which also skips the relatives request.
                            typePatient = "libre";
                            selectionnerPatient(newId, newNom);
                        } else {
                            Ui.info(I18n.t("consultations.patientCree"));
                        }
                    });
                } else {
                    String msg = resp != null ? resp.optString("message", "") : "";
                    Platform.runLater(() -> Ui.erreur(msg.isEmpty() ? I18n.t("commun.erreurServeur") : msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * Shows the id when no name is known, as happens for a context without a patient name.
     */
    private Node vuePatientSelectionne() {
        Label lbl = new Label(patientNom != null ? patientNom : patientConcerneId);
        lbl.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #1a3c8b;");

        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        HBox haut = new HBox(12, lbl, space);
        haut.setAlignment(Pos.CENTER_LEFT);
        if (!patientVerrouille) {
            Button change = new Button(I18n.t("consultations.changer"));
            change.getStyleClass().add("btn-table");
            // Changing also turns a relative back into "patient", so the search view opens on the
            // public list rather than with an unusable type.
            change.setOnAction(e -> {
                patientConcerneId = null; patientId = null; patientNom = null;
                if ("proche".equals(typePatient)) typePatient = "patient";
                proches.clear();
                rafraichirZonePatient();
            });
            haut.getChildren().add(change);
        }
        Button detail = new Button(I18n.t("consultations.voirDetail"));
        detail.getStyleClass().add("btn-table");
        detail.setOnAction(e -> voirDetailPatient());
        haut.getChildren().add(detail);

        VBox carte = new VBox(10, haut);
        carte.setPadding(new Insets(14));
        carte.setStyle("-fx-background-color: #eef3ff; -fx-background-radius: 10; -fx-border-color: #b6c2e2; -fx-border-radius: 10;");

        // Choix du proche (patient global ou l'un de ses proches).
        if ("patient".equals(typePatient) || "proche".equals(typePatient)) {
            // Items mix one plain string for the patient with relative objects, hence the Object
            // type. The converter labels relatives with their full name and kinship.
            ComboBox<Object> combo = new ComboBox<>();
            combo.getItems().add(I18n.t("consultations.lePatient"));
            combo.getItems().addAll(proches);
            combo.setConverter(new StringConverter<>() {
                @Override public String toString(Object o) {
                    if (o instanceof ModeleProche pr) return pr.getNomComplet() + " (" + pr.getLienParente() + ")";
                    return o == null ? "" : o.toString();
                }
                @Override public Object fromString(String s) { return null; }
            });
            combo.getSelectionModel().selectFirst();
            combo.setOnAction(e -> {
                Object sel = combo.getValue();
                // Choosing a relative changes only the concerned id and type. Choosing the patient
                // entry restores the concerned id from patientId.
                if (sel instanceof ModeleProche pr) { typePatient = "proche"; patientConcerneId = pr.getId(); }
                else { typePatient = "patient"; patientConcerneId = patientId; }
            });
            VBox choix = new VBox(4, cle(I18n.t("consultations.consultationPour")), combo);
            carte.getChildren().add(choix);
        }
        return carte;
    }

    /**
     * A null response is ignored without a message, and a non-200 status shows the server's
     * message. On success the zone is redrawn, so the combo now lists the relatives.
     */
    private void chargerProches(String patientPublicId) {
        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpGet(ExternalRoute.prochesPatient(patientPublicId));
                if (resp == null) return;
                if (resp.optInt("http_status") != 200) {
                    String message = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                JSONArray data = resp.optJSONArray("data");
                List<ModeleProche> loaded = new ArrayList<>();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o = data.optJSONObject(i);
                        if (o != null) loaded.add(ModeleProche.fromJson(o));
                    }
                }
                Platform.runLater(() -> {
                    proches.clear();
                    proches.addAll(loaded);
                    rafraichirZonePatient();
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /** Charge le détail du patient (antécédents à pré-remplir) et ses documents. */
    private void chargerDetailPatient() {
        // Does nothing without a concerned person. The query defaults the type to "patient" and
        // the account id to the concerned id.
        if (patientConcerneId == null) return;
        String url = "/api/v1/medecin/rendez-vous/patient/detail-patient?patient_concerne_type="
                + encoder(typePatient == null ? "patient" : typePatient)
                + "&patient_id=" + encoder(patientId == null ? patientConcerneId : patientId)
                + "&patient_concerne_id=" + encoder(patientConcerneId);
        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpGet(url);
                JSONObject payload = null;
                if (resp != null && resp.optInt("http_status") == 200) {
                    // The antecedents may sit under "data" or at the top level of the response, so
                    // both shapes are accepted.
                    payload = resp.optJSONObject("data") != null ? resp.getJSONObject("data") : resp;
                }
                final JSONArray ant = payload != null ? payload.optJSONArray("antecedents") : null;
                // The documents request runs after the detail request on the same thread. An
                // exception in either shows one network error and applies neither result.
                JSONObject documentsResponse = NetworkApi.httpGet(
                        ExternalRoute.patientDocuments(patientConcerneId));
                JSONArray documents = null;
                if (documentsResponse != null && documentsResponse.optInt("http_status") == 200) {
                    documents = documentsResponse.optJSONArray("data");
                    if (documents == null && documentsResponse.opt("data") instanceof JSONArray array) {
                        documents = array;
                    }
                }
                final JSONArray finalDocuments = documents != null ? documents : new JSONArray();
                Platform.runLater(() -> {
                    this.documentsPatient = finalDocuments;
                    // remplirAntecedents drops the list once antecedents have been filled, so for
                    // an edited consultation only the documents take effect.
                    remplirAntecedents(ant != null ? ant : new JSONArray());
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /** Aperçu des documents du patient (lecture seule). */
    private void voirDetailPatient() {
        // Lists only the names of documents already loaded by chargerDetailPatient, so before that
        // load ends the count shows zero. Nothing here is editable.
        VBox contenu = new VBox(12);
        contenu.setPrefWidth(520);

        Label titre = new Label(patientNom != null ? patientNom : patientConcerneId);
        titre.getStyleClass().add("section-titre");
        contenu.getChildren().add(titre);

        Label compteur = new Label(I18n.t("consultations.documents") + " (" + documentsPatient.length() + ")");
        compteur.getStyleClass().add("fiche-cle");
        contenu.getChildren().add(compteur);

        if (documentsPatient.length() == 0) {
            contenu.getChildren().add(new Label(I18n.t("consultations.aucunDocument")));
        } else {
            for (int i = 0; i < documentsPatient.length(); i++) {
                JSONObject doc = documentsPatient.optJSONObject(i);
                if (doc == null) continue;
                // Each name falls back from "nom" to "designation" to a numbered label counted
                // from 1.
                String nom = doc.optString("nom", doc.optString("designation", "Document " + (i + 1)));
                Label ligne = new Label("📄  " + nom);
                contenu.getChildren().add(ligne);
            }
        }

        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.setTitle(I18n.t("consultations.voirDetail"));
        dlg.setHeaderText(I18n.t("consultations.voirDetail"));
        dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dlg.getDialogPane().setContent(contenu);
        dlg.getDialogPane().getStylesheets().add(
                getClass().getResource("/alriren/style/global.css").toExternalForm());
        dlg.getDialogPane().getStyleClass().add("dialog-alriren");
        Ui.orienter(dlg.getDialogPane());
        dlg.showAndWait();
    }

    // ─── Étape 2 : sections cliniques ──────────────────────────────────────────
    private VBox sectionInfosCliniques() {
        // The motif starts from the context, typically the appointment reason; in edit mode
        // prefill overwrites it.
        champMotif = champTexte(ctx.motif != null ? ctx.motif : "");
        champSymptomes = zoneTexte(3);
        VBox corps = new VBox(12, bloc(I18n.t("consultations.motif"), champMotif),
                bloc(I18n.t("consultations.symptomes"), champSymptomes));
        return section(I18n.t("consultations.sectionCliniques"), corps);
    }

    /**
     * One blank row is added at build time so the tab is never empty. The add button appends
     * further blank rows.
     */
    private Node contenuAntecedents() {
        boiteAntecedents = new VBox(10);
        Button add = new Button("+ " + I18n.t("consultations.antecedent"));
        add.getStyleClass().add("btn-table");
        add.setOnAction(e -> ajouterLigneAntecedent("", ""));
        ajouterLigneAntecedent("", "");
        return corpsOnglet(add, boiteAntecedents);
    }

    /**
     * The delete button removes both the card and its holder, so valider never reads a row the
     * user has deleted.
     */
    private void ajouterLigneAntecedent(String type, String description) {
        LigneAntecedent l = new LigneAntecedent();
        l.type = champTexte(type);
        l.type.setPromptText(I18n.t("consultations.antType"));
        l.description = zoneTexte(2);
        l.description.setText(description);

        Button del = boutonSupprimer();
        VBox carte = new VBox(6, new HBox(8, l.type, del), l.description);
        HBox.setHgrow(l.type, Priority.ALWAYS);
        carte.setPadding(new Insets(8));
        carte.setStyle("-fx-background-color: #f9fafb; -fx-background-radius: 8;");
        del.setOnAction(e -> { boiteAntecedents.getChildren().remove(carte); lignesAntecedents.remove(l); });

        lignesAntecedents.add(l);
        boiteAntecedents.getChildren().add(carte);
    }

    /** Remplit les antécédents depuis l'API, une seule fois. */
    private void remplirAntecedents(JSONArray arr) {
        // Returns early when already filled or when the tab is not built. The flag is set before
        // filling, so later loads for the same patient are dropped even when this list is empty.
        if (antecedentsPrefilled || boiteAntecedents == null) return;
        antecedentsPrefilled = true;
        boiteAntecedents.getChildren().clear();
        lignesAntecedents.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.optJSONObject(i);
            if (a != null) ajouterLigneAntecedent(a.optString("type", ""), a.optString("description", ""));
        }
        if (lignesAntecedents.isEmpty()) ajouterLigneAntecedent("", "");
    }

    /**
     * The prompts only show example formats. The values are not parsed and are sent as typed.
     */
    private VBox sectionExamen() {
        champTension = petitChamp("120/80");
        champTemperature = petitChamp("37.5");
        champPoids = petitChamp("kg");
        champTaille = petitChamp("cm");
        champFc = petitChamp("bpm");
        HBox grille = new HBox(12,
                bloc(I18n.t("consultations.tension"), champTension),
                bloc(I18n.t("consultations.temperature"), champTemperature),
                bloc(I18n.t("consultations.poids"), champPoids),
                bloc(I18n.t("consultations.taille"), champTaille),
                bloc(I18n.t("consultations.fc"), champFc));
        return section(I18n.t("consultations.sectionExamen"), grille);
    }

    /**
     * Growth is set on both areas and on their blocks so the two fields share the leftover height
     * of the left column.
     */
    private VBox sectionDiagnostic() {
        champDiagnostic = zoneTexte(3);
        champNotes = zoneTexte(2);
        champDiagnostic.setMaxHeight(Double.MAX_VALUE);
        champNotes.setMaxHeight(Double.MAX_VALUE);
        VBox blocDiag = bloc(I18n.t("consultations.diagnostic"), champDiagnostic);
        VBox blocNotes = bloc(I18n.t("consultations.notes"), champNotes);
        VBox.setVgrow(champDiagnostic, Priority.ALWAYS);
        VBox.setVgrow(champNotes, Priority.ALWAYS);
        VBox.setVgrow(blocDiag, Priority.ALWAYS);
        VBox.setVgrow(blocNotes, Priority.ALWAYS);
        VBox corps = new VBox(12, blocDiag, blocNotes);
        return section(I18n.t("consultations.sectionDiagnostic"), corps);
    }

    // ─── Onglets ───────────────────────────────────────────────────────────────
    private Node contenuMedicaments() {
        // Starts with one empty, searchable row. prefillFromDetail clears it in edit mode.
        boiteMedicaments = new VBox(10);
        Button add = new Button("+ " + I18n.t("consultations.medicament"));
        add.getStyleClass().add("btn-table");
        add.setOnAction(e -> ajouterLigneMedicament());
        ajouterLigneMedicament();
        return corpsOnglet(add, boiteMedicaments);
    }

    /**
     * Adds an empty row in search state, with no medication chosen and empty dosage fields.
     */
    private void ajouterLigneMedicament() { ajouterLigneMedicament(null, null, null, null, null); }

    /** Ajoute une ligne de prescription, éventuellement pré-remplie (mode modification). */
    private void ajouterLigneMedicament(String medId, String nomAffiche,
                                        String frequence, String duree, String instructions) {
        // Each row switches between two states: the search field when no medication is chosen, and
        // a name box with a change button once medicamentId is set. Visibility and managed are
        // toggled together so the hidden part takes no space.
        LigneMedicament l = new LigneMedicament();

        TextField search = champTexte("");
        search.setPromptText(I18n.t("consultations.rechercherMedicament"));
        HBox.setHgrow(search, Priority.ALWAYS);

        l.lblNom = new Label();
        l.lblNom.setStyle("-fx-font-weight: bold; -fx-text-fill: #1a3c8b;");
        Button change = new Button(I18n.t("consultations.changer"));
        change.getStyleClass().add("btn-table");
        HBox selBox = new HBox(10, l.lblNom, change);
        selBox.setAlignment(Pos.CENTER_LEFT);
        selBox.setVisible(false);
        selBox.setManaged(false);
        HBox.setHgrow(selBox, Priority.ALWAYS);

        VBox resultats = new VBox(2);
        resultats.getStyleClass().add("resultats-recherche");
        resultats.setVisible(false);
        resultats.setManaged(false);

        Button del = boutonSupprimer();
        HBox front = new HBox(10, search, selBox, del);
        front.setAlignment(Pos.CENTER_LEFT);

        // Recherche relancée à chaque saisie.
        search.textProperty().addListener((o, ov, nv) ->
                rechercherMedicamentInline(nv, resultats, l, search, selBox));

        // The id is cleared first, so a row left in search state is skipped by valider until
        // another result is picked.
        change.setOnAction(e -> {
            l.medicamentId = null;
            selBox.setVisible(false);
            selBox.setManaged(false);
            search.setVisible(true);
            search.setManaged(true);
            search.clear();
            search.requestFocus();
        });

        l.frequence = champTexte(frequence != null ? frequence : "");
        l.frequence.setPromptText(I18n.t("consultations.exFrequence"));
        l.duree = champTexte(duree != null ? duree : "");
        l.duree.setPromptText(I18n.t("consultations.exDuree"));
        l.instructions = champTexte(instructions != null ? instructions : "");
        l.instructions.setPromptText(I18n.t("consultations.exInstructions"));

        HBox ligne2 = new HBox(10, bloc(I18n.t("consultations.frequence"), l.frequence),
                bloc(I18n.t("consultations.duree"), l.duree),
                bloc(I18n.t("consultations.instructions"), l.instructions));

        VBox carte = new VBox(8, front, resultats, ligne2);
        carte.setPadding(new Insets(10));
        carte.setStyle("-fx-background-color: #f9fafb; -fx-background-radius: 8;");
        del.setOnAction(e -> { boiteMedicaments.getChildren().remove(carte); lignesMedicaments.remove(l); });

        // Pré-remplissage : le médicament est déjà choisi, on affiche sa carte.
        if (medId != null) {
            // A pre-filled row opens in the name state. Its search field stays hidden until the
            // user presses change.
            l.medicamentId = medId;
            l.lblNom.setText(nomAffiche != null ? nomAffiche : "");
            search.setVisible(false);
            search.setManaged(false);
            selBox.setVisible(true);
            selBox.setManaged(true);
        }

        lignesMedicaments.add(l);
        boiteMedicaments.getChildren().add(carte);
    }

    /** Recherche d'un médicament lors de la saisie et affichage des résultats sous le champ. */
    private void rechercherMedicamentInline(String terme, VBox resultats, LigneMedicament l,
                                            TextField search, HBox selBox) {
        // Below two characters the results are hidden and no request goes out. Every keystroke
        // starts its own thread, and at most 12 results are kept.
        String q = terme == null ? "" : terme.trim();
        if (q.length() < 2) {
            resultats.getChildren().clear();
            resultats.setVisible(false);
            resultats.setManaged(false);
            return;
        }
        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpGet(
                        "/api/v1/medecin/medicaments?page=1&search=" + encoder(q));
                List<ModeleMedicament> found = new ArrayList<>();
                if (resp != null && resp.optInt("http_status") == 200) {
                    JSONArray data = resp.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length() && i < 12; i++) {
                            JSONObject o = data.optJSONObject(i);
                            if (o != null) found.add(ModeleMedicament.fromJson(o));
                        }
                    }
                }
                Platform.runLater(() -> {
                    // Ignore une réponse obsolète si l'utilisateur a déjà modifié la saisie.
                    String actuel = search.getText() == null ? "" : search.getText().trim();
                    // For example, typing "par" then "para" starts two requests, and the "par"
                    // reply is discarded here because the field now reads "para".
                    if (!q.equals(actuel)) return;
                    resultats.getChildren().clear();
                    if (found.isEmpty()) {
                        resultats.getChildren().add(itemInfo(I18n.t("consultations.aucunMedicamentTrouve")));
                    }
                    for (ModeleMedicament m : found) {
                        Button item = new Button(m.getDesignation() + " — " + m.getDosage()
                                + " (" + m.getForme() + ")");
                        item.getStyleClass().add("item-resultat");
                        item.setMaxWidth(Double.MAX_VALUE);
                        item.setOnAction(e -> {
                            l.medicamentId = m.getId();
                            l.lblNom.setText(m.getDesignation() + " · " + m.getDosage());
                            search.setVisible(false);
                            search.setManaged(false);
                            selBox.setVisible(true);
                            selBox.setManaged(true);
                            resultats.getChildren().clear();
                            resultats.setVisible(false);
                            resultats.setManaged(false);
                        });
                        resultats.getChildren().add(item);
                    }
                    resultats.setVisible(true);
                    resultats.setManaged(true);
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * Grey non-clickable label used for the empty-result and no-choice messages in lists and
     * popups.
     */
    private Label itemInfo(String t) {
        Label l = new Label(t);
        l.setStyle("-fx-text-fill: #6b7280; -fx-padding: 6 10 6 10;");
        return l;
    }

    /**
     * Chips are drawn immediately so a selection made before this point, if any, is visible.
     */
    private Node contenuAnalyses() {
        boiteAnalyses = new FlowPane(8, 8);
        Button choisir = new Button("+ " + I18n.t("consultations.choisirAnalyses"));
        choisir.getStyleClass().add("btn-table");
        choisir.setOnAction(e -> ouvrirPopupAnalyses());
        rafraichirChipsAnalyses();
        return corpsOnglet(choisir, boiteAnalyses);
    }

    /**
     * Popup de sélection multiple des analyses (même schéma que les tarifs de facturation) :
     * liste cochable filtrée par un champ de recherche, validée par OK.
     */
    private void ouvrirPopupAnalyses() {
        // Ticks edit a copy of the selection, so cancelling leaves analysesChoisies untouched. OK
        // replaces it with the copy.
        TextField search = new TextField();
        search.setPromptText(I18n.t("consultations.rechercherAnalyse"));

        Set<ModeleAnalyse> temp = new LinkedHashSet<>(analysesChoisies);
        // Une checkbox persistante par analyse : conserve sa coche d'un filtrage à l'autre.
        Map<ModeleAnalyse, CheckBox> cases = new LinkedHashMap<>();

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(50);
        c1.setHgrow(Priority.ALWAYS);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(50);
        c2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(c1, c2);

        // Rebuilds the grid on each keystroke using a case-insensitive substring filter. Matches
        // fill two columns row by row; for example, the fifth match (n = 4) goes to column 0, row
        // 2.
        Runnable render = () -> {
            grid.getChildren().clear();
            String f = search.getText() == null ? "" : search.getText().trim().toLowerCase();
            int n = 0;
            for (ModeleAnalyse a : analysesDisponibles) {
                if (!f.isEmpty() && !a.getDesignation().toLowerCase().contains(f)) continue;
                CheckBox cb = cases.get(a);
                if (cb == null) {
                    cb = new CheckBox(a.getDesignation());
                    cb.setStyle("-fx-text-fill: #1f2937;");
                    cb.setWrapText(true);
                    cb.setSelected(temp.contains(a));
                    cb.selectedProperty().addListener((obs, ov, nv) -> {
                        if (nv) temp.add(a); else temp.remove(a);
                    });
                    cases.put(a, cb);
                }
                HBox cell = new HBox(cb);
                cell.setPadding(new Insets(10, 12, 10, 12));
                cell.setMaxWidth(Double.MAX_VALUE);
                cell.setStyle("-fx-background-color: white; -fx-border-color: #d4dcf0;"
                        + " -fx-border-radius: 8; -fx-background-radius: 8; -fx-border-width: 1;");
                grid.add(cell, n % 2, n / 2);
                n++;
            }
            if (n == 0) {
                grid.add(itemInfo(I18n.t("consultations.aucunResultat")), 0, 0);
            }
        };
        render.run();
        search.textProperty().addListener((o, ov, nv) -> render.run());

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefHeight(380);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        VBox content = new VBox(12, search, scroll);
        content.setPrefWidth(640);

        Optional<ButtonType> rep = Ui.formulaire(I18n.t("consultations.choisirAnalyses"), content).showAndWait();
        if (rep.isEmpty() || rep.get() != ButtonType.OK) return;
        analysesChoisies.clear();
        analysesChoisies.addAll(temp);
        rafraichirChipsAnalyses();
    }

    /**
     * Called once from init. On an error status the server message is shown and the catalogue is
     * still set, to an empty list. An exception leaves the previous catalogue unchanged.
     */
    private void chargerAnalysesDisponibles() {
        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpGet("/api/v1/medecin/analyses");
                List<ModeleAnalyse> loaded = new ArrayList<>();
                if (resp != null && resp.optInt("http_status") == 200) {
                    JSONArray data = resp.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject o = data.optJSONObject(i);
                            if (o != null) loaded.add(ModeleAnalyse.fromJson(o));
                        }
                    }
                } else if (resp != null) {
                    String message = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
                Platform.runLater(() -> analysesDisponibles = loaded);
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * Each chip removes its test on click and redraws. This method runs at build time, after
     * prefill and after the popup is confirmed.
     */
    private void rafraichirChipsAnalyses() {
        boiteAnalyses.getChildren().clear();
        for (ModeleAnalyse a : analysesChoisies) {
            Label chip = new Label(a.getDesignation() + "  ✕");
            chip.setStyle("-fx-background-color: #eef3ff; -fx-text-fill: #1a3c8b; -fx-background-radius: 14;"
                    + " -fx-padding: 4 10 4 10; -fx-cursor: hand;");
            chip.setOnMouseClicked(e -> { analysesChoisies.remove(a); rafraichirChipsAnalyses(); });
            boiteAnalyses.getChildren().add(chip);
        }
    }

    /**
     * Starts with one empty, expanded request. Adding first collapses the others, then scrolls to
     * the bottom once the new pane has been laid out.
     */
    private Node contenuImagerie() {
        boiteDemandesImagerie = new VBox(10);
        btnAjouterDemandeImagerie = new Button("+ " + I18n.t("consultations.demandeImagerieAjout"));
        btnAjouterDemandeImagerie.getStyleClass().add("btn-table");
        btnAjouterDemandeImagerie.setOnAction(e -> {
            reduireDemandesImagerie();
            ajouterDemandeImagerie(null, true);
            Platform.runLater(() -> defilementDemandesImagerie.setVvalue(1));
        });
        ajouterDemandeImagerie(null, true);
        VBox contenu = corpsOnglet(btnAjouterDemandeImagerie, boiteDemandesImagerie);
        // Relies on corpsOnglet placing the scroll pane as the second child of the box it returns.
        defilementDemandesImagerie = (ScrollPane) contenu.getChildren().get(1);
        return contenu;
    }

    /**
     * Builds one collapsible imaging request from optional JSON, where null gives an empty one. A
     * stored id is kept so the saved document reuses it; otherwise a random UUID is assigned.
     */
    private DemandeImagerie ajouterDemandeImagerie(JSONObject demandeJson, boolean ouvert) {
        DemandeImagerie demande = new DemandeImagerie();
        demande.id = demandeJson != null
                ? demandeJson.optString("id", UUID.randomUUID().toString())
                : UUID.randomUUID().toString();
        demande.examens = new ArrayList<>();
        demande.boiteExamens = new VBox(8);
        demande.motif = zoneTexte(2);
        demande.motif.setPromptText(I18n.t("impression.motifImageriePlaceholder"));
        demande.antecedents = zoneTexte(2);
        demande.antecedents.setPromptText(I18n.t("impression.antecedentsRadioPlaceholder"));
        demande.contreIndications = zoneTexte(2);
        demande.contreIndications.setPromptText(I18n.t("impression.contreIndicationsPlaceholder"));
        demande.urgence = new ComboBox<>();
        demande.urgence.getItems().addAll(
                I18n.t("impression.routine"),
                I18n.t("impression.semiUrgent"),
                I18n.t("impression.urgent"));
        demande.urgence.setMaxWidth(Double.MAX_VALUE);

        appliquerInfosDemandeImagerie(demande, demandeJson);

        // Exams come from the "imageries" array, and at least one blank exam row is always
        // present.
        JSONArray examensJson = demandeJson != null
                ? demandeJson.optJSONArray("imageries")
                : null;
        if (examensJson != null) {
            for (int i = 0; i < examensJson.length(); i++) {
                JSONObject examen = examensJson.optJSONObject(i);
                if (examen == null) continue;
                ajouterExamenImagerie(demande,
                        examen.optString("type", ""),
                        examen.optString("description", ""));
            }
        }
        if (demande.examens.isEmpty()) ajouterExamenImagerie(demande, "", "");

        Button ajouterExamen = new Button("+ " + I18n.t("consultations.examenImagerieAjout"));
        ajouterExamen.getStyleClass().add("btn-table");
        ajouterExamen.setOnAction(e -> ajouterExamenImagerie(demande, "", ""));

        VBox contenu = new VBox(12,
                ajouterExamen,
                demande.boiteExamens,
                titreOnglet(I18n.t("consultations.imagerieInformations")),
                bloc(I18n.t("impression.motifImagerie"), demande.motif),
                bloc(I18n.t("impression.antecedentsRadiologiques"), demande.antecedents),
                bloc(I18n.t("impression.urgence"), demande.urgence),
                bloc(I18n.t("impression.contreIndications"), demande.contreIndications));
        contenu.getStyleClass().add("dossier-medical-contenu");

        demande.titre = new Label();
        demande.titre.getStyleClass().add("dossier-medical-titre");
        demande.resume = new Label();
        demande.resume.getStyleClass().add("dossier-medical-resume");
        demande.resume.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(demande.resume, Priority.ALWAYS);

        Region espaceEntete = new Region();
        HBox.setHgrow(espaceEntete, Priority.ALWAYS);
        Button imprimer = Ui.boutonIcone(FontAwesomeIcon.PRINT, "btn-table",
                I18n.t("impression.imprimer"), () -> imprimerDemandeImagerie(demande));
        Button supprimer = Ui.boutonIcone(FontAwesomeIcon.TRASH, "btn-table-danger",
                I18n.t("commun.supprimer"), () -> supprimerDemandeImagerie(demande));
        HBox entete = new HBox(8, demande.titre, demande.resume, espaceEntete, imprimer, supprimer);
        entete.setAlignment(Pos.CENTER_LEFT);

        demande.panneau = new TitledPane();
        demande.panneau.setText(null);
        demande.panneau.setGraphic(entete);
        demande.panneau.setContent(contenu);
        demande.panneau.setExpanded(ouvert);
        demande.panneau.setCollapsible(true);
        demande.panneau.getStyleClass().add("dossier-medical");
        // The header is bound to the pane's width so the summary label can stretch and push the
        // print and delete buttons to the right.
        entete.prefWidthProperty().bind(demande.panneau.widthProperty().subtract(54));

        // These listeners keep the header summary current as the motif or urgency changes.
        demande.motif.textProperty().addListener((o, ov, nv) -> actualiserResumeImagerie(demande));
        demande.urgence.getSelectionModel().selectedIndexProperty()
                .addListener((o, ov, nv) -> actualiserResumeImagerie(demande));

        demandesImagerie.add(demande);
        boiteDemandesImagerie.getChildren().add(demande.panneau);
        // Titles are renumbered on every add so they read 1 to n in list order.
        actualiserTitresImagerie();
        actualiserResumeImagerie(demande);
        return demande;
    }

    /**
     * A null source resets the three text fields to empty and the urgency to routine.
     */
    private void appliquerInfosDemandeImagerie(DemandeImagerie demande, JSONObject source) {
        demande.motif.setText(source != null
                ? source.optString("imagingMotif", "")
                : "");
        demande.antecedents.setText(source != null
                ? source.optString("imagingAntecedents", "")
                : "");
        demande.contreIndications.setText(source != null
                ? source.optString("imagingContraindications", "")
                : "");
        selectionnerImagerieUrgence(demande.urgence,
                source != null ? source.optString("imagingUrgence", "routine") : "routine");
    }

    /**
     * Each exam card updates the request summary when its type changes or when it is deleted,
     * since the summary counts typed exams.
     */
    private void ajouterExamenImagerie(DemandeImagerie demande, String type, String description) {
        LigneImagerie ligne = new LigneImagerie();
        ligne.type = champTexte(type != null ? type : "");
        ligne.type.setPromptText(I18n.t("consultations.exImagerie"));
        ligne.description = zoneTexte(2);
        ligne.description.setText(description != null ? description : "");

        Button supprimerExamen = boutonSupprimer();
        VBox carte = new VBox(6, new HBox(8, ligne.type, supprimerExamen), ligne.description);
        HBox.setHgrow(ligne.type, Priority.ALWAYS);
        carte.getStyleClass().add("dossier-medical-element");

        supprimerExamen.setOnAction(e -> {
            demande.boiteExamens.getChildren().remove(carte);
            demande.examens.remove(ligne);
            actualiserResumeImagerie(demande);
        });
        ligne.type.textProperty().addListener((o, ov, nv) -> actualiserResumeImagerie(demande));
        demande.examens.add(ligne);
        demande.boiteExamens.getChildren().add(carte);
        actualiserResumeImagerie(demande);
    }

    /**
     * Renumbers the remaining panes; for example, deleting request 2 of 3 turns request 3 into
     * request 2.
     */
    private void supprimerDemandeImagerie(DemandeImagerie demande) {
        demandesImagerie.remove(demande);
        boiteDemandesImagerie.getChildren().remove(demande.panneau);
        actualiserTitresImagerie();
    }

    private void reduireDemandesImagerie() {
        for (DemandeImagerie demande : demandesImagerie) demande.panneau.setExpanded(false);
    }

    private void actualiserTitresImagerie() {
        for (int i = 0; i < demandesImagerie.size(); i++) {
            demandesImagerie.get(i).titre.setText(
                    I18n.t("consultations.demandeImagerie") + " " + (i + 1));
        }
    }

    /**
     * Returns early while the header label is not yet built, since exam rows call this during
     * construction. Only exams with a type count; for example, "X-ray", "" and "CT" give "X-ray
     * +1  ·  " followed by the urgency.
     */
    private void actualiserResumeImagerie(DemandeImagerie demande) {
        if (demande.resume == null) return;
        int nombreExamens = 0;
        String premierExamen = "";
        for (LigneImagerie ligne : demande.examens) {
            String type = ligne.type.getText() == null ? "" : ligne.type.getText().trim();
            if (type.isEmpty()) continue;
            nombreExamens++;
            if (premierExamen.isEmpty()) premierExamen = type;
        }
        String urgence = demande.urgence.getValue() != null
                ? demande.urgence.getValue() : "";
        if (nombreExamens == 0) {
            demande.resume.setText(I18n.t("consultations.demandeVide"));
            return;
        }
        String supplement = nombreExamens > 1 ? "  +" + (nombreExamens - 1) : "";
        demande.resume.setText(premierExamen + supplement + "  ·  " + urgence);
    }

    /**
     * Printing needs a saved consultation. A copy of its detail gets "imagerie" replaced by this
     * request's typed exams only, and a request with none shows a notice instead.
     */
    private void imprimerDemandeImagerie(DemandeImagerie demande) {
        JSONObject dossier = detailPourImpression();
        if (dossier == null) return;
        JSONArray imageries = examensImagerie(demande);
        if (imageries.length() == 0) {
            Ui.info(I18n.t("impression.aucuneImagerie"));
            return;
        }
        Json.put(dossier, "imagerie", imageries);
        Impression.apercu(Impression.demandeImagerie(dossier, texte(demande.motif),
                texte(demande.antecedents), texte(demande.contreIndications),
                codeUrgenceImagerie(demande)));
    }

    /**
     * Unlike imaging, the sick-leave tab starts with no rows.
     */
    private Node contenuArretTravail() {
        boiteArretsTravail = new VBox(10);
        btnAjouterArretTravail = new Button("+ " + I18n.t("consultations.arretTravailAjout"));
        btnAjouterArretTravail.getStyleClass().add("btn-table");
        btnAjouterArretTravail.setOnAction(e -> {
            reduireArretsTravail();
            ajouterArretTravail(null, true);
            Platform.runLater(() -> defilementArretsTravail.setVvalue(1));
        });

        VBox contenu = corpsOnglet(btnAjouterArretTravail, boiteArretsTravail);
        defilementArretsTravail = (ScrollPane) contenu.getChildren().get(1);
        return contenu;
    }

    /**
     * The start comes from startDate, else the consultation date, else today. If the end is
     * missing or before the start, it is derived from duration (at least 1, default 3), so start
     * day D with duration 3 ends on D + 2.
     */
    private ArretTravail ajouterArretTravail(JSONObject documentJson, boolean ouvert) {
        ArretTravail document = new ArretTravail();
        document.id = documentJson != null
                ? documentJson.optString("id", UUID.randomUUID().toString())
                : UUID.randomUUID().toString();

        document.motif = zoneTexte(3);
        document.motif.setPromptText(I18n.t("impression.motifArretPlaceholder"));
        document.dateDebut = new DatePicker();
        document.dateFin = new DatePicker();
        document.dateDebut.setMaxWidth(Double.MAX_VALUE);
        document.dateFin.setMaxWidth(Double.MAX_VALUE);
        document.duree = new Spinner<>();
        // The spinner allows 1 to 3650 days and starts at 3. It is not editable, so only its
        // arrows or date changes set it.
        document.duree.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 3650, 3));
        document.duree.setEditable(false);
        document.duree.setMaxWidth(Double.MAX_VALUE);
        document.reprise = new ComboBox<>();
        document.reprise.getItems().addAll(
                I18n.t("impression.repriseImmediate"),
                I18n.t("impression.repriseProgressive"),
                I18n.t("impression.repriseConsultation"));
        document.reprise.setMaxWidth(Double.MAX_VALUE);
        document.remarques = zoneTexte(2);
        document.remarques.setPromptText(I18n.t("impression.remarquesPlaceholder"));
        document.periode = new Label();
        document.periode.setWrapText(true);
        document.periode.setMaxWidth(Double.MAX_VALUE);
        document.periode.getStyleClass().add("consultation-periode-resume");

        LocalDate date = documentJson != null
                ? parserDate(documentJson.optString("startDate", ""))
                : null;
        if (date == null) date = dateReferenceConsultation();
        LocalDate fin = documentJson != null
                ? parserDate(documentJson.optString("endDate", ""))
                : null;
        if (fin == null || fin.isBefore(date)) {
            int duree = documentJson != null
                    ? Math.max(1, documentJson.optInt("duration", 3))
                    : 3;
            fin = date.plusDays(duree - 1L);
        }

        document.motif.setText(documentJson != null
                ? documentJson.optString("sickLeaveReason", "")
                : "");
        document.dateDebut.setValue(date);
        document.dateFin.setValue(fin);
        document.remarques.setText(documentJson != null
                ? documentJson.optString("sickLeaveNotes", "")
                : "");
        selectionnerReprise(document.reprise,
                documentJson != null
                        ? documentJson.optString("workResumption", "immediate")
                        : "immediate");

        GridPane dates = grilleDeuxColonnes();
        dates.add(bloc(I18n.t("impression.dateDebut"), document.dateDebut), 0, 0);
        dates.add(bloc(I18n.t("impression.dateFin"), document.dateFin), 1, 0);

        VBox contenu = new VBox(12,
                bloc(I18n.t("impression.motifArret"), document.motif),
                dates,
                bloc(I18n.t("impression.dureeJours"), document.duree),
                document.periode,
                bloc(I18n.t("impression.repriseTravail"), document.reprise),
                bloc(I18n.t("impression.remarques"), document.remarques));
        contenu.getStyleClass().add("dossier-medical-contenu");

        document.titre = new Label();
        document.titre.getStyleClass().add("dossier-medical-titre");
        document.resume = new Label();
        document.resume.getStyleClass().add("dossier-medical-resume");
        document.resume.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(document.resume, Priority.ALWAYS);
        Region espace = new Region();
        HBox.setHgrow(espace, Priority.ALWAYS);

        Button imprimer = Ui.boutonIcone(FontAwesomeIcon.PRINT, "btn-table",
                I18n.t("impression.imprimer"), () -> imprimerArretTravail(document));
        Button supprimer = Ui.boutonIcone(FontAwesomeIcon.TRASH, "btn-table-danger",
                I18n.t("commun.supprimer"), () -> supprimerArretTravail(document));
        HBox entete = new HBox(8, document.titre, document.resume, espace, imprimer, supprimer);
        entete.setAlignment(Pos.CENTER_LEFT);

        document.panneau = new TitledPane();
        document.panneau.setText(null);
        document.panneau.setGraphic(entete);
        document.panneau.setContent(contenu);
        document.panneau.setExpanded(ouvert);
        document.panneau.getStyleClass().add("dossier-medical");
        entete.prefWidthProperty().bind(document.panneau.widthProperty().subtract(54));

        // Date changes recompute the duration, and a duration change recomputes the end. The
        // synchronisation flag stops each programmatic write from triggering the other direction
        // again.
        document.dateDebut.valueProperty().addListener((o, ov, nv) -> synchroniserArretDepuisDates(document));
        document.dateFin.valueProperty().addListener((o, ov, nv) -> synchroniserArretDepuisDates(document));
        // A new duration d sets the end to start + d − 1; for example, start day D and 5 days
        // gives end D + 4. The period text is then refreshed.
        document.duree.valueProperty().addListener((o, ov, nv) -> {
            if (document.synchronisation || document.dateDebut.getValue() == null || nv == null) return;
            document.synchronisation = true;
            document.dateFin.setValue(document.dateDebut.getValue().plusDays(Math.max(1, nv) - 1L));
            document.synchronisation = false;
            synchroniserArretDepuisDates(document);
        });
        document.motif.textProperty().addListener((o, ov, nv) -> actualiserResumeArret(document));

        arretsTravail.add(document);
        boiteArretsTravail.getChildren().add(document.panneau);
        actualiserTitresArrets();
        synchroniserArretDepuisDates(document);
        return document;
    }

    /**
     * Skips while a programmatic update is in progress. An invalid period shows a message and
     * leaves the spinner untouched.
     */
    private void synchroniserArretDepuisDates(ArretTravail document) {
        if (document.synchronisation) return;

        LocalDate debut = document.dateDebut.getValue();
        LocalDate fin = document.dateFin.getValue();
        if (debut == null || fin == null || fin.isBefore(debut)) {
            document.periode.setText(I18n.t("impression.periodeInvalide"));
            actualiserResumeArret(document);
            return;
        }

        // Both ends are counted, so day 1 to day 3 gives 2 + 1 = 3 days. The spinner is capped at
        // 3650, but the period text shows the full count.
        int duree = (int) ChronoUnit.DAYS.between(debut, fin) + 1;
        document.synchronisation = true;
        document.duree.getValueFactory().setValue(Math.min(3650, duree));
        document.synchronisation = false;

        document.periode.setText(I18n.t("impression.periode") + " : "
                + formaterDate(debut) + " - " + formaterDate(fin)
                + "  (" + duree + " " + (duree > 1
                ? I18n.t("impression.jours") : I18n.t("impression.jour")) + ")");
        actualiserResumeArret(document);
    }

    /**
     * Renumbers the remaining panes so titles stay consecutive after a deletion.
     */
    private void supprimerArretTravail(ArretTravail document) {
        arretsTravail.remove(document);
        boiteArretsTravail.getChildren().remove(document.panneau);
        actualiserTitresArrets();
    }

    private void reduireArretsTravail() {
        for (ArretTravail document : arretsTravail) document.panneau.setExpanded(false);
    }

    private void actualiserTitresArrets() {
        for (int i = 0; i < arretsTravail.size(); i++) {
            arretsTravail.get(i).titre.setText(
                    I18n.t("consultations.arretTravailDossier") + " " + (i + 1));
        }
    }

    /**
     * Shows the two dates even when the end is before the start; only a missing date shows the
     * empty label.
     */
    private void actualiserResumeArret(ArretTravail document) {
        if (document.resume == null) return;
        LocalDate debut = document.dateDebut.getValue();
        LocalDate fin = document.dateFin.getValue();
        if (debut == null || fin == null) {
            document.resume.setText(I18n.t("consultations.demandeVide"));
            return;
        }
        document.resume.setText(formaterDate(debut) + " - " + formaterDate(fin));
    }

    /**
     * Validates the leave first, and arretValide shows its own error message when it fails.
     */
    private void imprimerArretTravail(ArretTravail document) {
        JSONObject dossier = detailPourImpression();
        if (dossier == null || !arretValide(document)) return;
        Impression.apercu(Impression.arretTravail(dossier, texte(document.motif),
                document.dateDebut.getValue(), document.dateFin.getValue(),
                document.reprise.getValue(), texte(document.remarques)));
    }

    /**
     * Printing uses the detail loaded when the form opened, not the unsaved fields, so it is
     * refused in create mode. Copying through toString lets the print code change the copy without
     * touching ctx.detail.
     */
    private JSONObject detailPourImpression() {
        if (!editionMode || ctx == null || ctx.detail == null) {
            Ui.info(I18n.t("consultations.enregistrerAvantImpression"));
            return null;
        }
        try {
            return new JSONObject(ctx.detail.toString());
        } catch (Exception e) {
            Ui.erreur(I18n.t("commun.erreurServeur"));
            return null;
        }
    }

    // ─── Documents ─────────────────────────────────────────────────────────────
    private Node contenuDocuments() {
        boiteDocuments = new VBox(10);
        Button add = new Button("+ " + I18n.t("consultations.documentAjout"));
        add.getStyleClass().add("btn-table");
        add.setOnAction(e -> ajouterLigneDocument());
        ajouterLigneDocument();
        return corpsOnglet(add, boiteDocuments);
    }

    /**
     * Each row needs a designation and a chosen file to be sent; until a file is read, the label
     * shows the no-file text.
     */
    private void ajouterLigneDocument() {
        LigneDocument l = new LigneDocument();
        l.designation = champTexte("");
        l.designation.setPromptText(I18n.t("consultations.docDesignation"));
        l.lblFichier = new Label(I18n.t("consultations.aucunFichier"));
        l.lblFichier.setStyle("-fx-text-fill: #6b7280;");
        Button choose = new Button(I18n.t("consultations.choisirFichier"));
        choose.getStyleClass().add("btn-table");
        choose.setOnAction(e -> choisirFichier(l));
        Button del = boutonSupprimer();

        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);
        VBox carte = new VBox(6, l.designation, new HBox(10, choose, l.lblFichier, sp, del));
        carte.setPadding(new Insets(8));
        carte.setStyle("-fx-background-color: #f9fafb; -fx-background-radius: 8;");
        del.setOnAction(e -> { boiteDocuments.getChildren().remove(carte); lignesDocuments.remove(l); });

        lignesDocuments.add(l);
        boiteDocuments.getChildren().add(carte);
    }

    /**
     * Reads the whole file into memory and stores it as a data URL such as
     * "data:application/pdf;base64,…", using application/octet-stream when the type is unknown. On
     * a read error the row keeps its previous file.
     */
    private void choisirFichier(LigneDocument l) {
        FileChooser fc = new FileChooser();
        fc.setTitle(I18n.t("consultations.choisirFichier"));
        // The dialog is owned by the form's window, so the form must already be shown in a scene.
        File f = fc.showOpenDialog(btnValider.getScene().getWindow());
        if (f == null) return;
        try {
            byte[] bytes = Files.readAllBytes(f.toPath());
            String mime = Files.probeContentType(f.toPath());
            if (mime == null) mime = "application/octet-stream";
            String b64 = Base64.getEncoder().encodeToString(bytes);
            l.fichier = "data:" + mime + ";base64," + b64;
            l.lblFichier.setText(f.getName());
        } catch (Exception e) {
            Ui.erreur(I18n.t("consultations.erreurFichier"));
        }
    }

    // ─── Facturation ──────────────────────────────────────────────────────────
    private Node carteFacturation(List<ModeleTypeConsultation> types) {
        // Wraps the billing content in a card with its own title and style class.
        Label titre = new Label(I18n.t("consultations.sectionFacturation"));
        titre.getStyleClass().add("carte-facturation-titre");
        VBox carte = new VBox(10, titre, contenuFacturation(types));
        carte.getStyleClass().add("carte-facturation");
        return carte;
    }

    private Node contenuFacturation(List<ModeleTypeConsultation> types) {
        // Stores the catalogue used by the popup and by trouverType; a null list becomes an empty
        // one.
        this.typesDisponibles = types != null ? types : new ArrayList<>();

        VBox contenu = new VBox(10);

        Label libelle = cle(I18n.t("consultations.types"));
        Button choisir = new Button("+ " + I18n.t("consultations.choisirExamens"));
        choisir.getStyleClass().add("btn-table");
        choisir.setOnAction(e -> ouvrirPopupTypes());

        Region espace = new Region();
        HBox.setHgrow(espace, Priority.ALWAYS);
        HBox entete = new HBox(10, libelle, espace, choisir);
        entete.setAlignment(Pos.CENTER_LEFT);

        // Liste des examens choisis, avec leur tarif et un bouton pour les retirer.
        boiteTypesChoisis = new VBox(6);

        // Total à payer.
        lblTotal = new Label("0 DZD");
        lblTotal.getStyleClass().add("carte-total-valeur");
        Label lblTotalLabel = new Label(I18n.t("consultations.total"));
        lblTotalLabel.getStyleClass().add("carte-total-libelle");
        Region espaceTotal = new Region();
        HBox.setHgrow(espaceTotal, Priority.ALWAYS);
        HBox ligneTotal = new HBox(10, lblTotalLabel, espaceTotal, lblTotal);
        ligneTotal.setAlignment(Pos.CENTER_LEFT);
        ligneTotal.getStyleClass().add("carte-total");

        champPaye = new CheckBox(I18n.t("consultations.paye"));
        champPaye.setStyle("-fx-text-fill: #1f2937;");

        Region spacer = new Region();
        spacer.setPrefHeight(4);

        contenu.getChildren().addAll(entete, boiteTypesChoisis, spacer, ligneTotal, champPaye);
        // Must run after boiteTypesChoisis and lblTotal exist, because it also updates the total.
        rafraichirTypesChoisis();
        return contenu;
    }

    /** Recrée l'affichage de la liste des examens choisis (tarif + retrait). */
    private void rafraichirTypesChoisis() {
        // Each remove cross deletes its type, then redraws the list and the total.
        boiteTypesChoisis.getChildren().clear();
        if (typesChoisis.isEmpty()) {
            boiteTypesChoisis.getChildren().add(itemInfo(I18n.t("consultations.aucunExamen")));
        } else {
            for (ModeleTypeConsultation t : typesChoisis) {
                Label lbl = new Label(t.getDesignation() + "  ·  " + montant(t.getTarif()) + " DZD");
                lbl.setStyle("-fx-text-fill: #1f2937;");
                Region sp = new Region();
                HBox.setHgrow(sp, Priority.ALWAYS);
                Label x = new Label("✕");
                x.setStyle("-fx-text-fill: #dc2626; -fx-cursor: hand; -fx-font-weight: bold;");
                x.setOnMouseClicked(e -> { typesChoisis.remove(t); rafraichirTypesChoisis(); });
                HBox ligne = new HBox(8, lbl, sp, x);
                ligne.setAlignment(Pos.CENTER_LEFT);
                ligne.setStyle("-fx-background-color: #f6f8fe; -fx-background-radius: 8; -fx-padding: 7 10 7 10;");
                boiteTypesChoisis.getChildren().add(ligne);
            }
        }
        majTotal();
    }

    /**
     * Popup de sélection multiple des types de consultation : liste cochable filtrée
     * par un champ de recherche, validée par OK.
     */
    private void ouvrirPopupTypes() {
        // Ticks edit a copy of typesChoisis, so cancelling changes nothing and OK replaces the
        // selection. The grid works like the analyses popup, with each tariff in the label.
        TextField search = new TextField();
        search.setPromptText(I18n.t("consultations.rechercherExamen"));

        Set<ModeleTypeConsultation> temp = new LinkedHashSet<>(typesChoisis);
        // Une checkbox persistante par type : conserve sa coche d'un filtrage à l'autre.
        Map<ModeleTypeConsultation, CheckBox> cases = new LinkedHashMap<>();

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(50);
        c1.setHgrow(Priority.ALWAYS);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(50);
        c2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(c1, c2);

        Runnable render = () -> {
            grid.getChildren().clear();
            String f = search.getText() == null ? "" : search.getText().trim().toLowerCase();
            int n = 0;
            for (ModeleTypeConsultation t : typesDisponibles) {
                if (!f.isEmpty() && !t.getDesignation().toLowerCase().contains(f)) continue;
                CheckBox cb = cases.get(t);
                if (cb == null) {
                    cb = new CheckBox(t.getDesignation() + "   ·   " + montant(t.getTarif()) + " DZD");
                    cb.setStyle("-fx-text-fill: #1f2937;");
                    cb.setWrapText(true);
                    cb.setSelected(temp.contains(t));
                    cb.selectedProperty().addListener((obs, ov, nv) -> {
                        if (nv) temp.add(t);
                        else temp.remove(t);
                    });
                    cases.put(t, cb);
                }
                HBox cell = new HBox(cb);
                cell.setPadding(new Insets(10, 12, 10, 12));
                cell.setMaxWidth(Double.MAX_VALUE);
                cell.setStyle("-fx-background-color: white; -fx-border-color: #d4dcf0;"
                        + " -fx-border-radius: 8; -fx-background-radius: 8; -fx-border-width: 1;");
                grid.add(cell, n % 2, n / 2);
                n++;
            }
            if (n == 0) {
                grid.add(itemInfo(I18n.t("consultations.aucunResultat")), 0, 0);
            }
        };
        render.run();
        search.textProperty().addListener((o, ov, nv) -> render.run());

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        // Défilement vertical uniquement.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefHeight(380);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        VBox content = new VBox(12, search, scroll);
        content.setPrefWidth(640);

        Optional<ButtonType> rep = Ui.formulaire(I18n.t("consultations.choisirExamens"), content).showAndWait();
        if (rep.isEmpty() || rep.get() != ButtonType.OK) return;
        typesChoisis.clear();
        typesChoisis.addAll(temp);
        rafraichirTypesChoisis();
    }

    /**
     * Called after every change to the selection, so the label always matches the amount valider
     * sends as "prix".
     */
    private void majTotal() {
        lblTotal.setText(montant(totalTypes()) + " DZD");
    }

    /**
     * Sums the tariffs of the chosen types; for example, 1500 and 800.5 give 2300.5, and an empty
     * selection gives 0.
     */
    private double totalTypes() {
        double t = 0;
        for (ModeleTypeConsultation tc : typesChoisis) t += tc.getTarif();
        return t;
    }

    /** Affichage sans décimale inutile pour les montants entiers. */
    private static String montant(double v) {
        // Whole values print without decimals, so 2000.0 shows as "2000", while 2300.5 stays
        // "2300.5".
        return (v == Math.floor(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }

    // ─── Actions ───────────────────────────────────────────────────────────────
    @FXML private void annuler() {
        // Leaves without saving. Nothing in the form is sent or cleared here.
        if (onRetour != null) onRetour.run();
    }

    @FXML private void valider() {
        // Order matters: the patient check comes first, then the medical-document checks, and only
        // then the payload. Antecedents without a type, medication rows without a choice and
        // document rows missing a name or file are left out.
        if (patientConcerneId == null) {
            Ui.erreur(I18n.t("consultations.patientRequis"));
            return;
        }
        if (!demandesMedicalesValides()) return;

        JSONObject payload = new JSONObject();
        // Without an appointment the id is sent as JSON null, so the key is always present.
        Json.put(payload, "rendez_vous_id",
                ctx.rendezVousId != null ? ctx.rendezVousId : JSONObject.NULL);
        Json.put(payload, "patient_id", patientId != null ? patientId : JSONObject.NULL);
        Json.put(payload, "patient_concerne_id", patientConcerneId);
        Json.put(payload, "patient_concerne_type", typePatient != null ? typePatient : "patient");
        Json.put(payload, "motif", champMotif.getText().trim());
        Json.put(payload, "symptomes", champSymptomes.getText().trim());

        JSONArray ant = new JSONArray();
        for (LigneAntecedent l : lignesAntecedents) {
            if (!l.type.getText().trim().isEmpty()) {
                JSONObject o = new JSONObject();
                Json.put(o, "type", l.type.getText().trim());
                Json.put(o, "description", l.description.getText().trim());
                ant.put(o);
            }
        }
        Json.put(payload, "antecedents", ant);

        JSONObject exam = new JSONObject();
        Json.put(exam, "tension", champTension.getText().trim());
        Json.put(exam, "temperature", champTemperature.getText().trim());
        Json.put(exam, "poids", champPoids.getText().trim());
        Json.put(exam, "taille", champTaille.getText().trim());
        Json.put(exam, "frequence_cardiaque", champFc.getText().trim());
        JSONArray examArr = new JSONArray();
        examArr.put(exam);
        Json.put(payload, "examen_clinique", examArr);

        JSONArray meds = new JSONArray();
        for (LigneMedicament l : lignesMedicaments) {
            if (l.medicamentId != null) {
                JSONObject o = new JSONObject();
                Json.put(o, "id", l.medicamentId);
                Json.put(o, "frequence", l.frequence.getText().trim());
                Json.put(o, "duree", l.duree.getText().trim());
                Json.put(o, "instructions", l.instructions.getText().trim());
                meds.put(o);
            }
        }
        Json.put(payload, "medicaments", meds);

        JSONArray bilan = new JSONArray();
        for (ModeleAnalyse a : analysesChoisies) {
            bilan.put(Json.put(new JSONObject(), "bilan_id", a.getId()));
        }
        Json.put(payload, "bilan", bilan);

        // "imagerie" is the flat list of every typed exam across requests. Both structured
        // documents are built here on the FX thread, so the thread below only handles prepared
        // JSON.
        Json.put(payload, "imagerie", toutesLesImageries());
        JSONObject documentImagerie = construireDocumentImagerie();
        JSONObject documentArret = construireDocumentArret();

        Json.put(payload, "diagnostic", champDiagnostic.getText().trim());
        Json.put(payload, "notes", champNotes.getText().trim());

        JSONArray tc = new JSONArray();
        for (ModeleTypeConsultation t : typesChoisis) {
            tc.put(Json.put(new JSONObject(), "id", t.getId()));
        }
        Json.put(payload, "types_consultation", tc);
        Json.put(payload, "prix", totalTypes());
        Json.put(payload, "paye", champPaye.isSelected());

        JSONArray docs = new JSONArray();
        for (LigneDocument l : lignesDocuments) {
            if (!l.designation.getText().trim().isEmpty() && l.fichier != null) {
                JSONObject o = new JSONObject();
                Json.put(o, "designation", l.designation.getText().trim());
                Json.put(o, "fichier", l.fichier);
                docs.put(o);
            }
        }
        // "documents" is added only when at least one complete row exists.
        if (docs.length() > 0) Json.put(payload, "documents", docs);

        String url = editionMode
                ? ExternalRoute.consultationModifier(consultationId)
                : "/api/v1/medecin/create-consultation";
        String okMsg = editionMode ? I18n.t("consultations.modifiee") : I18n.t("consultations.creee");

        // Disabled during the request and re-enabled in every outcome, so a second click cannot
        // post the same consultation twice.
        btnValider.setDisable(true);
        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpPost(payload, url);
                boolean ok = resp != null && resp.optInt("http_status") < 400;
                String msg = resp != null ? resp.optString("message", "") : "";
                // Documents go to the id returned by the server, or else to the edited
                // consultation's id. In create mode with no returned id they are not posted, and
                // the save reports a document failure if any were pending.
                String documentConsultationId = resp != null ? resp.optString("id", "") : "";
                if (documentConsultationId.isEmpty()) documentConsultationId = consultationId;
                // The && keeps the medical documents from being posted when the main save fails.
                boolean documentsEnregistres = ok
                        && enregistrerDocumentsMedicaux(
                                documentConsultationId, documentImagerie, documentArret);
                Platform.runLater(() -> {
                    btnValider.setDisable(false);
                    // A successful main save always returns to the caller, even when a document
                    // failed; only the message differs.
                    if (ok) {
                        Ui.info(documentsEnregistres
                                ? okMsg
                                : I18n.t("consultations.documentsMedicauxEnregistrementEchec"));
                        if (onRetour != null) onRetour.run();
                    } else {
                        Ui.erreur(msg.isEmpty() ? I18n.t("commun.erreurServeur") : msg);
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    btnValider.setDisable(false);
                    Ui.erreur(I18n.t("commun.erreurReseau"));
                });
            }
        }).start();
    }

    /**
     * An imaging request with information but no typed exam blocks the save and is expanded. A
     * fully empty request passes and is later left out. Every sick leave must pass arretValide,
     * which shows its own error.
     */
    private boolean demandesMedicalesValides() {
        for (DemandeImagerie demande : demandesImagerie) {
            if (examensImagerie(demande).length() == 0 && informationsImagerieRenseignees(demande)) {
                demande.panneau.setExpanded(true);
                Ui.erreur(I18n.t("consultations.imagerieExamenRequis"));
                return false;
            }
        }
        for (ArretTravail document : arretsTravail) {
            if (!arretValide(document)) {
                document.panneau.setExpanded(true);
                return false;
            }
        }
        return true;
    }

    /**
     * The reason must be non-blank, and both dates must be set with the end not before the start.
     * Each failure shows its own message.
     */
    private boolean arretValide(ArretTravail document) {
        if (texte(document.motif).isEmpty()) {
            Ui.erreur(I18n.t("impression.motifArretRequis"));
            return false;
        }
        LocalDate debut = document.dateDebut.getValue();
        LocalDate fin = document.dateFin.getValue();
        if (debut == null || fin == null || fin.isBefore(debut)) {
            Ui.erreur(I18n.t("impression.periodeInvalide"));
            return false;
        }
        return true;
    }

    /**
     * Any non-routine urgency counts as information; for example, urgency set to urgent with every
     * text field empty still makes a missing exam an error.
     */
    private boolean informationsImagerieRenseignees(DemandeImagerie demande) {
        return !texte(demande.motif).isEmpty()
                || !texte(demande.antecedents).isEmpty()
                || !texte(demande.contreIndications).isEmpty()
                || demande.urgence.getSelectionModel().getSelectedIndex() > 0;
    }

    /**
     * Returns null, meaning nothing to post, while documents are not loaded, or when no request
     * has exams and none is stored. Otherwise the document is marked active only if a request
     * remains and carries the flat exam list alongside the structured requests.
     */
    private JSONObject construireDocumentImagerie() {
        JSONArray legacy = toutesLesImageries();
        JSONArray demandesJson = new JSONArray();
        for (DemandeImagerie demande : demandesImagerie) {
            JSONArray examens = examensImagerie(demande);
            if (examens.length() > 0) {
                demandesJson.put(construireDemandeImagerie(demande, examens));
            }
        }
        if (!documentsMedicauxCharges
                || (demandesJson.length() == 0 && !documentImagerieExistant)) {
            return null;
        }
        JSONObject document = new JSONObject();
        Json.put(document, "schemaVersion", 2);
        Json.put(document, "active", demandesJson.length() > 0);
        Json.put(document, "currentDate", LocalDate.now().toString());
        Json.put(document, "imagingRequests", demandesJson);
        Json.put(document, "imageries", legacy);
        return document;
    }

    /**
     * Called only for requests with at least one typed exam, which are all marked active.
     */
    private JSONObject construireDemandeImagerie(DemandeImagerie demande, JSONArray examens) {
        JSONObject json = new JSONObject();
        Json.put(json, "id", demande.id);
        Json.put(json, "active", true);
        Json.put(json, "imageries", examens);
        Json.put(json, "imagingMotif", texte(demande.motif));
        Json.put(json, "imagingAntecedents", texte(demande.antecedents));
        Json.put(json, "imagingContraindications", texte(demande.contreIndications));
        Json.put(json, "imagingUrgence", codeUrgenceImagerie(demande));
        return json;
    }

    /**
     * Every leave row is written, since validation has already rejected incomplete ones. The
     * document rules match those of the imaging builder.
     */
    private JSONObject construireDocumentArret() {
        JSONArray documents = new JSONArray();
        for (ArretTravail travail : arretsTravail) {
            documents.put(construireArretTravail(travail));
        }
        if (!documentsMedicauxCharges
                || (documents.length() == 0 && !documentArretExistant)) {
            return null;
        }

        JSONObject document = new JSONObject();
        Json.put(document, "schemaVersion", 2);
        Json.put(document, "active", documents.length() > 0);
        Json.put(document, "currentDate", LocalDate.now().toString());
        Json.put(document, "sickLeaves", documents);
        return document;
    }

    private JSONObject construireArretTravail(ArretTravail travail) {
        // The dates are assumed set and ordered, as demandesMedicalesValides checks before the
        // payload is built. The duration counts both ends.
        LocalDate debut = travail.dateDebut.getValue();
        LocalDate fin = travail.dateFin.getValue();
        int duree = (int) ChronoUnit.DAYS.between(debut, fin) + 1;

        JSONObject json = new JSONObject();
        Json.put(json, "id", travail.id);
        Json.put(json, "active", true);
        Json.put(json, "sickLeaveReason", texte(travail.motif));
        Json.put(json, "startDate", debut.toString());
        Json.put(json, "endDate", fin.toString());
        Json.put(json, "duration", duree);
        Json.put(json, "workResumption", codeRepriseTravail(travail));
        Json.put(json, "sickLeaveNotes", texte(travail.remarques));
        return json;
    }

    private boolean enregistrerDocumentsMedicaux(String consultationId, JSONObject imagerie,
                                                 JSONObject arret) {
        // Without a consultation id, the result is success only when nothing is pending. Otherwise
        // each non-null document is posted.
        if (consultationId == null || consultationId.trim().isEmpty()) {
            return imagerie == null && arret == null;
        }
        boolean tousOk = true;
        if (imagerie != null) {
            // The call comes before && tousOk so the sick leave is still posted after an imaging
            // failure.
            tousOk = enregistrerDocumentMedical(consultationId, "imaging", imagerie) && tousOk;
        }
        if (arret != null) {
            tousOk = enregistrerDocumentMedical(consultationId, "sick_leave", arret) && tousOk;
        }
        return tousOk;
    }

    private boolean enregistrerDocumentMedical(String consultationId, String type,
                                               JSONObject contenu) {
        try {
            JSONObject body = new JSONObject();
            Json.put(body, "type", type);
            // The content is sent as a JSON string, which contenuDocument parses back when
            // loading. Only a 2xx status counts, a missing status reads as 0, and any exception
            // counts as failure.
            Json.put(body, "contenu", contenu.toString());
            JSONObject response = NetworkApi.httpPost(body,
                    ExternalRoute.documentConsultation(consultationId));
            int status = response != null ? response.optInt("http_status", 0) : 0;
            return status >= 200 && status < 300;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Concatenates the typed exams of every request in pane order. Requests without exams add
     * nothing.
     */
    private JSONArray toutesLesImageries() {
        JSONArray resultat = new JSONArray();
        for (DemandeImagerie demande : demandesImagerie) {
            JSONArray examens = examensImagerie(demande);
            for (int i = 0; i < examens.length(); i++) {
                resultat.put(examens.optJSONObject(i));
            }
        }
        return resultat;
    }

    /**
     * Exams with a blank type are skipped along with their descriptions.
     */
    private JSONArray examensImagerie(DemandeImagerie demande) {
        JSONArray imageries = new JSONArray();
        for (LigneImagerie ligne : demande.examens) {
            String type = ligne.type.getText() == null
                    ? "" : ligne.type.getText().trim();
            if (type.isEmpty()) continue;
            JSONObject o = new JSONObject();
            Json.put(o, "type", type);
            Json.put(o, "description", texte(ligne.description));
            imageries.put(o);
        }
        return imageries;
    }

    /**
     * No selection (index −1) counts as routine, like index 0.
     */
    private String codeUrgenceImagerie(DemandeImagerie demande) {
        int index = demande.urgence.getSelectionModel().getSelectedIndex();
        if (index == 2) return "urgent";
        if (index == 1) return "semi-urgent";
        return "routine";
    }

    /**
     * No selection counts as immediate, matching index 0.
     */
    private String codeRepriseTravail(ArretTravail travail) {
        int index = travail.reprise.getSelectionModel().getSelectedIndex();
        if (index == 1) return "progressive";
        if (index == 2) return "consultation";
        return "immediate";
    }

    // ─── Composants ────────────────────────────────────────────────────────────
    /** Transforme un bloc existant en onglet dont le contenu remplit toute la hauteur. */
    private Tab ongletTab(String titre, Node corps) {
        // The extra box adds padding and lets the tab content fill the whole tab height.
        VBox box = new VBox(corps);
        box.setPadding(new Insets(16));
        VBox.setVgrow(corps, Priority.ALWAYS);
        return new Tab(titre, box);
    }

    /** Enveloppe un contenu d'onglet dans un défilement vertical, sous son en-tête. */
    private VBox corpsOnglet(Node entete, Node contenu) {
        // The scroll pane is always the second child of the returned box. contenuImagerie and
        // contenuArretTravail read it by that position.
        ScrollPane scroll = new ScrollPane(contenu);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("onglet-scroll");
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return new VBox(12, entete, scroll);
    }

    /** Titre secondaire à l'intérieur d'un onglet. */
    private Label titreOnglet(String texte) {
        Label label = new Label(texte);
        label.getStyleClass().add("consultation-sous-titre");
        return label;
    }

    private GridPane grilleDeuxColonnes() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        ColumnConstraints gauche = new ColumnConstraints();
        ColumnConstraints droite = new ColumnConstraints();
        gauche.setPercentWidth(50);
        droite.setPercentWidth(50);
        gauche.setHgrow(Priority.ALWAYS);
        droite.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(gauche, droite);
        return grid;
    }

    /**
     * Uses the edited consultation's "date" when it parses; otherwise, including in create mode,
     * it uses today.
     */
    private LocalDate dateReferenceConsultation() {
        if (ctx != null && ctx.detail != null) {
            LocalDate date = parserDate(ctx.detail.optString("date", ""));
            if (date != null) return date;
        }
        return LocalDate.now();
    }

    /**
     * Accepts ISO dates, cutting any time part when positions 4 and 7 are dashes, so
     * "yyyy-MM-ddTHH:mm" becomes "yyyy-MM-dd". Then dd/MM/yyyy and d/M/yyyy are tried, and null is
     * returned when none match.
     */
    private LocalDate parserDate(String valeur) {
        if (valeur == null) return null;
        String nettoyee = valeur.trim();
        if (nettoyee.length() >= 10 && nettoyee.charAt(4) == '-'
                && nettoyee.charAt(7) == '-') {
            nettoyee = nettoyee.substring(0, 10);
        }
        for (DateTimeFormatter format : new DateTimeFormatter[]{
                DateTimeFormatter.ISO_LOCAL_DATE,
                DateTimeFormatter.ofPattern("dd/MM/yyyy"),
                DateTimeFormatter.ofPattern("d/M/yyyy")}) {
            try { return LocalDate.parse(nettoyee, format); }
            catch (DateTimeParseException ignored) {}
        }
        return null;
    }

    /**
     * Display format for the period and header texts; null gives an empty string.
     */
    private String formaterDate(LocalDate date) {
        return date != null ? date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "";
    }

    /**
     * Reads a text area as trimmed text, treating null as empty.
     */
    private String texte(TextArea champ) {
        return champ.getText() == null ? "" : champ.getText().trim();
    }

    /** Section de formulaire : bandeau de titre en tête et contenu dans un cadre. */
    private VBox section(String titre, Node contenu) {
        // The body and the content both grow vertically, so a section given vertical growth passes
        // it on to its fields.
        Label txt = new Label(titre);
        txt.getStyleClass().add("section-entete-texte");
        HBox entete = new HBox(txt);
        entete.getStyleClass().add("section-entete");

        VBox corps = new VBox(contenu);
        corps.getStyleClass().add("section-corps");
        VBox.setVgrow(corps, Priority.ALWAYS);
        VBox.setVgrow(contenu, Priority.ALWAYS);
        return new VBox(entete, corps);
    }

    /**
     * A label above a field. It grows horizontally so fields in the same row share the width.
     */
    private VBox bloc(String libelle, Node champ) {
        VBox box = new VBox(4, cle(libelle), champ);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    private Label cle(String txt) { Label l = new Label(txt); l.getStyleClass().add("form-cle"); return l; }

    private TextField champTexte(String valeur) {
        TextField f = new TextField(valeur); f.getStyleClass().add("form-champ"); return f;
    }

    /**
     * Narrow fields for vital signs; the hint is only a prompt and sets no value.
     */
    private TextField petitChamp(String indice) {
        TextField f = new TextField(); f.setPromptText(indice); f.getStyleClass().add("form-champ");
        f.setPrefWidth(90); return f;
    }

    /**
     * Wrapping areas sized by their preferred row count; the height can still grow when allowed.
     */
    private TextArea zoneTexte(int lignes) {
        TextArea t = new TextArea(); t.setPrefRowCount(lignes); t.setWrapText(true);
        t.getStyleClass().add("form-champ"); return t;
    }

    /**
     * Icon-only delete button. Callers attach the action that removes their row.
     */
    private Button boutonSupprimer() {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-font-family: FontAwesome; -fx-font-size: 13px;");
        Button b = new Button(); b.setGraphic(icon); b.getStyleClass().add("btn-table-danger"); return b;
    }

    /**
     * URL-encodes query values, turning spaces into "+". UTF-8 is a standard charset every JVM
     * supports, so the fallback to the raw value is not expected to run.
     */
    private static String encoder(String v) {
        try { return URLEncoder.encode(v == null ? "" : v, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return v; }
    }

    // ─── Lignes ────────────────────────────────────────────────────────────────
    private static class LigneAntecedent { TextField type; TextArea description; }
    /**
     * A null medicamentId means no medication is chosen and the row is left out of the payload.
     */
    private static class LigneMedicament {
        String medicamentId; Label lblNom;
        TextField frequence, duree, instructions;
    }
    /**
     * One exam row of an imaging request; a blank type leaves it out of summaries, printing and
     * saving.
     */
    private static class LigneImagerie { TextField type; TextArea description; }
    /**
     * State of one imaging request: the id kept across saves, the pane and header labels, the exam
     * rows and the info fields.
     */
    private static class DemandeImagerie {
        String id; TitledPane panneau; Label titre; Label resume;
        VBox boiteExamens; List<LigneImagerie> examens;
        TextArea motif; TextArea antecedents; TextArea contreIndications;
        ComboBox<String> urgence;
    }

    /**
     * State of one sick leave. synchronisation is true while code writes the dates or duration, so
     * the listeners do not react to their own changes.
     */
    private static class ArretTravail {
        String id; TitledPane panneau; Label titre; Label resume;
        TextArea motif; DatePicker dateDebut; DatePicker dateFin;
        Spinner<Integer> duree;
        ComboBox<String> reprise; TextArea remarques; Label periode;
        boolean synchronisation;
    }
    /**
     * fichier stays null until a file has been read, and the row is not sent while it is null.
     */
    private static class LigneDocument { TextField designation; String fichier; Label lblFichier; }
}
