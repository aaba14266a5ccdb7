/*
 * Robolectric tests of the order reports flow: the list of report types, the order form with its
 * checks and date pickers, the vehicle and driver pickers, and what happens when the session has
 * ended. The helpers lay out each ListView tall enough that every row exists as a child view, tick
 * rows by their check boxes, type into fields, and set the SlideDateTimePicker dialog. After a
 * picker finishes, done hands its result back to the form, because here the test, not the
 * framework, moves that result between the two activities. A submitted order is checked through
 * what the scripted server kept under "reportOrders" and "processedReports".
 */
package com.dalraro.infofleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalraro.infofleet.Activities.Login;
import com.dalraro.infofleet.Activities.MainMenu;
import com.dalraro.infofleet.Activities.OrderReport;
import com.dalraro.infofleet.Activities.Report;
import com.dalraro.infofleet.Activities.SelectVehicleDriver_Report;
import com.dalraro.infofleet.Activities.Select_driver_report;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends AppTestBase {

    /** MainMenu's Order Reports tile, with the report types listed (the header is row 0). */
    private OrderReport openOrderReports() throws Exception {
        signIn();
        MainMenu menu = start(MainMenu.class);
        menu.findViewById(R.id.llOrderReports).performClick();
        OrderReport list = follow(OrderReport.class);
        // Five rows are the header plus four report types; the list fills only after the reply
        // arrives, hence the poll.
        waitFor(() -> rows(list, R.id.lvReports) == 5);
        return list;
    }

    /** The order form of the report in the given row (1 = the first report type). */
    private Report openForm(int row) throws Exception {
        OrderReport list = openOrderReports();
        row(list, R.id.lvReports, row).performClick();
        return follow(Report.class);
    }

    private static int rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        // A list with no adapter yet counts as zero rows, so waitFor can poll before the reply
        // lands.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The shown view of a list row, after a layout that shows every row. */
    private static android.view.View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // Measuring with 0, 0 (unspecified) and laying out at 1000 by 10000 leaves room for every
        // row; the child index is the position minus the first visible one, so position 4 with 0
        // first visible is child 4.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(Activity screen, int position, int id) {
        // Reads from lvLiveView, the list that both pickers use.
        return ((TextView) row(screen, R.id.lvLiveView, position).findViewById(id)).getText().toString();
    }

    private static void tick(Activity picker, int position) {
        // Clicks the row's own check box rather than the row, then idles so the tick's listener
        // has run.
        row(picker, R.id.lvLiveView, position).findViewById(R.id.checkBox1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
        // Idling after setText lets any listener on the text, such as the search filter, run
        // before rows are counted.
        ShadowLooper.idleMainLooper();
    }

    /** Taps DONE on a picker and hands its result back to the form, as the platform does. */
    private static void done(Report form, Activity picker) {
        picker.findViewById(R.id.tvDone).performClick();
        // The picker must have finished itself; its start intent, result code and result intent
        // are then delivered to the form.
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /** Opens a date picker of the form (rlstdate: From, rlendate: To), sets it days back at h:m, OK. */
    private static void pickDate(Report form, int layoutId, int daysBack, int hour, int minute) {
        form.findViewById(layoutId).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = alert();
        Calendar day = Calendar.getInstance();
        // Moves today back by daysBack days, so 3 gives the date three days ago; the hour and
        // minute are set separately on the time picker.
        day.add(Calendar.DATE, -daysBack);
        ((DatePicker) picker.findViewById(SlideDateTimePicker.DATE_PICKER_ID))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(SlideDateTimePicker.TIME_PICKER_ID);
        time.setHour(hour);
        time.setMinute(minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps DONE on the form and returns the messages of the alerts it showed, in order. */
    private static List<String> submit(Report form) {
        // Only dialogs shown after this count are read. Each alert still showing has its message
        // recorded and is then dismissed, so a chain of alerts comes back in the order shown.
        int before = ShadowDialog.getShownDialogs().size();
        form.findViewById(R.id.tvDone).performClick();
        ShadowLooper.idleMainLooper();
        List<String> messages = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog d : shown.subList(before, shown.size())) {
            if (d instanceof AlertDialog && d.isShowing()) {
                messages.add(((TextView) d.findViewById(android.R.id.message)).getText().toString());
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        return messages;
    }

    /** Opens the vehicle picker from the form, searches "toyota" and ticks both matches. */
    private void pickToyotas(Report form) {
        form.findViewById(R.id.tvVehicle).performClick();
        SelectVehicleDriver_Report picker = follow(SelectVehicleDriver_Report.class);
        // All six vehicles load first; "toyota" then leaves the two matches in rows 0 and 1.
        waitFor(() -> rows(picker, R.id.lvLiveView) == 6);
        type(picker, R.id.etSearch, "toyota");
        tick(picker, 0);
        tick(picker, 1);
        done(form, picker);
    }

    @Test
    public void orderReportsListsTheReportTypesAndARowOpensItsForm() throws Exception {
        OrderReport list = openOrderReports();
        // Row 0 is the header and rows 1 to 4 are the report types, so the row position is the
        // report id: row 2 opens reportId "2".
        assertEquals("ORDER REPORTS", ((TextView) row(list, R.id.lvReports, 0).findViewById(R.id.tvHeading)).getText());
        assertEquals("Trip Report", ((TextView) row(list, R.id.lvReports, 1).findViewById(R.id.tvReportName)).getText());
        assertEquals("Driver Behaviour Report", ((TextView) row(list, R.id.lvReports, 4).findViewById(R.id.tvReportName)).getText());

        row(list, R.id.lvReports, 2).performClick();
        assertTrue(list.isFinishing());
        Report form = follow(Report.class);
        assertEquals("2", form.getIntent().getStringExtra("reportId"));
        assertEquals("Stoppage Report", text(form, R.id.tvHeading));
        // The form prefills the subject as "Subject: " followed by the report name, and starts in
        // vehicle mode.
        assertEquals("Subject: Stoppage Report", text(form, R.id.etSubject));
        assertEquals("Vehicle", text(form, R.id.tvVehicle));
    }

    @Test
    public void vehiclePickerFiltersByGroupAndSearchAndTicksSeveral() throws Exception {
        Report form = openForm(1);
        form.findViewById(R.id.tvVehicle).performClick();
        SelectVehicleDriver_Report picker = follow(SelectVehicleDriver_Report.class);
        assertEquals("SELECT VEHICLE", text(picker, R.id.tvHeading));
        Spinner groups = picker.findViewById(R.id.spGroup);
        // The group spinner holds four entries with "All" first; all six vehicles show under
        // "All".
        waitFor(() -> groups.getCount() == 4 && rows(picker, R.id.lvLiveView) == 6);
        assertEquals("All", groups.getItemAtPosition(0));

        // Group 2 narrows the list to its two vehicles.
        groups.setSelection(2);
        waitFor(() -> rows(picker, R.id.lvLiveView) == 2);
        assertEquals("V-2001", rowText(picker, 0, R.id.tvVehid));
        assertEquals("Ford Transit SHJ 13579", rowText(picker, 1, R.id.tvVehdetails));

        groups.setSelection(0);
        waitFor(() -> rows(picker, R.id.lvLiveView) == 6);
        type(picker, R.id.etSearch, "toyota");
        assertEquals(2, rows(picker, R.id.lvLiveView));
        assertEquals("V-1001", rowText(picker, 0, R.id.tvVehid));
        assertEquals("V-3001", rowText(picker, 1, R.id.tvVehid));
        tick(picker, 0);
        tick(picker, 1);

        done(form, picker);
        // The form shows how many ids came back from the picker.
        assertEquals("2 Vehicles are selected", text(form, R.id.tvVehicle));
    }

    @Test
    public void driverPickerSearchesAndTicksSeveral() throws Exception {
        Report form = openForm(4);
        // Ticking cbDriver switches the form to drivers, so the same tvVehicle field now opens the
        // driver picker.
        form.findViewById(R.id.cbDriver).performClick();
        assertEquals("Driver", text(form, R.id.tvVehicle));
        form.findViewById(R.id.tvVehicle).performClick();
        Select_driver_report picker = follow(Select_driver_report.class);
        assertEquals("SELECT DRIVER", text(picker, R.id.tvHeading));
        waitFor(() -> rows(picker, R.id.lvLiveView) == 4);

        // "ar" matches two of the four drivers.
        type(picker, R.id.etSearch, "ar");
        assertEquals(2, rows(picker, R.id.lvLiveView));
        assertEquals("D-101", rowText(picker, 0, R.id.tvVehid));
        assertEquals("Karim Saleh", rowText(picker, 1, R.id.tvVehdetails));
        tick(picker, 0);
        tick(picker, 1);

        done(form, picker);
        assertEquals("2 Drivers are selected", text(form, R.id.tvVehicle));
    }

    @Test
    public void aValidOrderIsKeptAndTheSuccessMessageShows() throws Exception {
        Report form = openForm(1);
        pickToyotas(form);
        // Semicolons, commas and spaces all separate addresses; entries 1 and 2 of contactList
        // show that all three were parsed, in order.
        type(form, R.id.etTo, "ops@northwind.example; fleet@northwind.example , boss@northwind.example");
        type(form, R.id.etBody, "Weekly trips.");
        // From is three days back at 08:30 and To is now, inside the 7-day limit.
        pickDate(form, R.id.rlstdate, 3, 8, 30);
        Calendar now = Calendar.getInstance();
        pickDate(form, R.id.rlendate, 0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // The PDF choice is sent as exportTypeId 1.
        form.findViewById(R.id.rlPdf).performClick();

        form.findViewById(R.id.tvDone).performClick();
        assertEquals(form.getString(R.string.oredersuccess), alertMessage());
        JSONObject order = server.kept("reportOrders").getJSONObject(0);
        assertEquals(1, order.getInt("reportId"));
        assertEquals(1, order.getInt("searchType"));
        // "1,5" are the ids returned for the two ticked Toyota rows, joined by a comma.
        assertEquals("1,5", order.getString("vehicleIds"));
        assertEquals(1, order.getInt("exportTypeId"));
        assertEquals("Subject: Trip Report", order.getString("emailSub"));
        assertEquals("Weekly trips.", order.getString("emailBody"));
        assertEquals("fleet@northwind.example", order.getJSONArray("contactList").getJSONObject(1).getString("email"));
        assertEquals("boss@northwind.example", order.getJSONArray("contactList").getJSONObject(2).getString("email"));
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -3);
        // %tF gives the date as yyyy-MM-dd; the form sends two spaces before a time that has
        // seconds.
        assertEquals(String.format("%tF  08:30:00", from), order.getString("fromDate"));
        JSONArray processed = server.kept("processedReports");
        // The processed report is kept later than the order, so it is polled.
        waitFor(() -> processed.length() == 1);
        assertEquals("1,5", processed.getJSONObject(0).getString("vehicleIds"));
    }

    @Test
    public void theChecksGiveTheirMessages() throws Exception {
        Report form = openForm(1);
        // Each submit fixes only the field named by the previous alert, which pins the order of
        // the checks: email, dates, subject, address format, then selection.
        assertEquals("[Please enter an email]", submit(form).toString());
        type(form, R.id.etTo, "ops@northwind.example");
        assertEquals("[Please Select Start and End Date]", submit(form).toString());

        pickDate(form, R.id.rlstdate, 2, 9, 0);
        pickDate(form, R.id.rlendate, 1, 9, 0);
        type(form, R.id.etSubject, "");
        assertEquals("[Please enter subject]", submit(form).toString());
        type(form, R.id.etSubject, "Trips");
        type(form, R.id.etTo, "ops@northwind.example,not-an-address");
        assertEquals("[Please enter valid email Id]", submit(form).toString());
        type(form, R.id.etTo, "ops@northwind.example");
        assertEquals("[Please select at least one vehicle.]", submit(form).toString());
        form.findViewById(R.id.cbDriver).performClick();
        assertEquals("[Please select at least one driver.]", submit(form).toString());

        form.findViewById(R.id.cbVehicle).performClick();
        pickToyotas(form);
        pickDate(form, R.id.rlstdate, 1, 9, 0);
        // Start and end are both one day back at 9:00, which trips the equal check.
        assertEquals("['From DateTime' can not be equal to 'To DateTime'.]", submit(form).toString());
        pickDate(form, R.id.rlstdate, 1, 10, 0);
        // 10:00 against an end of 9:00 the same day trips the greater-than check.
        assertEquals("['From DateTime' can not be greater than 'To DateTime'.]", submit(form).toString());
        pickDate(form, R.id.rlstdate, 9, 9, 0);
        // Nine days back to one day back is eight days, one more than the 7-day limit.
        assertEquals("[Maximum allowed time for report is 7 days.]", submit(form).toString());
        // No failed check sends an order.
        assertEquals(0, server.kept("reportOrders").length());
    }

    /** Opens the form's picker and waits for its rows. */
    private <T extends Activity> T openPicker(Report form, Class<T> type, int count) {
        form.findViewById(R.id.tvVehicle).performClick();
        T picker = follow(type);
        // Six rows for vehicles and four for drivers, so the count depends on which picker opens.
        waitFor(() -> rows(picker, R.id.lvLiveView) == count);
        return picker;
    }

    /** Ticks the first row, then searches and ticks the first match. */
    private static void tickAcrossSearch(Activity picker, String query) {
        // The first tick lands on the unfiltered list and the second on the first search match, so
        // a tick must survive the search.
        tick(picker, 0);
        type(picker, R.id.etSearch, query);
        tick(picker, 0);
    }

    @Test
    public void ticksBeforeASearchAreKeptAndCountedInBothPickers() throws Exception {
        Report form = openForm(1);
        SelectVehicleDriver_Report vehicles = openPicker(form, SelectVehicleDriver_Report.class, 6);
        tickAcrossSearch(vehicles, "ford");
        done(form, vehicles);
        // "1,4" holds both the tick made before the search and the Ford match.
        assertEquals("1,4", shadowOf(vehicles).getResultIntent().getStringExtra("vehid"));
        assertEquals("2 Vehicles are selected", text(form, R.id.tvVehicle));

        form.findViewById(R.id.cbDriver).performClick();
        Select_driver_report drivers = openPicker(form, Select_driver_report.class, 4);
        tickAcrossSearch(drivers, "karim");
        type(drivers, R.id.etSearch, "");
        // Clearing the search shows the first tick still checked.
        assertTrue(((CheckBox) row(drivers, R.id.lvLiveView, 0).findViewById(R.id.checkBox1)).isChecked());
        tick(drivers, 0); // the first tick shows again, and this takes it back
        done(form, drivers);
        // After the first tick is undone, only the karim match is left, with id "3".
        assertEquals("3", shadowOf(drivers).getResultIntent().getStringExtra("vehid"));
        assertEquals("1 Drivers are selected", text(form, R.id.tvVehicle));
    }

    @Test
    public void anEndedSessionListsNoStatusRowInThePickers() throws Exception {
        signIn();
        // Clearing the server's sessions ends the session while prefs still hold the token.
        server.sessions().clear();
        SelectVehicleDriver_Report vehicles = start(SelectVehicleDriver_Report.class);
        // The groups and vehicles replies each show a session-expired alert, so two are open and
        // the list stays empty.
        waitFor(() -> alerts() == 2);
        assertEquals(vehicles.getString(R.string.error_seesionexpired), alertMessage());
        assertEquals(0, rows(vehicles, R.id.lvLiveView));
        Select_driver_report drivers = start(Select_driver_report.class);
        // The driver picker adds a third alert and also lists nothing.
        waitFor(() -> alerts() == 3);
        assertEquals(0, rows(drivers, R.id.lvLiveView));
    }

    /** How many alerts (not progress dialogs) are showing: the groups' and vehicles' replies each give one. */
    private static long alerts() {
        // ProgressDialog extends AlertDialog, so it is excluded by name to count only real alerts.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && !(d instanceof android.app.ProgressDialog) && d.isShowing()).count();
    }

    @Test
    public void anEndedSessionShowsSessionExpiredAndOkOpensLogin() throws Exception {
        signIn();
        server.sessions().clear();
        OrderReport list = start(OrderReport.class);
        // The report list meets the ended session at once; OK on its alert starts Login.
        assertEquals(list.getString(R.string.error_seesionexpired), alertMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
