/*
 * Extends org.json's JSONObject with a lenient int reader and a getString that turns the literal
 * text "null" into Java null; MediaBase parses and writes its JSON through it.
 */
package lib.player;

import org.json.JSONException;
import org.json.JSONObject;

public class Json extends JSONObject {

    public Json() {
        super();
    }

    public Json(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    /**
     * Re-parses the other object's string form, so the result is a separate object.
     */
    public Json(JSONObject jsonObject) throws JSONException {
        this(jsonObject.toString());
    }

    /**
     * Returns defVal when the key is missing or its value cannot be read as an int, such as "abc",
     * because every exception is swallowed.
     */
    public int TryGetInt(String name, int defVal) {
        int res = defVal;
        try {
            if (this.has(name))
                res = this.getInt(name);
        } catch (Exception ignore) {
        }

        return res;
    }

    @Override
    public String getString(String name) throws JSONException {
        String res = super.getString(name);
        // A stored value of "null" comes back as null instead of the four-letter text.
        if (res == null || res.equals("null")) {
            res = null;
        }
        return res;
    }
}
