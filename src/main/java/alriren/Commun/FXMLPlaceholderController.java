package alriren.Commun;

import alriren.Helpers.I18n;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

/**
 * Placeholder generique pour les onglets dont le contenu n'est pas
 * encore disponible : un titre de module et un message "en construction".
 */
public class FXMLPlaceholderController implements Initializable {

    /**
     * Both labels are injected by the FXML loader, so setTitre only works once loading has
     * finished; before that lblModule is still null.
     */
    @FXML private Label lblModule;
    @FXML private Label lblMessage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblMessage.setText(I18n.t("commun.enConstruction"));
    }

    public void setTitre(String titre) {
        lblModule.setText(titre);
    }
}
