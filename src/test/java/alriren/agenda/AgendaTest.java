/*
 * Drives the doctor's hours, consultation types, calendar and appointment screens through the
 * TestApp helpers, and checks each result both in the displayed table and in the ServeurStub rows.
 * Every test starts the program, logs in as a doctor and opens its page by menu key. Forms are
 * then filled by index and submitted with OK, and row buttons are reached through action by row
 * and tooltip. The three editing tests also submit an invalid form and check its alert text, and
 * that the stub table size is unchanged.
 */
package alriren.agenda;

import static alriren.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

import alriren.Helpers.I18n;
import alriren.RendezVous.FXMLRendezVousController;
import alriren.stub.ServeurStub;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Horaires, types de consultation, calendrier et rendez-vous de l'espace médecin. */
class AgendaTest {

    @BeforeEach
    void demarrerProgramme() throws Exception {
        demarrer();
        connecterMedecin();
    }

    /* ==================== Aides ==================== */

    /** Champs du formulaire ouvert (enfants de sa grille, dans l'ordre d'ajout). */
    private static List<Node> champs() {
        // Nothing is filtered out, so labels count toward the indices. The list is a copy that
        // later grid changes do not alter.
        DialogPane pane = dialogue();
        return fx(() -> new ArrayList<>(((GridPane) pane.getContent()).getChildren()));
    }

    private static void ecrire(Node champ, String texte) { fx(() -> ((TextInputControl) champ).setText(texte)); }

    /** Bouton ou case d'une ligne du tableau, repéré par son infobulle (ou sa classe si null). */
    private static ButtonBase action(String table, int ligne, String infoBulle) {
        // The search runs inside attendre so it is retried until the row is rendered; the
        // one-element array carries the match out of the lambda.
        TableView<?> vue = noeud(table);
        ButtonBase[] trouve = new ButtonBase[1];
        attendre(() -> {
            // With a tooltip, only .btn-icon nodes are candidates; with null, the row's .check-box
            // is used.
            for (Node n : vue.lookupAll(infoBulle == null ? ".check-box" : ".btn-icon")) {
                // Walks up the parents to the enclosing TableCell, whose index must equal ligne.
                Node c = n;
                while (c != null && !(c instanceof TableCell)) c = c.getParent();
                // The || short-circuits, so no Button cast is applied to a checkbox when infoBulle
                // is null.
                boolean bulle = infoBulle == null || ((Button) n).getTooltip() != null
                        && infoBulle.equals(((Button) n).getTooltip().getText());
                if (c != null && ((TableCell<?, ?>) c).getIndex() == ligne && bulle) { trouve[0] = (ButtonBase) n; return true; }
            }
            return false;
        });
        return trouve[0];
    }

    private static void lignes(String table, int nombre) {
        TableView<?> vue = noeud(table);
        attendre(() -> vue.getItems().size() == nombre);
    }

    /**
     * Copies the list so later stub changes do not alter it; the JSONObjects in it are shared.
     */
    private static List<JSONObject> stub(String table) { return fx(() -> new ArrayList<>(ServeurStub.table(table))); }

    /** Textes de tous les libellés sous le nœud. */
    private static void textes(Node n, List<String> res) {
        if (n instanceof Labeled) res.add(((Labeled) n).getText());
        // The ScrollPane's content is visited through getContent(), in addition to the generic
        // child walk below.
        if (n instanceof ScrollPane) textes(((ScrollPane) n).getContent(), res);
        if (n instanceof Parent) for (Node e : ((Parent) n).getChildrenUnmodifiable()) textes(e, res);
    }

    /* ==================== Horaires ==================== */

    @Test
    void horairesAjoutesPourDeuxJoursModifiesBasculesSupprimes() {
        naviguer("menu.horaires");
        cliquer("#btnAjouter");
        List<Node> c = champs();
        // Two day boxes ticked in one form must produce two rows; the assertions below expect
        // Lundi first and Mercredi second.
        fx(() -> { ((CheckBox) c.get(4)).setSelected(true); ((CheckBox) c.get(2)).setSelected(true); });
        ecrire(c.get(8), "09:00");
        ecrire(c.get(10), "12:00");
        repondre(ButtonType.OK);
        lignes("#tableHoraires", 2);
        TableView<alriren.Models.ModeleHoraire> table = noeud("#tableHoraires");
        assertEquals("Lundi", fx(() -> table.getItems().get(0).getJourSemaine()));
        assertEquals("Mercredi", fx(() -> table.getItems().get(1).getJourSemaine()));
        // All rows must carry owner medecin:1 and the same start and end times, so one submission
        // wrote one row per ticked day.
        assertTrue(stub("horaires").stream().allMatch(h -> "medecin:1".equals(h.optString("proprietaire"))
                && "09:00".equals(h.optString("heure_debut")) && "12:00".equals(h.optString("heure_fin"))));

        cliquer(action("#tableHoraires", 0, I18n.t("commun.modifier")));
        List<Node> m = champs();
        // The edit form has its own layout: start and end sit at indices 1 and 3, not 8 and 10.
        ecrire(m.get(1), "10:00");
        ecrire(m.get(3), "13:00");
        repondre(ButtonType.OK);
        attendre(() -> "10:00".equals(table.getItems().get(0).getHeureDebut()));
        assertEquals("13:00", stub("horaires").stream().filter(h -> "Lundi".equals(h.optString("jour_semaine")))
                .findFirst().get().optString("heure_fin"));

        // null targets the checkbox of row 1, Mercredi, which must switch its availability off
        // both in the table and in the stub.
        cliquer(action("#tableHoraires", 1, null));
        attendre(() -> !table.getItems().get(1).isEstDisponible());
        assertFalse(stub("horaires").stream().filter(h -> "Mercredi".equals(h.optString("jour_semaine")))
                .findFirst().get().getBoolean("est_disponible"));

        cliquer(action("#tableHoraires", 0, I18n.t("commun.supprimer")));
        // Deletion goes through a confirmation that must be answered YES before the row count
        // drops to 1.
        repondre(ButtonType.YES);
        lignes("#tableHoraires", 1);
        assertEquals("Mercredi", stub("horaires").get(0).optString("jour_semaine"));

        cliquer("#btnAjouter");
        List<Node> f = champs();
        fx(() -> ((CheckBox) f.get(0)).setSelected(true));
        // A start of 14:00 after an end of 13:00 must be refused with horaires.saisieInvalide and
        // leave the stub with its single row.
        ecrire(f.get(8), "14:00");
        ecrire(f.get(10), "13:00");
        repondre(ButtonType.OK);
        assertEquals(I18n.t("horaires.saisieInvalide"), alerte());
        assertEquals(1, stub("horaires").size());
    }

    /* ==================== Types de consultation ==================== */

    @Test
    void typeAjouteModifieSupprimeEtDureeNulleRefusee() {
        naviguer("menu.typesConsultations");
        cliquer("#btnAjouter");
        List<Node> c = champs();
        ecrire(c.get(1), "Suivi");
        ecrire(c.get(3), "Contrôle après traitement");
        ecrire(c.get(5), "2000");
        ecrire(c.get(7), "15");
        repondre(ButtonType.OK);
        lignes("#tableTypes", 1);
        JSONObject type = stub("types_consultation").get(0);
        assertEquals("medecin:1", type.optString("proprietaire"));
        assertEquals(2000.0, type.getDouble("tarif"));
        assertEquals(15, type.getInt("duree_estimee"));
        // The new type is also returned by FXMLRendezVousController.chargerTypes.
        assertEquals("Suivi", FXMLRendezVousController.chargerTypes().get(0).getDesignation());

        cliquer(action("#tableTypes", 0, I18n.t("commun.modifier")));
        ecrire(champs().get(5), "2500");
        repondre(ButtonType.OK);
        attendre(() -> stub("types_consultation").get(0).getDouble("tarif") == 2500.0);

        cliquer("#btnAjouter");
        List<Node> z = champs();
        ecrire(z.get(1), "Urgence");
        ecrire(z.get(5), "3000");
        // A duration of 0 is refused even with a valid designation and tarif, and the stub still
        // holds one type.
        ecrire(z.get(7), "0");
        repondre(ButtonType.OK);
        assertEquals(I18n.t("typesConsultations.saisieInvalide"), alerte());
        assertEquals(1, stub("types_consultation").size());

        cliquer(action("#tableTypes", 0, I18n.t("commun.supprimer")));
        repondre(ButtonType.YES);
        lignes("#tableTypes", 0);
        assertTrue(stub("types_consultation").isEmpty());
    }

    /* ==================== Calendrier ==================== */

    /** Vrai si la case du jour donné (mois affiché) est marquée indisponible. */
    private static boolean marque(int jour) {
        // A day cell is a StackPane whose first child is a Label holding the day number. Only the
        // month shown is searched, so the number alone identifies the day.
        GridPane grille = noeud("#grilleMois");
        return fx(() -> grille.getChildren().stream().anyMatch(n -> n instanceof StackPane
                && String.valueOf(jour).equals(((Label) ((StackPane) n).getChildren().get(0)).getText())
                && n.getStyleClass().contains("cal-indispo")));
    }

    @Test
    void indisponibiliteAjouteeMarqueeModifieeSupprimeeEtDateRequise() {
        naviguer("menu.calendrier");
        // Day 15 keeps the start, start+1 and start+2 inside the displayed month whatever its
        // length, since even February has 28 days.
        LocalDate debut = YearMonth.now().atDay(15);
        cliquer("#btnAjouter");
        List<Node> c = champs();
        // Counting labels, indices 1 and 3 are the start and end date pickers and index 9 is the
        // type combo box.
        fx(() -> { ((DatePicker) c.get(1)).setValue(debut); ((DatePicker) c.get(3)).setValue(debut.plusDays(1)); });
        fx(() -> ((ComboBox<String>) c.get(9)).setValue("Formation"));
        repondre(ButtonType.OK);
        lignes("#tableIndispos", 1);
        JSONObject indispo = stub("indisponibilites").get(0);
        assertEquals(debut.toString(), indispo.getString("date_debut"));
        assertEquals(debut.plusDays(1).toString(), indispo.getString("date_fin"));
        assertEquals("Formation", indispo.getString("type"));
        // For the range 15 to 16, days 15 and 16 are marked and day 17 is not, so the end date is
        // included and nothing past it is.
        attendre(() -> marque(15) && marque(16));
        assertFalse(marque(17));

        cliquer(action("#tableIndispos", 0, I18n.t("commun.modifier")));
        List<Node> m = champs();
        // Moving the end to day 17 must mark that day. Index 11 is the reason field, stored as
        // raison.
        fx(() -> ((DatePicker) m.get(3)).setValue(debut.plusDays(2)));
        ecrire(m.get(11), "Congrès");
        repondre(ButtonType.OK);
        attendre(() -> marque(17));
        assertEquals("Congrès", stub("indisponibilites").get(0).getString("raison"));

        cliquer(action("#tableIndispos", 0, I18n.t("commun.supprimer")));
        repondre(ButtonType.YES);
        lignes("#tableIndispos", 0);
        attendre(() -> !marque(15));
        assertTrue(stub("indisponibilites").isEmpty());

        cliquer("#btnAjouter");
        List<Node> v = champs();
        // Clearing the start date must raise calendrier.dateRequise and store nothing.
        fx(() -> ((DatePicker) v.get(1)).setValue(null));
        repondre(ButtonType.OK);
        assertEquals(I18n.t("calendrier.dateRequise"), alerte());
        assertTrue(stub("indisponibilites").isEmpty());
    }

    /* ==================== Rendez-vous ==================== */

    private static String statut(int id) {
        return stub("rendez_vous").stream().filter(r -> r.getInt("id") == id).findFirst().get().getString("statut");
    }

    @Test
    void rendezVousFiltresConfirmeAnnuleEtListeImprimee() {
        naviguer("menu.rendezVous");
        // The table must first show four appointments from the seeded data.
        lignes("#tableRdv", 4);
        TableView<alriren.Models.ModeleRendezVous> table = noeud("#tableRdv");
        ComboBox<String> filtre = noeud("#filtreStatut");
        // Status index 1 must keep only the two en_attente rows, as the wait condition requires.
        fx(() -> filtre.getSelectionModel().select(1));
        cliquer("#btnFiltrer");
        attendre(() -> table.getItems().size() == 2
                && table.getItems().stream().allMatch(r -> "en_attente".equals(r.getStatut())));

        LocalDate jour = LocalDate.now();
        // Index 0 removes the status filter. The range today to today+2 must then leave rows 31
        // and 32, in that order.
        fx(() -> { filtre.getSelectionModel().select(0);
            ((DatePicker) noeud("#filtreDateDebut")).setValue(jour);
            ((DatePicker) noeud("#filtreDateFin")).setValue(jour.plusDays(2)); });
        cliquer("#btnFiltrer");
        attendre(() -> table.getItems().size() == 2 && "31".equals(table.getItems().get(0).getId())
                && "32".equals(table.getItems().get(1).getId()));

        // Confirming row 0 must change appointment 31 to confirme in the stub.
        cliquer(action("#tableRdv", 0, I18n.t("rdv.confirmer")));
        attendre(() -> "confirme".equals(statut(31)));

        // Cancelling row 1 opens a dialog whose text field supplies the reason, stored as
        // motif_annulation of appointment 32.
        cliquer(action("#tableRdv", 1, I18n.t("rdv.annuler")));
        DialogPane saisie = dialogue();
        fx(() -> ((TextField) saisie.lookup(".text-field")).setText("Patient absent"));
        repondre(ButtonType.OK);
        attendre(() -> "annule".equals(statut(32)));
        assertEquals("Patient absent", stub("rendez_vous").stream().filter(r -> r.getInt("id") == 32)
                .findFirst().get().getString("motif_annulation"));
        attendre(() -> "annule".equals(table.getItems().get(1).getStatut()));

        // The preview lists the filtered rows: the title in upper case, both patients, a date of
        // today+1 but none of today+3, and a total of 2.
        cliquer("#btnImprimer");
        DialogPane apercu = dialogue();
        List<String> textes = new ArrayList<>();
        fx(() -> textes(apercu.getContent(), textes));
        assertTrue(textes.contains(I18n.t("impression.listeRdv").toUpperCase()));
        assertTrue(textes.contains("Haddad Karim") && textes.contains("Mansouri Lina"));
        assertTrue(textes.contains(jour.plusDays(1).toString()) && !textes.contains(jour.plusDays(3).toString()));
        assertTrue(textes.contains("2 " + I18n.t("impression.rdvTotal")));
        repondre(ButtonType.CLOSE);
    }
}
