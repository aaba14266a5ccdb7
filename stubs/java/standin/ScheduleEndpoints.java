/*
 * Part of the stand-in tracking server (see TrackingServer): the scheduled commands (made by the
 * command screens, listed, changed, deleted or recorded as sent by the schedule screens, and read
 * by Login for its due-schedule notification). They are kept in server.kept("schedules"); the data
 * file's entries give their time as minutesFromNow, fixed to epoch ms when the server starts.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ScheduleEndpoints {
    /** The readable time of a schedule in the list. */
    private static final String SHOWN = "yyyy-MM-dd HH:mm:ss";

    static void register(TrackingServer server) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray schedules = server.kept("schedules");
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject schedule = schedules.getJSONObject(i);
            if (schedule.has("minutesFromNow")) {
                schedule.put("at", now + schedule.getLong("minutesFromNow") * 60000L);
                schedule.remove("minutesFromNow");
            }
        }
        server.on("getEnableSchedulerList", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : list(server, call.body));
        server.on("createUpdateEnableScheduler", call -> save(server, call));
        server.on("deleteEnableScheduler", call -> action(server, call));
    }

    /**
     * The schedules not yet sent of the two posted commands (-1 and -1: of every command), by due
     * time; a request without the command ids gets the status row "-2".
     */
    private static JSONArray list(TrackingServer server, JSONObject body) throws JSONException {
        if (!body.has("commandId1") || !body.has("commandId2")) {
            return TrackingServer.statusRow("-2");
        }
        int first = body.optInt("commandId1"), second = body.optInt("commandId2");
        boolean all = first == -1 && second == -1;
        List<JSONObject> due = new ArrayList<>();
        JSONArray schedules = server.kept("schedules");
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject schedule = schedules.getJSONObject(i);
            int commandId = schedule.getInt("commandId");
            if (!schedule.optBoolean("sent") && (all || commandId == first || commandId == second)) {
                due.add(schedule);
            }
        }
        due.sort((a, b) -> Long.compare(a.optLong("at"), b.optLong("at")));
        JSONArray out = new JSONArray();
        for (JSONObject schedule : due) {
            out.put(row(server, schedule));
        }
        return out;
    }

    private static JSONObject row(TrackingServer server, JSONObject schedule) throws JSONException {
        JSONObject vehicle = find(server.data().getJSONArray("vehicles"), "id", schedule.getInt("vehicleId"));
        JSONObject driver = find(server.data().getJSONArray("drivers"), "id", schedule.getInt("driverId"));
        JSONObject command = find(server.data().getJSONArray("commands"), "commandId", schedule.getInt("commandId"));
        long at = schedule.getLong("at");
        return new JSONObject()
                .put("id", schedule.getInt("id"))
                .put("commandId", schedule.getInt("commandId"))
                .put("driverId", schedule.getInt("driverId"))
                .put("isenable", schedule.getInt("isenable"))
                .put("vehicleId", schedule.getInt("vehicleId"))
                .put("vuniqueid", vehicle == null ? "" : vehicle.getString("uniqueId"))
                .put("vehDetails", vehicle == null ? "" : vehicle.getString("make") + " "
                        + vehicle.getString("model") + " " + vehicle.getString("plateNo"))
                .put("driverName", driver == null ? "" : driver.getString("name"))
                .put("duniqueid", driver == null ? "" : driver.getString("dUniqueid"))
                .put("enableCommandName", command == null ? "" : command.getString("commandName"))
                .put("enableScheduledDatetime", new SimpleDateFormat(SHOWN).format(new Date(at)))
                .put("enable_scheduled_datetime", String.valueOf(at));
    }

    /**
     * Makes a schedule (id -1) or changes one. 1: saved; -2: a token this server did not issue;
     * -1: a parameter missing or not readable, or no schedule with that id.
     */
    private static Integer save(TrackingServer server, TrackingServer.Call call) throws JSONException {
        if (call.user() == null) {
            return -2;
        }
        JSONObject body = call.body;
        int vehicleId = number(body.optString("vehicleId"));
        Long at = time(body.optString("enableScheduleDatetime"));
        if (vehicleId < 0 || !body.has("id") || !body.has("commandId") || at == null) {
            return -1;
        }
        JSONArray schedules = server.kept("schedules");
        JSONObject schedule;
        if (body.getInt("id") == -1) {
            int id = 0;
            for (int i = 0; i < schedules.length(); i++) {
                id = Math.max(id, schedules.getJSONObject(i).getInt("id"));
            }
            schedule = new JSONObject().put("id", id + 1);
            schedules.put(schedule);
        } else {
            schedule = find(schedules, "id", body.getInt("id"));
            if (schedule == null) {
                return -1;
            }
        }
        schedule.put("vehicleId", vehicleId)
                .put("driverId", number(body.optString("driverId")))
                .put("commandId", body.getInt("commandId"))
                .put("isenable", body.optInt("isEnable"))
                .put("at", at);
        return 1;
    }

    /**
     * Mode 1 deletes the schedule, mode 2 records it as sent (it leaves the list). 1: done; -2: a
     * token this server did not issue; -1: no such schedule or mode.
     */
    private static Integer action(TrackingServer server, TrackingServer.Call call) throws JSONException {
        if (call.user() == null) {
            return -2;
        }
        JSONArray schedules = server.kept("schedules");
        int id = call.body.optInt("id", -1);
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject schedule = schedules.getJSONObject(i);
            if (schedule.getInt("id") != id) {
                continue;
            }
            int mode = call.body.optInt("mode");
            if (mode == 1) {
                schedules.remove(i);
                return 1;
            }
            if (mode == 2) {
                schedule.put("sent", true).put("sentAt", System.currentTimeMillis());
                return 1;
            }
            return -1;
        }
        return -1;
    }

    /** The app sends "yyyy-MM-dd  HH:mm:ss" (two spaces); one space is read too. */
    private static Long time(String text) {
        try {
            return new SimpleDateFormat(SHOWN).parse(text.trim().replaceAll("\\s+", " ")).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** An id the app posts as text; -1 when it is empty or not a number. */
    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONObject find(JSONArray list, String key, int value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optInt(key, Integer.MIN_VALUE) == value) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
