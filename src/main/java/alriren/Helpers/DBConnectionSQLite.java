package alriren.Helpers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Helper SQLite chargé de la persistence de la session Desktop, afin de conserver la
 * connexion entre deux lancements de l'application.
 *
 * La table users contient une seule ligne (ID = 1) portant l'email, le jeton
 * d'authentification, la langue de l'interface et l'espace.
 */
public class DBConnectionSQLite {

    /** Chemin du fichier SQLite, relatif au dossier d'exécution (Fichier/BDD/...). */
    private static final String CHEMIN_BDD = "Fichier/BDD/AlrirenBDD.sqlite";

    /**
     * Établit une connexion SQLite et crée la table users si elle n'existe pas.
     *
     * Retourne null si l'ouverture de la base échoue.
     */
    public static Connection EtablirConnection() {
        Connection connection = null;
        try {
            // If the driver is missing, the exception is caught below and the method returns null.
            Class.forName("org.sqlite.JDBC");
            // SQLite creates the database file but not its parent folders, so the folder must
            // exist before connecting. The path is relative to the working directory.
            new File("Fichier/BDD").mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + CHEMIN_BDD);

            Statement statement = connection.createStatement();
            // The created table already has Espace, so on a new file the ALTER below fails and is
            // ignored. It only takes effect on a users table created without that column.
            statement.execute("CREATE TABLE IF NOT EXISTS users " +
                    "(ID INTEGER PRIMARY KEY, Email TEXT, Token TEXT, Langue TEXT, Espace TEXT)");
            // Migration : ajoute simplement la colonne Espace si elle manque.
            try { statement.execute("ALTER TABLE users ADD COLUMN Espace TEXT"); } catch (Exception ignore) { }
            statement.close();

            return connection;
        } catch (Exception e) {
            System.err.println("Erreur connexion SQLite : " + e.getMessage());
            // On failure, any connection opened before the error is closed, so no file handle
            // stays open behind the null result.
            try { if (connection != null) connection.close(); } catch (Exception ignore) { }
            return null;
        }
    }

    /** Sauvegarde (email, token, langue, espace) : remplace la ligne unique si elle existe déjà. */
    public static void sauvegarderSession(String email, String token, String langue, String espace) {
        // Each call opens its own connection and re-runs the table setup. A null result was
        // already logged by EtablirConnection.
        Connection connection = EtablirConnection();
        if (connection == null) {
            return;
        }
        try (connection) {
            // The fixed ID 1 keeps the table at one row. REPLACE rewrites every column, so a null
            // argument erases the stored value.
            PreparedStatement statement = connection.prepareStatement(
                    "INSERT OR REPLACE INTO users (ID, Email, Token, Langue, Espace) VALUES (1, ?, ?, ?, ?)");
            statement.setString(1, email);
            statement.setString(2, token);
            statement.setString(3, langue);
            statement.setString(4, espace);
            statement.executeUpdate();
            statement.close();
            connection.close();
        } catch (Exception e) {
            System.err.println("Erreur sauvegarde session : " + e.getMessage());
        }
    }

    /**
     * Lit la session sauvegardée. Retourne null si aucune session n'est présente,
     * sinon un tableau [ email, token, langue, espace ].
     */
    public static String[] chargerSession() {
        Connection connection = EtablirConnection();
        if (connection == null) {
            return null;
        }
        try (connection) {
            PreparedStatement statement = connection.prepareStatement(
                    "SELECT Email, Token, Langue, Espace FROM users WHERE ID = 1");
            ResultSet resultSet = statement.executeQuery();

            // Stays null when no row exists. Fields of a returned array can still be null, for
            // example Email and Token after only sauvegarderLangue has run.
            String[] session = null;
            if (resultSet.next()) {
                session = new String[]{
                        resultSet.getString(1),
                        resultSet.getString(2),
                        resultSet.getString(3),
                        resultSet.getString(4)
                };
            }
            resultSet.close();
            statement.close();
            connection.close();
            return session;
        } catch (Exception e) {
            System.err.println("Erreur lecture session : " + e.getMessage());
            // A read error also returns null, so callers cannot tell it apart from "no saved
            // session".
            return null;
        }
    }

    /** Met à jour uniquement la langue mémorisée (email/token inchangés). */
    public static void sauvegarderLangue(String langue) {
        Connection connection = EtablirConnection();
        if (connection == null) {
            return;
        }
        try (connection) {
            // Upsert: with no row, this creates one holding only Langue. With an existing row,
            // only Langue changes and Email, Token and Espace are kept.
            PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO users (ID, Langue) VALUES (1, ?) " +
                    "ON CONFLICT(ID) DO UPDATE SET Langue = excluded.Langue");
            statement.setString(1, langue);
            statement.executeUpdate();
            statement.close();
            connection.close();
        } catch (Exception e) {
            System.err.println("Erreur sauvegarde langue : " + e.getMessage());
        }
    }

    /** Supprime toutes les sessions mémorisées. */
    public static void viderSession() {
        Connection connection = EtablirConnection();
        if (connection == null) {
            return;
        }
        try (connection) {
            Statement statement = connection.createStatement();
            // Deletes every row, so the saved language is also lost.
            statement.execute("DELETE FROM users");
            statement.close();
            connection.close();
        } catch (Exception e) {
            System.err.println("Erreur vidage session : " + e.getMessage());
        }
    }
}
