/*
 * Checks the doctor's dashboard counters and benefit against ServeurStub rows seeded before login,
 * then follows the dashboard's link to the expenses page.
 */
package alriren.compte;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.stub.ServeurStub;

import javafx.scene.control.Label;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tableau de bord du médecin : comptes des rendez-vous et bénéfice tirés du stand-in. */
class AccueilTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
    }

    private static String stat(String id) {
        Label label = noeud(id);
        // The label shows … until it is filled, so waiting for any other text means the counter
        // has loaded.
        attendre(() -> !"…".equals(label.getText()));
        return fx(label::getText);
    }

    private static long compte(String statut) {
        // Counts only medecin:1 rows, so the other doctor's appointment 99 is left out, as on the
        // dashboard.
        return ServeurStub.table("rendez_vous").stream()
                .filter(o -> "medecin:1".equals(o.optString("proprietaire")) && statut.equals(o.optString("statut"))).count();
    }

    @Test
    void tableauDeBordMontreLesComptesDesRendezVous() {
        ServeurStub.trouver("rendez_vous", 33).put("statut", "termine");
        ServeurStub.table("rendez_vous").add(new JSONObject().put("id", 99).put("proprietaire", "medecin:2")
                .put("statut", "confirme").put("date", ServeurStub.aujourdhui()));
        ServeurStub.table("consultations").add(new JSONObject().put("id", 98).put("proprietaire", "medecin:1")
                .put("medecin_id", 1).put("prix", 2000).put("paye", true).put("date", ServeurStub.aujourdhui()));
        connecterMedecin();

        assertEquals(String.valueOf(compte("en_attente")), stat("#lblStatEnAttente"));
        // The confirmed count is 1 despite the added confirmed row 99, which belongs to medecin:2;
        // the terminated count of 1 comes from appointment 33.
        assertEquals("1", stat("#lblStatConfirmes"));
        assertEquals("1", stat("#lblStatTermines"));
        assertEquals(String.valueOf(compte("annule")), stat("#lblStatAnnules"));
        // The benefit equals the paid consultation 98 of 2000.
        assertEquals("2000 DZD", stat("#lblStatBenefice"));

        cliquer("#btnAccesDepenses");
        assertNotNull(noeud("#tableDepenses"));
    }
}
