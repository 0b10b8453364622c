/*
 * Seeds three operations of establishment 2 and checks what the logged-in doctor sees. Only the
 * two whose medecins array holds id 1 should be listed. The status filter must then narrow them,
 * and the detail dialog must list the expected people. The filter is set through the combo's
 * translated label, so it depends on the I18n text for "termine".
 */
package alriren.medecin;

import static alriren.TestApp.*;
import static alriren.medecin.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModeleOperation;
import alriren.stub.ServeurStub;

import java.time.LocalDate;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Opérations : celles de l'établissement où le médecin opère, filtrées par statut, et leur détail. */
class OperationsTest {

    /**
     * Each row nests type_operation and bloc_operatoire as objects with a designation, and lists
     * only the given doctor in medecins, with no assistants.
     */
    private static void operation(int id, int medecin, String type, String statut) {
        ServeurStub.table("operations").add(new JSONObject().put("id", id).put("proprietaire", "etablissement:2")
                .put("patient_id", 11).put("patient_concerne_type", "patient")
                .put("type_operation", new JSONObject().put("designation", type))
                .put("bloc_operatoire", new JSONObject().put("designation", "Bloc A"))
                .put("medecins", new JSONArray().put(medecin)).put("assistants", new JSONArray())
                .put("statut", statut).put("date", LocalDate.now().toString()).put("heure", "09:00")
                .put("prix", 45000).put("paye", false));
    }

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        fx(() -> {
            operation(9101, 1, "Appendicectomie", "termine");
            operation(9102, 1, "Amygdalectomie", "en_attente");
            operation(9103, 77, "Cholécystectomie", "termine");
        });
        connecterMedecin();
        naviguer("menu.operations");
    }

    @Test
    void operationsDuMedecinFiltreesParStatut() {
        TableView<ModeleOperation> table = noeud("#tableOperations");
        // Operation 9103 belongs to doctor 77, so two rows remain.
        attendre(() -> table.getItems().size() == 2);

        ComboBox<String> statut = noeud("#filtreStatut");
        fx(() -> statut.setValue(I18n.t("operations.termine")));
        cliquer("#btnFiltrer");
        // Of those two, only 9101 has the status "termine".
        attendre(() -> table.getItems().size() == 1);
        assertEquals("Appendicectomie", fx(() -> table.getItems().get(0).getTypeOperation()));

        cliquer(bouton("#tableOperations", I18n.t("operations.voirDetail")));
        DialogPane fiche = dialogue();
        // reduce puts "|" before every value, so values a and b give "|a|b"; a "|name|" check
        // therefore needs a whole value that is not last, and a "|name" check needs a value
        // starting with that text.
        String detail = fx(() -> fiche.lookupAll(".fiche-valeur").stream()
                .map(n -> ((Label) n).getText()).reduce("", (a, b) -> a + "|" + b));
        assertTrue(detail.contains("|Karim Haddad|"), detail);
        assertTrue(detail.contains("|Amine Benali"), detail);
        repondre(ButtonType.OK);
    }
}
