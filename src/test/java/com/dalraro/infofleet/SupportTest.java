/*
 * Drives the Support screen and the Contact_us screen under Robolectric. Support is reached from
 * the main menu after signing in, and Contact_us from Login. Each test fills the form, may attach
 * a picture through the album picker, submits, and reads back the ticket the server kept. Pictures
 * are first put on the device as a MediaStore row and its JPEG file, so the picker has something
 * to list. The picker's result is handed back to Support by hand, as Robolectric does not pass
 * results between activities. The tests cover a full ticket with an attachment, a picture that
 * does not decode, a server that throws, an empty form and a ticket the server refuses.
 */
package com.dalraro.infofleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalraro.infofleet.Activities.Contact_us;
import com.dalraro.infofleet.Activities.Login;
import com.dalraro.infofleet.Activities.MainMenu;
import com.dalraro.infofleet.Activities.Support;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportTest extends AppTestBase {

    /** Puts a JPEG on the device as an app saving a photo would: a MediaStore row and its file. */
    private File addDeviceImage(String name) throws Exception {
        // The fake provider is registered for the MediaStore authority before the insert, so the
        // row and its DATA path both come from it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file;
        // The provider assigns the file path, read back from the DATA column; an empty cursor
        // would make new File(null) throw.
        try (Cursor row = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            file = new File(row.moveToFirst() ? row.getString(0) : null);
        }
        // The folders of the assigned path may not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // An 8x8 red JPEG at quality 90 is enough for the picker to list and for decoding to
            // yield a drawable.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private Support openSupport() throws Exception {
        signIn();
        MainMenu menu = start(MainMenu.class);
        menu.findViewById(R.id.llSupport).performClick();
        return follow(Support.class);
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static void fill(Activity screen, String email, String subject, String remarks) {
        type(screen, R.id.etEmail, email);
        type(screen, R.id.etSubject, subject);
        type(screen, R.id.etRemarks, remarks);
    }

    /**
     * Depth-first search that returns the first view of the type. When text is given, the view is
     * cast to Button, so a text filter only works for Button types.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps Attach, picks the first listed image in the picker, DONE, and hands its result back. */
    private void attachFirstImage(Support screen) {
        screen.findViewById(R.id.btAttach).performClick();
        AlbumSelectActivity picker = follow(AlbumSelectActivity.class);
        // Support asks the picker for a single image.
        assertEquals(1, picker.getIntent().getIntExtra("limit", 0));
        View root = picker.findViewById(android.R.id.content);
        // A click with a null view at position 0 chooses the first entry the picker lists.
        find(root, ListView.class, null).performItemClick(null, 0, 0);
        find(root, Button.class, "DONE").performClick();
        // DONE must finish the picker, or no result is set.
        assertTrue(picker.isFinishing());
        ShadowActivity picked = shadowOf(picker);
        // The picker's result code and data go to Support by hand, with the picker's own intent as
        // the request.
        shadowOf(screen).receiveResult(picker.getIntent(), picked.getResultCode(), picked.getResultIntent());
    }

    private static void submit(Activity screen) {
        screen.findViewById(R.id.btSubmit).performClick();
    }

    /**
     * Unlike press in the schedules tests, this only clicks OK and idles the main looper, so what
     * the click posted, such as clearing the form, runs before the next check.
     */
    private static void pressOk() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void supportTicketWithAnAttachedImageIsKeptAndTheFormClears() throws Exception {
        addDeviceImage("receipt.jpg");
        Support support = openSupport();
        // The full name is already filled in when Support opens.
        assertEquals("Northwind Logistics", text(support, R.id.etFullname));
        type(support, R.id.etTelephone, "0501234567");
        fill(support, "ops@northwind.example", "Tracker offline", "Truck 7 stopped reporting.");
        ((Spinner) support.findViewById(R.id.spGroup)).setSelection(1);
        attachFirstImage(support);
        assertNotNull(((ImageView) support.findViewById(R.id.ivPic)).getDrawable());

        submit(support);
        assertEquals("Ticket submitted successfully.", alertMessage());
        // One kept ticket means the submit reached the server once.
        assertEquals(1, server.kept("tickets").length());
        JSONObject ticket = server.kept("tickets").getJSONObject(0);
        assertEquals("Northwind Logistics", ticket.getString("name"));
        assertEquals("0501234567", ticket.getString("phone"));
        assertEquals("ops@northwind.example", ticket.getString("email"));
        assertEquals("Tracker offline", ticket.getString("subject"));
        // Spinner position 1 is sent as topicId "1".
        assertEquals("1", ticket.getString("topicId"));
        // The message is the remarks, three blank lines, then a line starting with the app name
        // and Server:UAE.
        assertTrue(ticket.getString("message").startsWith("Truck 7 stopped reporting.\n\n\n\nInfofleet (Android) Server:UAE"));
        JSONObject attachment = ticket.getJSONArray("attachments").getJSONObject(0);
        // The picture is sent under the field attachment[] with a .jpg name, as a non-empty JPEG.
        assertEquals("attachment[]", attachment.getString("field"));
        assertTrue(attachment.getString("name").endsWith(".jpg"));
        assertEquals("image/jpeg", attachment.getString("contentType"));
        assertTrue(attachment.getInt("size") > 0);

        pressOk();
        // After OK every text field is emptied, the full name included, the spinner is back at 0,
        // and the screen stays open.
        for (int id : new int[] {R.id.etFullname, R.id.etTelephone, R.id.etEmail, R.id.etSubject, R.id.etRemarks}) {
            assertEquals("", text(support, id));
        }
        assertEquals(0, ((Spinner) support.findViewById(R.id.spGroup)).getSelectedItemPosition());
        assertFalse(support.isFinishing());
    }

    @Test
    public void contactUsFromLoginSendsATicketAndBackReturnsToLogin() throws Exception {
        Login login = start(Login.class);
        login.findViewById(R.id.tvContactUsStatic).performClick();
        Contact_us contact = follow(Contact_us.class);
        type(contact, R.id.etFullname, "Sam Driver");
        fill(contact, "sam@example.com", "Cannot sign in", "Forgot my account number.");
        submit(contact);
        assertEquals("Ticket submitted successfully.", alertMessage());
        JSONObject ticket = server.kept("tickets").getJSONObject(0);
        assertEquals("Sam Driver", ticket.getString("name"));
        assertEquals("Cannot sign in", ticket.getString("subject"));
        assertEquals(0, ticket.getJSONArray("attachments").length());
        pressOk();

        // Clearing the started activities makes the null check below see only what the back tap
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        contact.findViewById(R.id.ivBack).performClick();
        assertTrue(contact.isFinishing());
        // Back only finishes Contact_us; Login stays underneath and is not started again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatCannotBeDecodedIsNotAttachedAndTheScreenStays() throws Exception {
        // Native graphics decode real bytes, so the JPEG is overwritten with text to make decoding
        // fail while the picker still lists the image.
        try (OutputStream out = new FileOutputStream(addDeviceImage("broken.jpg"))) {
            out.write("not a picture".getBytes());
        }
        Support support = openSupport();
        attachFirstImage(support);
        // A picture that does not decode sets no drawable, and the ticket then goes out without
        // attachments.
        assertNull(((ImageView) support.findViewById(R.id.ivPic)).getDrawable());
        fill(support, "ops@northwind.example", "Tracker offline", "Truck 7.");
        submit(support);
        assertEquals("Ticket submitted successfully.", alertMessage());
        assertEquals(0, server.kept("tickets").getJSONObject(0).getJSONArray("attachments").length());
    }

    @Test
    public void aFailedSubmitShowsWhyAndKeepsTheFormForARetry() throws Exception {
        // The ticket endpoint's handler throws, so the submit fails on the server.
        server.on("openMobileTicket.php", call -> {
            throw new IllegalStateException("helpdesk down");
        });
        Support support = openSupport();
        fill(support, "ops@northwind.example", "Tracker offline", "Truck 7.");
        submit(support);
        // The alert shows the exception's text followed by a fixed sentence.
        assertEquals("java.lang.IllegalStateException: helpdesk down Something is getting wrong", alertMessage());
        pressOk();
        // The form keeps what was typed, so the same ticket can be sent again.
        assertEquals("Tracker offline", text(support, R.id.etSubject));
        assertFalse(support.isFinishing());
    }

    @Test
    public void allFieldsEmptyAsksForTheRequiredInformation() throws Exception {
        Support support = openSupport();
        // The full name comes prefilled, so it is cleared to leave every field empty.
        type(support, R.id.etFullname, "");
        submit(support);
        assertEquals("Please enter required information.", alertMessage());
        // Idling lets anything the submit posted run before the kept tickets are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.kept("tickets").length());
    }

    @Test
    public void aCancelledPickerAttachesNothingAndARefusedTicketShowsTheHelpdeskMessage() throws Exception {
        addDeviceImage("receipt.jpg");
        Support support = openSupport();
        support.findViewById(R.id.btAttach).performClick();
        AlbumSelectActivity picker = follow(AlbumSelectActivity.class);
        // Backing out of the picker without a choice, then forwarding its result, takes Support
        // through the cancel path.
        picker.onBackPressed();
        shadowOf(support).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertNull(((ImageView) support.findViewById(R.id.ivPic)).getDrawable());

        type(support, R.id.etTelephone, "0501234567");
        // With only name and telephone filled, the app still sends the ticket; the alert shows the
        // server's refusal, and no ticket is kept.
        submit(support);
        assertEquals("Missing required fields: email, subject", alertMessage());
        assertEquals(0, server.kept("tickets").length());
        pressOk();

        type(support, R.id.etFullname, "Northwind Logistics");
        fill(support, "ops@northwind.example", "Billing question", "Invoice 42.");
        // Once completed, the same form is accepted; the cancelled pick left nothing to attach.
        submit(support);
        assertEquals("Ticket submitted successfully.", alertMessage());
        assertEquals(0, server.kept("tickets").getJSONObject(0).getJSONArray("attachments").length());
    }
}
