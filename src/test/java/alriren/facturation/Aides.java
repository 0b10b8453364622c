package alriren.facturation;

import static alriren.TestApp.*;

import alriren.stub.ServeurStub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;

import org.json.JSONObject;

/** Aides des tests de la facturation de l'établissement : champs d'un formulaire, boutons d'une ligne. */
class Aides {

    /**
     * Owner written on every row by semer and the only rows stock returns; seeded rows belong to
     * the logged-in establishment through it.
     */
    static final String PROPRIO = "etablissement:2";

    /** Champs de saisie d'un contenu, dans l'ordre. */
    static List<TextInputControl> champs(Node racine) {
        return tous(racine, TextInputControl.class);
    }

    /** Remplit dans l'ordre les champs du dialogue au premier plan puis le valide. */
    static void remplirDialogue(String... valeurs) {
        List<TextInputControl> c = champs(dialogue().getContent());
        // Fills only as many fields as values given, in order; extra fields keep their text, and
        // more values than fields throws.
        fx(() -> { for (int i = 0; i < valeurs.length; i++) c.get(i).setText(valeurs[i]); });
        repondre(javafx.scene.control.ButtonType.OK);
    }

    /** Bouton d'action (par son info-bulle) de la ligne du tableau qui vérifie le prédicat ; attend qu'il s'affiche. */
    static <T> Button bouton(String table, Predicate<T> ligne, String infoBulle) {
        TableView<T> vue = noeud(table);
        // One-element array so the wait condition can hand back the button it found.
        Button[] trouve = new Button[1];
        attendre(() -> {
            for (Node r : vue.lookupAll(".table-row-cell")) {
                // Empty rows of a TableView have a null item and are skipped.
                @SuppressWarnings("unchecked") T item = (T) ((TableRow<?>) r).getItem();
                if (item == null || !ligne.test(item)) continue;
                for (Node b : r.lookupAll(".btn-icon"))
                    if (b instanceof Button && ((Button) b).getTooltip() != null
                            && infoBulle.equals(((Button) b).getTooltip().getText())) { trouve[0] = (Button) b; return true; }
            }
            return false;
        });
        // Set only when the wait condition returned true for a matching row.
        return trouve[0];
    }

    /** Lignes affichées du tableau ; aucune s'il n'est pas affiché (sans attendre : sert dans les attentes). */
    @SuppressWarnings("unchecked")
    static <T> List<T> lignes(String table) {
        return fx(() -> {
            for (javafx.stage.Window w : fenetres()) {
                Node vue = w.getScene().lookup(table);
                // The first open window holding the table wins; the items are copied so callers
                // read them off the FX thread.
                if (vue != null) return new ArrayList<>(((TableView<T>) vue).getItems());
            }
            return new ArrayList<>();
        });
    }

    /** Nœuds de ce type sous la racine, dans l'ordre. */
    static <T extends Node> List<T> tous(Node racine, Class<T> type) {
        List<T> res = new ArrayList<>();
        fx(() -> collecter(racine, type, res));
        return res;
    }

    private static <T extends Node> void collecter(Node n, Class<T> type, List<T> res) {
        if (type.isInstance(n)) res.add(type.cast(n));
        // A ScrollPane is walked through its content only, not its children list.
        if (n instanceof javafx.scene.control.ScrollPane && ((javafx.scene.control.ScrollPane) n).getContent() != null)
            collecter(((javafx.scene.control.ScrollPane) n).getContent(), type, res);
        else if (n instanceof Parent) for (Node e : ((Parent) n).getChildrenUnmodifiable()) collecter(e, type, res);
    }

    /** Textes des libellés sous la racine, bout à bout. */
    static String textes(Node racine) {
        StringBuilder sb = new StringBuilder();
        // Every label, the last included, is followed by " | "; no labels gives an empty string.
        for (javafx.scene.control.Label l : tous(racine, javafx.scene.control.Label.class)) sb.append(l.getText()).append(" | ");
        return sb.toString();
    }

    /** Ligne posée directement dans le stand-in pour l'établissement ; rend son id. */
    static int semer(String table, JSONObject o) {
        int id = ServeurStub.nouvelId();
        // The id and owner overwrite any given in o; same lock as stock so ServeurStub tables are
        // not read mid-change.
        synchronized (ServeurStub.class) { ServeurStub.table(table).add(o.put("id", id).put("proprietaire", PROPRIO)); }
        return id;
    }

    /** Lignes de la table du stand-in appartenant à l'établissement connecté. */
    static List<JSONObject> stock(String table) {
        List<JSONObject> res = new ArrayList<>();
        synchronized (ServeurStub.class) {
            // Adds the same JSONObject instances held in the table, not copies.
            for (JSONObject o : ServeurStub.table(table)) if (PROPRIO.equals(o.optString("proprietaire"))) res.add(o);
        }
        return res;
    }
}
