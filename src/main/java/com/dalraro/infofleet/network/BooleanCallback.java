package com.dalraro.infofleet.network;

import com.android.volley.VolleyError;

/**
 * Reply of an InfofleetApi call whose answer is true or false.
 */
public interface BooleanCallback {
    void onSuccess(Boolean result);

    void onError(VolleyError error);
}
