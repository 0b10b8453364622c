/*
 * Fills the doctor's portfolio, saves it and checks the stored row, then leaves and reopens the
 * page to check that every field loads back. Years are stored as an int, the formations text
 * becomes an array with one entry per line, and ticked language boxes become codes in langues.
 */
package alriren.compte;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.stub.ServeurStub;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Portfolio du médecin : enregistré puis montré de nouveau. */
class PortfolioTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
    }


    @Test
    void portfolioEnregistrePuisMontreDeNouveau() {
        naviguer("menu.portfolio");
        Label specialite = noeud("#lblSpecialite");
        // Waits for the speciality label so typing starts after the page has loaded.
        attendre(() -> specialite.getText() != null && specialite.getText().contains("Médecine générale"));
        saisir("#champDescription", "Médecin généraliste à Alger.");
        saisir("#champExperience", "12");
        saisir("#champSiteWeb", "https://benali.dz");
        saisir("#champFormations", "Doctorat, Alger 2010\nDU Diabétologie");
        CheckBox arabe = noeud("#langueAr");
        fx(() -> arabe.setSelected(true));
        cliquer("#btnEnregistrer");
        assertEquals(I18n.t("portfolio.enregistre"), alerte());

        JSONObject p = ServeurStub.table("portfolios").get(0);
        assertEquals("medecin:1", p.getString("proprietaire"));
        assertEquals(12, p.getInt("annees_experience"));
        assertEquals("DU Diabétologie", p.getJSONArray("formations").getString(1));
        assertEquals("ar", p.getJSONArray("langues").getString(0));

        // Leaving for another page and coming back makes the portfolio page load again from the
        // stub.
        naviguer("menu.monCompte");
        naviguer("menu.portfolio");
        attendre(() -> "12".equals(texte("#champExperience")));
        assertEquals("Médecin généraliste à Alger.", texte("#champDescription"));
        assertEquals("Doctorat, Alger 2010\nDU Diabétologie", texte("#champFormations"));
        assertTrue(fx(() -> ((CheckBox) noeud("#langueAr")).isSelected()));
        // The English box was never ticked and must stay unticked after the reload.
        assertFalse(fx(() -> ((CheckBox) noeud("#langueEn")).isSelected()));
    }
}
