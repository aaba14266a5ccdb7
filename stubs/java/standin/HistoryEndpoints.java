/*
 * Part of the stand-in tracking server (see TrackingServer): a vehicle's history points and alerts
 * inside a posted time range, the alert types, and the latest alert of each vehicle of the fleet.
 * Times in the data are minutes before now; a posted time is read with any run of spaces between
 * date and time (History View sends two, Alerts one).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class HistoryEndpoints {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(TrackingServer server) {
        server.on("getHistory", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : !call.body.has("vehicleId") || range(call.body) == null ? TrackingServer.statusRow("-2")
                : history(server, call.body.getInt("vehicleId"), range(call.body)));
        server.on("getAlertDetailsByVehicle", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : !call.body.has("vehicleId") || range(call.body) == null ? TrackingServer.statusRow("-2")
                : vehicleAlerts(server, call.body.getInt("vehicleId"), range(call.body),
                        call.body.optInt("alertId", -1)));
        server.on("getAlertList", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : server.data().getJSONArray("alertTypes"));
        server.on("getAlertDetails", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : latestAlerts(server));
    }

    /** The posted fromDatetime and toDatetime, or null when one is missing or not a time. */
    private static LocalDateTime[] range(JSONObject body) {
        try {
            return new LocalDateTime[] {
                    LocalDateTime.parse(body.getString("fromDatetime").trim().replaceAll("\\s+", " "), TIME),
                    LocalDateTime.parse(body.getString("toDatetime").trim().replaceAll("\\s+", " "), TIME)};
        } catch (DateTimeParseException | JSONException e) {
            return null;
        }
    }

    private static LocalDateTime at(JSONObject record, LocalDateTime now) throws JSONException {
        return now.minusMinutes(record.getInt("minutesAgo")).withNano(0);
    }

    private static boolean inside(LocalDateTime time, LocalDateTime[] range) {
        return !time.isBefore(range[0]) && !time.isAfter(range[1]);
    }

    /** The vehicle's points inside the range, oldest first, with the vehicle's details. */
    private static JSONArray history(TrackingServer server, int vehicleId, LocalDateTime[] range) throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        JSONObject vehicle = vehicle(server, vehicleId);
        JSONArray points = server.data().getJSONArray("history");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            if (p.getInt("vehicleId") != vehicleId || !inside(at(p, now), range)) {
                continue;
            }
            found.add(details(server, vehicle, p, now)
                    .put("id", i + 1)
                    .put("currentStatus", p.getString("currentStatus"))
                    .put("vmode", p.getString("currentStatus"))
                    .put("vehicleType", vehicle.getString("vehicleType"))
                    .put("angle", p.get("angle"))
                    .put("speed", p.get("speed")));
        }
        found.sort(Comparator.comparing(p -> p.optString("dateTime")));
        return new JSONArray(found);
    }

    /** The vehicle's alerts inside the range (of one alert type, or all for -1), newest first. */
    private static JSONArray vehicleAlerts(TrackingServer server, int vehicleId, LocalDateTime[] range, int alertId)
            throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        JSONArray alerts = server.data().getJSONArray("alerts");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.getJSONObject(i);
            if (a.getInt("vehicleId") == vehicleId && (alertId == -1 || a.getInt("alertId") == alertId)
                    && inside(at(a, now), range)) {
                found.add(alert(server, a, now));
            }
        }
        found.sort(Comparator.comparing((JSONObject a) -> a.optString("dateTime")).reversed());
        return new JSONArray(found);
    }

    /** Each vehicle's newest alert, newest first; currentStatus is the vehicle's mode at the alert. */
    private static JSONArray latestAlerts(TrackingServer server) throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        JSONArray alerts = server.data().getJSONArray("alerts");
        List<JSONObject> latest = new ArrayList<>();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.getJSONObject(i);
            boolean newest = true;
            for (int j = 0; j < alerts.length(); j++) {
                JSONObject other = alerts.getJSONObject(j);
                if (other.getInt("vehicleId") == a.getInt("vehicleId")
                        && other.getInt("minutesAgo") < a.getInt("minutesAgo")) {
                    newest = false;
                }
            }
            if (newest) {
                latest.add(alert(server, a, now).put("currentStatus", a.getString("vmode")));
            }
        }
        latest.sort(Comparator.comparing((JSONObject a) -> a.optString("dateTime")).reversed());
        return new JSONArray(latest);
    }

    /** One alert as both alert lists show it: where and when, its name, mode and vehicle. */
    private static JSONObject alert(TrackingServer server, JSONObject a, LocalDateTime now) throws JSONException {
        return details(server, vehicle(server, a.getInt("vehicleId")), a, now)
                .put("id", a.getInt("id"))
                .put("alertName", alertName(server, a.getInt("alertId")))
                .put("vmode", a.getString("vmode"));
    }

    /** What every row shows: position, time, location, driver and the vehicle's make, model, plate. */
    private static JSONObject details(TrackingServer server, JSONObject vehicle, JSONObject record, LocalDateTime now)
            throws JSONException {
        return new JSONObject()
                .put("latitude", record.get("latitude"))
                .put("longitude", record.get("longitude"))
                .put("dateTime", at(record, now).format(TIME))
                .put("location", record.getString("location"))
                .put("driverName", driverName(server, vehicle))
                .put("assetMake", vehicle.getString("make"))
                .put("assetModel", vehicle.getString("model"))
                .put("plateNo", vehicle.getString("plateNo"));
    }

    private static JSONObject vehicle(TrackingServer server, int vehicleId) throws JSONException {
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getInt("id") == vehicleId) {
                return vehicles.getJSONObject(i);
            }
        }
        return null;
    }

    /** The vehicle's driver's name, or "" when it has none. */
    private static String driverName(TrackingServer server, JSONObject vehicle) throws JSONException {
        JSONArray drivers = server.data().getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            if (!vehicle.isNull("driverId") && drivers.getJSONObject(i).getInt("id") == vehicle.getInt("driverId")) {
                return drivers.getJSONObject(i).getString("name");
            }
        }
        return "";
    }

    private static String alertName(TrackingServer server, int alertId) throws JSONException {
        JSONArray types = server.data().getJSONArray("alertTypes");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getInt("id") == alertId) {
                return types.getJSONObject(i).getString("alert");
            }
        }
        return "";
    }
}
