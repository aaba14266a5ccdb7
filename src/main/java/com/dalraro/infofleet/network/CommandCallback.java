package com.dalraro.infofleet.network;

import com.android.volley.VolleyError;

/**
 * Reply of an InfofleetApi call whose answer is a status code. InfofleetApi calls onSuccess; a
 * screen may override either onSuccess or onResult, and the reply reaches it either way.
 */
public interface CommandCallback {
    default void onSuccess(Integer status) {
        onResult(status);
    }

    default void onResult(Integer status) {
    }

    void onError(VolleyError error);
}
