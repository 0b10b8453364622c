/*
 * Stand-in de l'API REST ALRIREN (le vrai serveur n'est pas disponible) :
 * petit serveur HTTP (com.sun.net.httpserver + org.json) qui garde ses
 * données en mémoire, chargées au démarrage depuis stubs/donnees.json.
 * Ce fichier en est le noyau : serveur, authentification par jeton, magasin
 * et aides partagées ; chaque domaine déclare ses routes dans un fichier Routes*.
 */
package alriren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServeurStub {

    /** Traitement d'une route : rend l'objet JSON de la réponse 200. */
    public interface Route { JSONObject traiter(Requete r) throws Exception; }

    /** Erreur rendue au client : statut 4xx et {message}. */
    public static class ErreurApi extends RuntimeException {
        final int statut;
        ErreurApi(int statut, String message) { super(message); this.statut = statut; }
    }

    /** Une requête reçue, avec le compte connecté. */
    public static class Requete {
        public final String methode;
        public final String chemin;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public JSONObject corps = new JSONObject();
        public JSONObject compte;
        public String jeton;

        Requete(String methode, String chemin) { this.methode = methode; this.chemin = chemin; }

        /** Paramètre du chemin ({id}...). */
        public String p(String nom) { return params.get(nom); }

        /** Paramètre de la requête, "" s'il est absent. */
        public String q(String nom) { String v = query.get(nom); return v == null ? "" : v.trim(); }

        public String espace() { return compte.optString("espace"); }
        public boolean estEtablissement() { return "etablissement".equals(espace()); }

        /** Propriétaire des données : l'établissement, ou le médecin (celui d'un sous-utilisateur). */
        public String proprietaire() {
            if (estEtablissement()) return "etablissement:" + compte.get("id");
            Object medecin = compte.opt("medecin_id");
            return "medecin:" + (medecin != null && medecin != JSONObject.NULL ? medecin : compte.get("id"));
        }

        /** Id du médecin dont les données sont servies (lui-même, ou celui d'un sous-utilisateur). */
        public String medecinId() { return proprietaire().substring("medecin:".length()); }

        /** Refuse (403) la route à un sous-utilisateur ou assistant qui n'a pas la permission. */
        public void exiger(String permission) {
            if (estEtablissement() || "medecin".equals(compte.optString("role", "medecin"))) return;
            if (!compte.optBoolean(permission, false))
                throw erreur(403, "Vous n'avez pas la permission d'accéder à cette ressource.");
        }

        /** Lignes de la table appartenant au propriétaire. */
        public List<JSONObject> lignes(String table) {
            List<JSONObject> res = new ArrayList<>();
            for (JSONObject o : table(table))
                if (proprietaire().equals(o.optString("proprietaire"))) res.add(o);
            return res;
        }

        /** Ligne du propriétaire ayant cet id ; 404 sinon. */
        public JSONObject ligne(String table, String id) {
            for (JSONObject o : lignes(table))
                if (memeId(o.opt("id"), id)) return o;
            throw erreur(404, "Élément introuvable.");
        }

        /** Ajoute une ligne au propriétaire : id, proprietaire et created_at posés. */
        public JSONObject ajouter(String table, JSONObject o) {
            o.put("id", nouvelId());
            o.put("proprietaire", proprietaire());
            o.put("created_at", LocalDateTime.now().withNano(0).toString());
            table(table).add(o);
            return o;
        }

        /** Supprime la ligne du propriétaire ayant cet id ; 404 sinon. */
        public void supprimer(String table, String id) {
            table(table).remove(ligne(table, id));
        }
    }

    private static final Map<String, List<JSONObject>> TABLES = new HashMap<>();
    private static final Map<String, String> JETONS = new HashMap<>();
    private static final Map<String, byte[]> FICHIERS = new HashMap<>();
    private static final Map<String, String> TYPES_FICHIERS = new HashMap<>();
    private static final Map<String, Map<String, Route>> ROUTES = new LinkedHashMap<>();
    private static final Map<String, Boolean> PUBLIQUES = new HashMap<>();
    /** Chemins que le stand-in fait échouer (500) pour les tests ; vidé à chaque démarrage. */
    public static final Set<String> PANNES = ConcurrentHashMap.newKeySet();
    private static int prochainId = 1000;
    private static String adresse = "";

    private HttpServer serveur;

    static {
        RoutesSession.enregistrer();
        RoutesCompte.enregistrer();
        RoutesAgenda.enregistrer();
        RoutesConsultations.enregistrer();
        RoutesPatients.enregistrer();
        RoutesEtab.enregistrer();
        RoutesEtabSoins.enregistrer();
        RoutesEtabFacturation.enregistrer();
    }

    /* ==================== Déclaration des routes ==================== */

    public static void get(String motif, Route route) { declarer("GET", motif, route); }
    public static void post(String motif, Route route) { declarer("POST", motif, route); }

    /** Route sans jeton (connexion). */
    public static void publique(String methode, String motif, Route route) {
        declarer(methode, motif, route);
        PUBLIQUES.put(methode + " " + motif, true);
    }

    private static void declarer(String methode, String motif, Route route) {
        ROUTES.computeIfAbsent(methode, m -> new LinkedHashMap<>()).put(motif, route);
    }

    /* ==================== Magasin ==================== */

    public static synchronized List<JSONObject> table(String nom) {
        return TABLES.computeIfAbsent(nom, n -> new ArrayList<>());
    }

    public static synchronized int nouvelId() { return prochainId++; }

    public static boolean memeId(Object a, Object b) {
        return a != null && b != null && a != JSONObject.NULL && String.valueOf(a).equals(String.valueOf(b));
    }

    /** Ligne de la table ayant cet id, quel qu'en soit le propriétaire ; null sinon. */
    public static JSONObject trouver(String table, Object id) {
        for (JSONObject o : table(table)) if (memeId(o.opt("id"), id)) return o;
        return null;
    }

    /** Copie d'une ligne sans ses champs internes (proprietaire, password). */
    public static JSONObject publier(JSONObject o) {
        JSONObject copie = new JSONObject(o.toMap());
        copie.remove("proprietaire");
        copie.remove("password");
        return copie;
    }

    /** Jeton donné au compte à la connexion. */
    public static String connecter(JSONObject compte) {
        String jeton = UUID.randomUUID().toString().replace("-", "");
        JETONS.put(jeton, String.valueOf(compte.get("id")));
        return jeton;
    }

    public static void deconnecter(String jeton) { JETONS.remove(jeton); }

    /* ==================== Aides partagées ==================== */

    public static ErreurApi erreur(int statut, String message) { return new ErreurApi(statut, message); }

    public static JSONObject message(String message) { return new JSONObject().put("message", message); }

    /** {data:[...]} des lignes publiées. */
    public static JSONObject liste(List<JSONObject> lignes) {
        JSONArray data = new JSONArray();
        for (JSONObject o : lignes) data.put(publier(o));
        return new JSONObject().put("data", data);
    }

    /** {data:[...], meta:{last_page,total}} selon page et per_page (10 par défaut). */
    public static JSONObject pagine(List<JSONObject> lignes, Requete r) {
        int parPage = r.q("per_page").isEmpty() ? 10 : Integer.parseInt(r.q("per_page"));
        int page = r.q("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(r.q("page")));
        int derniere = Math.max(1, (lignes.size() + parPage - 1) / parPage);
        List<JSONObject> tranche = lignes.subList(Math.min(lignes.size(), (page - 1) * parPage),
                Math.min(lignes.size(), page * parPage));
        JSONObject res = liste(tranche);
        res.put("meta", new JSONObject().put("last_page", derniere).put("total", lignes.size()));
        return res;
    }

    /** Lignes dont l'un des champs contient le terme (sans casse) ; toutes si le terme est vide. */
    public static List<JSONObject> chercher(List<JSONObject> lignes, String terme, String... champs) {
        if (terme == null || terme.trim().isEmpty()) return lignes;
        String t = terme.trim().toLowerCase();
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject o : lignes)
            for (String champ : champs)
                if (o.optString(champ, "").toLowerCase().contains(t)) { res.add(o); break; }
        return res;
    }

    /** Champ obligatoire du corps ; 422 s'il manque. */
    public static String exige(JSONObject corps, String champ) {
        String v = corps.optString(champ, "").trim();
        if (v.isEmpty() || "null".equals(v)) throw erreur(422, "Le champ " + champ + " est obligatoire.");
        return v;
    }

    /** Copie dans la ligne les champs présents dans le corps (mise à jour partielle). */
    public static JSONObject fusionner(JSONObject ligne, JSONObject corps, String... champs) {
        for (String champ : champs) if (corps.has(champ)) ligne.put(champ, corps.get(champ));
        return ligne;
    }

    public static String aujourdhui() { return LocalDate.now().toString(); }

    /** Garde un fichier data-URI (ou base64) et rend son adresse absolue. */
    public static synchronized String stockerFichier(String dataUri) {
        String type = "application/octet-stream";
        String contenu = dataUri;
        int virgule = dataUri.indexOf(',');
        if (dataUri.startsWith("data:") && virgule > 0) {
            type = dataUri.substring(5, virgule).replace(";base64", "");
            contenu = dataUri.substring(virgule + 1);
        }
        String nom = String.valueOf(nouvelId());
        FICHIERS.put(nom, Base64.getMimeDecoder().decode(contenu));
        TYPES_FICHIERS.put(nom, type);
        return adresse + "/fichiers/" + nom;
    }

    /** Adresse du stand-in, sans slash final. */
    public static String adresse() { return adresse; }

    /* ==================== Serveur ==================== */

    /** Démarre le stand-in sur 127.0.0.1 (0 = port libre), avec des données fraîches. */
    public static ServeurStub demarrer(int port) throws Exception {
        charger();
        ServeurStub s = new ServeurStub();
        s.serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.serveur.createContext("/", s::repondre);
        s.serveur.setExecutor(Executors.newFixedThreadPool(4));
        s.serveur.start();
        adresse = "http://127.0.0.1:" + s.port();
        return s;
    }

    public int port() { return serveur.getAddress().getPort(); }

    public void arreter() { serveur.stop(0); }

    /** Recharge donnees.json ; une date "J+n" devient la date du jour plus n jours. */
    private static synchronized void charger() throws Exception {
        TABLES.clear(); JETONS.clear(); FICHIERS.clear(); TYPES_FICHIERS.clear(); PANNES.clear();
        prochainId = 1000;
        try (InputStream flux = ServeurStub.class.getResourceAsStream("/donnees.json")) {
            JSONObject donnees = new JSONObject(new String(flux.readAllBytes(), StandardCharsets.UTF_8));
            for (String nom : donnees.keySet()) {
                JSONArray lignes = donnees.getJSONArray(nom);
                for (int i = 0; i < lignes.length(); i++) {
                    JSONObject o = lignes.getJSONObject(i);
                    for (String champ : o.keySet()) {
                        String v = o.optString(champ);
                        if (champ.startsWith("date") && v.matches("J[+-]\\d+"))
                            o.put(champ, LocalDate.now().plusDays(Integer.parseInt(v.substring(1).replace("+", ""))).toString());
                    }
                    table(nom).add(o);
                }
            }
        }
    }

    private void repondre(HttpExchange echange) {
        int statut = 200;
        JSONObject reponse;
        byte[] octets = null;
        String type = "application/json; charset=utf-8";
        String chemin = echange.getRequestURI().getPath();
        try {
            if (chemin.startsWith("/fichiers/") && FICHIERS.containsKey(chemin.substring(10))) {
                octets = FICHIERS.get(chemin.substring(10));
                type = TYPES_FICHIERS.get(chemin.substring(10));
                reponse = null;
            } else {
                Requete r = new Requete(echange.getRequestMethod(), chemin);
                lireRequete(echange, r);
                synchronized (ServeurStub.class) { reponse = router(r); }
            }
        } catch (ErreurApi e) {
            statut = e.statut;
            reponse = message(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            statut = 500;
            reponse = message("Erreur interne : " + e);
        }
        if (octets == null) octets = reponse.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println(echange.getRequestMethod() + " " + echange.getRequestURI() + " -> " + statut);
        try {
            echange.getResponseHeaders().set("Content-Type", type);
            echange.sendResponseHeaders(statut, octets.length);
            try (OutputStream sortie = echange.getResponseBody()) { sortie.write(octets); }
        } catch (Exception e) {
            System.err.println("Réponse impossible : " + e);
        }
    }

    private static void lireRequete(HttpExchange echange, Requete r) throws Exception {
        String requete = echange.getRequestURI().getRawQuery();
        if (requete != null)
            for (String paire : requete.split("&")) {
                if (paire.isEmpty()) continue;
                int egal = paire.indexOf('=');
                String cle = URLDecoder.decode(egal < 0 ? paire : paire.substring(0, egal), StandardCharsets.UTF_8);
                r.query.put(cle, egal < 0 ? "" : URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
            }
        String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!corps.isEmpty()) r.corps = new JSONObject(corps);
        String auth = echange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) r.jeton = auth.substring(7).trim();
    }

    /** Choisit la route la plus précise (le plus de segments littéraux), vérifie le jeton, traite. */
    private static JSONObject router(Requete r) throws Exception {
        if (PANNES.contains(r.chemin)) throw erreur(500, "Erreur interne.");
        String[] segments = r.chemin.split("/");
        String meilleur = null;
        int score = -1;
        for (String motif : ROUTES.getOrDefault(r.methode, new HashMap<>()).keySet()) {
            String[] parts = motif.split("/");
            if (parts.length != segments.length) continue;
            int litteraux = 0;
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                if (parts[i].startsWith("{")) continue;
                if (parts[i].equals(segments[i])) litteraux++; else ok = false;
            }
            if (ok && litteraux > score) { score = litteraux; meilleur = motif; }
        }
        if (meilleur == null) throw erreur(404, "Route introuvable : " + r.methode + " " + r.chemin);
        String[] parts = meilleur.split("/");
        for (int i = 0; i < parts.length; i++)
            if (parts[i].startsWith("{")) r.params.put(parts[i].substring(1, parts[i].length() - 1), segments[i]);
        if (!PUBLIQUES.containsKey(r.methode + " " + meilleur)) {
            String id = r.jeton == null ? null : JETONS.get(r.jeton);
            r.compte = id == null ? null : trouver("comptes", id);
            if (r.compte == null) throw erreur(401, "Unauthenticated.");
            if (!r.chemin.startsWith("/api/v1/" + r.espace() + "/")) throw erreur(401, "Unauthenticated.");
        }
        return ROUTES.get(r.methode).get(meilleur).traiter(r);
    }

    /** Démarre le stand-in : port en argument, ou ALRIREN_STUB_PORT, ou 8080. */
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("ALRIREN_STUB_PORT", "8080");
        ServeurStub s = demarrer(Integer.parseInt(port));
        System.out.println("Stand-in de l'API ALRIREN sur " + adresse + " (Ctrl+C pour arrêter)");
    }
}
