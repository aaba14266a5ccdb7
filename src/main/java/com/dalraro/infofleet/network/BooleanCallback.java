package com.dalraro.infofleet.network;

import com.android.volley.VolleyError;

/**
 * Reply of an InfofleetApi call whose answer is true or false. InfofleetApi calls onSuccess; a
 * screen may override either onSuccess or onResponse, and the reply reaches it either way.
 */
public interface BooleanCallback {
    default void onSuccess(Boolean result) {
        onResponse(result);
    }

    default void onResponse(Boolean result) {
    }

    void onError(VolleyError error);
}
