package com.dalraro.infofleet.network;

import com.android.volley.VolleyError;

import org.json.JSONArray;

/**
 * Reply of an InfofleetApi call whose answer is a JSON array.
 */
public interface JsonArrayCallback {
    void onSuccess(JSONArray response);

    void onError(VolleyError error);
}
