/*
 * Lists the audit log of a command. onCreate sets up the heading and back icon, then
 * loadAuditTrail asks the shared InfofleetApi instance for the log of commandId and keeps a modal
 * progress dialog up until the callback answers. A successful reply is appended to allEntries and
 * shown through AuditTrailAdapter. A reply holding exactly one entry is first checked for a status
 * row whose userId is "-1" (session expired, leads to Login) or "-2" (request parameter error,
 * reopens this screen). Back, by key or icon, returns to CommandScreen.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.johnkil.print.PrintDrawable;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.adapter.AuditTrailAdapter;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.storage.AppPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandAuditTrail extends Activity {

    private ListView listView;
    private ImageView backButton;
    private ArrayList<JSONObject> trailItems;
    private AppPrefs sessionHelper;
    private AuditTrailAdapter adapter;
    private ProgressDialog progressDialog;
    private RelativeLayout headingLayout;
    private TextView headingView;
    private ImageView appLogo;
    private String status = null;
    private String filterValue = "";
    private String searchText = "";

    /**
     * sessionState starts at 1, so only single-entry replies arriving while it is 1 get the status
     * test; once an entry passes the "-1" test it drops to 0. commandId is the value passed to
     * fetchCommandAuditLog, and nothing in this class assigns it after its start value of 0.
     */
    int sessionState = 1, commandId = 0;
    /**
     * Each successful reply is appended here and the list is not cleared in this class, so the
     * adapter is built over every row loaded so far.
     */
    ArrayList<JSONObject> allEntries = new ArrayList<JSONObject>();

    /*
    *	AuditTrail
    */
    private void showAuditEntries(ArrayList<JSONObject> entries) {

        trailItems = entries;
        adapter = new AuditTrailAdapter(this, R.layout.row_audit_trail, trailItems);
        listView.setAdapter(adapter);

    }

    /**
     * Rebuilds the dialog when onStop has set it to null, so a load after the activity returns
     * still shows progress; a dialog already on screen is left as it is.
     */
    private void showProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                return;
            }
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            if (progressDialog.isShowing()) {
                return;
            }
        }

        progressDialog.show();
    }

    /**
     * Null-safe, since onStop may already have dismissed and dropped the dialog before a late
     * network callback arrives.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void loadAuditTrail() {
        showProgress();
        InfofleetApi.getInstance().fetchCommandAuditLog(CommandAuditTrail.this, commandId, new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                // A network failure only logs and closes the dialog; the list keeps whatever it
                // showed before.
                error.printStackTrace();
                hideProgress();
            }

            @Override
            public void onSuccess(JSONArray response) {
                if (response.length() > 0 && response != null) {

                    // Example: a first reply of [{"userId":"-1"}] closes progress and shows the
                    // session-expired message, while a reply of two rows skips this block and is
                    // listed directly.
                    if (response.length() == 1 && sessionState == 1) {

                        try {
                            if (response.getJSONObject(0).getString("userId").equalsIgnoreCase("-1")) {
                                hideProgress();
                                showMessageAndNavigate(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                                return;
                            } else sessionState = 0;

                            if (response.getJSONObject(0).getString("userId").equalsIgnoreCase("-2")) {
                                hideProgress();
                                showMessageAndNavigate(getResources().getString(R.string.error_reqparam), "stay_same");
                                return;
                            } else sessionState = 0;
                        } catch (JSONException jException) {
                            // An entry without a string userId lands here; the reply then falls
                            // through and is listed as ordinary data.
                            Log.d("ERROR", jException.getMessage());
                        }
                    }

                    // The array is non-empty here, so this always runs. A "-1" or "-2" entry has
                    // returned above and is not listed.
                    if (response.length() >= 1 || sessionState == 0) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                allEntries.add(response.getJSONObject(i));
                            }
                            showAuditEntries(allEntries);
                            hideProgress();
                        } catch (JSONException e) {
                            Log.e("Json Exception", e.getMessage().toString());
                        }
                    }

                } else {
                    hideProgress();
                }
            }
        });


    }

    /**
     * The dialog cannot be cancelled, so the user must press ok. "go_to_main" then starts Login,
     * "stay_same" starts a new instance of this activity, and any other tag only closes the
     * dialog; neither branch finishes this activity.
     */
    public void showMessageAndNavigate(String message, final String navigateTo) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog;


        dialogBuilder.setTitle("Northwind")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        if (navigateTo.equalsIgnoreCase("go_to_main")) {
                            Intent intent = new Intent(getApplicationContext(), Login.class);
                            startActivity(intent);
                        } else if (navigateTo.equalsIgnoreCase("stay_same")) {
                            Intent intent = new Intent(getApplicationContext(), CommandAuditTrail.class);
                            startActivity(intent);
                        }
                    }
                });

        alertDialog = dialogBuilder.create();
        alertDialog.show();


    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; CommandScreen finished itself when
        // it opened this screen, so it is started again here with a slide transition.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), CommandScreen.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("In driver selection1 ","In driver selection1");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_audittrail);

        sessionHelper = new AppPrefs(this);

        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingView = (TextView) findViewById(R.id.tvHeading);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingView.setText(R.string.title_audittrail);
        trailItems = new ArrayList<JSONObject>();

        TextView doneButton = (TextView) findViewById(R.id.tvDone);
        // Relabelled and then hidden below, so the shared heading's done button never appears on
        // this screen.
        doneButton.setText("APPLY");

        ImageView menu = (ImageView) findViewById(R.id.ivMenu);
        doneButton.setVisibility(View.GONE);

        backButton = (ImageView) findViewById(R.id.ivBack);

        // Draws the back chevron from an icon font asset, with colour and size taken from
        // resources.
        Drawable backButtonIcon =
                new PrintDrawable.Builder(this)
                        .iconTextRes(R.string.mdi_chevron_left)
                        .iconColorRes(R.color.white)
                        .iconSizeRes(R.dimen.icon_size_med)
                        .iconFont("fonts/materialdesignicons-webfont.ttf")
                        .build();

        backButton.setImageDrawable(backButtonIcon);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.lvCommand);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // listView must be assigned before this call, because showAuditEntries sets its adapter
        // when the reply arrives.
        loadAuditTrail();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog window from outliving the stopped activity, and nulling
        // it makes showProgress build a new one.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

}
