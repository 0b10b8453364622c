/*
 * Follows the one-time-code flow for reaching a patient account. An empty search is refused, and a
 * phone search finds the patient, not yet authorized. A wrong code is refused and the right code
 * accepted. The patient must then be listed under Mes patients. The code is read from the
 * codes_otp table in the store, so the test does not depend on how it is generated.
 */
package alriren.medecin;

import static alriren.TestApp.*;
import static alriren.medecin.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModelePatient;
import alriren.stub.ServeurStub;

import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Trouver patient : recherche, code OTP refusé puis accepté, le patient arrive dans Mes patients. */
class TrouverPatientTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
        naviguer("menu.trouverPatient");
    }


    @Test
    void patientTrouveMauvaisCodeRefuseBonCodeLAutorise() {
        cliquer("#btnRechercher");
        assertEquals(I18n.t("trouverPatient.saisieVide"), alerte());

        saisir("#champRecherche", "0661000013");
        cliquer("#btnRechercher");
        attendre(() -> "Saidi Yacine".equals(texte("#lblNom")));
        assertEquals(I18n.t("trouverPatient.nonAutorise"), texte("#lblStatut"));

        cliquer("#btnDemanderCode");
        HBox boxCode = noeud("#boxCode");
        attendre(boxCode::isVisible);
        String code = fx(() -> ServeurStub.table("codes_otp").get(0).getString("code"));

        // Picks a code certain to differ from the real one: "111111" when the real code is
        // "000000", "000000" otherwise.
        saisir("#champCode", code.equals("000000") ? "111111" : "000000");
        cliquer("#btnVerifier");
        assertEquals("Code incorrect.", alerte());
        // A wrong code must create no authorization row.
        assertTrue(fx(() -> ServeurStub.table("autorisations").isEmpty()));

        saisir("#champCode", code);
        cliquer("#btnVerifier");
        attendre(() -> I18n.t("trouverPatient.autorise").equals(texte("#lblStatut")));
        assertEquals(I18n.t("trouverPatient.codeValide"), texte("#lblMessage"));
        assertEquals(1, fx(() -> ServeurStub.table("autorisations").size()));

        naviguer("menu.mesPatients");
        TabPane onglets = noeud("#onglets");
        // Selects the second tab before reading #tablePatients, which must then show three rows,
        // the patient just authorized among them.
        fx(() -> onglets.getSelectionModel().select(1));
        TableView<ModelePatient> table = noeud("#tablePatients");
        attendre(() -> table.getItems().stream().anyMatch(p -> "Saidi Yacine".equals(p.getNomComplet())));
        assertEquals(3, nbLignes("#tablePatients"));
    }
}
