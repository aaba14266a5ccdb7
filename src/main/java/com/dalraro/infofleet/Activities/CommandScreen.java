/*
 * Lists the available commands and routes a tap to the matching screen. loadCommands fetches the
 * list from the shared InfofleetApi instance under a modal progress dialog. It copies each row's
 * integer "id" into commandIds and hands the rows to CommandScreenAdapter, so list position i maps
 * to commandIds entry i. The tap handler reads that id: -1 opens Command_Schedules, -2 opens
 * CommandAuditTrail, 1 clears the stored command vehicle and opens SelectVehicle_Driver, and any
 * other id does nothing. A lone status row with userId "-1" or "-2" is reported through
 * showMessageAndNavigate instead of listed.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.johnkil.print.PrintDrawable;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.adapter.CommandScreenAdapter;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.storage.AppPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandScreen extends Activity {

    ListView listView;
    ArrayList<JSONObject> commandItems;
    /**
     * Appended on each load and not cleared in this class, while the shown rows come from a fresh
     * list each time; positions line up with ids because loadCommands runs once, from onCreate.
     */
    ArrayList<Integer> commandIds;
    CommandScreenAdapter adapter;
    private ImageView backButton;

    /**
     * sessionState is 1 until a single-entry reply passes the "-1" test. selectedCommandId holds
     * the id of the last tapped row. refreshFlag and pageIndex are not read in this class.
     */
    int sessionState = 1, selectedCommandId = -1, refreshFlag = 1, pageIndex = 1;
    /**
     * Read from AppPrefs in onCreate, before the fetch starts.
     */
    String commandVehicle = null;

    private AppPrefs sessionHelper;

    private ImageView appLogo;
    private RelativeLayout headingLayout;
    private TextView headingView;
    private ProgressDialog progressDialog;

    /*
    *	Commands
    */
    private void showCommands(ArrayList<JSONObject> entries) {

        commandItems = entries;
        adapter = new CommandScreenAdapter(this, R.layout.row_commands, commandItems);
        listView.setAdapter(adapter);

    }

    /**
     * Rebuilds the dialog when onStop has nulled it; a dialog already on screen is left alone.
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

    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void loadCommands() {
        showProgress();
        InfofleetApi.getInstance().fetchCommandScreenList(CommandScreen.this, new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                // A failed request only logs and closes the dialog, leaving the list empty.
                error.printStackTrace();
                hideProgress();
            }

            @Override
            public void onSuccess(JSONArray response) {
                if (response.length() > 0 && response != null) {

                    // Example: a reply of [{"userId":"-2"}] on the first load closes progress and
                    // shows the request-parameter message, while a reply of three commands skips
                    // this block.
                    if (response.length() == 1 && sessionState == 1) {

                        try {
                            System.err.println("result  " + response.getJSONObject(0));
                            System.err.println("userId  " + response.getJSONObject(0).getString("userId"));
                            if (response.getJSONObject(0).getString("userId").equalsIgnoreCase("-1")) {
                                hideProgress();
                                showMessageAndNavigate(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                                return;
                            } else {
                                sessionState = 0;
                            }

                            if (response.getJSONObject(0).getString("userId").equalsIgnoreCase("-2")) {
                                hideProgress();
                                showMessageAndNavigate(getResources().getString(R.string.error_reqparam), "stay_same");
                                return;
                            } else
                                sessionState = 0;

                        } catch (JSONException jException) {
                            Log.d("ERROR", jException.getMessage());
                        }
                    }
                    // The array is non-empty here, so this always runs. A "-1" or "-2" status
                    // entry has returned above.
                    if (response.length() >= 1 || sessionState == 0) {
                        try {
                            // Local, unlike commandIds, so each call's adapter shows only this
                            // reply's rows.
                            ArrayList<JSONObject> allEntries = new ArrayList<JSONObject>();
                            for (int i = 0; i < response.length(); i++) {
                                // getInt throws when a row lacks a numeric "id"; ids read before
                                // that row stay in commandIds even though no rows are shown.
                                commandIds.add(response.getJSONObject(i).getInt("id"));
                                allEntries.add(response.getJSONObject(i));

                            }
                            showCommands(allEntries);
                            hideProgress();
                        } catch (JSONException e) {
                            // Rows read before the failure are not shown; the dialog is hidden.
                            Log.e("Json Exception", e.getMessage().toString());
                            hideProgress();
                        }
                    }

                } else {
                    hideProgress();
                }
            }
        });


    }


    /**
     * Only "go_to_main" navigates, to Login; "stay_same" and any other tag just close the dialog
     * and leave this screen showing no rows.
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
                        }
                    }
                });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen; MainMenu is then started explicitly, and the
        // transition set after finish applies to this screen's exit.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), MainMenu.class));
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commandscreen);

        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingView = (TextView) findViewById(R.id.tvHeading);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingView.setText(getResources().getString(R.string.headingCommandScreen));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        listView = (ListView) findViewById(R.id.lvCommandScreen);
        commandItems = new ArrayList<JSONObject>();
        commandIds = new ArrayList<Integer>();

        sessionHelper = new AppPrefs(this);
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

        commandVehicle = sessionHelper.getCommandVehicle();

        loadCommands();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Example: a tap on position 2 whose row carried id -2 sets selectedCommandId to
                // -2 and opens CommandAuditTrail.
                selectedCommandId = commandIds.get(position);

                Intent intent;

                if (commandIds.get(position) == -1) {
                    intent = new Intent(getApplicationContext(), Command_Schedules.class);
                    // Only the schedules screen receives the id, as the "commandid" extra; the
                    // audit trail is opened without one.
                    intent.putExtra("commandid", commandIds.get(position));
                } else if (commandIds.get(position) == -2) {
                    intent = new Intent(getApplicationContext(), CommandAuditTrail.class);

                } else if (commandIds.get(position) == 1) {
                    intent = new Intent(getApplicationContext(), SelectVehicle_Driver.class);
                    // Clears the stored vehicle before the selection screen opens; the
                    // commandVehicle field keeps the value it read in onCreate.
                    sessionHelper.setCommandVehicle("");
                } else {
                    // Unhandled ids leave this screen open, with no transition and no finish.
                    return;
                }
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                // Finishing removes this screen from the back stack, which is why
                // CommandAuditTrail's back handler starts it again.
                finish();
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing keeps the dialog window from outliving the stopped activity; nulling lets
        // showProgress build a fresh one.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

}
