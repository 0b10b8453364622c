/*
 * Tests the doctor's daily queue screen: each test restarts the program, logs in as the doctor,
 * adds patients through the add dialog and checks both the table and ServeurStub's file_attente
 * rows. The ajouter helper fills the dialog's grid by position, and status changes go through the
 * combo box inside a table cell.
 */
package alriren.FileAttente;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Models.ModeleFileAttente;
import alriren.stub.ServeurStub;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** File d'attente du jour du médecin : ajout, appel du suivant, changement de statut. */
class FileAttenteTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
    }

    @Test
    void ajouterAppelerEtChangerLeStatut() throws Exception {
        // A free patient is posted first so the dialog's free-patient list has an entry.
        NetworkApi.httpPost(new JSONObject().put("nom", "Ziani").put("prenom", "Nadia").put("telephone", "0770123456"),
                "/api/v1/medecin/add-patient-libre");
        naviguer("menu.fileAttente");
        TableView<ModeleFileAttente> table = noeud("#tableFile");
        ajouter(0, "Haddad Karim", "Fièvre");
        attendre(() -> table.getItems().size() == 1);
        ajouter(1, "Ziani Nadia", "");
        attendre(() -> table.getItems().size() == 2);
        assertEquals("Ziani Nadia", fx(() -> table.getItems().get(1).getPatientNomComplet()));
        // Entries are numbered in order of arrival, so the second gets 2 and the next-number label
        // ends with ": 3".
        assertEquals(2, fx(() -> table.getItems().get(1).getNumero()));
        Label prochain = noeud("#lblProchain");
        attendre(() -> prochain.getText().endsWith(": 3"));

        // Calling the next patient puts the first waiting entry en_cours and leaves the second
        // en_attente.
        cliquer("#btnAppeler");
        attendre(() -> "en_cours".equals(table.getItems().get(0).getStatut()));
        assertEquals("en_attente", fx(() -> table.getItems().get(1).getStatut()));

        // Le second est absent : plus personne n'attend
        @SuppressWarnings("unchecked") ComboBox<String[]> statut = fx(() -> {
            // The status combo for row 1 is the combo box whose parent is the table cell at index
            // 1.
            for (Node n : table.lookupAll(".combo-box"))
                if (n.getParent() instanceof TableCell<?, ?> cellule && cellule.getIndex() == 1) return (ComboBox<String[]>) n;
            return null;
        });
        // The combo's items are String arrays whose first element is the status code.
        choisir(statut, fx(() -> statut.getItems().stream().filter(s -> s[0].equals("absent")).findFirst().get()));
        attendre(() -> "absent".equals(table.getItems().get(1).getStatut()));
        assertEquals("absent", ServeurStub.table("file_attente").get(1).getString("statut"));

        // With the first entry in progress and the second absent, calling again shows the
        // no-one-waiting alert, and the server still has the first entry en_cours.
        cliquer("#btnAppeler");
        assertEquals("Aucun patient en attente.", alerte());
        assertEquals("en_cours", ServeurStub.table("file_attente").get(0).getString("statut"));
    }

    @Test
    void ajouterUnPatientAutoriseDeLaDeuxiemePage() {
        // Le médecin suit déjà 11 et 12 ; dix autres patients autorisés font deux pages.
        for (int i = 0; i < 10; i++) {
            ServeurStub.table("patients").add(new JSONObject().put("id", 500 + i).put("nom", "Zerrouki").put("prenom", "Patient" + i)
                    .put("telephone", "066100050" + i));
            ServeurStub.table("autorisations").add(new JSONObject().put("id", 600 + i).put("medecin_id", 1).put("patient_id", 500 + i));
        }
        naviguer("menu.fileAttente");
        TableView<ModeleFileAttente> table = noeud("#tableFile");
        // Patient9 was added last, with id 509, so this checks that the dialog also offers
        // patients from the second page.
        ajouter(0, "Zerrouki Patient9", "");
        attendre(() -> table.getItems().size() == 1);
        assertEquals("509", ServeurStub.table("file_attente").get(0).get("patient_id").toString());
    }

    /** Ajout par le dialogue : type (0 autorisé, 1 libre), patient choisi par son nom, motif. */
    @SuppressWarnings("unchecked")
    private static void ajouter(int type, String nom, String motif) {
        cliquer("#btnAjouter");
        DialogPane dialogue = dialogue();
        List<Node> champs = fx(() -> ((GridPane) dialogue.getContent()).getChildren());
        // Child 1 is the type combo; the patient combo sits at 3 plus the type, so 3 for
        // authorised and 4 for free; child 6 is the reason field. Every patient whose displayed
        // text starts with the name is set, so the last match wins.
        fx(() -> {
            ((ComboBox<String>) champs.get(1)).getSelectionModel().select(type);
            ComboBox<Object> patients = (ComboBox<Object>) champs.get(3 + type);
            for (Object p : patients.getItems())
                if (patients.getConverter().toString(p).startsWith(nom)) patients.setValue(p);
            ((TextField) champs.get(6)).setText(motif);
        });
        repondre(ButtonType.OK);
        // The dialog must have closed; if it has not, the assertion fails with the
        // selectionnerPatient message.
        assertTrue(aucunDialogue(), I18n.t("queue.selectionnerPatient"));
    }
}
