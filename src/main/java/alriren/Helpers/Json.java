package alriren.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aide minimale à la construction de JSONObject.
 */
public class Json {

    /**
     * Insère une paire clé/valeur dans le JSONObject fourni et le retourne,
     * permettant le chaînage (ex: Json.put(new JSONObject(), "a", 1).put("b", 2)).
     *
     * Convertit l'exception JSONException vérifiée en RuntimeException non
     * vérifiée pour simplifier le code appelant.
     */
    public static JSONObject put(JSONObject object, String nomCle, Object valeur) {
        try {
            // With org.json, a null value removes the key instead of storing JSON null.
            object.put(nomCle, valeur);
            return object;
        } catch (JSONException e) {
            // The original JSONException is kept as the cause.
            throw new RuntimeException(e);
        }
    }
}
