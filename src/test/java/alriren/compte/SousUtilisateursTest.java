/*
 * Adds sub-users of a doctor through the form, then logs in as one of them. The form is submitted
 * first with an empty name and then without permissions, each refused with its own alert, before a
 * valid submission with permission boxes 2 and 7. The test then checks the stored account and the
 * permission count column, and finally the sub-user's menu and dashboard.
 */
package alriren.compte;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.Session;
import alriren.stub.ServeurStub;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sous-utilisateurs : ajout avec permissions, saisies refusées, connexion du sous-utilisateur. */
class SousUtilisateursTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
        naviguer("menu.sousUtilisateurs");
    }

    /** Ouvre le formulaire d'ajout, le remplit (les permissions par leur rang) et le valide. */
    @SuppressWarnings("unchecked")
    private static void ajouter(String nom, int... permissions) {
        cliquer("#btnAjouter");
        // The dialog content is an HBox: child 0 holds the identity grid and child 1 a VBox of
        // permission checkboxes, addressed by their rank among the checkboxes.
        HBox contenu = (HBox) dialogue().getContent();
        fx(() -> {
            List<Node> champs = new ArrayList<>(((GridPane) contenu.getChildren().get(0)).getChildren()
                    .filtered(n -> !(n instanceof Label)));
            ((TextField) champs.get(0)).setText(nom);
            ((TextField) champs.get(1)).setText("Nadia");
            ((TextField) champs.get(2)).setText("nadia@cabinet.dz");
            ((TextField) champs.get(3)).setText("0550000001");
            ((TextField) champs.get(4)).setText("secret1");
            // Gender item 1 is stored as femme, as asserted below.
            ComboBox<String> genre = (ComboBox<String>) champs.get(5);
            genre.setValue(genre.getItems().get(1));
            List<Node> cases = ((VBox) contenu.getChildren().get(1)).getChildren().filtered(n -> n instanceof CheckBox);
            for (int i : permissions) ((CheckBox) cases.get(i)).setSelected(true);
        });
        repondre(ButtonType.OK);
    }


    @Test
    void sousUtilisateurAjouteSeConnecteEtNeVoitQueSesPermissions() {
        ajouter("", 2, 7);
        assertEquals(I18n.t("sousUtilisateurs.saisieInvalide"), alerte());
        ajouter("Kaci");
        assertEquals(I18n.t("sousUtilisateurs.aumoinsUne"), alerte());
        // Both refused forms leave the stub with its two seeded accounts.
        assertEquals(2, ServeurStub.table("comptes").size());

        ajouter("Kaci", 2, 7); // rendez-vous et dépenses
        TableView<?> table = noeud("#tableSousUtilisateurs");
        attendre(() -> table.getItems().size() == 1);
        // The new account follows the two seeded ones at index 2; it is owned by medecin:1 and
        // linked by medecin_id 1.
        JSONObject su = ServeurStub.table("comptes").get(2);
        assertEquals("medecin:1", su.getString("proprietaire"));
        assertEquals(1, su.getInt("medecin_id"));
        assertEquals("femme", su.getString("genre"));
        assertTrue(su.getBoolean("rdv_perm") && su.getBoolean("depenses_perm"));
        assertFalse(su.getBoolean("horaires_perm") || su.getBoolean("benefices_perm"));
        // Column 3 shows nbPermissions with {0} replaced by the number of granted permissions,
        // here 2.
        assertEquals(I18n.t("sousUtilisateurs.nbPermissions").replace("{0}", "2"),
                fx(() -> table.getColumns().get(3).getCellData(0)));

        cliquer("#btnDeconnexion");
        connecter("nadia@cabinet.dz", "secret1", Session.ESPACE_MEDECIN);
        // Logged in as the sub-user, the session is not a doctor's.
        assertFalse(Session.isMedecin());
        // The leading | and the separators compare the whole menu: exactly these five entries, in
        // this order.
        assertEquals("|" + I18n.t("menu.dashboard") + "|" + I18n.t("menu.rendezVous") + "|" + I18n.t("menu.fileAttente")
                + "|" + I18n.t("menu.depenses") + "|" + I18n.t("menu.monCompte") + "|", "|" + menu());
        assertFalse(fx(() -> ((Node) noeud("#carteBenefice")).isVisible()));
        Label enAttente = noeud("#lblStatEnAttente"); // les rendez-vous de son médecin
        // The 2 pending appointments of the parent doctor are counted for the sub-user.
        attendre(() -> "2".equals(enAttente.getText()));
    }
}
