/*
 * Tests language switching in the main window: it switches the doctor's screens to Arabic and
 * checks the menu text, the logout button and right-to-left orientation. It then restarts with the
 * saved session, checks that Arabic comes back, and switches to French again.
 */
package alriren;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.DBConnectionSQLite;
import alriren.Helpers.I18n;

import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Changement de langue dans la fenêtre principale, gardé d'un démarrage à l'autre. */
class LangueTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
    }


    /**
     * The combo holds upper-case codes such as "AR" and "FR", while the saved session stores the
     * lower-case code.
     */
    @SuppressWarnings("unchecked")
    private static void choisirLangue(String code) {
        ComboBox<String> combo = noeud("#comboLangue");
        choisir(combo, code);   // l'action de la liste recharge la fenêtre principale
    }

    /**
     * Reads the effective orientation of the root node, which the test expects to follow the
     * chosen language.
     */
    private static NodeOrientation orientation() {
        Node racine = noeud("#racine");
        return fx(racine::getEffectiveNodeOrientation);
    }

    @Test
    void arabeGardeAuRedemarrageEtRetourAuFrancais() {
        connecterMedecin();
        assertTrue(menu().startsWith("Tableau de bord|Portfolio|"));

        choisirLangue("AR");
        assertTrue(menu().startsWith("لوحة القيادة|الملف المهني|"), menu());
        assertTrue(menu().contains("|حسابي|"));
        assertEquals("تسجيل الخروج", fx(() -> ((Button) noeud("#btnDeconnexion")).getText()));
        assertEquals(NodeOrientation.RIGHT_TO_LEFT, orientation());

        // Nouveau démarrage : la session sauvegardée évite la connexion, la langue vient de la base.
        fx(() -> I18n.setLangue("fr"));
        lancerProgramme();
        // Index 2 of the saved session array holds the language code.
        assertEquals("ar", DBConnectionSQLite.chargerSession()[2]);
        assertTrue(menu().startsWith("لوحة القيادة|الملف المهني|"), menu());
        assertEquals("AR", fx(() -> ((ComboBox<?>) noeud("#comboLangue")).getValue()));
        assertEquals(NodeOrientation.RIGHT_TO_LEFT, orientation());

        choisirLangue("FR");
        assertTrue(menu().startsWith("Tableau de bord|Portfolio|"), menu());
        assertEquals("Déconnexion", fx(() -> ((Button) noeud("#btnDeconnexion")).getText()));
        assertEquals(NodeOrientation.LEFT_TO_RIGHT, orientation());
    }
}
