/*
 * Presents a support-ticket form, lets the user attach one picked image, and posts everything to
 * the ticket endpoint as a multipart request. onCreate binds the views, prefills the name from
 * preferences and wires the buttons. Submit runs submitForm, which runs sendTicket, which queues
 * the request. Its listeners hide the progress dialog and call showAlert, whose action decides
 * whether the form is cleared, kept or left. onActivityResult fills attachRequested, photoFile and
 * photoBytes, which getByteData reads later. progressDialog is shared by showProgress,
 * hideProgress and onStop, which discards it.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.network.MultipartRequest;
import com.dalraro.infofleet.network.RequestManager;
import com.dalraro.infofleet.storage.ApiConstants;
import com.dalraro.infofleet.storage.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Support extends Activity implements View.OnClickListener{
    /**
     * Supplies the server name for the message footer and the customer name that prefills the
     * form.
     */
    AppPrefs prefs;
    Bitmap photo;
    EditText fullName, phone, email, remarks, subject;
    /**
     * JPEG bytes re-encoded from the picked image. They are set together with photoFile in
     * onActivityResult and read only when the request body is built.
     */
    byte[] photoBytes;
    File photoFile;
    Spinner topicSpinner;
    private RelativeLayout headingLayout;
    private ImageView appLogo, backIcon;
    private ProgressDialog progressDialog;
    private TextView heading;
    /**
     * Set to 1 as soon as the attach button is tapped, before the picker returns, so a cancelled
     * pick still sets it. Sending an attachment also needs non-null photoBytes.
     */
    int attachRequested = 0;

    private void setupAttachButton() {

        final Button btAttach = (Button) findViewById(R.id.btAttach);
        btAttach.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                attachRequested = 1;
                Intent intent = new Intent(Support.this, AlbumSelectActivity.class);
                //set limit on number of images that can be selected
                intent.putExtra("limit", 1);
                // Request code 2000 must match the check in onActivityResult, or the picked image
                // is ignored.
                startActivityForResult(intent, 2000);

            }
        });

    }

    /**
     * The null check is needed because onStop sets progressDialog to null.
     */
    private void hideProgress() {

        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();
    }

    /**
     * Returns early if the dialog is already showing. Otherwise it rebuilds the dialog with the
     * same settings as onCreate when onStop has discarded it.
     */
    private void showProgress() {

        if (progressDialog != null)
            if (progressDialog.isShowing())
                return;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        }
        if (progressDialog.isShowing())
            return;
        progressDialog.show();


    }

    /**
     * Blocks sending only when every field is empty, so a single filled field is enough. For
     * example, a subject alone is sent with empty name, email, phone and remarks.
     */
    public void submitForm(){

        String fullNameTxtValue = fullName.getText().toString();
        String phoneTxtValue = phone.getText().toString();
        String subjectTxtValue = subject.getText().toString();
        String emailTxtValue = email.getText().toString();
        String remarksTxtValue = remarks.getText().toString();

        if (phoneTxtValue.length() == 0 && subjectTxtValue.length() == 0 && fullNameTxtValue.length() == 0 && emailTxtValue.length() == 0 && remarksTxtValue.length() == 0)
            showAlert("Please enter required information.", "stay");
        else {
            // The topic is sent as the zero-based spinner position, not the item text. The third
            // entry becomes "2".
            String topicId = String.valueOf(topicSpinner.getSelectedItemPosition());

            // The footer with the server and Android release is appended after the emptiness
            // check, so the message sent is never empty.
            remarksTxtValue = remarksTxtValue + "\n\n\n\nInfofleet (Android) Server:" + prefs.getServer()+" Android Version:"+ Build.VERSION.RELEASE;

            sendTicket(fullNameTxtValue, emailTxtValue, phoneTxtValue, subjectTxtValue, remarksTxtValue, topicId);
        }

    }



    public void showAlert(final String message, final String action){


        new AlertDialog.Builder(this)
                .setTitle("Informap")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Any action other than "stay" or "stay_same" (case-insensitive) leaves
                        // the screen; "stay_same" only closes the alert, keeping the form for a retry.
                        // "stay" wipes every field, including the prefilled name, and the picked
                        // photo, after success and after server-reported failures.
                        if(action.equalsIgnoreCase("stay")) {
                            dialog.cancel();

                            //clear all the entries
                            fullName.setText("");
                            remarks.setText("");
                            subject.setText("");
                            phone.setText("");
                            email.setText("");
                            topicSpinner.setSelection(0);
                            attachRequested = 0; // the next ticket carries no earlier photo
                            ((ImageView) findViewById(R.id.ivPic)).setImageDrawable(null);


                        }else if (!action.equalsIgnoreCase("stay_same")) {

                            onBackPressed();
                        }

                    }
                }).create().show();

    }


    /**
     * Shows progress before queuing, and every path in both listeners hides it before alerting.
     * The arguments are final because the anonymous request reads them in getParams when Volley
     * builds the body.
     */
    void sendTicket(final String fullName, final String email, final String phone, final String subject, final String message, final String topicId) {


        showProgress();
        String appURL = ApiConstants.openMobileTicketUrl;

        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, appURL, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                // The response bytes are decoded with the platform default charset.
                String resultResponse = new String(response.data);
                try {
                    JSONObject result = new JSONObject(resultResponse);
                    String status = result.getString("success");
                    String message = result.getString("msg");

                    // The status is compared as text. "1" means success, "0" shows the server's
                    // msg, and any other value shows a generic text. If "success" or "msg" is
                    // missing, parsing throws, and the generic text is shown too.
                    if (status.equalsIgnoreCase("1")) {
                        hideProgress();
                        showAlert("Ticket submitted successfully.", "stay");
                    } else if (status.equalsIgnoreCase("0")) {
                        hideProgress();
                        showAlert(message, "stay");
                    } else {
                        hideProgress();
                        showAlert("Problem in creating ticket.Please try again later.", "stay");
                    }

                } catch (JSONException e) {
                    hideProgress();
                    e.printStackTrace();
                    showAlert("Problem in creating ticket.Please try again later.", "stay");

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both branches end in a "stay_same" alert.
                hideProgress();

                NetworkResponse networkResponse = error.networkResponse;
                String message = "Unknown error";

                // Without a response, the error is classified by exact class equality, so
                // subclasses of TimeoutError or NoConnectionError fall through to "Unknown error".
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        message = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        message = "Failed to connect server";
                    }
                } else {
                    hideProgress();
                    String result = new String(networkResponse.data);
                    try {
                        // The error body is expected to have "status" and "message" keys, unlike
                        // the "success" and "msg" keys of the success body. A missing key throws
                        // before the status code is checked, so even a 401 then shows "Unknown
                        // error". With a 401 and message "Token expired", the text becomes "Token
                        // expired Please login again".
                        JSONObject response = new JSONObject(result);
                        String status = response.getString("status");
                        String msg = response.getString("message");

                        Log.e("Error Status", status);
                        Log.e("Error Message", msg);

                        // Only 404, 401, 400 and 500 are mapped. Other codes keep "Unknown error".
                        // The resulting text is logged and shown.
                        if (networkResponse.statusCode == 404) {
                            message = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            message = msg + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            message = msg + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            message = msg + " Something is getting wrong";
                        }

                    } catch (JSONException e) {
                        //JSON error
                        e.printStackTrace();
                    }
                }
                Log.i("Error", message);
                error.printStackTrace();
                showAlert(message, "stay_same");
            }
        }){

            @Override
            protected Map<String, String> getParams() {
                // These keys are the form field names the server receives, and their values may be
                // empty strings.
                Map<String, String> params = new HashMap<>();
                params.put("name",fullName);
                params.put("email",email);
                params.put("phone",phone);
                params.put("topicId",topicId);
                params.put("subject",subject);
                params.put("message",message);

                return params;
            }

            @Override
            protected Map<String, MultipartRequest.DataPart> getByteData()  {

                Map<String, MultipartRequest.DataPart> params = new HashMap<>();
                // The flag is reset when the form is cleared, so a later ticket carries a photo
                // only if one is picked again. photoFile is set along with photoBytes, so it is
                // non-null here.
                if(attachRequested ==1 && photoBytes != null)
                    params.put("attachment[]", new MultipartRequest.DataPart(photoFile.getName(), photoBytes, "image/jpeg"));

                return params;
            }



        };
        // The request is added to the shared queue obtained with the base context. Volley delivers
        // the listener callbacks on the main thread, where the dialogs are touched.
        RequestManager.getInstance(getBaseContext()).add(multipartRequest);


    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled or failed pick changes nothing here, so any earlier photo stays set.
		if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {

            // The picker returns its selection under "images". Because the limit was 1, only the
            // first entry is read.
            final ArrayList<Image> photoLists = data.getParcelableArrayListExtra("images");
            photoFile = new File(photoLists.get(0).path);
            // If the file does not exist, photo, photoBytes and the preview keep their earlier
            // values, so a previously picked image would still be attached.
            if (photoFile.exists()) {
                photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                if (photo == null) return; // not a picture this device can decode: nothing attached
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Every source format is re-encoded as JPEG at quality 80, which matches the
                // "image/jpeg" type in getByteData. The part name still uses the original file
                // name.
                photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                photoBytes = stream.toByteArray();
                final ImageView image_preview = (ImageView) findViewById(R.id.ivPic);
                image_preview.setImageBitmap(photo);
            }

			Log.e("", photoLists.get(0).path);

		}
	}

    /**
     * Reached from the system back key, the cancel button, the back icon, and an alert whose
     * action is neither "stay" nor "stay_same". MainMenu is started explicitly with a slide
     * animation after the default back handling.
     */
    @Override
    public void onBackPressed() {


        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    @Override
    public void onClick(View v) {

        // Only submit and cancel come here. The attach button has its own listener.
        switch (v.getId()){

            case R.id.btSubmit:

                submitForm();

                break;

            case R.id.btCancel:

                onBackPressed();

                break;

        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
        prefs =new AppPrefs(this);

        appLogo = (ImageView)findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout)findViewById(R.id.rlGeneralHeadings);
        heading = (TextView)findViewById(R.id.tvHeading);
        email = (EditText)findViewById(R.id.etEmail);
        fullName = (EditText)findViewById(R.id.etFullname);
        phone = (EditText)findViewById(R.id.etTelephone);
        subject = (EditText)findViewById(R.id.etSubject);
        remarks = (EditText)findViewById(R.id.etRemarks);
        topicSpinner = (Spinner)findViewById(R.id.spGroup);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        heading.setText(getResources().getString(R.string.headingSupport));

        // The name is prefilled only here, so once the "stay" alert clears it, it stays blank
        // until the screen is created again.
        fullName.setText(prefs.getCustomerName());


        backIcon = (ImageView) findViewById(R.id.ivBack);

        Drawable backArrow = new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_chevron_left)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build();

        backIcon.setImageDrawable(backArrow);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();

            }
        });


        // The dialog is created eagerly here, and showProgress recreates it after onStop.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);


        Button btSubmit = (Button) findViewById(R.id.btSubmit);
        Button btCancel = (Button) findViewById(R.id.btCancel);

        btSubmit.setOnClickListener(this);
        btCancel.setOnClickListener(this);

        setupAttachButton();
	}

    /**
     * Dismisses a showing dialog and drops the reference, so the next showProgress builds a fresh
     * one.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (progressDialog != null)
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
