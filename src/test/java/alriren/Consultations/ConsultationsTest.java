/*
 * Drives the doctor's consultation screens end to end: each test restarts the program, logs in as
 * the doctor, fills the consultation form through the scene graph and checks what ServeurStub
 * stored, either in its tables or through NetworkApi reads. The private helpers find nodes by
 * localized label, prompt or tooltip text rather than by id. They walk the main window with noeuds
 * and poll with attendre until the wanted node shows up. Some setup data, such as consultation
 * types, free patients or ready-made consultations, is posted straight to the API before the
 * screen opens, so the form loads it.
 */
package alriren.Consultations;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.AlrirenDesktop;
import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Models.ModeleConsultation;
import alriren.Models.ModeleProche;
import alriren.Models.ModeleRendezVous;
import alriren.stub.ServeurStub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Consultations du médecin : formulaire (création, modification, fin d'un rendez-vous), impressions, impayées. */
class ConsultationsTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
    }

    @Test
    void nouvelleConsultationPourUnPatientLibre() throws Exception {
        // Posts one consultation type with a tarif of 2000, so the examens checklist later has an
        // entry and the saved price can be compared with it.
        NetworkApi.httpPost(new JSONObject().put("designation", "Consultation générale").put("tarif", 2000)
                .put("duree_estimee", 20), "/api/v1/medecin/types-consultation");
        nouvelleConsultation();
        // Validating before any patient is chosen must show the patientRequis alert and leave the
        // consultations table empty.
        cliquer("#btnValider");
        assertEquals(I18n.t("consultations.patientRequis"), alerte());
        assertTrue(ServeurStub.table("consultations").isEmpty());

        choisirType("consultations.patientInterne");
        // Creates a new free patient from the internal-patient card; in the dialog's grid,
        // children 1, 3 and 5 are used as the name, first name and phone fields.
        cliquer(bouton("+ " + I18n.t("consultations.nouveauPatient")));
        DialogPane dialogue = dialogue();
        List<Node> champs = fx(() -> ((GridPane) dialogue.getContent()).getChildren());
        fx(() -> {
            ((TextField) champs.get(1)).setText("Ziani");
            ((TextField) champs.get(3)).setText("Nadia");
            ((TextField) champs.get(5)).setText("0770123456");
        });
        repondre(ButtonType.OK);
        // Waits for the new patient's "name first-name" label, which shows the form has taken the
        // patient.
        trouve(Label.class, l -> "Ziani Nadia".equals(l.getText()));
        champ("consultations.motif", "Fièvre");
        prescrire("Parac");
        cocher("consultations.choisirAnalyses", "Glycémie à jeun");
        cocher("consultations.choisirExamens", "Consultation générale");
        // The sick-leave block is added by its button, and its reason area is then found by its
        // localized prompt text.
        cliquer(bouton("+ " + I18n.t("consultations.arretTravailAjout")));
        fx(() -> trouve(TextArea.class, t -> I18n.t("impression.motifArretPlaceholder").equals(t.getPromptText())).setText("Grippe"));
        cliquer("#btnValider");
        assertEquals(I18n.t("consultations.creee"), alerte());

        TableView<ModeleConsultation> table = noeud("#tableConsultations");
        // The table refreshes after the alert, so its row count is polled rather than read once.
        attendre(() -> table.getItems().size() == 1);
        assertEquals("Ziani Nadia", fx(() -> table.getItems().get(0).getPatientNomComplet()));
        JSONObject c = ServeurStub.table("consultations").get(0);
        // The consultation detail is read back through the API, using the id the server assigned.
        JSONObject d = NetworkApi.httpGet("/api/v1/medecin/consultations/" + c.get("id")).getJSONObject("data");
        // A patient created from the internal-patient card is stored with patient_concerne_type
        // "libre".
        assertEquals("libre", d.getString("patient_concerne_type"));
        assertEquals("Fièvre", d.getString("motif"));
        assertEquals("Paracétamol", d.getJSONArray("medicaments").getJSONObject(0).getJSONObject("medicament").getString("designation"));
        assertEquals("Glycémie à jeun", d.getJSONArray("analyses").getJSONObject(0).getJSONObject("bilan").getString("designation"));
        assertEquals(2000, d.getJSONArray("types_consultation").getJSONObject(0).getDouble("tarif"));
        // With a single chosen type whose tarif is 2000, the expected price is also 2000, and a
        // new consultation is not marked paid.
        assertEquals(2000, d.getDouble("prix"));
        assertFalse(d.getBoolean("paye"));
        // The sick leave is saved as a separate document of type sick_leave, and its content
        // carries the typed reason.
        JSONArray docs = NetworkApi.httpGet("/api/v1/medecin/consultations/" + c.get("id") + "/documents").getJSONArray("data");
        assertEquals("sick_leave", docs.getJSONObject(0).getString("type"));
        assertTrue(docs.getJSONObject(0).getString("contenu").contains("Grippe"));
    }

    @Test
    void modifierUneConsultationDeProcheGardeSesDonnees() {
        nouvelleConsultation();
        choisirType("consultations.patientPublic");
        // Picks a platform patient and then one of their relatives.
        choisirPatientEtProche();
        // « Changer » après un proche : la recherche reste sur les patients de la plateforme
        cliquer(bouton(I18n.t("consultations.changer")));
        // After "Changer", the same patient and relative are picked again, which only works if the
        // search is back on platform patients.
        choisirPatientEtProche();
        champ("consultations.motif", "Otite");
        champ("consultations.diagnostic", "Otite moyenne");
        prescrire("Amoxi");
        cliquer("#btnValider");
        assertEquals(I18n.t("consultations.creee"), alerte());

        TableView<ModeleConsultation> table = noeud("#tableConsultations");
        attendre(() -> table.getItems().size() == 1);
        // Clicks the modify button of the only row; the predicate accepts any row because the
        // table holds one consultation.
        cliquer(boutonInfoBulle(table, I18n.t("commun.modifier"), o -> true));
        // Waits until the validate button reads enregistrerModif, which shows the form has
        // reopened in edit mode with the stored values.
        attendre(() -> AlrirenDesktop.stagePrincipal.getScene().lookup("#btnValider") instanceof Button v
                && I18n.t("consultations.enregistrerModif").equals(v.getText()));
        TextInputControl motif = champ("consultations.motif");
        assertEquals("Otite", fx(() -> motif.getText()));
        champ("consultations.diagnostic", "Otite guérie");
        cliquer("#btnValider");
        assertEquals(I18n.t("consultations.modifiee"), alerte());

        JSONObject c = ServeurStub.table("consultations").get(0);
        // A single row after saving shows the edit updated the consultation instead of creating a
        // second one.
        assertEquals(1, ServeurStub.table("consultations").size());
        // Both ids come from the seeded data: patient_id is the chosen platform patient and
        // patient_concerne_id is the chosen relative, and both are kept through the edit.
        assertEquals("11", c.get("patient_id").toString());
        assertEquals("21", c.get("patient_concerne_id").toString());
        assertEquals("proche", c.getString("patient_concerne_type"));
        assertEquals("Otite", c.getString("motif"));
        assertEquals("Otite guérie", c.getString("diagnostic"));
        assertEquals("Amoxicilline", c.getJSONArray("medicaments").getJSONObject(0).getJSONObject("medicament").getString("designation"));
    }

    @Test
    void changerDePatientRemplaceSesAntecedents() throws Exception {
        // Two free patients are posted first, and only the first has an allergy antecedent.
        NetworkApi.httpPost(new JSONObject().put("nom", "Ziani").put("prenom", "Nadia").put("telephone", "0770123456")
                .put("antecedents", new JSONArray().put(new JSONObject().put("type", "Allergie").put("description", "Pénicilline"))),
                "/api/v1/medecin/add-patient-libre");
        NetworkApi.httpPost(new JSONObject().put("nom", "Ziani").put("prenom", "Omar").put("telephone", "0770123457"),
                "/api/v1/medecin/add-patient-libre");
        nouvelleConsultation();
        choisirType("consultations.patientInterne");
        choisirPatientLibre("Ziani Nadia");
        // Waits for the allergy to appear as a text field, which proves the first patient's
        // antecedents were loaded into the form.
        trouve(TextField.class, t -> "Allergie".equals(t.getText()));
        cliquer(bouton(I18n.t("consultations.changer")));
        choisirPatientLibre("Ziani Omar");
        Node racine = fx(() -> AlrirenDesktop.stagePrincipal.getScene().getRoot());
        // After the switch, the allergy field must vanish, and the saved consultation must carry
        // the second patient with an empty antecedents array.
        attendre(() -> premier(racine, TextField.class, t -> "Allergie".equals(t.getText())) == null);
        champ("consultations.motif", "Toux");
        cliquer("#btnValider");
        assertEquals(I18n.t("consultations.creee"), alerte());

        JSONObject c = ServeurStub.table("consultations").get(0);
        assertEquals("Omar", c.getJSONObject("patient").getString("prenom"));
        assertEquals(0, c.getJSONArray("antecedents").length());
    }

    @Test
    void rendezVousTermineParLeFormulaire() {
        naviguer("menu.rendezVous");
        TableView<ModeleRendezVous> table = noeud("#tableRdv");
        // Clicks the terminer button on the appointment row whose id is 32, which opens the
        // consultation form for that appointment.
        cliquer(boutonInfoBulle(table, I18n.t("rdv.terminer"), o -> "32".equals(((ModeleRendezVous) o).getId())));
        TextInputControl motif = champ("consultations.motif");
        // The form arrives prefilled with the appointment's reason.
        assertEquals("Fièvre", fx(() -> motif.getText()));
        champ("consultations.diagnostic", "Grippe saisonnière");
        cliquer("#btnValider");
        assertEquals(I18n.t("consultations.creee"), alerte());

        // Saving marks appointment 32 as termine on the server and links the consultation through
        // rendez_vous_id; the list then reloads with the new status.
        assertEquals("termine", ServeurStub.trouver("rendez_vous", 32).getString("statut"));
        JSONObject c = ServeurStub.table("consultations").get(0);
        assertEquals("32", c.get("rendez_vous_id").toString());
        assertEquals("12", c.get("patient_concerne_id").toString());
        TableView<ModeleRendezVous> liste = noeud("#tableRdv");
        attendre(() -> liste.getItems().stream().anyMatch(r -> "32".equals(r.getId()) && "termine".equals(r.getStatut())));
    }

    @Test
    void ordonnanceListeLeMedicament() throws Exception {
        // The consultation is made through the API, so the screen only has to load and print it.
        creerConsultation(false);
        naviguer("menu.consultations");
        TableView<ModeleConsultation> table = noeud("#tableConsultations");
        attendre(() -> table.getItems().size() == 1);
        // The documents button opens a context menu in its own popup window, which menuDocuments
        // finds once it shows.
        cliquer(boutonInfoBulle(table, I18n.t("impression.documents"), o -> true));
        attendre(() -> menuDocuments() != null);
        // The ordonnance item is fired and the menu hidden in one FX action, so the preview opens
        // without a real click.
        fx(() -> {
            ContextMenu menu = menuDocuments();
            for (MenuItem item : menu.getItems()) if (I18n.t("impression.ordonnance").equals(item.getText())) item.fire();
            menu.hide();
        });
        Node apercu = dialogue();
        // The preview must list the medicine sent by creerConsultation under the label
        // "Paracétamol 500 mg".
        assertNotNull(fx(() -> premier(apercu, Label.class, l -> l.getText().contains("Paracétamol 500 mg"))));
        repondre(ButtonType.CLOSE);
    }

    @Test
    void consultationImpayeeEncaissee() throws Exception {
        // One paid and one unpaid consultation of 1500 are created; only the unpaid one is listed,
        // and the total due reads 1500 DZD.
        creerConsultation(true);
        JSONObject impayee = creerConsultation(false);
        naviguer("menu.consultationsImpayees");
        TableView<ModeleConsultation> table = noeud("#tableImpayees");
        attendre(() -> table.getItems().size() == 1);
        assertTrue(fx(() -> ((Label) noeud("#lblTotalDu")).getText()).contains("1500 DZD"));
        cliquer(boutonInfoBulle(table, I18n.t("impayees.encaisser"), o -> true));
        // Confirming with YES records the payment: the row leaves the list, and the server marks
        // the consultation paid with today's date.
        repondre(ButtonType.YES);
        attendre(() -> table.getItems().isEmpty());
        JSONObject c = ServeurStub.trouver("consultations", impayee.get("id"));
        assertTrue(c.getBoolean("paye"));
        assertEquals(LocalDate.now().toString(), c.getString("date_paiement"));
    }

    /* ==================== Aides ==================== */

    /** Consultation de Lina Mansouri (rendez-vous chez ce médecin) avec du paracétamol, faite par l'API. */
    private static JSONObject creerConsultation(boolean payee) throws Exception {
        // The body sends ids as strings and one medicine by id 41 with a frequency; the patient
        // and the concerned patient share one id, with type "patient".
        JSONObject corps = new JSONObject().put("patient_id", "12").put("patient_concerne_id", "12")
                .put("patient_concerne_type", "patient").put("motif", "Angine").put("prix", 1500).put("paye", payee)
                .put("medicaments", new JSONArray().put(new JSONObject().put("id", "41").put("frequence", "3 fois par jour")));
        JSONObject res = NetworkApi.httpPost(corps, "/api/v1/medecin/create-consultation");
        // NetworkApi returns the HTTP status inside the JSON body; the returned object also
        // carries the new consultation's id, which consultationImpayeeEncaissee looks up.
        assertEquals(200, res.getInt("http_status"));
        return res;
    }

    /**
     * Waits for the form body and the internal-patient card, so callers can pick a patient type
     * right away.
     */
    private static void nouvelleConsultation() {
        naviguer("menu.consultations");
        cliquer("#btnNouvelle");
        noeud("#corps");
        trouve(Label.class, l -> I18n.t("consultations.patientInterne").equals(l.getText()));
    }

    /** Clic sur la carte « patient public » ou « patient interne ». */
    private static void choisirType(String cle) {
        Label titre = trouve(Label.class, l -> I18n.t(cle).equals(l.getText()));
        // The card's click handler is called directly with a null event, so it must not read the
        // event.
        fx(() -> titre.getParent().getOnMouseClicked().handle(null));
    }

    /** Cherche Karim Haddad parmi les patients de la plateforme, le choisit, puis choisit son fils Sami. */
    @SuppressWarnings("unchecked")
    private static void choisirPatientEtProche() {
        TextField recherche = trouve(TextField.class, t -> I18n.t("consultations.rechercherPatient").equals(t.getPromptText()));
        fx(() -> recherche.setText("Haddad"));
        // Firing an ActionEvent on the field starts the search, as pressing Enter in a TextField
        // would.
        fx(() -> recherche.fireEvent(new ActionEvent()));
        cliquer(trouve(Button.class, b -> I18n.t("consultations.choisir").equals(b.getText())));
        // The relative picker is the only combo box with exactly two items; the second item is
        // selected and must be a ModeleProche.
        ComboBox<Object> combo = trouve(ComboBox.class, c -> c.getItems().size() == 2);
        choisir(combo, fx(() -> combo.getItems().get(1)));
        assertTrue(fx(() -> combo.getValue() instanceof ModeleProche));
    }

    /** Cherche un patient libre par son nom de famille et choisit celui qui porte le nom complet donné. */
    private static void choisirPatientLibre(String nomComplet) {
        TextField recherche = trouve(TextField.class, t -> I18n.t("consultations.rechercherPatient").equals(t.getPromptText()));
        // The search uses only the first word of the full name; for "Ziani Omar" that is "Ziani".
        fx(() -> recherche.setText(nomComplet.split(" ")[0]));
        fx(() -> recherche.fireEvent(new ActionEvent()));
        // Each result row shows the full name followed by two spaces and a middle dot, and the
        // choose button is the third child of the row's HBox.
        Label ligne = trouve(Label.class, l -> l.getText().startsWith(nomComplet + "  ·"));
        cliquer(fx(() -> (Button) ((HBox) ligne.getParent()).getChildren().get(2)));
        // Waits until a label shows exactly the full name, which is how the form displays the
        // chosen patient.
        trouve(Label.class, l -> nomComplet.equals(l.getText()));
    }

    /** Saisit la valeur du champ placé sous le libellé donné. */
    private static void champ(String cle, String valeur) {
        TextInputControl c = champ(cle);
        fx(() -> c.setText(valeur));
    }

    private static TextInputControl champ(String cle) {
        // Only a label whose parent pane has exactly two children matches, with the input at index
        // 1, so other labels with the same text are skipped.
        Label l = trouve(Label.class, x -> I18n.t(cle).equals(x.getText()) && ((Pane) x.getParent()).getChildren().size() == 2);
        return fx(() -> (TextInputControl) ((Pane) l.getParent()).getChildren().get(1));
    }

    /** Cherche un médicament dans la prescription et choisit le premier résultat. */
    private static void prescrire(String terme) {
        TextField c = trouve(TextField.class, t -> I18n.t("consultations.rechercherMedicament").equals(t.getPromptText()));
        // Typing the term is enough to bring up results; trouve waits for the first button styled
        // item-resultat, which is then clicked.
        fx(() -> c.setText(terme));
        cliquer(trouve(Button.class, b -> b.getStyleClass().contains("item-resultat")));
    }

    /** Ouvre la liste à cocher du bouton donné, coche l'élément qui commence par le libellé, valide. */
    private static void cocher(String cleBouton, String libelle) {
        cliquer(bouton("+ " + I18n.t(cleBouton)));
        DialogPane dialogue = dialogue();
        Node contenu = fx(dialogue::getContent);
        // The checklist may fill after the dialog opens, so the check box is waited for before it
        // is selected.
        attendre(() -> premier(contenu, CheckBox.class, c -> c.getText().startsWith(libelle)) != null);
        fx(() -> premier(contenu, CheckBox.class, c -> c.getText().startsWith(libelle)).setSelected(true));
        repondre(ButtonType.OK);
    }

    private static Button bouton(String texte) { return trouve(Button.class, b -> texte.equals(b.getText())); }

    /** Bouton d'une ligne du tableau, reconnu à son info-bulle et à l'élément de la ligne. */
    private static Button boutonInfoBulle(TableView<?> table, String infoBulle, Predicate<Object> ligne) {
        // The one-element array lets the polling lambda hand back the button it found.
        Button[] trouve = new Button[1];
        attendre(() -> {
            // The result of lookupAll is copied before iterating, and each button is traced up
            // through its parents to its table cell.
            for (Node n : new ArrayList<>(table.lookupAll(".button"))) {
                Node p = n;
                while (p != null && !(p instanceof TableCell)) p = p.getParent();
                // Buttons in empty rows have no row item and are skipped; the tooltip text and the
                // row predicate pick the button to click.
                if (n instanceof Button b && infoBulle(b, infoBulle) && p instanceof TableCell<?, ?> c
                        && c.getTableRow() != null && c.getTableRow().getItem() != null && ligne.test(c.getTableRow().getItem())) {
                    trouve[0] = b;
                    return true;
                }
            }
            return false;
        });
        return trouve[0];
    }

    private static boolean infoBulle(Button b, String texte) {
        Tooltip t = b.getTooltip();
        return t != null && texte.equals(t.getText());
    }

    private static ContextMenu menuDocuments() {
        // The documents menu is its own popup window, so it is found among all windows as the
        // first showing ContextMenu; the method returns null until one appears.
        for (Window w : Window.getWindows()) if (w instanceof ContextMenu m && m.isShowing()) return m;
        return null;
    }

    /** Premier nœud de la fenêtre principale qui convient ; attend qu'il existe. */
    private static <T extends Node> T trouve(Class<T> type, Predicate<T> condition) {
        // The root is read once; the search is then polled until a match exists and run again on
        // the FX thread to return it.
        Node racine = fx(() -> AlrirenDesktop.stagePrincipal.getScene().getRoot());
        attendre(() -> premier(racine, type, condition) != null);
        return fx(() -> premier(racine, type, condition));
    }

    private static <T extends Node> T premier(Node racine, Class<T> type, Predicate<T> condition) {
        for (Node n : noeuds(racine, new ArrayList<>()))
            if (type.isInstance(n) && n.isVisible() && condition.test(type.cast(n))) return type.cast(n);
        return null;
    }

    /** Nœuds dans l'ordre du document, y compris le contenu des défilements, onglets et panneaux repliables. */
    private static List<Node> noeuds(Node n, List<Node> res) {
        if (n == null) return res;
        res.add(n);
        // Controls are not descended through their children; only ScrollPane content, each tab's
        // content and a TitledPane's graphic and content are walked, so nodes inside other
        // controls' skins are never visited.
        if (n instanceof ScrollPane s) noeuds(s.getContent(), res);
        else if (n instanceof TabPane t) t.getTabs().forEach(tab -> noeuds(tab.getContent(), res));
        else if (n instanceof TitledPane t) { noeuds(t.getGraphic(), res); noeuds(t.getContent(), res); }
        else if (n instanceof Parent p && !(n instanceof Control)) p.getChildrenUnmodifiable().forEach(c -> noeuds(c, res));
        return res;
    }
}
