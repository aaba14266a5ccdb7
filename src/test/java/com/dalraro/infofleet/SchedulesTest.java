/*
 * Drives the command schedules list and one schedule's screen under Robolectric against the
 * server's two kept schedules. It checks what the list shows on each tab, and what sending,
 * modifying and deleting change on the server. It also covers a list row without an id and a
 * session token the server does not know. Each test signs in, opens the list and waits for its
 * adapter, then taps a row to reach the schedule's screen. Dialogs are read through alert(), and
 * press waits for the pressed dialog to be replaced, so the next assertion reads the dialog the
 * click led to.
 */
package com.dalraro.infofleet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalraro.infofleet.Activities.CommandSendSchedule;
import com.dalraro.infofleet.Activities.Command_Schedules;
import com.dalraro.infofleet.Activities.Login;
import com.dalraro.infofleet.storage.AppPrefs;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The command schedules list (Reader and Immobilizer tabs) and one schedule's screen
 * (send now, modify, delete), against the stand-in server's two shipped schedules: id 1, Enable
 * Reader for V-1001, 30 minutes past due; id 2, Disable Immobilizer for V-1002, in two hours.
 */
public class SchedulesTest extends AppTestBase {

    /** The list as CommandScreen's "Command Schedules" row opens it, once its rows are in. */
    private Command_Schedules openList() throws Exception {
        // A session must exist before the list starts; with a token the server does not know, the
        // list shows the session-expired message instead, as the last test shows.
        signIn();
        // The same intent, with commandid -1, is built in three places; keep them alike so each
        // test opens the same list.
        Command_Schedules list = start(Command_Schedules.class,
                new Intent(RuntimeEnvironment.getApplication(), Command_Schedules.class).putExtra("commandid", -1));
        // The adapter is only set once rows have arrived, so a non-null adapter marks the first
        // load as done; the delete and missing-id tests rely on it staying null when nothing is
        // listed.
        waitFor(() -> listView(list).getAdapter() != null);
        return list;
    }

    private static ListView listView(Command_Schedules list) {
        return list.findViewById(R.id.llschedule);
    }

    /**
     * Builds a fresh view from the adapter with no recycled view, so its texts and tints come from
     * the adapter's data even when the ListView has not laid that row out.
     */
    private static View row(Command_Schedules list, int position) {
        ListView view = listView(list);
        return view.getAdapter().getView(position, null, view);
    }

    /** Taps the list's row and follows to the schedule's screen. */
    private CommandSendSchedule openSchedule(Command_Schedules list, int position) {
        ListView view = listView(list);
        // The position is passed as the row id too, and the click goes to the list's item click
        // listener, which leads on to CommandSendSchedule.
        view.performItemClick(row(list, position), position, position);
        return follow(CommandSendSchedule.class);
    }

    /**
     * Clicks the given button of the current alert, then waits until alert() returns another
     * dialog or null, so a following alertMessage() reads the dialog the click led to and not the
     * one just pressed.
     */
    private static void press(int button) {
        AlertDialog dialog = alert();
        dialog.getButton(button).performClick();
        waitFor(() -> dialog != alert());
    }

    /** Opens the date-time picker from the schedule's time row and sets the day and time. */
    private static void pick(CommandSendSchedule screen, Calendar when) {
        screen.findViewById(R.id.llEnableFrom).performClick();
        // Waiting for DATE_PICKER_ID inside the alert makes sure the dialog in hand is the picker
        // and not an earlier alert.
        waitFor(() -> alert() != null && alert().findViewById(SlideDateTimePicker.DATE_PICKER_ID) != null);
        AlertDialog picker = alert();
        ((DatePicker) picker.findViewById(SlideDateTimePicker.DATE_PICKER_ID)).updateDate(
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(SlideDateTimePicker.TIME_PICKER_ID);
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        // Confirms the picker; a warning about a past time then appears as the next alert, which
        // is what the past-time test reads.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** What the stand-in keeps of one kind (usable inside waitFor). */
    private JSONArray kept(String name) {
        try {
            return server.kept(name);
        } catch (JSONException e) {
            // Turning the checked JSONException into an AssertionError lets this run inside
            // waitFor lambdas and still fails the test with the cause.
            throw new AssertionError(e);
        }
    }

    /** The kept schedule with that id, or null. */
    private JSONObject schedule(int id) {
        JSONArray kept = kept("schedules");
        for (int i = 0; i < kept.length(); i++) {
            // optInt gives 0 for an entry without an id, so such an entry can only match id 0;
            // every kept entry must be a JSON object, as the result of optJSONObject is
            // dereferenced.
            if (kept.optJSONObject(i).optInt("id") == id) {
                return kept.optJSONObject(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The view's background must be a plain ColorDrawable; its color is compared with a resource
     * color in the list test.
     */
    private static int tint(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void listShowsEachTabsSchedulesWithPastOnesTinted() throws Exception {
        Command_Schedules list = openList();
        // Schedule 1 is the only one under the first tab, and being 30 minutes past due, its time
        // cell is backed with dim_green.
        assertEquals(1, listView(list).getAdapter().getCount());
        View reader = row(list, 0);
        assertEquals("V-1001", text(reader, R.id.tvVehDet));
        assertEquals("Omar Haddad", text(reader, R.id.tvDriverDet));
        assertEquals("Enable Reader", text(reader, R.id.tvCommandName));
        assertEquals(ContextCompat.getColor(list, R.color.dim_green), tint(reader, R.id.tvEnableDatetime));

        ((TabLayout) list.findViewById(R.id.schedule_tabs)).getTabAt(1).select();
        // After the tab switch the adapter is read again; a count of one shows schedule 1 is not
        // carried over, and the upcoming schedule 2 is backed with light_gray.
        waitFor(() -> listView(list).getAdapter() != null);
        assertEquals(1, listView(list).getAdapter().getCount());
        View immobilizer = row(list, 0);
        assertEquals("V-1002", text(immobilizer, R.id.tvVehDet));
        assertEquals("Disable Immobilizer", text(immobilizer, R.id.tvCommandName));
        assertEquals(ContextCompat.getColor(list, R.color.light_gray), tint(immobilizer, R.id.tvEnableDatetime));
    }

    @Test
    public void sendNowSendsBySmsLogsItAndRecordsItAsSent() throws Exception {
        // Row 0 of the first tab is schedule 1, for V-1001.
        CommandSendSchedule screen = openSchedule(openList(), 0);
        assertEquals("V-1001", text(screen, R.id.tvvehicleid));
        assertEquals("D-101", text(screen, R.id.tvdriverid));

        screen.findViewById(R.id.btSend).performClick();
        // Send first asks for confirmation with the enable-command text; nothing is sent before
        // the positive button.
        assertEquals(screen.getString(R.string.send_enable_command), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Both the sent flag on schedule 1 and the one ticket are written on the server after the
        // send, so the test waits for the two together.
        waitFor(() -> schedule(1).optBoolean("sent") && kept("tickets").length() == 1);
        // The SMS leaves as an ACTION_VIEW intent with an sms: URI and the command text in
        // sms_body, so it is read from the application's started activities.
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+15550100001", sms.getDataString());
        assertEquals("RDR#1#DXB 12345#", sms.getStringExtra("sms_body"));
        JSONObject log = kept("commandLogs").getJSONObject(0);
        assertEquals(38, log.getInt("commandId"));
        // The logged command name is the SMS body followed by " To " and the number.
        assertEquals("RDR#1#DXB 12345# To +15550100001", log.getString("commandName"));
        assertEquals("Enable Reader From Android App", kept("tickets").getJSONObject(0).getString("subject"));
    }

    @Test
    public void modifySavesThePickedTimeAndGoesBack() throws Exception {
        CommandSendSchedule screen = openSchedule(openList(), 0);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        // Rebuilding the calendar from its fields gives tomorrow at 10:30 with zero seconds and
        // milliseconds, so the stored millis can equal what the minute-resolution picker yields.
        when = new GregorianCalendar(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH), 10, 30);
        pick(screen, when);
        // No alert after the pick means the future time raised no warning.
        assertNull(alert());
        // The screen's field puts two spaces between date and time, while the list row checked
        // below uses one.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(when.getTime()),
                text(screen, R.id.etScheduleDateTime));

        screen.findViewById(R.id.btModify).performClick();
        waitFor(() -> alert() != null);
        // This press confirms the modify; the success message is the alert it leads to.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.modify_command_success), alertMessage());
        // The server keeps the new time as milliseconds under "at".
        assertEquals(when.getTimeInMillis(), schedule(1).getLong("at"));
        // OK on the success message leaves the screen for a reloaded list.
        press(DialogInterface.BUTTON_POSITIVE);

        Command_Schedules list = follow(Command_Schedules.class);
        waitFor(() -> listView(list).getAdapter() != null);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when.getTime()),
                text(row(list, 0), R.id.tvEnableDatetime));
    }

    @Test
    public void deleteAsksDeletesAndTheListNoLongerHasIt() throws Exception {
        CommandSendSchedule screen = openSchedule(openList(), 0);
        screen.findViewById(R.id.btDelete).performClick();
        waitFor(() -> alert() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.delete_command_success), alertMessage());
        // The schedule is already gone from the server while the success message is still up.
        assertNull(schedule(1));
        press(DialogInterface.BUTTON_POSITIVE);

        Command_Schedules list = follow(Command_Schedules.class);
        waitFor(() -> !loading());
        // With no schedule left, loading ends without an adapter ever being set.
        assertNull(listView(list).getAdapter());
    }

    /** CommandSendSchedule compared the picked date with itself, so a past time was never warned of. */
    @Test
    public void aPastTimePickedForModifyIsWarnedOf() throws Exception {
        CommandSendSchedule screen = openSchedule(openList(), 0);
        Calendar yesterday = Calendar.getInstance();
        // One day back from now is in the past whatever time of day the test runs.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pick(screen, yesterday);
        assertEquals("'From DateTime' can not be less than Current DateTime.", alertMessage());
    }

    /** A list row without an id was only logged, and the loading dialog stayed up for good. */
    @Test
    public void aRowWithoutAnIdDoesNotLeaveTheListLoading() throws Exception {
        signIn();
        // The reply is replaced by one row that has commandId and vuniqueid but no id.
        server.on("getEnableSchedulerList", call -> new JSONArray()
                .put(new JSONObject().put("commandId", 38).put("vuniqueid", "V-1001")));
        Command_Schedules list = start(Command_Schedules.class,
                new Intent(RuntimeEnvironment.getApplication(), Command_Schedules.class).putExtra("commandid", -1));
        // Loading must end even though that row cannot be listed; no adapter is set for it.
        waitFor(() -> !loading());
        assertNull(listView(list).getAdapter());
    }

    /**
     * Command_Schedules cleared its session check just before testing it, so the status row of an
     * expired session was listed (and OK would then meet a null adapter); the schedule's own
     * actions read -2 as an expired session.
     */
    @Test
    public void aTokenTheServerDidNotIssueGivesTheSessionExpiredMessage() throws Exception {
        CommandSendSchedule screen = openSchedule(openList(), 0);
        // Clearing the server's sessions makes the screen's current token unknown to it.
        server.sessions().clear();
        screen.findViewById(R.id.btDelete).performClick();
        waitFor(() -> alert() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.error_seesionexpired), alertMessage());
        // The refused delete leaves schedule 1 in place.
        assertNotNull(schedule(1));
        press(DialogInterface.BUTTON_POSITIVE);
        // OK on the expired message starts Login.
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());

        // A token the server never issued, saved before a fresh list starts; the expired message
        // is up right after start, with no rows listed.
        new AppPrefs(RuntimeEnvironment.getApplication()).setTokenString("not-issued");
        Command_Schedules list = start(Command_Schedules.class,
                new Intent(RuntimeEnvironment.getApplication(), Command_Schedules.class).putExtra("commandid", -1));
        assertEquals(list.getString(R.string.error_seesionexpired), alertMessage());
        assertNull(listView(list).getAdapter());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
