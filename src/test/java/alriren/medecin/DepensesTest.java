/*
 * Exercises the doctor's expense screen: creating an expense type, adding expenses through the
 * form, the running total, and the refusal to delete a type in use. The form is filled by grid
 * index, with the fields at odd positions after their labels, so a change to the form's layout
 * moves these indices. A second test seeds twelve expenses straight into the store to check that
 * the total does not depend on the page shown.
 */
package alriren.medecin;

import static alriren.TestApp.*;
import static alriren.medecin.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModeleTypeDepense;
import alriren.stub.ServeurStub;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dépenses : un type puis des dépenses ajoutés, total de toutes les pages, montant invalide refusé, type utilisé gardé. */
class DepensesTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
        naviguer("menu.depenses");
    }

    /** Formulaire de dépense : type, montant, date. */
    private static void depense(String montant, String date) {
        cliquer("#btnAjouterDepense");
        // Selects the first entry of the type list; the first test creates exactly one type before
        // calling this.
        ComboBox<ModeleTypeDepense> type = champ(1);
        fx(() -> type.getSelectionModel().select(0));
        ecrire(3, montant);
        ecrire(5, date);
        repondre(ButtonType.OK);
    }

    @Test
    void typeEtDepensesAjoutesTotalDeLaPageMontantInvalideRefuse() {
        cliquer("#btnAjouterType");
        ecrire(1, "Loyer");
        repondre(ButtonType.OK);
        attendre(() -> nbLignes("#tableTypes") == 1);
        assertEquals("medecin:1", fx(() -> ServeurStub.table("types_depenses").get(0).getString("proprietaire")));

        // "abc" is not a number, so the save must be refused with an alert and no row may be
        // written.
        depense("abc", "");
        assertEquals(I18n.t("depenses.saisieInvalide"), alerte());
        assertTrue(fx(() -> ServeurStub.table("depenses").isEmpty()));

        // An empty date is accepted; the check on the first row below expects it stored as
        // ServeurStub.aujourdhui().
        depense("2500", "");
        attendre(() -> nbLignes("#tableDepenses") == 1);
        depense("1000.5", "2026-01-15");
        attendre(() -> nbLignes("#tableDepenses") == 2);
        JSONObject premiere = fx(() -> ServeurStub.table("depenses").get(0));
        assertEquals(ServeurStub.aujourdhui(), premiere.getString("date"));
        // The total sums both amounts: 2500 + 1000.5 = 3500.5.
        Label total = noeud("#lblTotalDepenses");
        assertEquals(I18n.t("depenses.total") + " : 3500.5 DZD", fx(total::getText));

        // The only type is used by both expenses, so its deletion must be refused and the type row
        // kept.
        cliquer(bouton("#tableTypes", I18n.t("commun.supprimer")));
        repondre(ButtonType.YES);
        assertTrue(alerte().contains("utilisé"));
        assertEquals(1, fx(() -> ServeurStub.table("types_depenses").size()));
    }

    @Test
    void totalDeToutesLesDepensesQuellesQueSoitLaPage() {
        fx(() -> {
            // Days cycle from 1 to 9, for example i = 11 gives 1 + 11 % 9 = 3, so the day stays
            // one digit and "2026-01-0" plus the day is a valid date; twelve rows of 100 make
            // 1200.
            for (int i = 0; i < 12; i++) ServeurStub.table("depenses").add(new JSONObject().put("id", 9400 + i)
                    .put("proprietaire", "medecin:1").put("date", "2026-01-0" + (1 + i % 9)).put("montant", 100));
        });
        // Opens the screen again now that the rows have been added after setup.
        naviguer("menu.depenses");
        attendre(() -> "1 / 2".equals(texte("#lblPageDepenses")));
        assertEquals(I18n.t("depenses.total") + " : 1200 DZD", texte("#lblTotalDepenses"));
        // The total must still read 1200 on page 2, so it covers every row and not only those
        // shown.
        cliquer("#btnSuivDepenses");
        attendre(() -> "2 / 2".equals(texte("#lblPageDepenses")));
        assertEquals(I18n.t("depenses.total") + " : 1200 DZD", texte("#lblTotalDepenses"));
    }
}
