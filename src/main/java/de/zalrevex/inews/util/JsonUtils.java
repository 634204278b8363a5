/*
 * Builds org.json values recursively and then prints them. Maps become objects with stringified
 * keys, collections become arrays, and everything else goes through JSONObject.wrap.
 */
package de.zalrevex.inews.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

public class JsonUtils {

    /**
     * JSON text of Maps, Collections, Strings, Numbers, Booleans and null, nested freely. Null
     * values stay in as JSON null (JSONObject(Map) would drop them).
     */
    public static String toJsonString(Object o) throws JSONException {
        Object json = toJson(o);
        // A bare String is quoted explicitly; its toString would be unquoted, so hi becomes "hi".
        if (json instanceof String)
            return JSONObject.quote((String) json);
        return json.toString();
    }

    private static Object toJson(Object o) throws JSONException {
        // JSONObject.NULL keeps the key in place, because put with Java null removes it.
        if (o == null)
            return JSONObject.NULL;
        if (o instanceof Map) {
            JSONObject jo = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                jo.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            return jo;
        }
        if (o instanceof Collection) {
            JSONArray ja = new JSONArray();
            for (Object e : (Collection<?>) o)
                ja.put(toJson(e));
            return ja;
        }
        Object wrapped = JSONObject.wrap(o);
        // wrap answers null for values it cannot convert; they fail with this exception.
        if (wrapped == null)
            throw new JSONException("Not convertible to JSON: " + o.getClass().getName());
        return wrapped;
    }
}
