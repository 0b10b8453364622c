package alriren.Helpers;

/**
 * Configuration du serveur.
 */
public class ConfigServeur {

    /** Adresse de base du serveur (sans slash final). */
    public static String adresse = "https://api.cabinet-exemple.example";
    static { if (System.getenv("ALRIREN_SERVEUR") != null) adresse = System.getenv("ALRIREN_SERVEUR"); }
}
