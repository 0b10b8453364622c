/*
 * Handles sign-in. initialize translates the labels and fills the space combo with the two Session
 * space constants, defaulting to the doctor space. connecter validates the fields and disables the
 * button. A background thread then sets the space, posts the credentials to that space's login
 * route, stores the token and loads the profile through Session.chargerDepuisApi. It then saves
 * the session to SQLite and opens the home screen. Every failure path empties the Session,
 * re-enables the button and shows an error on the JavaFX thread.
 */
package alriren.Login;

import alriren.AlrirenDesktop;
import alriren.Helpers.DBConnectionSQLite;
import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.Session;
import alriren.Routage.ExternalRoute;
import alriren.Routage.ExternalRouteEtab;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import org.json.JSONObject;

/**
 * Controleur de l'écran de connexion : email, mot de passe et choix de
 * l'espace (médecin ou établissement).
 */
public class FXMLLoginController implements Initializable {

    @FXML private Label lblTitre;
    @FXML private Label lblEmail;
    @FXML private Label lblMotDePasse;
    @FXML private Label lblEspace;
    @FXML private TextField txtEmail;
    @FXML private PasswordField txtMotDePasse;
    @FXML private ComboBox<String> comboEspace;
    @FXML private Button btnConnexion;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblTitre.setText(I18n.t("login.titre"));
        lblEmail.setText(I18n.t("login.email"));
        lblMotDePasse.setText(I18n.t("login.motDePasse"));
        lblEspace.setText(I18n.t("login.espace"));
        btnConnexion.setText(I18n.t("login.connexion"));
        comboEspace.getItems().addAll(Session.ESPACE_MEDECIN, Session.ESPACE_ETABLISSEMENT);
        // The combo holds the raw space constants and only the displayed text is translated. Any
        // value other than the establishment constant is displayed with the doctor label.
        comboEspace.setConverter(new StringConverter<String>() {
            @Override public String toString(String espace) {
                return espace == null ? "" : I18n.t(Session.ESPACE_ETABLISSEMENT.equals(espace)
                        ? "login.espaceEtablissement" : "login.espaceMedecin");
            }
            @Override public String fromString(String texte) { return texte; }
        });
        comboEspace.setValue(Session.ESPACE_MEDECIN);
    }

    @FXML
    private void connecter() {
        // The email is trimmed but the password is not, so surrounding spaces in the password are
        // sent as typed.
        String email = txtEmail.getText().trim();
        String motDePasse = txtMotDePasse.getText();
        String espace = comboEspace.getValue();
        if (email.isEmpty() || motDePasse.isEmpty()) {
            Ui.erreur(I18n.t("login.champsRequis"));
            return;
        }
        // Json.put returns the object, which is why the password put can be chained on it.
        JSONObject corps = Json.put(new JSONObject(), "email", email).put("password", motDePasse);
        // The button stays disabled while the request runs, which blocks a second submission.
        // Every failure branch below re-enables it.
        btnConnexion.setDisable(true);

        new Thread(() -> {
            try {
                // The space must be set before the post, because estEtablissement() selects
                // between the establishment and doctor login routes.
                Session.setEspace(espace);
                JSONObject res = NetworkApi.httpPost(corps,
                        Session.estEtablissement() ? ExternalRouteEtab.login : ExternalRoute.login, false);
                JSONObject data = res.optJSONObject("data");
                String token = data != null ? data.optString("token", "") : "";
                // A status of 400 or more, or an empty or absent token, is treated as failure. The
                // server's message is shown when present, otherwise the generic server error.
                if (res.optInt("http_status") >= 400 || token.isEmpty()) {
                    String message = res.optString("message", I18n.t("commun.erreurServeur"));
                    Session.vider();
                    Platform.runLater(() -> { btnConnexion.setDisable(false); Ui.erreur(message); });
                    return;
                }
                // The token goes into Session before chargerDepuisApi runs. A false return from
                // chargerDepuisApi discards it together with the rest of the session.
                Session.setToken(token);
                if (!Session.chargerDepuisApi()) {
                    Session.vider();
                    Platform.runLater(() -> { btnConnexion.setDisable(false); Ui.erreur(I18n.t("commun.erreurServeur")); });
                    return;
                }
                // The session is persisted only after the profile loaded, with the current
                // language and space.
                DBConnectionSQLite.sauvegarderSession(email, token, I18n.getLangue(), Session.getEspace());
                Platform.runLater(AlrirenDesktop::afficherAccueil);
            } catch (Exception e) {
                Session.vider();
                Platform.runLater(() -> { btnConnexion.setDisable(false); Ui.erreur(I18n.t("commun.erreurReseau")); });
            }
        }).start();
    }
}
