/*
 * Robolectric tests drive the sign-in screen and the screens around it: the splash delay, the
 * server list, the field checks, saved credentials, the notifications for due schedules, forced
 * re-login, an ended subscription, and the main menu's tiles, logout and back. Most tests build
 * Login through openLogin, type with fill, tap the sign-in button and then poll with waitFor,
 * because the server replies do not land at once. Sign-in state is checked in two places: AppPrefs
 * on the device side, and server.sessions(), whose keys are the tokens of the sessions the
 * scripted server holds open.
 */
package com.dalraro.infofleet;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Spinner;

import com.dalraro.infofleet.Activities.Command_Schedules;
import com.dalraro.infofleet.Activities.Contact_us;
import com.dalraro.infofleet.Activities.Login;
import com.dalraro.infofleet.Activities.Logout;
import com.dalraro.infofleet.Activities.MainMenu;
import com.dalraro.infofleet.Activities.Splash;
import com.dalraro.infofleet.storage.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * Waits until the spinner has items and a base URL has been stored, so every later step starts
     * from a screen whose server list reply has been applied.
     */
    private Login openLogin() {
        Login login = start(Login.class);
        waitFor(() -> ((Spinner) login.findViewById(R.id.spServer)).getCount() > 0
                && !new AppPrefs(login).getBaseUrl().isEmpty());
        return login;
    }

    /**
     * Sets all three fields each time, so passing an empty string is how a test blanks one field
     * to reach its own alert.
     */
    private void fill(Login login, String account, String user, String password) {
        ((android.widget.EditText) login.findViewById(R.id.etAccountNo)).setText(account);
        ((android.widget.EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.etPassword)).setText(password);
    }

    private void pressOk() {
        // Dismisses the alert now on screen; idling the main looper lets the click's handlers run
        // before the next assertion reads the screen.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void splashOpensLoginAfterASecond() {
        start(Splash.class);
        // Nothing is started at once: the splash waits before launching Login, so the first peek
        // must be null and the second must be polled.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        follow(Login.class);
    }

    @Test
    public void serverListFillsTheSpinnerAndThePickedServerIsTheBaseUrl() throws Exception {
        Login login = openLogin();
        Spinner servers = login.findViewById(R.id.spServer);
        // The scripted server list has two entries, UAE first, so index 1 is the other server.
        assertEquals(2, servers.getCount());
        assertEquals("UAE", servers.getItemAtPosition(0));
        servers.setSelection(1);
        // Picking index 1 stores that server's URL as the base URL; the store is not immediate,
        // hence the poll.
        waitFor(() -> new AppPrefs(login).getBaseUrl().startsWith("http://ksa."));
    }

    @Test
    public void signInOpensTheMenu() {
        Login login = openLogin();
        fill(login, "1001", "admin", "fleet123");
        login.findViewById(R.id.btLogin).performClick();
        // A successful sign-in ends with Login finishing itself, which is the signal to read the
        // stored prefs.
        waitFor(login::isFinishing);
        AppPrefs prefs = new AppPrefs(login);
        assertEquals("Northwind Logistics", prefs.getCustomerName());
        assertEquals("UAE", prefs.getServer());
        // The token saved in prefs must be one the server holds open, tying the device state to a
        // live session.
        assertTrue(server.sessions().containsKey(prefs.getTokenString()));
        follow(MainMenu.class);
    }

    @Test
    public void dueSchedulesAtSignInPostTheNotificationThatOpensTheSchedules() {
        Login login = openLogin();
        fill(login, "1001", "admin", "fleet123");
        login.findViewById(R.id.btLogin).performClick();
        NotificationManager manager = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sign-in reply carries a schedule that is already due, which posts exactly one
        // notification.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Enabling Reader/Immobilizer schedule is ready. Send it now!",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last saved intent of the pending intent is the screen the tap lands on,
        // Command_Schedules.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(Command_Schedules.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        // The schedule due in two hours notifies when its time comes.
        ShadowLooper.idleMainLooper(119, TimeUnit.MINUTES);
        // After 119 minutes the second schedule is not yet due; 2 more minutes, 121 in all, pass
        // its two-hour mark and its notification is posted.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void theDueScheduleNotifiesBelowApi26Too() {
        Login login = openLogin();
        fill(login, "1001", "admin", "fleet123");
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 25 (N_MR1) so any version check on the notification path takes its
        // pre-API 26 branch, where notification channels do not exist.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            login.findViewById(R.id.btLogin).performClick();
            NotificationManager manager = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        } finally {
            // SDK_INT is a static field, so it is restored in finally; otherwise later tests in
            // the same run would see version 25.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void thePasswordIsKeptOnlyWhenSavePasswordIsTicked() {
        Login login = openLogin();
        fill(login, "1001", "admin", "wrong");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(login.getString(R.string.error_logindetails), alertMessage());
        // A failed sign-in stores no password even before the box is ticked.
        assertEquals("", new AppPrefs(login).getPassword());
        pressOk();
        ((android.widget.CheckBox) login.findViewById(R.id.cbSavePassword)).setChecked(true);
        fill(login, "1001", "admin", "fleet123");
        login.findViewById(R.id.btLogin).performClick();
        waitFor(login::isFinishing);
        // Once the box is ticked, a successful sign-in stores the password as typed.
        assertEquals("fleet123", new AppPrefs(login).getPassword());
    }

    @Test
    public void repliesLackingAFieldHideTheProgress() throws Exception {
        // The Login reply keeps userId and customerName but lacks the other fields; the app treats
        // it as the wrong-details case and must still hide its progress dialog.
        server.on("Login", call -> new JSONObject().put("userId", "101").put("customerName", "Northwind Logistics"));
        Login login = openLogin();
        fill(login, "1001", "admin", "fleet123");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(login.getString(R.string.error_logindetails), alertMessage());
        assertFalse(loading());
        // A server list reply whose entry has only server_code must also end loading on a fresh
        // Login.
        server.on("APPServers", call -> new JSONObject().put("status", "1")
                .put("result", new JSONArray().put(new JSONObject().put("server_code", "UAE"))));
        start(Login.class);
        waitFor(() -> !loading());
    }

    @Test
    public void eachEmptyFieldAndWrongDetailsGiveTheirAlert() {
        Login login = openLogin();
        // Each empty field gives its own alert, checked one field at a time; the wrong-details
        // case comes last and must leave the screen open.
        fill(login, "", "admin", "fleet123");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals("Please enter the Account No", alertMessage());
        pressOk();
        fill(login, "1001", "admin", "");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals("Please enter the Password", alertMessage());
        pressOk();
        fill(login, "1001", "", "fleet123");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals("Please enter the Username", alertMessage());
        pressOk();
        fill(login, "1001", "admin", "wrong");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(login.getString(R.string.error_logindetails), alertMessage());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aLiveSessionAsksToSignInAgainAndOkForcesIt() throws Exception {
        // signIn opens a session first, so a second sign-in with the same account meets a live
        // session.
        signIn();
        String earlier = new AppPrefs(RuntimeEnvironment.getApplication()).getTokenString();
        Login login = openLogin();
        fill(login, "1001", "admin", "fleet123");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(login.getString(R.string.error_relogin), alertMessage());
        // The prompt alone ends nothing; the earlier session stays open until OK is pressed.
        assertTrue(server.sessions().containsKey(earlier));
        pressOk();
        waitFor(login::isFinishing);
        // OK forces the sign-in, which closes the earlier session and then proceeds to the menu.
        assertFalse(server.sessions().containsKey(earlier));
        follow(MainMenu.class);
    }

    @Test
    public void anEndedSubscriptionStaysOut() {
        Login login = openLogin();
        // Account 1002's subscription has ended on the scripted server.
        fill(login, "1002", "admin", "harbor789");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(login.getString(R.string.error_subscriptionexpiry), alertMessage());
        pressOk();
        // After OK the same expiry alert is on screen again, the screen stays open, and no session
        // is ever opened.
        assertEquals(login.getString(R.string.error_subscriptionexpiry), alertMessage());
        assertFalse(login.isFinishing());
        assertTrue(server.sessions().isEmpty());
    }

    @Test
    public void savedPasswordComesBackAndUntickingClearsIt() {
        Login login = openLogin();
        // Account, user, password and server index 1 are only typed and picked, never signed in;
        // ticking the box is what stores them.
        fill(login, "1001", "ops", "ops456");
        ((Spinner) login.findViewById(R.id.spServer)).setSelection(1);
        ((android.widget.CheckBox) login.findViewById(R.id.cbSavePassword)).setChecked(true);
        Login again = openLogin();
        // A new Login restores all four values, including spinner position 1.
        assertEquals("ops", text(again, R.id.etUsername));
        assertEquals("ops456", text(again, R.id.etPassword));
        assertEquals("1001", text(again, R.id.etAccountNo));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spServer)).getSelectedItemPosition());
        ((android.widget.CheckBox) again.findViewById(R.id.cbSavePassword)).setChecked(false);
        Login third = openLogin();
        // Unticking clears the stored username and password, and the spinner falls back to
        // position 0.
        assertEquals("", text(third, R.id.etUsername));
        assertEquals("", text(third, R.id.etPassword));
        assertEquals(0, ((Spinner) third.findViewById(R.id.spServer)).getSelectedItemPosition());
    }

    @Test
    public void aboutTextsAndContactUsOpenFromLogin() {
        Login login = openLogin();
        // Both of the first two links open AboutInfofleet and differ only in their heading; the
        // third opens Contact_us.
        login.findViewById(R.id.tvInfoFleetStatic).performClick();
        AboutInfofleet info = follow(AboutInfofleet.class);
        assertEquals("INFOFLEET", text(info, R.id.tvHeading));
        login.findViewById(R.id.tvAboutUsStatic).performClick();
        AboutInfofleet about = follow(AboutInfofleet.class);
        assertEquals("ABOUT US", text(about, R.id.tvHeading));
        login.findViewById(R.id.tvContactUsStatic).performClick();
        follow(Contact_us.class);
    }

    @Test
    public void menuTilesOpenTheirScreens() throws Exception {
        signIn();
        // tiles and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] tiles = {R.id.llDashBoard, R.id.llLiveView, R.id.lLAlerts, R.id.llOrderReports,
                R.id.llCommands, R.id.llViewDetails, R.id.llSupport};
        String[] screens = {"Dashboard", "LiveView", "Alerts", "OrderReport", "CommandScreen",
                "ViewDetails", "Support"};
        for (int i = 0; i < tiles.length; i++) {
            // Each tile finishes the menu, so a fresh MainMenu is started on every pass.
            MainMenu menu = start(MainMenu.class);
            menu.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getShortClassName gives the name relative to the package, such as
            // ".Activities.Dashboard"; stripping ".Activities." leaves "Dashboard".
            assertEquals(screens[i], next.getComponent().getShortClassName().replace(".Activities.", ""));
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void logoutEndsTheSessionThenShowsLogin() throws Exception {
        signIn();
        String token = new AppPrefs(RuntimeEnvironment.getApplication()).getTokenString();
        MainMenu menu = start(MainMenu.class);
        menu.findViewById(R.id.llLogout).performClick();
        waitFor(menu::isFinishing);
        // The session is already closed on the server by the time the menu finishes, before the
        // Logout screen shows.
        assertFalse(server.sessions().containsKey(token));
        Logout logout = follow(Logout.class);
        // Logout finishes itself and then opens Login.
        waitFor(logout::isFinishing);
        follow(Login.class);
    }

    @Test
    public void backOnTheMenuEndsTheSessionAndOpensLogin() throws Exception {
        signIn();
        String token = new AppPrefs(RuntimeEnvironment.getApplication()).getTokenString();
        MainMenu menu = start(MainMenu.class);
        // Back on the menu ends the session like the logout tile, but goes straight to Login
        // without the Logout screen.
        menu.onBackPressed();
        waitFor(menu::isFinishing);
        assertFalse(server.sessions().containsKey(token));
        follow(Login.class);
    }
}
