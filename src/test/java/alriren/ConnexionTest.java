/*
 * Checks login through the real login view for both spaces, using the TestApp helpers against
 * ServeurStub, which each test restarts along with the program in demarrer. Each test then reads
 * back the user label, the menu entries, any alert and the locally saved session.
 */
package alriren;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.DBConnectionSQLite;
import alriren.Helpers.I18n;
import alriren.Models.Session;

import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Connexion aux deux espaces, erreurs de saisie, session gardée et déconnexion. */
class ConnexionTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
    }


    @Test
    void medecinVoitSonMenuEtSonNom() {
        connecterMedecin();
        // Once the main window is up, the label shows the seeded doctor account's full name.
        assertEquals("Benali Amine", fx(() -> ((Label) noeud("#lblUtilisateur")).getText()));
        // The menu differs by space: the doctor sees the portfolio entry but not the blocks entry,
        // and the establishment sees the reverse.
        assertTrue(menu().contains(I18n.t("menu.portfolio")));
        assertFalse(menu().contains(I18n.t("menuEtab.blocs")));
    }

    @Test
    void etablissementVoitSonMenu() {
        connecterEtablissement();
        assertEquals("Clinique El Amel", fx(() -> ((Label) noeud("#lblUtilisateur")).getText()));
        assertTrue(menu().contains(I18n.t("menuEtab.blocs")));
        assertFalse(menu().contains(I18n.t("menu.portfolio")));
    }

    @Test
    void mauvaisMotDePasseOuChampVideDonneUnMessage() {
        // A wrong password gives a fixed French message rather than an I18n key, while an empty
        // field gives the login.champsRequis text.
        remplir(MEDECIN, "faux", Session.ESPACE_MEDECIN);
        assertEquals("Email ou mot de passe incorrect.", alerte());
        remplir(MEDECIN, "", Session.ESPACE_MEDECIN);
        assertEquals(I18n.t("login.champsRequis"), alerte());
        assertNotNull(noeud("#txtEmail"));
        // Failed attempts leave the login view open and save no session.
        assertNull(DBConnectionSQLite.chargerSession());
    }

    @Test
    void sessionGardeeAuDemarrageEtVideeALaDeconnexion() {
        connecterEtablissement();
        // Restarting with the saved session skips the login view and reopens the establishment's
        // main window.
        lancerProgramme();
        assertNotNull(fx(() -> AlrirenDesktop.stagePrincipal.getScene().lookup("#vBoxMenu")));
        assertTrue(Session.estEtablissement());
        cliquer("#btnDeconnexion");
        assertNotNull(noeud("#txtEmail"));
        assertNull(DBConnectionSQLite.chargerSession());
    }
}
