/*
 * Exercises the establishment's prestations, which combine service types, medicines and analyses.
 * One test fills the full-page form, whose total is computed from its lines, saves it and edits
 * it. Others cover payment, receipt, paid filter, search and deletion; reopening a prestation
 * whose patient was seeded after ten others; and a failing type list while editing. Setup seeds
 * one service type, one medicine and one analysis with prices, then signs in and opens the screen.
 * formulairePret waits for the form's lists, ajouterLigne searches a column and adds its single
 * result, and prix lists the line price fields.
 */
package alriren.facturation;

import static alriren.TestApp.*;
import static alriren.facturation.Aides.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModelePatient;
import alriren.Models.ModelePrestation;
import alriren.etablissement.Commun.SelecteurPatient;
import alriren.stub.ServeurStub;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Prestations de l'établissement : formulaire plein page (total calculé), modification, paiement, reçu, suppression. */
class PrestationsEtabTest {

    @BeforeEach
    void ouvrir() throws Exception {
        demarrer();
        semer("types_prestations", new JSONObject().put("designation", "Pansement").put("prix", 800));
        semer("medicaments", new JSONObject().put("designation", "Doliprane").put("dosage", "1 g").put("forme", "Comprimé").put("prix", 250));
        semer("analyses", new JSONObject().put("designation", "Glycémie").put("prix", 1500).put("mode_valeur", "intervalle")
                .put("min", "0.7").put("max", "1.1"));
        connecterEtablissement();
        naviguer("menuEtab.prestations");
    }

    @Test
    void prestationFaiteAvecTotalCalculeEtModifiee() {
        cliquer("#btnAjouter");
        // Fields are read by position: combo 0 is the patient list and text field 0 the
        // designation.
        VBox corps = formulairePret();
        fx(() -> {
            ComboBox<ModelePatient> patients = tous(corps, ComboBox.class).get(0);
            patients.setValue(patients.getItems().stream().filter(p -> p.getId().equals("12")).findFirst().get());
            tous(corps, TextField.class).get(0).setText("Soins du jour");
        });
        // A patient and a designation with no line at all must raise the invalid-input alert
        // rather than save.
        cliquer("#btnValider");
        assertEquals(I18n.t("prestationsEtab.saisieInvalide"), alerte());

        // Checkbox 0 is the seeded Pansement type, priced 800.
        cliquer(tous(corps, CheckBox.class).get(0));
        // "doli" finds the seeded medicine; an empty term in the analyses column is expected to
        // return the single seeded analysis.
        ajouterLigne(corps, 0, "doli");
        ajouterLigne(corps, 1, "");
        // The medicine line's price is overridden from its catalogue 250 to 300 before the total
        // is read.
        fx(() -> prix(corps).get(0).setText("300"));
        // Expected total: 800 for Pansement + 300 for the edited medicine + 1500 for the analysis
        // = 2600.
        assertTrue(fx(() -> ((Label) noeud("#lblTotal")).getText()).endsWith(": 2600 DZD"));
        cliquer("#btnValider");
        attendre(() -> lignes("#tablePrestations").size() == 1);
        JSONObject p = stock("prestations").get(0);
        assertEquals(2600, p.getDouble("prix_total"));
        assertEquals("Pansement", p.getJSONArray("type_prestation_ids").getJSONObject(0).getString("designation"));
        // The stored medicine line keeps the edited 300, not the catalogue 250.
        assertEquals(300, p.getJSONArray("medicament_ids").getJSONObject(0).getDouble("prix"));
        assertEquals(1500, p.getJSONArray("analyses").getJSONObject(0).getDouble("prix"));
        assertEquals(12, p.getInt("patient_id"));

        cliquer(bouton("#tablePrestations", (ModelePrestation x) -> true, I18n.t("commun.modifier")));
        VBox edit = formulairePret();
        SelecteurPatient selecteur = tous(edit, SelecteurPatient.class).get(0);
        // The edit form restores the patient, the checked type and both line prices after loading,
        // so the test waits for all of them before unchecking.
        attendre(() -> "12".equals(selecteur.getPatientId()) && tous(edit, CheckBox.class).get(0).isSelected()
                && prix(edit).size() == 2);
        // Unchecking Pansement removes its 800: 300 + 1500 = 1800.
        cliquer(tous(edit, CheckBox.class).get(0));
        cliquer("#btnValider");
        attendre(() -> lignes("#tablePrestations").size() == 1);
        // p was read before the edit, so these checks rely on the stored row being updated in
        // place.
        assertEquals(1800, p.getDouble("prix_total"));
        assertEquals(0, p.getJSONArray("type_prestation_ids").length());
        // After the edit the stored medicine designation combines name, dosage and form.
        assertEquals("Doliprane 1 g — Comprimé", p.getJSONArray("medicament_ids").getJSONObject(0).getString("designation"));
    }

    @Test
    void prestationPayeeAvecRecuEtAutreSupprimee() {
        JSONArray analyses = new JSONArray().put(new JSONObject().put("analyse_id", 1).put("designation", "Glycémie").put("prix", 1500));
        // Two unpaid prestations: Bilan, linked to a patient, and a second one with no patient
        // that is deleted at the end.
        semer("prestations", new JSONObject().put("designation", "Bilan").put("patient_id", 11).put("patient_concerne_type", "patient")
                .put("patient", new JSONObject().put("id", 11).put("nom", "Haddad").put("prenom", "Karim"))
                .put("analyses", analyses).put("prix_total", 1500).put("paye", false));
        semer("prestations", new JSONObject().put("designation", "Erreur de saisie").put("prix_total", 800).put("paye", false));
        naviguer("menuEtab.prestations");
        cliquer(bouton("#tablePrestations", (ModelePrestation x) -> x.getDesignation().equals("Bilan"), I18n.t("impayees.encaisser")));
        repondre(ButtonType.YES);
        attendre(() -> lignes("#tablePrestations").stream().anyMatch(x -> ((ModelePrestation) x).estPaye()));
        // Bilan was seeded first, so it is the first stored row.
        JSONObject payee = stock("prestations").get(0);
        assertEquals(LocalDate.now().toString(), payee.getString("date_paiement"));
        ComboBox<String[]> filtre = noeud("#comboPaye");
        // The second paid-filter option must leave one row, and going back to the first option
        // must show both rows.
        choisir(filtre, fx(() -> filtre.getItems().get(1)));
        attendre(() -> lignes("#tablePrestations").size() == 1);
        fx(() -> filtre.getSelectionModel().select(0));
        attendre(() -> lignes("#tablePrestations").size() == 2);
        // The lower-case term must match only Bilan, whose patient is Haddad Karim, so the
        // expected match ignores case.
        saisir("#champRecherche", "karim");
        cliquer("#btnRechercher");
        attendre(() -> lignes("#tablePrestations").size() == 1);
        // An empty search brings both rows back.
        saisir("#champRecherche", "");
        cliquer("#btnRechercher");
        attendre(() -> lignes("#tablePrestations").size() == 2);

        // estPaye picks the paid row for the receipt here and the unpaid row for deletion below.
        cliquer(bouton("#tablePrestations", (ModelePrestation x) -> x.estPaye(), I18n.t("impression.recuImprimer")));
        String recu = textes(dialogue().getContent());
        assertTrue(recu.contains("Haddad Karim") && recu.contains("Glycémie") && recu.contains("1500 DZD"), recu);
        repondre(ButtonType.CLOSE);

        cliquer(bouton("#tablePrestations", (ModelePrestation x) -> !x.estPaye(), I18n.t("commun.supprimer")));
        repondre(ButtonType.YES);
        attendre(() -> lignes("#tablePrestations").size() == 1);
        // Only the paid row is left in the stored table, and it is the same object read before the
        // deletion.
        assertEquals(List.of(payee), stock("prestations"));
    }

    @Test
    void prestationDUnPatientAuDelaDeLaPremierePageRetrouveSonPatient() {
        // Ten patients are seeded, and dernier keeps the id of the last one, which the prestation
        // below points to.
        int dernier = 0;
        for (int i = 0; i < 10; i++)
            dernier = semer("patients", new JSONObject().put("nom", "Patient" + i).put("prenom", "Test").put("telephone", "06620000" + i));
        String id = String.valueOf(dernier);
        JSONArray analyses = new JSONArray().put(new JSONObject().put("analyse_id", 1).put("designation", "Glycémie").put("prix", 1500));
        semer("prestations", new JSONObject().put("designation", "Bilan").put("patient_id", dernier).put("patient_concerne_type", "patient")
                .put("analyses", analyses).put("prix_total", 1500).put("paye", false));
        naviguer("menuEtab.prestations");
        // Only one prestation exists, so any row is the one to edit.
        cliquer(bouton("#tablePrestations", (ModelePrestation x) -> true, I18n.t("commun.modifier")));
        VBox edit = formulairePret();
        SelecteurPatient selecteur = tous(edit, SelecteurPatient.class).get(0);
        // The selector must resolve the last seeded patient's id once the edit form has loaded.
        attendre(() -> id.equals(selecteur.getPatientId()));
        // The patient combo's item count is fixed at 13 once the selector has found that patient.
        assertEquals(13, fx(() -> tous(edit, ComboBox.class).get(0).getItems().size()));
    }

    @Test
    void typesNonChargesEnModificationErreurMontreeEtEnregistrementBloque() {
        // The seeded type's id is read back from the stored rows so the prestation can point to
        // it.
        int type = stock("types_prestations").get(0).getInt("id");
        JSONArray types = new JSONArray().put(new JSONObject().put("type_prestation_id", type).put("designation", "Pansement").put("prix", 800));
        semer("prestations", new JSONObject().put("designation", "Soins").put("patient_id", 12).put("patient_concerne_type", "patient")
                .put("type_prestation_ids", types).put("prix_total", 800).put("paye", false));
        // Listing the types endpoint in ServeurStub.PANNES makes that request fail, so opening the
        // edit form must show the generic internal error.
        ServeurStub.PANNES.add("/api/v1/etablissement/types-prestations/all");
        naviguer("menuEtab.prestations");
        cliquer(bouton("#tablePrestations", (ModelePrestation x) -> true, I18n.t("commun.modifier")));
        assertEquals("Erreur interne.", alerte());
        Button valider = noeud("#btnValider");
        // Without the type list, Valider is expected to stay disabled.
        assertTrue(fx(valider::isDisabled));
    }

    /** Corps du formulaire une fois les patients et les types arrivés. */
    private static VBox formulairePret() {
        VBox corps = noeud("#corps");
        // Ready once the patient combo has items and at least one type checkbox is shown.
        attendre(() -> !((ComboBox<?>) tous(corps, ComboBox.class).get(0)).getItems().isEmpty()
                && !tous(corps, CheckBox.class).isEmpty());
        return corps;
    }

    /** Cherche dans la colonne (0 médicaments, 1 analyses) et ajoute le premier résultat. */
    private static void ajouterLigne(VBox corps, int colonne, String terme) {
        // Text field 0 is the designation, so the search fields sit at index 1 + colonne, and
        // their result combos at 2 + colonne.
        fx(() -> tous(corps, TextField.class).get(1 + colonne).setText(terme));
        cliquer(boutons(corps, I18n.t("commun.rechercher")).get(colonne));
        ComboBox<?> resultats = tous(corps, ComboBox.class).get(2 + colonne);
        // The search must return exactly one item; selecting it and hiding the popup on the JavaFX
        // thread leaves the add button free to click.
        attendre(() -> resultats.getItems().size() == 1);
        fx(() -> { resultats.getSelectionModel().selectFirst(); resultats.hide(); });
        // Each column has its own search and add buttons sharing the same text, in column order,
        // so the column index picks the right one.
        cliquer(boutons(corps, I18n.t("prestationsEtab.ajouter")).get(colonne));
    }

    private static List<Button> boutons(VBox corps, String texte) {
        // Exact text match; the order is the scene-graph order that tous returns.
        return tous(corps, Button.class).stream().filter(b -> texte.equals(b.getText())).toList();
    }

    /** Champs de prix des lignes (médicaments puis analyses). */
    private static List<TextField> prix(VBox corps) {
        // Price fields are recognised by their translated prompt text.
        return tous(corps, TextField.class).stream().filter(t -> I18n.t("prestationsEtab.prix").equals(t.getPromptText())).toList();
    }
}
