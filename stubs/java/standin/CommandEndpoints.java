/*
 * Part of the stand-in tracking server (see TrackingServer): the command menu, each vehicle's
 * commands, the SMS text of a command with the vehicle's SIM number, sending a command to a
 * device, and the command log that the audit trail lists.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class CommandEndpoints {
    /** What the device-support fields hold for a vehicle whose SIM number cannot take an SMS. */
    static final int INVALID_SIM = -3;

    static void register(TrackingServer server) {
        server.on("getCommandScreenList", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : server.data().getJSONArray("commandScreens"));
        server.on("getCommandList", call -> call.user() == null ? commandStatusRow("-1")
                : commandList(server, call.body.optInt("vehicleId", -1)));
        server.on("getCommandAndSimNo", call -> commandAndSimNo(server, call));
        server.on("sendCommandToDevice", call -> sendToDevice(server, call));
        server.on("sendLogForSendingCommands", call -> logCommand(server, call));
        server.on("getCommandAuditLog", call -> call.user() == null ? TrackingServer.statusRow("-1")
                : auditLog(server, call.user(), call.body.optInt("vehicleId", 0)));
    }

    /** The status row of the command list also carries the commandId the app reads from it. */
    private static JSONArray commandStatusRow(String status) throws JSONException {
        JSONArray row = TrackingServer.statusRow(status);
        row.getJSONObject(0).put("commandId", 0);
        return row;
    }

    /**
     * The vehicle's commands (every command when no known vehicle is given), then the menu's
     * entries that open other screens (negative ids: schedules, audit trail).
     */
    private static JSONArray commandList(TrackingServer server, int vehicleId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject vehicle = vehicle(server, vehicleId);
        JSONArray commands = server.data().getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            if (vehicle == null || has(vehicle.getJSONArray("commands"), command.getInt("commandId"))) {
                out.put(new JSONObject().put("commandId", command.getInt("commandId"))
                        .put("commandName", command.getString("commandName")));
            }
        }
        JSONArray screens = server.data().getJSONArray("commandScreens");
        for (int i = 0; i < screens.length(); i++) {
            JSONObject screen = screens.getJSONObject(i);
            if (screen.getInt("id") < 0) {
                out.put(new JSONObject().put("commandId", screen.getInt("id"))
                        .put("commandName", screen.getString("commandName")));
            }
        }
        return out;
    }

    /**
     * vehicleId is the vehicle's id when the command can be built, -1 for a token this server did
     * not issue, -2 for an unknown vehicle or a command the vehicle does not have. The support
     * fields are the device model's (0: not supported), or -3 when the SIM number is not valid.
     */
    private static JSONObject commandAndSimNo(TrackingServer server, TrackingServer.Call call) throws JSONException {
        JSONObject user = call.user();
        if (user == null) {
            return new JSONObject().put("vehicleId", -1);
        }
        JSONObject vehicle = vehicle(server, parseId(call.body.optString("vehicleIds")));
        JSONObject command = command(server, vehicle, call.body.optInt("commandId"));
        if (command == null) {
            return new JSONObject().put("vehicleId", -2);
        }
        boolean validSim = validSim(vehicle.getString("simNo"));
        return new JSONObject()
                .put("vehicleId", vehicle.getInt("id"))
                .put("simno", vehicle.getString("simNo"))
                .put("command", command.getString("pattern").replace("{plate}", vehicle.getString("plateNo")))
                .put("customerId", user.getInt("customerId"))
                .put("plateno", vehicle.getString("plateNo"))
                .put("isModelSupportReader", validSim ? vehicle.getInt("isModelSupportReader") : INVALID_SIM)
                .put("isModelSupportDevic", validSim ? vehicle.getInt("isModelSupportDevic") : INVALID_SIM);
    }

    /**
     * Sends the command to each listed vehicle's device: 1 sent, -1 token not issued here, -2 an
     * unknown vehicle or a command it does not have, -4 a device that cannot take it (model
     * without support or invalid SIM). What was sent is kept in "deviceCommands".
     */
    private static Integer sendToDevice(TrackingServer server, TrackingServer.Call call) throws JSONException {
        JSONObject user = call.user();
        if (user == null) {
            return -1;
        }
        int commandId = call.body.optInt("commandId");
        String[] ids = call.body.optString("vehicleIds").split(",");
        for (String id : ids) {
            JSONObject vehicle = vehicle(server, parseId(id));
            if (command(server, vehicle, commandId) == null) {
                return -2;
            }
            if (vehicle.getInt("isModelSupportDevic") < 1 || !validSim(vehicle.getString("simNo"))) {
                return -4;
            }
        }
        for (String id : ids) {
            server.kept("deviceCommands").put(new JSONObject().put("vehicleId", parseId(id))
                    .put("commandId", commandId).put("user", user.getString("userName"))
                    .put("time", System.currentTimeMillis()));
        }
        return 1;
    }

    /** Keeps the log entry with the user and time; answers it back with its id and status 1. */
    private static JSONObject logCommand(TrackingServer server, TrackingServer.Call call) throws JSONException {
        JSONObject user = call.user();
        if (user == null) {
            return new JSONObject().put("status", "-1");
        }
        JSONArray logs = server.kept("commandLogs");
        JSONObject entry = new JSONObject()
                .put("id", logs.length() + 1)
                .put("vehicleId", parseId(call.body.optString("vehicleId")))
                .put("commandId", call.body.optInt("commandId"))
                .put("commandName", call.body.optString("commandName"))
                .put("customerId", call.body.optInt("customerId", user.getInt("customerId")))
                .put("driverId", call.body.opt("driverId"))
                .put("user", user.getString("userName"))
                .put("accountNo", user.getString("accountNo"))
                .put("time", System.currentTimeMillis());
        logs.put(entry);
        return new JSONObject(entry.toString()).put("status", "1");
    }

    /** The account's logged commands, newest first, for one vehicle or (vehicleId 0) all. */
    private static JSONArray auditLog(TrackingServer server, JSONObject user, int vehicleId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray logs = server.kept("commandLogs");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = logs.length() - 1; i >= 0; i--) {
            JSONObject log = logs.getJSONObject(i);
            if (!log.getString("accountNo").equals(user.getString("accountNo"))
                    || (vehicleId != 0 && log.getInt("vehicleId") != vehicleId)) {
                continue;
            }
            JSONObject vehicle = vehicle(server, log.getInt("vehicleId"));
            out.put(new JSONObject()
                    .put("vuniqueid", vehicle == null ? "" : vehicle.getString("uniqueId"))
                    .put("remarks", log.getString("commandName"))
                    .put("assetdet", vehicle == null ? "" : vehicle.getString("make") + " "
                            + vehicle.getString("model") + " " + vehicle.getString("plateNo"))
                    .put("datetimetxt", format.format(new Date(log.getLong("time"))))
                    .put("username", log.getString("user")));
        }
        return out;
    }

    private static JSONObject vehicle(TrackingServer server, int id) throws JSONException {
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getInt("id") == id) {
                return vehicles.getJSONObject(i);
            }
        }
        return null;
    }

    /** The command, if the vehicle is known and has it. */
    private static JSONObject command(TrackingServer server, JSONObject vehicle, int commandId) throws JSONException {
        if (vehicle == null || !has(vehicle.getJSONArray("commands"), commandId)) {
            return null;
        }
        JSONArray commands = server.data().getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            if (commands.getJSONObject(i).getInt("commandId") == commandId) {
                return commands.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean has(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** A SIM number an SMS can go to: digits, optionally after a '+'. */
    private static boolean validSim(String simNo) {
        return simNo.matches("\\+?[0-9]{6,15}");
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
