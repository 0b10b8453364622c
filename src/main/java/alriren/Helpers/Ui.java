/*
 * Builds the JavaFX alerts, form dialogs, badges, icon buttons and modal windows used across the
 * interface, all sharing the global stylesheet and the right-to-left orientation rule. The alert
 * and form dialogs pass their DialogPane through habiller, which adds the stylesheet and the
 * dialog-alriren class, sets a minimum width and calls orienter. grandeFenetre instead puts the
 * stylesheet on its Scene and orients the root. Orientation is read from I18n's current language
 * when a component is built, so a language change only affects components created afterwards.
 */
package alriren.Helpers;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.Optional;

import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Aides d'interface (dialogues, badges, boutons icône) appliquant automatiquement
 * la feuille de style globale et l'orientation RTL si besoin.
 */
public class Ui {

    /* ==================== Style & orientation ==================== */

    private static String feuilleStyle() {
        // Class.getResource returns null when the CSS is not on the classpath, so the stylesheet
        // must be packaged or this line throws NullPointerException.
        return Ui.class.getResource("/alriren/style/global.css").toExternalForm();
    }

    private static void habiller(DialogPane pane) {
        String feuille = feuilleStyle();
        // The contains checks keep a pane from collecting duplicate stylesheet or class entries if
        // it is dressed more than once.
        if (!pane.getStylesheets().contains(feuille)) {
            pane.getStylesheets().add(feuille);
        }
        if (!pane.getStyleClass().contains("dialog-alriren")) {
            pane.getStyleClass().add("dialog-alriren");
        }
        pane.setMinWidth(420);
        orienter(pane);
    }

    /** Applique l'orientation de droite à gauche pour l'arabe ; sinon ne fait rien. */
    public static void orienter(Node noeud) {
        if (noeud == null) return;
        // Only switches to RIGHT_TO_LEFT; nothing here resets a node to LEFT_TO_RIGHT, so an
        // already oriented node keeps RTL after the language changes.
        if (I18n.estRTL()) {
            noeud.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }
    }

    /* ==================== Alertes ==================== */

    /** Message d'information. */
    public static void info(String message) {
        Alert alerte = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        // A null header removes the default header area, leaving only the message body.
        alerte.setHeaderText(null);
        alerte.setTitle(I18n.t("app.titre"));
        habiller(alerte.getDialogPane());
        // showAndWait blocks until the alert is closed and must run on the JavaFX application
        // thread.
        alerte.showAndWait();
    }

    /** Message d'erreur. */
    public static void erreur(String message) {
        Alert alerte = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alerte.setHeaderText(null);
        alerte.setTitle(I18n.t("app.titre"));
        habiller(alerte.getDialogPane());
        alerte.showAndWait();
    }

    /** Demande de confirmation (suppression...). Retourne true si « Oui ». */
    public static boolean confirmer(String message) {
        Alert alerte = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alerte.setHeaderText(null);
        alerte.setTitle(I18n.t("app.titre"));
        habiller(alerte.getDialogPane());
        Optional<ButtonType> reponse = alerte.showAndWait();
        // Any outcome other than YES, including an empty Optional, yields false, so callers treat
        // dismissal as a refusal.
        return reponse.isPresent() && reponse.get() == ButtonType.YES;
    }

    /* ==================== Dialogues formulaire ==================== */

    /** Dialogue modal contenant le contenu donné (formulaire), avec Valider/Annuler traduits. */
    public static Dialog<ButtonType> formulaire(String titre, Node contenu) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(titre);
        dialog.setHeaderText(titre);

        DialogPane pane = dialog.getDialogPane();
        // The buttons must be in the pane's button types before lookupButton can find them below.
        pane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        pane.setContent(contenu);
        pane.setMinWidth(460);
        habiller(pane);

        // Only the label changes; the result is still ButtonType.OK or CANCEL, which callers
        // compare against.
        Button btnOk = (Button) pane.lookupButton(ButtonType.OK);
        if (btnOk != null) {
            btnOk.setText(I18n.t("commun.valider"));
        }
        Button btnAnnuler = (Button) pane.lookupButton(ButtonType.CANCEL);
        if (btnAnnuler != null) {
            btnAnnuler.setText(I18n.t("commun.annuler"));
        }
        // Returned without being shown, so the caller can add validation or read fields before
        // calling showAndWait.
        return dialog;
    }

    /* ==================== Badges & boutons ==================== */

    /** Pastille colorée ; la variante donne la classe de style badge-<variante>. */
    public static Label badge(String texte, String variante) {
        Label pastille = new Label(texte);
        pastille.getStyleClass().add("badge-pill");
        // For example badge("Payé", "success") gives the classes badge-pill and badge-success.
        pastille.getStyleClass().add("badge-" + variante);
        return pastille;
    }

    /** Bouton icône d'action de tableau. styleClasse : btn-table, btn-table-danger... */
    public static Button boutonIcone(FontAwesomeIcon icone, String styleClasse, String infoBulle, Runnable action) {
        FontAwesomeIconView vue = new FontAwesomeIconView(icone);
        vue.setStyle("-fx-font-family: FontAwesome; -fx-font-size: 14px;");
        vue.getStyleClass().add("action-icone");

        Button bouton = new Button();
        bouton.setGraphic(vue);
        bouton.getStyleClass().add(styleClasse);
        bouton.getStyleClass().add("btn-icon");
        // A null, empty or whitespace-only text leaves the button without a tooltip.
        if (infoBulle != null && !infoBulle.trim().isEmpty()) {
            bouton.setTooltip(new Tooltip(infoBulle));
        }
        if (action != null) {
            // A null action leaves the button without any click handler.
            bouton.setOnAction(event -> action.run());
        }
        return bouton;
    }

    /** Bouton « Modifier » (icône crayon). */
    public static Button boutonModifier(Runnable action) {
        // The button helpers only choose an icon, a style class and a tooltip; boutonVoir takes
        // its tooltip untranslated from the caller.
        return boutonIcone(FontAwesomeIcon.PENCIL, "btn-table", I18n.t("commun.modifier"), action);
    }

    /** Bouton « Supprimer » (icône corbeille). */
    public static Button boutonSupprimer(Runnable action) {
        return boutonIcone(FontAwesomeIcon.TRASH, "btn-table-danger", I18n.t("commun.supprimer"), action);
    }

    /** Bouton « Voir » (icône œil). */
    public static Button boutonVoir(String infoBulle, Runnable action) {
        return boutonIcone(FontAwesomeIcon.EYE, "btn-table", infoBulle, action);
    }

    /** Bouton « Dossier patient » / ouvrir fiche (icône dossier). */
    public static Button boutonDossier(Runnable action) {
        return boutonIcone(FontAwesomeIcon.FOLDER_OPEN, "btn-table", I18n.t("patients.dossier"), action);
    }

    /** Bouton « Encaisser » (icône argent). */
    public static Button boutonEncaisser(Runnable action) {
        return boutonIcone(FontAwesomeIcon.MONEY, "btn-table", I18n.t("impayees.encaisser"), action);
    }

    /**
     * Crée une fenêtre modale (Stage) contenant le composant donné,
     * appliquant la feuille de style globale et le RTL.
     */
    public static Stage grandeFenetre(String titre, Parent racine, double largeur, double hauteur) {
        Stage stage = new Stage(StageStyle.DECORATED);
        // APPLICATION_MODAL blocks input to every other window of the application; the stage is
        // returned unshown.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(titre);
        Scene scene = new Scene(racine, largeur, hauteur);
        // Putting the stylesheet on the Scene makes it apply to every node under racine.
        scene.getStylesheets().add(feuilleStyle());
        orienter(racine);
        stage.setScene(scene);
        return stage;
    }

    /** Boîte horizontale de boutons d'action alignés. */
    public static HBox groupeActions(Button... boutons) {
        // Six pixels of spacing between buttons, aligned left and centred vertically.
        HBox hBox = new HBox(6);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.getChildren().addAll(boutons);
        return hBox;
    }
}
