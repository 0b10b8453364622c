/*
 * Scans the Java sources under src/main/java for translation keys and checks each one against the
 * four message bundles under src/main/resources/alriren/i18n. clesDuCode gathers the keys into a
 * sorted set, charger reads a bundle as UTF-8, and parametres extracts the {n} placeholders of a
 * text. The test then records a key as missing when a bundle lacks it or leaves it blank, and as
 * mismatched when its placeholders differ from those in messages.properties.
 */
package alriren;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Chaque clé lue par le code existe dans les quatre fichiers de traduction, avec les mêmes {0}, {1}. */
class TraductionsTest {

    // Argument de I18n.t(...) : les clés littérales qu'il contient (y compris dans un ?:).
    private static final Pattern APPEL = Pattern.compile("I18n\\.t\\(((?:[^()]|\\([^()]*\\))*)\\)");
    /**
     * Runs only on the argument text captured by APPEL, which allows one level of nested
     * parentheses, so every quoted literal inside a call, such as both branches of a ternary,
     * yields a key.
     */
    private static final Pattern LITTERAL = Pattern.compile("\"([^\"]+)\"");
    // Clés du menu : new ItemMenu("menu.xxx", ...).
    private static final Pattern MENU = Pattern.compile("new ItemMenu\\(\\s*\"([^\"]+)\"");
    // Tableaux {valeur, clé} lus par I18n.t(s[1]) : statuts, permissions.
    private static final Pattern PAIRE = Pattern.compile("\\{\\s*\"[^\"]*\"\\s*,\\s*\"([a-zA-Z]+\\.[\\w.]+)\"\\s*\\}");
    /**
     * Matches a single digit only: {0} to {9} are compared, while {10} is not seen.
     */
    private static final Pattern PARAMETRE = Pattern.compile("\\{\\d\\}");

    private static Set<String> clesDuCode() throws Exception {
        Set<String> cles = new TreeSet<>();
        List<Path> sources;
        try (Stream<Path> s = Files.walk(Path.of("src/main/java"))) {
            sources = s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path p : sources) {
            String code = Files.readString(p, StandardCharsets.UTF_8);
            Matcher appel = APPEL.matcher(code);
            while (appel.find()) {
                Matcher l = LITTERAL.matcher(appel.group(1));
                while (l.find()) cles.add(l.group(1));
            }
            // These two patterns scan the whole file because their keys reach I18n.t through
            // variables rather than as literals in the call.
            for (Pattern motif : new Pattern[] {MENU, PAIRE}) {
                Matcher m = motif.matcher(code);
                while (m.find()) cles.add(m.group(1));
            }
        }
        return cles;
    }

    private static Properties charger(String nom) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of("src/main/resources/alriren/i18n", nom), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static Set<String> parametres(String texte) {
        Set<String> res = new TreeSet<>();
        Matcher m = PARAMETRE.matcher(texte);
        while (m.find()) res.add(m.group());
        return res;
    }

    @Test
    void chaqueCleLueExisteDansLesQuatreLangues() throws Exception {
        Set<String> cles = clesDuCode();
        // The lower bound stops the test from passing on an empty key set, for example when it
        // runs from a directory other than the project root.
        assertTrue(cles.size() > 600, "clés trouvées : " + cles.size());
        Properties base = charger("messages.properties");
        List<String> fautes = new ArrayList<>();
        for (String nom : new String[] {"messages.properties", "messages_fr.properties",
                                        "messages_en.properties", "messages_ar.properties"}) {
            Properties p = charger(nom);
            for (String cle : cles) {
                String texte = p.getProperty(cle);
                // messages.properties is also in the loop, so against itself a key can only fail
                // as missing. Placeholders are compared as sets, so "{1} {0}" equals "{0} {1}".
                if (texte == null || texte.isBlank()) fautes.add(nom + " : " + cle + " manquante");
                else if (base.getProperty(cle) != null
                        && !parametres(texte).equals(parametres(base.getProperty(cle))))
                    fautes.add(nom + " : " + cle + " n'a pas les paramètres " + parametres(base.getProperty(cle)));
            }
        }
        assertTrue(fautes.isEmpty(), String.join("\n", fautes));
    }
}
