package com.dalraro.infofleet.network;

import com.android.volley.VolleyError;

/**
 * Reply of an InfofleetApi call whose answer is a status code.
 */
public interface CommandCallback {
    void onSuccess(Integer status);

    void onError(VolleyError error);
}
