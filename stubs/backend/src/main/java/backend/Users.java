/*
 * Part of the stand-in back end (see BackEnd): the users that it holds and how one is shown to
 * the app; signing in and up (each gives the user a new 36-character token), the forgotten
 * password, the profile, the password, how cash-back is paid, and the e-mail confirmation.
 */
package backend;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;

class Users {
    private static final String[] PROFILE_FIELDS = { "first_name", "last_name", "email", "birthdate", "zip", "city",
            "newsletter", "offers" };

    static void register(BackEnd backEnd) {
        backEnd.on("POST", "v3/login", Users::login);
        backEnd.on("GET", "v3/users/reset_password", call -> {
            JSONObject user = call.backEnd.store.first("users", "email", call.param("email"));
            return user == null ? BackEnd.error(404, "No account uses this e-mail.")
                    : new JSONObject().put("message", "A link to choose a new password was sent to " + call.param("email") + ".");
        });
        backEnd.on("POST", "v4/users", Users::signUp);
        backEnd.on("GET", "v3/users", call -> signedIn(call, user -> new JSONObject().put("user", shown(user))));
        backEnd.on("PUT", "v3/users/{id}", call -> signedIn(call, user -> {
            if (user.getLong("id") != call.id("id")) {
                return BackEnd.error(403, "You can only change your own profile.");
            }
            JSONObject json = call.json();
            for (String field : PROFILE_FIELDS) {
                if (json.has(field)) {
                    user.put(field, json.get(field));
                }
            }
            return new JSONObject().put("user", shown(user));
        }));
        backEnd.on("POST", "v2/users/update_password", call -> signedIn(call, user -> {
            // pass1 is the current password (none for an account made without one), pass2 the new one.
            JSONObject json = call.json();
            if (user.has("password") && !user.getString("password").equals(json.optString("pass1"))) {
                return BackEnd.error(400, "Your current password is wrong.");
            }
            if (json.optString("pass2").length() < 4) {
                return BackEnd.error(400, "The new password is too short.");
            }
            user.put("password", json.getString("pass2")).put("has_password", 1);
            return new JSONObject().put("user", shown(user));
        }));
        backEnd.on("POST", "v2/users/update_sepa", call -> update(call, "sepa_iban", "sepa_bic"));
        backEnd.on("POST", "v2/users/update_paypal_email", call -> update(call, "email_paypal"));
        backEnd.on("POST", "v2/users/update_payment_type", call -> {
            String type = call.json().optString("payment_type");
            return type.equals("rib") || type.equals("paypal") ? update(call, "payment_type")
                    : BackEnd.error(400, "Unknown payment type.");
        });
        // The stand-in sends no mail: asking for the confirmation confirms the address.
        backEnd.on("GET", "user/send_email_confirmation", call -> signedIn(call, user -> {
            user.put("email_confirmed", 1);
            return new JSONObject().put("message", "A confirmation e-mail was sent to " + user.optString("email") + ".");
        }));
    }

    /** The user as the app reads it: everything but the password and the token. */
    static JSONObject shown(JSONObject user) throws JSONException {
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        shown.remove("token");
        return shown;
    }

    private interface UserRoute {
        Object answer(JSONObject user) throws Exception;
    }

    /** Answers for the user whose token the call carries; 403 without one. */
    private static Object signedIn(Call call, UserRoute route) throws Exception {
        JSONObject user = call.user();
        return user == null ? BackEnd.error(403, "Please sign in.") : route.answer(user);
    }

    /** Keeps the given fields of the call's json on its user. */
    private static Object update(Call call, String... fields) throws Exception {
        return signedIn(call, user -> {
            JSONObject json = call.json();
            for (String field : fields) {
                user.put(field, json.optString(field));
            }
            return new JSONObject().put("message", "success_update");
        });
    }

    /** By e-mail and password, or by a Facebook or Twitter token that a user's account holds. */
    private static Object login(Call call) throws JSONException {
        Store store = call.backEnd.store;
        JSONObject user;
        if (call.param("fb_access_token") != null) {
            user = store.first("users", "facebook_access_token", call.param("fb_access_token"));
        } else if (call.param("twitter_token") != null) {
            user = store.first("users", "twitter_token", call.param("twitter_token"));
            if (user != null && !user.optString("twitter_token_secret").equals(call.param("twitter_token_secret"))) {
                user = null;
            }
        } else {
            user = store.first("users", "email", call.param("email"));
            if (user != null && !user.optString("password").equals(call.param("password"))) {
                user = null;
            }
        }
        if (user == null) {
            return BackEnd.error(403, "Wrong e-mail or password.");
        }
        return new JSONObject().put("token", newToken(user));
    }

    private static Object signUp(Call call) throws JSONException {
        JSONObject json = call.json();
        String email = json.optString("email");
        if (email.isEmpty() || json.optString("first_name").isEmpty() || json.optString("password").isEmpty()) {
            return BackEnd.error(400, "Please fill in your name, e-mail and password.");
        }
        if (!json.optString("password").equals(json.optString("password_confirmation"))) {
            return BackEnd.error(400, "The two passwords differ.");
        }
        if (call.backEnd.store.first("users", "email", email) != null) {
            return BackEnd.error(400, "An account already uses this e-mail.");
        }
        JSONObject user = new JSONObject();
        for (String field : PROFILE_FIELDS) {
            if (json.has(field)) {
                user.put(field, json.get(field));
            }
        }
        user.put("password", json.getString("password")).put("has_password", 1).put("email_confirmed", 0)
                .put("balance", 0).put("member_since", Store.now());
        call.backEnd.store.add("users", user);
        return new JSONObject().put("token", newToken(user));
    }

    /** A new session token (36 characters, as the app requires), kept on the user. */
    private static String newToken(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        user.put("token", token);
        return token;
    }
}
