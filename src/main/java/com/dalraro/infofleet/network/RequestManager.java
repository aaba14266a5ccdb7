package com.dalraro.infofleet.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue. The system property "infofleet.host" (e.g. http://127.0.0.1:8080),
 * when set, sends every request to that host with the path kept; unset, URLs go out as given.
 */
public class RequestManager {
    private static RequestManager instance;
    private final Context appContext;
    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        appContext = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(appContext, new HurlStack(RequestManager::rewrite));
    }

    /** One queue for the application; a new application (as each test starts one) gets its own. */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    static String rewrite(String url) {
        String host = System.getProperty("infofleet.host");
        if (host == null || host.isEmpty() || !url.contains("://")) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return host + (path < 0 ? "/" : url.substring(path));
    }

    public <T> void add(Request<T> request) {
        requestQueue.add(request);
    }
}
