/*
 * Robolectric tests that drive the command screens end to end against the TrackingServer started
 * by AppTestBase. Each test signs in, starts or follows activities, taps list rows and dialog
 * buttons, then checks SMS composer intents, AppPrefs and the records the server keeps. Helpers at
 * the end find laid-out rows, take started intents off the application's queue and poll the main
 * looper until dialogs, SMS intents or kept records appear. A started intent is consumed once
 * read, so the order of nextStarted, follow and waitForSms calls in a test matters.
 */
package com.dalraro.infofleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalraro.infofleet.Activities.CommandAuditTrail;
import com.dalraro.infofleet.Activities.CommandEnableScheduler;
import com.dalraro.infofleet.Activities.CommandScreen;
import com.dalraro.infofleet.Activities.Command_Schedules;
import com.dalraro.infofleet.Activities.Commands;
import com.dalraro.infofleet.Activities.CommandsDataEntry;
import com.dalraro.infofleet.Activities.Login;
import com.dalraro.infofleet.Activities.MainMenu;
import com.dalraro.infofleet.Activities.SelectVehicle_Driver;
import com.dalraro.infofleet.Activities.Select_Driver_Command;
import com.dalraro.infofleet.storage.ApiConstants;
import com.dalraro.infofleet.storage.AppPrefs;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.github.johnkil.print.PrintDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.TrackingServer;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The command menu, vehicle and driver choice, SMS commands, schedules and audit trail. */
@Config(qualifiers = "w360dp-h900dp")
public class CommandsTest extends AppTestBase {

    /**
     * Expected on both send paths for a device that lacks the command; compared exactly, so a
     * change of wording in the app must be copied here.
     */
    private static final String UNSUPPORTED = "The selected device does not support this command.";

    // ---- jobs ----

    @Test
    public void commandMenuListsEntriesAndRoutesThem() throws Exception {
        // Signs in through the server's Login endpoint so AppPrefs holds the token and base url
        // the screens use.
        signIn();
        MainMenu menu = start(MainMenu.class);
        menu.findViewById(R.id.llCommands).performClick();
        CommandScreen screen = follow(CommandScreen.class);
        ListView list = screen.findViewById(R.id.lvCommandScreen);
        // The list loads asynchronously, so the test polls until all three entries are bound.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Send Command", text(row(list, 0), R.id.tvCommandScreenName));
        assertEquals("COMMANDS", text(screen, R.id.tvHeading));

        // Each tap checks the intent the screen started; nextStarted removes it from the queue, so
        // the next tap's intent is read fresh.
        tap(list, 0);
        assertEquals(SelectVehicle_Driver.class.getName(), nextStarted().getComponent().getClassName());
        // A new CommandScreen is started for each route, and Command_Schedules must receive -1 as
        // its commandid extra.
        tap(menu(), 1);
        Intent schedules = nextStarted();
        assertEquals(Command_Schedules.class.getName(), schedules.getComponent().getClassName());
        assertEquals(-1, schedules.getIntExtra("commandid", 0));
        tap(menu(), 2);
        assertEquals(CommandAuditTrail.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void selectVehicleSearchesTicksAndApplies() throws Exception {
        signIn();
        SelectVehicle_Driver picker = start(SelectVehicle_Driver.class);
        ListView list = picker.findViewById(R.id.lvLiveView);
        // Six vehicles come from the server's data; the wait lasts until all of them are bound.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        assertEquals("Isuzu NPR DXB 67890", text(row(list, 1), R.id.tvVehdetails));

        // The lower-case query finds a row whose detail is capitalised, so the filter ignores
        // letter case here.
        picker.<EditText>findViewById(R.id.etSearch).setText("patrol");
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("V-3002", text(row, R.id.tvVehid));
        // Ticking the box stores the vehicle id, detail text and supplier id in AppPrefs straight
        // away, before Done is pressed.
        row.findViewById(R.id.checkBox1).performClick();
        AppPrefs prefs = prefs();
        assertEquals("6", prefs.getCommandVehicle());
        assertEquals("Nissan Patrol AUH 44556", prefs.getCommandVehicleDetail());
        assertEquals("2", prefs.getSupplierId());
        // The row is looked up again, so the check must survive the rebind.
        assertTrue(row(list, 0).<CheckBox>findViewById(R.id.checkBox1).isChecked());

        // Done opens Commands, which shows seven entries for the chosen vehicle.
        picker.findViewById(R.id.tvDone).performClick();
        Commands commands = follow(Commands.class);
        waitFor(() -> commandCount(commands) == 7);
    }

    @Test
    public void commandsShowTheImmobilizerLabelsOfTheSupplier() throws Exception {
        signIn();
        Commands commands = commandsFor("V-1001");   // supplier 2
        ListView list = commands.findViewById(R.id.lvCommand);
        assertEquals(7, list.getAdapter().getCount());
        View disableImm = row(list, 2);
        assertEquals("Disable Immobilizer", text(disableImm, R.id.tvCommandName));
        // For this supplier the immobilizer rows show a label instead of being live, and row 2 is
        // greyed until that label is tapped.
        assertEquals(commands.getString(R.string.tvAlreadyImmDisabled), text(disableImm, R.id.tvCommandCheck));
        assertEquals(Color.GRAY, disableImm.<TextView>findViewById(R.id.tvCommandName).getCurrentTextColor());
        assertEquals(commands.getString(R.string.tvAlreadyImmEnabled), text(row(list, 4), R.id.tvCommandCheck));
        assertEquals("Audit Trail", text(row(list, 6), R.id.tvCommandName));

        tap(list, 2);   // blocked until its label is tapped
        // A blocked row starts nothing.
        assertNull(nextStarted());
        // Tapping the label turns the row text black and unblocks the row.
        row(list, 2).findViewById(R.id.tvCommandCheck).performClick();
        assertEquals(Color.BLACK, row(list, 2).<TextView>findViewById(R.id.tvCommandName).getCurrentTextColor());
        tap(list, 2);
        Intent next = nextStarted();
        assertEquals(Select_Driver_Command.class.getName(), next.getComponent().getClassName());
        // Row 2 carries command id 37 to the driver picker.
        assertEquals(37, next.getIntExtra("commandid", 0));
    }

    @Test
    public void locateCommandOpensTheSmsComposerAndIsLogged() throws Exception {
        signIn();
        Commands commands = commandsFor("V-1002");
        tap(commands.findViewById(R.id.lvCommand), 0);   // 31 Locate Vehicle
        // Locate asks for confirmation in an alert titled with send_enable_command before it
        // texts.
        assertEquals(commands.getString(R.string.send_enable_command), titleOf(alertAfter(null)));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The SMS composer is an ACTION_VIEW intent whose sms: data holds the SIM number and whose
        // sms_body extra is the command text.
        Intent sms = waitForSms();
        assertEquals("sms:+15550100002", sms.getDataString());
        assertEquals("LOC#DXB 67890#", sms.getStringExtra("sms_body"));
        // The log's commandName is the SMS body followed by " To " and the number, with the
        // signed-in user name.
        JSONObject log = waitForLog(1);
        assertEquals("LOC#DXB 67890# To +15550100002", log.getString("commandName"));
        assertEquals(31, log.getInt("commandId"));
        assertEquals("admin", log.getString("user"));
    }

    @Test
    public void disableReaderGoesThroughTheDriverAndSendsTicketsAndLog() throws Exception {
        signIn();
        Commands commands = commandsFor("V-1001");
        tap(commands.findViewById(R.id.lvCommand), 1);   // 36 Disable Reader
        Select_Driver_Command drivers = follow(Select_Driver_Command.class);
        ListView list = drivers.findViewById(R.id.lvLiveView);
        // Four drivers are listed; the search narrows them to one, so row 0 is the wanted driver.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        drivers.<EditText>findViewById(R.id.etSearch).setText("priya");
        row(list, 0).findViewById(R.id.checkBox1).performClick();
        // The ticked driver's id is stored as CommandDriver at once.
        assertEquals("2", prefs().getCommandDriver());
        drivers.findViewById(R.id.tvDone).performClick();

        CommandEnableScheduler send = follow(CommandEnableScheduler.class);
        // The driver id reaches the send screen as the driverId extra, and its details are shown
        // under the vehicle.
        assertEquals(2, send.getIntent().getIntExtra("driverId", -1));
        assertEquals("V-1001", text(send, R.id.tvvehicleid));
        assertEquals("D-102", text(send, R.id.tvdriverid));
        assertEquals("Priya Nair", text(send, R.id.tvdrivername));
        send.findViewById(R.id.tvDone).performClick();
        // Disable Reader warns with disable_reader_warn and texts only after the positive button
        // is pressed.
        assertEquals(send.getString(R.string.disable_reader_warn), alertMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent sms = waitForSms();
        assertEquals("sms:+15550100001", sms.getDataString());
        assertEquals("RDR#0#DXB 12345#", sms.getStringExtra("sms_body"));
        // One send leaves three traces: the SMS intent, a command log with the driver id, and a
        // support ticket naming the plate.
        assertEquals(2, waitForLog(1).getInt("driverId"));
        JSONObject ticket = waitForKept("tickets");
        assertEquals("Disable Reader From Android App", ticket.getString("subject"));
        assertEquals("+15550100001", ticket.getString("phone"));
        assertTrue(ticket.getString("message").contains("Vehicle: DXB 12345"));
        // Once the command is sent, CommandDriver is emptied so the next command starts with no
        // driver.
        assertEquals("", prefs().getCommandDriver());
    }

    @Test
    public void enableWithSchedulerSavesTheOppositeAndNotifiesWhenDue() throws Exception {
        signIn();
        Commands commands = commandsFor("V-1002");   // supplier 1: nothing blocked
        tap(commands.findViewById(R.id.lvCommand), 3);   // 38 Enable Reader
        CommandEnableScheduler send = follow(CommandEnableScheduler.class);
        // The driver section stays hidden for this command.
        assertEquals(View.GONE, send.findViewById(R.id.rldriver).getVisibility());
        // Ticking the scheduler makes a send also save a schedule for the opposite command.
        send.<CheckBox>findViewById(R.id.cbEnableSchedule).setChecked(true);
        JSONArray schedules = server.kept("schedules");
        // The count is taken before Done, so index before is the schedule this send adds.
        int before = schedules.length();
        send.findViewById(R.id.tvDone).performClick();

        assertEquals("RDR#1#DXB 67890#", waitForSms().getStringExtra("sms_body"));
        waitForMessage(send.getString(R.string.modify_command_success));
        JSONObject schedule = schedules.getJSONObject(before);
        // Enable Reader (38) schedules Disable Reader (36) for the same vehicle, id 2.
        assertEquals(36, schedule.getInt("commandId"));
        assertEquals(2, schedule.getInt("vehicleId"));
        assertEquals("Enable Reader From Android App", waitForKept("tickets").getString("subject"));
        waitForLog(1);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // After the clock moves 59 minutes no notification exists yet; two more minutes bring
        // exactly one, so it falls due after the 59th minute and by the 61st.
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Infofleet", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void auditTrailListsTheLoggedCommands() throws Exception {
        signIn();
        // A log is posted straight to the server so the trail has exactly one row to show.
        post("sendLogForSendingCommands", new JSONObject().put("token", prefs().getTokenString())
                .put("customerId", 11).put("vehicleId", "5").put("commandId", 31)
                .put("commandName", "LOC#AUH 11223# To +15550100005"));
        CommandAuditTrail trail = start(CommandAuditTrail.class);
        ListView list = trail.findViewById(R.id.lvCommand);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("1", text(row, R.id.tvSrNo));
        assertEquals("V-3001", text(row, R.id.tvVehid));
        assertEquals("LOC#AUH 11223# To +15550100005", text(row, R.id.tvAction));
        assertEquals("Toyota Coaster AUH 11223", text(row, R.id.tvVehdetails));
        assertEquals("admin", text(row, R.id.tvUsername));
        // The time column must have the shape yyyy-MM-dd HH:mm:ss; its value depends on when the
        // log was made, so only the shape is checked.
        assertTrue(text(row, R.id.tvDatetime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The trail has no Done button.
        assertEquals(View.GONE, trail.findViewById(R.id.tvDone).getVisibility());
    }

    @Test
    public void dataEntryTogglesAndOpensTheVehiclePicker() {
        // Runs without signIn; Mobilize starts marked.
        CommandsDataEntry entry = start(CommandsDataEntry.class);
        String marked = entry.getString(R.string.mdi_checkbox_marked_circle);
        assertEquals(marked, glyph(entry, R.id.cbMobilize));
        // The two options act as radio buttons: marking one clears the other, as read through each
        // ImageView's icon glyph.
        entry.findViewById(R.id.cbImmobilize).performClick();
        assertEquals(marked, glyph(entry, R.id.cbImmobilize));
        assertEquals(entry.getString(R.string.mdi_checkbox_blank_circle_outline), glyph(entry, R.id.cbMobilize));
        entry.findViewById(R.id.cbMobilize).performClick();
        assertEquals(marked, glyph(entry, R.id.cbMobilize));

        entry.findViewById(R.id.rlVehicles).performClick();
        assertEquals(SelectVehicle_Driver.class.getName(), nextStarted().getComponent().getClassName());
        // Opening the vehicle picker also finishes the entry screen.
        assertTrue(entry.isFinishing());
    }

    // ---- faults ----

    @Test
    public void unsupportedDeviceGetsItsMessageOnBothSendPaths() throws Exception {
        signIn();
        // Both ways to send are tried for one unsupported device: the SMS confirm dialog of
        // command 31, then the send screen of command 39.
        Commands commands = commandsFor("V-2001");
        tap(commands.findViewById(R.id.lvCommand), 0);   // 31
        alertAfter(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passing the confirm dialog makes alertAfter wait for the next alert, the unsupported
        // message.
        AlertDialog message = alertAfter(alert());
        assertEquals(UNSUPPORTED, messageOf(message));
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Row 4's label is tapped first to unblock the row, as with row 2 in the supplier test.
        row(commands.<ListView>findViewById(R.id.lvCommand), 4).findViewById(R.id.tvCommandCheck).performClick();
        tap(commands.findViewById(R.id.lvCommand), 4);   // 39 straight to the send screen
        CommandEnableScheduler send = follow(CommandEnableScheduler.class);
        send.findViewById(R.id.tvDone).performClick();
        assertEquals(UNSUPPORTED, alertMessage());
        // Neither path may open the SMS composer or write a command log.
        assertNoSmsNorLog();
    }

    @Test
    public void invalidSimGetsItsMessage() throws Exception {
        signIn();
        Commands commands = commandsFor("V-2002");
        tap(commands.findViewById(R.id.lvCommand), 0);
        alertAfter(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This vehicle's SIM is refused with error_invalidsim after the confirm.
        assertEquals(commands.getString(R.string.error_invalidsim), messageOf(alertAfter(alert())));
        assertNoSmsNorLog();
    }

    @Test
    public void noChosenVehicleAsksForOne() throws Exception {
        signIn();
        SelectVehicle_Driver picker = start(SelectVehicle_Driver.class);
        ListView vehicles = picker.findViewById(R.id.lvLiveView);
        waitFor(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 6);
        // Done is pressed with no vehicle ticked; Commands still opens, and a command tap asks for
        // a vehicle without starting anything.
        picker.findViewById(R.id.tvDone).performClick();
        Commands commands = follow(Commands.class);
        waitFor(() -> commandCount(commands) == 7);
        tap(commands.findViewById(R.id.lvCommand), 0);
        assertEquals("Please select a vehicle.", alertMessage());
        assertNull(nextStarted());
    }

    @Test
    public void pastScheduleTimeIsRefused() throws Exception {
        signIn();
        Commands commands = commandsFor("V-1002");
        tap(commands.findViewById(R.id.lvCommand), 3);
        CommandEnableScheduler send = follow(CommandEnableScheduler.class);
        // Opens the date time picker dialog; the looper is idled so the dialog is showing before
        // alert() reads it.
        send.findViewById(R.id.llEnableFrom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = alert();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday's date is set on the picker's DatePicker, so the chosen start lies in the
        // past.
        picker.<DatePicker>findViewById(SlideDateTimePicker.DATE_PICKER_ID).updateDate(
                yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal is a new alert, hence alertAfter with the picker as the dialog to skip.
        assertEquals("'From DateTime' can not be less than Current DateTime.", messageOf(alertAfter(picker)));
    }

    @Test
    public void expiredSessionOnThePickerLeadsToLogin() throws Exception {
        signIn();
        // A token the server does not accept makes the picker's first load show the session
        // expired alert; OK then opens Login.
        prefs().setTokenString("expired-token");
        SelectVehicle_Driver picker = start(SelectVehicle_Driver.class);
        assertEquals(picker.getString(R.string.error_seesionexpired), alertMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void groupFilterShowsEveryVehicleOfTheGroup() throws Exception {
        signIn();
        // The ByVehicleSelected flag is written to the app's shared preferences file before the
        // picker starts, and the spinner is expected to list four entries, with All at 0.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiConstants.appName, Context.MODE_PRIVATE)
                .edit().putBoolean("ByVehicleSelected", true).commit();
        SelectVehicle_Driver picker = start(SelectVehicle_Driver.class);
        ListView list = picker.findViewById(R.id.lvLiveView);
        Spinner groups = picker.findViewById(R.id.spGroup);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6 && groups.getCount() == 4);
        groups.setSelection(2);   // Sharjah
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two Sharjah vehicles remain, in list order; All then brings back all six.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("V-2001", text(row(list, 0), R.id.tvVehid));
        assertEquals("V-2002", text(row(list, 1), R.id.tvVehid));
        groups.setSelection(0);   // All
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void aRowThatCannotBeReadHidesTheLoadingDialog() throws Exception {
        signIn();
        // server.on replaces an endpoint's reply; this row lacks the fields a command entry needs,
        // and the test passes once the loading dialog closes anyway.
        server.on("getCommandScreenList", call -> new JSONArray().put(new JSONObject().put("commandName", "Send Command")));
        start(CommandScreen.class);
        waitFor(() -> !loading());
        // The same check for a vehicle row that has only id and uniqueId.
        server.on("getVehicles", call -> new JSONArray().put(new JSONObject().put("id", 1).put("uniqueId", "V-1001")));
        start(SelectVehicle_Driver.class);
        waitFor(() -> !loading());
    }

    @Test
    public void statusReplyIsNotListedAsADriver() throws Exception {
        signIn();
        // A status row in place of a driver list must show error_reqparam and leave the list empty
        // or unset.
        server.on("getDrivers", call -> TrackingServer.statusRow("-2"));
        Select_Driver_Command drivers = start(Select_Driver_Command.class);
        assertEquals(drivers.getString(R.string.error_reqparam), alertMessage());
        ListView list = drivers.findViewById(R.id.lvLiveView);
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
    }

    @Test
    public void nullCommandIsNotTextedAndOkReopensTheSameCommand() throws Exception {
        signIn();
        Commands commands = commandsFor("V-1002");
        tap(commands.findViewById(R.id.lvCommand), 3);   // 38 Enable Reader
        CommandEnableScheduler send = follow(CommandEnableScheduler.class);
        // The reply is replaced after the send screen has opened, so only the send itself sees a
        // null command.
        server.on("getCommandAndSimNo", call -> new JSONObject().put("vehicleId", 2).put("simno", "+15550100002")
                .put("command", JSONObject.NULL).put("customerId", 11).put("plateno", "DXB 67890")
                .put("isModelSupportReader", 1).put("isModelSupportDevic", 1));
        send.findViewById(R.id.tvDone).performClick();
        assertEquals("Error in Generating Command Pattern", alertMessage());
        assertNoSmsNorLog();

        // OK restarts the send screen with the same commandId extra and finishes the current one.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = nextStarted();
        assertEquals(CommandEnableScheduler.class.getName(), again.getComponent().getClassName());
        assertEquals(38, again.getIntExtra("commandId", -1));
        assertTrue(send.isFinishing());
    }

    // ---- helpers ----

    private ListView menu() {
        // Starts a fresh CommandScreen on each call and waits for its three entries.
        ListView list = start(CommandScreen.class).findViewById(R.id.lvCommandScreen);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /** Picks the vehicle on Select Vehicle as a user does and opens its commands. */
    private Commands commandsFor(String uniqueId) {
        SelectVehicle_Driver picker = start(SelectVehicle_Driver.class);
        ListView list = picker.findViewById(R.id.lvLiveView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        // Searching by unique id leaves that vehicle as row 0, which is then ticked.
        picker.<EditText>findViewById(R.id.etSearch).setText(uniqueId);
        row(list, 0).findViewById(R.id.checkBox1).performClick();
        picker.findViewById(R.id.tvDone).performClick();
        Commands commands = follow(Commands.class);
        waitFor(() -> commandCount(commands) == 7);
        return commands;
    }

    private static int commandCount(Commands commands) {
        ListView list = commands.findViewById(R.id.lvCommand);
        // Gives 0 until an adapter is set, so waits can poll this before the load finishes.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The list's row at the position, as laid out on screen. */
    private static View row(ListView list, int position) {
        // Idles the looper first so the list lays out its rows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Child views are indexed from the first visible row: with first visible 2, position 4 is
        // child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is not on screen", row);
        return row;
    }

    private static void tap(ListView list, int position) {
        // Uses the laid-out row view and the adapter's item id, then idles so click handlers run
        // and started intents are queued.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String glyph(Activity activity, int id) {
        // Returns the icon text of the PrintDrawable in the ImageView, the glyph string compared
        // with the mdi string resources.
        return ((PrintDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getIconText().toString();
    }

    private static AppPrefs prefs() {
        return new AppPrefs(RuntimeEnvironment.getApplication());
    }

    private static Intent nextStarted() {
        // Takes the next intent off the application's started queue; each call consumes one and
        // gives null when the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for a shown alert other than the given one. */
    private static AlertDialog alertAfter(AlertDialog previous) {
        waitFor(() -> alert() != null && alert() != previous);
        return alert();
    }

    /** Waits until a dialog with the message has been shown (others may have come up since). */
    private static void waitForMessage(String message) {
        // Dialogs without a message view are skipped before messageOf reads one.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && d.findViewById(android.R.id.message) != null && messageOf((AlertDialog) d).equals(message)));
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String titleOf(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Waits for the SMS composer to be opened and returns its intent. */
    private static Intent waitForSms() {
        Intent[] sms = new Intent[1];
        waitFor(() -> {
            Intent next = nextStarted();
            // Intents that are not ACTION_VIEW, such as activity starts, are consumed and skipped.
            while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
                next = nextStarted();
            }
            sms[0] = next;
            return next != null;
        });
        return sms[0];
    }

    private JSONObject waitForLog(int count) throws Exception {
        // The array is fetched once and then polled, so the wait only ends if it grows as the
        // server keeps logs.
        JSONArray logs = server.kept("commandLogs");
        // Waits for exactly count logs; any more would run out the time limit.
        waitFor(() -> logs.length() == count);
        return logs.getJSONObject(count - 1);
    }

    /** Waits for the first record kept under the name and returns it. */
    private JSONObject waitForKept(String name) throws Exception {
        JSONArray kept = server.kept(name);
        waitFor(() -> kept.length() == 1);
        return kept.getJSONObject(0);
    }

    private void assertNoSmsNorLog() throws Exception {
        // Drains every queued intent, failing on any SMS composer.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
        assertEquals(0, server.kept("commandLogs").length());
    }
}
