package com.dalraro.infofleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalraro.infofleet.storage.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.TrackingServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server for each test and points the app's requests at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start(0, null);
        System.setProperty("infofleet.host", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("infofleet.host");
    }

    /** Signs in on the stand-in as the data file's first user, and stores what Login stores. */
    protected void signIn() throws Exception {
        signIn("1001", "admin", "fleet123");
    }

    protected void signIn(String accountNo, String userName, String password) throws Exception {
        JSONObject reply = post("Login", new JSONObject().put("accountNo", accountNo)
                .put("userName", userName).put("password", password).put("invalidateSession", 1));
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        prefs.setBaseUrl(server.data().getJSONArray("servers").getJSONObject(0).getString("server_url"));
        prefs.setTokenString(reply.getString("accessToken"));
        prefs.setCustomerName(reply.getString("customerName"));
        prefs.setServer(server.data().getJSONArray("servers").getJSONObject(0).getString("server_code"));
    }

    /** Posts a JSON body to the stand-in, as the app does, and reads the JSON object it answers. */
    protected JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app started, asserted to be of the given type, now running. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return start(type, next);
    }

    /** Runs the main looper, with the clock, until the condition holds or 15 s have passed. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 15 s");
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest shown dialog that is not a progress dialog, or null. */
    protected static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Whether a "Loading..." progress dialog is showing. */
    protected static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Waits for an alert and returns its message. */
    protected static String alertMessage() {
        waitFor(() -> alert() != null);
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
