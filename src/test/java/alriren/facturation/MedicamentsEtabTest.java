/*
 * Exercises the establishment's medicine list: a medicine is added through the dialog, edited,
 * filtered by search and deleted, and a price that is not a number is refused. Each test starts
 * the app, signs in as the establishment and opens the medicines screen. Assertions check both the
 * table rows and the stored rows.
 */
package alriren.facturation;

import static alriren.TestApp.*;
import static alriren.facturation.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModeleMedicamentEtab;

import javafx.scene.control.ButtonType;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Médicaments de l'établissement : ajout, modification, suppression, prix refusé. */
class MedicamentsEtabTest {

    @BeforeEach
    void ouvrir() throws Exception {
        demarrer();
        connecterEtablissement();
        naviguer("menuEtab.medicaments");
    }

    @Test
    void medicamentAjouteModifieSupprime() {
        cliquer("#btnAjouter");
        // Dialog fields in order: code, name, dosage, form, price.
        remplirDialogue("DZ-9001", "Doliprane", "1 g", "Comprimé", "250");
        attendre(() -> lignes("#tableMedicaments").size() == 1);
        JSONObject m = stock("medicaments").get(0);
        assertEquals("Doliprane", m.getString("designation"));
        assertEquals(250, m.getDouble("prix"));

        cliquer(bouton("#tableMedicaments", (ModeleMedicamentEtab x) -> x.getDesignation().equals("Doliprane"),
                I18n.t("commun.modifier")));
        remplirDialogue("DZ-9001", "Doliprane forte", "1 g", "Sachet", "300.5");
        attendre(() -> lignes("#tableMedicaments").stream()
                .anyMatch(x -> ((ModeleMedicamentEtab) x).getDesignation().equals("Doliprane forte")));
        // m was read before the edit, so these checks hold only if the edit changes that same
        // stored object in place.
        assertEquals(300.5, m.getDouble("prix"));
        attendreLigne("#tableMedicaments", 0, "300.5 DZD");
        assertEquals("Sachet", m.getString("forme"));

        // La recherche ne garde que ce qui correspond ; le catalogue national n'est pas celui de l'établissement.
        saisir("#champRecherche", "parac");
        cliquer("#btnRechercher");
        attendre(() -> lignes("#tableMedicaments").isEmpty());
        saisir("#champRecherche", "forte");
        cliquer("#btnRechercher");
        attendre(() -> lignes("#tableMedicaments").size() == 1);

        // After the "forte" search one row remains, so a predicate that accepts any row picks it.
        cliquer(bouton("#tableMedicaments", (ModeleMedicamentEtab x) -> true, I18n.t("commun.supprimer")));
        // Deletion asks for confirmation, and YES confirms it.
        repondre(ButtonType.YES);
        attendre(() -> lignes("#tableMedicaments").isEmpty());
        assertTrue(stock("medicaments").isEmpty());
    }

    @Test
    void prixNonNumeriqueRefuse() {
        cliquer("#btnAjouter");
        // "douze" cannot be read as a price, so an alert is expected and nothing may be stored.
        remplirDialogue("DZ-9002", "Aspirine", "500 mg", "Comprimé", "douze");
        assertEquals(I18n.t("medicamentsEtab.saisieInvalide"), alerte());
        assertTrue(stock("medicaments").isEmpty());
    }
}
