/*
 * Starts the desktop client and switches the main window between the login screen and the home
 * scene. start restores a session saved in the local SQLite store and applies its language. It
 * shows home only when the API accepts the stored token; otherwise it clears the session and shows
 * login. The window is kept in a static field, so afficherLogin, afficherAccueil and deconnecter
 * can be called from any controller, but only after start has stored it.
 */
package alriren;

import alriren.Helpers.DBConnectionSQLite;
import alriren.Helpers.I18n;
import alriren.Helpers.NetworkApi;
import alriren.Helpers.Ui;
import alriren.Models.Session;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.json.JSONObject;

public class AlrirenDesktop extends Application {

    public static final String VERSION          = "1.0.0";
    public static final String TYPE_LOGICIEL    = "ALRIREN Desktop";

    /**
     * Set once in start; the static display methods dereference it, so calling them before start
     * throws a NullPointerException.
     */
    public static Stage stagePrincipal;

    @Override
    public void start(Stage stage) {
        stagePrincipal = stage;
        stagePrincipal.getIcons().add(new Image(getClass().getResourceAsStream("/alriren/ImagePackage/icon.png")));

        // Charger la session sauvegardée
        String[] session = DBConnectionSQLite.chargerSession();
        // In the stored session, index 1 holds the token, 2 the language and 3 the space type; the
        // language is applied before any screen is built, so the first screen already uses it.
        if (session != null && session[2] != null) I18n.setLangue(session[2]);

        boolean sessionValide = false;
        if (session != null && session[1] != null && !session[1].isEmpty()) {
            Session.setToken(session[1]);
            // A stored row with fewer than four entries falls back to the doctor space.
            Session.setEspace(session.length > 3 ? session[3] : Session.ESPACE_MEDECIN);
            sessionValide = Session.chargerDepuisApi();
        }

        // When the API check fails, clearing here discards the token and space that were set just
        // above.
        if (sessionValide) afficherAccueil();
        else { Session.vider(); afficherLogin(); }
    }

    public static void afficherLogin() {
        try {
            Parent racine = FXMLLoader.load(AlrirenDesktop.class.getResource("/alriren/Login/FXMLLogin.fxml"));
            Ui.orienter(racine);
            Scene scene = new Scene(racine);
            scene.getStylesheets().add(AlrirenDesktop.class.getResource("/alriren/style/global.css").toExternalForm());
            // The home scene maximizes the window, so it is un-maximized and made fixed-size for
            // the login layout here.
            stagePrincipal.setMaximized(false);
            stagePrincipal.setResizable(false);
            stagePrincipal.setTitle("ALRIREN Desktop - " + I18n.t("login.titre"));
            stagePrincipal.setScene(scene);
            stagePrincipal.centerOnScreen();
            stagePrincipal.show();
        } catch (Exception e) {
            System.err.println("Erreur chargement login : " + e);
            e.printStackTrace();
        }
    }

    public static void afficherAccueil() {
        try {
            Parent racine = FXMLLoader.load(AlrirenDesktop.class.getResource("/alriren/FXMLInitial.fxml"));
            Scene scene = new Scene(racine);
            scene.getStylesheets().add(AlrirenDesktop.class.getResource("/alriren/style/global.css").toExternalForm());
            stagePrincipal.setTitle("ALRIREN Desktop");
            stagePrincipal.setResizable(true);
            stagePrincipal.setScene(scene);
            stagePrincipal.setMaximized(true);
            stagePrincipal.show();
        } catch (Exception e) {
            System.err.println("Erreur chargement accueil : " + e);
            e.printStackTrace();
        }
    }

    public static void deconnecter() {
        String token = Session.getToken();
        // Token and route are read before Session.vider below, so the background logout call still
        // uses the values of the session being closed.
        String route = Session.estEtablissement()
                ? "/api/v1/etablissement/auth/logout"
                : "/api/v1/medecin/auth/logout";
        if (token != null)
            new Thread(new Runnable() { public void run() {
                // Runs off the UI thread and ignores any failure, so the local logout goes ahead
                // whether or not the server call succeeds.
                try { NetworkApi.httpPostAvecToken(new JSONObject(), route, token); } catch (Exception ex) {}
            }}).start();
        Session.vider();
        // Erasing the stored session as well means the next launch opens on login.
        DBConnectionSQLite.viderSession();
        afficherLogin();
    }

    public static void main(String[] args) { launch(args); }
}
