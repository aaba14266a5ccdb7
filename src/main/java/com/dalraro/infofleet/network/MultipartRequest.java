/*
 * Volley request that builds a multipart/form-data body by hand. getBody writes each getParams
 * entry as a text part, then each getByteData entry as a file part, then the closing boundary.
 * Subclasses supply the parts by overriding those two methods, and the response is passed to the
 * listener unparsed.
 */
package com.dalraro.infofleet.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a multipart/form-data form: the text parts from getParams, the file parts from
 * getByteData. The raw reply is handed to the listener.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    /**
     * Fixed per instance so the header from getBodyContentType and the separators in getBody
     * agree.
     */
    private final String boundary = "infofleet-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /** The file parts, by field name. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // No file parts unless a subclass overrides this.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Volley's Request.getParams returns null unless overridden, hence the null check.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Example: key "a" with value "b" writes --boundary, a Content-Disposition
                    // line with name="a", a blank line, then b and CRLF.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"\r\n\r\n" + e.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> files = getByteData();
            if (files != null) {
                for (Map.Entry<String, DataPart> e : files.entrySet()) {
                    DataPart part = e.getValue();
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.type + "\r\n\r\n");
                    // The file bytes go in unchanged; only the header text is encoded.
                    out.write(part.content);
                    write(out, "\r\n");
                }
            }
            // The two trailing dashes mark the end of the form.
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // getBody may throw only AuthFailureError, so the stream's IOException is wrapped in
            // it.
            throw new AuthFailureError("multipart body", e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        // Header lines and text values are sent as UTF-8.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /** A file part: its name, bytes and content type. */
    public static class DataPart {
        String fileName;
        byte[] content;
        String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
