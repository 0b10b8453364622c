/*
 * Loads the signed-in doctor's practice profile into an editable form and posts the edited version
 * back. initialize translates the labels and starts charger, which fetches the profile on a worker
 * thread and hands it to remplir on the JavaFX thread. remplir also keeps the object in
 * portfolioCharge, which enregistrer reads later to resend the wilaya and specialty that the form
 * cannot edit. enregistrer reads every field, validates the years of experience, and posts on a
 * worker thread. The save button is disabled when loading fails and while a save is in flight.
 */
package alriren.Portfolio;

import alriren.Helpers.I18n;
import alriren.Helpers.Json;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profil du cabinet du médecin connecté.
 * <p>
 * La spécialité est rappelée mais non modifiable. Le reste se met à jour via
 * POST /api/v1/medecin/portfolio.
 */
public class FXMLPortfolioController implements Initializable {

    @FXML private Label       lblSousTitre;
    @FXML private Label       lblSpecialite;
    @FXML private Button      btnEnregistrer;

    @FXML private TextArea    champDescription;
    @FXML private TextField   champExperience;
    @FXML private TextField   champAdresse;
    @FXML private TextField   champTelephone;
    @FXML private TextField   champEmail;
    @FXML private TextField   champSiteWeb;

    @FXML private CheckBox    langueFr;
    @FXML private CheckBox    langueAr;
    @FXML private CheckBox    langueEn;

    @FXML private TextArea    champFormations;
    @FXML private TextArea    champExperiences;

    @FXML private Label       lblChampDescription;
    @FXML private Label       lblChampExperience;
    @FXML private Label       lblChampAdresse;
    @FXML private Label       lblChampTelephone;
    @FXML private Label       lblChampEmail;
    @FXML private Label       lblChampSiteWeb;
    @FXML private Label       lblChampLangues;
    @FXML private Label       lblChampFormations;
    @FXML private Label       lblChampExperiences;

    /** Dernier portfolio chargé ; sa wilaya et sa spécialité sont rejouées à l'enregistrement. */
    private JSONObject portfolioCharge;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lblSousTitre.setText(I18n.t("portfolio.sousTitre"));
        btnEnregistrer.setText(I18n.t("commun.enregistrer"));

        lblChampDescription.setText(I18n.t("portfolio.description"));
        lblChampExperience.setText(I18n.t("portfolio.anneesExperience"));
        lblChampAdresse.setText(I18n.t("portfolio.adresse"));
        lblChampTelephone.setText(I18n.t("portfolio.telephone"));
        lblChampEmail.setText(I18n.t("portfolio.email"));
        lblChampSiteWeb.setText(I18n.t("portfolio.siteWeb"));
        lblChampLangues.setText(I18n.t("portfolio.langues"));
        lblChampFormations.setText(I18n.t("portfolio.formations"));
        lblChampExperiences.setText(I18n.t("portfolio.experiences"));

        // The load is asynchronous, so the form stays empty until remplir runs on the JavaFX
        // thread.
        charger();
    }

    // ── Chargement ────────────────────────────────────────────────────────────

    private void charger() {
        // The network call runs off the JavaFX thread so the window stays responsive, and every UI
        // change goes back through Platform.runLater.
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpGet("/api/v1/medecin/portfolio");
                // Only a 200 reply that carries a data object fills the form. A null reply, or a
                // 200 reply without data, takes neither branch and leaves the form empty with
                // saving still enabled.
                if (rep != null && rep.optInt("http_status", 0) == 200
                        && rep.optJSONObject("data") != null) {
                    JSONObject data = rep.getJSONObject("data");
                    Platform.runLater(() -> remplir(data));
                } else if (rep != null && rep.optInt("http_status", 0) != 200) {
                    // Portfolio non lu : l'enregistrer remplacerait celui du serveur par un formulaire vide.
                    String message = rep.optString("message", I18n.t("commun.erreurServeur"));
                    Platform.runLater(() -> { btnEnregistrer.setDisable(true); Ui.erreur(message); });
                }
            } catch (Exception e) {
                // Any exception, including a malformed reply, is treated as a network error and
                // blocks saving for the same reason as the branch above.
                Platform.runLater(() -> { btnEnregistrer.setDisable(true); Ui.erreur(I18n.t("commun.erreurReseau")); });
            }
        }).start();
    }

    /**
     * Runs on the JavaFX thread and fills each control from the loaded object, turning missing or
     * null keys into empty text.
     */
    private void remplir(JSONObject portfolio) {
        portfolioCharge = portfolio;
        JSONObject specialite = portfolio.optJSONObject("specialite");
        lblSpecialite.setText(I18n.t("portfolio.specialite") + " : "
                + (specialite != null ? specialite.optString("designation", "—") : "—"));

        champDescription.setText(texte(portfolio, "description"));
        // A null or missing value leaves the field empty instead of showing 0. A value that optInt
        // cannot read as a number is shown as 0.
        champExperience.setText(portfolio.isNull("annees_experience")
                ? "" : String.valueOf(portfolio.optInt("annees_experience", 0)));
        champAdresse.setText(texte(portfolio, "adresse"));
        champTelephone.setText(texte(portfolio, "telephone"));
        champEmail.setText(texte(portfolio, "email"));
        champSiteWeb.setText(texte(portfolio, "site_web"));

        champFormations.setText(lignes(portfolio.optJSONArray("formations")));
        champExperiences.setText(lignes(portfolio.optJSONArray("experiences")));

        // Boxes are only ever ticked here, never cleared. Codes are compared without case, so "FR"
        // ticks French, and unknown codes are ignored.
        JSONArray langues = portfolio.optJSONArray("langues");
        if (langues != null) {
            for (int i = 0; i < langues.length(); i++) {
                String code = langues.optString(i, "");
                if ("fr".equalsIgnoreCase(code)) langueFr.setSelected(true);
                if ("ar".equalsIgnoreCase(code)) langueAr.setSelected(true);
                if ("en".equalsIgnoreCase(code)) langueEn.setSelected(true);
            }
        }
    }

    // ── Enregistrement ────────────────────────────────────────────────────────

    @FXML
    private void enregistrer() {
        JSONObject corps = new JSONObject();
        Json.put(corps, "description", champDescription.getText().trim());
        try {
            // Blank text is sent as JSON null. " 12 " is trimmed and sent as 12, while "12a" shows
            // an error and nothing is posted.
            String experience = champExperience.getText().trim();
            Json.put(corps, "annees_experience", experience.isEmpty()
                    ? JSONObject.NULL : Integer.parseInt(experience));
        } catch (NumberFormatException e) {
            Ui.erreur(I18n.t("portfolio.experienceInvalide"));
            return;
        }
        Json.put(corps, "adresse", champAdresse.getText().trim());
        Json.put(corps, "telephone", champTelephone.getText().trim());
        Json.put(corps, "email", champEmail.getText().trim());
        Json.put(corps, "site_web", champSiteWeb.getText().trim());
        // Each non-blank line of the text area becomes one array entry (see versTableau).
        Json.put(corps, "formations", versTableau(champFormations.getText()));
        Json.put(corps, "experiences", versTableau(champExperiences.getText()));

        // The array is built in the fixed order fr, ar, en, whatever order the server sent.
        JSONArray langues = new JSONArray();
        if (langueFr.isSelected()) langues.put("fr");
        if (langueAr.isSelected()) langues.put("ar");
        if (langueEn.isSelected()) langues.put("en");
        Json.put(corps, "langues", langues);

        // La wilaya et la spécialité ne sont pas modifiables ici :
        // elles sont simplement rejouées depuis le portfolio chargé.
        if (portfolioCharge != null) {
            // Both ids are sent back as strings through optString. When no profile was loaded,
            // neither key is sent.
            if (!portfolioCharge.isNull("wilaya_id")) {
                Json.put(corps, "wilaya_id", portfolioCharge.optString("wilaya_id"));
            }
            if (!portfolioCharge.isNull("specialite_id")) {
                Json.put(corps, "specialite_id", portfolioCharge.optString("specialite_id"));
            }
        }

        // Disabling the button prevents a second post while this one is pending. Both the reply
        // path and the exception path enable it again.
        btnEnregistrer.setDisable(true);
        new Thread(() -> {
            try {
                JSONObject rep = NetworkApi.httpPost(corps, "/api/v1/medecin/portfolio");
                // Any status below 400 counts as success, so 201 and 204 both show the
                // confirmation. A null reply counts as a failure.
                boolean ok = rep != null && rep.optInt("http_status", 0) < 400;
                String message = rep != null ? rep.optString("message", "") : "";
                Platform.runLater(() -> {
                    btnEnregistrer.setDisable(false);
                    if (ok) {
                        Ui.info(I18n.t("portfolio.enregistre"));
                    } else {
                        Ui.erreur(message.isEmpty() ? I18n.t("commun.erreurServeur") : message);
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    btnEnregistrer.setDisable(false);
                    Ui.erreur(I18n.t("commun.erreurReseau"));
                });
            }
        }).start();
    }

    // ── Outils ────────────────────────────────────────────────────────────────

    private static String texte(JSONObject portfolio, String cle) {
        // isNull is true for both a missing key and a JSON null, so either one yields "".
        return portfolio.isNull(cle) ? "" : portfolio.optString(cle, "");
    }

    /**
     * Joins the entries with newlines and adds no trailing newline: ["A","B"] gives "A\nB", and a
     * null array gives "". versTableau reverses this.
     */
    private static String lignes(JSONArray tableau) {
        if (tableau == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tableau.length(); i++) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(tableau.optString(i, ""));
        }
        return sb.toString();
    }

    private static JSONArray versTableau(String texte) {
        JSONArray tableau = new JSONArray();
        // Each line is trimmed and blank lines are dropped, so "A\r\n\n B " becomes ["A","B"],
        // because trim also removes the carriage return.
        for (String ligne : texte.split("\n")) {
            if (!ligne.trim().isEmpty()) tableau.put(ligne.trim());
        }
        return tableau;
    }
}
