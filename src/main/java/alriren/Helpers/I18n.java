package alriren.Helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Service d'internationalisation. Charge un fichier de ressources messages_<code>.properties</code>,
 * mémorise la langue de l'utilisateur et fournit des chaînes traduites.
 *
 * La langue "ar" est affichée de droite à gauche via {@link Ui#orienter(javafx.scene.Node)}.
 */
public class I18n {

    private static String langue = "fr";
    /**
     * Runs at class initialisation, after langue is set. If the base messages resource cannot be
     * found, getBundle throws and I18n fails to load.
     */
    private static ResourceBundle bundle = charger("fr");

    /**
     * Lit les .properties en UTF-8 via le chargeur de classe.
     */
    private static class ControlUTF8 extends ResourceBundle.Control {
        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format,
                                        ClassLoader loader, boolean reload) throws IOException {
            // For example, base "alriren.i18n.messages" and locale "ar" give
            // "alriren/i18n/messages_ar.properties".
            String nomRessource = toResourceName(toBundleName(baseName, locale), "properties");
            InputStream flux = null;
            // On reload, caching is disabled on the URL connection so an edited file is read
            // again.
            if (reload) {
                URL url = loader.getResource(nomRessource);
                if (url != null) {
                    URLConnection connexion = url.openConnection();
                    if (connexion != null) {
                        connexion.setUseCaches(false);
                        flux = connexion.getInputStream();
                    }
                }
            } else {
                flux = loader.getResourceAsStream(nomRessource);
            }
            // Returning null lets getBundle move on to the next candidate, down to the base file.
            if (flux == null) {
                return null;
            }
            try {
                // The explicit UTF-8 reader keeps non-Latin text such as Arabic intact, whatever
                // default encoding applies to properties.
                return new PropertyResourceBundle(new InputStreamReader(flux, StandardCharsets.UTF_8));
            } finally {
                flux.close();
            }
        }
    }

    /** Retourne la traduction de la clé donnée ; la clé elle-même si manquante. */
    public static String t(String cle) {
        try {
            // getString throws for a missing key. The key itself is returned, so the interface
            // shows the key instead of failing.
            return bundle.getString(cle);
        } catch (Exception e) {
            return cle;
        }
    }

    /** Définit la langue active et recharge le bundle. */
    public static void setLangue(String code) {
        // Null or empty codes are ignored, and the previous language and bundle stay active.
        if (code == null || code.isEmpty()) return;
        // Lower-casing lets "AR" match estRTL and the lower-case file suffix.
        langue = code.toLowerCase();
        bundle = charger(langue);
    }

    public static String getLangue() {
        return langue;
    }

    /** Vrai pour les langues s'écrivant de droite à gauche (arabe). */
    public static boolean estRTL() {
        // Only the exact code "ar" is right-to-left; a code with a region part is not.
        return "ar".equals(langue);
    }

    private static ResourceBundle charger(String code) {
        return ResourceBundle.getBundle("alriren.i18n.messages", new Locale(code), new ControlUTF8());
    }
}
