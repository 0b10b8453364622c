/*
 * Shows the establishment's affiliated doctors and assistants in a paged, searchable table and
 * lets the user create, edit or delete them, or open their schedule and calendar windows. On
 * startup a background thread fetches the specialty list into a label-to-id map, then queues the
 * first page load on the JavaFX thread. Every network call runs on its own thread and hands its
 * results back through Platform.runLater. Each add, edit or delete ends by reloading the current
 * page. The page number, search text and a load counter are shared between the buttons and
 * charger, which drops any reply that is no longer the latest.
 */
package alriren.etablissement.Medecins;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleMedecinAffilie;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Liste des médecins affiliés de l'établissement, avec gestion
 * complète :
 * <ul>
 *   <li>ajout / modification (compte médecin ou assistant + permissions),</li>
 *   <li>suppression,</li>
 *   <li>horaires (FXMLHorairesMedecin),</li>
 *   <li>calendrier (FXMLCalendrierMedecin),</li>
 *   <li>recherche et pagination.</li>
 * </ul>
 */
public class FXMLMedecinsController implements Initializable {

    /** Permissions des assistants [clé JSON, clé i18n du libellé]. */
    private static final String[][] PERMISSIONS = {
        { "types_consultation_perm", "menu.typesConsultations" },
        { "rdv_perm",                "menu.rendezVous" },
        { "consultation_impayee_perm", "menu.consultationsImpayees" },
        { "medicament_perm",         "menuEtab.medicaments" },
        { "patients_perm",           "menuEtab.patients" },
        { "calendrier_perm",         "menu.calendrier" },
        { "operations_perm",         "menuEtab.operations" },
    };

    /**
     * Used both to parse the stored birth date in the edit form and to format the picked date into
     * the payload, so both sides use the yyyy-MM-dd text form.
     */
    private static final DateTimeFormatter FORMAT_ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML private Label lblSousTitre;
    @FXML private Button btnAjouter;
    @FXML private TextField champRecherche;
    @FXML private Button btnRechercher;
    @FXML private TableView<ModeleMedecinAffilie> tableMedecins;
    @FXML private Button btnPrecedent;
    @FXML private Button btnSuivant;
    @FXML private Label lblPage;

    /**
     * One-based page index sent as the page query parameter; kept within 1..dernierePage by the
     * navigation handlers and by the clamp in charger.
     */
    private int pageCourante = 1;
    /**
     * Last page reported by the server's meta.last_page; it drives the Next button and the page
     * label.
     */
    private int dernierePage = 1;
    /**
     * Trimmed search text; when empty, the search parameter is left out of the request.
     */
    private String recherche = "";
    /**
     * Increments on every charger call so a reply can tell whether a newer load was started after
     * it.
     */
    private int dernierChargement;

    /** Spécialités disponibles : libellé affiché -> id (chargé depuis l'API). */
    private final Map<String, String> specialites = new LinkedHashMap<>();

    /**
     * Sets the localized texts first, then builds the columns, then starts the asynchronous load,
     * so the table exists before any rows arrive.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lblSousTitre.setText(I18n.t("medecinsEtab.sousTitre"));
        champRecherche.setPromptText(I18n.t("medecinsEtab.rechercherPrompt"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));

        construireColonnes();
        chargerSpecialitesPuisListe();
    }

    /**
     * Five read-only text columns come from the row model, followed by one actions column holding
     * buttons for each row.
     */
    private void construireColonnes() {
        tableMedecins.getColumns().add(colonne(I18n.t("sousUtilisateurs.nomComplet"),
                ModeleMedecinAffilie::getNomComplet));
        tableMedecins.getColumns().add(colonne(I18n.t("patients.email"),
                ModeleMedecinAffilie::getEmail));
        tableMedecins.getColumns().add(colonne(I18n.t("patients.telephone"),
                ModeleMedecinAffilie::getTelephone));
        tableMedecins.getColumns().add(colonne(I18n.t("medecinsEtab.role"),
                m -> m.isMedecin() ? I18n.t("medecinsEtab.roleMedecin") : I18n.t("medecinsEtab.roleAssistant")));
        tableMedecins.getColumns().add(colonne(I18n.t("medecinsEtab.specialite"),
                ModeleMedecinAffilie::getSpecialiteDesignation));

        TableColumn<ModeleMedecinAffilie, ModeleMedecinAffilie> colActions =
                new TableColumn<>(I18n.t("commun.actions"));
        // The actions column's value is the row object itself, so the cell factory can bind each
        // button to that specific doctor.
        colActions.setCellValueFactory(c ->
                new SimpleObjectProperty<>(c.getValue()));
        colActions.setPrefWidth(170);
        colActions.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleMedecinAffilie m, boolean empty) {
                super.updateItem(m, empty);
                // Cells are reused while scrolling, so empty or null rows must clear their
                // graphic; otherwise they would keep buttons belonging to another doctor.
                if (empty || m == null) { setGraphic(null); return; }
                Button horaires = Ui.boutonIcone(FontAwesomeIcon.CLOCK_ALT, "btn-table",
                        I18n.t("medecinsEtab.horaires"), () -> ouvrirHoraires(m));
                Button calendrier = Ui.boutonIcone(FontAwesomeIcon.CALENDAR, "btn-table",
                        I18n.t("medecinsEtab.calendrier"), () -> ouvrirCalendrier(m));
                Button modifier = Ui.boutonModifier(() -> ouvrirFormulaire(m));
                Button supprimer = Ui.boutonSupprimer(() -> supprimer(m));
                setGraphic(Ui.groupeActions(horaires, calendrier, modifier, supprimer));
            }
        });
        tableMedecins.getColumns().add(colActions);

        // The constrained policy shares the table width among the columns; the actions column asks
        // for 170 pixels.
        tableMedecins.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableMedecins.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /** Fabrique une colonne texte depuis une fonction d'extraction. */
    private TableColumn<ModeleMedecinAffilie, String> colonne(String titre,
                                                              Extracteur extracteur) {
        TableColumn<ModeleMedecinAffilie, String> col = new TableColumn<>(titre);
        // Builds a fresh string property per row by applying the extractor, so the cell shows a
        // snapshot of the model value.
        col.setCellValueFactory(c -> new SimpleStringProperty(extracteur.valeur(c.getValue())));
        return col;
    }

    /**
     * Function from a table row to the text shown in one column, used by colonne.
     */
    private interface Extracteur { String valeur(ModeleMedecinAffilie m); }

    /** Charge les spécialités (pour le formulaire) puis la liste des médecins. */
    private void chargerSpecialitesPuisListe() {
        // The specialty request runs off the JavaFX thread; failure only leaves the map empty and
        // never blocks the list load.
        new Thread(() -> {
            try {
                JSONObject reponse = NetworkApi.httpGet("/api/v1/etablissement/specialites");
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONArray data = reponse.optJSONArray("data");
                    Map<String, String> lues = new LinkedHashMap<>();
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject o = data.optJSONObject(i);
                            if (o != null) {
                                // LinkedHashMap keeps the API order for the combo box; a repeated
                                // designation keeps one entry with the last id, and a missing id
                                // is stored as an empty string.
                                lues.put(o.optString("designation", ""), o.optString("id", ""));
                            }
                        }
                    }
                    // The map is filled on the JavaFX thread; since runLater tasks run in the
                    // order they are posted, it is complete before the charger call queued just
                    // below runs.
                    Platform.runLater(() -> specialites.putAll(lues));
                }
            } catch (Exception e) {
                // spécialités indisponibles : la liste est chargée quand même
            }
            // Reached whether the specialty request succeeded, failed or threw, so the list always
            // loads.
            Platform.runLater(this::charger);
        }).start();
    }

    /** Charge la page courante de la liste depuis l'API. */
    private void charger() {
        // Read on the JavaFX thread before the worker starts; the worker's reply is compared
        // against it later.
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                // The search text is URL-encoded as UTF-8, for example "Jean Dupont" becomes
                // search=Jean+Dupont.
                String url = "/api/v1/etablissement/medecins?page=" + pageCourante
                        + (recherche.isEmpty() ? "" : "&search=" + URLEncoder.encode(recherche, StandardCharsets.UTF_8));
                JSONObject reponse = NetworkApi.httpGet(url);
                if (reponse != null && reponse.optInt("http_status") == 200) {
                    JSONArray data = reponse.optJSONArray("data");
                    List<ModeleMedecinAffilie> lignes = new ArrayList<>();
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            lignes.add(ModeleMedecinAffilie.fromJson(data.optJSONObject(i)));
                        }
                    }
                    JSONObject meta = reponse.optJSONObject("meta");
                    // Defaults to 1 when the meta object or its last_page field is missing.
                    int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                    Platform.runLater(() -> {
                        // Stale replies are discarded: if searches 3 and 4 are sent and reply 3
                        // arrives last, 3 differs from dernierChargement 4 and is ignored.
                        if (numero != dernierChargement) return;
                        // Example: on page 3, the only row there is deleted and the server now
                        // reports last_page 2, so the page becomes 2 and a new load is started;
                        // that call raises the counter, so this reply is not displayed.
                        if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                        dernierePage = derniere;
                        tableMedecins.setItems(FXCollections.observableArrayList(lignes));
                        lblPage.setText(pageCourante + " / " + dernierePage);
                        // Previous is disabled on page 1 and Next on the last page, matching the
                        // guards in pagePrecedente and pageSuivante.
                        btnPrecedent.setDisable(pageCourante <= 1);
                        btnSuivant.setDisable(pageCourante >= dernierePage);
                    });
                } else if (reponse != null) {
                    String message = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void rechercher() {
        // A null field is treated as empty; the page is reset to 1 because the old page number may
        // not exist in the new result set.
        recherche = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        pageCourante = 1;
        charger();
    }

    @FXML
    private void pagePrecedente() {
        // Does nothing on page 1, so the page never drops below 1.
        if (pageCourante > 1) { pageCourante--; charger(); }
    }

    @FXML
    private void pageSuivante() {
        // Bounded by the last page taken from the previous load.
        if (pageCourante < dernierePage) { pageCourante++; charger(); }
    }

    @FXML
    private void ajouter() {
        // A null model puts ouvrirFormulaire in creation mode.
        ouvrirFormulaire(null);
    }

    /**
     * Ouvre le formulaire d'ajout (m == null) ou de modification.
     * Affiche les permissions assistant seulement si le rôle "Assistant" est choisi.
     */
    private void ouvrirFormulaire(ModeleMedecinAffilie m) {
        // In creation mode every field starts empty; otherwise the fields are filled from m.
        boolean creation = (m == null);

        TextField nom = new TextField(creation ? "" : m.getNom());
        TextField prenom = new TextField(creation ? "" : m.getPrenom());
        TextField email = new TextField(creation ? "" : m.getEmail());
        TextField telephone = new TextField(creation ? "" : m.getTelephone());

        ComboBox<String> genre = new ComboBox<>(FXCollections.observableArrayList(
                I18n.t("sousUtilisateurs.homme"), I18n.t("sousUtilisateurs.femme")));
        genre.setMaxWidth(Double.MAX_VALUE);
        if (!creation) {
            // The stored gender code is mapped to a label: "femme" gives the female label, and any
            // other value gives the male label.
            genre.setValue("femme".equals(m.getGenre())
                    ? I18n.t("sousUtilisateurs.femme") : I18n.t("sousUtilisateurs.homme"));
        }

        DatePicker naissance = new DatePicker();
        if (!creation) {
            // A missing or unparseable date leaves the picker empty, and validation then refuses
            // to save until a date is chosen.
            try { naissance.setValue(LocalDate.parse(m.getDateNaissance(), FORMAT_ISO)); }
            catch (Exception ignored) { /* date absente ou invalide */ }
        }

        // The choices are a snapshot of the specialty labels taken when the form opens; if the map
        // has not loaded, the list is empty.
        ComboBox<String> specialite = new ComboBox<>(FXCollections.observableArrayList(specialites.keySet()));
        specialite.setMaxWidth(Double.MAX_VALUE);
        specialite.setPromptText(I18n.t("medecinsEtab.choisirSpecialite"));
        if (!creation) specialite.setValue(m.getSpecialiteDesignation());

        ComboBox<String> role = new ComboBox<>(FXCollections.observableArrayList(
                I18n.t("medecinsEtab.roleMedecin"), I18n.t("medecinsEtab.roleAssistant")));
        role.setMaxWidth(Double.MAX_VALUE);
        // New entries default to the doctor role.
        role.setValue(creation || m.isMedecin()
                ? I18n.t("medecinsEtab.roleMedecin") : I18n.t("medecinsEtab.roleAssistant"));

        PasswordField password = new PasswordField();
        // The password is optional in edit mode (see the validation below), so edit mode shows a
        // separate prompt there.
        password.setPromptText(creation ? "" : I18n.t("sousUtilisateurs.motDePasseVide"));
        PasswordField confirm = new PasswordField();
        confirm.setPromptText(I18n.t("monCompte.confirmerMotDePasse"));

        GridPane grille = new GridPane();
        grille.setHgap(12); grille.setVgap(10);
        // Row counter: each label goes in column 0 and its field in column 1 on the same row, and
        // the counter moves on after each field.
        int l = 0;
        grille.add(new Label(I18n.t("sousUtilisateurs.nom")), 0, l); grille.add(nom, 1, l++);
        grille.add(new Label(I18n.t("sousUtilisateurs.prenom")), 0, l); grille.add(prenom, 1, l++);
        grille.add(new Label(I18n.t("patients.email")), 0, l); grille.add(email, 1, l++);
        grille.add(new Label(I18n.t("patients.telephone")), 0, l); grille.add(telephone, 1, l++);
        grille.add(new Label(I18n.t("sousUtilisateurs.genre")), 0, l); grille.add(genre, 1, l++);
        grille.add(new Label(I18n.t("patients.naissance")), 0, l); grille.add(naissance, 1, l++);
        grille.add(new Label(I18n.t("medecinsEtab.role")), 0, l); grille.add(role, 1, l++);
        grille.add(new Label(I18n.t("medecinsEtab.specialite")), 0, l); grille.add(specialite, 1, l++);
        grille.add(new Label(I18n.t("sousUtilisateurs.motDePasse")), 0, l); grille.add(password, 1, l++);
        grille.add(new Label(I18n.t("monCompte.confirmerMotDePasse")), 0, l); grille.add(confirm, 1, l++);

        // Permissions : visibles uniquement pour le rôle "Assistant".
        VBox permBox = new VBox(6);
        Label permTitre = new Label(I18n.t("sousUtilisateurs.permissions"));
        permTitre.getStyleClass().add("section-titre");
        permBox.getChildren().add(permTitre);
        List<CheckBox> cases = new ArrayList<>();
        // The checkboxes are created in PERMISSIONS order and kept in cases; the save loop pairs
        // them by index, so both lists must stay in the same order.
        for (String[] p : PERMISSIONS) {
            CheckBox cb = new CheckBox(I18n.t(p[1]));
            cb.setStyle("-fx-text-fill: #1f2937;");
            // In edit mode each box starts checked from the model's permission under its JSON key.
            if (!creation && m.getPerm(p[0])) cb.setSelected(true);
            cases.add(cb);
            permBox.getChildren().add(cb);
        }
        // Managed mirrors visible so the hidden permission box takes no space in the HBox.
        permBox.setVisible(!role.getValue().equals(I18n.t("medecinsEtab.roleMedecin")));
        permBox.setManaged(permBox.isVisible());
        // Switching the role shows or hides the permissions at once; the checked state stays as it
        // was while hidden.
        role.setOnAction(a -> {
            boolean assistant = I18n.t("medecinsEtab.roleAssistant").equals(role.getValue());
            permBox.setVisible(assistant);
            permBox.setManaged(assistant);
        });

        HBox corps = new HBox(24, grille, permBox);
        corps.setPadding(new Insets(10));

        Dialog<ButtonType> dialog = Ui.formulaire(
                creation ? I18n.t("medecinsEtab.ajouterTitre")
                         : I18n.t("medecinsEtab.modifierTitre"), corps);
        dialog.getDialogPane().setMinWidth(640);

        Optional<ButtonType> resultat = dialog.showAndWait();
        // Cancel or closing the dialog returns before any validation or request.
        if (resultat.isEmpty() || resultat.get() != ButtonType.OK) return;

        String vNom = nom.getText().trim();
        String vPrenom = prenom.getText().trim();
        String vEmail = email.getText().trim();
        String vTel = telephone.getText().trim();
        String vPass = password.getText();
        // The role is compared by its displayed label, because the combo box holds labels rather
        // than API codes.
        boolean estMedecin = I18n.t("medecinsEtab.roleMedecin").equals(role.getValue());

        // Le mot de passe n'est obligatoire qu'à la création (6 caractères min.),
        // la spécialité seulement pour un médecin. Tous les autres champs sont requis.
        if (vNom.isEmpty() || vPrenom.isEmpty() || vEmail.isEmpty() || vTel.isEmpty()
                || genre.getValue() == null || naissance.getValue() == null
                || role.getValue() == null
                || (estMedecin && specialite.getValue() == null)
                || (creation && vPass.length() < 6)
                || (!vPass.isEmpty() && !vPass.equals(confirm.getText()))) {
            // The dialog is already closed at this point, so invalid input is dropped and the user
            // must reopen the form.
            Ui.erreur(I18n.t("medecinsEtab.saisieInvalide"));
            return;
        }

        JSONObject payload = new JSONObject();
        Json.put(payload, "nom", vNom);
        Json.put(payload, "prenom", vPrenom);
        Json.put(payload, "email", vEmail);
        // The displayed gender label is converted back to the API code; genre cannot be null here
        // because validation rejected that case.
        Json.put(payload, "genre", "femme".equals(genreDepuisLibelle(genre.getValue())) ? "femme" : "homme");
        Json.put(payload, "telephone", vTel);
        Json.put(payload, "date_naissance", naissance.getValue().format(FORMAT_ISO));
        Json.put(payload, "role", estMedecin ? "medecin" : "assistant");
        if (specialite.getValue() != null) {
            // The specialty id comes from the label-to-id map; it is sent for any role as long as
            // a specialty is chosen.
            Json.put(payload, "specialite_id", specialites.get(specialite.getValue()));
        }
        // A blank password is not sent, which keeps the current one when editing; the confirmation
        // equals vPass because validation already checked the match.
        if (!vPass.isEmpty()) {
            Json.put(payload, "password", vPass);
            Json.put(payload, "password_confirmation", vPass);
        }
        if (!estMedecin) {
            // Permissions are only sent for assistants; index i pairs each JSON key with the
            // checkbox created for it.
            for (int i = 0; i < PERMISSIONS.length; i++) {
                Json.put(payload, PERMISSIONS[i][0], cases.get(i).isSelected());
            }
        }

        // The request runs off the JavaFX thread; m is only read in edit mode, where it is
        // non-null.
        new Thread(() -> {
            try {
                String route = creation ? "/api/v1/etablissement/add-medecin"
                                        : ExternalRouteEtab.medecinModifier(m.getId());
                JSONObject reponse = NetworkApi.httpPost(payload, route);
                // Only statuses of 400 and above are reported; a null reply or any lower status is
                // treated as success.
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String msg = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The page is reloaded after success or failure, so the table reflects whatever the
            // server now holds.
            Platform.runLater(this::charger);
        }).start();
    }

    /** Convertit le libellé de genre affiché en code API (homme/femme). */
    private String genreDepuisLibelle(String libelle) {
        return I18n.t("sousUtilisateurs.femme").equals(libelle) ? "femme" : "homme";
    }

    private void supprimer(ModeleMedecinAffilie m) {
        // The prompt includes the full name; declining returns without a request.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + m.getNomComplet())) return;
        new Thread(() -> {
            try {
                // Deletion is a POST with an empty JSON body to the route for this doctor's id.
                JSONObject reponse = NetworkApi.httpPost(new JSONObject(),
                        ExternalRouteEtab.medecinSupprimer(m.getId()));
                if (reponse != null && reponse.optInt("http_status") >= 400) {
                    String msg = reponse.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload also triggers the page clamp in charger if the deleted row was the last
            // one on the last page.
            Platform.runLater(this::charger);
        }).start();
    }

    /** Ouvre la fenêtre de gestion des horaires du médecin. */
    private void ouvrirHoraires(ModeleMedecinAffilie m) {
        try {
            // The FXML is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLHorairesMedecin.fxml"));
            Parent vue = loader.load();
            FXMLHorairesMedecinController controleur = loader.getController();
            // The controller gets the doctor's id and name before the window is shown.
            controleur.init(m.getId(), m.getNomComplet());
            // The title's {0} placeholder is replaced by the full name; showAndWait blocks until
            // the window is closed.
            Ui.grandeFenetre(
                    I18n.t("medecinsEtab.horairesTitre").replace("{0}", m.getNomComplet()),
                    vue, 640, 560).showAndWait();
        } catch (Exception e) {
            // Any failure while loading, initializing or showing the view is printed to stderr and
            // reported through Ui.erreur.
            System.err.println("Erreur ouverture horaires : " + e);
            e.printStackTrace();
            Ui.erreur(I18n.t("commun.erreurOuverture"));
        }
    }

    /** Ouvre la fenêtre du calendrier du médecin. */
    private void ouvrirCalendrier(ModeleMedecinAffilie m) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLCalendrierMedecin.fxml"));
            Parent vue = loader.load();
            FXMLCalendrierMedecinController controleur = loader.getController();
            // The calendar controller is given the same id and name as the schedule window, again
            // before showing.
            controleur.init(m.getId(), m.getNomComplet());
            // Same pattern as ouvrirHoraires, with a larger 980 by 620 window for the calendar
            // view.
            Ui.grandeFenetre(
                    I18n.t("medecinsEtab.calendrierTitre").replace("{0}", m.getNomComplet()),
                    vue, 980, 620).showAndWait();
        } catch (Exception e) {
            System.err.println("Erreur ouverture calendrier : " + e);
            e.printStackTrace();
            Ui.erreur(I18n.t("commun.erreurOuverture"));
        }
    }
}
