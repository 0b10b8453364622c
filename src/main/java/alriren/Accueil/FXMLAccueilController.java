/*
 * Builds the doctor dashboard. initialize first sets every label and button text from I18n, then
 * hides what the Session does not permit, and last starts chargerStatistiques. chargerStatistiques
 * reads the permissions on the JavaFX thread and hands them to a worker thread, which fetches
 * appointment counts and the total benefit. The worker pushes each value back through majStat, so
 * labels change only on the JavaFX thread. The shortcut handlers pass the same menu key used for
 * each button's label to FXMLInitialController.instance.naviguerParCle.
 */
package alriren.Accueil;

import alriren.FXMLInitialController;
import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Models.Session;
import alriren.Routage.ExternalRoute;
import alriren.etablissement.Accueil.FXMLAccueilEtabController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * Tableau de bord de l'espace médecin : nombre de rendez-vous par statut
 * (GET /rendez-vous/stats), bénéfice total (GET /benefices, seulement avec la
 * permission des bénéfices), et boutons de raccourci vers les pages du menu
 * par leur clé (masqués quand la page n'est pas permise).
 */
public class FXMLAccueilController implements Initializable {

  // ── Statistiques ──
  @FXML
  private Label lblBienvenue,
    lblSousTitre,
    lblTitreRendezVous;
  @FXML
  private HBox boiteRendezVous;
  @FXML
  private Label lblStatEnAttente,
    lblStatConfirmes,
    lblStatTermines,
    lblStatAnnules,
    lblStatBenefice;
  @FXML
  private Label lblLibEnAttente,
    lblLibConfirmes,
    lblLibTermines,
    lblLibAnnules,
    lblLibBenefice;
  @FXML
  private VBox carteBenefice;

  // ── Accès rapides ──
  @FXML
  private Label lblAccesRapide,
    lblAccesRapideSous;
  @FXML
  private Button btnAccesRendezVous,
    btnAccesFileAttente,
    btnAccesConsultations,
    btnAccesPatients,
    btnAccesDepenses;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    lblBienvenue.setText(I18n.t("accueil.bienvenue") + ", " + Session.getNomAffiche());
    lblSousTitre.setText(I18n.t("accueil.sousTitre"));
    lblTitreRendezVous.setText(I18n.t("menu.rendezVous"));

    lblLibEnAttente.setText(I18n.t("rdv.enAttente"));
    lblLibConfirmes.setText(I18n.t("rdv.confirme"));
    lblLibTermines.setText(I18n.t("rdv.termine"));
    lblLibAnnules.setText(I18n.t("rdv.annule"));
    lblLibBenefice.setText(I18n.t("accueil.statBenefice"));

    lblAccesRapide.setText(I18n.t("accueil.accesRapide"));
    lblAccesRapideSous.setText(I18n.t("accueil.accesRapideSous"));

    btnAccesRendezVous.setText(I18n.t("menu.rendezVous"));
    btnAccesFileAttente.setText(I18n.t("menu.fileAttente"));
    btnAccesConsultations.setText(I18n.t("menu.consultations"));
    btnAccesPatients.setText(I18n.t("menu.mesPatients"));
    btnAccesDepenses.setText(I18n.t("menu.depenses"));

    // mêmes règles que le menu : ce qui n'est pas permis n'est pas affiché
    afficher(lblTitreRendezVous, Session.hasPerm("rdv_perm"));
    afficher(boiteRendezVous, Session.hasPerm("rdv_perm"));
    afficher(btnAccesRendezVous, Session.hasPerm("rdv_perm"));
    // Consultations follow Session.isMedecin() rather than a permission key, so they show only for
    // a doctor session.
    afficher(btnAccesConsultations, Session.isMedecin());
    afficher(btnAccesPatients, Session.hasPerm("patients_perm"));
    afficher(btnAccesDepenses, Session.hasPerm("depenses_perm"));
    afficher(carteBenefice, Session.hasPerm("benefices_perm"));

    chargerStatistiques();
  }

  /**
   * setManaged(false) removes the node from layout, so a hidden card or button leaves no empty
   * gap. setVisible(false) alone would still reserve its space.
   */
  private static void afficher(Node noeud, boolean visible) {
    noeud.setVisible(visible);
    noeud.setManaged(visible);
  }

  private void chargerStatistiques() {
    // The permissions are captured once, before the thread starts. The worker uses these booleans
    // and never queries Session itself.
    final boolean rdv = Session.hasPerm("rdv_perm");
    final boolean benefice = Session.hasPerm("benefices_perm");
    new Thread(new Runnable() {
      public void run() {
        if (rdv) chargerRendezVous();
        // The benefit string from FXMLAccueilEtabController.beneficeTotal() is computed on the
        // worker thread and shown exactly as returned.
        if (benefice) majStat(lblStatBenefice, FXMLAccueilEtabController.beneficeTotal());
      }
    }).start();
  }

  // Compte des rendez-vous par statut, dans data ou à la racine.
  private void chargerRendezVous() {
    // stats stays null on a null body, a non-200 status or any exception. compte then shows "—"
    // for all four statuses.
    JSONObject stats = null;
    try {
      JSONObject body = NetworkApi.httpGet(ExternalRoute.rendezVousStats);
      if (body != null && body.optInt("http_status") == 200) {
        // The counts may be wrapped in a "data" object or sit at the root. For example,
        // {"http_status":200,"data":{"en_attente":3}} shows "3" for en_attente.
        stats = body.optJSONObject("data") != null ? body.getJSONObject("data") : body;
      }
    } catch (Exception ignored) {
    }
    majStat(lblStatEnAttente, compte(stats, "en_attente"));
    majStat(lblStatConfirmes, compte(stats, "confirme"));
    majStat(lblStatTermines, compte(stats, "termine"));
    majStat(lblStatAnnules, compte(stats, "annule"));
  }

  /**
   * A missing key gives "—". A key present with a non-numeric value gives "0", because optInt
   * falls back to 0.
   */
  private static String compte(JSONObject stats, String statut) {
    if (stats == null || !stats.has(statut)) return "—";
    return String.valueOf(stats.optInt(statut));
  }

  /**
   * The worker thread must not touch JavaFX nodes, so each update is queued with
   * Platform.runLater.
   */
  private void majStat(final Label label, final String valeur) {
    Platform.runLater(new Runnable() {
      public void run() {
        label.setText(valeur);
      }
    });
  }

  /**
   * Each key here matches the I18n key of the button's label. naviguerParCle finds the target page
   * by that key.
   */
  @FXML
  private void allerRendezVous() {
    FXMLInitialController.instance.naviguerParCle("menu.rendezVous");
  }

  @FXML
  private void allerFileAttente() {
    FXMLInitialController.instance.naviguerParCle("menu.fileAttente");
  }

  @FXML
  private void allerConsultations() {
    FXMLInitialController.instance.naviguerParCle("menu.consultations");
  }

  @FXML
  private void allerPatients() {
    FXMLInitialController.instance.naviguerParCle("menu.mesPatients");
  }

  @FXML
  private void allerDepenses() {
    FXMLInitialController.instance.naviguerParCle("menu.depenses");
  }
}
