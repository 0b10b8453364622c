/*
 * Builds the establishment's home dashboard. initialize fills every label and shortcut button with
 * translated text and greets the user with the establishment's designation. It then starts one
 * background thread that fetches four figures in turn and hands each to the JavaFX thread through
 * majStat. A failed or unusable response shows "—" instead of a number. Each shortcut button asks
 * the shared FXMLInitialController instance to navigate by the same menu key that labels it.
 */
package alriren.etablissement.Accueil;

import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Models.Session;
import alriren.Routage.ExternalRoute;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.json.JSONObject;

/**
 * Tableau de bord de l'espace étab : 4 statistiques rapides chargées en
 * arrière-plan (totaux des réponses paginées et bénéfice total), et 5 boutons
 * de raccourci qui naviguent vers la section correspondante par sa clé de menu.
 */
public class FXMLAccueilEtabController implements Initializable {

  // ── Statistiques ──
  @FXML
  private Label lblBienvenue,
    lblSousTitre;
  @FXML
  private Label lblStatMedecins,
    lblStatOperations,
    lblStatConsultations,
    lblStatBenefice;
  @FXML
  private Label lblLibMedecins,
    lblLibOperations,
    lblLibConsultations,
    lblLibBenefice;

  // ── Accès rapides ──
  @FXML
  private Label lblAccesRapide,
    lblAccesRapideSous;
  @FXML
  private Button btnAccesMedecins,
    btnAccesFileAttente,
    btnAccesConsultations,
    btnAccesOperations,
    btnAccesPrestations;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    // Session may hold no establishment, so the greeting then ends with ", " followed by an empty
    // name instead of failing.
    String nomEtab = Session.getEtablissement() != null
      ? Session.getEtablissement().getDesignation()
      : "";
    lblBienvenue.setText(I18n.t("accueil.bienvenue") + ", " + nomEtab);
    lblSousTitre.setText(I18n.t("accueilEtab.sousTitre"));

    lblLibMedecins.setText(I18n.t("menuEtab.medecins"));
    lblLibOperations.setText(I18n.t("menuEtab.operations"));
    lblLibConsultations.setText(I18n.t("menuEtab.consultations"));
    lblLibBenefice.setText(I18n.t("accueil.statBenefice"));

    lblAccesRapide.setText(I18n.t("accueil.accesRapide"));
    lblAccesRapideSous.setText(I18n.t("accueil.accesRapideSous"));

    btnAccesMedecins.setText(I18n.t("menuEtab.medecins"));
    btnAccesFileAttente.setText(I18n.t("menuEtab.fileAttente"));
    btnAccesConsultations.setText(I18n.t("menuEtab.consultations"));
    btnAccesOperations.setText(I18n.t("menuEtab.operations"));
    btnAccesPrestations.setText(I18n.t("menuEtab.prestations"));

    // Runs last; until each request answers, the stat labels keep whatever text the FXML gave
    // them.
    chargerStatistiques();
  }

  /**
   * The four requests run one after another on a single thread, so a slow first call delays the
   * others. Each label is updated as soon as its own value is ready.
   */
  private void chargerStatistiques() {
    new Thread(new Runnable() {
      public void run() {
        majStat(lblStatMedecins, totalPagine("/api/v1/etablissement/medecins?page=1"));
        majStat(lblStatOperations, totalPagine("/api/v1/etablissement/operations?page=1"));
        majStat(lblStatConsultations, totalPagine("/api/v1/etablissement/consultations?page=1"));
        majStat(lblStatBenefice, beneficeTotal());
      }
    }).start();
  }

  // Appelle un endpoint paginé juste pour lire meta.total.
  private String totalPagine(String endpoint) {
    try {
      JSONObject body = NetworkApi.httpGet(endpoint);
      // A missing body or any status other than 200 yields the dash, so one failing endpoint does
      // not hide the other figures.
      if (body == null || body.optInt("http_status") != 200) return "—";
      JSONObject meta = body.optJSONObject("meta");
      // optInt returns 0 for a non-numeric total, and the fallback below counts only the rows of
      // page 1, so without meta.total the figure is at most one page long.
      if (meta != null && meta.has("total")) return String.valueOf(meta.optInt("total"));
      // repli : si la réponse n'a pas de meta.total, on compte juste les
      // lignes chargées.
      return body.optJSONArray("data") == null ? "—" : String.valueOf(body.getJSONArray("data").length());
    } catch (Exception ignored) {
      // Network and JSON errors both collapse to the dash; nothing is logged or shown.
      return "—";
    }
  }

  // Sert aussi le tableau de bord de l'espace médecin.
  public static String beneficeTotal() {
    // Session.estEtablissement picks the establishment route; otherwise the shared
    // ExternalRoute.benefices route is called.
    try {
      JSONObject body = NetworkApi.httpGet(
        Session.estEtablissement() ? "/api/v1/etablissement/benefices" : ExternalRoute.benefices
      );
      if (body == null || body.optInt("http_status") != 200) return "—";
      // Accepts the total either wrapped in "data" or at the top level of the response.
      JSONObject data = body.optJSONObject("data") != null
        ? body.getJSONObject("data")
        : body;
      if (!data.has("benefice_total")) return "—";
      // valeur brute suivie de la devise, sans formatage monétaire.
      return data.opt("benefice_total") + " DZD";
    } catch (Exception ignored) {
      return "—";
    }
  }

  /**
   * Label text may only be changed on the JavaFX application thread, so the update is queued with
   * runLater from the loader thread.
   */
  private void majStat(final Label label, final String valeur) {
    Platform.runLater(new Runnable() {
      public void run() {
        label.setText(valeur);
      }
    });
  }

  @FXML
  private void allerMedecins() {
    // Each handler passes the same key that initialize used for the button's text, so the label
    // and the target section stay paired.
    FXMLInitialController.instance.naviguerParCle("menuEtab.medecins");
  }

  @FXML
  private void allerFileAttente() {
    FXMLInitialController.instance.naviguerParCle("menuEtab.fileAttente");
  }

  @FXML
  private void allerConsultations() {
    FXMLInitialController.instance.naviguerParCle("menuEtab.consultations");
  }

  @FXML
  private void allerOperations() {
    FXMLInitialController.instance.naviguerParCle("menuEtab.operations");
  }

  @FXML
  private void allerPrestations() {
    FXMLInitialController.instance.naviguerParCle("menuEtab.prestations");
  }
}
