/*
 * Part of the stand-in tracking server (see TrackingServer): the fleet's live status (all of it by
 * group and mode, or one vehicle), the vehicle modes, and the share links of Share Location.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

class LiveEndpoints {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(TrackingServer server) {
        server.on("liveStatus", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : !call.body.has("group") || !call.body.has("mode") ? TrackingServer.statusRow("-2")
                : fleet(server, call.body.getString("group"), call.body.getString("mode")));
        server.on("liveStatusForVehicle", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : !call.body.has("vehicleId") ? TrackingServer.statusRow("-2")
                : vehicle(server, call.body.getInt("vehicleId")));
        server.on("getVehicleModes", call -> call.user() == null ? TrackingServer.statusRow("-1") : modes(server));
        server.on("shareLocation", call -> call.user() == null ? new JSONObject().put("status", "-1")
                : shareLink(server, call));
    }

    /** The vehicles of the group and mode ("All" for any), as the fleet list and map show them. */
    private static JSONArray fleet(TrackingServer server, String group, String mode) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject v = vehicles.getJSONObject(i);
            JSONObject live = v.getJSONObject("live");
            if (!group.equalsIgnoreCase("All") && !group.equalsIgnoreCase(v.getString("fleetGroup"))
                    || !mode.equalsIgnoreCase("All") && !mode.equalsIgnoreCase(live.getString("vmode"))) {
                continue;
            }
            JSONObject driver = driver(server, v);
            out.put(position(v, live)
                    .put("plateNo", v.getString("plateNo"))
                    .put("driver", driver.optString("name"))
                    .put("assetMake", v.getString("make"))
                    .put("assetModel", v.getString("model"))
                    .put("speed", live.get("speed"))
                    .put("location", live.getString("location")));
        }
        return out;
    }

    /** One vehicle's live status with its details and driver, for the vehicle panel. */
    private static JSONArray vehicle(TrackingServer server, int vehicleId) throws JSONException {
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject v = vehicles.getJSONObject(i);
            if (v.getInt("id") != vehicleId) {
                continue;
            }
            JSONObject live = v.getJSONObject("live");
            JSONObject driver = driver(server, v);
            return new JSONArray().put(position(v, live)
                    .put("plateNo", v.getString("plateNo"))
                    .put("vUniqueId", v.getString("uniqueId"))
                    .put("make", v.getString("make"))
                    .put("modelName", v.getString("model"))
                    .put("statusDuration", live.getString("statusDuration"))
                    .put("speed", live.get("speed"))
                    .put("currentOdometer", v.getString("odometer"))
                    .put("tSensor1", live.getString("tSensor1"))
                    .put("tSensor2", live.getString("tSensor2"))
                    .put("driverName", driver.optString("name"))
                    .put("driverPhone", driver.optString("mobileno"))
                    .put("location", live.getString("location")));
        }
        return new JSONArray();
    }

    /** What both replies give of a vehicle: where it is, its mode, type, heading and time. */
    private static JSONObject position(JSONObject v, JSONObject live) throws JSONException {
        return new JSONObject()
                .put("vehicleId", v.getInt("id"))
                .put("vehicleType", v.getString("vehicleType"))
                .put("vmode", live.getString("vmode"))
                .put("latitude", live.get("latitude"))
                .put("longitude", live.get("longitude"))
                .put("angle", live.get("angle"))
                .put("dateTime", LocalDateTime.now().minusMinutes(live.getInt("minutesAgo")).format(TIME));
    }

    /** The vehicle's driver, or an empty object when it has none. */
    private static JSONObject driver(TrackingServer server, JSONObject v) throws JSONException {
        JSONArray drivers = server.data().getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            if (!v.isNull("driverId") && drivers.getJSONObject(i).getInt("id") == v.getInt("driverId")) {
                return drivers.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private static JSONArray modes(TrackingServer server) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray modes = server.data().getJSONArray("modes");
        for (int i = 0; i < modes.length(); i++) {
            out.put(new JSONObject().put("mode", modes.getString(i)));
        }
        return out;
    }

    /**
     * Makes a tracking link for the vehicle and keeps it with the limit (flag) and expiry
     * (linkExpDur) it was asked with; status "0" for a vehicle the data does not hold.
     */
    private static JSONObject shareLink(TrackingServer server, TrackingServer.Call call) throws JSONException {
        int vehicleId = call.body.optInt("vehicleId", -1);
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getInt("id") == vehicleId) {
                String link = UUID.randomUUID().toString();
                String url = server.url() + "/track/" + link;
                server.kept("shareLinks").put(new JSONObject()
                        .put("link", link)
                        .put("url", url)
                        .put("vehicleId", vehicleId)
                        .put("flag", call.body.optInt("flag"))
                        .put("linkExpDur", call.body.optInt("linkExpDur"))
                        .put("userId", call.user().getString("userId"))
                        .put("created", LocalDateTime.now().format(TIME)));
                return new JSONObject().put("status", "1").put("url", url);
            }
        }
        return new JSONObject().put("status", "0");
    }
}
