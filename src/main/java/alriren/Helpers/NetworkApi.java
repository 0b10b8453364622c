package alriren.Helpers;

import alriren.AlrirenDesktop;
import alriren.Models.Session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utilitaires réseau génériques partagés par l'ensemble des services.
 *
 * Encapsule tous les appels HTTP vers l'API : ajout de l'en-tête
 * Authorization: Bearer, corps JSON, gestion des délais et remontée d'une
 * réponse même en cas d'erreur HTTP.
 */
public class NetworkApi {

    /** Délais réseau (ms). */
    private static final int TIMEOUT_CONNEXION = 15000;
    private static final int TIMEOUT_LECTURE   = 30000;

    /* ==================== Requêtes authentifiées ==================== */

    /** GET authentifié (jeton de session ajouté automatiquement). */
    public static JSONObject httpGet(String methode) throws Exception {
        // methode is appended to ConfigServeur.adresse as is, so it must start with "/".
        HttpURLConnection http = ouvrir(methode, "GET", true);
        int codeHttp = http.getResponseCode();
        // A 401 clears the session and returns null. Callers must read null as "sent back to
        // login", not as an error body.
        if (codeHttp == 401) {
            sessionExpiree();
            return null;
        }
        JSONObject data = lireReponse(http, codeHttp);
        // Also catches an error status other than 401 whose message mentions "unauthenticated".
        if (sessionInvalide(data)) {
            sessionExpiree();
            return null;
        }
        return data;
    }

    /** GET authentifié de toutes les pages d'une liste paginée : data réunit les lignes de chaque page. */
    public static JSONObject httpGetToutesPages(String methode) throws Exception {
        // "?page=" is appended directly, so methode must not already hold a query string.
        JSONObject premiere = httpGet(methode + "?page=1");
        if (premiere == null || premiere.optInt("http_status") != 200) return premiere;
        JSONObject meta = premiere.optJSONObject("meta");
        // Without meta or last_page, only the first page is fetched.
        int derniere = meta != null ? meta.optInt("last_page", 1) : 1;
        for (int page = 2; page <= derniere; page++) {
            JSONObject suite = httpGet(methode + "?page=" + page);
            // A failing later page discards the rows gathered so far and returns that page's
            // response instead.
            if (suite == null || suite.optInt("http_status") != 200) return suite;
            JSONArray lignes = suite.optJSONArray("data");
            // Requires the first page to hold a "data" array; otherwise getJSONArray throws.
            for (int i = 0; lignes != null && i < lignes.length(); i++) premiere.getJSONArray("data").put(lignes.get(i));
        }
        return premiere;
    }

    /** POST JSON authentifié (jeton de session ajouté automatiquement). */
    public static JSONObject httpPost(JSONObject corps, String methode) throws Exception {
        return httpPost(corps, methode, true);
    }

    /** POST JSON ; le jeton de session n'est ajouté que si authentifie est vrai. */
    public static JSONObject httpPost(JSONObject corps, String methode, boolean authentifie) throws Exception {
        HttpURLConnection http = ouvrir(methode, "POST", authentifie);
        http.setDoOutput(true);
        OutputStreamWriter ecriture = new OutputStreamWriter(http.getOutputStream(), StandardCharsets.UTF_8);
        // A null body is sent as "{}".
        ecriture.write(corps == null ? "{}" : corps.toString());
        ecriture.flush();
        ecriture.close();
        // Reading the code after the body is written is what completes the request.
        int codeHttp = http.getResponseCode();
        // Unauthenticated calls keep a 401 as a normal response, so the caller gets the server's
        // error body.
        if (codeHttp == 401 && authentifie) {
            sessionExpiree();
            return null;
        }
        JSONObject data = lireReponse(http, codeHttp);
        if (authentifie && sessionInvalide(data)) {
            sessionExpiree();
            return null;
        }
        return data;
    }

    /** Vrai si le serveur signale un jeton expiré/absent. */
    private static boolean sessionInvalide(JSONObject data) {
        if (data == null) {
            return false;
        }
        // http_status is always set by lireReponse, and only statuses of 400 and above are
        // examined.
        if (data.optInt("http_status", 0) < 400) {
            return false;
        }
        // message and error are checked together, ignoring case.
        String message = (data.optString("message", "") + " " + data.optString("error", "")).toLowerCase();
        return message.contains("unauthenticated");
    }

    /** Vide la session locale et ramène l'utilisateur à l'écran de connexion. */
    private static void sessionExpiree() {
        // Memory first, then the stored session, so a restart cannot restore the expired token.
        // runLater lets this run from any thread while the screen change happens on the JavaFX
        // thread.
        Session.vider();
        DBConnectionSQLite.viderSession();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                AlrirenDesktop.afficherLogin();
            }
        });
    }

    /* ==================== Requêtes avec jeton explicite ==================== */

    /**
     * POST JSON avec un jeton fourni explicitement.
     */
    public static JSONObject httpPostAvecToken(JSONObject corps, String methode, String token) throws Exception {
        // false keeps the Session token out, and no expiry handling applies: a 401 comes back as
        // data.
        HttpURLConnection http = ouvrir(methode, "POST", false);
        if (token != null) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        http.setDoOutput(true);
        OutputStreamWriter ecriture = new OutputStreamWriter(http.getOutputStream(), StandardCharsets.UTF_8);
        ecriture.write(corps == null ? "{}" : corps.toString());
        ecriture.flush();
        ecriture.close();
        int codeHttp = http.getResponseCode();
        return lireReponse(http, codeHttp);
    }

    /* ==================== Noyau HTTP ==================== */

    /**
     * Ouvre une HttpURLConnection vers methode (relatif à l'adresse du serveur),
     * configure JSON et délais. Ajoute le jeton de session si authentifie est vrai.
     */
    private static HttpURLConnection ouvrir(String methode, String verbe, boolean authentifie) throws Exception {
        // Plain concatenation. adresse has no trailing slash, so "/patients" gives adresse +
        // "/patients".
        URL url = new URL(ConfigServeur.adresse + methode);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();

        http.setConnectTimeout(TIMEOUT_CONNEXION);
        http.setReadTimeout(TIMEOUT_LECTURE);
        http.setRequestMethod(verbe);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("Accept", "application/json");

        // Without a session token, the request goes out without Authorization.
        if (authentifie && Session.getToken() != null) {
            http.setRequestProperty("Authorization", "Bearer " + Session.getToken());
        }

        return http;
    }

    /**
     * Lit la réponse et retourne toujours le corps JSON, même pour un code
     * d'erreur (les statuts 4xx contiennent le data renvoyé par le serveur).
     */
    private static JSONObject lireReponse(HttpURLConnection http, int codeHttp) throws Exception {
        // getInputStream throws for error codes, so those use getErrorStream, which may be null;
        // that case is read as an empty body.
        InputStream flux = (codeHttp < 400) ? http.getInputStream() : http.getErrorStream();
        String contenu = "";
        if (flux != null) {
            try (BufferedReader lecteur = new BufferedReader(new InputStreamReader(flux, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String ligne;
                while ((ligne = lecteur.readLine()) != null) {
                    // readLine drops line breaks. JSON still parses, but plain-text bodies lose
                    // their line structure.
                    sb.append(ligne);
                }
                contenu = sb.toString();
            }
        }

        JSONObject data;
        try {
            // An empty body gives an empty object. Non-object text, such as an HTML page or a JSON
            // array, ends up under "message".
            data = contenu.isEmpty() ? new JSONObject() : new JSONObject(contenu);
        } catch (Exception e) {
            data = new JSONObject();
            data.put("message", contenu);
        }
        // Always added, and it overwrites any http_status field sent by the server.
        data.put("http_status", codeHttp);
        return data;
    }
}
