package com.dalraro.infofleet.network;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Reply of an InfofleetApi call whose answer is a JSON object. InfofleetApi calls onSuccess; a
 * screen may override either onSuccess or onResponse, and the reply reaches it either way.
 */
public interface ApiCallback {
    default void onSuccess(JSONObject response) {
        onResponse(response);
    }

    default void onResponse(JSONObject response) {
    }

    void onError(VolleyError error);
}
