/*
 * Exercises the establishment's surgical operations. One test fills the full-page form, has it
 * rejected on a badly written time, saves it and edits it. The other moves a seeded operation to a
 * new state, pays it, filters the table, prints the receipt and checks that its team doctor sees
 * it. Before sign-in each test seeds two operation types with tariffs, two theatres and a doctor
 * account allowed operations, and keeps their ids in fields. formulairePret waits for the form's
 * lists, choisir picks a combo item by predicate, and heure finds the time field.
 */
package alriren.facturation;

import static alriren.TestApp.*;
import static alriren.facturation.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModeleBloc;
import alriren.Models.ModeleOperation;
import alriren.Models.ModelePatient;
import alriren.Models.ModeleTypeOperation;
import alriren.etablissement.Commun.SelecteurPatient;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Opérations de l'établissement : formulaire plein page, modification, état, paiement et reçu. */
class OperationsEtabTest {

    /**
     * Ids returned by semer, compared as strings against model ids and as ints against stored
     * JSON.
     */
    private int typeA, typeB, blocA, medecin;

    @BeforeEach
    void ouvrir() throws Exception {
        demarrer();
        // Seeding happens before sign-in so the lists fetched when the operations screen opens
        // already hold these rows.
        typeA = semer("types_operations", new JSONObject().put("designation", "Appendicectomie").put("tarif", 45000).put("duree_estimee", 60));
        typeB = semer("types_operations", new JSONObject().put("designation", "Cholécystectomie").put("tarif", 52000).put("duree_estimee", 90));
        blocA = semer("blocs", new JSONObject().put("designation", "Bloc A"));
        semer("blocs", new JSONObject().put("designation", "Bloc B"));
        medecin = semer("comptes", new JSONObject().put("espace", "medecin").put("role", "medecin").put("etablissement_id", 2)
                .put("nom", "Kaci").put("prenom", "Nadia").put("email", "nadia.kaci@alriren.dz").put("password", "kaci123")
                .put("operations_perm", true));
        connecterEtablissement();
        naviguer("menuEtab.operations");
    }

    @Test
    void operationFaiteSurLeFormulaireEtModifiee() {
        cliquer("#btnAjouter");
        // The combos come back as patient, free patient, type and theatre; only indexes 0, 2 and 3
        // are set here.
        List<ComboBox> combos = formulairePret();
        fx(() -> {
            // All setters run in one fx call, so the form is complete on the JavaFX thread before
            // Valider is pressed.
            choisir(combos.get(0), (ModelePatient p) -> p.getId().equals("12"));
            choisir(combos.get(2), (ModeleTypeOperation t) -> t.getId().equals("" + typeA));
            choisir(combos.get(3), (ModeleBloc b) -> b.getId().equals("" + blocA));
            tous(noeud("#corps"), DatePicker.class).get(0).setValue(LocalDate.now().plusDays(3));
            // "9h30" does not match the HH:mm prompt, so the first Valider must raise the
            // invalid-input alert; "09:30" is accepted next.
            heure().setText("9h30");
            for (CheckBox c : tous(noeud("#corps"), CheckBox.class)) if (c.getText().equals("Kaci Nadia")) c.setSelected(true);
        });
        cliquer("#btnValider");
        assertEquals(I18n.t("operationsEtab.saisieInvalide"), alerte());
        fx(() -> heure().setText("09:30"));
        cliquer("#btnValider");
        attendre(() -> !lignes("#tableOperations").isEmpty());
        JSONObject o = stock("operations").get(0);
        // No price is typed on the form, so the stored price is typeA's tariff, 45000.
        assertEquals(45000, o.getDouble("prix"));
        assertEquals("en_attente", o.getString("statut"));
        assertEquals(12, o.getInt("patient_id"));
        assertEquals(medecin, o.getJSONArray("medecins").getInt(0));

        // Only one operation exists, so a predicate that accepts any row picks it.
        cliquer(bouton("#tableOperations", (ModeleOperation x) -> true, I18n.t("commun.modifier")));
        List<ComboBox> edit = formulairePret();
        SelecteurPatient selecteur = tous(noeud("#corps"), SelecteurPatient.class).get(0);
        // The edit form fills type, theatre and patient only after its lists arrive, so the test
        // waits for all three before reading or changing them.
        attendre(() -> edit.get(2).getValue() != null && edit.get(3).getValue() != null && selecteur.getPatientId() != null);
        assertEquals("Bloc A", fx(() -> ((ModeleBloc) edit.get(3).getValue()).getDesignation()));
        assertEquals("12", fx(selecteur::getPatientId));
        fx(() -> choisir(edit.get(2), (ModeleTypeOperation t) -> t.getId().equals("" + typeB)));
        cliquer("#btnValider");
        attendre(() -> !lignes("#tableOperations").isEmpty());
        // o was read before the edit, so these checks rely on the stored object being updated in
        // place; switching to typeB moves the price to its 52000 tariff while the doctor stays.
        assertEquals(52000, o.getDouble("prix"));
        assertEquals("Cholécystectomie", o.getJSONObject("type_operation").getString("designation"));
        assertEquals(medecin, o.getJSONArray("medecins").getInt(0));
    }

    @Test
    void etatChangePuisPayeAvecRecu() {
        int id = semer("operations", new JSONObject().put("patient_id", 11).put("patient_concerne_type", "patient")
                .put("patient", new JSONObject().put("id", 11).put("nom", "Haddad").put("prenom", "Karim"))
                .put("type_operation", new JSONObject().put("id", typeA).put("designation", "Appendicectomie"))
                .put("bloc_operatoire", new JSONObject().put("id", blocA).put("designation", "Bloc A"))
                .put("date", LocalDate.now().toString()).put("heure", "08:00").put("prix", 45000)
                .put("statut", "en_attente").put("paye", false).put("medecins", new org.json.JSONArray().put(medecin)));
        // This operation was seeded after setup had opened the screen, so navigating again reloads
        // the table with it.
        naviguer("menuEtab.operations");
        cliquer(bouton("#tableOperations", (ModeleOperation x) -> true, I18n.t("operationsEtab.changerEtat")));
        // State items are String arrays whose first element is the state code.
        ComboBox<String[]> statut = tous(dialogue().getContent(), ComboBox.class).get(0);
        fx(() -> choisir(statut, (String[] s) -> s[0].equals("termine")));
        repondre(ButtonType.OK);
        attendre(() -> "termine".equals(((ModeleOperation) lignes("#tableOperations").get(0)).getStatut()));

        cliquer(bouton("#tableOperations", (ModeleOperation x) -> true, I18n.t("impayees.encaisser")));
        // YES confirms the payment, after which the stored payment date must be today.
        repondre(ButtonType.YES);
        attendre(() -> ((ModeleOperation) lignes("#tableOperations").get(0)).isPaye());
        JSONObject o = stock("operations").get(0);
        assertEquals(LocalDate.now().toString(), o.getString("date_paiement"));
        ComboBox<String[]> paye = noeud("#comboPaye");
        // Filtering on the "false" paid option hides the now-paid operation; resetting the filters
        // brings it back.
        fx(() -> choisir(paye, (String[] s) -> "false".equals(s[0])));
        cliquer("#btnFiltrer");
        attendre(() -> lignes("#tableOperations").isEmpty());
        cliquer("#btnReinit");
        attendre(() -> lignes("#tableOperations").size() == 1);

        cliquer(bouton("#tableOperations", (ModeleOperation x) -> true, I18n.t("impression.recuImprimer")));
        String recu = textes(dialogue().getContent());
        // The receipt text is the dialog's labels joined together; the message argument prints all
        // of it when a part is missing.
        assertTrue(recu.contains("Haddad Karim") && recu.contains("Appendicectomie") && recu.contains("45000 DZD"), recu);
        repondre(ButtonType.CLOSE);

        // Le médecin de l'équipe la voit dans ses opérations.
        cliquer("#btnDeconnexion");
        // Signing in with the seeded doctor's credentials checks that the same operation, matched
        // by id, shows in that doctor's own operations list.
        connecter("nadia.kaci@alriren.dz", "kaci123", alriren.Models.Session.ESPACE_MEDECIN);
        naviguer("menu.operations");
        attendre(() -> lignes("#tableOperations").size() == 1);
        assertEquals(id + "", ((ModeleOperation) lignes("#tableOperations").get(0)).getId());
    }

    private static TextField heure() {
        // The time field is the TextField whose prompt is "HH:mm"; get throws if none is shown
        // yet.
        return tous(noeud("#corps"), TextField.class).stream().filter(t -> "HH:mm".equals(t.getPromptText())).findFirst().get();
    }

    /** Combos du formulaire (patient public, patient libre, type, bloc) une fois les listes arrivées. */
    @SuppressWarnings("rawtypes")
    private static List<ComboBox> formulairePret() {
        VBox corps = noeud("#corps");
        // The form counts as ready when four combos exist, patients have loaded, both seeded types
        // are listed and the seeded doctor's checkbox is shown; the combos are then looked up
        // again.
        attendre(() -> {
            List<ComboBox> c = tous(corps, ComboBox.class);
            return c.size() == 4 && !c.get(0).getItems().isEmpty() && c.get(2).getItems().size() == 2
                    && tous(corps, CheckBox.class).stream().anyMatch(x -> x.getText().equals("Kaci Nadia"));
        });
        return tous(corps, ComboBox.class);
    }

    /**
     * Sets the combo to the first item that passes p and stops there, or fails the test when no
     * item passes; the unchecked cast means a predicate written for the wrong item type throws
     * ClassCastException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void choisir(ComboBox combo, java.util.function.Predicate<T> p) {
        for (Object o : combo.getItems()) if (p.test((T) o)) { combo.setValue(o); return; }
        fail("Aucun choix ne convient.");
    }
}
