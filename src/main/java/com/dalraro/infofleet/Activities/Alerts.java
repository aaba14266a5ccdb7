/*
 * Lists a vehicle's alerts and can switch to a map that marks one alert's position. The AppPrefs
 * flag isToAlertFromMenu picks one of two modes. When it is set, the filter bar and date pickers
 * are shown, and loadAlerts fetches alerts for the vehicle id from the intent within the chosen
 * range. When it is not set, the filter and menu icon are hidden and loadLatestAlerts fetches
 * recent alerts with no range. Each response fills the parallel lists, and showAlerts hands the
 * rows to AlertsAdapter; a tapped row's view id indexes those lists to place the camera and a
 * marker. The alert-type spinner from loadAlertTypes filters allAlerts locally, and the refresh
 * button reloads only after validateDateRange sets dateRangeValid to 1.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.storage.AppPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row click handler calls map.moveCamera and map.addMarker, so it relies on onMapReady having
 * stored the map first; until then map is null.
 */
public class Alerts extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Assigned only in onMapReady, after getMapAsync in onCreate finishes.
     */
    private GoogleMap map;
    /**
     * loadAlertTypes fills it with "All" first and then one entry per alert type, so position 0
     * always means no filter.
     */
    Spinner alertTypeSpinner;

    private ListView listView;
    private ImageView backImage,appLogoImage,menuImage;
    private RelativeLayout filterLayout;


    private RelativeLayout generalHeadingLayout;
    private TextView headingText;
    private LinearLayout headingLayout;

    private ProgressDialog progressDialog;

    /**
     * Clicking it runs validateDateRange and calls loadAlerts only when that leaves dateRangeValid
     * at 1.
     */
    Button refreshButton;
    private EditText fromDateEdit,toDateEdit;


    private RelativeLayout mapLayout;
    /**
     * mapShown is true while mapLayout is visible and the list and heading are hidden; the menu
     * toggle and row clicks both write it.
     */
    private boolean mapShown=false,pickingToDate=false;

    private AlertsAdapter adapter;
    private ArrayList<JSONObject> alertList;
    private AppPrefs sessionManager;

    /**
     * Starts at 1, and the callbacks of loadAlerts, loadAlertTypes and loadLatestAlerts all share
     * it. A single-row response is checked for the session codes only while it is 1, and the check
     * sets it to 0 unless it hits a JSONException first. Because onCreate starts two requests at
     * once, whichever single-row response arrives first uses up the check, and later single-row
     * responses are parsed as data.
     */
    int sessionCheckPending=1;

    /**
     * loadAlerts increments it on each call, and the spinner listener filters only once it is at
     * least 1. The spinner's first selection callback, which runs as soon as the adapter is set,
     * therefore does nothing until loadAlerts has run, and it stays 0 in the mode that uses
     * loadLatestAlerts.
     */
    int requestCount=0;

    /**
     * Read from the "alerts_vehicleid" extra only in menu mode. loadAlerts passes it through
     * Integer.parseInt, so it must hold a decimal integer.
     */
    String vehicleId;
    /**
     * These are parallel lists: entry i of positions, modes, dateTimes and alertIds belongs to
     * the same alert, and a row's view id is used as the index into them. loadAlerts clears and
     * refills them, while loadLatestAlerts only appends.
     */
    ArrayList<LatLng> positions;
    /**
     * alertNames is the list behind the spinner's adapter.
     */
    ArrayList<String> labels,dateTimes,modes,alertNames;
    ArrayList<String> alertIds;
    HashMap<String,String> nameMap;
    /**
     * Keyed by alertName, and a later alert with the same name replaces an earlier one, so it
     * holds the last alert of each name from the latest loadAlerts.
     */
    HashMap<String, JSONObject> alertsByName;

    /**
     * 1 means the range may be requested. The picker listeners and validateDateRange write it, and
     * the refresh click reads it.
     */
    int dateRangeValid=1;
    /**
     * Taken from the intent extras and handed back in the result intent by onBackPressed.
     */
    int selectedStatus,selectedGroup;

    /**
     * displayFormat drops seconds for the edit boxes, while requestFormat keeps them for the API.
     * Both use the device's default locale and time zone.
     */
    private SimpleDateFormat displayFormat=new SimpleDateFormat ("yyyy-MM-dd HH:mm");
    private SimpleDateFormat requestFormat=new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

    SlideDateTimePicker fromDatePicker,toDatePicker;
    Date fromDate,currentDate;
    Date toDate;
    /**
     * Set to 1 when a row is tapped. onBackPressed then reopens this screen instead of leaving it.
     */
    int fromMapFlag=0;

    /**
     * A date later than currentDate is refused. The edit box and picker go back to currentDate,
     * fromDate keeps the date that was picked, and dateRangeValid becomes 0. currentDate is set
     * once in setupDatePickers, so "current" means when the screen opened; with the screen opened
     * at 10:00, picking 10:05 shows the dialog.
     */
    private SlideDateTimeListener fromDateListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            fromDate=date;

            if(fromDate.compareTo(currentDate)>0)
            {
                showDialog("'From DateTime' can not be greater than Current DateTime.","stay_same");
                fromDatePicker.setInitialDate(currentDate);
                fromDateEdit.setText(displayFormat.format(currentDate));
                dateRangeValid=0;
            }
            else {
                fromDatePicker.setInitialDate(fromDate);
                fromDateEdit.setText(displayFormat.format(fromDate));
                dateRangeValid=1;
            }
        }

        @Override
        public void onDateTimeCancel() {

        }

    };

    /**
     * Follows the same rule as the from-date listener, but for toDate and the to picker.
     */
    private SlideDateTimeListener toDateListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            toDate=date;



            if(toDate.compareTo(currentDate)>0)
            {
                showDialog("'To DateTime' can not be greater than Current DateTime.","stay_same");
                toDatePicker.setInitialDate(currentDate);
                toDateEdit.setText(displayFormat.format(currentDate));
                dateRangeValid=0;
            }
            else {
                toDatePicker.setInitialDate(toDate);
                toDateEdit.setText(displayFormat.format(toDate));
                dateRangeValid=1;
            }
        }

        @Override
        public void onDateTimeCancel() {

        }

    };

    /**
     * Builds a new adapter on the given list itself, and alertList then refers to that same list.
     * Clearing alertList later therefore clears the rows the adapter holds.
     */
    private void showAlerts(ArrayList<JSONObject> data)
    {
        alertList=new ArrayList<>();
        alertList=data;
        adapter=new AlertsAdapter(this, R.layout.row_alerts,alertList);
        listView.setAdapter(adapter);
    }

    /**
     * Sets the default range to the last 24 hours, ending when the screen opened; opened at 10:00,
     * from is 10:00 of the day before. Both pickers are capped at currentDate. The from picker
     * opens at fromDate, but the to picker always opens at currentDate and not at toDate. It must
     * run before loadAlerts, which checks fromDate and currentDate.
     */
    private void setupDatePickers()
    {
        RelativeLayout timeFromLayout=(RelativeLayout)findViewById(R.id.llTimeFrom);
        RelativeLayout timeToLayout=(RelativeLayout)findViewById(R.id.llTimeTo);


        currentDate=new Date();
        toDate=new Date();

        fromDatePicker = new SlideDateTimePicker(getSupportFragmentManager());
        toDatePicker = new SlideDateTimePicker(getSupportFragmentManager());

        // Both edit boxes are looked up in onCreate before this is called, so the defaults are
        // written into them.
        if(fromDateEdit!=null && toDateEdit!=null)
        {
            fromDate=new Date(System.currentTimeMillis()- TimeUnit.HOURS.toMillis(24));
            fromDateEdit.setText(displayFormat.format(fromDate));
            toDateEdit.setText(displayFormat.format(currentDate));
        }


        timeFromLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickingToDate=false;
                fromDatePicker.setListener(fromDateListener);
                fromDatePicker.setInitialDate(fromDate);
                fromDatePicker.setMaxDate(currentDate);
                fromDatePicker.show();
            }
        });

        timeToLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickingToDate=true;
                toDatePicker.setListener(toDateListener);
                toDatePicker.setInitialDate(currentDate);
                toDatePicker.setMaxDate(currentDate);
                toDatePicker.show();

            }
        });
    }

    /**
     * Reuses the dialog if one exists and otherwise creates it. onStop sets it to null, so the
     * next call after the screen returns builds a fresh one.
     */
    private void showProgress() {
        if (progressDialog != null) {
            if (!progressDialog.isShowing())
                progressDialog.show();
        } else{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog is null, so callbacks that arrive after onStop can call it
     * without a check.
     */
    private void hideProgress() {
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();
    }

    /**
     * Counts calendar-day boundaries, not 24-hour spans. It moves both dates to midnight and steps
     * the start forward a day at a time until it reaches the end. For example, Monday 23:00 to
     * Tuesday 01:00 gives 1, the same day gives 0, and an end before the start also gives 0. The
     * loop runs once per day in the range.
     */
    public long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = startOfDay(startDate);
        Calendar eDate = startOfDay(endDate);

        long daysBetween = 0;
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Midnight of the given date in the device's default time zone.
     */
    public Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Turns off the compass, zoom and my-location buttons but keeps the my-location layer. The
     * Maps SDK throws SecurityException from setMyLocationEnabled unless location permission has
     * been granted.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map=map;
        map.getUiSettings().setCompassEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMyLocationEnabled(true);
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. The action "go_to_main", in any case,
     * also opens Login, and any other string just closes the dialog.
     */
    public void showDialog(String message,final String action)
    {
        AlertDialog alertDialog =new AlertDialog.Builder(Alerts.this)
                .setTitle("Informap")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface alertDialog, int which) {
                        alertDialog.cancel();
                        if (action.equalsIgnoreCase("go_to_main"))
                            startActivity(new Intent(getApplicationContext(),Login.class));

                    }
                }).create();

        alertDialog.show();
    }

    /**
     * Fetches alerts for vehicleId between fromDate and toDate and replaces the list. alertId is
     * passed through unchanged, and every call in this class uses -1.
     */
    public void loadAlerts(int alertId)
    {
        // Does nothing, with no dialog, when the vehicle id or the range dates are missing;
        // setupDatePickers sets toDate together with currentDate.
        if(vehicleId!=null && fromDate!=null && currentDate!=null)
        {
            showProgress();
            // Counting requests is what allows the spinner listener to filter.
            requestCount++;

            InfofleetApi.getInstance().fetchVehicleAlerts(Alerts.this, "", Integer.parseInt(vehicleId),requestFormat.format(fromDate), requestFormat.format(toDate),alertId ,new JsonArrayCallback() {
                @Override
                public void onError(VolleyError error) {
                    error.printStackTrace();
                    hideProgress();
                }

                @Override
                public void onSuccess(JSONArray vehicleList) {
                    // An empty response takes the else branch. There alertList, which is the
                    // adapter's list, and allAlerts are cleared, the adapter is detached and the
                    // no-data dialog is shown, while positions, modes, dateTimes and alertIds keep
                    // their earlier entries.
                    if (vehicleList.length() > 0 && vehicleList!=null) {
                        // A single row with userId -1 or -2 signals an expired session or missing parameters
                        // and is not read as alerts, so the shown rows and the parallel lists stay.
                        if(vehicleList.length()==1 && sessionCheckPending==1)
                        {
                            try {
                                if (vehicleList.getJSONObject(0).getString("userId").equalsIgnoreCase("-1"))
                                {
                                    hideProgress();
                                    showDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                                    sessionCheckPending=0;
                                    return;
                                }
                                else
                                {
                                    sessionCheckPending=0;
                                }

                                // The earlier branch has already set the flag to 0, so a "-2" row
                                // blocks the list only this once.
                                if (vehicleList.getJSONObject(0).getString("userId").equalsIgnoreCase("-2"))
                                {
                                    hideProgress();
                                    showDialog(getResources().getString(R.string.error_reqparam), "stay_same");
                                    return;
                                }
                                else
                                {
                                    sessionCheckPending=0;
                                }


                            } catch (JSONException e) {
                                Log.d("ERROR", e.getMessage());
                            }
                        }
                        // Inside this branch the length is always at least 1, so a single row that
                        // passed the session checks is parsed as an ordinary alert.
                        if(vehicleList.length()>=1 || sessionCheckPending==0) {
                            try {
                                ArrayList<JSONObject> tableData = new ArrayList<>();
                                // Clearing every list before refilling keeps index i pointing at
                                // the same alert in each one and in allAlerts. Row ids, which are
                                // indexes into allAlerts, can then index positions.
                                positions.clear();
                                dateTimes.clear();
                                modes.clear();
                                alertIds.clear();
                                allAlerts.clear();
                                alertsByName.clear();
                                for (int i = 0; i < vehicleList.length(); i++) {
                                    // The coordinates arrive as strings and are parsed to doubles
                                    // for LatLng.
                                    positions.add(
                                            new LatLng(Double.parseDouble(vehicleList.getJSONObject(i).getString("latitude")),
                                                    Double.parseDouble(vehicleList.getJSONObject(i).getString("longitude"))));
                                    dateTimes.add(vehicleList.getJSONObject(i).getString("dateTime"));
                                    // Here the mode comes from "vmode", while loadLatestAlerts
                                    // reads "currentStatus". Marker titles and colours use
                                    // whichever was stored.
                                    modes.add(vehicleList.getJSONObject(i).getString("vmode"));
                                    alertIds.add(vehicleList.getJSONObject(i).getString("id"));
                                    tableData.add(vehicleList.getJSONObject(i));
                                    allAlerts.add(vehicleList.getJSONObject(i));
                                    // put replaces any earlier alert with the same alertName.
                                    alertsByName.put(vehicleList.getJSONObject(i).getString("alertName"),vehicleList.getJSONObject(i));
                                }

                                for (int i = 0; i < positions.size(); i++) {
                                }

                                showAlerts(tableData);
                                hideProgress();
                            } catch (JSONException e) {
                                Log.e("Json Exception", e.getMessage());
                                listView.setAdapter(null);
                                hideProgress();
                            }}
                    } else {

                        alertList.clear();
                        allAlerts.clear();
                        listView.setAdapter(null);
                        hideProgress();
                        showDialog(getResources().getString(R.string.error_alertnodata),"stay_same");

                    }
                }
            });

        }

    }
    /**
     * Sets dateRangeValid to 0 first and changes it only by the checks below. Equal dates move
     * fromDate to 180 minutes before toDate, but the final else still leaves 0, so refresh must be
     * pressed again; for example 08:00 to 08:00 becomes 05:00 to 08:00 with no request, and the
     * next press is accepted. The limit counts calendar days, so Monday 09:00 to the next Monday
     * 18:00 gives 7 and passes, while the next Tuesday gives 8 and shows a dialog.
     */
    public void validateDateRange()
    {
        dateRangeValid=0;
        // If either date is missing, the flag stays 0 and refresh does nothing.
        if(currentDate!=null && fromDate!=null)
        {

            Log.d("dateinvalidation","dateinvalidation"+currentDate+" "+fromDate+" "+toDate);
            int compareFrom=fromDate.compareTo(toDate);
            if(compareFrom==0)
            {
                showDialog("'From DateTime' can not be equal to 'To DateTime'.","stay_same");
                fromDate=new Date(toDate.getTime()-TimeUnit.MINUTES.toMillis(180));
                fromDatePicker.setInitialDate(fromDate);
                fromDateEdit.setText(displayFormat.format(fromDate));
                dateRangeValid=1;
            }
            int fromGreater=0;
            if(compareFrom>0)
            {
                showDialog("'From DateTime' can not be greater than 'To DateTime'.","stay_same");
                dateRangeValid=0;
                fromGreater=1;
            }
            if(compareFrom<0 && fromGreater==0)
            {
                if(daysBetween(fromDate,toDate)<=7)
                {
                    dateRangeValid=1;
                }
                else
                {
                    showDialog("Maximum allowed time for alert is 7 days.","stay_same");
                    dateRangeValid=0;
                }
            }
            else
            {
                dateRangeValid=0;
            }
        }
    }

    /**
     * Appends to alertNames without clearing it, so calling it twice would list every type twice;
     * onCreate is the only caller. Unlike loadAlerts, the session dialogs here do not return, so
     * parsing goes on after them.
     */
    public void loadAlertTypes()
    {
        InfofleetApi.getInstance().fetchAlertList(Alerts.this, "", new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }

            @Override
            public void onSuccess(JSONArray alertTypes) {
                if (alertTypes.length() > 0 && alertTypes!=null) {



                    if(alertTypes.length()==1 && sessionCheckPending==1)
                    {
                        try {
                            if (alertTypes.getJSONObject(0).getString("userId").equalsIgnoreCase("-1"))
                            {
                                hideProgress();
                                showDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                            }
                            else
                            {
                                sessionCheckPending=0;
                            }

                            if (alertTypes.getJSONObject(0).getString("userId").equalsIgnoreCase("-2"))
                            {
                                hideProgress();
                                showDialog(getResources().getString(R.string.error_reqparam), "stay_same");
                            }
                            else
                            {
                                sessionCheckPending=0;
                            }


                        } catch (JSONException e) {
                            Log.d("ERROR", e.getMessage());
                        }
                    }
                    if(alertTypes.length()>=1 || sessionCheckPending==0) {
                        // "All" sits at position 0, which the refresh click selects again with
                        // setSelection(0).
                        alertNames.add("All");
                        try {
                            for (int i = 0; i < alertTypes.length(); i++) {
                                alertNames.add(alertTypes.getJSONObject(i).getString("alert"));
                            }

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Alerts.this, android.R.layout.simple_spinner_dropdown_item, alertNames);
                            alertTypeSpinner.setAdapter(dataAdapter);

                        } catch (JSONException e) {
                            Log.e("Json Exception", e.getMessage());
                        }

                    }
                }
            }
        });
    }

    /**
     * Sends no vehicle or range. Rows are appended to the parallel lists without clearing them,
     * and allAlerts is not filled, so getView uses each row's position as its id. That position
     * matches the append order only for the first response.
     */
    public void loadLatestAlerts()
    {
        showProgress();
        InfofleetApi.getInstance().fetchAlerts(Alerts.this, "", new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideProgress();
            }

            @Override
            public void onSuccess(JSONArray vehicleList) {
                if (vehicleList.length() > 0 && vehicleList!=null) {
                    if(vehicleList.length()==1 && sessionCheckPending==1)
                    {
                        try {
                            if (vehicleList.getJSONObject(0).getString("userId").equalsIgnoreCase("-1"))
                            {
                                hideProgress();
                                showDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                            }
                            else
                            {
                                sessionCheckPending=0;
                            }

                            if (vehicleList.getJSONObject(0).getString("userId").equalsIgnoreCase("-2"))
                            {
                                hideProgress();
                                showDialog(getResources().getString(R.string.error_reqparam), "stay_same");
                            }
                            else
                            {
                                sessionCheckPending=0;
                            }


                        } catch (JSONException e) {
                            Log.d("ERROR", e.getMessage());
                        }
                    }
                    if(vehicleList.length()>=1 || sessionCheckPending==0) {
                        try {

                            ArrayList<JSONObject> tableData=new ArrayList<>();

                            for (int i = 0; i < vehicleList.length(); i++) {
                                positions.add(
                                        new LatLng(Double.parseDouble(vehicleList.getJSONObject(i).getString("latitude")),
                                                Double.parseDouble(vehicleList.getJSONObject(i).getString("longitude"))));
                                dateTimes.add(vehicleList.getJSONObject(i).getString("dateTime"));
                                // Mode text comes from "currentStatus" for these rows.
                                modes.add(vehicleList.getJSONObject(i).getString("currentStatus"));
                                alertIds.add(vehicleList.getJSONObject(i).getString("id"));
                                tableData.add(vehicleList.getJSONObject(i));
                            }

                            showAlerts(tableData);
                            hideProgress();
                        } catch (JSONException e) {
                            Log.e("Json Exception", e.getMessage());
                            hideProgress();
                        }

                    }
                } else {
                    // An empty response only hides the progress dialog, with no message.
                    hideProgress();
                }
            }
        });
    }



    /**
     * There are four exits. In menu mode with a map shown from a row tap, it opens a new Alerts
     * with the same vehicle id, which starts on the list. In menu mode otherwise, it sets
     * RESULT_OK with status, group and vehicle id for the caller and finishes. Outside menu mode,
     * a map tap also reopens Alerts, and otherwise it goes to MainMenu.
     */
    @Override
    public void onBackPressed()
    {

        if(sessionManager.isToAlertFromMenu()) {
            if(fromMapFlag==1) {
                Log.d("alertfrommap is", "alertmapis" +fromMapFlag);
                Intent intent = new Intent(getApplicationContext(), Alerts.class);
                intent.putExtra("alerts_vehicleid", vehicleId);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
            }
            else {
                // The LiveView class only addresses the result intent. setResult sends it back to
                // whichever activity started this one for a result.
                Intent passIntent = new Intent(getApplicationContext(), LiveView.class);
                passIntent.putExtra("backstatus", selectedStatus);
                passIntent.putExtra("backgroup", selectedGroup);
                passIntent.putExtra("backid", vehicleId);
                setResult(RESULT_OK, passIntent);
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                finish();
            }
        }
        // This is the complement of the first check, so exactly one of the two blocks runs.
        if(!sessionManager.isToAlertFromMenu()) {
            Intent intent;
            if (fromMapFlag==1) {
                intent = new Intent(getApplicationContext(), Alerts.class);
                intent.putExtra("alerts_vehicleid", vehicleId);
            }
            else{
                intent = new Intent(getApplicationContext(), MainMenu.class);
            }

            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
        }
    }
    /**
     * Holds the full, unfiltered rows from the latest loadAlerts. The spinner filters from it, and
     * getView uses indexOf in it for row ids.
     */
    ArrayList<JSONObject> allAlerts=new ArrayList<>();
    String selectedAlertName;

    /**
     * The lists are created before any request starts because the response callbacks write into
     * them. In menu mode, setupDatePickers runs before loadAlerts so that the guard in loadAlerts
     * finds fromDate and currentDate set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        // Map loading is asynchronous and ends in onMapReady with this activity as the callback.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mapLayout=(RelativeLayout)findViewById(R.id.rlMap);
        headingLayout=(LinearLayout)findViewById(R.id.llHeading);
        filterLayout=(RelativeLayout)findViewById(R.id.rlFilter);
        refreshButton=(Button)findViewById(R.id.ivRefresh2);

        sessionManager=new AppPrefs(Alerts.this);


        appLogoImage=(ImageView)findViewById(R.id.ivAppLogo);
        generalHeadingLayout=(RelativeLayout)findViewById(R.id.rlGeneralHeadings);

        headingText=(TextView)findViewById(R.id.tvHeading);

        alertTypeSpinner=(Spinner)findViewById(R.id.spAlertsTypes);


        appLogoImage.setVisibility(View.GONE);
        generalHeadingLayout.setVisibility(View.VISIBLE);
        headingText.setText(getResources().getString(R.string.headingAlerts));

        backImage=(ImageView)findViewById(R.id.ivBack);
        backImage.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_chevron_left)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Made ahead of time. showProgress would create one as well if this were null.
        progressDialog = new ProgressDialog(Alerts.this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        menuImage=(ImageView)findViewById(R.id.ivMenu);
        menuImage.setOnClickListener(new View.OnClickListener() {

                                         @Override
                                         public void onClick(View v) {
                                             com.github.johnkil.print.PrintDrawable.Builder drawable;
                                             // mapShown true means the map is showing and the list
                                             // is hidden. The icon always shows the view a tap
                                             // will switch to.
                                             if(mapShown)
                                             {
                                                 Animation fadeOut = AnimationUtils.loadAnimation(Alerts.this, android.R.anim.fade_out);
                                                 mapLayout.startAnimation(fadeOut);
                                                 mapLayout.setVisibility(View.GONE);
                                                 listView.setVisibility(View.VISIBLE);
                                                 headingLayout.setVisibility(View.VISIBLE);
                                                 mapShown=false;
                                                 drawable = new com.github.johnkil.print.PrintDrawable.Builder(Alerts.this)
                                                         .iconTextRes(R.string.mdi_map)
                                                         .iconColorRes(R.color.white)
                                                         .iconSizeRes(R.dimen.icon_size)
                                                         .iconFont("fonts/materialdesignicons-webfont.ttf");
                                            }
                                             else
                                             {
                                                 mapShown=true;
                                                 Animation fadeOut = AnimationUtils.loadAnimation(Alerts.this, android.R.anim.fade_out);

                                                 mapLayout.setVisibility(View.VISIBLE);
                                                 listView.startAnimation(fadeOut);
                                                 headingLayout.startAnimation(fadeOut);
                                                 listView.setVisibility(View.GONE);
                                                 headingLayout.setVisibility(View.GONE);

                                                 drawable = new com.github.johnkil.print.PrintDrawable.Builder(Alerts.this)
                                                         .iconTextRes(R.string.mdi_view_list)
                                                         .iconColorRes(R.color.white)
                                                         .iconSizeRes(R.dimen.icon_size)
                                                         .iconFont("fonts/materialdesignicons-webfont.ttf");
                                             }
                                             menuImage.setImageDrawable(drawable.build());

                                         }
                                     });



        // Outside menu mode there is no range to pick and no map toggle, but row taps still open
        // the map.
        if(!sessionManager.isToAlertFromMenu())
        {
            filterLayout.setVisibility(View.GONE);
            menuImage.setVisibility(View.GONE);
        }

        fromDateEdit=(EditText)findViewById(R.id.etFromDate);
        toDateEdit=(EditText)findViewById(R.id.etToDate);

        Calendar today = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");

        String lastTime = df.format(today.getTime());
        listView=(ListView)findViewById(R.id.lvAlerts);
        alertList=new ArrayList<JSONObject>();

        ImageView fromDateIcon,toDateIcon;


        fromDateIcon=(ImageView)findViewById(R.id.ivFromDate);
        toDateIcon=(ImageView)findViewById(R.id.ivToDate);
        fromDateIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_calendar)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        toDateIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_calendar)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        positions=new ArrayList<LatLng>();
        alertIds = new ArrayList<String>();
        labels = new ArrayList<String>();
        dateTimes = new ArrayList<String>();
        alertNames=new ArrayList<>();

        modes = new ArrayList<String>();

        nameMap=new HashMap<String, String>();
        alertsByName=new HashMap<String, JSONObject>();

        loadAlertTypes();


        if(!sessionManager.isToAlertFromMenu())
            loadLatestAlerts();
        else
        {
            setupDatePickers();
            intent=getIntent();
            // The vehicle id, group and status extras are read only in menu mode, the mode in
            // which loadAlerts is used.
            vehicleId=intent.getStringExtra("alerts_vehicleid");
            selectedGroup=intent.getIntExtra("selectedgroup", 0);
            selectedStatus=intent.getIntExtra("selectedstatus", 0);
            loadAlerts(-1);
        }

        // Rebuilds the list from allAlerts with the rows whose alertName matches the choice,
        // ignoring case, or with every row for "All". The filtered rows are the same objects held
        // in allAlerts, so their row ids still index the parallel lists.
        alertTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                selectedAlertName=alertTypeSpinner.getSelectedItem().toString();
                if(requestCount>=1 && selectedAlertName!=null) {
                    ArrayList<JSONObject> filteredAlertList=new ArrayList<>();
                    Set<String> keySet= alertsByName.keySet();
                    if(selectedAlertName.length()!=0) {
                        try {
                            for(JSONObject jsonObject:allAlerts){
                                // && binds before ||, so a row is kept when its name matches a
                                // non-"All" choice, or when the choice is "All". With names A, B,
                                // A, choosing "a" keeps two rows.
                                if(!selectedAlertName.equalsIgnoreCase("All") && selectedAlertName.equalsIgnoreCase(jsonObject.getString("alertName")) || (selectedAlertName.equalsIgnoreCase("All")))
                                filteredAlertList.add(jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    showAlerts(filteredAlertList);}

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
        // Clicking it reloads the range and sets the spinner back to "All". The response then
        // replaces the rows once it arrives.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateDateRange();
                if (dateRangeValid == 1) {
                    loadAlerts(-1);
                    alertTypeSpinner.setSelection(0);
                }

            }
        });

        }

    /**
     * An inner class, so it reads allAlerts, positions, modes, dateTimes, map and the layouts
     * straight from the activity. items and originalItems both refer to the list given to the
     * constructor.
     */
    public class AlertsAdapter extends ArrayAdapter<JSONObject> {

        private Activity activity;
        private List<JSONObject> items;
        private List<JSONObject> originalItems;

        private LayoutInflater inflater;
        private AppPrefs sessionManager;

        /**
         * Cached on each row view through setTag, so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            public TextView
                    srNo, speed, driverName, vehicleMake, status, dateTime, location;
            public RelativeLayout statusLayout;
        }

        public AlertsAdapter(Activity activity, int resource, List<JSONObject> objects) {
            super(activity, resource, objects);
            this.activity = activity;
            this.items = objects;
            this.originalItems = objects;
            this.inflater = LayoutInflater.from(activity);
            sessionManager=new AppPrefs(activity);
            getFilter();
        }

        /**
         * Inflates a row or reuses one, fills it from the alert at this position, sets the view id
         * that row clicks use, and attaches the click handler that opens the map.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;


            if (convertView == null) {

                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.row_alerts, null);
                holder.srNo = (TextView) convertView.findViewById(R.id.tvSrNo);
                holder.speed = (TextView) convertView.findViewById(R.id.tvSpeed_list);
                holder.driverName = (TextView) convertView.findViewById(R.id.tvDrivername_list);
                holder.vehicleMake = (TextView) convertView.findViewById(R.id.tvVehiclemake_list);
                holder.status = (TextView) convertView.findViewById(R.id.tvStatus_list);
                holder.dateTime = (TextView) convertView.findViewById(R.id.tvDateTime_list);
                holder.location = (TextView) convertView.findViewById(R.id.tvLocation_list);
                holder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.rlStatus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (items.size() > 0) {

                JSONObject listItem = items.get(position);
                String status;
                // The serial number starts at 1 and follows the shown list, so it restarts after
                // filtering.
                holder.srNo.setText(String.valueOf(position + 1));
                // A missing key throws, and the fields after it are not set, so they keep whatever
                // the view last showed.
                try {
                    status = listItem.getString("vmode");
                    // indexOf finds this same object in allAlerts, so a filtered row keeps its
                    // index in the full list. If a filter leaves only allAlerts item 4, the row at
                    // position 0 gets id 4.
                    convertView.setId(allAlerts.isEmpty() ? position : allAlerts.indexOf(listItem));
                    holder.location.setText(listItem.getString("location"));
                    holder.speed.setText(listItem.getString("alertName"));
                    holder.driverName.setText(listItem.getString("driverName"));
                    holder.vehicleMake.setText(listItem.getString("assetMake")
                            + " " + listItem.getString("assetModel")
                            + " " + listItem.getString("plateNo"));
                    holder.status.setText(status);
                    holder.dateTime.setText(listItem.getString("dateTime"));
                    // Only these four statuses set a colour. Any other status leaves
                    // statusLayout's background as it was.
                    if (status.equalsIgnoreCase("Parked")) {
                        holder.statusLayout.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
                    }
                    if (status.equalsIgnoreCase("No Signal")) {
                        holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.metal_gray));
                    }
                    if (status.equalsIgnoreCase("Moving")) {
                        holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.call_green));
                    }
                    if (status.equalsIgnoreCase("Stopped")) {
                        holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.red));
                    }

                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                }


            }


            // Each click switches to the map and sets fromMapFlag so that back reopens the list.
            // It centres the camera on the alert at zoom 13 and adds a marker titled with its mode
            // and dated in its snippet. Earlier markers are not removed.
            convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keeps the menu toggle in step, so its next tap goes back to the list.
                        mapShown = true;
                        fromMapFlag=1;
                        // getView set the row's id to its alert's index in allAlerts (or to its
                        // position when that is empty), the index into positions, modes, dateTimes.
                        int index = v.getId();
                        Animation fadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                        mapLayout.setVisibility(View.VISIBLE);
                        listView.startAnimation(fadeOut);

                        listView.setVisibility(View.GONE);
                        headingLayout.setVisibility(View.GONE);
                        headingLayout.startAnimation(fadeOut);

                        menuImage.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(Alerts.this)
                                .iconTextRes(R.string.mdi_view_list)
                                .iconColorRes(R.color.white)
                                .iconSizeRes(R.dimen.icon_size)
                                .iconFont("fonts/materialdesignicons-webfont.ttf")
                                .build());

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(positions.get(index))
                                .zoom(13)
                                .build();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        MarkerOptions marker = new MarkerOptions();
                        marker.position(positions.get(index));
                        marker.title(modes.get(index)).snippet(dateTimes.get(index));

                        // The marker colour follows the same four modes as the row colours, and
                        // other modes keep the default marker.
                        if (modes.get(index).equalsIgnoreCase("Parked"))
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue));

                        if (modes.get(index).equalsIgnoreCase("No Signal"))
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_grey));

                        if (modes.get(index).equalsIgnoreCase("Moving"))
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green));

                        if (modes.get(index).equalsIgnoreCase("Stopped"))
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));


                        // Opens the info window right away, so the title and snippet show without
                        // tapping the marker.
                        map.addMarker(marker).showInfoWindow();                }
            });



            return convertView;
        }


    }



    @Override
    public void onStart() {
        super.onStart();

    }


    /**
     * Dismisses and drops the dialog so that it does not outlive the window. The next showProgress
     * builds a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(progressDialog!=null)
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog=null;
        }
    }
}
