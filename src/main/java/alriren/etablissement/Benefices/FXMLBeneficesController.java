/*
 * Shows the establishment's profit figures: overall totals, three fixed period cards and a
 * custom-period card. initialize sets every caption from I18n and then starts an unfiltered load,
 * and the date buttons start filtered or unfiltered reloads. charger fetches the report on a
 * background thread and hands the JSON to remplir on the JavaFX thread. remplir fills the totals
 * and each card from the same paiements and depenses objects, and shows the custom card only when
 * the load was made with both dates.
 */
package alriren.etablissement.Benefices;

import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.Session;
import alriren.Routage.ExternalRoute;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * Bénéfices de l'établissement — totaux, 3 cartes de période fixes (aujourd'hui,
 * semaine, mois) et une carte « période » personnalisée choisie par dates.
 */
public class FXMLBeneficesController implements Initializable {

    @FXML private Label lblSousTitre;
    @FXML private Label lblBeneficeTotal;
    @FXML private Label lblRevenusTotal;
    @FXML private Label lblDepensesTotal;
    @FXML private Label lblLibBenefice;
    @FXML private Label lblLibRevenus;
    @FXML private Label lblLibDepenses;
    @FXML private Label lblDu;
    @FXML private Label lblAu;
    @FXML private DatePicker dateDu;
    @FXML private DatePicker dateAu;
    @FXML private Button btnAppliquer;
    @FXML private Button btnReinitialiser;

    @FXML private VBox cartePerso;
    @FXML private Label lblTitreAujourdhui, lblTitreSemaine, lblTitreMois, lblTitrePerso;
    @FXML private Label lblRevAujourdhui, lblDepAujourdhui, lblBenAujourdhui;
    @FXML private Label lblRevSemaine, lblDepSemaine, lblBenSemaine;
    @FXML private Label lblRevMois, lblDepMois, lblBenMois;
    @FXML private Label lblRevPerso, lblDepPerso, lblBenPerso;
    @FXML private Label lblLibRevAujourdhui, lblLibDepAujourdhui, lblLibBenAujourdhui;
    @FXML private Label lblLibRevSemaine, lblLibDepSemaine, lblLibBenSemaine;
    @FXML private Label lblLibRevMois, lblLibDepMois, lblLibBenMois;
    @FXML private Label lblLibRevPerso, lblLibDepPerso, lblLibBenPerso;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblSousTitre.setText(I18n.t("benefices.sousTitre"));
        lblLibBenefice.setText(I18n.t("benefices.beneficeTotal"));
        lblLibRevenus.setText(I18n.t("benefices.revenusTotal"));
        lblLibDepenses.setText(I18n.t("benefices.depensesTotal"));
        lblDu.setText(I18n.t("benefices.du"));
        lblAu.setText(I18n.t("benefices.au"));
        btnAppliquer.setText(I18n.t("benefices.appliquer"));
        btnReinitialiser.setText(I18n.t("benefices.reinitialiser"));

        lblTitreAujourdhui.setText(I18n.t("benefices.aujourdhui"));
        lblTitreSemaine.setText(I18n.t("benefices.semaine"));
        lblTitreMois.setText(I18n.t("benefices.mois"));
        lblTitrePerso.setText(I18n.t("benefices.periode"));
        String lRev = I18n.t("benefices.revenus");
        String lDep = I18n.t("benefices.depenses");
        String lBen = I18n.t("benefices.benefice");
        for (Label l : new Label[]{lblLibRevAujourdhui, lblLibRevSemaine, lblLibRevMois, lblLibRevPerso}) l.setText(lRev);
        for (Label l : new Label[]{lblLibDepAujourdhui, lblLibDepSemaine, lblLibDepMois, lblLibDepPerso}) l.setText(lDep);
        for (Label l : new Label[]{lblLibBenAujourdhui, lblLibBenSemaine, lblLibBenMois, lblLibBenPerso}) l.setText(lBen);

        // Null dates request the unfiltered report, which also keeps the custom-period card
        // hidden.
        charger(null, null);
    }

    @FXML
    private void appliquer() {
        LocalDate du = dateDu.getValue();
        LocalDate au = dateAu.getValue();
        // Both dates are required; with either one missing nothing is fetched and the current
        // figures stay on screen.
        if (du == null || au == null) {
            Ui.erreur(I18n.t("benefices.datesInvalides"));
            return;
        }
        // LocalDate.toString yields the ISO year-month-day form, which goes straight into the
        // query string.
        charger(du.toString(), au.toString());
    }

    @FXML
    private void reinitialiser() {
        // Clearing the pickers keeps them in line with the unfiltered reload that follows, which
        // hides the custom card again.
        dateDu.setValue(null);
        dateAu.setValue(null);
        charger(null, null);
    }

    /** du et au à null pour la vue globale (sans période personnalisée). */
    private void charger(final String du, final String au) {
        // The flag is computed before the thread starts and decides both the query string and
        // whether remplir shows the custom card.
        final boolean personalisee = du != null && au != null;
        new Thread(() -> {
            try {
                // Establishment sessions use the establishment endpoint; any other session uses
                // the route from ExternalRoute.
                String ext = Session.estEtablissement() ? "/api/v1/etablissement/benefices" : ExternalRoute.benefices;
                if (personalisee) ext += "?date_debut=" + du + "&date_fin=" + au;
                JSONObject r = NetworkApi.httpGet(ext);
                // A null response ends the load without a message, leaving the previous figures
                // displayed.
                if (r == null) return;
                // Only status 200 counts as success; any other status shows the server's message,
                // or a generic server error when it has none.
                if (r.optInt("http_status") != 200) {
                    String message = r.optString("message", I18n.t("commun.erreurServeur"));
                    javafx.application.Platform.runLater(() -> Ui.erreur(message));
                    return;
                }
                // Figures are read from the data object when the response wraps them, otherwise
                // from the response itself.
                final JSONObject data = r.optJSONObject("data") != null ? r.optJSONObject("data") : r;
                // Label updates must run on the JavaFX thread, hence runLater here and in both
                // error paths.
                javafx.application.Platform.runLater(() -> remplir(data, personalisee));
            } catch (Exception e) {
                javafx.application.Platform.runLater(
                        () -> Ui.erreur(I18n.t("commun.erreurReseau")));
            }
        }).start();
    }

    private void remplir(JSONObject data, boolean avecPerso) {
        JSONObject dep = data.optJSONObject("depenses");
        JSONObject pai = data.optJSONObject("paiements");

        // The overall profit comes from the server's benefice_total, while each card's profit is
        // computed locally in remplirPeriode.
        double ben = data.optDouble("benefice_total", 0);
        lblBeneficeTotal.setText(montant(ben));
        // A missing paiements or depenses object, or a missing total, displays as 0 DZD.
        lblRevenusTotal.setText(montant(pai != null ? pai.optDouble("total", 0) : 0));
        lblDepensesTotal.setText(montant(dep != null ? dep.optDouble("total", 0) : 0));

        // cartes de période fixes
        remplirPeriode("aujourdhui", pai, dep, lblRevAujourdhui, lblDepAujourdhui, lblBenAujourdhui);
        remplirPeriode("semaine", pai, dep, lblRevSemaine, lblDepSemaine, lblBenSemaine);
        remplirPeriode("mois", pai, dep, lblRevMois, lblDepMois, lblBenMois);

        // carte « période » personnalisée : visible seulement avec un filtre de dates
        cartePerso.setVisible(avecPerso);
        // setManaged(false) also takes the hidden card out of layout, so it leaves no empty gap.
        cartePerso.setManaged(avecPerso);
        if (avecPerso) remplirPeriode("periode_personnalisee", pai, dep,
                lblRevPerso, lblDepPerso, lblBenPerso);
    }

    private void remplirPeriode(String cle, JSONObject pai, JSONObject dep,
            Label lblRev, Label lblDep, Label lblBen) {
        // Each card reads the same key from both objects: paiements.semaine 5000 and
        // depenses.semaine 1200 give 5000 DZD, 1200 DZD and a profit of 3800 DZD. Missing keys
        // count as 0.
        double revenus = pai != null ? pai.optDouble(cle, 0) : 0;
        double depenses = dep != null ? dep.optDouble(cle, 0) : 0;
        lblRev.setText(montant(revenus));
        lblDep.setText(montant(depenses));
        lblBen.setText(montant(revenus - depenses));
    }

    private static String montant(double v) {
        // Whole values drop the decimal part, so 1500.0 prints as 1500 DZD, while 12.5 keeps its
        // fraction as 12.5 DZD.
        String s = (v == Math.floor(v)) ? String.valueOf((long) v) : String.valueOf(v);
        return s + " DZD";
    }
}
