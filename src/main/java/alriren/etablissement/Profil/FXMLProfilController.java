/*
 * Shows the establishment's account and contract details as read-only grids of labels, and lets
 * the user edit the profile through a modal form. On initialization two background threads start.
 * One fills the wilaya list with [id, designation] pairs. The other fetches the account, which is
 * then stored, pushed to the session and rendered on the JavaFX thread. The edit dialog is seeded
 * from the stored model and wilaya id, validates the input and posts the changes on another
 * thread; on success it reloads the account so the grids and the session pick up the new values.
 */
package alriren.etablissement.Profil;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModeleEtablissement;
import alriren.Models.Session;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contrôleur de la page « Profil » de l'établissement : affiche les informations de
 * l'établissement et son contrat (lecture seule) et ouvre une boîte de dialogue permettant
 * de modifier le profil.
 */
public class FXMLProfilController implements Initializable {

    @FXML
    private Label lblSousTitre;
    @FXML
    private Label lblTitreInfos;
    @FXML
    private Label lblTitreContrat;
    @FXML
    private Button btnModifier;
    @FXML
    private GridPane grilleInfos;
    @FXML
    private GridPane grilleContrat;

    /**
     * Last loaded account. It is null until the first successful fetch, and modifier ignores
     * clicks while it is null.
     */
    private ModeleEtablissement etablissement;
    /**
     * Wilaya id of the account, kept apart from the model so the edit dialog can preselect the
     * matching entry. It is null when the server sends none or sends JSON null.
     */
    private String wilayaId;
    /**
     * Pairs of [id, designation]. The edit dialog copies whatever entries are present when it
     * opens, so an empty list gives an empty choice box and no preselection.
     */
    private final List<String[]> wilayas = new ArrayList<>();

    /**
     * Labels are translated first, then both fetches start. They run on separate threads with no
     * ordering between them.
     */
    @Override
    public void initialize(URL url, ResourceBundle resources) {
        lblSousTitre.setText(I18n.t("profilEtab.sousTitre"));
        lblTitreInfos.setText(I18n.t("profilEtab.infos"));
        lblTitreContrat.setText(I18n.t("profilEtab.contrat"));
        btnModifier.setText(I18n.t("monCompte.modifierProfil"));
        chargerWilayas();
        charger();
    }

    private void chargerWilayas() {
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpGet("/api/v1/etablissement/wilayas");
                // Any status other than 200 leaves the list as it is, without any message to the
                // user.
                if (rep != null && rep.optInt("http_status") == 200) {
                    JSONArray tableau = rep.optJSONArray("data");
                    if (tableau != null) {
                        for (int i = 0; i < tableau.length(); i++) {
                            JSONObject item = tableau.optJSONObject(i);
                            if (item != null) {
                                // The id falls back from id to _id and then to an empty string, so
                                // both slots of each pair are filled. The dialog's converter reads
                                // index 1 and the preselection compares index 0.
                                wilayas.add(new String[]{item.optString("id", item.optString("_id", "")),
                                        item.optString("designation", "")});
                            }
                        }
                    }
                }
            } catch (Exception ignorée) {
                // Liste des wilayas indisponible : la liste de sélection de la boîte de dialogue restera vide
            }
        }).start();
    }

    private void charger() {
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpGet("/api/v1/etablissement/account");
                if (rep != null && rep.optInt("http_status") == 200) {
                    // The account may arrive wrapped in a data object or as the top-level object
                    // itself, and both forms are accepted.
                    JSONObject json = rep.optJSONObject("data") != null
                            ? rep.optJSONObject("data") : rep;
                    ModeleEtablissement etab = ModeleEtablissement.fromJson(json);
                    // isNull is checked first because optString on a JSON null yields the text
                    // "null" rather than a Java null, and that text would otherwise be compared
                    // against wilaya ids.
                    String idWilaya = json.isNull("wilaya_id") ? null : json.optString("wilaya_id", null);
                    // Fields, session and grids are changed only inside runLater, so the changes
                    // to scene nodes happen on the JavaFX application thread.
                    Platform.runLater(() -> {
                        this.etablissement = etab;
                        this.wilayaId = idWilaya;
                        Session.setEtablissement(etab);
                        afficher();
                    });
                }
            } catch (Exception e) {
                // Only an exception shows an error; a non-200 response leaves the page as it was.
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * Both grids are cleared before being refilled, so a reload after saving replaces rows instead
     * of stacking them. Row indices count up from 0 in each grid.
     */
    private void afficher() {
        grilleInfos.getChildren().clear();
        int ligne = 0;
        ligne(grilleInfos, ligne++, I18n.t("profilEtab.designation"), etablissement.getDesignation());
        ligne(grilleInfos, ligne++, I18n.t("profilEtab.type"), etablissement.getType());
        ligne(grilleInfos, ligne++, I18n.t("monCompte.email"), etablissement.getEmail());
        ligne(grilleInfos, ligne++, I18n.t("monCompte.telephone"), etablissement.getTelephone());
        ligne(grilleInfos, ligne++, I18n.t("profilEtab.adresse"), etablissement.getAdresse());
        ligne(grilleInfos, ligne++, I18n.t("monCompte.wilaya"), etablissement.getWilaya());

        grilleContrat.getChildren().clear();
        int l2 = 0;
        ligne(grilleContrat, l2++, I18n.t("profilEtab.dateDebut"), etablissement.getDateDebutContrat());
        ligne(grilleContrat, l2++, I18n.t("profilEtab.dateFin"), etablissement.getDateFinContrat());
        // The boolean state is shown as a translated active or inactive word.
        ligne(grilleContrat, l2++, I18n.t("monCompte.statut"),
                etablissement.isEtat() ? I18n.t("monCompte.actif") : I18n.t("monCompte.inactif"));
    }

    /**
     * Adds one key/value pair as two labels, in columns 0 and 1 of the given row. A null or empty
     * value displays as a dash.
     */
    private void ligne(GridPane grille, int ligne, String libellé, String valeur) {
        Label cle = new Label(libellé);
        cle.getStyleClass().add("fiche-cle");
        Label val = new Label(valeur == null || valeur.isEmpty() ? "—" : valeur);
        val.getStyleClass().add("fiche-valeur");
        val.setWrapText(true);
        grille.add(cle, 0, ligne);
        grille.add(val, 1, ligne);
    }

    @FXML
    private void modifier() {
        // Nothing can be edited before the account has loaded.
        if (etablissement == null) {
            return;
        }
        GridPane grille = new GridPane();
        grille.setHgap(12);
        grille.setVgap(10);
        grille.setPadding(new Insets(10));

        TextField designation = new TextField(etablissement.getDesignation());
        TextField type = new TextField(etablissement.getType());
        TextField email = new TextField(etablissement.getEmail());
        TextField telephone = new TextField(etablissement.getTelephone());
        TextField adresse = new TextField(etablissement.getAdresse());
        ComboBox<String[]> wilaya = new ComboBox<>(FXCollections.observableArrayList(wilayas));
        wilaya.setMaxWidth(Double.MAX_VALUE);
        wilaya.setPromptText(I18n.t("profilEtab.choisirWilaya"));
        wilaya.setConverter(new StringConverter<String[]>() {
            @Override
            public String toString(String[] item) {
                return item == null ? "" : item[1];
            }

            @Override
            public String[] fromString(String s) {
                return null;
            }
        });
        // Preselects the wilaya whose id equals the stored one. With a null wilayaId nothing
        // matches and the prompt text shows instead.
        for (String[] w : wilayas) {
            if (w[0].equals(wilayaId)) {
                wilaya.setValue(w);
                break;
            }
        }
        // The password fields start empty. Leaving the first one empty keeps the current password,
        // as checked after the dialog closes.
        PasswordField password = new PasswordField();
        password.setPromptText(I18n.t("monCompte.motDePasseVide"));
        PasswordField confirmation = new PasswordField();
        confirmation.setPromptText(I18n.t("monCompte.confirmerMotDePasse"));

        int ligne = 0;
        grille.add(new Label(I18n.t("profilEtab.designation")), 0, ligne);
        grille.add(designation, 1, ligne++);
        grille.add(new Label(I18n.t("profilEtab.type")), 0, ligne);
        grille.add(type, 1, ligne++);
        grille.add(new Label(I18n.t("monCompte.email")), 0, ligne);
        grille.add(email, 1, ligne++);
        grille.add(new Label(I18n.t("monCompte.telephone")), 0, ligne);
        grille.add(telephone, 1, ligne++);
        grille.add(new Label(I18n.t("profilEtab.adresse")), 0, ligne);
        grille.add(adresse, 1, ligne++);
        grille.add(new Label(I18n.t("monCompte.wilaya")), 0, ligne);
        grille.add(wilaya, 1, ligne++);
        grille.add(new Label(I18n.t("monCompte.motDePasse")), 0, ligne);
        grille.add(password, 1, ligne++);
        grille.add(new Label(I18n.t("monCompte.confirmerMotDePasse")), 0, ligne);
        grille.add(confirmation, 1, ligne++);

        Dialog<ButtonType> dlg = Ui.formulaire(I18n.t("profilEtab.modifierTitre"), grille);
        dlg.getDialogPane().setMinWidth(520);
        // showAndWait blocks until the dialog closes. Any result other than OK, including closing
        // it with no button, abandons the edit.
        Optional<ButtonType> resultat = dlg.showAndWait();
        if (!resultat.isPresent() || resultat.get() != ButtonType.OK) {
            return;
        }

        String nom = designation.getText().trim();
        String mail = email.getText().trim();
        String pwd = password.getText();
        // Designation and email must be non-blank, and the email must contain an at sign: "a@b"
        // passes and "ab" is rejected. Type, phone and address may be empty.
        if (nom.isEmpty() || mail.isEmpty() || !mail.contains("@")) {
            Ui.erreur(I18n.t("profilEtab.saisieInvalide"));
            return;
        }
        // The confirmation is compared only when a new password was typed. Only the first field's
        // value is sent, twice, under both password keys.
        if (!pwd.isEmpty() && !pwd.equals(confirmation.getText())) {
            Ui.erreur(I18n.t("monCompte.motDePasseNonIdentique"));
            return;
        }

        JSONObject corps = new JSONObject();
        Json.put(corps, "designation", nom);
        Json.put(corps, "type", type.getText().trim());
        Json.put(corps, "email", mail);
        Json.put(corps, "telephone", telephone.getText().trim());
        Json.put(corps, "adresse", adresse.getText().trim());
        // wilaya_id is left out when no entry is chosen, for example when the wilaya list failed
        // to load.
        if (wilaya.getValue() != null) {
            Json.put(corps, "wilaya_id", wilaya.getValue()[0]);
        }
        if (!pwd.isEmpty()) {
            Json.put(corps, "password", pwd);
            Json.put(corps, "password_confirmation", pwd);
        }

        // The post runs off the JavaFX thread. Its outcome is carried into runLater through final
        // copies, because lambdas can only capture effectively final locals.
        new Thread(() -> {
            boolean succès = false;
            String message = I18n.t("commun.erreurServeur");
            try {
                JSONObject rep = NetworkApi.httpPost(corps, "/api/v1/etablissement/account");
                // Any status below 400 counts as success. A failing response supplies its own
                // message when it has one, and a null response keeps the generic server error.
                if (rep != null && rep.optInt("http_status") < 400) {
                    succès = true;
                } else if (rep != null) {
                    message = rep.optString("message", message);
                }
            } catch (Exception e) {
                message = I18n.t("commun.erreurReseau");
            }
            final boolean ok = succès;
            final String msg = message;
            Platform.runLater(() -> {
                if (ok) {
                    Ui.info(I18n.t("monCompte.profilMaj"));
                    // Reloading the account refreshes the grids, the stored wilaya id and the
                    // session from the server's view of the saved data.
                    charger();
                } else {
                    Ui.erreur(msg);
                }
            });
        }).start();
    }
}
