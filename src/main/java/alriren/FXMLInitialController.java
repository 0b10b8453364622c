/*
 * Builds and drives the main shell: a side menu of toggle buttons and a central area where the
 * selected page is loaded. At initialization it picks the doctor or establishment menu from the
 * session, filters the items by role and permission, records one button per translation key and
 * opens the dashboard. Other screens reach the shell through the static instance to show a form or
 * a full-page view with a back arrow. retourAction holds that arrow's callback, and any menu
 * navigation clears it. Changing the language reloads the home scene through
 * AlrirenDesktop.afficherAccueil.
 */
package alriren;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import alriren.Commun.FXMLPlaceholderController;
import alriren.Consultations.FXMLConsultationFormController;
import alriren.Helpers.DBConnectionSQLite;
import alriren.Helpers.I18n;
import alriren.Models.ModelePatient;
import alriren.Models.ModeleTypeConsultation;
import alriren.Models.Session;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class FXMLInitialController implements Initializable {

    /**
     * Assigned in initialize, so it points at the shell controller that was loaded most recently.
     */
    public static FXMLInitialController instance;

    @FXML private HBox       racine;
    @FXML private BorderPane mainBorderPane;
    @FXML private VBox       vBoxMenu;
    @FXML private Label      lblTitre;
    @FXML private Label      lblUtilisateur;
    @FXML private ComboBox<String> comboLangue;
    @FXML private Button     btnDeconnexion;
    @FXML private Button     btnRetour;

    // Action à exécuter au clic sur la flèche retour (null = flèche masquée)
    private Runnable retourAction;

    /**
     * Puts every menu button in one group so that only one page button shows as selected at a
     * time; full-page views deselect all of them.
     */
    private final ToggleGroup groupeMenu = new ToggleGroup();
    /**
     * Keyed by translation key and holding only the items that passed the filters in
     * construireMenu, which naviguerParCle relies on to refuse hidden pages.
     */
    private final Map<String, ToggleButton> boutonsParCle = new HashMap<>();

    // ── Définition du menu ────────────────────────────────────────────────
    private static class ItemMenu {
        final String cle;     // clé de traduction
        final String glyphe;  // nom FontAwesome
        final String fxml;    // page à charger (null = placeholder)
        final String permission; // clé de permission requise (null = sans restriction)
        final boolean medecinSeul;      // réservé au compte médecin
        final boolean independantSeul;  // réservé au médecin indépendant

        ItemMenu(String cle, String glyphe, String fxml, String permission,
                 boolean medecinSeul, boolean independantSeul) {
            this.cle = cle; this.glyphe = glyphe; this.fxml = fxml;
            this.permission = permission;
            this.medecinSeul = medecinSeul; this.independantSeul = independantSeul;
        }
    }

    /**
     * Doctor-space menu in display order; an entry with a permission key or a flag set is dropped
     * for any session that lacks it.
     */
    private static final ItemMenu[] MENU = {
            new ItemMenu("menu.dashboard",           "TH_LARGE",         "/alriren/Accueil/FXMLAccueil.fxml",           null,                   false, false),
            new ItemMenu("menu.portfolio",           "BRIEFCASE",        "/alriren/Portfolio/FXMLPortfolio.fxml",       null,                   true,  false),
            new ItemMenu("menu.horaires",            "CLOCK_ALT",        "/alriren/Horaires/FXMLHoraires.fxml",         "horaires_perm",         false, false),
            new ItemMenu("menu.typesConsultations",  "TAGS",             "/alriren/TypesConsultations/FXMLTypesConsultations.fxml", "types_consultation_perm", false, false),
            new ItemMenu("menu.rendezVous",          "CALENDAR",         "/alriren/RendezVous/FXMLRendezVous.fxml",     "rdv_perm",              false, false),
            new ItemMenu("menu.fileAttente",         "LIST_OL",          "/alriren/FileAttente/FXMLFileAttente.fxml",   null,                   false, false),
            new ItemMenu("menu.consultations",       "STETHOSCOPE",      "/alriren/Consultations/FXMLConsultations.fxml",       null,           true,  false),
            new ItemMenu("menu.consultationsImpayees","MONEY",            "/alriren/Consultations/FXMLConsultationsImpayees.fxml", "consultation_impayee_perm", false, false),
            new ItemMenu("menu.operations",          "HEARTBEAT",        "/alriren/Operations/FXMLOperations.fxml",     "operations_perm",      false, false),
            new ItemMenu("menu.medicaments",         "MEDKIT",           "/alriren/Medicaments/FXMLMedicaments.fxml",   "medicament_perm",      false, false),
            new ItemMenu("menu.trouverPatient",      "SEARCH",           "/alriren/TrouverPatient/FXMLTrouverPatient.fxml","trouver_patient_perm", false, false),
            new ItemMenu("menu.mesPatients",         "USERS",            "/alriren/Patients/FXMLPatients.fxml",         "patients_perm",         false, false),
            new ItemMenu("menu.depenses",            "CREDIT_CARD",      "/alriren/Depenses/FXMLDepenses.fxml",         "depenses_perm",        false, false),
            new ItemMenu("menu.benefices",           "LINE_CHART",       "/alriren/Benefices/FXMLBenefices.fxml",       "benefices_perm",       false, false),
            new ItemMenu("menu.calendrier",          "CALENDAR_CHECK_ALT","/alriren/Calendrier/FXMLCalendrier.fxml",    "calendrier_perm",      false, false),
            new ItemMenu("menu.sousUtilisateurs",    "USER_PLUS",        "/alriren/SousUtilisateurs/FXMLSousUtilisateurs.fxml", null,         true,  true),
            new ItemMenu("menu.monCompte",           "USER",             "/alriren/MonCompte/FXMLMonCompte.fxml",       null,                   false, false)
    };

    // ── Menu de l'espace établissement ──
    private static final ItemMenu[] MENU_ETAB = {
            new ItemMenu("menu.dashboard",         "TH_LARGE",  "/alriren/etablissement/Accueil/FXMLAccueilEtab.fxml",     null, false, false),
            new ItemMenu("menuEtab.medecins",      "USER_MD",   "/alriren/etablissement/Medecins/FXMLMedecins.fxml",       null, false, false),
            new ItemMenu("menuEtab.patients",      "USERS",     "/alriren/etablissement/Patients/FXMLPatients.fxml",       null, false, false),
            new ItemMenu("menuEtab.fileAttente",   "LIST_OL",   "/alriren/etablissement/FileAttente/FXMLFileAttente.fxml", null, false, false),
            new ItemMenu("menuEtab.typesConsultations", "TAGS", "/alriren/etablissement/TypesConsultations/FXMLTypesConsultations.fxml", null, false, false),
            new ItemMenu("menuEtab.services",      "SITEMAP",   "/alriren/etablissement/Services/FXMLServices.fxml",           null, false, false),
            new ItemMenu("menuEtab.blocs",         "PLUS_SQUARE","/alriren/etablissement/Blocs/FXMLBlocs.fxml",               null, false, false),
            new ItemMenu("menuEtab.chambres",      "BED",       "/alriren/etablissement/Chambres/FXMLChambres.fxml",           null, false, false),
            new ItemMenu("menuEtab.hospitalisations","H_SQUARE","/alriren/etablissement/Hospitalisations/FXMLHospitalisations.fxml", null, false, false),
            new ItemMenu("menuEtab.analyses",      "FLASK",     "/alriren/etablissement/Analyses/FXMLAnalyses.fxml",            null, false, false),
            new ItemMenu("menuEtab.bilans",        "FILE_TEXT", "/alriren/etablissement/Bilans/FXMLBilans.fxml",                null, false, false),
            new ItemMenu("menuEtab.medicaments",   "MEDKIT",    "/alriren/etablissement/Medicaments/FXMLMedicaments.fxml",      null, false, false),
            new ItemMenu("menuEtab.typesOperations","SCISSORS", "/alriren/etablissement/TypesOperations/FXMLTypesOperations.fxml", null, false, false),
            new ItemMenu("menuEtab.typesPrestations","TAGS",     "/alriren/etablissement/TypesPrestations/FXMLTypesPrestations.fxml", null, false, false),
            new ItemMenu("menuEtab.prestations",   "FILE_TEXT_ALT","/alriren/etablissement/Prestations/FXMLPrestations.fxml", null, false, false),
            new ItemMenu("menuEtab.consultations", "STETHOSCOPE","/alriren/etablissement/Consultations/FXMLConsultations.fxml", null, false, false),
            new ItemMenu("menuEtab.operations",    "HEARTBEAT",  "/alriren/etablissement/Operations/FXMLOperations.fxml",         null, false, false),
            new ItemMenu("menuEtab.depenses",      "CREDIT_CARD","/alriren/etablissement/Depenses/FXMLDepenses.fxml",             null, false, false),
            new ItemMenu("menuEtab.benefices",     "LINE_CHART", "/alriren/etablissement/Benefices/FXMLBenefices.fxml",           null, false, false),
            new ItemMenu("menuEtab.impayes",       "MONEY",      "/alriren/etablissement/Impayes/FXMLImpayes.fxml",               null, false, false),
            new ItemMenu("menu.monCompte",         "USER",       "/alriren/etablissement/Profil/FXMLProfil.fxml",                 null, false, false)
    };

    /** Menu réellement construit : selon le type d'espace ouvert. */
    private ItemMenu[] menuActif = MENU;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        instance = this;
        // Right-to-left languages mirror the layout of the whole shell.
        if (I18n.estRTL()) racine.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Chosen here because construireMenu reads it just below.
        menuActif = Session.estEtablissement() ? MENU_ETAB : MENU;
        lblUtilisateur.setText(Session.getNomAffiche());

        comboLangue.getItems().addAll("FR", "EN", "AR");
        // The stored language is lowercase ("ar" is shown as "AR"); changerLangue lowercases it
        // again before saving.
        comboLangue.setValue(I18n.getLangue().toUpperCase());
        comboLangue.setOnAction(e -> changerLangue());

        btnDeconnexion.setText(I18n.t("commun.deconnexion"));
        btnDeconnexion.setGraphic(creerIcone("SIGN_OUT", 15));
        // In a right-to-left layout "back" points right, so the arrow glyph is flipped.
        btnRetour.setGraphic(creerIcone(I18n.estRTL() ? "ARROW_RIGHT" : "ARROW_LEFT", 18));

        construireMenu();
        // The dashboard entry has no permission and no flag in either menu, so its button is
        // always built and this call always opens it.
        naviguerParCle("menu.dashboard");
    }

    private void construireMenu() {
        // Clearing both the box and the map keeps a rebuild from leaving stale buttons behind.
        vBoxMenu.getChildren().clear();
        boutonsParCle.clear();
        // For example, an establishment session keeps every MENU_ETAB entry, since none of them
        // has a permission or a flag set.
        for (ItemMenu item : menuActif) {
            // Filtrage par rôle
            if (item.medecinSeul && !Session.isMedecin()) continue;
            if (item.independantSeul && !Session.estIndependant()) continue;
            // Items without a permission key are shown to every session that passes the role
            // checks.
            if (item.permission != null && !Session.hasPerm(item.permission)) continue;

            ToggleButton bouton = new ToggleButton(I18n.t(item.cle));
            bouton.setGraphic(creerIcone(item.glyphe, 16));
            bouton.setGraphicTextGap(12);
            bouton.setToggleGroup(groupeMenu);
            bouton.setMaxWidth(Double.MAX_VALUE);
            bouton.setAlignment(Pos.CENTER_LEFT);
            bouton.getStyleClass().add("menu-btn");
            // The lambda captures its own item, so each button loads its own page.
            bouton.setOnAction(e -> naviguer(item));
            boutonsParCle.put(item.cle, bouton);
            vBoxMenu.getChildren().add(bouton);
        }
    }

    /**
     * Hides the back arrow and marks the matching button as selected (also when reached through
     * naviguerParCle rather than a click), then loads the page into the center and sets the title.
     */
    private void naviguer(ItemMenu item) {
        masquerRetour();
        ToggleButton bouton = boutonsParCle.get(item.cle);
        if (bouton != null) bouton.setSelected(true);
        try {
            Parent vue;
            // An item without a page path gets the shared placeholder view, titled with the item's
            // label.
            if (item.fxml != null) {
                vue = FXMLLoader.load(getClass().getResource(item.fxml));
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/alriren/Commun/FXMLPlaceholder.fxml"));
                vue = loader.load();
                ((FXMLPlaceholderController) loader.getController()).setTitre(I18n.t(item.cle));
            }
            mainBorderPane.setCenter(vue);
            lblTitre.setText(I18n.t(item.cle));
        } catch (Exception e) {
            System.err.println("Erreur navigation vers " + item.cle + " : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Ouvre le formulaire d'enregistrement d'une consultation.
     * {@code retourAction} est exécuté au clic sur la flèche retour.
     */
    public void afficherConsultationForm(FXMLConsultationFormController.Contexte contexte,
                                         List<ModelePatient> patients,
                                         List<ModeleTypeConsultation> types,
                                         Runnable retourAction) {
        // The callback is passed to the form controller and also kept by the shell for its own
        // back arrow; the arrow is shown only after loading succeeds.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/alriren/Consultations/FXMLConsultationForm.fxml"));
            Parent formulaire = loader.load();
            FXMLConsultationFormController ctrl = loader.getController();
            ctrl.init(contexte, patients, types, retourAction);
            mainBorderPane.setCenter(formulaire);
            lblTitre.setText(I18n.t("consultations.nouvelleTitre"));
            // The form is not a menu page, so no menu button stays selected.
            groupeMenu.selectToggle(null);
            this.retourAction = retourAction;
            btnRetour.setVisible(true);
            btnRetour.setManaged(true);
        } catch (Exception e) {
            System.err.println("Erreur ouverture formulaire consultation : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Affiche une vue déjà chargée dans la zone centrale, avec le titre donné
     * et la flèche retour qui exécute {@code retourAction}.
     */
    public void afficherEcranPleinPage(Parent vue, String titre, Runnable retourAction) {
        // Same display steps as the consultation form, for a view the caller has already loaded.
        mainBorderPane.setCenter(vue);
        lblTitre.setText(titre);
        groupeMenu.selectToggle(null);
        this.retourAction = retourAction;
        btnRetour.setVisible(true);
        btnRetour.setManaged(true);
    }

    @FXML
    private void retour() {
        // The callback is copied and the arrow cleared before it runs, so a callback that opens
        // another full-page view can set a new arrow without it being wiped afterwards.
        if (retourAction != null) { Runnable r = retourAction; masquerRetour(); r.run(); }
    }

    private void masquerRetour() {
        retourAction = null;
        if (btnRetour != null) { btnRetour.setVisible(false); btnRetour.setManaged(false); }
    }

    public void naviguerParCle(String cle) {
        for (ItemMenu item : menuActif) {
            // Does nothing for an unknown key or for one whose item was filtered out of the menu,
            // so callers cannot open a page this session is not allowed to see.
            if (item.cle.equals(cle) && boutonsParCle.containsKey(cle)) { naviguer(item); return; }
        }
    }

    private void changerLangue() {
        // The choice is saved locally so the next launch uses it, then the home scene is reloaded
        // so its labels are rebuilt in the new language.
        String lang = comboLangue.getValue().toLowerCase();
        I18n.setLangue(lang);
        DBConnectionSQLite.sauvegarderLangue(lang);
        AlrirenDesktop.afficherAccueil();
    }

    @FXML
    private void deconnecter() {
        // Delegates so that the server logout, the session clearing and the switch to login all
        // happen in one place.
        AlrirenDesktop.deconnecter();
    }

    private static FontAwesomeIconView creerIcone(String nom, int taille) {
        FontAwesomeIconView icone;
        try {
            // FontAwesomeIcon.valueOf throws for a name that is not in the enum; such a name falls
            // back to a circle instead of breaking the menu.
            icone = new FontAwesomeIconView(FontAwesomeIcon.valueOf(nom));
        } catch (Exception e) {
            icone = new FontAwesomeIconView(FontAwesomeIcon.CIRCLE);
        }
        // The size is in pixels, for example 16 for menu items and 18 for the back arrow.
        icone.setStyle("-fx-font-family: FontAwesome; -fx-font-size: " + taille + "px;");
        icone.getStyleClass().add("menu-icone");
        return icone;
    }
}
