/*
 * Volley request that sends an optional JSON body and parses the plain text reply as an Integer.
 */
package com.dalraro.infofleet.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON object and reads the reply, a bare number, as a status code.
 */
public class IntegerRequest extends JsonRequest<Integer> {

    public IntegerRequest(int method, String url, JSONObject body,
                          Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        // A null body sends the request with no payload.
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        try {
            // Whitespace around the number is trimmed, so " 5\n" gives 5.
            String text = new String(response.data, StandardCharsets.UTF_8).trim();
            return Response.success(Integer.valueOf(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (NumberFormatException e) {
            return Response.error(new ParseError(e));
        }
    }
}
