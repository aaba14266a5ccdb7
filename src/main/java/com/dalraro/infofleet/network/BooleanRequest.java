/*
 * Volley request that sends an optional JSON body and turns the plain text reply into a Boolean.
 */
package com.dalraro.infofleet.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON object and reads the reply as true or false.
 */
public class BooleanRequest extends JsonRequest<Boolean> {

    public BooleanRequest(int method, String url, JSONObject body,
                          Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // After trimming, only "true" in any letter case gives true; anything else, including "1"
        // or an empty body, gives false and never a parse error.
        String text = new String(response.data, StandardCharsets.UTF_8).trim();
        return Response.success(Boolean.valueOf(text), HttpHeaderParser.parseCacheHeaders(response));
    }
}
