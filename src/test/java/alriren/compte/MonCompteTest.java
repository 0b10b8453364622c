/*
 * Tests the doctor's account page: a profile edit refused when the password confirmation differs
 * and accepted when it matches, then a supporting document added and deleted. Stub rows are held
 * as JSONObjects and lists fetched once, and the assertions rely on them reflecting later writes.
 * Because the system file chooser cannot be driven, choisirFichier writes a data URI into the
 * state held by the choose-file button's handler before OK is pressed.
 */
package alriren.compte;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.stub.ServeurStub;

import java.lang.reflect.Field;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mon compte : profil modifié (mot de passe compris), document justificatif ajouté puis supprimé. */
class MonCompteTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
        naviguer("menu.monCompte");
    }

    /** Champs du formulaire au premier plan, dans l'ordre de la grille (libellés exclus). */
    private static List<Node> champs() {
        GridPane grille = (GridPane) dialogue().getContent();
        // filtered gives a FilteredList view over the grid's children without the labels, so
        // indices count only input nodes.
        return fx(() -> grille.getChildren().filtered(n -> !(n instanceof Label)));
    }

    private static void remplirProfil(String telephone, String mdp, String confirmation) {
        cliquer("#btnModifier");
        List<Node> c = champs();
        // Input indices 3, 4 and 5 are the phone, the new password and its confirmation.
        fx(() -> {
            ((TextField) c.get(3)).setText(telephone);
            ((TextField) c.get(4)).setText(mdp);
            ((TextField) c.get(5)).setText(confirmation);
        });
        repondre(ButtonType.OK);
    }

    private static boolean grilleContient(String valeur) {
        GridPane grille = noeud("#grilleInfos");
        return fx(() -> grille.getChildren().stream().anyMatch(n -> valeur.equals(((Label) n).getText())));
    }

    @Test
    void profilModifieEtConfirmationDuMotDePasseVerifiee() {
        // Waits until the info grid shows the account, so the page has loaded before editing
        // starts.
        attendre(() -> grilleContient("Benali"));
        remplirProfil("0770999888", "nouveau1", "autre");
        assertEquals(I18n.t("monCompte.motDePasseNonIdentique"), alerte());
        JSONObject compte = ServeurStub.trouver("comptes", 1);
        // The refused edit leaves the stored password unchanged.
        assertEquals("medecin123", compte.getString("password"));

        remplirProfil("0770999888", "nouveau1", "nouveau1");
        assertEquals(I18n.t("monCompte.profilMaj"), alerte());
        assertEquals("nouveau1", compte.getString("password"));
        assertEquals("0770999888", compte.getString("telephone"));
        // Fields that were not edited keep their stored values.
        assertEquals("Benali", compte.getString("nom"));
        attendre(() -> grilleContient("0770999888"));
    }

    @Test
    void documentAjoutePuisSupprime() throws Exception {
        TableView<?> table = noeud("#tableDocuments");
        cliquer("#btnAjouterDoc");
        List<Node> c = champs();
        fx(() -> ((TextField) c.get(0)).setText("Diplôme de médecine"));
        choisirFichier((Button) fx(() -> ((HBox) c.get(1)).getChildren().get(0)), "data:text/plain;base64,RGlwbG9tZQ==");
        repondre(ButtonType.OK);
        assertEquals(I18n.t("monCompte.docAjoute"), alerte());

        List<JSONObject> docs = ServeurStub.table("documents_justificatifs");
        assertEquals(1, docs.size());
        assertEquals("Diplôme de médecine", docs.get(0).getString("designation"));
        // The stored fichier is a URL on the stub server under /fichiers/, not the data URI
        // itself.
        assertTrue(docs.get(0).getString("fichier").startsWith(ServeurStub.adresse() + "/fichiers/"));
        attendre(() -> table.getItems().size() == 1);

        // The delete button is rendered with the row, so the test waits for it before the lookup.
        attendre(() -> table.lookup(".btn-table-danger") != null);
        cliquer((Button) fx(() -> table.lookup(".btn-table-danger")));
        repondre(ButtonType.YES);
        attendre(() -> table.getItems().isEmpty());
        // docs is the list read earlier, so it becomes empty once the document is deleted.
        assertTrue(docs.isEmpty());
    }

    /**
     * Le sélecteur de fichiers du système ne se pilote pas : on pose dans le
     * formulaire le contenu que le bouton « Choisir un fichier » aurait lu.
     */
    private static void choisirFichier(Button bouton, String dataUri) throws Exception {
        Object action = fx(bouton::getOnAction);
        // Writes dataUri into slot 0 of every String[] field declared on the handler object and
        // leaves other fields alone.
        for (Field f : action.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(action) instanceof String[]) ((String[]) f.get(action))[0] = dataUri;
        }
    }
}
