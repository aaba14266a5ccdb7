/*
 * Plays a scripted session with the app under Robolectric. It starts a TrackingServer, passes its
 * address to the app through a system property and launches Splash. Each non-blank line of the
 * steps file is then run as one action: typing, tapping, picking, pressing a dialog button, going
 * back and others. Robolectric does not move between activities by itself, so a stack of Screen
 * entries plays that part: after each step, settle ticks the main looper and real time together
 * while follow starts requested activities, destroys finishing ones and passes results down. print
 * then writes the top screen, its map, dialog, new toasts and notifications to standard output and
 * saves a PNG.
 */
package com.dalraro.infofleet.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dalraro.infofleet.Activities.Splash;
import com.github.johnkil.print.PrintDrawable;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the stand-in server, launches the launcher activity,
 * Splash, under Robolectric, plays the steps in the file named by -Dstart.steps one by one, lets
 * the app's threads and replies settle after each, then prints the screen and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * One back-stack entry. The controller drives the activity's lifecycle. requestCode is -1 for
     * a plain start, and otherwise the code its result goes back with. intent is the one it was
     * started with, given back as the request when its result is delivered.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /**
     * Back stack with the top last; only the top receives steps and is printed.
     */
    private final List<Screen> stack = new ArrayList<>();
    private TrackingServer server;
    /**
     * Folder and running number for the PNG files, one file per print, so the names sort in play
     * order.
     */
    private File shots;
    private int shot;
    /**
     * Counts already printed, so print reports only toasts and notifications that are new since
     * the previous step.
     */
    private int toastsSeen;
    private int notificationsSeen;
    /**
     * Lines gathered between prints, such as implicit intents the app fired or another device's
     * sign-in reply; print writes and clears them.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void play() throws Exception {
        String data = System.getProperty("start.data", "");
        // An empty start.data hands null to the server; otherwise the named file is passed to it.
        server = TrackingServer.start(0, data.isEmpty() ? null : new File(data));
        // The address is set before Splash is launched, so it is in place before any activity
        // starts.
        System.setProperty("infofleet.host", server.url());
        shots = new File(System.getProperty("start.shots", "target/screens"));
        shots.mkdirs();
        // Permissions are granted and the fake media provider installed up front, so permission
        // checks pass and photo steps and the picker find a MediaStore.
        grantManifestPermissions();
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        List<String> steps = new ArrayList<>();
        String stepsFile = System.getProperty("start.steps", "");
        // Without start.steps, only the start screen is printed.
        if (!stepsFile.isEmpty()) {
            for (String line : Files.readAllLines(new File(stepsFile).toPath(), StandardCharsets.UTF_8)) {
                // Blank lines are dropped and each step is trimmed, so "  tap btSubmit " runs as
                // "tap btSubmit".
                if (!line.trim().isEmpty()) {
                    steps.add(line.trim());
                }
            }
        }
        System.out.println("== stand-in server at " + server.url());
        launch(new Intent(RuntimeEnvironment.getApplication(), Splash.class), -1);
        settle();
        print("start");
        try {
            for (String step : steps) {
                // Once the last screen has closed, no step has anything to act on, so the run ends
                // and names the first step left.
                if (stack.isEmpty()) {
                    System.out.println("== the app is closed; steps left: " + step + " ...");
                    break;
                }
                try {
                    play(step);
                } catch (RuntimeException e) {
                    System.out.println("!! step failed: " + step + ": " + e);
                    break;
                }
                // Each completed step is followed by settle and print, so each printed screen is
                // the state that step led to.
                settle();
                print(step);
            }
        } finally {
            server.stop();
        }
    }

    /** As a user who allows what the app asks for when it is installed. */
    private void grantManifestPermissions() throws Exception {
        // requestedPermissions is null when the manifest asks for none, hence the check.
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        }
    }

    private void play(String step) throws Exception {
        // Splits into a verb, one argument and the rest, and the rest keeps its inner spaces:
        // "type etSubject Tracker offline" types "Tracker offline" into etSubject.
        String[] words = step.split("\\s+", 3);
        String verb = words[0];
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (verb) {
            case "type": {
                ((EditText) find(arg)).setText(rest);
                break;
            }
            case "tap": {
                find(arg).performClick();
                break;
            }
            case "pick": {
                View view = find(arg);
                // A NumberPicker takes a number and a TabLayout a tab title in any case; any other
                // view must be a Spinner, chosen by item text or by index.
                if (view instanceof NumberPicker) {
                    turn((NumberPicker) view, Integer.parseInt(rest.trim()));
                } else if (view instanceof TabLayout) {
                    TabLayout tabs = (TabLayout) view;
                    for (int i = 0; i < tabs.getTabCount(); i++) {
                        // Every tab whose title matches is selected in turn; with no match nothing
                        // changes.
                        if (String.valueOf(tabs.getTabAt(i).getText()).equalsIgnoreCase(rest.trim())) {
                            tabs.getTabAt(i).select();
                        }
                    }
                } else {
                    Spinner spinner = (Spinner) view;
                    spinner.setSelection(indexOf(spinner, rest));
                }
                break;
            }
            case "row": {
                AdapterView<?> list = (AdapterView<?>) find(arg);
                int position = Integer.parseInt(rest.trim());
                // The position becomes a child index, since a list holds rows only from its first
                // visible position on; a row that is not laid out is built fresh from the adapter.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (row == null) {
                    row = list.getAdapter().getView(position, null, list);
                }
                // A row with its own click listener is clicked directly; otherwise the list's item
                // click listener gets the position and the adapter's id.
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, position, list.getAdapter().getItemId(position));
                }
                break;
            }
            case "button": {
                // Button labels and dates can contain spaces, so these take the whole text after
                // the verb rather than the split words.
                pressButton(step.substring(verb.length()).trim());
                break;
            }
            case "date": {
                setPickedDate(step.substring(verb.length()).trim());
                break;
            }
            case "back": {
                // Back goes to the top dialog when one is showing, as the device's back key would,
                // and otherwise to the top activity.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            }
            case "wait": {
                // The argument is seconds and may have a fraction: "wait 1.5" keeps ticking for
                // 1500 ms of real time.
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                while (System.currentTimeMillis() < until) {
                    tick();
                }
                break;
            }
            case "open": {
                // A bare class name is looked up in the Activities package; a name with a dot is
                // used as given.
                String name = arg.contains(".") ? arg : "com.dalraro.infofleet.Activities." + arg;
                launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), name), -1);
                break;
            }
            case "notification": {
                openLatestNotification();
                break;
            }
            case "elsewhere": {
                // The rest holds the user and the password, separated by whitespace.
                signInElsewhere(arg, rest.split("\\s+"));
                break;
            }
            case "expire": {
                // Clearing the server's sessions makes the app's current token unknown to it.
                server.sessions().clear();
                break;
            }
            case "photo": {
                savePhoto(arg);
                break;
            }
            case "marker": {
                GoogleMap map = map(top());
                // The argument indexes the markers of the top screen's map; a screen without a map
                // fails the step.
                map.click(map.getMarkers().get(Integer.parseInt(arg)));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /** The map the screen's map fragment hands over, or null for a screen with none. */
    private static GoogleMap map(Activity activity) {
        // The map fragment is found by the id name map, which resolves to 0 when the app has no
        // such id.
        int id = activity.getResources().getIdentifier("map", "id", activity.getPackageName());
        if (!(activity instanceof FragmentActivity) || id == 0) {
            return null;
        }
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(id);
        if (!(fragment instanceof SupportMapFragment)) {
            return null;
        }
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment).getMapAsync(m -> map[0] = m);
        // getMapAsync hands the map to a callback; idling the main looper lets it run, and the
        // one-slot array carries the map out of the lambda. If it has not run, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The view with that id name (id#n for the n-th, from 0) in the top dialog, else the screen. */
    private View find(String name) {
        // "etEmail#1" selects the second shown etEmail, counting from 0 in tree order; a name
        // without # takes the first.
        int nth = 0;
        if (name.contains("#")) {
            nth = Integer.parseInt(name.substring(name.indexOf('#') + 1));
            name = name.substring(0, name.indexOf('#'));
        }
        Activity activity = top();
        // App ids are tried first and framework ids second, so names such as android's button1
        // work too.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        List<View> found = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) {
            // A dialog is modal: only its own views can be reached.
            collect(dialog.getWindow().getDecorView(), id, found);
        } else {
            collect(activity.getWindow().getDecorView(), id, found);
        }
        // Only shown views are collected, so the count covers shown views only.
        if (found.size() <= nth) {
            throw new IllegalArgumentException("no view " + name + "#" + nth + " on screen");
        }
        return found.get(nth);
    }

    /**
     * Collects shown views with the id in tree order. Hidden views are still walked, but nothing
     * under them passes isShown. For an AdapterView only its current children, the laid-out rows,
     * are visited.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                collect(list.getChildAt(i), id, found);
            }
        }
    }

    /** Turns the number picker to the value, its listener told as when a user scrolls it. */
    private static void turn(NumberPicker picker, int value) throws Exception {
        // setValue does not call the value-change listener, so the private notifyChange is called
        // by reflection. It gets the old value and the value the picker actually took, which can
        // differ from the one asked for when that lies outside the range.
        int previous = picker.getValue();
        picker.setValue(value);
        Method notify = NumberPicker.class.getDeclaredMethod("notifyChange", int.class, int.class);
        notify.setAccessible(true);
        notify.invoke(picker, previous, picker.getValue());
    }

    /**
     * Matches items by their string form, ignoring case; when none match, the text must be a
     * number and is used as the position, else NumberFormatException fails the step.
     */
    private static int indexOf(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equalsIgnoreCase(item.trim())) {
                return i;
            }
        }
        return Integer.parseInt(item.trim());
    }

    /**
     * Clicks the first shown button of the top dialog whose trimmed label equals the given one,
     * ignoring case, so "button ok" presses an "OK" button. Buttons on the screen itself are
     * reached with tap by id instead.
     */
    private void pressButton(String label) {
        Dialog dialog = topDialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog on screen");
        }
        List<Button> buttons = new ArrayList<>();
        buttons(dialog.getWindow().getDecorView(), buttons);
        for (Button b : buttons) {
            if (b.isShown() && b.getText().toString().trim().equalsIgnoreCase(label)) {
                b.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label + " in the dialog");
    }

    /**
     * Gathers buttons in tree order, CheckBox and other Button subclasses included.
     */
    private static void buttons(View view, List<Button> out) {
        if (view instanceof Button) {
            out.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Sets the date and time pickers of the open picker dialog, then presses its OK. */
    private void setPickedDate(String when) throws Exception {
        // The text must be yyyy-MM-dd HH:mm, read in the default time zone. Its fields go into
        // every date and time picker in the dialog, and the dialog then needs a button labelled
        // OK.
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(when));
        Dialog dialog = topDialog();
        if (dialog == null) {
            throw new IllegalStateException("no picker open");
        }
        List<View> all = new ArrayList<>();
        views(dialog.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof DatePicker) {
                ((DatePicker) v).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            } else if (v instanceof TimePicker) {
                ((TimePicker) v).setHour(c.get(Calendar.HOUR_OF_DAY));
                ((TimePicker) v).setMinute(c.get(Calendar.MINUTE));
            }
        }
        pressButton("ok");
    }

    /**
     * Flattens the tree, each parent before its children.
     */
    private static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Another device signs in to the stand-in with the account, user and password. */
    private void signInElsewhere(String accountNo, String[] userAndPassword) throws Exception {
        // Enabling output makes this an HTTP POST of the JSON login with invalidateSession set to
        // 1; the reply body is kept as an event and printed after the step.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/Login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("accountNo", accountNo).put("userName", userAndPassword[0])
                    .put("password", userAndPassword[1]).put("invalidateSession", 1).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        events.add("-> another device signs in: " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Saves a picture on the device, as a camera app would: a MediaStore row and its JPEG file. */
    private static void savePhoto(String name) throws Exception {
        // The provider assigns the file path through DATA, and a 64x48 blue JPEG is written there,
        // so the picker lists it and it decodes.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor row = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            file = new File(row.getString(0));
        }
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 136, 229));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void openLatestNotification() throws Exception {
        // The newest notification's content intent is opened; of the intents it holds, the last is
        // the activity shown, and it is launched as a plain start on top of the stack.
        List<Notification> all = notifications();
        if (all.isEmpty()) {
            throw new IllegalStateException("no notification");
        }
        PendingIntent pending = all.get(all.size() - 1).contentIntent;
        Intent[] intents = shadowOf(pending).getSavedIntents();
        launch(intents[intents.length - 1], -1);
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Requires a non-empty stack.
     */
    private Activity top() {
        return stack.get(stack.size() - 1).activity();
    }

    /** The newest dialog showing over the top screen, or null. */
    private Dialog topDialog() {
        // Dialogs are checked newest first. Each one's context is unwrapped through
        // ContextWrappers, such as a theme wrapper, down to its Activity. Only a showing dialog
        // owned by the top screen counts, so dialogs left on screens below are ignored.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private void launch(Intent intent, int requestCode) {
        // The current top is paused and stopped before the new one is set up, as when one activity
        // covers another; a finishing top is left for follow to destroy.
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        Class<? extends Activity> type;
        try {
            // The intent must name its component class.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup() takes the new activity through create, start and resume until it is visible.
        stack.add(new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode, intent));
    }

    private static void tick() {
        // Advances the main looper's clock by 50 ms, then sleeps 50 ms of real time, so background
        // threads and server replies get time while the app's clock keeps pace.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the app's looper (its clock keeping pace) until its requests are answered and quiet
     * for a while, starting the activities it asks for and closing those that finish.
     */
    private void settle() {
        // Gives up after 15 seconds in any case. Quiet means follow changed no screen and the
        // server is not busy, and 1.2 seconds of quiet ends the loop.
        long end = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            tick();
            boolean changed = follow();
            if (changed || server.busy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1200) {
                break;
            }
        }
        // One last idle runs whatever is already due before the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Drains every activity the top has asked to start. The application's own queue of started
        // activities is popped alongside, so the two stay in step.
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An implicit intent, such as the sms: view the schedule screen fires, names no
            // activity to build, so it is only recorded as an event.
            if (started.intent.getComponent() == null) {
                events.add("-> the app opens " + describe(started.intent));
                continue;
            }
            launch(started.intent, started.requestCode);
            changed = true;
        }
        // Finishing screens are removed from the top down, so the indexes still to visit stay
        // valid; each one is paused, stopped and destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            ShadowActivity finished = shadowOf(screen.activity());
            screen.controller.pause().stop().destroy();
            stack.remove(i);
            changed = true;
            // Only when the removed screen was on top does the new top come back. It receives the
            // result if the removed one was started for one (requestCode 0 or more), then restarts
            // and resumes; the picker finishing over Support hands its result to Support this way.
            if (wasTop && !stack.isEmpty()) {
                Screen now = stack.get(stack.size() - 1);
                if (screen.requestCode >= 0) {
                    shadowOf(now.activity()).receiveResult(screen.intent, finished.getResultCode(), finished.getResultIntent());
                }
                now.controller.restart().resume();
            }
        }
        return changed;
    }

    private static String describe(Intent intent) {
        // Action, then data, then each extra as key=value, with an Intent extra described in
        // parentheses in the same way, such as "android.intent.action.VIEW sms:+15550100001,
        // sms_body=...".
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                s.append(", ").append(key).append('=')
                        .append(value instanceof Intent ? "(" + describe((Intent) value) + ")" : value);
            }
        }
        return s.toString();
    }

    private void print(String step) throws Exception {
        System.out.println();
        System.out.println("== after: " + step);
        for (String event : events) {
            System.out.println(event);
        }
        events.clear();
        if (stack.isEmpty()) {
            System.out.println("(the app is closed)");
            return;
        }
        Activity activity = top();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        texts(activity, activity.getWindow().getDecorView(), "  ");
        GoogleMap map = map(activity);
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            System.out.println("map: camera at " + camera.target + " zoom " + camera.zoom + ", " + map.getMarkers().size() + " markers");
            for (Marker m : map.getMarkers()) {
                System.out.println("  marker " + m.getPosition()
                        + (m.getIcon() != null ? " " + idName(activity, m.getIcon().resourceId) : "")
                        + (m.getTitle() != null ? " " + m.getTitle() : "")
                        + (m.getSnippet() != null ? " " + m.getSnippet() : ""));
            }
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            System.out.println("dialog:");
            texts(activity, dialog.getWindow().getDecorView(), "  ");
        }
        // Only the latest toast's text is shown, even when several came since the previous step.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = ShadowToast.shownToastCount();
        List<Notification> all = notifications();
        // Notifications come back in posting order, so entries from notificationsSeen on are the
        // new ones.
        for (int i = notificationsSeen; i < all.size(); i++) {
            Notification n = all.get(i);
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notificationsSeen = all.size();
        save(activity, dialog);
    }

    private static void texts(Activity activity, View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        // Only ids with a nonzero top byte, the resource ids, get a name; ids made by
        // View.generateViewId sit below that and have no entry name.
        String name = view.getId() > 0 && view.getId() >>> 24 != 0 ? idName(activity, view.getId()) : null;
        // A bitmap prints its pixel size; an icon-font drawable prints its mdi_ string name and
        // default color in hex without alpha, so 0xFF1E88E5 prints #1E88E5.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable && name != null) {
            Bitmap picture = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            System.out.println(indent + name + ": [picture " + picture.getWidth() + "x" + picture.getHeight() + "]");
            return;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof PrintDrawable && name != null) {
            PrintDrawable icon = (PrintDrawable) ((ImageView) view).getDrawable();
            System.out.println(indent + name + ": icon " + iconName(activity, icon.getIconText())
                    + String.format(" #%06X", icon.getIconColor().getDefaultColor() & 0xFFFFFF));
            return;
        }
        // Tabs print on one line with the selected one bracketed, as " A [B] C". TabLayout,
        // Spinner and ListView come before the ViewGroup branch, which would otherwise walk their
        // children.
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                all.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                        .append(i == tabs.getSelectedTabPosition() ? "]" : "");
            }
            System.out.println(indent + name + ":" + all);
            return;
        }
        if (view instanceof Spinner) {
            System.out.println(indent + name + ": [" + ((Spinner) view).getSelectedItem() + "] of " + ((Spinner) view).getCount());
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println(indent + name + ": " + list.getCount() + " rows");
            // getCount includes header and footer rows, so they are left out and positions start
            // after the headers; a row that is not laid out is built from the adapter.
            for (int i = 0; i < list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
                int position = i + list.getHeaderViewsCount();
                View shown = list.getChildAt(position - list.getFirstVisiblePosition());
                StringBuilder row = new StringBuilder();
                rowText(shown != null ? shown : list.getAdapter().getView(position, null, list), row);
                System.out.println(indent + "  [" + position + "]" + row);
            }
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String mark = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            // Empty TextViews are left out, but an EditText always prints so an empty field shows,
            // and a CheckBox prints its mark; views without a name get "- ".
            if (text.length() > 0 || view instanceof EditText || !mark.isEmpty()) {
                System.out.println(indent + (name != null ? name + ": " : "- ") + mark + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(activity, group.getChildAt(i), indent);
            }
        }
    }

    private static void rowText(View view, StringBuilder out) {
        // getVisibility is checked instead of isShown, since a row built by the adapter is not
        // attached and isShown would leave it all out. Texts join as " | a | b", and checkboxes
        // add " [x]" or " [ ]".
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view instanceof CheckBox) {
                out.append(" ").append(((CheckBox) view).isChecked() ? "[x]" : "[ ]");
            } else if (text.length() > 0) {
                out.append(" | ").append(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rowText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The mdi_ string whose glyph the icon draws. */
    private static String iconName(Activity activity, CharSequence glyph) {
        // Walks every R.string field by reflection and returns the first mdi_ name whose string
        // equals the glyph; with none, the glyph itself is printed.
        for (java.lang.reflect.Field field : com.dalraro.infofleet.R.string.class.getFields()) {
            try {
                if (field.getName().startsWith("mdi_") && activity.getString(field.getInt(null)).contentEquals(glyph)) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.valueOf(glyph);
    }

    private static String idName(Activity activity, int id) {
        try {
            // getResourceEntryName throws for an id with no resource entry; such an id prints as
            // "#" followed by the number.
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "#" + id;
        }
    }

    /** Draws the screen, and the dialog over it, into a PNG. */
    private void save(Activity activity, Dialog dialog) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Before layout the decor has no size, so 480x800 is used.
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // Black at alpha 0x66, about 40 percent, dims the screen behind the dialog. The
            // dialog's decor is drawn centred and never at a negative offset: 400 wide on 480
            // starts at x 40.
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate(Math.max(0, (w - d.getWidth()) / 2f), Math.max(0, (h - d.getHeight()) / 2f));
            d.draw(canvas);
            canvas.restore();
        }
        // Names carry the running number and the screen's class, as "03-Support.png".
        File file = new File(shots, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file.getPath());
    }
}
