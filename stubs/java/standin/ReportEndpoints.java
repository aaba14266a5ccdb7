/*
 * Part of the stand-in tracking server (see TrackingServer): the report types a user can order,
 * and the report orders themselves (orderReports, then processReports for the same order).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReportEndpoints {
    private static final String[] ORDER_FIELDS = {"reportId", "searchType", "vehicleIds", "fromDate", "toDate",
            "exportTypeId", "emailSub", "emailBody", "contactList"};

    static void register(TrackingServer server) {
        server.on("getReportTypes", call -> call.user() == null ? TrackingServer.statusRow("-1") : reportTypes(server));
        server.on("orderReports", call -> keep(server, call, "reportOrders"));
        server.on("processReports", call -> keep(server, call, "processedReports"));
    }

    private static JSONArray reportTypes(TrackingServer server) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray types = server.data().getJSONArray("reportTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            out.put(new JSONObject().put("id", type.getInt("id")).put("name", type.getString("name")));
        }
        return out;
    }

    /** 1: kept; -1: a token this server did not issue; -2: a parameter missing (or empty, but the body). */
    private static int keep(TrackingServer server, TrackingServer.Call call, String kind) throws JSONException {
        JSONObject user = call.user();
        if (user == null) {
            return -1;
        }
        JSONObject order = new JSONObject().put("userId", user.getString("userId"));
        for (String field : ORDER_FIELDS) {
            if (call.body.isNull(field) || !field.equals("emailBody")
                    && (call.body.get(field).toString().isEmpty() || "[]".equals(call.body.get(field).toString()))) {
                return -2;
            }
            order.put(field, call.body.get(field));
        }
        server.kept(kind).put(order);
        return 1;
    }
}
