/*
 * Takes one free patient through its whole life on the doctor's patient screen: a refused empty
 * save, creation with one history entry and one document, search, record view, edit and deletion.
 * The form is reached by index paths rather than ids. onglet opens a tab's inner pane, and enfant
 * follows child indices from there, so both break if the form's layout changes. A second free
 * patient is seeded before login and must survive the deletion. This shows that only the targeted
 * patient and its document are removed.
 */
package alriren.medecin;

import static alriren.TestApp.*;
import static alriren.medecin.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModeleDocument;
import alriren.Models.ModelePatientLibre;
import alriren.stub.ServeurStub;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mes patients : patient libre ajouté avec antécédent et document, cherché, dossier, modifié, supprimé. */
class MesPatientsTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        fx(() -> ServeurStub.table("patients_libres").add(new JSONObject().put("id", 9001)
                .put("proprietaire", "medecin:1").put("nom", "Amrani").put("prenom", "Omar").put("telephone", "0770000001")));
        connecterMedecin();
        naviguer("menu.mesPatients");
    }

    /** Contenu de l'onglet i du formulaire patient (TabPane sous le libellé d'erreur). */
    private static Pane onglet(DialogPane d, int i) {
        // The dialog content is a VBox with the error label at index 0 and the TabPane at index 1;
        // each tab holds a ScrollPane whose content is the pane returned.
        return fx(() -> (Pane) ((ScrollPane) ((TabPane) ((VBox) d.getContent()).getChildren().get(1))
                .getTabs().get(i).getContent()).getContent());
    }

    /** Nœud au bout du chemin d'indices d'enfants. */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T enfant(Node depart, int... chemin) {
        return fx(() -> {
            Node n = depart;
            // Each step casts the current node to Pane, so every node on the path except the last
            // must be a Pane, or a ClassCastException is thrown.
            for (int i : chemin) n = ((Pane) n).getChildrenUnmodifiable().get(i);
            return (T) n;
        });
    }

    private static void ecrireDans(Node champ, String texte) {
        fx(() -> ((TextInputControl) champ).setText(texte));
    }

    /** Pose le fichier de la ligne de document comme l'aurait fait le sélecteur de fichier du système. */
    private static void joindreFichier(Button btnFichier, String dataUri) {
        fx(() -> {
            // Reflection over the fields of the button's handler finds the captured object whose
            // class is named LigneDocumentLibre and writes its fichier field directly, so no file
            // chooser opens; if no field holds such an object, nothing is set.
            Object action = btnFichier.getOnAction();
            for (Field f : action.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object ligne = f.get(action);
                if (ligne != null && ligne.getClass().getSimpleName().equals("LigneDocumentLibre")) {
                    Field fichier = ligne.getClass().getDeclaredField("fichier");
                    fichier.setAccessible(true);
                    fichier.set(ligne, dataUri);
                }
            }
            return null;
        });
    }

    private static JSONObject libre(String nom) {
        return fx(() -> ServeurStub.table("patients_libres").stream()
                .filter(p -> nom.equals(p.optString("nom"))).findFirst().orElse(null));
    }

    @Test
    void patientLibreAjouteCherchDossierModifieSupprime() throws Exception {
        cliquer("#btnAjouterLibre");
        DialogPane d = dialogue();
        // Pressing OK on the empty form must keep the same dialog open, with the invalid-input
        // message in its first child.
        cliquer((Button) d.lookupButton(ButtonType.OK));
        Label erreur = enfant(d.getContent(), 0);
        assertEquals(I18n.t("patients.saisieInvalide"), fx(erreur::getText));
        assertSame(d, dialogue());

        // Info grid paths are [row, 1], the field being child 1 of each row: row 0 takes the name,
        // row 1 the first name and row 2 the phone.
        GridPane infos = (GridPane) onglet(d, 0);
        ecrireDans(enfant(infos, 0, 1), "Zerrouki");
        ecrireDans(enfant(infos, 1, 1), "Nadia");
        ecrireDans(enfant(infos, 2, 1), "0550111222");
        // The first history entry is child 1, then child 0, of the second tab; inside it, the
        // first child of child 0 is the type, stored as the entry's "type", and child 1 is a
        // second text field.
        VBox antecedent = enfant(onglet(d, 1), 1, 0);
        ecrireDans(enfant(antecedent, 0, 0), "Allergie");
        ecrireDans(enfant(antecedent, 1), "Pénicilline");
        VBox document = enfant(onglet(d, 2), 1, 0);
        ecrireDans(enfant(document, 0, 0), "Radio thorax");
        ComboBox<?> type = enfant(document, 0, 1);
        // The test waits until the type list holds five entries before selecting index 2; the
        // record view later expects that choice to read Radiographie.
        attendre(() -> type.getItems().size() == 5);
        fx(() -> type.getSelectionModel().select(2));
        joindreFichier(enfant(document, 1, 0), "data:text/plain;base64,UmFkaW8=");
        repondre(ButtonType.OK);

        attendre(() -> libre("Zerrouki") != null);
        assertEquals("Allergie", libre("Zerrouki").getJSONArray("antecedents").getJSONObject(0).getString("type"));
        assertEquals(1, fx(() -> ServeurStub.table("documents").size()));

        // A lowercase fragment must find the stored name, so the search is expected to ignore
        // case.
        saisir("#champRechercheLibre", "zerr");
        cliquer("#btnRechercherLibre");
        TableView<ModelePatientLibre> table = noeud("#tableLibres");
        attendre(() -> table.getItems().size() == 1 && "Zerrouki Nadia".equals(table.getItems().get(0).getNomComplet()));

        cliquer(bouton("#tableLibres", I18n.t("patients.dossier")));
        TableView<ModeleDocument> docs = noeud("#tableDossierDocuments");
        attendre(() -> docs.getItems().size() == 1);
        Label nom = noeud("#lblNomPatientDossier");
        assertEquals("Zerrouki Nadia", fx(nom::getText));
        ModeleDocument doc = fx(() -> docs.getItems().get(0));
        assertEquals("Radio thorax", doc.getDesignation());
        assertEquals("Radiographie", doc.getType());
        // The stored fichier is opened as a URL, and its bytes, read as UTF-8, must give back the
        // attached text.
        assertEquals("Radio", new String(new URL(doc.getFichier()).openStream().readAllBytes(), StandardCharsets.UTF_8));
        cliquer("#btnFermerDossier");

        cliquer(bouton("#tableLibres", I18n.t("commun.modifier")));
        // Changes only the phone, row 2 of the info grid, in the form reopened for this patient.
        ecrireDans(enfant(onglet(dialogue(), 0), 2, 1), "0550999888");
        repondre(ButtonType.OK);
        attendre(() -> "0550999888".equals(libre("Zerrouki").optString("telephone")));

        cliquer(bouton("#tableLibres", I18n.t("commun.supprimer")));
        repondre(ButtonType.YES);
        attendre(() -> libre("Zerrouki") == null);
        // Deleting the patient must also empty the documents table, since its one document goes
        // with it.
        assertTrue(fx(() -> ServeurStub.table("documents").isEmpty()));
        assertNotNull(libre("Amrani"));
    }
}
