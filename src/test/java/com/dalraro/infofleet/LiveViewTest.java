/*
 * Robolectric tests of the Live View screen and the Share Location screen it opens, run against
 * the TrackingServer data held by AppTestBase. Every test signs in and calls openFleet, which
 * waits through the spinners' first load and then widens both filters to All so that six vehicles
 * show as rows and markers. Expected values are read from the server's vehicle records through
 * live(), and tests put new values into those records to be shown on the next load. Map checks go
 * through map(), which asks the screen's SupportMapFragment for its GoogleMap, and markerAt finds
 * a vehicle's marker by its exact position.
 */
package com.dalraro.infofleet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.dalraro.infofleet.Activities.Alerts;
import com.dalraro.infofleet.Activities.HistoryView;
import com.dalraro.infofleet.Activities.LiveView;
import com.dalraro.infofleet.Activities.Login;
import com.dalraro.infofleet.Activities.ShareLocation;
import com.dalraro.infofleet.storage.AppPrefs;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live View and Share Location against the stand-in server, on the Maps stand-in. */
public class LiveViewTest extends AppTestBase {

    /** The map the screen's fragment hands over (the same one the screen draws on). */
    private GoogleMap map(FragmentActivity activity) {
        // A one-slot array holds the result because the lambda can only write through an
        // effectively final local.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static int rows(LiveView live) {
        ListAdapter adapter = ((ListView) live.findViewById(R.id.lvLiveView)).getAdapter();
        // Zero rows while no adapter is set.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static View row(LiveView live, int position) {
        ListView list = live.findViewById(R.id.lvLiveView);
        // A new view for that position from the adapter on each call.
        return list.getAdapter().getView(position, null, list);
    }

    private static void pick(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        // Selects the first entry whose text equals the label; an absent label fails the test at
        // once with an AssertionError.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " not in spinner");
    }

    private JSONObject live(int vehicleId) throws Exception {
        // Vehicle ids start at 1 and index the server's vehicles array at id - 1; tests put values
        // into the returned live object before a reload and expect the screen to show them.
        return server.data().getJSONArray("vehicles").getJSONObject(vehicleId - 1).getJSONObject("live");
    }

    private Marker markerAt(GoogleMap map, int vehicleId) throws Exception {
        // LatLng equality compares both doubles exactly, so a marker placed at a rounded position
        // would not be found and the method throws.
        LatLng at = new LatLng(live(vehicleId).getDouble("latitude"), live(vehicleId).getDouble("longitude"));
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(at)) {
                return marker;
            }
        }
        throw new AssertionError("no marker of vehicle " + vehicleId);
    }

    /** Live View as MainMenu opens it, the filters then set to all modes and all groups. */
    private LiveView openFleet() {
        LiveView live = start(LiveView.class);
        GoogleMap map = map(live);
        // The spinners fill, then reload the fleet for their first entries: Moving in Dubai.
        waitFor(() -> rows(live) == 1 && map.getMarkers().size() == 1);
        // Status All alone gives two vehicles in the first group; group All then gives all six.
        pick(live, R.id.spStatus, "All");
        waitFor(() -> rows(live) == 2 && map.getMarkers().size() == 2);
        pick(live, R.id.spGroup, "All");
        waitFor(() -> rows(live) == 6 && map.getMarkers().size() == 6);
        return live;
    }

    @Test
    public void fleetShowsAsMarkersAndRowsForTheChosenModeAndGroup() throws Exception {
        signIn();
        LiveView live = openFleet();
        GoogleMap map = map(live);

        // Each vehicle's marker icon is checked by drawable id, and vehicle 6's marker also for a
        // rotation of 135 degrees.
        assertEquals(R.drawable.pickup_marker_green, markerAt(map, 1).getIcon().resourceId);
        assertEquals(R.drawable.lighttrck_marker_blue, markerAt(map, 2).getIcon().resourceId);
        assertEquals(R.drawable.heavytrck_marker_red, markerAt(map, 3).getIcon().resourceId);
        assertEquals(R.drawable.delivry_marker_grey, markerAt(map, 4).getIcon().resourceId);
        assertEquals(135f, markerAt(map, 6).getRotation(), 0f);
        // Row 0 is vehicle 1, with serial number 1 and its speed shown with KM/H.
        View first = row(live, 0);
        assertEquals("1", text(first, R.id.tvSrNo));
        assertEquals("62 KM/H", text(first, R.id.tvSpeed_list));
        assertEquals("Omar Haddad", text(first, R.id.tvDrivername_list));
        assertEquals("Toyota Hilux DXB 12345", text(first, R.id.tvVehiclemake_list));
        assertEquals("Moving", text(first, R.id.tvStatus_list));
        assertEquals("Sheikh Zayed Road, Dubai", text(first, R.id.tvLocation_list));

        // Stopped over all groups leaves one vehicle, drawn with heavytrck_marker_red; the Abu
        // Dhabi group then leaves no marker.
        pick(live, R.id.spStatus, "Stopped");
        waitFor(() -> rows(live) == 1 && map.getMarkers().size() == 1);
        assertEquals(R.drawable.heavytrck_marker_red, map.getMarkers().get(0).getIcon().resourceId);
        pick(live, R.id.spGroup, "Abu Dhabi");
        waitFor(() -> map.getMarkers().isEmpty());
    }

    @Test
    public void searchFiltersTheListAndRefreshReloadsTheFleet() throws Exception {
        signIn();
        LiveView live = openFleet();
        EditText search = live.findViewById(R.id.etSearch);

        // The list filters as the text is set, with no wait; the queries show matching ignores
        // case and outer spaces and covers driver, make and location text.
        search.setText("  PRIYA ");
        assertEquals(1, rows(live));
        assertEquals("Priya Nair", text(row(live, 0), R.id.tvDrivername_list));
        search.setText("hilux");
        assertEquals("Toyota Hilux DXB 12345", text(row(live, 0), R.id.tvVehiclemake_list));
        search.setText("sharjah");
        assertEquals(2, rows(live));
        // Clearing the search brings back all six rows.
        search.setText("");
        assertEquals(6, rows(live));

        // The vehicle moves on the server; Refresh shows it where it is now, once.
        live(1).put("latitude", 25.1).put("longitude", 55.2);
        // Refresh loads from the server again; the wait finds a marker at the new point, and the
        // size of 6 shows the old marker was replaced rather than kept beside it.
        live.findViewById(R.id.ivRefresh).performClick();
        GoogleMap map = map(live);
        waitFor(() -> map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(new LatLng(25.1, 55.2))));
        assertEquals(6, map.getMarkers().size());
    }

    @Test
    public void markerOrRowOpensTheVehiclePanelWithCallAndRecentre() throws Exception {
        signIn();
        LiveView live = openFleet();
        GoogleMap map = map(live);

        // Clicking a marker opens the panel and leaves only that vehicle's marker, as the size
        // check of 1 shows.
        map.click(markerAt(map, 1));
        waitFor(() -> text(live, R.id.tvCarPlateNum).equals("DXB 12345 (V-1001)"));
        assertEquals(View.VISIBLE, live.findViewById(R.id.rlMarkerClickPanel).getVisibility());
        assertEquals(1, map.getMarkers().size());
        // Time and date are checked by pattern only: time as hh:mm:ss and date as year, month
        // name, two-digit day.
        assertTrue(text(live, R.id.tvTime).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(live, R.id.tvDate).matches("\\d{4} [A-Z][a-z]+ \\d\\d"));
        assertEquals("Toyota Hilux", text(live, R.id.tvCarModel));
        assertEquals("Moving", text(live, R.id.tvVehicleStatus));
        // The ivRedCircle view holds a duration text for vehicle 1.
        assertEquals("00:35:12", text(live, R.id.ivRedCircle));
        assertEquals("62 KM/H", text(live, R.id.tvSpeed));
        assertEquals("112345 KM", text(live, R.id.tvMiles));
        assertEquals("Temp1: 4.5 \u00B0C", text(live, R.id.tvTemp1));
        // Vehicle 1 shows only the first temperature; the second one's layout is gone.
        assertEquals(View.GONE, live.findViewById(R.id.temp2lay).getVisibility());
        assertEquals("Sheikh Zayed Road, Dubai", text(live, R.id.tvLocation));
        assertEquals("Omar Haddad", text(live, R.id.tvNameBottomPanel));

        // The call button starts a dial intent with the driver's number; getNextStartedActivity
        // takes that intent off the queue.
        live.findViewById(R.id.ivCall).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100101", dial.getDataString());

        // The camera is moved away first, so the recentre button's effect is visible: back on
        // vehicle 1's point at zoom 16.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        live.findViewById(R.id.ivLocation).performClick();
        assertEquals(new LatLng(25.2048, 55.2708), map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        // A row opens its vehicle too: one with neither temperature sensor.
        map.click(map.getMarkers().get(0));
        // Clicking the open vehicle's only marker returns the map to all six.
        waitFor(() -> map.getMarkers().size() == 6);
        // Row 1 is vehicle 2, which has neither temperature, so the whole llTemps block is gone.
        row(live, 1).performClick();
        waitFor(() -> text(live, R.id.tvCarPlateNum).equals("DXB 67890 (V-1002)"));
        assertEquals(View.GONE, live.findViewById(R.id.llTemps).getVisibility());
    }

    @Test
    public void historyAndAlertsOpenForTheVehicleAndComingBackReopensIt() throws Exception {
        signIn();
        LiveView live = openFleet();
        ShadowActivity shadow = shadowOf(live);
        // Row 2 is vehicle 3, opened first so the screen has a vehicle to reopen on return.
        row(live, 2).performClick();
        waitFor(() -> text(live, R.id.tvCarPlateNum).equals("SHJ 24680 (V-2001)"));

        live.findViewById(R.id.btHistory).performClick();
        // The start is taken from the for-result queue, and the screen is then started by hand
        // with that same intent.
        ShadowActivity.IntentForResult history = shadow.getNextStartedActivityForResult();
        assertEquals(HistoryView.class.getName(), history.intent.getComponent().getClassName());
        assertEquals("3", history.intent.getStringExtra("vehicleid"));
        // The current status and group selections travel as ints; after the return both spinners
        // must read All again.
        assertEquals(5, history.intent.getIntExtra("selectedstatus", -1));
        assertEquals(3, history.intent.getIntExtra("selectedgroup", -1));
        HistoryView historyView = start(HistoryView.class, history.intent);
        historyView.onBackPressed();
        // Meanwhile the vehicle moved on: coming back loads it afresh.
        live(3).put("location", "Al Wahda Street, Sharjah");
        // The back-press result is handed back with callOnActivityResult; the reload it causes
        // must show the location put in just before.
        shadow.callOnActivityResult(history.requestCode, shadowOf(historyView).getResultCode(),
                shadowOf(historyView).getResultIntent());
        waitFor(() -> text(live, R.id.tvLocation).equals("Al Wahda Street, Sharjah"));
        assertEquals("SHJ 24680 (V-2001)", text(live, R.id.tvCarPlateNum));
        assertEquals("All", ((Spinner) live.findViewById(R.id.spGroup)).getSelectedItem());
        assertEquals("All", ((Spinner) live.findViewById(R.id.spStatus)).getSelectedItem());

        live.findViewById(R.id.btAlerts).performClick();
        ShadowActivity.IntentForResult alerts = shadow.getNextStartedActivityForResult();
        assertEquals(Alerts.class.getName(), alerts.intent.getComponent().getClassName());
        assertEquals("3", alerts.intent.getStringExtra("alerts_vehicleid"));
        // Tapping btAlerts leaves the flag true, the value the single-vehicle Alerts tests set.
        assertTrue(new AppPrefs(live).isToAlertFromMenu());
        Alerts alertsView = start(Alerts.class, alerts.intent);
        alertsView.onBackPressed();
        live(3).put("location", "Industrial Area 6, Sharjah");
        // Same round trip for Alerts, with a second new location to prove a fresh load.
        shadow.callOnActivityResult(alerts.requestCode, shadowOf(alertsView).getResultCode(),
                shadowOf(alertsView).getResultIntent());
        waitFor(() -> text(live, R.id.tvLocation).equals("Industrial Area 6, Sharjah"));
        assertEquals("SHJ 24680 (V-2001)", text(live, R.id.tvCarPlateNum));
    }

    @Test
    public void shareLocationSharesTheLinkWithTheRemarks() throws Exception {
        signIn();
        LiveView live = openFleet();
        row(live, 0).performClick();
        waitFor(() -> text(live, R.id.tvCarPlateNum).equals("DXB 12345 (V-1001)"));
        live.findViewById(R.id.btShareLocation).performClick();
        ShareLocation share = follow(ShareLocation.class);
        // The remarks are rebuilt from the checkboxes: the mobile box adds the phone after the
        // driver, and the asset box puts the model and a colon before the plate.
        EditText remarks = share.findViewById(R.id.edit_remarks);

        assertEquals("Omar Haddad, DXB 12345 (V-1001), Sheikh Zayed Road, Dubai", remarks.getText().toString());
        ((CheckBox) share.findViewById(R.id.cbAddMobile)).setChecked(true);
        assertEquals("Omar Haddad, +15550100101, DXB 12345 (V-1001), Sheikh Zayed Road, Dubai",
                remarks.getText().toString());
        ((CheckBox) share.findViewById(R.id.cbAssetDet)).setChecked(true);
        String expected = "Omar Haddad, +15550100101, Toyota Hilux:DXB 12345 (V-1001), Sheikh Zayed Road, Dubai";
        assertEquals(expected, remarks.getText().toString());
        // turn sets each picker and calls its listener as a user's scroll would; 5 and 24 are
        // later found as flag and linkExpDur on the stored link.
        turn(share.findViewById(R.id.np), 5);
        turn(share.findViewById(R.id.np2), 24);

        share.findViewById(R.id.btShare).performClick();
        // Sharing waits on the server call, so the chooser start is awaited rather than read at
        // once.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The last stored link is the one this share created; the sent text is its url, a CRLF,
        // then the remarks.
        JSONArray links = server.kept("shareLinks");
        JSONObject link = links.getJSONObject(links.length() - 1);
        assertEquals(link.getString("url") + "\r\n" + expected, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, link.getInt("vehicleId"));
        assertEquals(5, link.getInt("flag"));
        assertEquals(24, link.getInt("linkExpDur"));
    }

    /** The user turns the picker's wheel to the value. */
    private static void turn(NumberPicker picker, int value) {
        // setValue does not call the change listener, so the listener is called by hand with the
        // value from before.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void aTokenTheServerDidNotIssueGivesTheSessionExpiredMessage() throws Exception {
        signIn();
        LiveView live = openFleet();
        row(live, 0).performClick();
        waitFor(() -> text(live, R.id.tvCarPlateNum).equals("DXB 12345 (V-1001)"));
        live.findViewById(R.id.btShareLocation).performClick();
        ShareLocation share = follow(ShareLocation.class);
        // Clearing the server's sessions makes the signed-in token unknown to it.
        server.sessions().clear();

        // Share Location shows it and stays.
        share.findViewById(R.id.btShare).performClick();
        assertEquals(share.getString(R.string.error_seesionexpired), alertMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK nothing new is started, so Share Location stays open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Live View, opened with that token, shows it once and leads to Login.
        new AppPrefs(RuntimeEnvironment.getApplication()).setTokenString("not-issued");
        LiveView again = start(LiveView.class);
        assertEquals(again.getString(R.string.error_seesionexpired), alertMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void noVehicleForTheFiltersClearsMapAndListAndCentresOnTheDefault() throws Exception {
        signIn();
        LiveView live = openFleet();
        GoogleMap map = map(live);
        // Idle over all groups leaves one vehicle; the Dubai group then leaves none.
        pick(live, R.id.spStatus, "Idle");
        waitFor(() -> rows(live) == 1);
        pick(live, R.id.spGroup, "Dubai");
        waitFor(() -> rows(live) == 0);
        assertTrue(map.getMarkers().isEmpty());
        // With no vehicle to show, the camera goes to a fixed default point at zoom 6.
        assertEquals(new LatLng(25.255113, 55.290204), map.getCameraPosition().target);
        assertEquals(6f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void tappingTheOpenVehicleGoesBackToTheFleetWithoutDuplicateMarkers() throws Exception {
        signIn();
        LiveView live = openFleet();
        GoogleMap map = map(live);
        // Once vehicle 4 is open its marker is the only one, at index 0, with the grey delivery
        // icon.
        map.click(markerAt(map, 4));
        waitFor(() -> text(live, R.id.tvCarPlateNum).equals("SHJ 13579 (V-2002)"));
        assertEquals(R.drawable.delivry_marker_grey, map.getMarkers().get(0).getIcon().resourceId);

        // Tapping it again closes the panel and redraws six markers, not seven.
        map.click(map.getMarkers().get(0));
        waitFor(() -> rows(live) == 6 && map.getMarkers().size() == 6);
        assertEquals(View.GONE, live.findViewById(R.id.rlMarkerClickPanel).getVisibility());
    }

    @Test
    public void flawedFleetAndVehicleRowsNeitherCrashNorLeaveTheLoadingUp() throws Exception {
        signIn();
        // An empty speed string for vehicle 2 is shown as 0 KM/H.
        live(2).put("speed", "");
        LiveView live = openFleet();
        assertEquals("0 KM/H", text(row(live, 1), R.id.tvSpeed_list));

        // A fleet row without its heading, then a vehicle's details without its make.
        server.on("liveStatus", call -> new JSONArray().put(new JSONObject().put("vehicleId", 1)
                .put("vehicleType", "Car").put("vmode", "Moving").put("latitude", 25.2).put("longitude", 55.2)));
        // The reply row has type, mode and position but no angle; the test passes once loading
        // ends without a crash.
        live.findViewById(R.id.ivRefresh).performClick();
        waitFor(() -> !loading());
        server.on("liveStatusForVehicle", call -> new JSONArray().put(new JSONObject().put("vehicleId", 1)
                .put("vmode", "Moving").put("latitude", 25.2).put("longitude", 55.2).put("angle", 90)
                .put("plateNo", "DXB 12345").put("vUniqueId", "V-1001").put("dateTime", "2026-12-16 10:00:00")));
        // Vehicle 1's details now come without a make, yet the plate line is still built from
        // plateNo and vUniqueId.
        row(live, 0).performClick();
        waitFor(() -> !loading());
        assertEquals("DXB 12345 (V-1001)", text(live, R.id.tvCarPlateNum));
    }

    private static String text(View view, int id) {
        // TextView is fully qualified because this file does not import it.
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }
}
