/*
 * Drives the establishment's type screens end to end through the UI and checks the rows that reach
 * the backing store after each action. Each test starts the application and logs in as an
 * establishment. The operation-type test then adds, edits and deletes one row. The service-type
 * test adds two rows and narrows them with a search.
 */
package alriren.facturation;

import static alriren.TestApp.*;
import static alriren.facturation.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModeleTypeOperation;
import alriren.Models.ModeleTypePrestation;

import javafx.scene.control.ButtonType;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Types d'opérations et types de prestations de l'établissement. */
class TypesEtabTest {

    @BeforeEach
    void ouvrir() throws Exception {
        demarrer();
        connecterEtablissement();
    }

    @Test
    void typeOperationAjouteModifieSupprime() {
        naviguer("menuEtab.typesOperations");
        cliquer("#btnAjouter");
        remplirDialogue("Appendicectomie", "45000", "60");
        attendre(() -> lignes("#tableTypes").size() == 1);
        // t is the stored row read right after creation; the assertions after the edit read t
        // again, so they expect the edit to change this same object in place.
        JSONObject t = stock("types_operations").get(0);
        assertEquals(45000, t.getDouble("tarif"));
        assertEquals(60, t.getInt("duree_estimee"));

        // The predicate accepts any row, which targets the only row present.
        cliquer(bouton("#tableTypes", (ModeleTypeOperation x) -> true, I18n.t("commun.modifier")));
        remplirDialogue("Appendicectomie cœlioscopique", "52000", "90");
        attendre(() -> ((ModeleTypeOperation) lignes("#tableTypes").get(0)).getTarif() == 52000);
        attendreLigne("#tableTypes", 0, "52000 DZD");
        assertEquals("Appendicectomie cœlioscopique", t.getString("designation"));
        assertEquals(90, t.getInt("duree_estimee"));

        cliquer(bouton("#tableTypes", (ModeleTypeOperation x) -> true, I18n.t("commun.supprimer")));
        repondre(ButtonType.YES);
        attendre(() -> lignes("#tableTypes").isEmpty());
        assertTrue(stock("types_operations").isEmpty());
    }

    @Test
    void typePrestationAjouteEtCherche() {
        naviguer("menuEtab.typesPrestations");
        // Each pass waits for its row to show before the loop clicks add again, so the second
        // dialog opens only after the first save appears.
        for (String[] v : new String[][]{{"Pansement", "800"}, {"Injection", "500"}}) {
            cliquer("#btnAjouter");
            remplirDialogue(v);
            attendre(() -> lignes("#tableTypes").stream().anyMatch(x -> ((ModeleTypePrestation) x).getDesignation().equals(v[0])));
        }
        assertEquals(2, stock("types_prestations").size());
        // The lowercase fragment must match one designation that starts with a capital, so the
        // search is expected to ignore case and leave only the 800 row.
        saisir("#champRecherche", "pans");
        cliquer("#btnRechercher");
        attendre(() -> lignes("#tableTypes").size() == 1);
        assertEquals(800, ((ModeleTypePrestation) lignes("#tableTypes").get(0)).getPrix());
    }
}
