/*
 * Part of the stand-in tracking server (see TrackingServer): the server list, sign-in and sign-out.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Map;

class LoginEndpoints {
    static void register(TrackingServer server) {
        server.on("APPServers", call -> new JSONObject()
                .put("status", "1")
                .put("result", server.data().getJSONArray("servers")));
        server.on("Login", call -> login(server, call.body));
        server.on("Logout", call -> call.user() != null && server.sessions().remove(call.body.optString("token")) != null);
    }

    /** userId -1: unknown account, user or password; -3: subscription ended; -2: signed in elsewhere. */
    private static JSONObject login(TrackingServer server, JSONObject body) throws JSONException {
        JSONArray accounts = server.data().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!account.getString("accountNo").equals(body.optString("accountNo"))) {
                continue;
            }
            JSONArray users = account.getJSONArray("users");
            for (int j = 0; j < users.length(); j++) {
                JSONObject user = users.getJSONObject(j);
                if (!user.getString("userName").equals(body.optString("userName"))
                        || !user.getString("password").equals(body.optString("password"))) {
                    continue;
                }
                if (LocalDate.parse(account.getString("subscriptionEnds")).isBefore(LocalDate.now())) {
                    return new JSONObject().put("userId", "-3");
                }
                String userId = user.getString("userId");
                boolean live = server.sessions().values().stream().anyMatch(s -> s.optString("userId").equals(userId));
                if (live && body.optInt("invalidateSession") != 1) {
                    return new JSONObject().put("userId", "-2");
                }
                server.sessions().values().removeIf(s -> s.optString("userId").equals(userId));
                JSONObject session = new JSONObject()
                        .put("userId", userId)
                        .put("userName", user.getString("userName"))
                        .put("accountNo", account.getString("accountNo"))
                        .put("customerId", account.getInt("customerId"))
                        .put("customerName", account.getString("customerName"));
                String token = server.openSession(session);
                return new JSONObject()
                        .put("userId", userId)
                        .put("accessToken", token)
                        .put("customerId", account.getInt("customerId"))
                        .put("customerName", account.getString("customerName"));
            }
        }
        return new JSONObject().put("userId", "-1");
    }
}
