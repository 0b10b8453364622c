/*
 * End-to-end tests of the establishment space. Each test may seed ServeurStub tables, logs in as
 * the establishment whose rows are owned by etablissement:2, opens a page by menu key, and checks
 * both what is shown and the stored rows. semerMedecinsEtConsultations adds two doctors and an
 * assistant of the establishment, plus four consultations; one of these is by doctor 1, who is not
 * attached to it, so counts and totals must leave it out. champs collects input controls depth
 * first in form order, action finds a row's button by tooltip and item, and textes joins visible
 * texts with | so that a contains check can require a whole value.
 */
package alriren.etablissement;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.Models.ModeleConsultationEtab;
import alriren.Models.ModeleImpayePatient;
import alriren.Models.ModeleMedecinAffilie;
import alriren.Models.ModelePatient;
import alriren.Models.ModelePatientLibre;
import alriren.Models.ModeleTypeConsultation;
import alriren.Models.Session;
import alriren.stub.ServeurStub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Espace établissement : tableau de bord, profil, médecins, patients, file, types, consultations, impayés. */
class EtablissementTest {

    /**
     * Today's date in ISO form, the same yyyy-MM-dd form that LocalDate.toString gives the
     * consultation dates.
     */
    private static final String AUJOURDHUI = LocalDate.now().toString();

    @BeforeEach
    void demarrerProgramme() throws Exception {
        // Only the program is started here: tests that seed data do so before
        // connecterEtablissement, and the others log in as their first step.
        demarrer();
    }

    @Test
    void tableauDeBordCompteMedecinsOperationsEtConsultations() {
        semerMedecinsEtConsultations();
        // An unpaid, pending operation of the establishment, so the operations counter shows 1.
        ServeurStub.table("operations").add(new JSONObject().put("id", 701).put("proprietaire", "etablissement:2")
                .put("patient_id", 11).put("patient_concerne_id", 11).put("patient_concerne_type", "patient")
                .put("date", AUJOURDHUI).put("heure", "08:00").put("prix", 50000).put("paye", false).put("statut", "en_attente"));
        connecterEtablissement();
        // Consultations 601, 602 and 603 belong to establishment doctors; 604, by doctor 1, is not
        // counted, which gives 3.
        attendre(() -> texte("#lblStatConsultations").equals("3"));
        assertEquals("3", texte("#lblStatMedecins"));      // deux médecins et un assistant
        attendre(() -> texte("#lblStatOperations").equals("1"));
        // Only consultation 603 is paid, so the benefit starts with its 1800; startsWith leaves
        // the rest of the text unchecked.
        attendre(() -> texte("#lblStatBenefice").startsWith("1800"));   // la consultation payée
        cliquer("#btnAccesConsultations");
        attendre(() -> ((TableView<?>) noeud("#tableConsultations")).getItems().size() == 3);
    }

    @Test
    void profilModifieEtAfficheDeNouveau() {
        connecterEtablissement();
        naviguer("menu.monCompte");
        attendre(() -> !((GridPane) noeud("#grilleInfos")).getChildren().isEmpty());
        cliquer("#btnModifier");
        List<Node> c = champs();
        // Indices 6 and 7 hold the new password and its confirmation.
        remplir(c.get(6), "nouveau1");
        remplir(c.get(7), "autre12");
        repondre(ButtonType.OK);
        assertEquals(I18n.t("monCompte.motDePasseNonIdentique"), alerte());

        cliquer("#btnModifier");
        c = champs();
        remplir(c.get(0), "Clinique Es Salam");
        remplir(c.get(3), "0419999999");
        // Item 1 of the combo at index 5 is stored as wilaya_id 16, per the assertions, and is
        // shown back by name in the info grid.
        choisir(c.get(5), 1);
        remplir(c.get(6), "nouveau1");
        remplir(c.get(7), "nouveau1");
        repondre(ButtonType.OK);
        assertEquals(I18n.t("monCompte.profilMaj"), alerte());
        JSONObject compte = ServeurStub.trouver("comptes", 2);
        assertEquals("Clinique Es Salam", compte.getString("designation"));
        assertEquals(16, compte.getInt("wilaya_id"));
        assertEquals("nouveau1", compte.getString("password"));
        // The trailing | makes each check match a whole label text.
        attendre(() -> textes(noeud("#grilleInfos")).contains("Clinique Es Salam|")
                && textes(noeud("#grilleInfos")).contains("Alger|"));
    }

    @Test
    void medecinEtAssistantAjoutesModifiesSupprimesEtMedecinConnecte() {
        connecterEtablissement();
        naviguer("menuEtab.medecins");
        // un médecin sans spécialité est refusé
        cliquer("#btnAjouter");
        // Role 0 with specialite -1 leaves the speciality unselected, which must be refused for a
        // doctor.
        remplirSoignant("Kaci", "nadia.kaci@alriren.dz", 0, -1);
        repondre(ButtonType.OK);
        assertEquals(I18n.t("medecinsEtab.saisieInvalide"), alerte());

        cliquer("#btnAjouter");
        // Speciality item 1 is stored as specialite_id 2, and the account is tied to establishment
        // 2 with the role medecin.
        remplirSoignant("Kaci", "nadia.kaci@alriren.dz", 0, 1);
        repondre(ButtonType.OK);
        attendre(() -> compte("nadia.kaci@alriren.dz") != null);
        JSONObject medecin = compte("nadia.kaci@alriren.dz");
        assertEquals("medecin", medecin.getString("role"));
        assertEquals(2, medecin.getInt("etablissement_id"));
        assertEquals(2, medecin.getInt("specialite_id"));

        cliquer("#btnAjouter");
        List<Node> c = remplirSoignant("Ziani", "omar.ziani@alriren.dz", 1, -1);
        // Role 1 makes an assistant. Checkboxes 11 and 14 grant the two permissions asserted
        // below, while medicament_perm stays false.
        fx(() -> { ((CheckBox) c.get(11)).setSelected(true); ((CheckBox) c.get(14)).setSelected(true); });
        repondre(ButtonType.OK);
        attendre(() -> compte("omar.ziani@alriren.dz") != null);
        JSONObject assistant = compte("omar.ziani@alriren.dz");
        assertEquals("assistant", assistant.getString("role"));
        assertTrue(assistant.getBoolean("rdv_perm") && assistant.getBoolean("patients_perm"));
        assertFalse(assistant.getBoolean("medicament_perm"));

        // Picks the assistant's row by the start of its email, since the two rows share the other
        // filled fields.
        Predicate<ModeleMedecinAffilie> estAssistant = m -> m.getEmail().startsWith("omar");
        attendre(() -> ((TableView<?>) noeud("#tableMedecins")).getItems().size() == 2);
        action("#tableMedecins", estAssistant, I18n.t("commun.modifier"));
        remplir(champs().get(3), "0770000000");
        repondre(ButtonType.OK);
        // assistant is the stored object itself, so the poll sees the edit once it is saved.
        attendre(() -> "0770000000".equals(assistant.optString("telephone")));
        // Saving the edit keeps the permissions granted at creation.
        assertTrue(assistant.getBoolean("rdv_perm") && assistant.getBoolean("patients_perm"));

        action("#tableMedecins", estAssistant, I18n.t("commun.supprimer"));
        // The confirmation is passed through alerte(); its text is not checked.
        alerte();
        attendre(() -> compte("omar.ziani@alriren.dz") == null);
        attendre(() -> ((TableView<?>) noeud("#tableMedecins")).getItems().size() == 1);

        cliquer("#btnDeconnexion");
        // The new doctor logs in with the password set by remplirSoignant.
        connecter("nadia.kaci@alriren.dz", "secret12", Session.ESPACE_MEDECIN);
        assertFalse(Session.estEtablissement());
        // An establishment's doctor is a doctor but not independent, and has no sub-users menu.
        assertTrue(Session.isMedecin() && !Session.estIndependant());
        assertTrue(texte("#lblUtilisateur").contains("Kaci"));
        assertFalse(menu().contains(I18n.t("menu.sousUtilisateurs")));
    }

    @Test
    void horairesDuMedecinAjouteUnCreneau() {
        semerMedecinsEtConsultations();
        connecterEtablissement();
        naviguer("menuEtab.medecins");
        // Targets seeded doctor 501. The hours page it opens is then searched through fenetre()
        // rather than noeud.
        action("#tableMedecins", (ModeleMedecinAffilie m) -> m.getId().equals("501"), I18n.t("medecinsEtab.horaires"));
        Parent fenetre = fenetre();
        Button ajouter = fx(() -> (Button) fenetre.lookup("#btnAjouter"));
        cliquer(ajouter);
        fx(() -> ((CheckBox) champs().get(2)).setSelected(true));   // Lundi, 08:00-17:00
        repondre(ButtonType.OK);
        attendre(() -> ServeurStub.table("horaires").stream().anyMatch(h -> "Lundi".equals(h.optString("jour_semaine"))));
        // The window's table must show the new slot without being reopened.
        attendre(() -> fx(() -> ((TableView<?>) fenetre.lookup("#tableHoraires")).getItems().size()) == 1);
        fermerDialogues();
    }

    @Test
    void calendrierDuMedecinAjouteUneIndisponibiliteSansDeconnecter() {
        semerMedecinsEtConsultations();
        connecterEtablissement();
        naviguer("menuEtab.medecins");
        action("#tableMedecins", (ModeleMedecinAffilie m) -> m.getId().equals("501"), I18n.t("medecinsEtab.calendrier"));
        Parent fenetre = fenetre();
        cliquer(fx(() -> (Button) fenetre.lookup("#btnAjouter")));
        remplir(champs().get(5), "Congrès de cardiologie");
        repondre(ButtonType.OK);
        attendre(() -> ServeurStub.table("indisponibilites").stream()
                .anyMatch(i -> "Congrès de cardiologie".equals(i.optString("raison"))));
        attendre(() -> fx(() -> ((TableView<?>) fenetre.lookup("#tableIndispos")).getItems().size()) == 1);
        // The window's calendar must mark the new unavailability.
        assertTrue(fx(() -> fenetre.lookup(".cal-indispo") != null));
        fermerDialogues();
        // After closing, the session is still the establishment's and its menu is present, so
        // managing a doctor's calendar did not switch account.
        assertTrue(Session.estEtablissement());
        assertNotNull(noeud("#vBoxMenu"));
    }

    @Test
    void patientLibreAjouteModifieSupprime() {
        connecterEtablissement();
        naviguer("menuEtab.patients");
        TabPane onglets = noeud(".tab-pane");
        // Tab 1 holds the establishment's own patients, added through btnAjouterLibre.
        fx(() -> onglets.getSelectionModel().select(1));
        cliquer("#btnAjouterLibre");
        List<Node> c = champs();
        remplir(c.get(0), "Bouzid");
        remplir(c.get(1), "Amel");
        remplir(c.get(2), "0555123456");
        // Gender item 1 is stored as femme; index 3 is left as it is.
        choisir(c.get(4), 1);
        repondre(ButtonType.OK);
        attendre(() -> ServeurStub.table("patients_libres").size() == 1);
        JSONObject libre = ServeurStub.table("patients_libres").get(0);
        assertEquals("etablissement:2", libre.getString("proprietaire"));
        assertEquals("femme", libre.getString("genre"));
        attendre(() -> ((TableView<?>) noeud("#tableLibres")).getItems().size() == 1);

        // A predicate that accepts any item picks the first filled row.
        action("#tableLibres", (ModelePatientLibre p) -> true, I18n.t("commun.modifier"));
        remplir(champs().get(2), "0666000000");
        repondre(ButtonType.OK);
        attendre(() -> "0666000000".equals(libre.optString("telephone")));
        // Both the stored row and the table cell must show the new phone number.
        attendre(() -> textes(noeud("#tableLibres")).contains("0666000000|"));

        action("#tableLibres", (ModelePatientLibre p) -> true, I18n.t("commun.supprimer"));
        alerte();
        attendre(() -> ServeurStub.table("patients_libres").isEmpty());
        attendre(() -> ((TableView<?>) noeud("#tableLibres")).getItems().isEmpty());
    }

    @Test
    void prochesDUnPatientDeLaPlateforme() {
        connecterEtablissement();
        naviguer("menuEtab.patients");
        // Three platform patients are listed, and the search then keeps only one.
        attendre(() -> ((TableView<?>) noeud("#tablePublics")).getItems().size() == 3);
        saisir("#champRecherchePublics", "haddad");
        cliquer("#btnRecherchePublics");
        attendre(() -> ((TableView<?>) noeud("#tablePublics")).getItems().size() == 1);
        action("#tablePublics", (ModelePatient p) -> true, I18n.t("patientsEtab.proches"));
        // The relatives dialog lists each relative as a name, an em dash and the relation.
        assertTrue(textes(dialogue().getContent()).contains("Haddad Sami  —  Fils|"));
        repondre(ButtonType.CLOSE);
    }

    @Test
    void fileDAttenteAjoutAppelEtStatut() {
        connecterEtablissement();
        naviguer("menuEtab.fileAttente");
        cliquer("#btnAjouter");
        List<Node> c = champs();
        // Patient item 0 and the reason at index 3 are stored as one queue row owned by
        // etablissement:2.
        choisir(c.get(1), 0);
        remplir(c.get(3), "Douleur thoracique");
        repondre(ButtonType.OK);
        attendre(() -> ServeurStub.table("file_attente").size() == 1);
        JSONObject ligne = ServeurStub.table("file_attente").get(0);
        assertEquals("etablissement:2", ligne.getString("proprietaire"));
        attendre(() -> textes(noeud("#tableFile")).contains("Douleur thoracique|"));

        // Calling the next patient moves the row to en_cours, which the table shows translated.
        cliquer("#btnAppeler");
        attendre(() -> "en_cours".equals(ligne.optString("statut")));
        attendre(() -> textes(noeud("#tableFile")).contains(I18n.t("queue.enCours") + "|"));
        // The status combo box inside the row; selecting item 2 stores termine.
        ComboBox<?> statut = fx(() -> (ComboBox<?>) ((TableView<?>) noeud("#tableFile")).lookup(".combo-box"));
        choisir(statut, 2);
        attendre(() -> "termine".equals(ligne.optString("statut")));
    }

    @Test
    void typeDeConsultationAjouteModifieSupprime() {
        connecterEtablissement();
        naviguer("menuEtab.typesConsultations");
        cliquer("#btnAjouter");
        List<Node> c = champs();
        remplir(c.get(0), "Consultation cardiologique");
        // Index 2 is the tarif and index 3 the duration; index 1 is skipped.
        remplir(c.get(2), "2500");
        remplir(c.get(3), "30");
        repondre(ButtonType.OK);
        attendre(() -> ServeurStub.table("types_consultation").size() == 1);
        JSONObject type = ServeurStub.table("types_consultation").get(0);
        assertEquals("etablissement:2", type.getString("proprietaire"));
        assertEquals(2500, type.getDouble("tarif"));
        attendre(() -> ((TableView<?>) noeud("#tableTypes")).getItems().size() == 1);

        action("#tableTypes", (ModeleTypeConsultation t) -> true, I18n.t("commun.modifier"));
        remplir(champs().get(2), "3000");
        repondre(ButtonType.OK);
        attendre(() -> type.getDouble("tarif") == 3000);
        // The table shows the tarif followed by DZD, here 3000 DZD in row 0.
        attendreLigne("#tableTypes", 0, "3000 DZD");

        action("#tableTypes", (ModeleTypeConsultation t) -> true, I18n.t("commun.supprimer"));
        alerte();
        attendre(() -> ServeurStub.table("types_consultation").isEmpty());
        attendre(() -> ((TableView<?>) noeud("#tableTypes")).getItems().isEmpty());
    }

    @Test
    void consultationsFiltreesParMedecinEtDatesEtDetail() {
        semerMedecinsEtConsultations();
        connecterEtablissement();
        naviguer("menuEtab.consultations");
        TableView<?> table = noeud("#tableConsultations");
        attendre(() -> table.getItems().size() == 3);
        ComboBox<String[]> medecin = noeud("#comboMedecin");
        // The doctor filter must be loaded before a value can be picked from it.
        attendre(() -> medecin.getItems().size() == 3);
        // Selects the entry whose first element is the account id 501.
        fx(() -> medecin.getItems().stream().filter(m -> "501".equals(m[0])).findFirst().ifPresent(medecin::setValue));
        fx(() -> ((DatePicker) noeud("#dateDebut")).setValue(LocalDate.now().minusDays(3)));
        fx(() -> ((DatePicker) noeud("#dateFin")).setValue(LocalDate.now()));
        cliquer("#btnFiltrer");
        // Doctor 501 with the range today-3 to today keeps only 601, dated yesterday; 602, ten
        // days old, falls outside the range.
        attendre(() -> table.getItems().size() == 1);
        assertTrue(textes(table).contains("Fièvre|"));
        action("#tableConsultations", (ModeleConsultationEtab x) -> true, I18n.t("consultationsEtab.voirDetail"));
        String detail = textes(dialogue().getContent());
        // The detail must show the stored diagnosis and, by name, the medicine seeded by id 41,
        // along with the patient and doctor names.
        assertTrue(detail.contains("Grippe saisonnière|") && detail.contains("Paracétamol|"), detail);
        assertTrue(detail.contains("Haddad Karim|") && detail.contains("Benamar Salim|"), detail);
        repondre(ButtonType.CLOSE);
    }

    @Test
    void impayesGroupesParPatientAvecLesTotaux() {
        semerMedecinsEtConsultations();
        ServeurStub.table("patients_libres").add(new JSONObject().put("id", 801).put("proprietaire", "etablissement:2")
                .put("nom", "Bouzid").put("prenom", "Amel").put("telephone", "0555123456"));
        ServeurStub.table("operations").add(new JSONObject().put("id", 701).put("proprietaire", "etablissement:2")
                .put("patient_id", 11).put("patient_concerne_id", 11).put("patient_concerne_type", "patient")
                .put("date", AUJOURDHUI).put("prix", 50000).put("paye", false).put("statut", "en_attente"));
        ServeurStub.table("hospitalisations").add(new JSONObject().put("id", 702).put("proprietaire", "etablissement:2")
                .put("patient_id", 801).put("patient_concerne_id", 801).put("patient_concerne_type", "libre")
                .put("date_entree", AUJOURDHUI).put("prix", 9000).put("paye", false));
        // Two prestations for patient 12, one of them paid, so only the unpaid 3000 counts.
        ServeurStub.table("prestations").add(new JSONObject().put("id", 703).put("proprietaire", "etablissement:2")
                .put("patient_id", 12).put("patient_concerne_id", 12).put("patient_concerne_type", "patient")
                .put("designation", "Soins infirmiers").put("prix_total", 3000).put("paye", false));
        ServeurStub.table("prestations").add(new JSONObject().put("id", 704).put("proprietaire", "etablissement:2")
                .put("patient_id", 12).put("patient_concerne_id", 12).put("patient_concerne_type", "patient")
                .put("designation", "Pansement").put("prix_total", 800).put("paye", true));
        connecterEtablissement();
        naviguer("menuEtab.impayes");
        TableView<ModeleImpayePatient> table = noeud("#tableImpayes");
        attendre(() -> table.getItems().size() == 3);
        // Haddad : consultations 2000 + 1500 (celle du médecin indépendant et celle payée exclues), opération 50000
        ModeleImpayePatient haddad = table.getItems().get(0);
        assertEquals("Haddad Karim", haddad.getPatientNomComplet());
        assertEquals(3500, haddad.getTotalConsultations());
        assertEquals(50000, haddad.getTotalOperations());
        assertEquals(53500, haddad.getTotalGlobal());
        // Rows follow decreasing totals: 53500, then 9000 for the free patient's hospitalisation,
        // then 3000 of prestations.
        assertEquals("Bouzid Amel", table.getItems().get(1).getPatientNomComplet());
        assertEquals(9000, table.getItems().get(1).getTotalHospitalisations());
        assertEquals(3000, table.getItems().get(2).getTotalPrestations());
        // The general total sums every row: 53500 + 9000 + 3000 = 65500.
        assertEquals(I18n.t("impayesEtab.totalGeneral") + " : 65500 DZD", texte("#lblTotalGeneral"));
        // p == haddad compares by reference, so the exact item read above is the one used.
        action("#tableImpayes", (ModeleImpayePatient p) -> p == haddad, I18n.t("consultationsEtab.voirDetail"));
        String detail = textes(dialogue().getContent());
        assertTrue(detail.contains("50000 DZD") && detail.contains("2000 DZD") && detail.contains("1500 DZD"), detail);
        repondre(ButtonType.CLOSE);
    }

    /* ==================== Données et aides ==================== */

    /** Deux médecins et un assistant de l'établissement ; des consultations, dont une d'un médecin indépendant. */
    private static void semerMedecinsEtConsultations() {
        // Accounts 501 to 503 sit in the doctor space, owned by etablissement:2 with specialite_id
        // 2; each email is built from the lowercased surname and each phone from the id.
        String[][] comptes = {{"501", "medecin", "Benamar", "Salim"}, {"502", "assistant", "Cherif", "Rym"},
                {"503", "medecin", "Djebbar", "Ines"}};
        for (String[] c : comptes)
            ServeurStub.table("comptes").add(new JSONObject().put("id", Integer.parseInt(c[0])).put("espace", "medecin")
                    .put("role", c[1]).put("nom", c[2]).put("prenom", c[3]).put("email", c[2].toLowerCase() + "@alriren.dz")
                    .put("password", "secret12").put("telephone", "0550000" + c[0]).put("specialite_id", 2)
                    .put("etablissement_id", 2).put("proprietaire", "etablissement:2"));
        // 601 also gets a diagnosis and a medicine id, which the consultation detail test reads
        // back.
        consultation(601, 501, 11, LocalDate.now().minusDays(1), 2000, false, "Fièvre")
                .put("diagnostic", "Grippe saisonnière").put("medicaments", new JSONArray().put(new JSONObject().put("id", 41)));
        consultation(602, 501, 11, LocalDate.now().minusDays(10), 1500, false, "Contrôle");
        consultation(603, 503, 11, LocalDate.now(), 1800, true, "Suivi");
        // Consultation 604 belongs to doctor 1, outside the establishment, and must be excluded
        // from its counts and totals.
        consultation(604, 1, 11, LocalDate.now(), 900, false, "Hors établissement");
    }

    private static JSONObject consultation(int id, int medecin, int patient, LocalDate date, int prix, boolean paye, String motif) {
        // Every consultation is for a patient of type patient at 10:00 and is owned by
        // medecin:<id>.
        JSONObject c = new JSONObject().put("id", id).put("proprietaire", "medecin:" + medecin).put("medecin_id", medecin)
                .put("patient_id", patient).put("patient_concerne_id", patient).put("patient_concerne_type", "patient")
                .put("date", date.toString()).put("heure", "10:00").put("prix", prix).put("paye", paye).put("motif", motif);
        // The same object is added to the table and returned, so keys put on it afterwards, as for
        // 601, belong to that row.
        ServeurStub.table("consultations").add(c);
        return c;
    }

    private static JSONObject compte(String email) {
        // Returns null when no account has this email, which the tests poll for after a creation
        // or a deletion.
        return ServeurStub.table("comptes").stream().filter(c -> email.equals(c.optString("email"))).findFirst().orElse(null);
    }

    /** Remplit le formulaire médecin/assistant ; rôle 0 = médecin, 1 = assistant ; spécialité -1 = aucune. */
    private static List<Node> remplirSoignant(String nom, String email, int role, int specialite) {
        // Indices 0 to 9 follow the form: name, first name, email, phone, gender, birth date,
        // role, speciality, password and confirmation. The list is returned so that a caller can
        // tick permission boxes further on.
        List<Node> c = champs();
        remplir(c.get(0), nom);
        remplir(c.get(1), "Nadia");
        remplir(c.get(2), email);
        remplir(c.get(3), "0550111222");
        choisir(c.get(4), 1);
        fx(() -> ((DatePicker) c.get(5)).setValue(LocalDate.of(1985, 3, 14)));
        choisir(c.get(6), role);
        // -1 skips the speciality combo entirely.
        if (specialite >= 0) choisir(c.get(7), specialite);
        remplir(c.get(8), "secret12");
        remplir(c.get(9), "secret12");
        return c;
    }

    /** Champs de saisie du dialogue au premier plan, dans l'ordre du formulaire. */
    private static List<Node> champs() {
        Node contenu = dialogue().getContent();
        return fx(() -> {
            List<Node> res = new ArrayList<>();
            collecter(contenu, res);
            return res;
        });
    }

    private static void collecter(Node n, List<Node> res) {
        // A matched control is not descended into, so the editor inside a combo box or date picker
        // is not collected as a separate field. DatePicker counts as a ComboBoxBase, and labels
        // are never collected.
        if (n instanceof TextInputControl || n instanceof ComboBoxBase || n instanceof CheckBox) res.add(n);
        else if (n instanceof Parent) for (Node enfant : ((Parent) n).getChildrenUnmodifiable()) collecter(enfant, res);
    }

    private static void remplir(Node champ, String valeur) { fx(() -> ((TextInputControl) champ).setText(valeur)); }

    private static void choisir(Node combo, int index) {
        attendre(() -> ((ComboBox<?>) combo).getSkin() != null);   // sans apparence, la liste ne déclenche pas son action
        fx(() -> ((ComboBox<?>) combo).getSelectionModel().select(index));
    }


    /** Textes des libellés et cellules sous un nœud, chacun suivi de « | ». */
    private static String textes(Node racine) {
        return fx(() -> {
            StringBuilder sb = new StringBuilder();
            // All .label texts come before all .table-cell texts. Each is followed by |, so
            // searching for "3000|" does not match a text "30000|" that merely begins with it.
            for (Node n : racine.lookupAll(".label")) sb.append(((Labeled) n).getText()).append('|');
            for (Node n : racine.lookupAll(".table-cell")) sb.append(((Labeled) n).getText()).append('|');
            return sb.toString();
        });
    }


    /** Clique sur le bouton d'action (par son info-bulle) de la ligne dont l'élément convient. */
    @SuppressWarnings("unchecked")
    private static <T> void action(String table, Predicate<T> quelle, String infoBulle) {
        TableView<T> t = noeud(table);
        Button[] bouton = new Button[1];
        // The search runs inside attendre so it retries until the row and its buttons are
        // rendered; the array carries the button out of the lambda.
        attendre(() -> {
            for (Node n : t.lookupAll(".table-row-cell")) {
                TableRow<T> ligne = (TableRow<T>) n;
                // Empty rows have a null item and are skipped before the predicate is applied.
                if (ligne.getItem() == null || !quelle.test(ligne.getItem())) continue;
                for (Node b : ligne.lookupAll(".button"))
                    if (b instanceof Button && ((Button) b).getTooltip() != null
                            && infoBulle.equals(((Button) b).getTooltip().getText())) {
                        bouton[0] = (Button) b;
                        return true;
                    }
            }
            return false;
        });
        cliquer(bouton[0]);
    }
}
