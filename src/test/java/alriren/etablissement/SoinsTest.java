/*
 * Drives the establishment screens through their real JavaFX views and checks two things after
 * each action: the rows stored in `ServeurStub` tables, and the models the page's `TableView`
 * displays. Tests seed rows with `semer`, move between pages with `naviguer`, and fill forms
 * through controls found by `tous`/`parcourir` in scene-graph order. Forms are validated, and
 * results are awaited with `lignes` and `attendre`. Steps inside a test depend on their order,
 * because each one reads rows or table positions left by the one before. `ServeurStub` tables and
 * the `PANNES` set are static, shared state, and a test that adds a failure clears it before going
 * on.
 */
package alriren.etablissement;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.AlrirenDesktop;
import alriren.Helpers.I18n;
import alriren.Models.ModeleAnalyseEtab;
import alriren.Models.ModeleBilan;
import alriren.Models.ModeleBloc;
import alriren.Models.ModeleChambre;
import alriren.Models.ModeleHospitalisation;
import alriren.Models.ModeleService;
import alriren.etablissement.Commun.SelecteurPatient;
import alriren.stub.ServeurStub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Espace établissement : services, blocs, chambres, hospitalisations, analyses et bilans, par les vraies vues. */
class SoinsTest {

    /**
     * All dates in the tests are offsets from this value, taken once when the class loads. Payment
     * dates are compared with it as an ISO string, and bilan filters use it as their bounds.
     */
    private static final LocalDate AUJ = LocalDate.now();

    @BeforeEach
    void demarrerProgramme() throws Exception {
        // The program is started before the establishment login, which needs a running program to
        // log into.
        demarrer();
        connecterEtablissement();
    }

    /* ==================== Aides ==================== */

    /** Ligne posée directement dans le stand-in, pour l'établissement de test. */
    private static JSONObject semer(String table, JSONObject ligne) {
        // Every seeded row gets the same owner key, `etablissement:2`. Seeded accounts also carry
        // `etablissement_id` 2, so they match the same establishment.
        ServeurStub.table(table).add(ligne.put("proprietaire", "etablissement:2"));
        return ligne;
    }

    private static JSONObject patientInterne() {
        // The patient with id 801 is the single entry the internal patient combo waits for in
        // `choisirPatientInterne`. Later tests compare the selector's `getPatientId()` against
        // "801".
        return semer("patients_libres", new JSONObject().put("id", 801).put("nom", "Brahimi").put("prenom", "Yacine")
                .put("telephone", "0770000801").put("genre", "homme"));
    }

    private static JSONObject ligneStub(String table, int i) { return ServeurStub.table(table).get(i); }

    /** Contrôles du type donné sous la racine, dans l'ordre (sans entrer dans les contrôles, sauf les ScrollPane). */
    private static <T> List<T> tous(Node racine, Class<T> type) {
        // The whole walk runs inside `fx`, so the scene graph is read in one pass and the list is
        // filled before it is returned.
        return fx(() -> { List<T> res = new ArrayList<>(); parcourir(racine, type, res); return res; });
    }

    private static <T> void parcourir(Node n, Class<T> type, List<T> res) {
        // A node matching the type is collected before any check on whether to descend. A matching
        // `Control` is therefore still returned, even though its own children are not searched.
        if (type.isInstance(n)) res.add(type.cast(n));
        if (n instanceof ScrollPane) {
            // A `ScrollPane` keeps its content outside its children list, so its content is
            // followed explicitly. Forms wrapped in a scroll pane stay searchable this way.
            if (((ScrollPane) n).getContent() != null) parcourir(((ScrollPane) n).getContent(), type, res);
        } else if (n instanceof Parent && !(n instanceof Control)) {
            // Other controls are not entered, so their internal skin nodes never appear in
            // results. Only plain layout parents are walked through.
            for (Node e : ((Parent) n).getChildrenUnmodifiable()) parcourir(e, type, res);
        }
    }

    /** Éléments affichés par le tableau de la page, quand il en montre {@code n} (la page peut être encore à venir). */
    @SuppressWarnings("unchecked")
    private static <T> List<T> lignes(String table, int n) {
        List<T> res = new ArrayList<>();
        attendre(() -> {
            // The table is looked up by CSS id on each attempt. It is null while the page is still
            // loading, and the check then keeps failing rather than throwing.
            TableView<T> t = (TableView<T>) AlrirenDesktop.stagePrincipal.getScene().lookup(table);
            // Clearing on every attempt keeps items from earlier attempts out of the list. When
            // the check succeeds, the list holds exactly the `n` items of that moment.
            res.clear();
            if (t != null) res.addAll(t.getItems());
            return t != null && res.size() == n;
        });
        return res;
    }

    /** Boutons d'action de la ligne i du tableau. */
    private static List<Button> actions(String table, int i) {
        TableView<?> t = noeud(table);
        List<Button> res = new ArrayList<>();
        attendre(() -> {
            res.clear();
            // Table rows are recycled cells, so a row with index `i` may still hold stale content.
            // The index check, the size guard and the identity check against item `i` together
            // select only the row that currently shows that item. The size guard also keeps
            // `get(i)` from throwing while the table shrinks.
            for (Node n : t.lookupAll(".table-row-cell")) {
                TableRow<?> ligne = (TableRow<?>) n;
                if (ligne.getIndex() == i && i < t.getItems().size() && ligne.getItem() == t.getItems().get(i))
                    for (Node b : ligne.lookupAll(".btn-icon")) res.add((Button) b);
            }
            // The wait ends as soon as that row has at least one icon button. Callers pick actions
            // by position, and in these pages the edit action is at position 0.
            return !res.isEmpty();
        });
        return res;
    }

    private static void texte(TextField champ, String valeur) { fx(() -> champ.setText(valeur)); }

    /** Remplit le dialogue ouvert (champs texte dans l'ordre) et le valide. */
    private static void dialogueTexte(String... valeurs) {
        List<TextField> champs = tous(dialogue().getContent(), TextField.class);
        // Values fill the text fields in tree order. Fields beyond the given values are left as
        // the dialog set them; for example, the binary analysis passes only a name and a price.
        for (int i = 0; i < valeurs.length; i++) texte(champs.get(i), valeurs[i]);
        repondre(ButtonType.OK);
    }

    /** Choisit un patient interne dans le sélecteur du formulaire ; attend que les listes soient là. */
    private static SelecteurPatient choisirPatientInterne(VBox corps) {
        SelecteurPatient sel = tous(corps, SelecteurPatient.class).get(0);
        // The second toggle selects the internal patient list. The second combo box is then the
        // one that lists those patients.
        cliquer(tous(sel, ToggleButton.class).get(1));
        @SuppressWarnings("unchecked")
        ComboBox<Object> combo = tous(sel, ComboBox.class).get(1);
        // Exactly one item is expected because only patient 801 is seeded for the establishment.
        attendre(() -> combo.getItems().size() == 1);
        fx(() -> combo.getSelectionModel().select(0));
        return sel;
    }

    /* ==================== Services ==================== */

    @Test
    @SuppressWarnings("unchecked")
    void serviceAvecChefTypeEtMedecinModifieSansPerdreSesMembresPuisSupprime() {
        semer("comptes", new JSONObject().put("id", 901).put("espace", "medecin").put("role", "medecin")
                .put("etablissement_id", 2).put("nom", "Kaci").put("prenom", "Nadia").put("email", "kaci@clinique.dz"));
        semer("comptes", new JSONObject().put("id", 902).put("espace", "medecin").put("role", "assistant")
                .put("etablissement_id", 2).put("nom", "Saidi").put("prenom", "Omar").put("email", "saidi@clinique.dz"));
        semer("types_consultation", new JSONObject().put("id", 903).put("designation", "Échographie cardiaque")
                .put("tarif", 3000).put("duree_estimee", 30));
        naviguer("menuEtab.services");
        cliquer("#btnAjouter");
        VBox corps = noeud("#corps");
        // The form is ready once it shows three checkboxes: one for the seeded consultation type,
        // one for the doctor and one for the assistant.
        attendre(() -> tous(corps, CheckBox.class).size() == 3);
        texte(tous(corps, TextField.class).get(0), "Cardiologie");

        // With only a name and no head of service chosen, validation shows the invalid-input alert
        // and nothing is stored.
        cliquer("#btnValider");
        assertEquals(I18n.t("servicesEtab.saisieInvalide"), alerte());
        assertTrue(ServeurStub.table("services").isEmpty());

        ComboBox<String[]> chef = tous(corps, ComboBox.class).get(0);
        List<CheckBox> cases = tous(corps, CheckBox.class); // types, médecins, assistants
        // Boxes 0 and 1 are the type 903 and the doctor 901. The service is therefore expected to
        // store types [903] and doctors [901], with 901 as head. The assistant box stays
        // unchecked.
        fx(() -> { chef.getSelectionModel().select(0); cases.get(0).setSelected(true); cases.get(1).setSelected(true); });
        cliquer("#btnValider");
        attendre(() -> ServeurStub.table("services").size() == 1);
        JSONObject service = ligneStub("services", 0);
        assertEquals(901, service.getInt("chef_service_id"));
        assertEquals(List.of(903), service.getJSONArray("types_consultation").toList());
        assertEquals(List.of(901), service.getJSONArray("medecins").toList());
        ModeleService affiche = (ModeleService) lignes("#tableServices", 1).get(0);
        assertEquals("Kaci Nadia", affiche.getChefServiceNom());
        assertEquals(1, affiche.getNbMedecins());

        cliquer(actions("#tableServices", 0).get(0));
        VBox corpsModif = noeud("#corps");
        // Two checked boxes show that the edit form has reloaded the service's type and doctor.
        // Changing only the name must then keep doctors [901] and types [903].
        attendre(() -> tous(corpsModif, CheckBox.class).stream().filter(CheckBox::isSelected).count() == 2);
        texte(tous(corpsModif, TextField.class).get(0), "Cardiologie adulte");
        cliquer("#btnValider");
        attendre(() -> "Cardiologie adulte".equals(ligneStub("services", 0).optString("designation")));
        assertEquals(List.of(901), ligneStub("services", 0).getJSONArray("medecins").toList());
        assertEquals(List.of(903), ligneStub("services", 0).getJSONArray("types_consultation").toList());

        // un référentiel indisponible : l'erreur est affichée et la modification ne peut effacer les types du service
        ServeurStub.PANNES.add("/api/v1/etablissement/types-consultation/all");
        // Waiting for the single row makes the action buttons come from a settled table before the
        // edit is opened.
        lignes("#tableServices", 1);
        cliquer(actions("#tableServices", 0).get(0));
        assertEquals("Erreur interne.", alerte());
        Button valider = noeud("#btnValider");
        cliquer(valider);
        assertTrue(fx(valider::isDisabled));
        assertEquals(List.of(903), ligneStub("services", 0).getJSONArray("types_consultation").toList());
        ServeurStub.PANNES.clear();
        cliquer("#btnAnnuler");

        lignes("#tableServices", 1);
        // In the services table, action 1 is delete; it takes effect only after a YES
        // confirmation.
        cliquer(actions("#tableServices", 0).get(1));
        repondre(ButtonType.YES);
        attendre(() -> ServeurStub.table("services").isEmpty());
        lignes("#tableServices", 0);
    }

    /* ==================== Blocs et chambres ==================== */

    @Test
    void blocAjouteTrouveModifieSupprime() {
        naviguer("menuEtab.blocs");
        cliquer("#btnAjouter");
        dialogueTexte("Bloc cardiaque");
        lignes("#tableBlocs", 1);
        cliquer("#btnAjouter");
        dialogueTexte("Salle neuro");
        lignes("#tableBlocs", 2);

        // An upper-case query matches "Salle neuro", so the search ignores case. The filtered
        // table then shows that bloc alone at row 0.
        saisir("#champRecherche", "NEURO");
        cliquer("#btnRechercher");
        assertEquals("Salle neuro", ((ModeleBloc) lignes("#tableBlocs", 1).get(0)).getDesignation());

        cliquer(actions("#tableBlocs", 0).get(0));
        dialogueTexte("Salle neurochirurgie");
        // The bloc shown at row 0 of the filtered table is stored second, at index 1, which is why
        // the rename is awaited there.
        attendre(() -> "Salle neurochirurgie".equals(ligneStub("blocs", 1).optString("designation")));
        attendreLigne("#tableBlocs", 0, "Salle neurochirurgie");

        cliquer(actions("#tableBlocs", 0).get(1));
        repondre(ButtonType.YES);
        attendre(() -> ServeurStub.table("blocs").size() == 1);
        assertEquals("Bloc cardiaque", ligneStub("blocs", 0).getString("designation"));
    }

    @Test
    void chambreAjouteeTrouveeModifieeSupprimee() {
        naviguer("menuEtab.chambres");
        cliquer("#btnAjouter");
        // The dialog fields are, in order, name, number of beds and price per night.
        dialogueTexte("Chambre 101", "2", "3500");
        lignes("#tableChambres", 1);
        cliquer("#btnAjouter");
        dialogueTexte("Suite 7", "1", "8000");
        lignes("#tableChambres", 2);

        saisir("#champRecherche", "suite");
        cliquer("#btnRechercher");
        ModeleChambre suite = (ModeleChambre) lignes("#tableChambres", 1).get(0);
        assertEquals("Suite 7", suite.getDesignation());
        // "Suite 7" has one bed and no stay, so all of its one bed is available.
        assertEquals(1, suite.getLitsDisponibles());

        cliquer(actions("#tableChambres", 0).get(0));
        dialogueTexte("Suite 7", "3", "9000");
        attendre(() -> ligneStub("chambres", 1).optInt("nbr_lits") == 3);
        assertEquals(9000.0, ligneStub("chambres", 1).getDouble("prix_nuitee"));
        // The table shows the price per night with its currency, here "9000 DZD".
        attendreLigne("#tableChambres", 0, "9000 DZD");

        cliquer(actions("#tableChambres", 0).get(1));
        repondre(ButtonType.YES);
        attendre(() -> ServeurStub.table("chambres").size() == 1);
        assertEquals("Chambre 101", ligneStub("chambres", 0).getString("designation"));
    }

    /* ==================== Hospitalisations ==================== */

    @Test
    @SuppressWarnings("unchecked")
    void hospitalisationAjouteeModifieePayeeImprimeeSupprimee() {
        patientInterne();
        semer("chambres", new JSONObject().put("id", 811).put("designation", "Chambre 101").put("nbr_lits", 2).put("prix_nuitee", 3500));
        naviguer("menuEtab.hospitalisations");
        cliquer("#btnAjouter");
        VBox corps = noeud("#corps");
        choisirPatientInterne(corps);
        // The room combo is the third combo box in tree order, counted after the patient
        // selector's combos.
        ComboBox<Object> chambre = tous(corps, ComboBox.class).get(2);
        attendre(() -> chambre.getItems().size() == 1);
        List<DatePicker> dates = tous(corps, DatePicker.class);
        // An end date one day before the start must be refused with the invalid-dates alert before
        // anything is stored.
        fx(() -> { chambre.getSelectionModel().select(0); dates.get(0).setValue(AUJ); dates.get(1).setValue(AUJ.minusDays(1)); });
        cliquer("#btnValider");
        assertEquals(I18n.t("hospitalisationsEtab.datesInvalides"), alerte());

        fx(() -> dates.get(1).setValue(AUJ.plusDays(3)));
        cliquer("#btnValider");
        // A stay from today to today plus 3 is 3 nights, and at 3500 per night the stored price is
        // 10500.
        attendre(() -> ServeurStub.table("hospitalisations").size() == 1);
        JSONObject sejour = ligneStub("hospitalisations", 0);
        assertEquals(10500.0, sejour.getDouble("prix"));
        ModeleHospitalisation affiche = (ModeleHospitalisation) lignes("#tableHospit", 1).get(0);
        assertEquals("Brahimi Yacine", affiche.getPatientNomComplet());
        assertEquals("Chambre 101", affiche.getChambreDesignation());

        cliquer(actions("#tableHospit", 0).get(0));
        VBox corpsModif = noeud("#corps");
        SelecteurPatient sel = tous(corpsModif, SelecteurPatient.class).get(0);
        // The edit form loads its patient asynchronously. It is ready once the selector holds
        // patient 801 as an internal ("libre") patient.
        attendre(() -> "801".equals(sel.getPatientId()) && "libre".equals(sel.getType()));
        fx(() -> tous(corpsModif, DatePicker.class).get(1).setValue(AUJ.plusDays(2)));
        cliquer("#btnValider");
        // Shortening the stay to 2 nights recomputes the price as 2 × 3500 = 7000.
        attendre(() -> ligneStub("hospitalisations", 0).getDouble("prix") == 7000.0);

        lignes("#tableHospit", 1);
        // For an unpaid stay, action 1 pays it once YES is confirmed. Once paid, the same position
        // opens the receipt preview instead.
        cliquer(actions("#tableHospit", 0).get(1));
        repondre(ButtonType.YES);
        attendre(() -> ligneStub("hospitalisations", 0).optBoolean("paye"));
        assertEquals(AUJ.toString(), ligneStub("hospitalisations", 0).getString("date_paiement"));
        attendre(() -> ((ModeleHospitalisation) lignes("#tableHospit", 1).get(0)).estPaye());
        cliquer(actions("#tableHospit", 0).get(1));
        DialogPane recu = dialogue();
        assertEquals(I18n.t("impression.apercu"), fx(recu::getHeaderText));
        assertTrue(tous(recu.getContent(), Label.class).stream().anyMatch(l -> l.getText().contains("Brahimi Yacine")));
        repondre(ButtonType.CLOSE);

        naviguer("menuEtab.chambres");
        // The room has 2 beds and the stay occupies one of them, so 1 bed is available.
        assertEquals(1, ((ModeleChambre) lignes("#tableChambres", 1).get(0)).getLitsDisponibles());

        naviguer("menuEtab.hospitalisations");
        lignes("#tableHospit", 1);
        // Action 2 deletes the stay after a YES confirmation.
        cliquer(actions("#tableHospit", 0).get(2));
        repondre(ButtonType.YES);
        attendre(() -> ServeurStub.table("hospitalisations").isEmpty());
    }

    /* ==================== Analyses ==================== */

    @Test
    @SuppressWarnings("unchecked")
    void analyseDeChaqueModeAjouteeModifieeSupprimee() {
        naviguer("menuEtab.analyses");
        cliquer("#btnAjouter");
        // In the default mode, the four fields are name, price, minimum and maximum. The table
        // later shows the last two as the reference "0.7 - 1.1".
        dialogueTexte("Glycémie", "800", "0.7", "1.1");
        cliquer("#btnAjouter");
        DialogPane d = dialogue();
        ComboBox<String[]> mode = tous(d.getContent(), ComboBox.class).get(0);
        // Choosing the second mode makes the analysis binary. Only name and price are then filled,
        // and the possible values default to ["positif", "negatif"].
        choisir(mode, fx(() -> mode.getItems().get(1)));
        dialogueTexte("Test de grossesse", "1200");
        attendre(() -> ServeurStub.table("analyses").size() == 2);
        assertEquals("1.1", ligneStub("analyses", 0).getString("max"));
        assertEquals(List.of("positif", "negatif"), ligneStub("analyses", 1).getJSONArray("valeurs_possibles").toList());
        List<ModeleAnalyseEtab> affichees = lignes("#tableAnalyses", 2);
        assertEquals("0.7 - 1.1", affichees.get(0).getReference());
        assertTrue(affichees.get(1).estBinaire());

        cliquer(actions("#tableAnalyses", 1).get(0));
        // The second combo in the binary edit dialog selects the pair of values. Its second entry
        // stores ["normal", "anormal"] and is displayed as "normal / anormal".
        ComboBox<String[]> paire = tous(dialogue().getContent(), ComboBox.class).get(1);
        fx(() -> paire.getSelectionModel().select(1));
        repondre(ButtonType.OK);
        attendre(() -> ligneStub("analyses", 1).getJSONArray("valeurs_possibles").toList().equals(List.of("normal", "anormal")));
        attendreLigne("#tableAnalyses", 1, "normal / anormal");

        lignes("#tableAnalyses", 2);
        // Deleting the first analysis, "Glycémie", leaves "Test de grossesse" as the only stored
        // row.
        cliquer(actions("#tableAnalyses", 0).get(1));
        repondre(ButtonType.YES);
        attendre(() -> ServeurStub.table("analyses").size() == 1);
        assertEquals("Test de grossesse", ligneStub("analyses", 0).getString("designation"));
    }

    /* ==================== Bilans ==================== */

    @Test
    @SuppressWarnings("unchecked")
    void bilanAvecDeuxResultatsFiltreVuModifieSupprime() {
        patientInterne();
        semer("analyses", new JSONObject().put("id", 701).put("designation", "Glycémie").put("prix", 800)
                .put("mode_valeur", "intervalle").put("min", "0.7").put("max", "1.1"));
        semer("analyses", new JSONObject().put("id", 702).put("designation", "Test de grossesse").put("prix", 1200)
                .put("mode_valeur", "binaire").put("valeurs_possibles", new JSONArray().put("positif").put("negatif")));
        naviguer("menuEtab.bilans");
        cliquer("#btnAjouter");
        VBox corps = noeud("#corps");
        choisirPatientInterne(corps);
        // Once the patient is chosen, a third combo box for the first analysis appears. Choosing
        // the interval analysis (701) gives the single text field that takes "0.95".
        attendre(() -> tous(corps, ComboBox.class).size() == 3);
        fx(() -> tous(corps, ComboBox.class).get(2).getSelectionModel().select(0));
        texte(tous(corps, TextField.class).get(0), "0.95");
        // Adding an analysis adds combo boxes 3 and 4. The first picks the binary analysis (702);
        // the second takes its result as a value among "positif" and "negatif".
        cliquer(tous(corps, Button.class).stream().filter(b -> b.getText().equals(I18n.t("bilansEtab.ajouterAnalyse"))).findFirst().get());
        fx(() -> tous(corps, ComboBox.class).get(3).getSelectionModel().select(1));
        fx(() -> tous(corps, ComboBox.class).get(4).setValue("positif"));
        cliquer("#btnValider");
        attendre(() -> ServeurStub.table("bilans").size() == 1);
        JSONArray resultats = ligneStub("bilans", 0).getJSONArray("analyses");
        // Results are stored in the order the analyses were added: the interval result first, then
        // the binary one.
        assertEquals(2, resultats.length());
        assertEquals("0.95", resultats.getJSONObject(0).getString("resultat"));
        assertEquals("positif", resultats.getJSONObject(1).getString("resultat"));
        assertEquals(2, ((ModeleBilan) lignes("#tableBilans", 1).get(0)).getNbAnalyses());

        // A start date of tomorrow excludes today's bilan, so the table becomes empty. The range
        // today to today shows it again.
        fx(() -> ((DatePicker) noeud("#dateDebut")).setValue(AUJ.plusDays(1)));
        cliquer("#btnFiltrer");
        lignes("#tableBilans", 0);
        fx(() -> ((DatePicker) noeud("#dateDebut")).setValue(AUJ));
        fx(() -> ((DatePicker) noeud("#dateFin")).setValue(AUJ));
        cliquer("#btnFiltrer");
        lignes("#tableBilans", 1);

        cliquer(actions("#tableBilans", 0).get(0));
        DialogPane detail = dialogue();
        assertTrue(tous(detail.getContent(), Label.class).stream()
                .anyMatch(l -> l.getText().equals("Glycémie : 0.95  (0.7 - 1.1)")));
        repondre(ButtonType.CLOSE);

        cliquer(actions("#tableBilans", 0).get(1));
        VBox corpsModif = noeud("#corps");
        SelecteurPatient sel = tous(corpsModif, SelecteurPatient.class).get(0);
        // Only the interval analysis has a text field, so a single field shows that the edit form
        // has reloaded the bilan's results.
        attendre(() -> "801".equals(sel.getPatientId()) && tous(corpsModif, TextField.class).size() == 1);
        texte(tous(corpsModif, TextField.class).get(0), "1.3");
        cliquer("#btnValider");
        attendre(() -> "1.3".equals(ligneStub("bilans", 0).getJSONArray("analyses").getJSONObject(0).optString("resultat")));

        lignes("#tableBilans", 1);
        // In the bilans table, action 0 shows the detail, 1 edits and 2 deletes after a YES
        // confirmation.
        cliquer(actions("#tableBilans", 0).get(2));
        repondre(ButtonType.YES);
        attendre(() -> ServeurStub.table("bilans").isEmpty());
    }
}
