package alriren;

import alriren.Helpers.ConfigServeur;
import alriren.Helpers.DBConnectionSQLite;
import alriren.Helpers.I18n;
import alriren.Models.Session;
import alriren.stub.ServeurStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Aide partagée des tests : démarre le stand-in de l'API et le programme,
 * se connecte par la vraie vue de connexion, agit sur les contrôles et sur
 * les dialogues modaux.
 */
public class TestApp {

    public static final String MEDECIN = "medecin@alriren.dz";
    public static final String MEDECIN_MDP = "medecin123";
    public static final String ETAB = "etablissement@alriren.dz";
    public static final String ETAB_MDP = "etab123";

    /**
     * Kept across tests so that demarrer() stops the previous server first.
     */
    private static ServeurStub stub;

    /** Stand-in neuf, session locale vidée, programme ouvert sur la connexion. */
    public static void demarrer() throws Exception {
        if (stub != null) stub.arreter();
        // Port 0 lets a free port be chosen; the address is read back afterwards.
        stub = ServeurStub.demarrer(0);
        ConfigServeur.adresse = ServeurStub.adresse();
        try {
            // Platform.startup may run only once per JVM; later calls throw IllegalStateException,
            // which is ignored. Implicit exit is turned off so closing every window between tests
            // does not end JavaFX.
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException dejaDemarre) { }
        // The session is cleared before starting so the login view opens.
        DBConnectionSQLite.viderSession();
        // A previous test may have left Arabic active.
        fx(() -> I18n.setLangue("fr"));
        lancerProgramme();
    }

    /**
     * Nouveau démarrage du programme, avec la session sauvegardée telle quelle ;
     * le jeton en mémoire reste pour les requêtes de l'écran fermé encore en vol.
     */
    public static void lancerProgramme() {
        fx(() -> {
            // A copy is used because closing a window changes Window.getWindows().
            for (Window w : new ArrayList<>(Window.getWindows())) if (w instanceof Stage) ((Stage) w).close();
            new AlrirenDesktop().start(new Stage());
        });
    }

    /** Connexion par la vue de connexion ; attend la fenêtre principale. */
    public static void connecter(String email, String motDePasse, String espace) {
        remplir(email, motDePasse, espace);
        // The main window is rebuilt after login; the menu marks it as ready.
        attendre(() -> AlrirenDesktop.stagePrincipal.getScene().lookup("#vBoxMenu") != null);
        attendreFx();
    }

    public static void connecterMedecin() { connecter(MEDECIN, MEDECIN_MDP, Session.ESPACE_MEDECIN); }

    public static void connecterEtablissement() { connecter(ETAB, ETAB_MDP, Session.ESPACE_ETABLISSEMENT); }

    /** Remplit la vue de connexion et clique sur « Se connecter ». */
    @SuppressWarnings("unchecked")
    public static void remplir(String email, String motDePasse, String espace) {
        saisir("#txtEmail", email);
        saisir("#txtMotDePasse", motDePasse);
        ComboBox<String> combo = noeud("#comboEspace");
        fx(() -> combo.setValue(espace));
        cliquer("#btnConnexion");
    }

    /** Ouvre une page du menu. */
    public static void naviguer(String cle) {
        fx(() -> FXMLInitialController.instance.naviguerParCle(cle));
        attendreFx();
    }

    /* ==================== Contrôles ==================== */

    /** Libellés du menu, chacun suivi de « | ». */
    public static String menu() {
        VBox menu = noeud("#vBoxMenu");
        return fx(() -> {
            StringBuilder sb = new StringBuilder();
            // Every menu child is taken to be a ToggleButton.
            for (Node n : menu.getChildren()) sb.append(((ToggleButton) n).getText()).append('|');
            return sb.toString();
        });
    }

    /** Nœud de la fenêtre principale (ou de la fenêtre au premier plan) ; attend qu'il existe. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T noeud(String selecteur) {
        Node[] trouve = new Node[1];
        attendre(() -> {
            // The most recent window comes first, so an open dialog is searched before the main
            // window.
            for (Window w : fenetres()) {
                trouve[0] = w.getScene().lookup(selecteur);
                if (trouve[0] != null) return true;
            }
            return false;
        });
        return (T) trouve[0];
    }

    /** Texte d'un libellé, d'un bouton ou d'un champ. */
    public static String texte(String selecteur) {
        Node n = noeud(selecteur);
        // Any node that is not a text input is taken to be Labeled.
        return fx(() -> n instanceof TextInputControl ? ((TextInputControl) n).getText() : ((Labeled) n).getText());
    }

    /** Attend que la ligne i du tableau affiche le texte dans une de ses cellules. */
    public static void attendreLigne(String table, int i, String texte) {
        TableView<?> t = noeud(table);
        // Cells are reused, so the row is matched by cell index and not by position.
        attendre(() -> t.lookupAll(".table-cell").stream()
                .anyMatch(c -> ((TableCell<?, ?>) c).getIndex() == i && texte.equals(((TableCell<?, ?>) c).getText())));
    }

    public static void saisir(String selecteur, String texte) {
        TextInputControl champ = noeud(selecteur);
        fx(() -> champ.setText(texte));
    }

    /** Choisit une valeur dans une liste affichée : sans apparence, la liste ne déclenche pas son action. */
    public static <T> void choisir(ComboBox<T> liste, T valeur) {
        attendre(() -> liste.getSkin() != null);
        fx(() -> liste.setValue(valeur));
    }

    public static void cliquer(String selecteur) { cliquer((ButtonBase) noeud(selecteur)); }

    /** Clic sans attendre la fin de l'action (elle peut ouvrir un dialogue modal). */
    public static void cliquer(ButtonBase bouton) {
        // The click uses runLater and not fx(), because an action that opens a modal dialog with
        // showAndWait would hold fx() until its 20 s limit. attendreFx() still returns, because
        // the nested event loop keeps running queued actions.
        Platform.runLater(bouton::fire);
        attendreFx();
    }

    /* ==================== Dialogues ==================== */

    /** Fenêtres affichées, la plus récente d'abord. */
    public static List<Window> fenetres() {
        List<Window> res = new ArrayList<>();
        // Inserting at the front reverses the window list, so the most recently shown window comes
        // first.
        for (Window w : Window.getWindows()) if (w.isShowing() && w.getScene() != null) res.add(0, w);
        return res;
    }

    /** Racine de la fenêtre au premier plan autre que la fenêtre principale ; null s'il n'y en a pas. */
    private static Parent premierPlan() {
        for (Window w : fenetres())
            if (w != AlrirenDesktop.stagePrincipal) return w.getScene().getRoot();
        return null;
    }

    /** Racine de la fenêtre au premier plan autre que la fenêtre principale ; attend qu'elle s'ouvre. */
    public static Parent fenetre() {
        attendre(() -> premierPlan() != null);
        return fx(TestApp::premierPlan);
    }

    /** Dialogue (formulaire ou alerte) au premier plan ; attend qu'il s'ouvre. */
    public static DialogPane dialogue() {
        attendre(() -> premierPlan() instanceof DialogPane);
        return (DialogPane) fx(TestApp::premierPlan);
    }

    /** Clique sur un bouton du dialogue au premier plan (OK valide un formulaire). */
    public static void repondre(ButtonType type) {
        DialogPane pane = dialogue();
        cliquer((Button) pane.lookupButton(type));
    }

    /** Texte de l'alerte au premier plan, qui est ensuite fermée. */
    public static String alerte() {
        DialogPane pane = dialogue();
        String texte = fx(pane::getContentText);
        // The alert is closed with its first button.
        ButtonType bouton = fx(() -> pane.getButtonTypes().get(0));
        cliquer((Button) pane.lookupButton(bouton));
        return texte;
    }

    /** Vrai si aucune fenêtre autre que la principale n'est ouverte. */
    public static boolean aucunDialogue() {
        return fx(() -> fenetres().stream().allMatch(w -> w == AlrirenDesktop.stagePrincipal));
    }

    /** Ferme les dialogues restés ouverts. */
    public static void fermerDialogues() {
        fx(() -> {
            for (Window w : fenetres())
                if (w != AlrirenDesktop.stagePrincipal && w instanceof Stage) ((Stage) w).close();
        });
    }

    /* ==================== Fil JavaFX ==================== */

    public static void fx(Runnable action) { fx(() -> { action.run(); return null; }); }

    public static <T> T fx(Callable<T> action) {
        // When already on the JavaFX thread, the action runs directly; waiting on a runLater from
        // there would never finish.
        if (Platform.isFxApplicationThread()) {
            try { return action.call(); } catch (Exception e) { throw new RuntimeException(e); }
        }
        CompletableFuture<T> res = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Throwable is caught so assertion errors raised inside the action reach the test too.
            try { res.complete(action.call()); } catch (Throwable e) { res.completeExceptionally(e); }
        });
        try {
            // Failure or a 20 s timeout becomes an AssertionError that keeps the cause.
            return res.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("Action JavaFX en échec : " + e, e);
        }
    }

    /** Laisse passer les actions JavaFX en attente. */
    public static void attendreFx() { fx(() -> { }); }

    /** Attend (15 s au plus) que la condition, lue sur le fil JavaFX, soit vraie. */
    public static void attendre(BooleanSupplier condition) {
        // Polled every 100 ms; each read runs on the JavaFX thread.
        long fin = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < fin) {
            if (fx(condition::getAsBoolean)) return;
            // An interrupt ends the wait without failing.
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("Condition non remplie à temps.");
    }
}
