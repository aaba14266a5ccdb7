/*
 * Robolectric tests that drive the History View and Alerts screens against the TrackingServer held
 * by AppTestBase. They check list rows, map markers, playback timing, the date-time picker, range
 * checks and bad server replies. Every test signs in first, either directly or through
 * vehicleAlerts, then opens a screen through Live View, the main menu or a hand-built Intent, and
 * waits for the list to fill before reading rows built from the list adapter. The map is fetched
 * through the screen's SupportMapFragment into the shared map field, so mapOf must run before any
 * assertion on map or its camera. Replies are swapped per endpoint with answer, and picker dialogs
 * are filled and confirmed by pick.
 */
package com.dalraro.infofleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalraro.infofleet.Activities.Alerts;
import com.dalraro.infofleet.Activities.HistoryView;
import com.dalraro.infofleet.Activities.LiveView;
import com.dalraro.infofleet.Activities.Login;
import com.dalraro.infofleet.Activities.MainMenu;
import com.dalraro.infofleet.storage.AppPrefs;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History View and Alerts against the stand-in server, with the date-time picker. */
public class HistoryAlertsTest extends AppTestBase {
    /**
     * Set only by mapOf, which nulls it and then waits for the fragment's callback; an assertion
     * on map or its camera reads whatever screen mapOf was last called for, so it must be called
     * on the current screen first.
     */
    private GoogleMap map;

    // ---- History View ----

    @Test
    public void historyFromLiveViewShowsTheLastThreeHours() throws Exception {
        signIn();
        // Reaches History View the way a user does, so the screen runs with the extras Live View
        // puts on its intent rather than the ones history() builds.
        HistoryView history = fromLiveView(R.id.btHistory, HistoryView.class);
        ListView list = history.findViewById(R.id.lvLiveView);
        // The list fills only after the server replies, so the count is awaited before any row is
        // read; six is the number of points this opening range holds in the server's data.
        waitFor(() -> count(list) == 6);
        assertEquals("HISTORY VIEW", text(history, R.id.tvHeading));
        // row builds a fresh view from the adapter, so these texts are what the adapter renders
        // for position 0.
        View first = row(list, 0);
        assertEquals("Moving", text(first, R.id.tvStatus_list));
        assertEquals("40 KM/H", text(first, R.id.tvSpeed_list));
        assertEquals("Toyota Hilux DXB 12345", text(first, R.id.tvVehiclemake_list));
        assertEquals("Omar Haddad", text(first, R.id.tvDrivername_list));
        assertEquals("Al Barsha, Dubai", text(first, R.id.tvLocation_list));
        // mapOf also stores the map in the field, which the camera check at the end reads.
        List<Marker> markers = mapOf(history).getMarkers();
        assertEquals(6, markers.size());
        // Expected icon entry names in list order; index 4 is the one blue point, which the title
        // check below expects to be Parked, and index 2 is the red point that
        // historyRowShowsItsPointOnTheMap opens as Stopped.
        String[] icons = {"marker_green_fill", "marker_green_fill", "marker_red_fill", "marker_green_fill",
                "marker_blue_fill", "marker_green_fill"};
        for (int i = 0; i < 6; i++) {
            assertEquals(icons[i], name(markers.get(i).getIcon().resourceId));
            // Each marker's snippet must equal the date-time text of the row at the same index,
            // which ties marker order to row order.
            assertEquals(text(row(list, i), R.id.tvDateTime_list), markers.get(i).getSnippet());
        }
        assertEquals("Parked", markers.get(4).getTitle());
        // Once the track is drawn, the camera target is expected on the first point's latitude,
        // within 1e-9.
        assertEquals(markers.get(0).getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void historyPickersChangeTheRangeAndTrackViewReloadsIt() throws Exception {
        signIn();
        HistoryView history = history("1");
        ListView list = history.findViewById(R.id.lvLiveView);
        waitFor(() -> count(list) == 6);
        // From 90 minutes ago to 30 minutes ago; minutesAgo zeroes seconds and milliseconds, so
        // the shown text ends in :00 and can be compared exactly with the formatted Calendar.
        Calendar from = minutesAgo(90);
        Calendar to = minutesAgo(30);
        pick(history, R.id.llTimeFrom, from);
        pick(history, R.id.llTimeTo, to);
        // History fields show date and time separated by two spaces, with seconds.
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        assertEquals(shown.format(from.getTime()), text(history, R.id.etFromDate));
        assertEquals(shown.format(to.getTime()), text(history, R.id.etToDate));
        // Picking alone does not reload the list; the tap on btTrackView queries the new range,
        // which holds two of the six points.
        history.findViewById(R.id.btTrackView).performClick();
        waitFor(() -> count(list) == 2);
        assertEquals("Moving", text(row(list, 0), R.id.tvStatus_list));
        assertEquals("Parked", text(row(list, 1), R.id.tvStatus_list));
        assertEquals(2, mapOf(history).getMarkers().size());
    }

    @Test
    public void historyPlaybackMovesThroughTheMarkersAndEnds() throws Exception {
        signIn();
        HistoryView history = history("1");
        waitFor(() -> count(history.findViewById(R.id.lvLiveView)) == 6);
        List<Marker> markers = mapOf(history).getMarkers();
        // Starting playback turns the label to STOP at once, before any delayed step has run.
        history.findViewById(R.id.rlPlayBack).performClick();
        assertEquals("STOP", text(history, R.id.tvplay));
        // idle advances the main looper clock by the given milliseconds. The waits are built as a
        // 3000 ms lead plus 1500 ms steps, and after three steps (7500 ms in all) the marker at
        // index 2 is expected to have its info window open while the label still reads STOP.
        idle(3000 + 1500 * 3);
        assertTrue(markers.get(2).isInfoWindowShown());
        assertEquals("STOP", text(history, R.id.tvplay));
        // Three more steps (4500 ms) reach the sixth marker; after that run every marker is
        // expected to report its info window as shown.
        idle(1500 * 3);
        for (Marker marker : markers) {
            assertTrue(marker.isInfoWindowShown());
        }
        // The camera ends on the last point, index 5.
        assertEquals(markers.get(5).getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
        // The end branch runs once the last marker is reached (HistoryView's mended test).
        assertEquals("PLAYBACK", text(history, R.id.tvplay));
        // The ended playback can be played again from the first marker.
        history.findViewById(R.id.rlPlayBack).performClick();
        // Playing again after the end starts over: the 3000 ms lead, two steps and a 500 ms margin
        // (6500 ms) put the camera on index 2, and four more steps (6000 ms) carry it past the
        // last marker so the label returns to PLAYBACK.
        assertEquals("STOP", text(history, R.id.tvplay));
        idle(3000 + 1500 * 2 + 500);
        assertEquals(markers.get(2).getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
        idle(1500 * 4);
        assertEquals("PLAYBACK", text(history, R.id.tvplay));
    }

    /** Playback stopped on one track and started on a newly loaded range plays the new range to its end. */
    @Test
    public void historyPlaybackOfANewRangeStartsAtItsFirstMarker() throws Exception {
        signIn();
        HistoryView history = history("1");
        ListView list = history.findViewById(R.id.lvLiveView);
        waitFor(() -> count(list) == 6);
        // The same view is clicked three times: to start, to stop partway, and to start again on
        // the reloaded track.
        View playback = history.findViewById(R.id.rlPlayBack);
        playback.performClick();
        // Stops playback after the lead and two steps, then lets one step's worth of time pass
        // with playback stopped before the range is changed.
        idle(3000 + 1500 * 2);
        playback.performClick();
        idle(1500);
        pick(history, R.id.llTimeFrom, minutesAgo(90));
        pick(history, R.id.llTimeTo, minutesAgo(30));
        history.findViewById(R.id.btTrackView).performClick();
        waitFor(() -> count(list) == 2);
        // Markers are read after the reload, so they are the two markers of the new range.
        List<Marker> markers = mapOf(history).getMarkers();
        // With two points, the lead, two steps and a 500 ms margin reach the end: the label must
        // be PLAYBACK again and the camera on index 1, the new track's last point.
        playback.performClick();
        idle(3000 + 1500 * 2 + 500);
        assertEquals("PLAYBACK", text(history, R.id.tvplay));
        assertEquals(markers.get(1).getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void historyRowShowsItsPointOnTheMap() throws Exception {
        signIn();
        HistoryView history = history("1");
        ListView list = history.findViewById(R.id.lvLiveView);
        waitFor(() -> count(list) == 6);
        // Called only to fill the map field before the tap.
        mapOf(history);
        View third = row(list, 2);
        // A row tap hides the list, shows the map, and adds one marker for that point after the
        // six drawn for the track, so it sits at index 6.
        third.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, history.findViewById(R.id.rlMap).getVisibility());
        Marker added = map.getMarkers().get(6);
        assertEquals("Stopped", added.getTitle());
        assertEquals(text(third, R.id.tvDateTime_list), added.getSnippet());
        // The single-point marker uses marker_red, while the same point on the track uses
        // marker_red_fill.
        assertEquals("marker_red", name(added.getIcon().resourceId));
        assertTrue(added.isInfoWindowShown());
        // The camera centres on that point at zoom 13.
        assertEquals(25.1968, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(13f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void historyWithoutPointsSaysSo() throws Exception {
        signIn();
        // Vehicle 3 has no points in the range the screen loads, so the no-data dialog opens while
        // it starts and the list stays empty.
        HistoryView history = history("3");
        String noData = history.getString(R.string.error_historynodata);
        assertEquals(noData, dismissAlert());
        assertEquals(0, count(history.findViewById(R.id.lvLiveView)));
        // Playback with no points shows the same message instead of starting.
        history.findViewById(R.id.rlPlayBack).performClick();
        assertEquals(noData, dismissAlert());
    }

    /** A reload answered with a status row keeps the track; one with a record lacking a field ends the loading. */
    @Test
    public void historyReloadWithABadReplyLeavesNoStaleRows() throws Exception {
        signIn();
        HistoryView history = history("1");
        ListView list = history.findViewById(R.id.lvLiveView);
        waitFor(() -> count(list) == 6);
        View track = history.findViewById(R.id.btTrackView);
        // answer keeps this reply for every later getHistory call; a status row of "-2" is
        // expected to bring up the request-parameter message.
        answer("getHistory", TrackingServer.statusRow("-2"), track);
        assertEquals(history.getString(R.string.error_reqparam), dismissAlert());
        // After that reply the earlier six-point track is still usable: row 2 still opens its
        // Stopped point as marker index 6.
        mapOf(history);
        row(list, 2).performClick();
        assertEquals("Stopped", map.getMarkers().get(6).getTitle());

        // Two equal records carrying place, time, id, currentStatus and vehicleType only.
        answer("getHistory", twice(record().put("currentStatus", "Moving").put("vehicleType", "car")), track);
        // The wait passes once loading is over; a count of zero then shows the rows of the
        // previous track were cleared.
        waitFor(() -> !loading());
        assertEquals(0, count(list));
    }

    @Test
    public void historyDateChecksGiveTheirMessages() throws Exception {
        signIn();
        HistoryView history = history("1");
        ListView list = history.findViewById(R.id.lvLiveView);
        waitFor(() -> count(list) == 6);
        View track = history.findViewById(R.id.btTrackView);
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

        // To is picked first, then From set to the same minute, so the tap checks the equal case.
        Calendar same = minutesAgo(60);
        pick(history, R.id.llTimeTo, same);
        pick(history, R.id.llTimeFrom, same);
        track.performClick();
        assertEquals("'From DateTime' can not be equal to 'To DateTime'.", dismissAlert());
        // After the equal-times message, From is expected to be reset to 180 minutes before the
        // picked time, and the field shows that value.
        Calendar moved = (Calendar) same.clone();
        moved.add(Calendar.MINUTE, -180);
        assertEquals(shown.format(moved.getTime()), text(history, R.id.etFromDate));

        // From 30 minutes ago is later than To at 60 minutes ago.
        pick(history, R.id.llTimeFrom, minutesAgo(30));
        track.performClick();
        assertEquals("'From DateTime' can not be greater than 'To DateTime'.", dismissAlert());

        // From 26 hours ago against To 60 minutes ago spans 1500 minutes, which is 25 hours, over
        // the 24-hour limit.
        pick(history, R.id.llTimeFrom, minutesAgo(26 * 60));
        track.performClick();
        assertEquals("Maximum allowed time for History is 24 hours.", dismissAlert());

        // minutesAgo(-2) is two minutes in the future; this To is refused as soon as it is picked,
        // with no tap on btTrackView.
        pick(history, R.id.llTimeTo, minutesAgo(-2));
        assertEquals("'To DateTime' can not be greater than Current DateTime.", dismissAlert());
        // The field must be no later than now; comparing the texts works because the fixed-width
        // format runs from year down to second.
        assertTrue(text(history, R.id.etToDate).compareTo(shown.format(new Date())) <= 0);
    }

    // ---- Alerts ----

    @Test
    public void alertsFromLiveViewListTheVehiclesLastDay() throws Exception {
        signIn();
        // Opens Alerts from Live View's btAlerts for the vehicle with plate DXB 12345, which has
        // three alerts in the loaded range.
        Alerts alerts = fromLiveView(R.id.btAlerts, Alerts.class);
        ListView list = alerts.findViewById(R.id.lvAlerts);
        waitFor(() -> count(list) == 3);
        assertEquals("ALERTS", text(alerts, R.id.tvHeading));
        // On this screen tvSpeed_list holds the alert type and tvStatus_list the vehicle's state.
        assertEquals("Overspeed", text(row(list, 0), R.id.tvSpeed_list));
        assertEquals("Harsh Braking", text(row(list, 1), R.id.tvSpeed_list));
        assertEquals("Geofence Exit", text(row(list, 2), R.id.tvSpeed_list));
        assertEquals("Stopped", text(row(list, 1), R.id.tvStatus_list));
        assertEquals("Al Khail Road, Dubai", text(row(list, 1), R.id.tvLocation_list));
        // The filter bar shows when Alerts is opened for one vehicle; the menu test expects it
        // gone.
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.rlFilter).getVisibility());
    }

    @Test
    public void alertsTypeSpinnerNarrowsToOneType() throws Exception {
        Alerts alerts = vehicleAlerts();
        Spinner types = alerts.findViewById(R.id.spAlertsTypes);
        // The spinner fills after the reply, so its count of five, with All first, is awaited.
        waitFor(() -> types.getCount() == 5);
        assertEquals("All", types.getItemAtPosition(0));
        // Position 1 narrows the list to the Overspeed alert; back at position 0 all three return.
        types.setSelection(1);
        ListView list = alerts.findViewById(R.id.lvAlerts);
        waitFor(() -> count(list) == 1);
        assertEquals("Overspeed", text(row(list, 0), R.id.tvSpeed_list));
        types.setSelection(0);
        waitFor(() -> count(list) == 3);
    }

    @Test
    public void alertsRefreshLoadsThePickedRange() throws Exception {
        Alerts alerts = vehicleAlerts();
        ListView list = alerts.findViewById(R.id.lvAlerts);
        // Six hours back from now; the Alerts field shows date and time to the minute with one
        // space, unlike History's two spaces and seconds.
        Calendar from = minutesAgo(6 * 60);
        pick(alerts, R.id.llTimeFrom, from);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(from.getTime()), text(alerts, R.id.etFromDate));
        // ivRefresh2 reloads with the picked range, which holds two of the three alerts.
        alerts.findViewById(R.id.ivRefresh2).performClick();
        waitFor(() -> count(list) == 2);
        assertEquals("Harsh Braking", text(row(list, 1), R.id.tvSpeed_list));
    }

    @Test
    public void alertsRefreshChecksGiveTheirMessages() throws Exception {
        Alerts alerts = vehicleAlerts();
        View refresh = alerts.findViewById(R.id.ivRefresh2);
        Calendar same = minutesAgo(60);
        // To then From at the same minute, so the refresh checks the equal case.
        pick(alerts, R.id.llTimeTo, same);
        pick(alerts, R.id.llTimeFrom, same);
        refresh.performClick();
        assertEquals("'From DateTime' can not be equal to 'To DateTime'.", dismissAlert());
        Calendar moved = (Calendar) same.clone();
        // As on History, equal times reset From to 180 minutes before the picked time.
        moved.add(Calendar.MINUTE, -180);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(moved.getTime()), text(alerts, R.id.etFromDate));

        // From 30 minutes ago is later than To at 60 minutes ago.
        pick(alerts, R.id.llTimeFrom, minutesAgo(30));
        refresh.performClick();
        assertEquals("'From DateTime' can not be greater than 'To DateTime'.", dismissAlert());

        // From 9 days ago (12960 minutes) against To an hour ago is over the 7-day limit.
        pick(alerts, R.id.llTimeFrom, minutesAgo(9 * 24 * 60));
        refresh.performClick();
        assertEquals("Maximum allowed time for alert is 7 days.", dismissAlert());

        // Here a future From is refused as soon as it is picked, with no refresh tap.
        pick(alerts, R.id.llTimeFrom, minutesAgo(-2));
        assertEquals("'From DateTime' can not be greater than Current DateTime.", dismissAlert());
    }

    @Test
    public void alertsWithoutAlertsSaySo() throws Exception {
        signIn();
        // The true flag goes with the single-vehicle intent here and in vehicleAlerts; the
        // fleet-wide test sets it false.
        new AppPrefs(RuntimeEnvironment.getApplication()).setToAlertFromMenu(true);
        // Vehicle 4 has no alerts in the server's data, so the no-data dialog opens during start.
        Alerts alerts = start(Alerts.class, alertsIntent("4"));
        assertEquals(alerts.getString(R.string.error_alertnodata), dismissAlert());
        assertEquals(0, count(alerts.findViewById(R.id.lvAlerts)));
    }

    @Test
    public void alertsRowShowsItsAlertOnTheMap() throws Exception {
        Alerts alerts = vehicleAlerts();
        ListView list = alerts.findViewById(R.id.lvAlerts);
        // Fills the map field before the tap.
        mapOf(alerts);
        View second = row(list, 1);
        // A row tap hides the list, shows the map and draws the alert as marker index 0, with its
        // info window open.
        second.performClick();
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.rlMap).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Stopped", marker.getTitle());
        assertEquals(text(second, R.id.tvDateTime_list), marker.getSnippet());
        assertEquals("marker_red", name(marker.getIcon().resourceId));
        assertTrue(marker.isInfoWindowShown());
        // The camera target is the alert's own latitude, 25.2048.
        assertEquals(25.2048, map.getCameraPosition().target.latitude, 1e-9);
    }

    /** Alerts:954 mended: a row of the filtered list shows its own alert, not the unfiltered row's. */
    @Test
    public void alertsFilteredRowShowsItsOwnAlert() throws Exception {
        Alerts alerts = vehicleAlerts();
        Spinner types = alerts.findViewById(R.id.spAlertsTypes);
        waitFor(() -> types.getCount() == 5);
        // Position 3 is the Geofence Exit type, which leaves one row.
        types.setSelection(3);
        ListView list = alerts.findViewById(R.id.lvAlerts);
        waitFor(() -> count(list) == 1);
        mapOf(alerts);
        View only = row(list, 0);
        assertEquals("Geofence Exit", text(only, R.id.tvSpeed_list));
        // The tap must use the alert at filtered position 0; latitude 25.1948 is that alert's
        // point, not the point of the row at position 0 before filtering.
        only.performClick();
        Marker marker = map.getMarkers().get(0);
        assertEquals(text(only, R.id.tvDateTime_list), marker.getSnippet());
        assertEquals(25.1948, marker.getPosition().latitude, 1e-9);
    }

    /** A refresh answered with a status row keeps the rows usable; one with a row lacking a field ends the loading. */
    @Test
    public void alertsRefreshWithABadReplyLeavesNoStaleRows() throws Exception {
        Alerts alerts = vehicleAlerts();
        ListView list = alerts.findViewById(R.id.lvAlerts);
        View refresh = alerts.findViewById(R.id.ivRefresh2);
        // A status row of "-1" is expected to bring up the session-expired message; after it is
        // dismissed the earlier three rows still open their alerts.
        answer("getAlertDetailsByVehicle", TrackingServer.statusRow("-1"), refresh);
        assertEquals(alerts.getString(R.string.error_seesionexpired), dismissAlert());
        mapOf(alerts);
        row(list, 1).performClick();
        assertEquals("Stopped", map.getMarkers().get(0).getTitle());

        // Two equal rows carrying place, time, id and vmode only.
        answer("getAlertDetailsByVehicle", twice(record().put("vmode", "Moving")), refresh);
        // The wait passes once loading is over; the zero count shows the earlier rows were
        // cleared.
        waitFor(() -> !loading());
        assertEquals(0, count(list));
    }

    /** The fleet's latest alerts with a row lacking a field end the loading. */
    @Test
    public void alertsLatestWithARowLackingAFieldEndLoading() throws Exception {
        signIn();
        // false sends the screen down the fleet-wide path, which the test serves on
        // getAlertDetails rather than getAlertDetailsByVehicle.
        new AppPrefs(RuntimeEnvironment.getApplication()).setToAlertFromMenu(false);
        // Rows built from record() alone, with none of the alert fields.
        JSONArray reply = twice(record());
        server.on("getAlertDetails", call -> reply);
        start(Alerts.class);
        // The test passes once loading ends; no row count is checked.
        waitFor(() -> !loading());
    }

    /** After a refresh without alerts, picking a type shows none of the earlier query's alerts. */
    @Test
    public void alertsTypeAfterAnEmptyRefreshShowsNoOldAlerts() throws Exception {
        Alerts alerts = vehicleAlerts();
        Spinner types = alerts.findViewById(R.id.spAlertsTypes);
        waitFor(() -> types.getCount() == 5);
        // An empty array is a reply with no alerts, so the no-data dialog opens.
        answer("getAlertDetailsByVehicle", new JSONArray(), alerts.findViewById(R.id.ivRefresh2));
        assertEquals(alerts.getString(R.string.error_alertnodata), dismissAlert());
        types.setSelection(1);
        // idle(500) lets any posted list update run before the count is read; none of the earlier
        // three alerts may come back.
        idle(500);
        assertEquals(0, count(alerts.findViewById(R.id.lvAlerts)));
    }

    @Test
    public void alertsFromTheMenuListTheFleetsLatestAlerts() throws Exception {
        signIn();
        MainMenu menu = start(MainMenu.class);
        // Opened from the menu, Alerts lists the fleet's latest alerts: four rows across vehicles
        // and no filter bar.
        menu.findViewById(R.id.lLAlerts).performClick();
        Alerts alerts = follow(Alerts.class);
        ListView list = alerts.findViewById(R.id.lvAlerts);
        waitFor(() -> count(list) == 4);
        assertEquals(View.GONE, alerts.findViewById(R.id.rlFilter).getVisibility());
        assertEquals("Toyota Hilux DXB 12345", text(row(list, 0), R.id.tvVehiclemake_list));
        assertEquals("Mercedes Actros SHJ 24680", text(row(list, 2), R.id.tvVehiclemake_list));
        mapOf(alerts);
        View third = row(list, 2);
        // Row 2 belongs to another vehicle; its marker carries that alert's Moving state and
        // latitude 25.3563.
        third.performClick();
        Marker marker = map.getMarkers().get(0);
        assertEquals("Moving", marker.getTitle());
        assertEquals(text(third, R.id.tvDateTime_list), marker.getSnippet());
        assertEquals(25.3563, marker.getPosition().latitude, 1e-9);
    }

    /** A token the server did not issue: both screens say the session expired, and ok opens Login. */
    @Test
    public void expiredSessionSendsBothScreensToLogin() throws Exception {
        signIn();
        // A token string the server never issued; each screen must show the session-expired
        // message and start Login once it is dismissed.
        new AppPrefs(RuntimeEnvironment.getApplication()).setTokenString("not-issued");
        HistoryView history = history("1");
        assertEquals(history.getString(R.string.error_seesionexpired), dismissAlert());
        // getNextStartedActivity takes the intent off the queue, so the second check sees only the
        // Login started by Alerts.
        assertEquals(Login.class.getName(), nextStarted());
        new AppPrefs(RuntimeEnvironment.getApplication()).setToAlertFromMenu(true);
        start(Alerts.class, alertsIntent("1"));
        // The message is read through history's resources; both screens are expected to show the
        // same string.
        assertEquals(history.getString(R.string.error_seesionexpired), dismissAlert());
        assertEquals(Login.class.getName(), nextStarted());
    }

    // ---- helpers ----

    /** Opens Live View, opens vehicle DXB 12345 from its list, and taps the given button. */
    private <T extends Activity> T fromLiveView(int button, Class<T> type) {
        // Live View lists the fleet; the loop clicks the first row whose make text ends with the
        // plate and stops there.
        LiveView live = start(LiveView.class);
        ListView list = live.findViewById(R.id.lvLiveView);
        waitFor(() -> count(list) > 0);
        for (int i = 0; i < count(list); i++) {
            View row = row(list, i);
            if (text(row, R.id.tvVehiclemake_list).endsWith("DXB 12345")) {
                row.performClick();
                break;
            }
        }
        // If no row matched, nothing was clicked and this wait is never met; otherwise it holds
        // once the opened vehicle's plate shows in the panel.
        waitFor(() -> text(live, R.id.tvCarPlateNum).startsWith("DXB 12345"));
        live.findViewById(button).performClick();
        return follow(type);
    }

    /** History View with the extras Live View's btHistory sends. */
    private HistoryView history(String vehicleId) {
        // Group and status 0 with the vehicle id as a string, under the keys that LiveViewTest
        // checks on btHistory's intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryView.class)
                .putExtra("selectedgroup", 0).putExtra("selectedstatus", 0).putExtra("vehicleid", vehicleId);
        return start(HistoryView.class, intent);
    }

    private Intent alertsIntent(String vehicleId) {
        // Alerts reads the vehicle under alerts_vehicleid, a different key from History's
        // vehicleid.
        return new Intent(RuntimeEnvironment.getApplication(), Alerts.class)
                .putExtra("selectedgroup", 0).putExtra("selectedstatus", 0).putExtra("alerts_vehicleid", vehicleId);
    }

    /** Alerts of vehicle 1 as Live View's btAlerts opens it, once its three alerts are listed. */
    private Alerts vehicleAlerts() throws Exception {
        signIn();
        new AppPrefs(RuntimeEnvironment.getApplication()).setToAlertFromMenu(true);
        Alerts alerts = start(Alerts.class, alertsIntent("1"));
        // Returns only once the three rows are listed, so callers can read rows at once.
        waitFor(() -> count(alerts.findViewById(R.id.lvAlerts)) == 3);
        return alerts;
    }

    /** Taps the From or To layout and picks the time in the picker dialog (see SlideDateTimePicker). */
    private static void pick(Activity activity, int layout, Calendar when) {
        // The click opens the dialog after a delay, so the wait covers both the dialog and its
        // date picker being present.
        activity.findViewById(layout).performClick();
        waitFor(() -> alert() != null && alert().findViewById(SlideDateTimePicker.DATE_PICKER_ID) != null);
        // DatePicker.updateDate takes a 0-based month, which Calendar.MONTH already is, so no
        // adjustment is needed.
        AlertDialog dialog = alert();
        ((DatePicker) dialog.findViewById(SlideDateTimePicker.DATE_PICKER_ID))
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(SlideDateTimePicker.TIME_PICKER_ID);
        // The hour comes from HOUR_OF_DAY (0 to 23); seconds are never set here, which is why
        // minutesAgo zeroes them.
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        // The positive button commits the choice; idling the main looper runs the screen's
        // listener so the field text and any check dialog are there before the caller reads them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reply row with a place, time and id, to which a case adds the other fields it reads. */
    private static JSONObject record() throws Exception {
        // Latitude, longitude and id go in as strings, and the time is fixed rather than taken
        // from the clock.
        return new JSONObject().put("latitude", "25.2").put("longitude", "55.3").put("id", "9")
                .put("dateTime", "2026-01-01 10:00:00");
    }

    private static JSONArray twice(JSONObject row) {
        // The same object goes in twice, so the reply holds two rows with equal fields.
        return new JSONArray().put(row).put(row);
    }

    /** Has the stand-in answer the endpoint with the reply from now on, then taps the view. */
    private void answer(String endpoint, JSONArray reply, View tap) {
        // The handler is registered before the tap, so the request the tap sends already gets this
        // reply.
        server.on(endpoint, call -> reply);
        tap.performClick();
    }

    /** Now minus the minutes, to the minute (the picker has no seconds). */
    private static Calendar minutesAgo(int minutes) {
        // A negative count gives a future time: minutesAgo(-2) is two minutes from now, to the
        // minute.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String dismissAlert() {
        // The message is read before the click, since the click closes the dialog.
        String message = alertMessage();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button posts before the message is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private GoogleMap mapOf(FragmentActivity activity) {
        // Reset first so the wait cannot be met by a map from an earlier call.
        map = null;
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map = m);
        waitFor(() -> map != null);
        return map;
    }

    private static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null when nothing new was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int count(ListView list) {
        // No adapter yet counts as zero rows, so a wait on a count can begin before the first
        // reply arrives.
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private static View row(ListView list, int position) {
        // Built with a null convertView, so each call returns a new view for that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String name(int resourceId) {
        // The resource's entry name, such as marker_green_fill, so icons are compared by name
        // instead of by id.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resourceId);
    }
}
