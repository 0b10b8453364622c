/*
 * Seeds consultations and expenses for the logged-in doctor and checks the profit screen's figures
 * for today, for all time and for a chosen period. The rows are added before login, so the screen
 * shows them from its first display. Two consultations are decoys, one unpaid and one of doctor
 * 77, and neither counts in any figure.
 */
package alriren.medecin;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.stub.ServeurStub;

import java.time.LocalDate;

import javafx.scene.control.DatePicker;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bénéfices du médecin : consultations payées moins dépenses, aujourd'hui et sur une période choisie. */
class BeneficesTest {

    private static final LocalDate AUJOURDHUI = LocalDate.now();

    /**
     * Builds a consultation owned by "medecin:" plus the doctor id; date_paiement holds the date
     * only when paye is true and JSON null otherwise.
     */
    private static void consultation(int id, int medecin, LocalDate date, double prix, boolean paye) {
        ServeurStub.table("consultations").add(new JSONObject().put("id", id).put("proprietaire", "medecin:" + medecin)
                .put("medecin_id", medecin).put("patient_id", 11).put("patient_concerne_type", "patient")
                .put("date", date.toString()).put("heure", "10:00").put("prix", prix).put("paye", paye)
                .put("date_paiement", paye ? date.toString() : JSONObject.NULL));
    }

    private static void depense(int id, LocalDate date, double montant) {
        ServeurStub.table("depenses").add(new JSONObject().put("id", id).put("proprietaire", "medecin:1")
                .put("date", date.toString()).put("montant", montant));
    }

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        fx(() -> {
            // Worked figures: today's profit is 3000 paid minus 800 spent, giving 2200; the total
            // adds the 40-day-old rows, 3000 + 1500 − 800 − 200 = 3500; rows 9203 and 9204 count
            // nowhere.
            consultation(9201, 1, AUJOURDHUI, 3000, true);
            consultation(9202, 1, AUJOURDHUI.minusDays(40), 1500, true);
            consultation(9203, 1, AUJOURDHUI, 5000, false);
            consultation(9204, 77, AUJOURDHUI, 9000, true);
            depense(9301, AUJOURDHUI, 800);
            depense(9302, AUJOURDHUI.minusDays(40), 200);
        });
        connecterMedecin();
        naviguer("menu.benefices");
    }


    @Test
    void beneficeDuJourEtDUnePeriodeChoisie() {
        attendre(() -> "2200 DZD".equals(texte("#lblBenAujourdhui")));
        assertEquals("3000 DZD", texte("#lblRevAujourdhui"));
        assertEquals("800 DZD", texte("#lblDepAujourdhui"));
        assertEquals("3500 DZD", texte("#lblBeneficeTotal"));

        DatePicker du = noeud("#dateDu"), au = noeud("#dateAu");
        // The window from 45 to 35 days ago holds only the 40-day-old rows, so its revenue is 1500
        // and its profit 1500 − 200 = 1300.
        fx(() -> { du.setValue(AUJOURDHUI.minusDays(45)); au.setValue(AUJOURDHUI.minusDays(35)); });
        cliquer("#btnAppliquer");
        VBox perso = noeud("#cartePerso");
        attendre(perso::isVisible);
        attendre(() -> "1300 DZD".equals(texte("#lblBenPerso")));
        assertEquals("1500 DZD", texte("#lblRevPerso"));
    }
}
