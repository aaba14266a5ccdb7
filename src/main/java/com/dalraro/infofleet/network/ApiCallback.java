package com.dalraro.infofleet.network;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Reply of an InfofleetApi call whose answer is a JSON object.
 */
public interface ApiCallback {
    void onSuccess(JSONObject response);

    void onError(VolleyError error);
}
