package alriren.MonCompte;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleDocument;
import alriren.Routage.ExternalRoute;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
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
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Informations personnelles et documents du médecin.
 *
 * API :
 *  GET  /api/v1/medecin/account       → profil complet
 *  POST /api/v1/medecin/account       → mise à jour du profil
 *  POST /api/v1/medecin/add-document  → ajout d’un document (body : designation, fichier en data-URI)
 */
public class FXMLMonCompteController implements Initializable {

    // ---------------------------------------------------------------------
    // Éléments FXML
    // ---------------------------------------------------------------------
    @FXML private Label lblSousTitre;
    @FXML private Label lblTitreInfos;
    @FXML private Label lblTitreDocuments;
    @FXML private Button btnModifier;
    @FXML private Button btnAjouterDoc;

    // Grille (clé / valeur) générée dynamiquement
    @FXML private GridPane grilleInfos;

    // Tableau des documents justificatifs
    @FXML private TableView<ModeleDocument> tableDocuments;

    /** Profil courant (utilisé pour pré-remplir le formulaire de modification). */
    private JSONObject profil;

    // ---------------------------------------------------------------------
    // Cycle de vie
    // ---------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Traduction des textes fixes selon la langue choisie
        lblSousTitre.setText(I18n.t("monCompte.sousTitre"));
        lblTitreInfos.setText(I18n.t("monCompte.infos"));
        lblTitreDocuments.setText(I18n.t("monCompte.documents"));
        btnModifier.setText(I18n.t("monCompte.modifierProfil"));
        btnAjouterDoc.setText("+ " + I18n.t("commun.ajouter"));

        // Columns are built before loading so the items set by remplir already have columns to
        // display them.
        construireColonnesDocuments();
        charger();
    }

    /** Construit les colonnes « Désignation » et « Actions » du tableau des documents. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void construireColonnesDocuments() {
        TableColumn<ModeleDocument, String> colDesc = new TableColumn<>(I18n.t("monCompte.designation"));
        colDesc.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDesignation()));

        TableColumn<ModeleDocument, ModeleDocument> colAct = new TableColumn<>(I18n.t("commun.actions"));
        // The cell value is the row object itself, so the action cell receives the whole document.
        colAct.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        colAct.setPrefWidth(110);
        colAct.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ModeleDocument item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling. Empty rows must drop their graphic, or a stale
                // button would act on a document that is no longer there.
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                // The buttons are rebuilt on every update so their actions capture the row's
                // current item.
                Button btnVoir = Ui.boutonVoir(I18n.t("monCompte.voir"), () -> ouvrirDocument(item));
                // Grisé quand il n’y a pas de fichier
                btnVoir.setDisable(item.getFichier() == null || item.getFichier().isEmpty());
                setGraphic(Ui.groupeActions(
                        btnVoir,
                        Ui.boutonSupprimer(() -> supprimerDocument(item))));
            }
        });

        tableDocuments.getColumns().add(colDesc);
        tableDocuments.getColumns().add(colAct);
        tableDocuments.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableDocuments.setPlaceholder(new Label(I18n.t("monCompte.aucunDocument")));
    }

    // ---------------------------------------------------------------------
    // Chargement
    // ---------------------------------------------------------------------

    /** Charge le profil (remplit la grille d’informations + le tableau des documents). */
    private void charger() {
        // The request runs on a worker thread so the screen stays responsive. Any UI change goes
        // through Platform.runLater. A null response or any status other than 200 leaves the
        // screen as it was and shows no message.
        new Thread(() -> {
            try {
                JSONObject obj = NetworkApi.httpGet("/api/v1/medecin/account");
                if (obj != null && obj.optInt("http_status") == 200) {
                    // Le profil peut être renvoyé dans “data” ou directement à la
                    // racine de l’objet. On gère les deux cas.
                    JSONObject p = obj.optJSONObject("data") != null ? obj.optJSONObject("data") : obj;
                    Platform.runLater(() -> remplir(p));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /** Construit la grille des informations et alimente le tableau des documents.
     * Les lignes vides affichent “—” (tiret cadratin) plutôt qu’une chaîne vide. */
    private void remplir(JSONObject p) {
        this.profil = p;
        // Required before rebuilding. Each reload adds rows again from index 0, so old labels
        // would otherwise sit under the new ones.
        grilleInfos.getChildren().clear();
        // A one-element array lets ajouterLigne advance the shared row counter. Rows stay
        // contiguous even when optional lines below are skipped.
        int ligne[] = {0};

        // ---- Informations saisissables / lisibles ----
        ajouterLigne(ligne, I18n.t("monCompte.nom"),       p.optString("nom", ""));
        ajouterLigne(ligne, I18n.t("monCompte.prenom"),    p.optString("prenom", ""));
        ajouterLigne(ligne, I18n.t("monCompte.email"),     p.optString("email", ""));
        ajouterLigne(ligne, I18n.t("monCompte.telephone"), p.optString("telephone", ""));
        ajouterLigne(ligne, I18n.t("monCompte.genre"),     p.optString("genre", ""));
        ajouterLigne(ligne, I18n.t("monCompte.naissance"), p.optString("date_naissance", ""));

        // ---- Champs dérivés / calculés ----
        JSONObject wilaya = p.optJSONObject("wilaya");
        if (wilaya != null) ajouterLigne(ligne, I18n.t("monCompte.wilaya"), wilaya.optString("designation", ""));

        double note = p.optDouble("note_moyenne", 0);
        // A missing or zero rating hides the row. Otherwise Double.toString is used, so 4.0 shows
        // as "4.0 / 5" and 4.5 as "4.5 / 5".
        if (note > 0) ajouterLigne(ligne, I18n.t("monCompte.note"), note + " / 5");

        ajouterLigne(ligne, I18n.t("monCompte.statut"),
                p.optBoolean("actif", false) ? I18n.t("monCompte.actif") : I18n.t("monCompte.inactif"));

        // ---- Documents justificatifs ----
        List<ModeleDocument> docs = new ArrayList<>();
        JSONArray arr = p.optJSONArray("documents_justificatifs");
        if (arr != null) for (int i = 0; i < arr.length(); i++) docs.add(ModeleDocument.fromJson(arr.optJSONObject(i)));
        // Replaces the whole list on each load rather than merging with the previous rows.
        tableDocuments.setItems(FXCollections.observableArrayList(docs));
    }

    /** Ajoute une paire clé/valeur à la grille des informations, avec un style pour
     * chaque côté. Une valeur vide est affichée “—”. */
    private void ajouterLigne(int ligne[], String cle, String valeur) {
        // Whitespace-only values count as empty too, so "   " also shows as "—".
        if (valeur == null || valeur.trim().isEmpty()) valeur = "—";
        Label kLabel = new Label(cle);
        kLabel.getStyleClass().add("fiche-cle");
        Label vLabel = new Label(valeur);
        vLabel.getStyleClass().add("fiche-valeur");
        vLabel.setWrapText(true);
        grilleInfos.add(kLabel, 0, ligne[0]);
        grilleInfos.add(vLabel, 1, ligne[0]);
        ligne[0]++;
    }

    // ---------------------------------------------------------------------
    // Modification du profil
    // ---------------------------------------------------------------------

    /** Affiche la modale de modification du profil.
     * Règle métier : si un mot de passe est saisi, la confirmation doit être
     * identique (sinon --> erreur). */
    @FXML
    private void modifierProfil() {
        // Construction de la modale en GridPane
        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10); grid.setPadding(new Insets(10));
        // Pré-remplissage avec les valeurs actuelles du profil
        TextField nom      = new TextField(profil != null ? profil.optString("nom", "") : "");
        TextField prenom   = new TextField(profil != null ? profil.optString("prenom", "") : "");
        TextField email    = new TextField(profil != null ? profil.optString("email", "") : "");
        TextField telephone= new TextField(profil != null ? profil.optString("telephone", "") : "");
        PasswordField mdp  = new PasswordField(); mdp.setPromptText(I18n.t("monCompte.motDePasseVide"));
        PasswordField mdp2 = new PasswordField(); mdp2.setPromptText(I18n.t("monCompte.motDePasseVide"));
        grid.add(new Label(I18n.t("monCompte.nom")), 0, 0);        grid.add(nom, 1, 0);
        grid.add(new Label(I18n.t("monCompte.prenom")), 0, 1);     grid.add(prenom, 1, 1);
        grid.add(new Label(I18n.t("monCompte.email")), 0, 2);      grid.add(email, 1, 2);
        grid.add(new Label(I18n.t("monCompte.telephone")), 0, 3);  grid.add(telephone, 1, 3);
        grid.add(new Label(I18n.t("monCompte.motDePasse")), 0, 4); grid.add(mdp, 1, 4);
        grid.add(new Label(I18n.t("monCompte.confirmerMotDePasse")), 0, 5); grid.add(mdp2, 1, 5);

        Optional<ButtonType> r = Ui.formulaire(I18n.t("monCompte.modifierProfil"), grid).showAndWait();
        // Closing the dialog gives an empty result or another button. Both abort without
        // validation.
        if (r.isEmpty() || r.get() != ButtonType.OK) return;

        // Validation cliente minimale : les 3 champs principaux sont obligatoires
        String n = nom.getText().trim(), pn = prenom.getText().trim(), em = email.getText().trim();
        if (n.isEmpty() || pn.isEmpty() || em.isEmpty()) {
            Ui.erreur(I18n.t("monCompte.saisieInvalide"));
            return;
        }
        // Règle de cohérence des mots de passe
        if (!mdp.getText().isEmpty() && !mdp.getText().equals(mdp2.getText())) {
            Ui.erreur(I18n.t("monCompte.motDePasseNonIdentique"));
            return;
        }

        JSONObject body = new JSONObject();
        Json.put(body, "nom", n);
        Json.put(body, "prenom", pn);
        Json.put(body, "email", em);
        Json.put(body, "telephone", telephone.getText().trim());
        // On n’envoie les champs mot de passe que si l’utilisateur en a saisi un
        if (!mdp.getText().isEmpty()) {
            Json.put(body, "password", mdp.getText());
            Json.put(body, "password_confirmation", mdp2.getText());
        }
        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpPost(body, "/api/v1/medecin/account");
                // Any status below 400 is treated as success.
                if (resp != null && resp.optInt("http_status") < 400) {
                    Platform.runLater(() -> Ui.info(I18n.t("monCompte.profilMaj")));
                    // charger starts its own thread and uses runLater itself, so it can be called
                    // from this worker thread.
                    charger();
                } else if (resp != null) {
                    String msg = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    // ---------------------------------------------------------------------
    // Ajout de document justificatif
    // ---------------------------------------------------------------------

    /** Ajoute un document justificatif : désignation + fichier joint (encodé en base64).
     * Utilise un FileChooser pour sélectionner le fichier depuis le poste,
     * puis transforme son contenu binaire en chaîne data-URI avant envoi. */
    @FXML
    private void ajouterDocument() {
        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10); grid.setPadding(new Insets(10));
        TextField designation = new TextField();
        // Données du fichier choisi (null tant que rien n’a été sélectionné)
        final String[] fichierData = {null};
        Label lblFichier = new Label(I18n.t("monCompte.aucunFichier"));
        Button btnChoisir = new Button(I18n.t("monCompte.choisirFichier"));
        btnChoisir.getStyleClass().add("btn-table");
        btnChoisir.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle(I18n.t("monCompte.choisirFichier"));
            // Null when the chooser is cancelled. The previous selection is kept.
            File f = fc.showOpenDialog(btnChoisir.getScene().getWindow());
            if (f == null) return;
            try {
                // The whole file is loaded into memory. Base64 turns every 3 bytes into 4
                // characters, so a 300 KB file becomes about 400 KB of text.
                byte[] bytes = Files.readAllBytes(f.toPath());
                String mime = Files.probeContentType(f.toPath());
                // probeContentType returns null when the platform cannot determine the type, hence
                // the generic fallback.
                if (mime == null) mime = "application/octet-stream";
                // Format data-URI : data:<type>;base64,<contenu>
                fichierData[0] = "data:" + mime + ";base64,"
                        + Base64.getEncoder().encodeToString(bytes);
                lblFichier.setText(f.getName());
            } catch (Exception ex) {
                Ui.erreur(I18n.t("monCompte.erreurFichier"));
            }
        });
        grid.add(new Label(I18n.t("monCompte.designation")), 0, 0); grid.add(designation, 1, 0);
        grid.add(new Label(I18n.t("monCompte.fichier")), 0, 1); grid.add(new HBox(10, btnChoisir, lblFichier), 1, 1);

        Optional<ButtonType> r = Ui.formulaire(I18n.t("monCompte.ajouterDocument"), grid).showAndWait();
        if (r.isEmpty() || r.get() != ButtonType.OK) return;
        String desc = designation.getText().trim();
        // Both a designation and a successfully read file are required. A file name alone is not
        // enough.
        if (desc.isEmpty() || fichierData[0] == null) {
            Ui.erreur(I18n.t("monCompte.docSaisieInvalide"));
            return;
        }
        JSONObject body = new JSONObject();
        Json.put(body, "designation", desc);
        Json.put(body, "fichier", fichierData[0]);
        new Thread(() -> {
            try {
                JSONObject resp = NetworkApi.httpPost(body, "/api/v1/medecin/add-document");
                if (resp != null && resp.optInt("http_status") < 400) {
                    Platform.runLater(() -> Ui.info(I18n.t("monCompte.docAjoute")));
                    charger();
                } else if (resp != null) {
                    String msg = resp.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> Ui.erreur(msg));
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    // ---------------------------------------------------------------------
    // Actions sur un document existant
    // ---------------------------------------------------------------------

    /** Supprime un document justificatif après confirmation, puis recharge le profil. */
    private void supprimerDocument(ModeleDocument d) {
        // Nothing is sent unless the user confirms. The designation is shown so the user can
        // recognise the document.
        if (!Ui.confirmer(I18n.t("monCompte.confirmerSuppressionDoc") + "\n" + d.getDesignation())) {
            return;
        }
        new Thread(() -> {
            try {
                // The document id travels in the route built by ExternalRoute, so the body is an
                // empty object.
                JSONObject resp = NetworkApi.httpPost(new JSONObject(),
                        ExternalRoute.documentSupprimer(d.getId()));
                if (resp != null) {
                    if (resp.optInt("http_status") >= 400) {
                        String msg = resp.optString("message", I18n.t("commun.erreurServeur"));
                        Platform.runLater(() -> Ui.erreur(msg));
                    }
                }
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
            // Reloads after success, server error or exception alike, so the table always reflects
            // the server's list.
            charger();
        }).start();
    }

    /** Ouvre le document joint dans le navigateur par défaut, si le fichier est accessible. */
    private void ouvrirDocument(ModeleDocument d) {
        String f = d.getFichier();
        // The "voir" button is already disabled for empty files. This repeats the check for direct
        // calls.
        if (f == null || f.isEmpty()) return;
        try {
            // When the desktop API is unavailable, nothing happens and no message is shown.
            if (Desktop.isDesktopSupported()) {
                // A string that is not a valid URI throws here and is reported with the
                // server-error message.
                Desktop.getDesktop().browse(new URI(f));
            }
        } catch (Exception e) {
            Ui.erreur(I18n.t("commun.erreurServeur"));
        }
    }
}
