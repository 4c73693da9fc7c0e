/*
 * Part of the stand-in back end (see BackEnd): the users that it holds and how one is shown to
 * the app.
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

class Users {
    /** The user as the app reads it: everything but the password and the token. */
    static JSONObject shown(JSONObject user) throws JSONException {
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        shown.remove("token");
        return shown;
    }
}
