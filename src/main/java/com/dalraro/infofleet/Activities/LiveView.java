/*
 * Shows a fleet's live positions as map markers and as a searchable list, and opens a detail panel
 * for one vehicle. onCreate wires the views, fills the status and group spinners through loadModes
 * and loadGroups, and starts loadVehicles. loadVehicles clears the map, adds one marker per row
 * through addMarker, fits the camera and rebinds the list. A marker tap or a list-row tap leads to
 * showVehicle, which fetches that vehicle and fills the panel. The callbacks share map,
 * markerVehicleIds, vehicleSelected and the spinner filters, and the fleet path expects onMapReady
 * to have stored map before its reply arrives.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.storage.AppPrefs;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the History, Alerts and Share Location buttons, the
 * marker-click listener and the map-ready callback. Its layout holds both a map panel and a list
 * panel, and the fields below record which one is showing.
 */
public class LiveView extends FragmentActivity implements
        View.OnClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Coordinates from the latest fleet reply. They are kept in the same index order as vehicleIds
     * and vehicleModes, and loadVehicles uses them to build the camera bounds.
     */
    private ArrayList<LatLng> positions;
    private GoogleMap map;
    /**
     * modeList and groupList back the status and group spinners. loadModes and loadGroups only
     * ever append to them, with "All" added last.
     */
    private ArrayList<String> vehicleIds, modeList, groupList;
    /**
     * The unfiltered rows of the latest fleet reply. Each search keystroke filters against this
     * list and never replaces it.
     */
    private ArrayList<JSONObject> vehicleList;
    private ArrayList<String> vehicleModes;
    /**
     * Links each marker made by addMarker to its vehicle id so that onMarkerClick can find which
     * vehicle was tapped. It is cleared whenever map.clear() removes the markers, so no removed
     * marker can still resolve to an id.
     */
    private HashMap<com.google.android.gms.maps.model.Marker, String> markerVehicleIds;
    /**
     * True while the map panel is visible and the list hidden. The menu icon flips it, and the
     * search field and row clicks reset it to false.
     */
    private boolean mapShown = false;
    /**
     * True while the detail panel for one vehicle is showing. handleViewMode reads it to decide
     * whether a marker tap opens a vehicle or returns to the fleet, and the onCreate refresh
     * listener reads it to decide whether to reload.
     */
    private boolean vehicleSelected = false;
    private boolean historyOpened = false;

    /**
     * Id of the vehicle last opened or tapped. The History, Alerts and Share Location launches
     * pass it on.
     */
    private String vehicleId;
    /**
     * Incremented by every loadVehicles call. The spinner listeners ignore selections while it is
     * below 1, that is, before the first fleet load has been started.
     */
    private int loadCount = 0;
    /**
     * Set to 1 when a fleet request returns an empty array.
     */
    private int noDataFlag = 0;
    /**
     * selectedGroup and selectedStatus hold the spinner item text. Both are null until the
     * matching spinner reports a selection.
     */
    private String selectedGroup;
    private String selectedStatus;
    /**
     * Position of the marker last tapped, taken in onMarkerClick.
     */
    private LatLng selectedLatLng;
    private com.google.android.gms.maps.model.Marker lastMarker = null;

    private RelativeLayout markerClickPanel;
    private RelativeLayout spinnerSearchPanel;
    private RelativeLayout headingPanel;
    private RelativeLayout mapPanel;
    private RelativeLayout timeStampLayout;

    private LinearLayout headingLayout;
    private LinearLayout temp1Layout;
    private LinearLayout temp2Layout;
    private LinearLayout tempsLayout;

    private ListView vehicleListView;

    private Spinner statusSpinner;
    private Spinner groupSpinner;

    /**
     * Rebuilt by showVehicleList, on every search keystroke and after a search is cleared.
     */
    private VehicleAdapter listAdapter;

    /**
     * Type of the vehicle from the latest showVehicle reply. It is set to the empty string when
     * the reply has no vehicleType key, which makes addMarker use the plain icon for that mode.
     */
    private String vehicleType = "";

    private TextView plateText;
    private TextView timeText;
    private TextView dateText;
    private TextView carModelText;
    private TextView vehicleStatusText;
    private TextView statusDurationText;
    private TextView speedText;
    private TextView milesText;
    private TextView temp1Text;
    private TextView temp2Text;
    private TextView locationText;
    private TextView driverNameText;
    private TextView driverPhoneText;
    private TextView headingText;

    private ImageView backIcon, appLogo;
    private ImageView refreshIcon, locationIcon;
    private ImageView menuIcon, searchIcon, clockIcon;
    private ImageView callIcon;

    /**
     * The last row of the latest single-vehicle reply. The location-icon listener reads this field
     * at tap time, so it always recenters on the newest reply.
     */
    private JSONObject selectedVehicle;

    /**
     * One dialog is shared by all requests. onStop sets it to null, and showProgress then builds a
     * new one on the next request.
     */
    private ProgressDialog progressDialog;

    /**
     * Starts at 1. The first one-row reply handled by any of the four callbacks sets it to 0 in
     * every case, because userId cannot equal both "-1" and "-2". After that, later one-row
     * replies skip the session and parameter alerts.
     */
    int sessionCheck = 1;

    /**
     * Stores the caller's list object itself as the unfiltered search source and binds a fresh
     * adapter over it. Later changes to that list object therefore show up in both the adapter and
     * the search.
     */
    private void showVehicleList(ArrayList<JSONObject> vehicleList) {
        this.vehicleList = new ArrayList<JSONObject>();
        this.vehicleList = vehicleList;
        listAdapter = new VehicleAdapter(LiveView.this, R.layout.row_alerts, this.vehicleList);
        vehicleListView.setAdapter(listAdapter);
    }

    /**
     * Draws icon-font glyphs into the detail-panel image views. callIcon is kept as a field
     * because showVehicle attaches or removes its dial listener.
     */
    private void setupIcons() {
        ImageView ivCarIcon = (ImageView) findViewById(R.id.ivCarIcon);
        ImageView ivSpeedGauge = (ImageView) findViewById(R.id.ivSpeedGauge);
        ImageView ivMilesGauge = (ImageView) findViewById(R.id.ivMilesGauge);
        callIcon = (ImageView) findViewById(R.id.ivCall);
        ImageView ivTemp1 = (ImageView) findViewById(R.id.ivTemp1);
        ImageView ivTemp2 = (ImageView) findViewById(R.id.ivTemp2);
        // Every glyph here uses the same font asset, colour resource and size resource; only the
        // glyph string changes from one icon to the next.
        ivTemp1.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_oil_temperature)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        ivTemp2.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_oil_temperature)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        callIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_phone)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        ivCarIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_car)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        ivSpeedGauge.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_gauge)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        ivMilesGauge.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_speedometer)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
    }

    /**
     * Sets up the search field so that touching it or typing into it switches to the list view,
     * and each text change rebuilds the list from the rows of vehicleList that match.
     */
    private void setupSearch() {

        final EditText searchEdit = (EditText) findViewById(R.id.etSearch);

        // Returning false lets the EditText go on handling the touch itself, so it still takes
        // focus and places the cursor after the panels are switched.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mapPanel.setVisibility(View.GONE);
                vehicleListView.setVisibility(View.VISIBLE);
                headingLayout.setVisibility(View.VISIBLE);
                spinnerSearchPanel.setVisibility(View.VISIBLE);
                markerClickPanel.setVisibility(View.GONE);
                mapShown = false;

                menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(LiveView.this)
                        .iconTextRes(R.string.mdi_map)
                        .iconColorRes(R.color.white)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf")
                        .build());

                // Asks for the soft keyboard to stay up while the window has focus, so the list
                // can be filtered right after the switch.
                LiveView.this.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Repeats the switch to the list view, so text that arrives without a touch, such
                // as from a hardware keyboard, still brings the list into view.
                mapPanel.setVisibility(View.GONE);
                vehicleListView.setVisibility(View.VISIBLE);
                headingLayout.setVisibility(View.VISIBLE);
                spinnerSearchPanel.setVisibility(View.VISIBLE);
                markerClickPanel.setVisibility(View.GONE);
                mapShown = false;

                menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(LiveView.this)
                        .iconTextRes(R.string.mdi_map)
                        .iconColorRes(R.color.white)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf")
                        .build());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A new list of matches is built on each change, so narrowing or widening the
                // search always starts again from the full vehicleList.
                ArrayList<JSONObject> vehicleList = new ArrayList<JSONObject>();

                // The key is trimmed and lower-cased, and the haystacks are lower-cased too, so
                // matching is a case-insensitive substring test. For example, the input " TOY "
                // becomes "toy" and matches a row whose assetMake is "Toyota".
                String searchKey = searchEdit.getText().toString().trim().toLowerCase();

                if (searchKey.length() > 0) {

                    if (LiveView.this.vehicleList != null) {

                        for (int i = 0; i < LiveView.this.vehicleList.size(); i++) {
                            try {
                                // Three haystacks are tested: the driver, then make, model and
                                // plate joined by spaces, and then the location. A row that lacks
                                // any of these keys throws a JSONException, which the per-row
                                // catch turns into skipping that row.
                                String driverName = LiveView.this.vehicleList.get(i).
                                        getString("driver").toLowerCase();

                                String vehicleMakeAndModel = LiveView.this.vehicleList.get(i)
                                        .getString("assetMake").toLowerCase()
                                        + " " + LiveView.this.vehicleList.get(i).getString("assetModel").toLowerCase()
                                        + " " + LiveView.this.vehicleList.get(i).getString("plateNo").toLowerCase();

                                String vehicleLocation = LiveView.this.vehicleList.get(i).
                                        getString("location").toLowerCase();

                                if (driverName.contains(searchKey) ||
                                        vehicleMakeAndModel.contains(searchKey) ||
                                        vehicleLocation.contains(searchKey)) {
                                    vehicleList.add(LiveView.this.vehicleList.get(i));
                                }

                                // The adapter is rebuilt after each row is tested, so the one left
                                // bound at the end holds every match. When nothing matches, an
                                // empty list is shown. When vehicleList is empty, the loop never
                                // runs and the previous adapter stays bound.
                                listAdapter = new VehicleAdapter(LiveView.this,
                                        R.layout.row_alerts, vehicleList);

                                vehicleListView.setAdapter(listAdapter);

                            } catch (JSONException ignored) {
                            }
                        }
                    }
                } else {
                    // An empty key restores the full list. It is only bound if the list already
                    // has an adapter, so clearing the field before the first fleet load binds
                    // nothing.
                    listAdapter = new VehicleAdapter(LiveView.this,
                            R.layout.row_alerts, LiveView.this.vehicleList);

                    if (vehicleListView.getAdapter() != null)
                        vehicleListView.setAdapter(listAdapter);
                }
            }
        });
    }

    /**
     * Reuses the existing dialog, or builds one if onStop has cleared it, and returns early when
     * the dialog is already showing, so overlapping requests never stack dialogs.
     */
    private void showProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                return;
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);

            // A dialog built just above is not showing yet, so this branch always falls through to
            // show().
            if (progressDialog.isShowing())
                return;
        }

        progressDialog.show();
    }

    /**
     * Does nothing when there is no dialog or it is already hidden, so every callback path can
     * call it without checking.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Picks the marker icon from mode (Parked, Moving, Stopped or No Signal, compared ignoring
     * case) and then from vehicleType. mode, vehicleType and angle must not be null. angle is
     * either the literal text "null" or a string that Float.parseFloat accepts. A mode outside the
     * four leaves the map's default marker icon.
     */
    public void addMarker(double latitude, double longitude, String vehicleId,
                          String mode, String vehicleType, String angle) {

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));

        Log.d("angle ", "angle  " + angle);

        // The four mode tests are separate ifs, but since the modes differ, at most one of them
        // applies. The drawable suffixes follow the mode: blue for Parked, green for Moving, red
        // for Stopped and grey for No Signal.
        if (mode.equalsIgnoreCase("Parked")) {
            if (vehicleType.equalsIgnoreCase("Heavy Truck")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.heavytrck_marker_blue));

                // Rotation is in degrees clockwise, so the angle "90" turns the icon a quarter
                // turn clockwise. The text "null" leaves the icon unrotated.
                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Bike")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.bike_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Pick up")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.pickup_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Bus")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.bus_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Boat")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ship_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Light Truck")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.lighttrck_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Car")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.car_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Delivery Van")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.delivry_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Drilling Industry Equipment")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.constrution_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Fire Engine")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.fire_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Ambulance")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ambulance_marker_blue));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else {
                // A vehicle type not listed above gets the plain icon for the mode, and it gets no
                // rotation even when angle is present.
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.marker_blue));
            }
        }
        // Same type lookup as for Parked, using the icons with the green suffix.
        if (mode.equalsIgnoreCase("Moving")) {
            if (vehicleType.equalsIgnoreCase("Heavy Truck")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.heavytrck_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Bike")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.bike_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Pick up")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.pickup_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Bus")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.bus_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Boat")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ship_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Light Truck")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.lighttrck_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Car")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.car_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Delivery Van")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.delivry_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Drilling Industry Equipment")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.constrution_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Fire Engine")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.fire_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Ambulance")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ambulance_marker_green));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ic_marker_green));
            }
        }
        // Same type lookup again, using the icons with the red suffix.
        if (mode.equalsIgnoreCase("Stopped")) {
            if (vehicleType.equalsIgnoreCase("Heavy Truck")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.heavytrck_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Bike")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.bike_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Pick up")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.pickup_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Bus")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.bus_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Boat")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ship_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Light Truck")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.lighttrck_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Car")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.car_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Delivery Van")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.delivry_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Drilling Industry Equipment")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.constrution_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Fire Engine")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.fire_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Ambulance")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ambulance_marker_red));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.marker_red));
            }
        }
        // Same type lookup again, using the icons with the grey suffix.
        if (mode.equalsIgnoreCase("No Signal")) {
            if (vehicleType.equalsIgnoreCase("Heavy Truck")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.heavytrck_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Bike")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.bike_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Pick up")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.pickup_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Bus")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.bus_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Boat")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ship_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Light Truck")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.lighttrck_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Car")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.car_marker_grey));
                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Delivery Van")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.delivry_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Drilling Industry Equipment")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.constrution_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Fire Engine")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.fire_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else if (vehicleType.equalsIgnoreCase("Ambulance")) {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.ambulance_marker_grey));

                if (!angle.equals("null")) {
                    markerOptions.rotation(Float.parseFloat(angle));
                }
            } else {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.
                        fromResource(R.drawable.marker_grey));
            }
        }

        // lastMarker ends up as the most recently added marker, whether or not the user picked
        // it.
        lastMarker = map.addMarker(markerOptions);

        // The marker object is the key, so onMarkerClick can look up the vehicle id straight from
        // the marker it receives.
        markerVehicleIds.put(lastMarker, vehicleId);
    }

    /**
     * Runs once the map fragment has its map ready. Until then map is null. The compass, the zoom
     * buttons and the my-location button are hidden, while the blue my-location dot stays on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Marker taps go to onMarkerClick, which needs markerVehicleIds to be filled by addMarker.
        map.setOnMarkerClickListener(LiveView.this);
        map.setMyLocationEnabled(true);
    }

    /**
     * Switches to single-vehicle mode, clears every marker, finds the detail views and requests
     * the vehicle whose id is vId. vId must parse as an int. While the panel is open, the menu
     * icon is hidden and vehicleSelected is true.
     */
    public void showVehicle(String vId) {

        vehicleId = vId;
        spinnerSearchPanel.setVisibility(View.GONE);
        markerClickPanel.setVisibility(View.VISIBLE);
        // Markers and their id mapping are cleared together, so only the one marker this request
        // adds can be tapped.
        map.clear();
        markerVehicleIds.clear();
        menuIcon.setVisibility(View.GONE);
        vehicleSelected = true;

        // These detail fields are only assigned here, so they stay null until showVehicle has run
        // once. Share Location reads plateText, driverNameText, driverPhoneText, carModelText and
        // locationText.
        timeStampLayout = (RelativeLayout) findViewById(R.id.rlTimeStamp);
        plateText = (TextView) findViewById(R.id.tvCarPlateNum);
        timeText = (TextView) findViewById(R.id.tvTime);
        dateText = (TextView) findViewById(R.id.tvDate);
        carModelText = (TextView) findViewById(R.id.tvCarModel);
        vehicleStatusText = (TextView) findViewById(R.id.tvVehicleStatus);
        statusDurationText = (TextView) findViewById(R.id.ivRedCircle);
        speedText = (TextView) findViewById(R.id.tvSpeed);
        milesText = (TextView) findViewById(R.id.tvMiles);
        temp1Text = (TextView) findViewById(R.id.tvTemp1);
        temp2Text = (TextView) findViewById(R.id.tvTemp2);
        locationText = (TextView) findViewById(R.id.tvLocation);
        driverNameText = (TextView) findViewById(R.id.tvNameBottomPanel);
        driverPhoneText = (TextView) findViewById(R.id.tvDriverID);

        temp1Layout = (LinearLayout) findViewById(R.id.temp1lay);
        temp2Layout = (LinearLayout) findViewById(R.id.temp2lay);
        tempsLayout = (LinearLayout) findViewById(R.id.llTemps);

        // The dialog is hidden again by onError, by a session or parameter alert, after the panel
        // is filled, or in the JSON catch.
        showProgress();

        /*-------------------------data request for the particular vehicle-----------------------*/

        InfofleetApi.getInstance().fetchLiveVehicle(LiveView.this,
                Integer.parseInt(vehicleId),
                new JsonArrayCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        error.printStackTrace();
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        // An empty array reaches none of the branches below, so the panel and the
                        // progress dialog stay as they are.
                        if (jsonArray.length() > 0 && jsonArray != null) {

                            // A one-row reply is checked for a status reply while sessionCheck is
                            // still 1. A userId of "-1" shows the session-expired alert, which
                            // leads to the login screen. A userId of "-2" shows the
                            // request-parameter alert and stays here.
                            if (jsonArray.length() == 1 && sessionCheck == 1) {
                                try {
                                    if (jsonArray.getJSONObject(0).getString("userId")
                                            .equalsIgnoreCase("-1")) {

                                        hideProgress();
                                        showAlert(getResources().getString(
                                                R.string.error_seesionexpired), "go_to_main");
                                    } else {
                                        sessionCheck = 0;
                                    }

                                    if (jsonArray.getJSONObject(0).getString("userId")
                                            .equalsIgnoreCase("-2")) {

                                        hideProgress();
                                        showAlert(getResources().getString(
                                                R.string.error_reqparam), "stay_same");
                                    } else {
                                        sessionCheck = 0;
                                    }
                                } catch (JSONException e) {
                                    Log.d("ERROR", e.getMessage());
                                }
                            }

                            // A one-row status reply ("-1" or "-2") is no vehicle, so nothing of it is shown.
                            if (jsonArray.length() > 1 || !jsonArray.optJSONObject(0).optString("userId").matches("-1|-2")) {

                                // With several rows, selectedVehicle ends up as the last one. For
                                // three rows that is index 2, and only that vehicle is drawn and
                                // shown.
                                try {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        selectedVehicle = jsonArray.getJSONObject(i);
                                    }

                                    //---get the vehicle type-----------------------------*

                                    try {
                                        // Any failure reading the type, including a missing key,
                                        // falls back to the empty string instead of aborting the
                                        // panel.
                                        vehicleType = selectedVehicle.getString("vehicleType");
                                    } catch (Exception e) {
                                        vehicleType = "";
                                    }

                                    LatLng latlng = new LatLng(Double.parseDouble(selectedVehicle
                                            .getString("latitude")), Double.parseDouble(
                                            selectedVehicle.getString("longitude")));

                                    addMarker(Double
                                                    .parseDouble(selectedVehicle
                                                            .getString("latitude")),
                                            Double.parseDouble(selectedVehicle
                                                    .getString("longitude")),
                                            selectedVehicle.getString("vehicleId"),
                                            selectedVehicle.getString("vmode"), vehicleType,
                                            selectedVehicle.getString("angle"));

                                    // The camera first jumps to the vehicle and then animates to
                                    // zoom 16 with a 30-degree tilt, so the animation starts from
                                    // the vehicle's position.
                                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latlng));

                                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng)
                                            .zoom(16.0F).tilt(30.0F).build();
                                    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory
                                            .newCameraPosition(cameraPosition));

                                    // The time-stamp bar uses the same colours for each mode as
                                    // the list rows' status panel in VehicleAdapter.
                                    String mode = selectedVehicle.getString("vmode");

                                    if (mode.equalsIgnoreCase("Parked")) {
                                        timeStampLayout.setBackgroundColor(getResources()
                                                .getColor(android.R.color.holo_blue_dark));
                                    }
                                    if (mode.equalsIgnoreCase("No Signal")) {
                                        timeStampLayout.setBackgroundColor(getResources()
                                                .getColor(R.color.metal_gray));
                                    }
                                    if (mode.equalsIgnoreCase("Moving")) {
                                        timeStampLayout.setBackgroundColor(getResources()
                                                .getColor(R.color.call_green));
                                    }
                                    if (mode.equalsIgnoreCase("Stopped")) {
                                        timeStampLayout.setBackgroundColor(getResources()
                                                .getColor(R.color.red));
                                    }

                                    // The plate is followed by vUniqueId in parentheses.
                                    plateText.setText(selectedVehicle.getString("plateNo") + " (" + selectedVehicle.getString("vUniqueId") + ")");
                                    // dateTime is expected as a date and a time separated by one
                                    // space, with the date written as year-month-day. The text
                                    // after the space is shown as the time.
                                    timeText.setText(selectedVehicle.getString("dateTime").split(" ")[1]);

                                    String[] miniDate = selectedVehicle.getString("dateTime").split(" ")[0]
                                            .split("-");

                                    String yr = miniDate[0];
                                    String mnt = miniDate[1];
                                    String dt = miniDate[2];

                                    DateFormatSymbols dfs = new DateFormatSymbols(Locale.ENGLISH);
                                    String[] monthNames = dfs.getMonths();

                                    // The month text is turned into an index into the English
                                    // month names. For example, "03" gives 3, index 2, "March".
                                    // The names array is 0-based, hence the minus one.
                                    int monthNumber = Integer.parseInt(mnt);

                                    String monthName = monthNames[monthNumber - 1];

                                    // The date is shown as year, month name and day, with single
                                    // spaces between them.
                                    dateText.setText(yr + " " + monthName + " " + dt);
                                    carModelText.setText(selectedVehicle.getString("make") + " "
                                            + selectedVehicle.getString("modelName"));
                                    vehicleStatusText.setText(mode);

                                    statusDurationText.setText(selectedVehicle.getString("statusDuration"));

//---------------------------------speed value-------------------------------------------------

                                    int speedInt = 0;

                                    try {
                                        speedInt = (int) Math.round(Double.parseDouble(selectedVehicle
                                                .getString("speed")));
                                    } catch (Exception ignored) {
                                    }

                                    speedText.setText(Integer.toString(speedInt) + " KM/H");

                                    /* odometer */
                                    milesText.setText(selectedVehicle.getString("currentOdometer") + " KM");

                                    /* temperature */

                                    String temp1 = selectedVehicle.getString("tSensor1");
                                    String temp2 = selectedVehicle.getString("tSensor2");
                                    final String driverPhone = selectedVehicle.getString("driverPhone");

                                    // A sensor whose value is the text "NULL" in any case is
                                    // hidden. When both are "NULL", the whole temperature row is
                                    // hidden. A value such as "21.5" shows as "Temp1: 21.5 °C".
                                    if (temp1.equalsIgnoreCase("NULL") && temp2.equalsIgnoreCase("NULL")) {
                                        tempsLayout.setVisibility(View.GONE);
                                    } else {
                                        tempsLayout.setVisibility(View.VISIBLE);
                                    }

                                    if (temp1.equalsIgnoreCase("NULL")) {
                                        temp1Layout.setVisibility(View.GONE);
                                    } else {

                                        temp1Layout.setVisibility(View.VISIBLE);
                                        temp1Text.setText("Temp1: " + temp1 + " \u00B0C");
                                    }

                                    if (temp2.equalsIgnoreCase("NULL")) {
                                        temp2Layout.setVisibility(View.GONE);
                                    } else {

                                        temp2Layout.setVisibility(View.VISIBLE);
                                        temp2Text.setText("Temp2: " + temp2 + " \u00B0C");
                                    }

                                    locationText.setText(selectedVehicle.getString("location"));
                                    driverNameText.setText(selectedVehicle.getString("driverName"));
                                    driverPhoneText.setText(driverPhone);

                                    /* dial the driver's phone */
                                    if (driverPhone != null && driverPhone.length() != 0) {

                                        // Both the phone number and the call icon open the dialer
                                        // with the number filled in. ACTION_DIAL only opens the
                                        // dialer and does not place the call.
                                        driverPhoneText.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                                intent.setData(Uri.parse("tel:" + driverPhone));
                                                startActivity(intent);
                                            }
                                        });

                                        callIcon.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                                intent.setData(Uri.parse("tel:" + driverPhone));
                                                startActivity(intent);

                                            }
                                        });
                                    } else {
                                        // No number: the previous vehicle's dial taps are dropped.
                                        driverPhoneText.setOnClickListener(null);
                                        callIcon.setOnClickListener(null);
                                    }
                                    // A new listener replaces the last one on every reply. It
                                    // reads selectedVehicle when tapped, then jumps to that
                                    // vehicle and animates to zoom 16 with a 30-degree tilt, like
                                    // the first view.
                                    locationIcon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            try {
                                                LatLng latlng = new LatLng(Double
                                                        .parseDouble(selectedVehicle
                                                                .getString("latitude")), Double.parseDouble(selectedVehicle
                                                        .getString("longitude")));

                                                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latlng));

                                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                                        .target(latlng).zoom(16.0F).tilt(30.0F).build();
                                                map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                                            } catch (JSONException e) {
                                                Log.d("Error", e.getMessage());
                                            }
                                        }
                                    });

                                    hideProgress();

                                } catch (JSONException e) {
                                    // A missing key or bad JSON stops filling at that point. The
                                    // fields set before it keep their new values, and the rest
                                    // keep what the previous vehicle left.
                                    Log.e("Json Exception", e.getMessage());
                                    hideProgress();
                                }
                            }
                        }
                    }

                });
    }

/*------------------------------------view mode handling-----------------------------------*/

    public void handleViewMode(final String vehicleId, String mode) {

        // "mapview" toggles. With no vehicle open, it opens vehicleId and makes refresh re-fetch
        // that vehicle. With one open, it returns to the fleet, reloads it with the current
        // spinner filters and makes refresh reload the fleet. So a marker tap while a vehicle is
        // open goes back to the fleet. "listview" always opens the vehicle.
        if (mode.equalsIgnoreCase("mapview")) {

            if (!vehicleSelected) {
                showVehicle(vehicleId);
                locationIcon.setVisibility(View.VISIBLE);

                // Replaces the refresh listener set in onCreate. The listener captures vehicleId,
                // so refresh keeps fetching the same vehicle until the next mode switch.
                refreshIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVehicle(vehicleId);
                    }
                });
            } else {
                vehicleSelected = false;
                menuIcon.setVisibility(View.VISIBLE);
                locationIcon.setVisibility(View.GONE);
                spinnerSearchPanel.setVisibility(View.VISIBLE);
                markerClickPanel.setVisibility(View.GONE);

                loadVehicles(selectedStatus, selectedGroup);

                refreshIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadVehicles(selectedStatus, selectedGroup);
                    }
                });
            }
        }

        if (mode.equalsIgnoreCase("listview")) {
            showVehicle(vehicleId);
        }
    }

    /**
     * Resolves the tapped marker to its vehicle id through markerVehicleIds and hands it to
     * handleViewMode. Returning true consumes the tap, so the map does not open an info window or
     * center on the marker itself.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {

        selectedLatLng = marker.getPosition();
        vehicleId = markerVehicleIds.get(marker);

        handleViewMode(vehicleId, "mapview");

        return true;
    }

    /**
     * Requests every vehicle that matches status and group. A reply with rows replaces the
     * markers, the parallel lists and the list adapter, then fits the camera around all positions.
     * An empty reply moves the camera to a fixed point and clears both the map and the list.
     */
    public void loadVehicles(String status, String group) {
        loadCount++;
        showProgress();

        /*-------------------------get all vehicles data-----------------------*/

        InfofleetApi.getInstance().fetchLiveByMode(LiveView.this,
                status, group,
                new JsonArrayCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        error.printStackTrace();
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        if (jsonArray.length() > 0 && jsonArray != null) {

                            // Same session and parameter check on a one-row reply as in
                            // showVehicle.
                            if (jsonArray.length() == 1 && sessionCheck == 1) {
                                try {
                                    if (jsonArray.getJSONObject(0).getString("userId")
                                            .equalsIgnoreCase("-1")) {

                                        hideProgress();
                                        showAlert(getResources().getString(
                                                R.string.error_seesionexpired), "go_to_main");
                                    } else {
                                        sessionCheck = 0;
                                    }

                                    if (jsonArray.getJSONObject(0).getString("userId")
                                            .equalsIgnoreCase("-2")) {

                                        hideProgress();
                                        showAlert(getResources().getString(
                                                R.string.error_reqparam), "stay_same");
                                    } else {
                                        sessionCheck = 0;
                                    }
                                } catch (JSONException e) {
                                    Log.d("ERROR", e.getMessage());
                                }
                            }

                            // A one-row status reply ("-1" or "-2") is no vehicle, so nothing of it is shown.
                            if (jsonArray.length() > 1 || !jsonArray.optJSONObject(0).optString("userId").matches("-1|-2")) {

                                ArrayList<JSONObject> objList = new ArrayList<JSONObject>();
                                try {
                                    // Everything is cleared before the loop, so the reply replaces
                                    // the earlier fleet and is never appended to it.
                                    map.clear();
                                    markerVehicleIds.clear();
                                    positions.clear();
                                    vehicleIds.clear();
                                    vehicleModes.clear();

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        positions.add(new LatLng(Double
                                                .parseDouble(jsonArray.getJSONObject(i)
                                                        .getString("latitude")), Double.parseDouble(jsonArray
                                                .getJSONObject(i).getString("longitude"))));
                                        vehicleIds.add(jsonArray.getJSONObject(i).getString("vehicleId"));
                                        vehicleModes.add(jsonArray.getJSONObject(i).getString("vmode"));

                                        objList.add(jsonArray.getJSONObject(i));

                                        // Unlike showVehicle, vehicleType is read without a
                                        // fallback. A row missing it, or any other key, jumps to
                                        // the catch: earlier rows keep their markers, while
                                        // showVehicleList and the camera fit are skipped.
                                        addMarker(
                                                Double.parseDouble(jsonArray
                                                        .getJSONObject(i)
                                                        .getString("latitude")),
                                                Double.parseDouble(jsonArray
                                                        .getJSONObject(i)
                                                        .getString("longitude")),
                                                jsonArray.getJSONObject(i).getString(
                                                        "vehicleId"), jsonArray
                                                .getJSONObject(i).getString(
                                                        "vmode"), jsonArray
                                                .getJSONObject(i).getString(
                                                        "vehicleType"),
                                                jsonArray.getJSONObject(i).getString(
                                                        "angle")
                                        );

                                    }
                                    showVehicleList(objList);
                                    // The bounds grow to include every returned position, and the
                                    // camera fits them with 180 pixels of padding on each side.
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    for (int i = 0; i < positions.size(); i++) {
                                        builder.include(positions.get(i));
                                    }
                                    com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
                                            builder.build(), 180);
                                    map.moveCamera(cu);

                                    hideProgress();

                                } catch (
                                        JSONException e
                                        )

                                {
                                    Log.e("Json Exception", e.getMessage());
                                    hideProgress();
                                }
                            }
                        } else {
                            // The map null checks on this path let an empty reply be handled even
                            // before onMapReady. Here the camera goes to a fixed point at zoom 6
                            // with a 30-degree tilt.
                            hideProgress();
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                                    new LatLng(25.255113, 55.290204)).zoom(6.0F).tilt(30.0F).build();
                            if (map != null)
                                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
                                        .newCameraPosition(cameraPosition));
                            noDataFlag = 1;
                            // The adapter is removed only when it has rows, which leaves the list
                            // empty.
                            if (vehicleListView.getAdapter() != null && vehicleListView
                                    .getAdapter().getCount() > 0) {
                                vehicleListView.setAdapter(null);
                            }
                            if (map != null)
                                map.clear();
                        }
                    }
                }

        );
    }

    /**
     * Shows a dialog that cannot be cancelled and has one button. With mode "go_to_main", pressing
     * it starts the login screen. Any other mode only closes the dialog. This activity is not
     * finished either way.
     */
    public void showAlert(String error, final String mode) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Trackwise").setMessage(error).setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        if (mode.equalsIgnoreCase("go_to_main")) {
                            startActivity(new Intent(getApplicationContext(), Login.class));
                        }
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();

    }

    /**
     * Requests the vehicle modes and fills the status spinner. Once the spinner reports a
     * selection, the listener in onCreate stores it in selectedStatus.
     */
    public void loadModes() {

        InfofleetApi.getInstance().fetchModes(LiveView.this,
                new JsonArrayCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        error.printStackTrace();
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        // Same session and parameter check as in the vehicle callbacks, though an
                        // error here never shows or hides a dialog of its own.
                        if (jsonArray.length() > 0 && jsonArray != null) {

                            if (jsonArray.length() == 1 && sessionCheck == 1) {
                                try {
                                    if (jsonArray.getJSONObject(0).getString("userId")
                                            .equalsIgnoreCase("-1")) {

                                        hideProgress();
                                        showAlert(getResources().getString(
                                                R.string.error_seesionexpired), "go_to_main");
                                    } else {
                                        sessionCheck = 0;
                                    }

                                    if (jsonArray.getJSONObject(0).getString("userId")
                                            .equalsIgnoreCase("-2")) {

                                        hideProgress();
                                        showAlert(getResources().getString(
                                                R.string.error_reqparam), "stay_same");
                                    } else {
                                        sessionCheck = 0;
                                    }
                                } catch (JSONException e) {
                                    Log.d("ERROR", e.getMessage());
                                }
                            }

                            // Each row's "mode" is appended, then "All". For example, rows Moving
                            // and Parked give the spinner items Moving, Parked, All. modeList is
                            // never cleared, so a second call would repeat the items.
                            if (jsonArray.length() >= 1 || sessionCheck == 0) {

                                try {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        modeList.add(jsonArray.getJSONObject(i)
                                                .getString("mode"));
                                    }
                                    modeList
                                            .add("All");
                                    ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(LiveView.this,
                                            android.R.layout.simple_spinner_dropdown_item, modeList);

                                    statusSpinner.setAdapter(modeAdapter);

                                } catch (JSONException e) {
                                    Log.e("Json Exception", e.getMessage());
                                }
                            }
                        }
                    }

                });
    }

    /**
     * Same flow as loadModes, but for the groupName values that feed the group spinner. The "All"
     * entry again goes last.
     */
    public void loadGroups() {

        InfofleetApi.getInstance().fetchGroups(LiveView.this,
                new JsonArrayCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        error.printStackTrace();
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        if (jsonArray.length() > 0 && jsonArray != null) {

                            if (jsonArray.length() == 1 && sessionCheck == 1) {
                                try {
                                    if (jsonArray.getJSONObject(0).getString("userId")
                                            .equalsIgnoreCase("-1")) {

                                        hideProgress();
                                        showAlert(getResources().getString(
                                                R.string.error_seesionexpired), "go_to_main");
                                    } else {
                                        sessionCheck = 0;
                                    }

                                    if (jsonArray.getJSONObject(0).getString("userId")
                                            .equalsIgnoreCase("-2")) {

                                        hideProgress();
                                        showAlert(getResources().getString(
                                                R.string.error_reqparam), "stay_same");
                                    } else {
                                        sessionCheck = 0;
                                    }
                                } catch (JSONException e) {
                                    Log.d("ERROR", e.getMessage());
                                }
                            }

                            // For example, rows North and South give the group spinner items
                            // North, South, All.
                            if (jsonArray.length() >= 1 || sessionCheck == 0) {

                                try {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        groupList.add(jsonArray.getJSONObject(i).getString("groupName"));
                                    }
                                    groupList.add("All");
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(LiveView.this,
                                            android.R.layout.simple_spinner_dropdown_item, groupList);

                                    groupSpinner.setAdapter(adapter);
                                } catch (JSONException e) {
                                    Log.e("Json Exception", e.getMessage());
                                }
                            }
                        }
                    }

                });
    }

    /**
     * The order of setup matters: the map is requested first, and the views, lists and marker map
     * are created before any request can reply. Then the spinner data is fetched, saved spinner
     * positions are restored, search is wired, the first fleet load starts, and finally the
     * spinner listeners are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later, and map stays null until it does.
        mapFragment.getMapAsync(this);

        markerClickPanel = (RelativeLayout) findViewById(R.id.rlMarkerClickPanel);
        spinnerSearchPanel = (RelativeLayout) findViewById(R.id.rlSpinnerSearch);
        headingLayout = (LinearLayout) findViewById(R.id.llHeading);
        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingPanel = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingText = (TextView) findViewById(R.id.tvHeading);
        mapPanel = (RelativeLayout) findViewById(R.id.rlMap);

        statusSpinner = (Spinner) findViewById(R.id.spStatus);
        groupSpinner = (Spinner) findViewById(R.id.spGroup);

        // The app logo is hidden, and the heading panel shows this screen's title instead.
        appLogo.setVisibility(View.GONE);
        headingPanel.setVisibility(View.VISIBLE);
        headingText.setText(getResources().getString(R.string.headingLiveView));

        backIcon = (ImageView) findViewById(R.id.ivBack);

        backIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_chevron_left)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, which opens the main menu rather than just closing
                // this screen.
                onBackPressed();

            }
        });

        refreshIcon = (ImageView) findViewById(R.id.ivRefresh);

        refreshIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_autorenew)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        // This first refresh listener reloads the fleet only when no vehicle is open.
        // handleViewMode replaces it once a vehicle is opened or the fleet is reopened.
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!vehicleSelected) {
                    loadVehicles(selectedStatus, selectedGroup);
                }
            }
        });

        // The recenter icon stays hidden until a vehicle panel is opened.
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        locationIcon.setVisibility(View.GONE);

        locationIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_map_marker)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        menuIcon = (ImageView) findViewById(R.id.ivMenu);
        menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_view_list)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mapShown is true while the map panel is showing and the list is hidden. Each
                // tap flips it, and the icon always shows the other view.
                if (mapShown) {
                    // Going back to the list also restores the filter panel and hides the detail
                    // panel. Going to the map, in the else branch, leaves those two panels as they
                    // are.
                    mapPanel.setVisibility(View.GONE);
                    vehicleListView.setVisibility(View.VISIBLE);
                    headingLayout.setVisibility(View.VISIBLE);
                    spinnerSearchPanel.setVisibility(View.VISIBLE);
                    markerClickPanel.setVisibility(View.GONE);
                    mapShown = false;

                    menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(LiveView.this)
                            .iconTextRes(R.string.mdi_map)
                            .iconColorRes(R.color.white)
                            .iconSizeRes(R.dimen.icon_size)
                            .iconFont("fonts/materialdesignicons-webfont.ttf")
                            .build());
                } else {
                    mapShown = true;
                    mapPanel.setVisibility(View.VISIBLE);
                    vehicleListView.setVisibility(View.GONE);
                    headingLayout.setVisibility(View.GONE);

                    menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(LiveView.this)
                            .iconTextRes(R.string.mdi_view_list)
                            .iconColorRes(R.color.white)
                            .iconSizeRes(R.dimen.icon_size)
                            .iconFont("fonts/materialdesignicons-webfont.ttf")
                            .build());
                }
            }
        });

        searchIcon = (ImageView) findViewById(R.id.ivSearch);

        searchIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_magnify)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        vehicleListView = (ListView) findViewById(R.id.lvLiveView);

        /*----------------icon setting----------------------*/

        clockIcon = (ImageView) findViewById(R.id.ivSmallClock);

        clockIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(LiveView.this)
                .iconTextRes(R.string.mdi_clock)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        // The three buttons share this activity's onClick, which tells them apart by view id.
        Button btHistory = (Button) findViewById(R.id.btHistory);
        Button btAlerts = (Button) findViewById(R.id.btAlerts);
        Button btShareLocation = (Button) findViewById(
                R.id.btShareLocation);

        btHistory.setOnClickListener(this);
        btAlerts.setOnClickListener(this);
        btShareLocation
                .setOnClickListener(this);

        // This dialog is built up front. showProgress would also build one on demand if it were
        // missing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // These lists and the marker map must exist before any fleet reply arrives, because the
        // success callback clears them right away.
        positions = new ArrayList<LatLng>();
        vehicleIds = new ArrayList<String>();
        modeList = new ArrayList<String>();
        groupList = new ArrayList<String>();
        vehicleModes = new ArrayList<String>();

        markerVehicleIds = new HashMap<com.google.android.gms.maps.model.Marker, String>();

        /*-------------------spinner initialize*--------------------------*/

        loadModes();
        loadGroups();

        setupIcons();

        // Restores the spinner positions that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            groupSpinner.setSelection(savedInstanceState.getInt("spgroupselection",
                    0));
            statusSpinner.setSelection(savedInstanceState.getInt("spstatusselection",
                    0));
        }

        setupSearch();
        // The first load uses the fixed filters "Moving" and "Admin", because the spinner lists
        // are still being fetched at this point.
        loadVehicles("Moving", "Admin");

        // A selection reloads the fleet only when a first load has started and both filters are
        // non-empty. For example, a status chosen before any group has been reported only updates
        // selectedStatus. When it passes, the markers are cleared before the new request.
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                selectedStatus = statusSpinner.getSelectedItem().toString();

                if (loadCount < 1 || selectedStatus == null || selectedGroup == null ||
                        selectedStatus.length() == 0 || selectedGroup.length() == 0) {
                    return;
                }

                if (map != null)
                    map.clear();

                loadVehicles(selectedStatus, selectedGroup);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Mirrors the status listener: a group choice triggers a reload only once a status is also
        // known.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                selectedGroup = groupSpinner.getSelectedItem().toString();

                if (loadCount < 1 || selectedStatus == null || selectedGroup == null ||
                        selectedStatus.length() == 0 || selectedGroup.length() == 0) {
                    return;
                }

                if (map != null)
                    map.clear();

                loadVehicles(selectedStatus, selectedGroup);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // ---------------------results from history, alerts and share location----------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent in) {

        super.onActivityResult(requestCode, resultCode, in);

        // Request code 1 is the History screen. On RESULT_OK its extras restore both spinner
        // positions and the vehicle id, and the fleet state is reset. handleViewMode then sees
        // vehicleSelected as false and reopens that vehicle, so the user comes back to the same
        // panel.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                int spinnerStatusPosition = in.getIntExtra("backstatus", 0);
                int spinnerGroupPosition = in.getIntExtra("backgroup", 0);
                String vehicleId = in.getStringExtra("backvehicleid");

                groupSpinner.setSelection(spinnerGroupPosition);
                // getSelectedItem needs the spinner adapters to be loaded, since it returns null
                // on an empty spinner.
                selectedGroup = groupSpinner.getSelectedItem().toString();
                statusSpinner.setSelection(spinnerStatusPosition);
                selectedStatus = statusSpinner.getSelectedItem().toString();

                vehicleSelected = false;
                menuIcon.setVisibility(View.VISIBLE);
                locationIcon.setVisibility(View.GONE);
                spinnerSearchPanel.setVisibility(View.VISIBLE);
                markerClickPanel.setVisibility(View.GONE);

                handleViewMode(vehicleId, "mapview");
            }
        }

        // Request code 2 is shared by Alerts and Share Location, which send the vehicle id back
        // under "backid". The result intent must be present when RESULT_OK is returned.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                int spinnerStatusPosition = in.getIntExtra("backstatus", 0);
                int spinnerGroupPosition = in.getIntExtra("backgroup", 0);
                String vehicleId = in.getStringExtra("backid");

                groupSpinner.setSelection(spinnerGroupPosition);
                selectedGroup = groupSpinner.getSelectedItem().toString();
                statusSpinner.setSelection(spinnerStatusPosition);
                selectedStatus = statusSpinner.getSelectedItem().toString();

                vehicleSelected = false;
                menuIcon.setVisibility(View.VISIBLE);
                locationIcon.setVisibility(View.GONE);
                spinnerSearchPanel.setVisibility(View.VISIBLE);
                markerClickPanel.setVisibility(View.GONE);

                handleViewMode(vehicleId, "mapview");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens the main menu and finishes this activity, whatever panel is showing,
        // then plays a slide transition.
        startActivity(new Intent(getApplicationContext(), MainMenu.class));
        finish();

        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    @Override
    public void onClick(View v) {
        // Each launch passes the spinner positions and vehicleId, and onActivityResult uses what
        // comes back to restore the same view. The default case returns before the slide
        // transition, so only a real launch animates.
        switch (v.getId()) {
//------------------------------button history
            case R.id.btHistory:
                historyOpened = true;
                Intent in = new Intent(getApplicationContext(), HistoryView.class);
                in.putExtra("selectedgroup", groupSpinner.getSelectedItemPosition());
                in.putExtra("selectedstatus", statusSpinner.getSelectedItemPosition());
                in.putExtra("vehicleid", vehicleId);
                startActivityForResult(in, 1);

                break;
//------------------------------button alerts
            case R.id.btAlerts:
                // The alerts flag is written to preferences before the Alerts screen starts.
                AppPrefs prefs = new AppPrefs(this);

                Intent i = new Intent(getApplicationContext(), Alerts.class);

                prefs.setToAlertFromMenu(true);
                i.putExtra("selectedgroup", groupSpinner.getSelectedItemPosition());
                i.putExtra("selectedstatus", statusSpinner.getSelectedItemPosition());
                i.putExtra("alerts_vehicleid", vehicleId);
                startActivityForResult(i, 2);

                break;
            case R.id.btShareLocation:

//----------------------------share location
                Intent intent = new Intent(getApplicationContext(), ShareLocation.class);

                // These values are read from the detail text views, so they reflect the vehicle
                // last shown by showVehicle.
                intent.putExtra("driverName", driverNameText.getText());
                intent.putExtra("plateNo", plateText.getText());
                intent.putExtra("mobileNo", driverPhoneText.getText());
                intent.putExtra("assetDetails", carModelText.getText());
                intent.putExtra("location", locationText.getText());
                intent.putExtra("vehicleId", vehicleId);

                startActivityForResult(intent, 2);
                break;

            default:
                return;
        }
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Turns each fleet JSON row into a row_alerts list item. Each row stores its vehicle id as its
     * view id, so a tap can open that vehicle's detail panel.
     */
    public class VehicleAdapter extends ArrayAdapter<JSONObject> {

        private List<JSONObject> items;
        private List<JSONObject> filteredItems;
        private LayoutInflater inflater;
        private AppPrefs session;
        private Activity activity;

        /**
         * items is the caller's list itself, the same one that showVehicleList keeps as
         * vehicleList, so the rows follow that list.
         */
        public VehicleAdapter(Activity activity, int resource,
                              List<JSONObject> items) {
            super(activity, resource, items);

            this.activity = activity;
            this.items = items;
            this.filteredItems = items;
            this.inflater = LayoutInflater.from(activity);
            this.session = new AppPrefs(activity);
            getFilter();
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {

            ViewHolder viewHolder;

            // New row views are inflated and their child views cached in a ViewHolder. Recycled
            // views reuse the holder saved in their tag.
            if (rowView == null) {
                viewHolder = new ViewHolder();
                rowView = inflater.inflate(R.layout.row_alerts, null);

                viewHolder.srNoText = (TextView) rowView
                        .findViewById(R.id.tvSrNo);
                viewHolder.listSpeedText = (TextView) rowView
                        .findViewById(R.id.tvSpeed_list);
                viewHolder.listDriverNameText = (TextView) rowView
                        .findViewById(R.id.tvDrivername_list);
                viewHolder.listMakeText = (TextView) rowView
                        .findViewById(R.id.tvVehiclemake_list);
                viewHolder.listStatusText = (TextView) rowView
                        .findViewById(R.id.tvStatus_list);
                viewHolder.listDateTimeText = (TextView) rowView
                        .findViewById(R.id.tvDateTime_list);
                viewHolder.listLocationText = (TextView) rowView
                        .findViewById(R.id.tvLocation_list);
                viewHolder.statusPanel = (RelativeLayout) rowView
                        .findViewById(R.id.rlStatus);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // Numbering is 1-based, so the row at position 0 shows "1".
            if (items.size() > 0) {
                JSONObject vehicleItem = items.get(position);

                viewHolder.srNoText.setText(String
                        .valueOf(position + 1));

                try {
                    String vMode = vehicleItem.getString("vmode");

                    // The vehicle id becomes the row's view id, which the click handler reads
                    // back. For example, the id "512" gives view id 512, which opens
                    // showVehicle("512"). The id must parse as an int.
                    rowView.setId(
                            Integer.parseInt(vehicleItem.getString("vehicleId")
                            ));
                    viewHolder.listLocationText
                            .setText(vehicleItem.getString("location"));
                    // Same rounding as the detail panel, and likewise an empty or non-numeric
                    // speed shows as 0.
                    int speed = 0;
                    try {
                        speed = (int) (Math.round(Double.parseDouble(vehicleItem
                                .getString("speed"))));
                    } catch (NumberFormatException ignored) {
                    }
                    viewHolder.listSpeedText.setText(Integer.toString(speed)
                            + " KM/H");

                    viewHolder.listDriverNameText
                            .setText(vehicleItem.getString("driver"));
                    viewHolder.listMakeText.setText(vehicleItem
                            .getString("assetMake")
                            + " "
                            + vehicleItem.getString("assetModel")
                            + " "
                            + vehicleItem.getString("plateNo")
                    );
                    viewHolder.listStatusText.setText(vMode);
                    viewHolder.listDateTimeText.setText(vehicleItem
                            .getString("dateTime"));

                    // Same mode-to-colour rule as the time-stamp bar in showVehicle. A mode
                    // outside the four leaves the panel's current colour.
                    if (vMode.equalsIgnoreCase("Parked")) {
                        viewHolder.statusPanel.setBackgroundColor(getResources()
                                .getColor(android.R.color.holo_blue_dark));
                    }
                    if (vMode.equalsIgnoreCase("No Signal")) {
                        viewHolder.statusPanel.setBackgroundColor(getResources()
                                .getColor(R.color.metal_gray));
                    }
                    if (vMode.equalsIgnoreCase("Moving")) {
                        viewHolder.statusPanel.setBackgroundColor(getResources()
                                .getColor(R.color.call_green));
                    }
                    if (vMode.equalsIgnoreCase("Stopped")) {
                        viewHolder.statusPanel.setBackgroundColor(getResources()
                                .getColor(R.color.red));
                    }
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                }
            }

            // A new click listener is set on each bind, so a recycled view always opens the
            // vehicle it currently shows.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens the tapped vehicle, then fades the list out and shows the map with the
                    // detail panel. The menu icon is set to the list glyph for the next toggle.
                    mapShown = false;
                    showVehicle(Integer.toString(v.getId()));

                    Animation fadeOut = AnimationUtils.loadAnimation(
                            activity, android.R.anim.fade_out);

                    mapPanel.setVisibility(View.VISIBLE);
                    vehicleListView.startAnimation(fadeOut);
                    vehicleListView.setVisibility(View.GONE);
                    headingLayout.setVisibility(View.GONE);
                    locationIcon.setVisibility(View.VISIBLE);
                    spinnerSearchPanel.setVisibility(View.GONE);
                    markerClickPanel.setVisibility(View.VISIBLE);
                    vehicleSelected = true;

                    menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(LiveView.this)
                            .iconTextRes(R.string.mdi_view_list)
                            .iconColorRes(R.color.white)
                            .iconSizeRes(R.dimen.icon_size)
                            .iconFont("fonts/materialdesignicons-webfont.ttf")
                            .build());
                }
            });
            return rowView;
        }

        /**
         * Caches the child views of one row, so getView does not look them up again when the row
         * is recycled.
         */
        private class ViewHolder {
            public TextView srNoText;
            public TextView listSpeedText;
            public TextView listDriverNameText;
            public TextView listMakeText;
            public TextView listStatusText;
            public TextView listDateTimeText;
            public TextView listLocationText;
            public RelativeLayout statusPanel;

        }
    }

    /**
     * Dismisses the dialog before the activity stops and sets it to null, so the next showProgress
     * builds a new one.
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

    /**
     * Saves both spinner positions under the keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("spgroupselection", groupSpinner.getSelectedItemPosition());
        outState.putInt("spstatusselection", statusSpinner.getSelectedItemPosition());
    }
}
