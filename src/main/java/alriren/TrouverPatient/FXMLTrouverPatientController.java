/*
 * Lets a doctor look up a platform patient by phone or email and get that patient's authorization
 * through a code. rechercher fetches the patient and afficher renders the card, storing the
 * patient in the field that demanderCode and verifierCode read for its id. For a non-authorized
 * patient, a successful code request reveals the code box. verifierCode posts the entered code and
 * redraws the card from the returned data. All requests run on background threads, and UI changes
 * go through Platform.runLater.
 */
package alriren.TrouverPatient;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.ModelePatient;
import alriren.Routage.ExternalRoute;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * Trouver un patient de la plateforme par téléphone ou email ; s'il n'a pas encore
 * autorisé le médecin, lui envoyer un code (SMS) puis vérifier le code qu'il donne.
 * Une fois autorisé, le patient figure dans « Mes patients ».
 */
public class FXMLTrouverPatientController implements Initializable {

    @FXML private Label     lblSousTitre;
    @FXML private TextField champRecherche;
    @FXML private Button    btnRechercher;

    @FXML private VBox   carteResultat;
    @FXML private Label  lblInitiales, lblNom, lblStatut;
    @FXML private Label  lblCleTelephone, lblCleEmail, lblCleNaissance, lblCleWilaya;
    @FXML private Label  lblTelephone, lblEmail, lblNaissance, lblWilaya;
    @FXML private Button btnDemanderCode;
    @FXML private HBox   boxCode;
    @FXML private TextField champCode;
    @FXML private Button btnVerifier;
    @FXML private Label  lblMessage;

    /**
     * The currently displayed patient is null while no card is shown. Only afficher assigns it.
     */
    private ModelePatient patient;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("trouverPatient.sousTitre"));
        champRecherche.setPromptText(I18n.t("trouverPatient.recherche"));
        btnRechercher.setText(I18n.t("commun.rechercher"));
        lblCleTelephone.setText(I18n.t("patients.telephone"));
        lblCleEmail.setText(I18n.t("patients.email"));
        lblCleNaissance.setText(I18n.t("patients.naissance"));
        lblCleWilaya.setText(I18n.t("patients.wilaya"));
        btnDemanderCode.setText(I18n.t("trouverPatient.demanderCode"));
        champCode.setPromptText(I18n.t("trouverPatient.code"));
        btnVerifier.setText(I18n.t("trouverPatient.verifier"));
        // Calling afficher(null) hides the card and the code box until a search succeeds.
        afficher(null);
    }

    @FXML
    private void rechercher() {
        String terme = champRecherche.getText() == null ? "" : champRecherche.getText().trim();
        if (terme.isEmpty()) { Ui.erreur(I18n.t("trouverPatient.saisieVide")); return; }
        new Thread(() -> {
            try {
                // The term is URL-encoded. For example, "+213 555" becomes "%2B213+555", so a
                // leading plus is not read as a space.
                JSONObject rep = NetworkApi.httpGet(ExternalRoute.patientTrouver + "?search=" + encoder(terme));
                // On a null response nothing changes on screen, and the previous card remains.
                if (rep == null) return;
                if (rep.optInt("http_status") != 200) {
                    String msg = rep.optString("message", I18n.t("trouverPatient.introuvable"));
                    // A non-200 status hides any previous card before the error shows, so a stale
                    // patient cannot be acted on.
                    Platform.runLater(() -> { afficher(null); Ui.erreur(msg); });
                    return;
                }
                // The patient is read from "data" when the response wraps it, otherwise from the
                // root object.
                JSONObject data = rep.optJSONObject("data") != null ? rep.optJSONObject("data") : rep;
                ModelePatient trouve = ModelePatient.fromJson(data);
                Platform.runLater(() -> afficher(trouve));
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    // Fiche du patient trouvé ; null cache la fiche
    private void afficher(ModelePatient p) {
        patient = p;
        carteResultat.setVisible(p != null);
        carteResultat.setManaged(p != null);
        // Every display clears the message, the code field and the code box. A new search
        // therefore abandons a code in progress.
        lblMessage.setText("");
        champCode.clear();
        boxCode.setVisible(false);
        boxCode.setManaged(false);
        if (p == null) return;

        String nom = p.getNom().trim(), prenom = p.getPrenom().trim();
        // The initials are the first letter of the trimmed nom and prenom, upper-cased. For
        // example, "benali" and "amine" give "BA". An empty part adds nothing.
        lblInitiales.setText(((nom.isEmpty() ? "" : nom.substring(0, 1)) + (prenom.isEmpty() ? "" : prenom.substring(0, 1))).toUpperCase());
        lblNom.setText(p.getNomComplet());
        lblTelephone.setText(valeur(p.getTelephone()));
        lblEmail.setText(valeur(p.getEmail()));
        lblNaissance.setText(valeur(p.getDateNaissance()));
        lblWilaya.setText(valeur(p.getWilaya()));
        lblStatut.setText(I18n.t(p.estAutorise() ? "trouverPatient.autorise" : "trouverPatient.nonAutorise"));
        // setAll replaces every style class, so the previous patient's badge class cannot remain.
        lblStatut.getStyleClass().setAll("badge-pill", p.estAutorise() ? "badge-paye" : "badge-en_attente");
        // The code request is offered only while the patient has not authorized the doctor.
        btnDemanderCode.setVisible(!p.estAutorise());
        btnDemanderCode.setManaged(!p.estAutorise());
    }

    @FXML
    private void demanderCode() {
        if (patient == null) return;
        // The id is captured on the JavaFX thread, so the request targets the patient shown at the
        // moment of the click.
        String id = patient.getId();
        btnDemanderCode.setDisable(true);
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpPost(new JSONObject(), ExternalRoute.patientDemanderOtp(id));
                Platform.runLater(() -> {
                    btnDemanderCode.setDisable(false);
                    // On a null response the button is re-enabled and nothing else changes.
                    if (rep == null) return;
                    if (rep.optInt("http_status") >= 400) {
                        Ui.erreur(rep.optString("message", I18n.t("commun.erreurServeur")));
                        return;
                    }
                    lblMessage.setText(I18n.t("trouverPatient.codeEnvoye"));
                    // The code box appears only after the server accepts the send.
                    boxCode.setVisible(true);
                    boxCode.setManaged(true);
                    champCode.requestFocus();
                });
            } catch (Exception e) {
                Platform.runLater(() -> { btnDemanderCode.setDisable(false); Ui.erreur(I18n.t("commun.erreurReseau")); });
            }
        }).start();
    }

    @FXML
    private void verifierCode() {
        if (patient == null) return;
        String code = champCode.getText() == null ? "" : champCode.getText().trim();
        if (code.isEmpty()) { Ui.erreur(I18n.t("trouverPatient.codeVide")); return; }
        String id = patient.getId();
        JSONObject corps = new JSONObject();
        Json.put(corps, "code", code);
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpPost(corps, ExternalRoute.patientVerifierOtp(id));
                // On a null response nothing is shown.
                if (rep == null) return;
                if (rep.optInt("http_status") >= 400) {
                    // The server's rejection message takes priority over the generic
                    // incorrect-code text.
                    String msg = rep.optString("message", I18n.t("trouverPatient.codeIncorrect"));
                    Platform.runLater(() -> Ui.erreur(msg));
                    return;
                }
                JSONObject data = rep.optJSONObject("data");
                Platform.runLater(() -> {
                    // When the response has no "data", the card is left as is. Otherwise afficher
                    // redraws it, which hides the request button once the patient is authorized.
                    if (data != null) afficher(ModelePatient.fromJson(data));
                    // The success message is set after afficher, because afficher clears
                    // lblMessage.
                    lblMessage.setText(I18n.t("trouverPatient.codeValide"));
                });
            } catch (Exception e) {
                Platform.runLater(() -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    /**
     * A null or blank field displays as "--".
     */
    private static String valeur(String v) {
        return v == null || v.trim().isEmpty() ? "--" : v;
    }

    /**
     * Java requires every platform to support UTF-8, so the raw-text fallback is not reached in
     * practice.
     */
    private static String encoder(String texte) {
        try { return URLEncoder.encode(texte, "UTF-8"); } catch (UnsupportedEncodingException e) { return texte; }
    }
}
