/*
 * Checks the doctor's medicine list. The rows already present before login show no action buttons,
 * while a medicine the doctor adds can be edited and deleted. personnel() reads the store for the
 * first row owned by "medecin:1" and gives null once that row is gone.
 */
package alriren.medecin;

import static alriren.TestApp.*;
import static alriren.medecin.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.stub.ServeurStub;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Médicaments : liste nationale non modifiable, médicament du médecin ajouté, modifié, supprimé. */
class MedicamentsTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
        naviguer("menu.medicaments");
    }

    private static JSONObject personnel() {
        return fx(() -> ServeurStub.table("medicaments").stream()
                .filter(m -> "medecin:1".equals(m.optString("proprietaire"))).findFirst().orElse(null));
    }

    @Test
    void medicamentAjouteModifieSupprimeLesNationauxNonModifiables() {
        // Five preloaded rows and zero visible action buttons mean none of them can be edited or
        // deleted.
        attendre(() -> nbLignes("#tableMedicaments") == 5);
        assertEquals(0, nbBoutons("#tableMedicaments"));

        cliquer("#btnAjouter");
        // The fields sit at grid indices 1, 3, 5 and 7, each after its label.
        ecrire(1, "P-001");
        ecrire(3, "Doliprane");
        ecrire(5, "1 g");
        ecrire(7, "Comprimé");
        repondre(ButtonType.OK);
        attendre(() -> nbLignes("#tableMedicaments") == 6);
        assertEquals("Doliprane", personnel().getString("designation"));
        assertEquals(1, personnel().getInt("medecin_id"));
        Label total = noeud("#lblTotal");
        assertEquals("6 " + I18n.t("medicaments.total"), fx(total::getText));

        // Only the personal row has buttons, so the first visible edit button found is its own.
        cliquer(bouton("#tableMedicaments", I18n.t("commun.modifier")));
        ecrire(5, "500 mg");
        repondre(ButtonType.OK);
        attendre(() -> "500 mg".equals(personnel().optString("dosage")));

        cliquer(bouton("#tableMedicaments", I18n.t("commun.supprimer")));
        repondre(ButtonType.YES);
        attendre(() -> personnel() == null);
        // Back to five rows on screen and in the store, so the deletion removed only the personal
        // row.
        attendre(() -> nbLignes("#tableMedicaments") == 5);
        assertEquals(5, fx(() -> ServeurStub.table("medicaments").size()));
    }
}
