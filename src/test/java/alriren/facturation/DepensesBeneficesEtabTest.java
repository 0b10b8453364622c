/*
 * Drives the establishment's expenses and profit screens after each test starts the app and signs
 * in as the establishment. One test adds an expense type and then an expense through dialogs, and
 * checks the table row, the total label and the stored amount. The other seeds operations,
 * prestations and expenses on both sides of a chosen period, then checks the period figures and
 * the overall profit. semer seeds the stored rows and stock reads them back; both go through the
 * establishment's own rows.
 */
package alriren.facturation;

import static alriren.TestApp.*;
import static alriren.facturation.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModeleDepense;

import java.time.LocalDate;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dépenses et bénéfices de l'établissement. */
class DepensesBeneficesEtabTest {

    @BeforeEach
    void ouvrir() throws Exception {
        demarrer();
        connecterEtablissement();
    }

    @Test
    void typeEtDepenseAjoutes() {
        naviguer("menuEtab.depenses");
        cliquer("#btnAjouterType");
        remplirDialogue("Loyer", "Loyer des locaux");
        // The expense dialog's combo is filled by taking its first item, so the type row must
        // exist before that dialog opens.
        attendre(() -> lignes("#tableTypes").size() == 1);

        cliquer("#btnAjouterDepense");
        GridPane grille = (GridPane) dialogue().getContent();
        fx(() -> {
            // Each combo in the expense grid gets its first item, which here is the only type,
            // Loyer.
            for (Node n : grille.getChildren()) if (n instanceof ComboBox) ((ComboBox<?>) n).getSelectionModel().selectFirst();
        });
        // Values go to the dialog's text fields in order: amount, an empty second field, then the
        // label; the date asserted below is still today's.
        remplirDialogue("30000", "", "Loyer de mars");
        attendre(() -> lignes("#tableDepenses").size() == 1);
        ModeleDepense d = (ModeleDepense) lignes("#tableDepenses").get(0);
        assertEquals("Loyer", d.getTypeDepenseDesignation());
        assertEquals(LocalDate.now().toString(), d.getDate());
        // The label joins the translated caption, the amount and the currency; with one 30000
        // expense the total reads 30000.
        assertEquals(I18n.t("depenses.total") + " : 30000 DZD", fx(() -> ((Label) noeud("#lblTotalDepenses")).getText()));
        JSONObject stocke = stock("depenses").get(0);
        assertEquals(30000, stocke.getDouble("montant"));
    }

    @Test
    void beneficeDeLaPeriodeChoisie() {
        // j is 40 days back; "dans" falls inside the window j-2..j+2 set below, and "avant", ten
        // days earlier, falls outside it.
        LocalDate j = LocalDate.now().minusDays(40);
        String dans = j.toString(), avant = j.minusDays(10).toString();
        // Dated before the window but paid inside it, this operation is counted in the expected
        // period revenue, so the period follows the payment date.
        semer("operations", new JSONObject().put("prix", 45000).put("paye", true).put("date", avant).put("date_paiement", dans));
        // Unpaid, so it is left out of every expected figure.
        semer("operations", new JSONObject().put("prix", 70000).put("paye", false).put("date", dans));
        semer("prestations", new JSONObject().put("prix_total", 2300).put("paye", true).put("date_paiement", dans));
        semer("prestations", new JSONObject().put("prix_total", 900).put("paye", true).put("date_paiement", avant));
        semer("depenses", new JSONObject().put("montant", 12000).put("date", dans));
        semer("depenses", new JSONObject().put("montant", 5000).put("date", avant));
        naviguer("menuEtab.benefices");
        DatePicker du = noeud("#dateDu"), au = noeud("#dateAu");
        fx(() -> { du.setValue(j.minusDays(2)); au.setValue(j.plusDays(2)); });
        cliquer("#btnAppliquer");
        attendre(() -> noeud("#cartePerso").isVisible());
        // Period revenue 45000 + 2300 = 47300, period expenses 12000, period profit 47300 - 12000
        // = 35300.
        assertEquals("47300 DZD", texte("#lblRevPerso"));
        assertEquals("12000 DZD", texte("#lblDepPerso"));
        assertEquals("35300 DZD", texte("#lblBenPerso"));
        // Overall profit takes every paid row whatever its date: 45000 + 2300 + 900 - 12000 - 5000
        // = 31200, with the unpaid 70000 still left out.
        assertEquals("31200 DZD", texte("#lblBeneficeTotal"));
    }

}
