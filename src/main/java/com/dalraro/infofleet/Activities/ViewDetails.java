/*
 * Lists a fleet's vehicles or drivers fetched through InfofleetApi, and lets the user narrow the
 * list by typed text or, for vehicles, by fleet group. onCreate binds the views, requests groups
 * and vehicles, and installs the vehicle search watcher. The two mode icons each clear the list,
 * fetch again, replace the search watcher and swap icon colours. Fetch callbacks put JSON rows
 * into allVehicles or a new driver list and pass them to showVehicles or showDrivers, which make
 * that list the one the search watcher filters. A one-row reply whose userId is "-1" or "-2" is a
 * status answer and raises a dialog instead of being listed.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.johnkil.print.PrintDrawable;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.adapter.DriverListAdapter;
import com.dalraro.infofleet.adapter.VehicleListAdapter;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.storage.MultiMap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewDetails extends Activity {

    private ImageView backIcon;
    private RelativeLayout headerLayout;
    private ImageView appLogo;
    private TextView headingView;
    private ImageView vehicleModeIcon, driverModeIcon, searchIcon;
    private EditText searchEdit;
    private LinearLayout vehicleSearchLayout, driverSearchLayout;
    private ListView resultList;
    private Spinner groupSpinner;
    private VehicleListAdapter vehicleAdapter, filteredVehicleAdapter;
    private DriverListAdapter driverAdapter, filteredDriverAdapter;
    /**
     * vehicles and drivers are the lists the adapters and search watchers read. After a show call
     * each is the very list passed in, so vehicles may be allVehicles itself. allVehicles holds
     * every row of the last vehicle fetch and feeds the group filter.
     */
    private ArrayList<JSONObject> vehicles, allVehicles, drivers;
    /**
     * Filled by loadGroups with "All" at index 0, then one groupName per returned row in reply
     * order; it backs the group spinner.
     */
    ArrayList<String> groupNames;
    String selectedGroup;

    /**
     * Filled per vehicle row under its fleetGroup value. The spinner listener only checks that it
     * is non-empty; the filtering itself reads allVehicles.
     */
    MultiMap<String, JSONObject> fleetGroupMap;

    /**
     * Counts loadVehicles calls; the spinner listener ignores selections until it is at least 1.
     */
    int fetchCount = 0;

    // The one search watcher of the current mode; switching modes replaces it.
    private TextWatcher searchWatcher;

    /**
     * Created in onCreate, set to null in onStop and rebuilt on demand by showProgress.
     */
    private ProgressDialog progressDialog;

    //Check session expiry
    int sessionCheckState = 1;

    /**
     * Binds a new VehicleListAdapter over results and makes the list visible. results is kept by
     * reference, not copied, so the search watcher and later clears act on the caller's list.
     */
    private void showVehicles(ArrayList<JSONObject> results) {
        resultList.setVisibility(View.VISIBLE);
        vehicles = new ArrayList<>();
        vehicles = results;

        vehicleAdapter = new VehicleListAdapter(this, R.layout.row_searchby_vehicle, vehicles);
        resultList.setAdapter(vehicleAdapter);
    }

    /**
     * Driver counterpart of showVehicles: results becomes drivers by reference and is bound
     * through a DriverListAdapter.
     */
    private void showDrivers(ArrayList<JSONObject> results) {
        resultList.setVisibility(View.VISIBLE);
        drivers = new ArrayList<>();
        drivers = results;

        driverAdapter = new DriverListAdapter(this, R.layout.row_searchby_driver, drivers);
        resultList.setAdapter(driverAdapter);
    }

    /**
     * At most one dialog is shown: a call while it is showing returns early. A null dialog, as
     * left by onStop, is rebuilt with the same non-cancelable "Loading..." setup.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);

            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        } else {
            if (progressDialog.isShowing()) {
                return;
            }
        }
        progressDialog.show();
    }

    /**
     * Dismisses only when a dialog exists and is showing, so callbacks may call it after onStop
     * has set the dialog to null.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Installs the vehicle-mode text filter on the shared search field, first removing whichever
     * watcher searchWatcher holds so that driver filtering stops.
     */
    private void setupVehicleSearch() {
        final EditText searchField = (EditText) findViewById(R.id.etSearch);
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the field still handles it as
                // usual.
                return false;
            }
        });
        searchField.removeTextChangedListener(searchWatcher);
        searchField.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change rebuilds the match list from scratch over vehicles, the list last
                // shown, so after a group is picked the search covers only that group.
                ArrayList<JSONObject> filteredList = new ArrayList<>();
                String searchKey = searchField.getText().toString().trim().toLowerCase();

                if (searchKey.length() > 0) {
                    for (int i = 0; i < vehicles.size(); i++) {
                        try {
                            // Model, make and plate are joined with spaces and lowercased; for
                            // example "Corolla", "Toyota", "AB12CD" become "corolla toyota
                            // ab12cd". The key "ota" matches, and so does a key spanning fields
                            // such as "toyota ab". A row missing any of the three keys throws and
                            // is left out.
                            String vehicleText = vehicles.get(i).getString("model").toLowerCase() + " " + vehicles.get(i).getString("make").toLowerCase() + " " + vehicles.get(i).getString("plateNo").toLowerCase();
                            if (vehicleText.contains(searchKey)) {
                                filteredList.add(vehicles.get(i));
                            }
                            filteredVehicleAdapter = new VehicleListAdapter(ViewDetails.this, R.layout.row_searchby_vehicle, filteredList);
                            resultList.setAdapter(filteredVehicleAdapter);
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    // An empty or all-space key shows the whole current vehicles list again.
                    filteredVehicleAdapter = new VehicleListAdapter(ViewDetails.this, R.layout.row_searchby_vehicle, vehicles);
                    resultList.setAdapter(filteredVehicleAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Driver-mode counterpart of setupVehicleSearch; it replaces the current watcher with one that
     * matches on the driver's name only.
     */
    private void setupDriverSearch() {
        final EditText searchField = (EditText) findViewById(R.id.etSearch);
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        searchField.removeTextChangedListener(searchWatcher);
        searchField.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ArrayList<JSONObject> filteredList = new ArrayList<>();
                String searchKey = searchField.getText().toString().trim().toLowerCase();

                if (searchKey.length() > 0) {
                    for (int i = 0; i < drivers.size(); i++) {
                        try {
                            // Lowercased containment: the key "ann" matches "Joanna" and "Ann
                            // Lee". A row without "name" is skipped.
                            String driverName = drivers.get(i).getString("name").toLowerCase();
                            if (driverName.contains(searchKey)) {
                                filteredList.add(drivers.get(i));
                            }
                            filteredDriverAdapter = new DriverListAdapter(ViewDetails.this, R.layout.row_searchby_driver, filteredList);
                            resultList.setAdapter(filteredDriverAdapter);
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    // With an empty key the full driver list is restored.
                    filteredDriverAdapter = new DriverListAdapter(ViewDetails.this, R.layout.row_searchby_driver, drivers);
                    resultList.setAdapter(filteredDriverAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Requests the group list and fills the spinner. It is called only from onCreate, so
     * groupNames is appended to once.
     */
    public void loadGroups() {
        Log.d("Entered ", " Inside loadspinnerdata");
        InfofleetApi.getInstance().fetchGroups(this, new JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                if (result.length() > 0 && result != null) {
                    // Only a single-row reply can be a status answer, and it is checked only while
                    // sessionCheckState is still 1. One of the two else branches always runs, so
                    // any one-row reply sets sessionCheckState to 0 and later one-row replies are
                    // no longer checked here or in the other loaders.
                    if (result.length() == 1 && sessionCheckState == 1) {
                        try {
                            // "-1" shows the session-expired message, whose OK opens Login; "-2"
                            // shows the request-parameter message and stays on this screen.
                            if (result.getJSONObject(0).getString("userId").equalsIgnoreCase("-1")) {
                                hideProgress();
                                showMessage(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                            } else {
                                sessionCheckState = 0;
                            }
                            if (result.getJSONObject(0).getString("userId").equalsIgnoreCase("-2")) {
                                hideProgress();
                                showMessage(getResources().getString(R.string.error_reqparam), "stay_same");
                            } else {
                                sessionCheckState = 0;
                            }
                        } catch (JSONException e) {
                            Log.d("ERROR", e.getMessage());
                        }
                    }
                    // Inside the outer non-empty check this always holds, so the spinner is filled
                    // even from a one-row reply. A row lacking groupName throws; the exception is
                    // logged and the adapter is not set, though "All" and earlier names stay in
                    // groupNames.
                    if (result.length() >= 1 || sessionCheckState == 0) {
                        try {
                            Log.d("result is", "JSON result is" + result);
                            groupNames.add("All");
                            for (int i = 0; i < result.length(); i++) {
                                groupNames.add(result.getJSONObject(i).getString("groupName"));
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ViewDetails.this, android.R.layout.simple_spinner_dropdown_item, groupNames);
                            groupSpinner.setAdapter(adapter);

                        } catch (JSONException e) {
                            Log.e("Json Exception", e.getMessage().toString());
                        }
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        });

    }

    /**
     * Shows a non-cancelable dialog with one OK button. "go_to_main" also starts Login on OK; any
     * other action, such as "stay_same", only closes the dialog.
     */
    public void showMessage(String msg, final String action_to_perform) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Informap");
        builder.setMessage(msg).setCancelable(false).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (action_to_perform.equalsIgnoreCase("go_to_main")) {
                    Intent i = new Intent(getApplicationContext(), Login.class);
                    startActivity(i);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * fetchCount is raised before the request, so the spinner's fetchCount check passes from the
     * first call on.
     */
    public void loadVehicles() {
        fetchCount = fetchCount + 1;
        showProgress();
        InfofleetApi.getInstance().fetchVehicles(this, new JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                if (result.length() > 0 && result != null) {
                    if (result.length() == 1 && sessionCheckState == 1) {
                        try {
                            if (result.getJSONObject(0).getString("userId").equalsIgnoreCase("-1")) {
                                hideProgress();
                                showMessage(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                            } else {
                                sessionCheckState = 0;
                            }
                            if (result.getJSONObject(0).getString("userId").equalsIgnoreCase("-2")) {
                                hideProgress();
                                showMessage(getResources().getString(R.string.error_reqparam), "stay_same");
                            } else {
                                sessionCheckState = 0;
                            }
                        } catch (JSONException e) {
                            Log.d("ERROR", e.getMessage());
                        }
                    }
                    // A one-row status reply ("-1" or "-2") is no vehicle or driver, so it is not listed.
                    if (result.length() > 1 || !result.optJSONObject(0).optString("userId").matches("-1|-2")) {
                        try {

                            // Old rows are dropped before new ones are added, so a reload replaces
                            // the list rather than appending to it. The spinner goes back to
                            // position 0, which is "All" once groups have loaded.
                            allVehicles.clear();
                            groupSpinner.setSelection(0);
                            for (int i = 0; i < result.length(); i++) {
                                if (allVehicles != null) {
                                    Log.d("List", "jsonobj_list_bycar" + allVehicles.size());
                                }
                                allVehicles.add(result.getJSONObject(i));
                                // getString throws if a row lacks fleetGroup. The loop then stops
                                // and the catch logs; rows added so far stay in allVehicles, but
                                // showVehicles and hideProgress are skipped.
                                fleetGroupMap.addValue(result.getJSONObject(i).getString("fleetGroup"), result.getJSONObject(i));
                            }
                            // allVehicles itself becomes vehicles, so vehicle search and a later
                            // clear of vehicles act on the full list.
                            showVehicles(allVehicles);

                            hideProgress();
                        } catch (JSONException e) {
                            Log.e("Json Exception", e.getMessage().toString());
                        }
                    }
                } else {
                    // An empty reply only closes the progress dialog and leaves the current list
                    // as it is.
                    hideProgress();
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideProgress();
            }
        });
    }

    /**
     * Same flow as loadVehicles, but rows go into a new list each time, and fetchCount and the
     * spinner are left alone.
     */
    public void loadDrivers() {
        showProgress();
        InfofleetApi.getInstance().fetchDrivers(this, new JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                if (result.length() > 0 && result != null) {
                    if (result.length() == 1 && sessionCheckState == 1) {
                        try {
                            if (result.getJSONObject(0).getString("userId").equalsIgnoreCase("-1")) {
                                hideProgress();
                                showMessage(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                            } else {
                                sessionCheckState = 0;
                            }
                            if (result.getJSONObject(0).getString("userId").equalsIgnoreCase("-2")) {
                                hideProgress();
                                showMessage(getResources().getString(R.string.error_reqparam), "stay_same");
                            } else {
                                sessionCheckState = 0;
                            }
                        } catch (JSONException e) {
                            Log.d("ERROR", e.getMessage());
                        }
                    }
                    // As for vehicles, a status reply is not listed.
                    if (result.length() > 1 || !result.optJSONObject(0).optString("userId").matches("-1|-2")) {
                        try {
                            // A fresh list per fetch keeps drivers from holding rows of an earlier
                            // reply.
                            ArrayList<JSONObject> driverList = new ArrayList<>();
                            for (int i = 0; i < result.length(); i++) {
                                driverList.add(result.getJSONObject(i));
                            }
                            showDrivers(driverList);

                            hideProgress();
                        } catch (JSONException e) {
                            Log.e("Json Exception", e.getMessage().toString());
                        }
                    }
                } else {
                    hideProgress();
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideProgress();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity; MainMenu is then started explicitly
        // with a slide transition.
        super.onBackPressed();
        Intent i = new Intent(getApplicationContext(), MainMenu.class);
        startActivity(i);
        this.finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }


    /**
     * The click handlers set up here use fields assigned further down, such as groupSpinner and
     * searchEdit. They run only on later clicks, after those assignments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_details);

        //Set header texts
        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headerLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingView = (TextView) findViewById(R.id.tvHeading);
        appLogo.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);
        headingView.setText(getResources().getString(R.string.headingViewDetails));

        // Created before loadGroups and loadVehicles, whose callbacks append to them.
        groupNames = new ArrayList<>();
        fleetGroupMap = new MultiMap<>();

        backIcon = (ImageView) findViewById(R.id.ivBack);

        // Built here up front; showProgress reuses it and creates its own only after onStop has
        // cleared it.
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        backIcon.setImageDrawable(new PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_chevron_left)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        vehicleModeIcon = (ImageView) findViewById(R.id.ivLocation);
        vehicleModeIcon.setImageDrawable(new PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_car)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        // Vehicle mode shows the group spinner and vehicle search layout, empties the current list
        // and fetches vehicles again. It then installs the vehicle watcher and draws the car icon
        // white and the driver icon green to mark the active mode.
        vehicleModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupSpinner.setVisibility(View.VISIBLE);
                vehicleSearchLayout.setVisibility(View.VISIBLE);
                driverSearchLayout.setVisibility(View.GONE);
                // Because vehicles may be allVehicles itself, this can empty the full list too; a
                // successful loadVehicles refills it.
                vehicles.clear();
                resultList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                searchEdit.setText("");
                loadVehicles();
                setupVehicleSearch();
                searchEdit.setHint(getResources().getString(R.string.etHintByVehicle));
                vehicleModeIcon.setImageDrawable(new PrintDrawable.Builder(ViewDetails.this)
                        .iconTextRes(R.string.mdi_car)
                        .iconColorRes(R.color.white)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf")
                        .build());
                driverModeIcon.setImageDrawable(new PrintDrawable.Builder(ViewDetails.this)
                        .iconTextRes(R.string.mdi_account)
                        .iconColorRes(R.color.green)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf")
                        .build());
            }
        });

        driverModeIcon = (ImageView) findViewById(R.id.ivMenu);
        driverModeIcon.setImageDrawable(new PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_account)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        // Driver mode mirrors the vehicle handler: it hides the spinner, shows the driver layout,
        // fetches drivers again, switches hint and watcher, and reverses the icon colours.
        driverModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupSpinner.setVisibility(View.GONE);
                vehicleSearchLayout.setVisibility(View.GONE);
                driverSearchLayout.setVisibility(View.VISIBLE);
                drivers.clear();
                resultList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                loadDrivers();
                //Clear search results
                searchEdit.setText("");
                searchEdit.setHint(getResources().getString(R.string.etHintByDriver));
                setupDriverSearch();
                vehicleModeIcon.setImageDrawable(new PrintDrawable.Builder(ViewDetails.this)
                        .iconTextRes(R.string.mdi_car)
                        .iconColorRes(R.color.green)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf")
                        .build());
                driverModeIcon.setImageDrawable(new PrintDrawable.Builder(ViewDetails.this)
                        .iconTextRes(R.string.mdi_account)
                        .iconColorRes(R.color.white)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf")
                        .build());
            }
        });

        searchIcon = (ImageView) findViewById(R.id.ivSearch);
        searchIcon.setImageDrawable(new PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_magnify)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        searchEdit = (EditText) findViewById(R.id.etSearch);
        vehicleSearchLayout = (LinearLayout) findViewById(R.id.llSearchByVehicle);
        driverSearchLayout = (LinearLayout) findViewById(R.id.llSearchByDriver);
        resultList = (ListView) findViewById(R.id.lvDetails);
        groupSpinner = (Spinner) findViewById(R.id.spGroup);

        vehicles = new ArrayList<>();
        drivers = new ArrayList<>();
        allVehicles = new ArrayList<>();

        // Starts both fetches and the vehicle search, so the screen opens in vehicle mode,
        // matching the initial icon colours.
        loadGroups();
        loadVehicles();
        setupVehicleSearch();

        // Picking a group shows either every fetched vehicle or only those in that group. That
        // choice becomes the list the search watcher then filters.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Entered ", " Inside setOnItemSelectedListener");
                selectedGroup = groupSpinner.getSelectedItem().toString();
                Log.d("firstload is", "firstload" + fetchCount + selectedGroup);
                // Nothing happens until a vehicle fetch has been started and fleetGroupMap holds
                // entries, so a selection that arrives before any vehicle rows are stored is
                // ignored.
                if ((fetchCount >= 1) && (fleetGroupMap != null) && (fleetGroupMap.size() != 0) && (selectedGroup != null)) {

                    if (selectedGroup.equalsIgnoreCase("All")) {
                        showVehicles(allVehicles);
                    } else {
                        final ArrayList<JSONObject> filteredVehicles = new ArrayList<>();

                        try {
                            for (JSONObject vehicle : allVehicles) {
                                // For any group other than "All" this reduces to a
                                // case-insensitive match on fleetGroup; for example "north" keeps
                                // vehicles whose fleetGroup is "North". A row without fleetGroup
                                // throws, the loop stops, and the empty catch leaves the previous
                                // list on screen.
                                if (!selectedGroup.equalsIgnoreCase("All") && selectedGroup.equalsIgnoreCase(vehicle.getString("fleetGroup")) || selectedGroup.equalsIgnoreCase("All")) {
                                    filteredVehicles.add(vehicle);
                                }
                            }
                            showVehicles(filteredVehicles);

                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * The dialog is dismissed and dropped when the activity stops, so a later showProgress builds
     * a new one instead of reusing it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
