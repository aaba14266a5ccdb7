/*
 * Part of the stand-in tracking server (see TrackingServer): the helpdesk's ticket page,
 * openMobileTicket.php, which takes a multipart/form-data ticket (Support with an optional
 * "attachment[]" image; the command screens text only) and keeps it in kept("tickets").
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class HelpdeskEndpoints {
    /** A ticket is refused ("success":"0") when one of these is missing or empty. */
    private static final String[] REQUIRED = {"name", "email", "subject", "message"};

    static void register(TrackingServer server) {
        server.on("openMobileTicket.php", call -> openTicket(server, call));
    }

    private static JSONObject openTicket(TrackingServer server, TrackingServer.Call call) throws JSONException {
        JSONObject ticket = parseForm(call.raw, call.contentType);
        List<String> missing = new ArrayList<>();
        for (String field : REQUIRED) {
            if (ticket.optString(field).trim().isEmpty()) {
                missing.add(field);
            }
        }
        if (!missing.isEmpty()) {
            return new JSONObject().put("success", "0").put("msg", "Missing required fields: " + String.join(", ", missing));
        }
        JSONArray tickets = server.kept("tickets");
        ticket.put("ticketId", tickets.length() + 1);
        tickets.put(ticket);
        return new JSONObject().put("success", "1").put("msg", "Ticket #" + ticket.getInt("ticketId") + " created");
    }

    /** The form's text fields by name, and its file parts under "attachments" (field, name, size, contentType). */
    private static JSONObject parseForm(byte[] raw, String contentType) throws JSONException {
        JSONObject form = new JSONObject();
        JSONArray attachments = new JSONArray();
        form.put("attachments", attachments);
        int at = contentType.indexOf("boundary=");
        if (!contentType.toLowerCase().startsWith("multipart/form-data") || at < 0) {
            return form;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so file bytes keep their length and offsets.
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = body.indexOf(delimiter);
        while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
            int start = body.indexOf("\r\n", pos) + 2;
            int end = body.indexOf("\r\n" + delimiter, start);
            int split = body.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || split < 0 || split > end) {
                break;
            }
            String headers = body.substring(start, split);
            String content = body.substring(split + 4, end);
            String name = param(headers, "name");
            String fileName = param(headers, "filename");
            if (fileName == null) {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                attachments.put(new JSONObject()
                        .put("field", name)
                        .put("name", fileName)
                        .put("size", content.length())
                        .put("contentType", header(headers, "Content-Type")));
            }
            pos = end + 2;
        }
        return form;
    }

    /** A parameter of the part's Content-Disposition, e.g. name="email", or null. */
    private static String param(String headers, String key) {
        String disposition = header(headers, "Content-Disposition");
        for (String piece : disposition.split(";")) {
            String[] pair = piece.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equalsIgnoreCase(key)) {
                return pair[1].replace("\"", "");
            }
        }
        return null;
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }
}
