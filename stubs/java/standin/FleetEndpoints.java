/*
 * Part of the stand-in tracking server (see TrackingServer): the fleet's groups, vehicles and
 * drivers, which many screens list, and the dashboard's counts.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

class FleetEndpoints {
    static void register(TrackingServer server) {
        server.on("getFleetGroups", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : server.data().getJSONArray("groups"));
        server.on("getVehicles", call -> call.user() == null ? TrackingServer.statusRow("-1") : vehicles(server));
        server.on("getDrivers", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : server.data().getJSONArray("drivers"));
        server.on("dashBoard", call -> call.user() == null ? TrackingServer.statusRow("-1") : dashboard(server));
    }

    private static JSONArray vehicles(TrackingServer server) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject v = vehicles.getJSONObject(i);
            out.put(new JSONObject()
                    .put("id", v.getInt("id"))
                    .put("uniqueId", v.getString("uniqueId"))
                    .put("plateNo", v.getString("plateNo"))
                    .put("make", v.getString("make"))
                    .put("model", v.getString("model"))
                    .put("fleetGroup", v.getString("fleetGroup"))
                    .put("odometer", v.getString("odometer"))
                    .put("supplierId", v.getString("supplierId")));
        }
        return out;
    }

    /**
     * The "status" counts of the vehicles' live modes (Assets Tracked: those reporting, i.e. not
     * No Signal; Total Assets: all), then the data file's other dashboard counters.
     */
    private static JSONArray dashboard(TrackingServer server) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String mode : new String[] {"Moving", "Idle", "Parked", "No Signal"}) {
            counts.put(mode, 0);
        }
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            counts.computeIfPresent(vehicles.getJSONObject(i).getJSONObject("live").getString("vmode"), (mode, n) -> n + 1);
        }
        counts.put("Assets Tracked", vehicles.length() - counts.get("No Signal"));
        counts.put("Total Assets", vehicles.length());
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            out.put(new JSONObject().put("category", "status").put("type", count.getKey())
                    .put("total", String.valueOf(count.getValue())));
        }
        JSONArray others = server.data().getJSONArray("dashboard");
        for (int i = 0; i < others.length(); i++) {
            out.put(others.getJSONObject(i));
        }
        return out;
    }
}
