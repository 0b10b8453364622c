/*
 * Shows a paginated table of the doctor's sub-users fetched from the server, and lets the user
 * add, edit or delete them through a modal form with permission checkboxes. initialize builds the
 * columns and then calls charger, which fetches the current page on a background thread and
 * applies the result on the FX thread only if no later load has started since. Each save or delete
 * posts on its own thread and then calls charger again whatever the outcome. The PERMISSIONS table
 * drives the permission count column, the checkboxes and the payload keys, all in the same order.
 */
package alriren.SousUtilisateurs;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleSousUtilisateur;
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
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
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
 * Controleur du panneau "Sous utilisateurs" : gestion des sous-utilisateurs du medecin
 * (liste paginee, ajout, modification, suppression) avec attribution des
 * permissions granulaires d'acces.
 *
 * API dediee sous /api/v1/medecin/sous-utilisateurs.
 */
public class FXMLSousUtilisateursController implements Initializable {

    /**
     * Each row pairs a permission key, used both with getPerm on the model and as the payload
     * field name, with the I18n key of its label; checkbox i in ouvrirFormulaire is mapped back to
     * row i when the payload is built, so the order must stay aligned.
     */
    private static final String[][] PERMISSIONS = {
        {"horaires_perm", "menu.horaires"},
        {"types_consultation_perm", "menu.typesConsultations"},
        {"rdv_perm", "menu.rendezVous"},
        {"consultation_impayee_perm", "menu.consultationsImpayees"},
        {"medicament_perm", "menu.medicaments"},
        {"trouver_patient_perm", "menu.trouverPatient"},
        {"patients_perm", "menu.mesPatients"},
        {"depenses_perm", "menu.depenses"},
        {"benefices_perm", "menu.benefices"},
        {"calendrier_perm", "menu.calendrier"}
    };

    @FXML
    private Label lblSousTitre;
    @FXML
    private Button btnAjouter;

    @FXML
    private TableView<ModeleSousUtilisateur> tableSousUtilisateurs;

    @FXML
    private Button btnPrecedent;
    @FXML
    private Button btnSuivant;
    @FXML
    private Label lblPage;

    /**
     * pageCourante is 1-based and is the page charger requests; dernierePage comes from
     * meta.last_page of the last accepted response and bounds pageSuivante.
     */
    private int pageCourante = 1;
    private int dernierePage = 1;
    /**
     * Counts load requests: each charger call captures its own number, and only the response whose
     * number still matches is applied, so a slower older response cannot overwrite a newer page.
     */
    private int dernierChargement;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        lblSousTitre.setText(I18n.t("sousUtilisateurs.sousTitre"));
        btnAjouter.setText("+ " + I18n.t("commun.ajouter"));

        // Columns are built before charger runs so the loaded items have columns to render in.
        construireColonnes();
        charger();
    }

    private void construireColonnes() {
        tableSousUtilisateurs.getColumns().add(
            colonne(I18n.t("sousUtilisateurs.nomComplet"), ModeleSousUtilisateur::getNomComplet));
        tableSousUtilisateurs.getColumns().add(
            colonne(I18n.t("sousUtilisateurs.email"), ModeleSousUtilisateur::getEmail));
        tableSousUtilisateurs.getColumns().add(
            colonne(I18n.t("sousUtilisateurs.telephone"), ModeleSousUtilisateur::getTelephone));
        // Shows a count rather than the flags: "{0}" in the translated text is replaced by the
        // number of granted permissions, e.g. 3 ticked out of 10 gives the text with 3.
        tableSousUtilisateurs.getColumns().add(colonne(I18n.t("sousUtilisateurs.permissions"),
            utilisateur -> I18n.t("sousUtilisateurs.nbPermissions")
                .replace("{0}", String.valueOf(compterPermissions(utilisateur)))));

        // The actions column carries the whole row object so each cell can bind its edit and
        // delete buttons to that exact user.
        TableColumn<ModeleSousUtilisateur, ModeleSousUtilisateur> colonneActions =
            new TableColumn<>(I18n.t("commun.actions"));
        colonneActions.setCellValueFactory(
            cellule -> new SimpleObjectProperty<>(cellule.getValue()));
        colonneActions.setPrefWidth(110);
        colonneActions.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleSousUtilisateur utilisateur, boolean vide) {
                super.updateItem(utilisateur, vide);
                // Cells are reused by the table, so empty rows must clear their graphic or stale
                // buttons would remain below the last item.
                if (vide || utilisateur == null) {
                    setGraphic(null);
                    return;
                }
                setGraphic(Ui.groupeActions(
                    Ui.boutonModifier(() -> ouvrirFormulaire(utilisateur)),
                    Ui.boutonSupprimer(() -> supprimer(utilisateur))));
            }
        });
        tableSousUtilisateurs.getColumns().add(colonneActions);
        tableSousUtilisateurs.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableSousUtilisateurs.setPlaceholder(new Label(I18n.t("commun.aucuneDonnee")));
    }

    /**
     * Builds a read-only text column whose value is computed from the row by the extractor and
     * wrapped in a new property, so it is not bound to later changes of the model.
     */
    private TableColumn<ModeleSousUtilisateur, String> colonne(String titre, Extracteur extracteur) {
        TableColumn<ModeleSousUtilisateur, String> colonne = new TableColumn<>(titre);
        colonne.setCellValueFactory(cellule -> new SimpleStringProperty(
            extracteur.valeur(cellule.getValue())));
        return colonne;
    }

    /**
     * Counts only the keys listed in PERMISSIONS; any other flag the model might hold is ignored.
     */
    private int compterPermissions(ModeleSousUtilisateur utilisateur) {
        int nb = 0;
        for (String[] perm : PERMISSIONS) {
            if (utilisateur.getPerm(perm[0])) {
                nb++;
            }
        }
        return nb;
    }

    private void charger() {
        int numero = ++dernierChargement;
        new Thread(() -> {
            try {
                JSONObject response =
                    NetworkApi.httpGet("/api/v1/medecin/sous-utilisateurs?page=" + pageCourante);
                // A null response ends the load silently and leaves the table as it was.
                if (response == null) {
                    return;
                }
                if (response.optInt("http_status") != 200) {
                    String message = response.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                JSONArray data = response.optJSONArray("data");
                List<ModeleSousUtilisateur> sousUtilisateurs = new ArrayList<>();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        sousUtilisateurs.add(ModeleSousUtilisateur.fromJson(data.optJSONObject(i)));
                    }
                }
                JSONObject meta = response.optJSONObject("meta");
                // A missing meta object or last_page field means a single page.
                int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
                Platform.runLater(() -> {
                    // Discards the response if another load started after this one.
                    if (numero != dernierChargement) return;
                    // La page courante a disparu (dernière ligne supprimée) : on recharge la dernière.
                    if (pageCourante > derniere) { pageCourante = derniere; charger(); return; }
                    dernierePage = derniere;
                    tableSousUtilisateurs.setItems(FXCollections.observableArrayList(sousUtilisateurs));
                    lblPage.setText(pageCourante + " / " + dernierePage);
                    // Each button is enabled only when a neighbouring page exists; with a single
                    // page both are disabled.
                    btnPrecedent.setDisable(pageCourante <= 1);
                    btnSuivant.setDisable(pageCourante >= dernierePage);
                });
            } catch (Exception e) {
                // Any exception on the worker thread, including a JSON or parsing error, is
                // reported as a network error.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    @FXML
    private void pagePrecedente() {
        // Guards the handler itself, independently of the button's disabled state.
        if (pageCourante > 1) {
            pageCourante--;
            charger();
        }
    }

    @FXML
    private void pageSuivante() {
        if (pageCourante < dernierePage) {
            pageCourante++;
            charger();
        }
    }

    @FXML
    private void ajouter() {
        // A null user puts the form in add mode.
        ouvrirFormulaire(null);
    }

    /**
     * Formulaire en deux colonnes : informations personnelles a gauche,
     * permissions granulaires a cocher a droite.
     */
    private void ouvrirFormulaire(ModeleSousUtilisateur existant) {
        // In add mode every field starts empty and no box is ticked; in edit mode the fields and
        // boxes are prefilled from the existing user.
        boolean modeAjout = existant == null;

        TextField tfNom = new TextField(modeAjout ? "" : existant.getNom());
        TextField tfPrenom = new TextField(modeAjout ? "" : existant.getPrenom());
        TextField tfEmail = new TextField(modeAjout ? "" : existant.getEmail());
        TextField tfTelephone = new TextField(modeAjout ? "" : existant.getTelephone());
        PasswordField pfMotDePasse = new PasswordField();
        // The password is never prefilled; in edit mode a prompt is shown instead, and a blank
        // password is later left out of the payload.
        pfMotDePasse.setPromptText(modeAjout ? "" : I18n.t("sousUtilisateurs.motDePasseVide"));
        ComboBox<String> cbGenre = new ComboBox<>(FXCollections.observableArrayList(
            I18n.t("sousUtilisateurs.homme"), I18n.t("sousUtilisateurs.femme")));
        cbGenre.setMaxWidth(Double.MAX_VALUE);
        if (!modeAjout) {
            // Gender is stored as "femme" or "homme"; any other stored value is shown with the
            // male label.
            cbGenre.setValue("femme".equals(existant.getGenre())
                ? I18n.t("sousUtilisateurs.femme") : I18n.t("sousUtilisateurs.homme"));
        }

        GridPane gauche = new GridPane();
        gauche.setHgap(12);
        gauche.setVgap(10);
        gauche.add(new Label(I18n.t("sousUtilisateurs.nom")), 0, 0);
        gauche.add(tfNom, 1, 0);
        gauche.add(new Label(I18n.t("sousUtilisateurs.prenom")), 0, 1);
        gauche.add(tfPrenom, 1, 1);
        gauche.add(new Label(I18n.t("sousUtilisateurs.email")), 0, 2);
        gauche.add(tfEmail, 1, 2);
        gauche.add(new Label(I18n.t("sousUtilisateurs.telephone")), 0, 3);
        gauche.add(tfTelephone, 1, 3);
        gauche.add(new Label(I18n.t("sousUtilisateurs.motDePasse")), 0, 4);
        gauche.add(pfMotDePasse, 1, 4);
        gauche.add(new Label(I18n.t("sousUtilisateurs.genre")), 0, 5);
        gauche.add(cbGenre, 1, 5);

        VBox droite = new VBox(6);
        Label entetePerm = new Label(I18n.t("sousUtilisateurs.permissions"));
        entetePerm.getStyleClass().add("section-titre");
        droite.getChildren().add(entetePerm);

        List<CheckBox> checks = new ArrayList<>();
        for (String[] perm : PERMISSIONS) {
            CheckBox check = new CheckBox(I18n.t(perm[1]));
            check.setStyle("-fx-text-fill: #1f2937;");
            if (!modeAjout && existant.getPerm(perm[0])) {
                check.setSelected(true);
            }
            checks.add(check);
            droite.getChildren().add(check);
        }

        HBox contenu = new HBox(24, gauche, droite);
        contenu.setPadding(new Insets(10));

        Dialog<ButtonType> dialogue = Ui.formulaire(
            modeAjout ? I18n.t("sousUtilisateurs.ajouterTitre") : I18n.t("sousUtilisateurs.modifierTitre"),
            contenu);
        dialogue.getDialogPane().setMinWidth(620);

        // showAndWait blocks until the dialog closes; anything other than OK, including closing
        // the window, discards the input.
        Optional<ButtonType> reponse = dialogue.showAndWait();
        if (reponse.isEmpty() || reponse.get() != ButtonType.OK) {
            return;
        }

        String nom = tfNom.getText().trim();
        String prenom = tfPrenom.getText().trim();
        String email = tfEmail.getText().trim();
        String motDePasse = pfMotDePasse.getText();
        // The combo holds translated labels, so the chosen label is mapped back to the server
        // value by comparing it with the translated female label.
        String genre = (cbGenre.getValue() != null
            && cbGenre.getValue().equals(I18n.t("sousUtilisateurs.femme"))) ? "femme" : "homme";

        // Last name, first name, email and gender are required; the password must have at least 6
        // characters only when adding, so an edit with a blank password passes. The phone is
        // optional and the password is not trimmed.
        if (nom.isEmpty() || prenom.isEmpty() || email.isEmpty() || cbGenre.getValue() == null
            || (modeAjout && motDePasse.length() < 6)) {
            Ui.erreur(I18n.t("sousUtilisateurs.saisieInvalide"));
            return;
        }
        // At least one permission must be ticked before anything is sent.
        boolean auMoinsUne = false;
        for (CheckBox check : checks) {
            if (check.isSelected()) {
                auMoinsUne = true;
                break;
            }
        }
        if (!auMoinsUne) {
            Ui.erreur(I18n.t("sousUtilisateurs.aumoinsUne"));
            return;
        }

        JSONObject payload = new JSONObject();
        Json.put(payload, "nom", nom);
        Json.put(payload, "prenom", prenom);
        Json.put(payload, "email", email);
        Json.put(payload, "genre", genre);
        Json.put(payload, "telephone", tfTelephone.getText().trim());
        // The password key is sent only when something was typed; in add mode the length check
        // above guarantees it is present.
        if (!motDePasse.isEmpty()) {
            Json.put(payload, "password", motDePasse);
        }
        // Every permission is sent explicitly as true or false, so unticked boxes clear the
        // permission on the server rather than leaving it unchanged.
        for (int i = 0; i < PERMISSIONS.length; i++) {
            Json.put(payload, PERMISSIONS[i][0], checks.get(i).isSelected());
        }

        new Thread(() -> {
            try {
                String route = modeAjout
                    ? "/api/v1/medecin/add-sous-utilisateur"
                    : ExternalRoute.sousUtilisateurModifier(existant.getId());
                // A status of 400 or above shows the server message, or a generic server error if
                // it has none; a null response or a lower status is treated as success without
                // feedback.
                JSONObject reponseHttp = NetworkApi.httpPost(payload, route);
                if (reponseHttp != null && reponseHttp.optInt("http_status") >= 400) {
                    String message = reponseHttp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // The reload is queued on the FX thread and runs whether the save succeeded, failed or
            // threw, so the table always reflects the server after an attempt.
            Platform.runLater(this::charger);
        }).start();
    }

    private void supprimer(ModeleSousUtilisateur utilisateur) {
        // The confirmation shows the full name on a second line; cancelling sends nothing.
        if (!Ui.confirmer(I18n.t("commun.confirmerSuppression") + "\n" + utilisateur.getNomComplet())) {
            return;
        }
        new Thread(() -> {
            try {
                JSONObject response =
                    NetworkApi.httpPost(new JSONObject(), ExternalRoute.sousUtilisateurSupprimer(utilisateur.getId()));
                if (response != null && response.optInt("http_status") >= 400) {
                    String message = response.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(message));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads in every case; if the deleted row was the last one on the last page, charger
            // steps back to the new last page.
            Platform.runLater(this::charger);
        }).start();
    }

    /**
     * Petite interface pour factoriser la construction de colonnes texte.
     */
    private interface Extracteur {
        /**
         * Implemented by the method references and lambda passed in construireColonnes.
         */
        String valeur(ModeleSousUtilisateur utilisateur);
    }
}
