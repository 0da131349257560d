/*
 * Sorts a finished ApiConnection into one of three outcomes, using only its parsed JSON and its
 * HTTP status.
 */
package checker;

import app.listener.Listener;
import app.network.ApiConnection;

import org.json.JSONObject;

/**
 * Sorts a finished API call for its caller. Every request carries the app's version in the
 * X-Pridatia-Version header (ApiConnection). A server that no longer serves that version answers
 * HTTP 200 with {"error":0, "code":-1, "message":"..."} and what the request asks for (API-01 its
 * url_list): that reply means "update required" (BaseFragment treats code -1 as the update case),
 * and the stand-in server in stubs/server gives it. With error 0 it reaches the caller's onSuccess,
 * which keeps what the reply carries before invalidating. The listener is the caller's; the check
 * calls nothing on it.
 */
public class ResponseChecker {

    /**
     * Returns 1 for the update-required reply (the caller then runs l.invalidate()), 0 for a 2xx
     * reply whose JSON has "error":0 (the caller parses it), and -1 for anything else (the caller
     * builds an error from the body and the status).
     */
    public static int check(ApiConnection conn, Listener l) {
        JSONObject json = conn.getJson();
        // This runs before the status check, so a code of -1 wins even with an error status or an
        // error field; a missing code counts as 0.
        if (json != null && json.optInt("code", 0) == -1) {
            return 1;
        }
        int status = conn.getStatusCode();
        // A null body, a status outside 200 to 299, or an error field that is missing or non-zero
        // all give -1. For example, status 200 with error 3 gives -1.
        if (json == null || status < 200 || status >= 300 || json.optInt("error", -1) != 0) {
            return -1;
        }
        return 0;
    }
}
