/*
 * Drives the Dashboard and View Details screens under Robolectric, opening each from its MainMenu
 * tile after signIn, and checks what they show against the server's data file or against replies a
 * test installs with server.on. The helpers vehiclesIn and dashboardTotal read expected values
 * straight from server.data(), so the Dashboard assertions follow the data file instead of fixed
 * numbers. Other tests set an unissued token, return a request-parameter status reply, make the
 * server throw, or deny the call permission. They then check the alert, the next started activity,
 * the loading state and the list left behind.
 */
package com.dalraro.infofleet;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalraro.infofleet.Activities.Dashboard;
import com.dalraro.infofleet.Activities.Login;
import com.dalraro.infofleet.Activities.MainMenu;
import com.dalraro.infofleet.Activities.ViewDetails;
import com.dalraro.infofleet.adapter.DriverListAdapter;
import com.dalraro.infofleet.adapter.VehicleListAdapter;
import com.dalraro.infofleet.storage.AppPrefs;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dashboard's counts and pie chart, View Details' vehicles and drivers. */
public class DashboardDetailsTest extends AppTestBase {

    /** Opens a screen from its MainMenu tile, as the user does. */
    private <T extends android.app.Activity> T fromMenu(int tile, Class<T> screen) {
        // A new MainMenu is started on each call, so a test that calls this twice opens its target
        // screen twice; the result is whatever follow returns for the class the tile's click
        // should open.
        start(MainMenu.class).findViewById(tile).performClick();
        return follow(screen);
    }

    /** How many vehicles of the data file are in the given live mode. */
    private int vehiclesIn(String vmode) throws Exception {
        // Matching on live.vmode is exact and case-sensitive; for example, modes Moving, Idle,
        // Moving give 2 for "Moving". A vehicle lacking live or vmode makes org.json throw
        // JSONException, which fails the test instead of counting zero.
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        int n = 0;
        for (int i = 0; i < vehicles.length(); i++) {
            n += vmode.equals(vehicles.getJSONObject(i).getJSONObject("live").getString("vmode")) ? 1 : 0;
        }
        return n;
    }

    /** The data file's dashboard total of the given type. */
    private String dashboardTotal(String type) throws Exception {
        // Returns the first row whose type matches exactly, or null if none does; the caller would
        // then expect "(null)", which no shown count matches.
        JSONArray rows = server.data().getJSONArray("dashboard");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("type").equals(type)) {
                return rows.getJSONObject(i).getString("total");
            }
        }
        return null;
    }

    private static ListView list(ViewDetails screen) {
        return (ListView) screen.findViewById(R.id.lvDetails);
    }

    private static String rowText(ListView list, int row, int id) {
        // Asks the adapter for a fresh row with no view to recycle, so the text read is what the
        // adapter produces for that position now, whatever the laid-out ListView shows.
        View view = list.getAdapter().getView(row, null, list);
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    private static void search(ViewDetails screen, String key) {
        ((EditText) screen.findViewById(R.id.etSearch)).setText(key);
        // Setting the text is what starts the screen's filtering; the always-true wait sits
        // between it and the caller's next read of the adapter.
        waitFor(() -> true);
    }

    /** Presses the shown alert's "ok" and lets its click run. */
    private static void pressOk() {
        // The dialog is read once and kept, so the wait watches that same instance close rather
        // than asking for the alert again after the click.
        AlertDialog shown = alert();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shown.isShowing());
    }

    @Test
    public void dashboardShowsCountsAndStatusPie() throws Exception {
        signIn();
        Dashboard screen = fromMenu(R.id.llDashBoard, Dashboard.class);
        // Only the Moving label is waited on; the other labels are read straight after it, so they
        // must be filled in the same pass.
        waitFor(() -> text(screen, R.id.tvmovingtext).length() > 0);

        int total = server.data().getJSONArray("vehicles").length();
        assertEquals("(" + vehiclesIn("Moving") + ")", text(screen, R.id.tvmovingtext));
        assertEquals("(" + vehiclesIn("Idle") + ")", text(screen, R.id.tvIdletext));
        assertEquals("(" + vehiclesIn("Parked") + ")", text(screen, R.id.tvParkedtext));
        assertEquals("(" + vehiclesIn("No Signal") + ")", text(screen, R.id.tvNoSignaltext));
        // Tracked assets are all vehicles not in No Signal: with 6 vehicles and 1 without signal
        // the label reads "(5)".
        assertEquals("(" + (total - vehiclesIn("No Signal")) + ")", text(screen, R.id.tvAssestsTrackedtext));
        assertEquals("(" + total + ")", text(screen, R.id.tvTrackstatustext));
        // These six labels come from the data file's dashboard rows by type, not from the vehicle
        // list.
        assertEquals("(" + dashboardTotal("Track") + ")", text(screen, R.id.tvTracktext));
        assertEquals("(" + dashboardTotal("Fleet") + ")", text(screen, R.id.tvFleettext));
        assertEquals("(" + dashboardTotal("Event") + ")", text(screen, R.id.tvEventstext));
        assertEquals("(" + dashboardTotal("POI") + ")", text(screen, R.id.tvPOItext));
        assertEquals("(" + dashboardTotal("Emergency") + ")", text(screen, R.id.tvEmergencyext));
        assertEquals("(" + dashboardTotal("Commands") + ")", text(screen, R.id.tvCommandstext));

        List<PieModel> slices = ((PieChart) screen.findViewById(R.id.piechart)).getData();
        // The slice order Moving, Parked, Idle, No Signal differs from the label order above; each
        // value is compared as a float with zero tolerance.
        String[] labels = {"Moving", "Parked", "Idle", "No Signal"};
        assertEquals(4, slices.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], slices.get(i).getLegendLabel());
            assertEquals(vehiclesIn(labels[i]), slices.get(i).getValue(), 0f);
        }
        assertFalse(loading());
    }

    @Test
    public void viewDetailsListsVehiclesFiltersByGroupAndSearches() throws Exception {
        signIn();
        ViewDetails screen = fromMenu(R.id.llViewDetails, ViewDetails.class);
        Spinner groups = (Spinner) screen.findViewById(R.id.spGroup);
        ListView list = list(screen);
        // Both the six vehicle rows and the group spinner's adapter are awaited, since the
        // assertions below read each.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6
                && groups.getAdapter() != null);

        assertEquals("V-1001", rowText(list, 0, R.id.tvVehid));
        assertEquals("Toyota Hilux DXB 12345", rowText(list, 0, R.id.tvVehdetails));
        assertEquals("Dubai", rowText(list, 0, R.id.tvFleetname));
        assertEquals("112345 KM", rowText(list, 0, R.id.tvodometer));
        // Four groups with "All" first; Sharjah at index 2 means one named group sits before it.
        assertEquals(4, groups.getAdapter().getCount());
        assertEquals("All", groups.getAdapter().getItem(0));
        assertEquals("Sharjah", groups.getAdapter().getItem(2));

        // Search reaches beyond the id: "patrol" keeps V-3002, whose id does not contain it, and
        // "SHJ" keeps two Sharjah vehicles.
        search(screen, "SHJ");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sharjah", rowText(list, 1, R.id.tvFleetname));
        search(screen, "patrol");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("V-3002", rowText(list, 0, R.id.tvVehid));
        // Clearing the search first, so the group filter below starts from the full list.
        search(screen, "");

        // Group 1 is the first after All; its two vehicles include the Isuzu at row 1.
        groups.setSelection(1);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Isuzu NPR DXB 67890", rowText(list, 1, R.id.tvVehdetails));
        // Search applies within the chosen group and ignores case: "toyota" leaves one row here,
        // while on the full list it leaves two.
        search(screen, "toyota");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("V-1001", rowText(list, 0, R.id.tvVehid));
    }

    /** Driver mode from a fresh View Details, with its list loaded. */
    private ViewDetails driverMode() throws Exception {
        signIn();
        ViewDetails screen = fromMenu(R.id.llViewDetails, ViewDetails.class);
        // Waiting for the vehicle adapter first ensures ivMenu is pressed after the vehicles are
        // in; the second wait tells by adapter class that drivers have replaced them.
        waitFor(() -> list(screen).getAdapter() instanceof VehicleListAdapter);
        screen.findViewById(R.id.ivMenu).performClick();
        waitFor(() -> list(screen).getAdapter() instanceof DriverListAdapter);
        return screen;
    }

    @Test
    public void driverModeListsSearchesAndCalls() throws Exception {
        ViewDetails screen = driverMode();
        ListView list = list(screen);
        assertEquals(4, list.getAdapter().getCount());
        // Driver mode swaps the group spinner for the driver search bar.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llSearchByDriver).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.spGroup).getVisibility());
        assertEquals("D-102", rowText(list, 1, R.id.tvdriverid));
        assertEquals("Priya Nair", rowText(list, 1, R.id.tvdrivername));
        assertEquals("Distribution", rowText(list, 1, R.id.tvdepartment));
        assertEquals("+15550100102", rowText(list, 1, R.id.tvPhoneNo));

        // A lowercase name search narrows the four drivers to D-103.
        search(screen, "karim");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("D-103", rowText(list, 0, R.id.tvdriverid));

        // Permission is granted before the click; without it the same click starts nothing. The
        // fresh row's click is checked through the next started activity, whose tel: URI carries
        // that row's phone number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        list.getAdapter().getView(0, null, list).findViewById(R.id.llCall).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100103", call.getDataString());
    }

    @Test
    public void tokenNotIssuedShowsSessionExpiredAndOkOpensLogin() throws Exception {
        signIn();
        // A token value the server never issued, stored after signIn so the menu still opens; the
        // screen's first request must then bring the session-expired alert, and ok must lead to
        // Login.
        new AppPrefs(RuntimeEnvironment.getApplication()).setTokenString("not-issued");
        fromMenu(R.id.llDashBoard, Dashboard.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_seesionexpired), alertMessage());
        pressOk();
        follow(Login.class);
    }

    // Faults on the branches the jobs rest on.

    @Test
    public void viewDetailsTokenNotIssuedShowsSessionExpiredAndOkOpensLogin() throws Exception {
        signIn();
        new AppPrefs(RuntimeEnvironment.getApplication()).setTokenString("not-issued");
        fromMenu(R.id.llViewDetails, ViewDetails.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_seesionexpired), alertMessage());
        pressOk();
        follow(Login.class);
    }

    @Test
    public void requestParameterReplyStaysOnScreen() throws Exception {
        signIn();
        // For this status reply the screen shows the request-parameter message; unlike the session
        // case, ok starts no activity, leaves Dashboard open and hides the loading.
        server.on("dashBoard", call -> TrackingServer.statusRow("-2"));
        Dashboard screen = fromMenu(R.id.llDashBoard, Dashboard.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_reqparam), alertMessage());
        pressOk();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertFalse(loading());
    }

    @Test
    public void serverFailureHidesLoadingAndLeavesScreens() throws Exception {
        signIn();
        // Both services throw, so neither screen gets data; the waits are on loading ending, as no
        // content change arrives to wait for.
        server.on("dashBoard", call -> {
            throw new IllegalStateException("down");
        });
        server.on("getVehicles", call -> {
            throw new IllegalStateException("down");
        });
        Dashboard dashboard = fromMenu(R.id.llDashBoard, Dashboard.class);
        waitFor(() -> !loading());
        // An empty Moving label and an empty pie show the Dashboard kept nothing from the failed
        // call, and View Details is left with no adapter at all.
        assertEquals("", text(dashboard, R.id.tvmovingtext));
        assertEquals(0, ((PieChart) dashboard.findViewById(R.id.piechart)).getData().size());

        ViewDetails details = fromMenu(R.id.llViewDetails, ViewDetails.class);
        waitFor(() -> !loading());
        assertNull(list(details).getAdapter());
    }

    @Test
    public void callWithoutPermissionStartsNothing() throws Exception {
        ViewDetails screen = driverMode();
        // Permission is denied only after driverMode has loaded the list normally, so the click
        // alone must start no activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        ListView list = list(screen);
        list.getAdapter().getView(0, null, list).findViewById(R.id.llCall).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backToVehiclesReloadsThemAndSearchesVehicles() throws Exception {
        ViewDetails screen = driverMode();
        // ivLocation returns to vehicles and reloads them; the wait needs both the vehicle adapter
        // class and all six rows.
        screen.findViewById(R.id.ivLocation).performClick();
        ListView list = list(screen);
        waitFor(() -> list.getAdapter() instanceof VehicleListAdapter && list.getAdapter().getCount() == 6);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.spGroup).getVisibility());
        // Search in vehicle mode must keep the vehicle adapter: "toyota" over all six vehicles
        // gives two rows.
        search(screen, "toyota");
        ListAdapter shown = list.getAdapter();
        assertTrue(shown instanceof VehicleListAdapter);
        assertEquals(2, shown.getCount());
    }

    @Test
    public void dashboardRowsLackingATypeOrATotalNeitherCrashNorLeaveTheLoadingUp() throws Exception {
        signIn();
        // No "No Signal" row, and MainMenu passes no counts.
        server.on("dashBoard", call -> new JSONArray()
                .put(new JSONObject().put("category", "status").put("type", "Moving").put("total", "2"))
                .put(new JSONObject().put("category", "status").put("type", "Parked").put("total", "1"))
                .put(new JSONObject().put("category", "status").put("type", "Idle").put("total", "1")));
        // Only Moving is checked; the point is that the missing row neither stops the label update
        // nor leaves the loading up.
        Dashboard screen = fromMenu(R.id.llDashBoard, Dashboard.class);
        waitFor(() -> !loading());
        assertEquals("(2)", text(screen, R.id.tvmovingtext));

        // A row with a type but no total; the test passes if loading ends and nothing throws.
        server.on("dashBoard", call -> new JSONArray().put(new JSONObject().put("category", "status").put("type", "Moving")));
        fromMenu(R.id.llDashBoard, Dashboard.class);
        waitFor(() -> !loading());
    }

    @Test
    public void statusRepliesAreNotListedAsDriversOrVehicles() throws Exception {
        signIn();
        ViewDetails screen = fromMenu(R.id.llViewDetails, ViewDetails.class);
        ListView list = list(screen);
        waitFor(() -> list.getAdapter() instanceof VehicleListAdapter);
        // Installed after the vehicles load, so only the driver request gets the status reply.
        server.on("getDrivers", call -> TrackingServer.statusRow("-2"));
        screen.findViewById(R.id.ivMenu).performClick();
        assertEquals(screen.getString(R.string.error_reqparam), alertMessage());
        pressOk();
        // After the alert the list is hidden rather than showing the status row as a driver.
        assertEquals(View.GONE, list.getVisibility());

        // A fresh screen whose vehicle reload gets the status reply: it is not kept as a vehicle.
        ViewDetails again = fromMenu(R.id.llViewDetails, ViewDetails.class);
        ListView vehicles = list(again);
        Spinner groups = (Spinner) again.findViewById(R.id.spGroup);
        waitFor(() -> vehicles.getAdapter() instanceof VehicleListAdapter && groups.getAdapter() != null);
        // Only the vehicle reload now gets the status reply; the group spinner was awaited first,
        // so it still holds the earlier groups.
        server.on("getVehicles", call -> TrackingServer.statusRow("-2"));
        again.findViewById(R.id.ivLocation).performClick();
        assertEquals(again.getString(R.string.error_reqparam), alertMessage());
        pressOk();
        // Selecting group 2 and then All refilters what the screen holds; an empty adapter shows
        // the status row was not kept as a vehicle.
        groups.setSelection(2);
        waitFor(() -> true);
        groups.setSelection(0);
        waitFor(() -> vehicles.getAdapter() != null);
        assertEquals(0, vehicles.getAdapter().getCount());
    }
}
