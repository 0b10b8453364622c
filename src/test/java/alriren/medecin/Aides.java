package alriren.medecin;

import static alriren.TestApp.*;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;

/** Petites aides des tests de l'espace médecin : boutons d'action des tableaux, champs des formulaires. */
class Aides {

    /** Premier bouton d'action du tableau dont l'info-bulle est ce texte ; attend qu'il s'affiche. */
    static Button bouton(String tableau, String infoBulle) {
        TableView<?> table = noeud(tableau);
        // A one-cell array carries the found button out of the lambda, since the lambda can only
        // capture effectively final variables.
        Button[] trouve = new Button[1];
        attendre(() -> {
            // Forces a layout pass so that the cells, and their buttons, exist for rows added just
            // before the lookup.
            table.layout();
            for (Node n : table.lookupAll(".btn-icon"))
                if (n instanceof Button && ((Button) n).getTooltip() != null && n.isVisible()
                        && infoBulle.equals(((Button) n).getTooltip().getText())) { trouve[0] = (Button) n; return true; }
            return false;
        });
        return trouve[0];
    }

    /** Nombre de boutons d'action affichés dans le tableau. */
    static int nbBoutons(String tableau) {
        TableView<?> table = noeud(tableau);
        // Counts only visible action buttons, so rows that offer no action add 0.
        return fx(() -> (int) table.lookupAll(".btn-icon").stream().filter(Node::isVisible).count());
    }

    /** Lignes affichées par le tableau. */
    static int nbLignes(String tableau) {
        TableView<?> table = noeud(tableau);
        // Counts the items in the list, not the cells drawn on screen.
        return fx(() -> table.getItems().size());
    }

    /** i-ième enfant de la grille du formulaire au premier plan (Ui.formulaire : libellé, champ, libellé, champ...). */
    @SuppressWarnings("unchecked")
    static <T extends Node> T champ(int i) {
        // The dialog content must be a GridPane, otherwise the cast throws.
        GridPane grille = (GridPane) dialogue().getContent();
        // Labels count as children too: with label, field pairs, field k sits at 2k+1, so 1, 3, 5
        // and 7 are fields.
        return (T) fx(() -> grille.getChildren().get(i));
    }

    /** Écrit dans le i-ième enfant (champ texte) de la grille du formulaire au premier plan. */
    static void ecrire(int i, String texte) {
        // The cast fails if i points at a label instead of a text field.
        TextInputControl c = champ(i);
        fx(() -> c.setText(texte));
    }
}
