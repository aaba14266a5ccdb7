package com.dalraro.infofleet.network;

import com.android.volley.VolleyError;

import org.json.JSONArray;

/**
 * Reply of an InfofleetApi call whose answer is a JSON array. InfofleetApi calls onSuccess; a
 * screen may override either onSuccess or onResponse, and the reply reaches it either way.
 */
public interface JsonArrayCallback {
    default void onSuccess(JSONArray response) {
        onResponse(response);
    }

    default void onResponse(JSONArray response) {
    }

    void onError(VolleyError error);
}
