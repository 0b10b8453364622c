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

    static final String PROPRIO = "etablissement:2";

    /** Champs de saisie d'un contenu, dans l'ordre. */
    static List<TextInputControl> champs(Node racine) {
        List<TextInputControl> res = new ArrayList<>();
        fx(() -> parcourir(racine, res));
        return res;
    }

    private static void parcourir(Node n, List<TextInputControl> res) {
        if (n instanceof TextInputControl) res.add((TextInputControl) n);
        else if (n instanceof Parent) for (Node e : ((Parent) n).getChildrenUnmodifiable()) parcourir(e, res);
    }

    /** Remplit dans l'ordre les champs du dialogue au premier plan puis le valide. */
    static void remplirDialogue(String... valeurs) {
        List<TextInputControl> c = champs(dialogue().getContent());
        fx(() -> { for (int i = 0; i < valeurs.length; i++) c.get(i).setText(valeurs[i]); });
        repondre(javafx.scene.control.ButtonType.OK);
    }

    /** Bouton d'action (par son info-bulle) de la ligne du tableau qui vérifie le prédicat ; attend qu'il s'affiche. */
    static <T> Button bouton(String table, Predicate<T> ligne, String infoBulle) {
        TableView<T> vue = noeud(table);
        Button[] trouve = new Button[1];
        attendre(() -> {
            for (Node r : vue.lookupAll(".table-row-cell")) {
                @SuppressWarnings("unchecked") T item = (T) ((TableRow<?>) r).getItem();
                if (item == null || !ligne.test(item)) continue;
                for (Node b : r.lookupAll(".btn-icon"))
                    if (b instanceof Button && ((Button) b).getTooltip() != null
                            && infoBulle.equals(((Button) b).getTooltip().getText())) { trouve[0] = (Button) b; return true; }
            }
            return false;
        });
        return trouve[0];
    }

    /** Lignes affichées du tableau. */
    static <T> List<T> lignes(String table) {
        TableView<T> vue = noeud(table);
        return fx(() -> new ArrayList<>(vue.getItems()));
    }

    /** Lignes de la table du stand-in appartenant à l'établissement connecté. */
    static List<JSONObject> stock(String table) {
        List<JSONObject> res = new ArrayList<>();
        synchronized (ServeurStub.class) {
            for (JSONObject o : ServeurStub.table(table)) if (PROPRIO.equals(o.optString("proprietaire"))) res.add(o);
        }
        return res;
    }
}
