/*
 * Shows a single-choice list of drivers fetched from the server, lets a search box filter it by
 * unique id and name, and returns a result to the calling screen. onCreate sets up the header and
 * the DONE and back actions, then calls loadDrivers. loadDrivers shows a progress dialog, appends
 * each row of a successful reply to allDrivers and passes that list to showDrivers. setupSearch
 * filters whatever list showDrivers last stored in drivers. DONE returns the values from AppPrefs
 * getVehicleDriverCount and getDriverId with flag "orderbutton", while back returns only
 * "backbutton".
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.adapter.DriverSelectAdapter;
import com.dalraro.infofleet.storage.AppPrefs;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.network.InfofleetApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Select_driver_report extends Activity {
    /**
     * The list behind the unfiltered view; the search listener reads it on every keystroke.
     */
    private ArrayList<JSONObject> drivers;
    private DriverSelectAdapter adapter, filteredAdapter;
    private ListView listView;
    private TextView headingText;
    private RelativeLayout headingLayout;
    private ImageView backButton, searchButton, appLogo;
    private ProgressDialog progressDialog;
    private ArrayList<String> driverNames;
    String filterText = "";
    /**
     * Stays 1 until a single-row reply has passed the userId "-1" check, so those status checks
     * run only on early single-row replies.
     */
    int firstLoad = 1;
    int pageIndex = 0;
    String driverId = "";
    String vehicleCount = "";
    String selectedDriver = "";
    String vehicleId = "";

    HashMap<String, JSONObject> driverMap;
    String dpNumber = "";
    String status = "";
    private AppPrefs selection;

    /**
     * Rows from every successful fetch are appended here; nothing in this class clears it.
     */
    ArrayList<JSONObject> allDrivers = new ArrayList<>();
    int offset = 0;
    int limit = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_report);
        // Read only when DONE is pressed, to fill the result extras.
        selection = new AppPrefs(Select_driver_report.this);
        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingText = (TextView) findViewById(R.id.tvHeading);
        driverMap = new HashMap<>();
        // Built here and built again by showProgress if onStop has set it to null.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingText.setText("SELECT DRIVER");
        drivers = new ArrayList<>();
        driverNames = new ArrayList<>();
        TextView tvDone = (TextView) findViewById(R.id.tvDone);
        tvDone.setText("DONE");
        tvDone.setVisibility(View.VISIBLE);

        getIntent();
        backButton = (ImageView) findViewById(R.id.ivMenu);
        EditText searchInput = (EditText) findViewById(R.id.etSearch);
        searchInput.setHint(getResources().getString(R.string.etSearchByDriver));
        // DONE ends the screen with RESULT_OK and the stored driver id and count, whatever row is
        // checked in the list.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Report.class);
                Log.d("json resp", "vehcount in adapter" + selection.getVehicleDriverCount());
                Log.d("json resp", "vehid in adapter" + selection.getDriverId());
                i.putExtra("vehcount", selection.getVehicleDriverCount());
                i.putExtra("vehid", selection.getDriverId());
                i.putExtra("flagfrom", "orderbutton");
                setResult(RESULT_OK, i);
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                Select_driver_report.this.finish();
            }
        });
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med).iconFont("fonts/materialdesignicons-webfont.ttf").build());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Select_driver_report.this.onBackPressed();
            }
        });
        searchButton = (ImageView) findViewById(R.id.ivSearch);
        searchButton.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_magnify).iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());
        listView = (ListView) findViewById(R.id.lvLiveView);
        // Single choice mode lets at most one row be checked at a time.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The search listener reads drivers when text changes, not now, so it filters whatever has
        // loaded by the time the user types.
        loadDrivers();
        setupSearch();
    }

    /**
     * drivers is pointed at the given list, which is allDrivers when called from loadDrivers, so
     * later searches cover every row loaded so far; a fresh adapter replaces any filtered one.
     */
    private void showDrivers(ArrayList<JSONObject> response) {
        drivers = response;
        adapter = new DriverSelectAdapter(this, R.layout.row_select_vehicle_command, drivers);
        listView.setAdapter(adapter);
    }

    /**
     * Returns early if the dialog is already showing, so repeated calls do not stack dialogs; if
     * onStop nulled it, a new one is built first.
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
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void setupSearch() {
        final EditText searchInput = (EditText) findViewById(R.id.etSearch);
        // Returning false leaves the touch unconsumed, so the EditText still handles focus and the
        // cursor itself.
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ArrayList<JSONObject> queryResults = new ArrayList<>();
                // The query is trimmed and lowercased before matching; for example "  Ab " becomes
                // "ab".
                String query = searchInput.getText().toString().trim().toLowerCase();
                if (query.length() > 0) {
                    for (int i = 0; i < drivers.size(); i += 1) {
                        try {
                            // Id and name are joined with a space so one query can hit either, or
                            // span both: dUniqueid "D12" and name "Sam Lee" give "d12 sam lee",
                            // which "12 sa" matches.
                            String idAndName = drivers.get(i).getString("dUniqueid").toLowerCase() + " " + drivers.get(i).getString("name").toLowerCase();
                            if (idAndName.contains(query)) {
                                queryResults.add(drivers.get(i));
                            }
                            // The adapter is rebuilt after each row, so after the loop the list
                            // holds every match; a row lacking dUniqueid or name throws and is
                            // skipped without notice.
                            filteredAdapter = new DriverSelectAdapter(Select_driver_report.this, R.layout.row_select_vehicle_command, queryResults);
                            listView.setAdapter(filteredAdapter);
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    // An empty or all-blank query shows the full drivers list again.
                    filteredAdapter = new DriverSelectAdapter(Select_driver_report.this, R.layout.row_select_vehicle_command, drivers);
                    listView.setAdapter(filteredAdapter);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * On a network error the progress dialog is hidden and the list is left as it was.
     */
    public void loadDrivers() {
        showProgress();
        InfofleetApi.getInstance().fetchDrivers(Select_driver_report.this, new JsonArrayCallback() {

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideProgress();
            }

            @Override
            public void onSuccess(JSONArray jsonResponse) {
                if (jsonResponse.length() > 0 && jsonResponse != null) {

                    // A one-row reply on first load may be a status row rather than a driver:
                    // userId "-1" shows the session-expired message and sends the user to Login,
                    // and "-2" shows the error_reqparam message and stays here.
                    if (jsonResponse.length() == 1 && firstLoad == 1) {
                        try {

                            // If the row has no userId, getString throws, the catch logs it, and
                            // the row falls through to be added below as a driver.
                            if (jsonResponse.getJSONObject(0).getString("userId").equalsIgnoreCase("-1")) {
                                hideProgress();
                                showErrorDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                                return;
                            } else {
                                // Once "-1" is ruled out, firstLoad drops to 0, so later
                                // single-row replies skip these checks.
                                firstLoad = 0;
                            }
                            if (jsonResponse.getJSONObject(0).getString("userId").equalsIgnoreCase("-2")) {
                                hideProgress();
                                showErrorDialog(getResources().getString(R.string.error_reqparam), "stay_same");
                                return;
                            } else {
                                firstLoad = 0;
                            }
                        } catch (JSONException e) {
                            Log.d("ERROR", e.getMessage());
                        }
                    }

                    // Any non-empty reply that gets here meets this test, so all its rows are
                    // appended to allDrivers and the whole list is shown.
                    if (jsonResponse.length() >= 1 || firstLoad == 0) {
                        try {
                            for (int i = 0; i < jsonResponse.length(); i++) {
                                allDrivers.add(jsonResponse.getJSONObject(i));
                            }
                            showDrivers(allDrivers);
                            hideProgress();
                        } catch (JSONException e) {
                            // If a row fails to parse, the rows before it stay in allDrivers, but
                            // the list is not refreshed and the dialog is not hidden here.
                            Log.e("Json Exception", e.getMessage().toString());
                        }
                    }
                } else {
                    // An empty reply only hides the dialog; the list keeps its earlier rows.
                    hideProgress();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must press ok. Only the action "go_to_main"
     * opens Login; any other value just closes the dialog.
     */
    public void showErrorDialog(String errorMsg, final String action) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Informap");
        builder1.setMessage(errorMsg);
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (action.equalsIgnoreCase("go_to_main")) {
                            // Login is started on top of this screen; this activity is not
                            // finished here.
                            Select_driver_report.this.startActivity(new Intent(Select_driver_report.this.getApplicationContext(), Login.class));
                        }
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), Report.class);
        // "backbutton" lets the caller tell a back exit from a DONE exit, which carries
        // "orderbutton" and the stored selection. It is set before super finishes the screen.
        i.putExtra("flagfrom", "backbutton");
        setResult(RESULT_OK, i);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
        Select_driver_report.this.finish();
    }

    @Override
    protected void onStop() {
        // The dialog is dismissed and dropped when the screen is stopped; the next showProgress
        // call builds a new one.
        super.onStop();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
