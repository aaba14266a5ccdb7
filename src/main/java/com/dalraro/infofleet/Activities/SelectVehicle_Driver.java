/*
 * Shows the fleet's vehicles in a list so one can be picked for a command, with a group spinner
 * and a keyword search to narrow the list. onCreate starts two requests: groups for the spinner
 * and vehicles for the list. The vehicle reply fills both the shown list and vehiclesByGroup,
 * which the spinner listener later reads to rebuild the list for one group or for all. Either
 * reply may instead be a single status object; both callbacks share firstLoad, so the check runs
 * only until one of them has read a userId. Back clears the stored command selections, while Apply
 * moves on to the commands screen and leaves them in place.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.johnkil.print.PrintDrawable;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.adapter.SelectVehicleCommandAdapter;
import com.dalraro.infofleet.storage.AppPrefs;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.network.InfofleetApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectVehicle_Driver extends Activity
{
    /**
     * onStop sets this to null, and showLoading builds a new dialog when it finds null.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the last list handed to showVehicles: every vehicle after loading, or one group's
     * vehicles after a spinner choice. Search filters this list, not the full reply.
     */
    private ArrayList<JSONObject> vehicles;

    private ImageView backButton;
    private RelativeLayout headingLayout;
    private TextView headingText;
    private ListView listView;
    private ImageView appLogo, searchIcon;
    private SelectVehicleCommandAdapter vehicleAdapter, filteredAdapter;

    private AppPrefs session;
    Spinner groupSpinner;
    /**
     * Spinner items: "All" first, then each groupName in reply order. The spinner listener matches
     * a name by exact text against the fleetGroup keys of vehiclesByGroup.
     */
    private ArrayList<String> groupNames;
    String selectedGroup;
    /**
     * A new receiver is built in each onResume, and onStop tries to unregister it.
     */
    BroadcastReceiver receiver;
    /**
     * Shared by the vehicle and group callbacks. Once either has read a userId from a one-element
     * reply, this is 0 and the other callback skips its status check.
     */
    int firstLoad = 1;
    /**
     * Counts the spinner's selections. onItemSelected returns early on the first, which the
     * spinner reports when it lays out its adapter.
     */
    int spinnerEvents=0;
	/**
	 * Keyed by fleetGroup, each group with its vehicles, both in the order of the reply.
	 */
	HashMap<String,ArrayList<JSONObject>> vehiclesByGroup;

    //The loaded vehicles are displayed on screen.
    private void showVehicles(ArrayList<JSONObject> vehicles) {
        // Search reads this field, so after a group choice a keyword searches only that group.
        // Each call builds a new adapter instead of updating the old one.
        this.vehicles = vehicles;
        //Populate to list.
        vehicleAdapter = new SelectVehicleCommandAdapter(this, R.layout.row_select_vehicle_command, this.vehicles);
        listView.setAdapter(vehicleAdapter);
    }

    /**
     * Returns at once while a dialog is showing, so overlapping loads leave one dialog on screen.
     * After onStop has cleared the field, it builds a new dialog before showing it.
     */
    private void showLoading(){
        if(this.progressDialog!=null){
            if(this.progressDialog.isShowing()){
                return;
            }
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            if(this.progressDialog.isShowing()){
                return;
            }
        }
        progressDialog.show();
    }
    private void hideLoading(){
        if(this.progressDialog!=null){
            if(this.progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }
    private void setupSearch(){
    	final EditText itemSearch = (EditText) findViewById(R.id.etSearch);
    	// Returning false leaves the touch unconsumed, so the field's own touch handling still
    	// runs.
    	itemSearch.setOnTouchListener(new View.OnTouchListener() {
    	    public boolean onTouch(View v, MotionEvent event) {
    	       return false;
    	    }
    	});
    	
        itemSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
                // Runs on every edit. The keyword is trimmed and lower-cased, and each vehicle's
                // model, make, plateNo and uniqueId are joined with single spaces, so a keyword
                // may span two fields: model "Corolla" and make "Toyota" give "corolla toyota
                // ...", which "a toy" matches.
                ArrayList<JSONObject> searchedItems=new ArrayList<JSONObject>();
                String keyword = itemSearch.getText().toString().trim().toLowerCase();
                if(keyword.length()>0){
                	
                    for(int i = 0; i < vehicles.size(); i++){
                        try{
                            String allInfo = (vehicles.get(i).getString("model").toLowerCase()+ " "+ vehicles.get(i).getString("make").toLowerCase()+ " "+ vehicles.get(i).getString("plateNo").toLowerCase()+ " "+ vehicles.get(i).getString("uniqueId").toLowerCase());
                            if(allInfo.contains(keyword)){
                                searchedItems.add(vehicles.get(i));
                            }
                            // The adapter is replaced on each pass, so after the loop it shows
                            // every match found. With no vehicles the loop never runs and the list
                            // stays as it was. A vehicle lacking one of the four fields throws and
                            // is left out.
                            filteredAdapter = new SelectVehicleCommandAdapter(SelectVehicle_Driver.this, R.layout.row_select_vehicle_command, searchedItems);
                            listView.setAdapter(filteredAdapter);
                        }catch(JSONException e){

                        }}
                }
                else {
                    // An empty or all-blank keyword restores the current list, which after a group
                    // choice is that group, not every vehicle.
                    filteredAdapter = new SelectVehicleCommandAdapter(SelectVehicle_Driver.this, R.layout.row_select_vehicle_command, vehicles);
                    listView.setAdapter(filteredAdapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                    int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }
    public void loadVehicles() {
        // The dialog is shown before the request; onError and each path through onSuccess hide it.
        showLoading();
        InfofleetApi.getInstance().fetchVehicles(SelectVehicle_Driver.this, new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideLoading();
            }

            @Override
            public void onSuccess(JSONArray arrDevices) {
                if(arrDevices.length()<=0||arrDevices==null){
                    hideLoading();
                }
                else{
                	// userId -1 means the session expired, -2 a missing request parameter.
                	if(arrDevices.length()==1 && firstLoad==1)
                { 
                	try {
						// A reply is read as a status only when it has one element and firstLoad
						// is still 1; the first object's userId decides. A missing userId throws,
						// is logged, and leaves firstLoad at 1.
						String userId = arrDevices.getJSONObject(0).getString("userId");
						if(userId.equalsIgnoreCase("-1"))
						{
						
							hideLoading();
							showMessage(getResources().getString(R.string.error_seesionexpired),"go_to_main");
						}
						else
						{
							firstLoad=0;
						}
						
						// This test runs after the "-1" test, and a "-1" reply takes this else
						// branch, so every readable userId ends with firstLoad at 0.
						if(userId.equalsIgnoreCase("-2"))
						{
							hideLoading();
							showMessage(getResources().getString(R.string.error_reqparam),"stay_same");
							
						}
						else
						{
							firstLoad=0;
						}
						}
					
					catch (JSONException e) {
						Log.d("ERROR", e.getMessage());
					}
                }
                	// The reply has at least one element here, so this test is false and the else
                	// branch always runs. It runs even after a status message was shown, and that
                	// element then goes through the loop like any other.
                	if(arrDevices.length() < 1&&firstLoad!=0)
                	{
                		
                	}
                	else{
                    try {
                        // Each element goes into devices in reply order and into vehiclesByGroup
                        // under its fleetGroup. A JSONException stops the loop; devices is then
                        // not shown, though the groups filled so far keep their entries.
                        ArrayList<JSONObject> devices = new ArrayList<>();
                        for (int i = 0; i < arrDevices.length(); i++) {
                            devices.add(arrDevices.getJSONObject(i));
							// The group list is created the first time a fleetGroup appears.
							// Vehicles in groups A, B, A give keys A then B, with A holding the
							// first and third vehicles.
							if(!vehiclesByGroup.containsKey(arrDevices.getJSONObject(i).getString("fleetGroup")))
								vehiclesByGroup.put(arrDevices.getJSONObject(i).getString("fleetGroup"),new ArrayList<JSONObject>());
							vehiclesByGroup.get(arrDevices.getJSONObject(i).getString("fleetGroup")).add(arrDevices.getJSONObject(i));
                        }
                        showVehicles(devices);
                        hideLoading();
                    } catch (JSONException exception) {
                        Log.e("Json Exception", exception.getMessage().toString());
                        hideLoading();
                    }}
                }
            }
        });
    }
    //Shows a message; the flag "from" decides what happens once it is dismissed.
    public void showMessage(String message, final String from){
        // The dialog can't be cancelled, so only OK closes it. "go_to_main" starts Login without
        // finishing this screen, "go_back" runs onBackPressed, and any other flag, such as
        // "stay_same", only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Trackora")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("ok",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                    // Redraws the current adapter's rows if vehicles have been
                                    // shown.
                                    if (vehicleAdapter != null) vehicleAdapter.notifyDataSetChanged();
                                   if(from.equalsIgnoreCase("go_to_main"))
                {
                                	startActivity(new Intent(getApplicationContext(), Login.class));
                	
                }
                if(from.equalsIgnoreCase("go_back"))
                {
                	onBackPressed();
                	
                }
                }
                }).create().show();
    }
    public void loadGroups() {
        // Unlike loadVehicles, this method doesn't show the dialog or hide it on error; it hides
        // the dialog only for a status reply.
        InfofleetApi.getInstance().fetchGroups(SelectVehicle_Driver.this, new JsonArrayCallback() {
			@Override
			public void onError(VolleyError error) {
				error.printStackTrace();
			}
			
			@Override
			public void onSuccess(JSONArray groups) {
				if(groups.length()>0&&groups!=null){
				// userId -1 means the session expired, -2 a missing request parameter.
            	if(groups.length()==1 && firstLoad==1)
            { 
            	try {
					// The same status check as in loadVehicles, on the same firstLoad, so after
					// either callback has read a userId this block is skipped.
					String userId = groups.getJSONObject(0).getString("userId");
					if(userId.equalsIgnoreCase("-1"))
					{
					
						hideLoading();
						showMessage(getResources().getString(R.string.error_seesionexpired),"go_to_main");
					}
					else
					{
						firstLoad=0;
					}
					
					if(userId.equalsIgnoreCase("-2"))
					{
						hideLoading();
						showMessage(getResources().getString(R.string.error_reqparam),"stay_same");
						
					}
					else
					{
						firstLoad=0;
					}
					}
				
				catch (JSONException e) {
					Log.d("ERROR", e.getMessage());
				}	
            }
            	// The reply is non-empty here, so this test is false and the names are always
            	// loaded.
            	if(groups.length() < 1&&firstLoad!=0)
            	{
            		
            	}
				else{
                    try {
                        // Putting "All" first makes position 0 of the spinner select every group.
                        // An element without groupName throws after "All" and the earlier names
                        // are added, and the spinner then gets no adapter.
                        groupNames.add("All");
                        for (int i = 0; i < groups.length(); i++) {
                        	groupNames.add(groups.getJSONObject(i).getString("groupName"));
                        }
                        ArrayAdapter<String> groupAdapter =
                        	    new ArrayAdapter<>(SelectVehicle_Driver.this,
                        	    android.R.layout.simple_spinner_dropdown_item,
                        	    	   groupNames);
                        groupSpinner.setAdapter(groupAdapter);
                    } catch (JSONException exception) {
                        Log.e("Json Exception", exception.getMessage().toString());
                    }
                }
			}}
		});
	}
     

    @Override
    public void onBackPressed() {
        // Each stored command selection is reset to "", so the next selection starts empty.
        // CommandScreen is started only when the stored flag says this screen was not reached from
        // the report type screen.
        super.onBackPressed();
        session.setCommandVehicle("");
        session.setCommandDriverDetail("");
        session.setCommandDriverUniqueId("");
        session.setCommandVehicleDetail("");
        session.setCommandDriver("");
        session.setCommandVehicleUniqueId("");
        session.setSupplierId("");
        session.setSelectionMode("");
        if(!session.isFromReportTypeScreen()){
        	startActivity(new Intent(getApplicationContext(), CommandScreen.class));
        }
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vehicle__driver);

        session = new AppPrefs(SelectVehicle_Driver.this);

        // Stored as false before the checks below and onBackPressed read the flag.
        session.setFromReportTypeScreen(false);
        
        appLogo =(ImageView)findViewById(R.id.ivAppLogo);
        headingLayout =(RelativeLayout)findViewById(R.id.rlGeneralHeadings) ;
        headingText = (TextView)findViewById(R.id.tvHeading);
        // for loading the groups spinner
    	vehiclesByGroup = new LinkedHashMap<String,ArrayList<JSONObject>>();
    	groupSpinner= (Spinner) findViewById(R.id.spGroup);
    	
        // The dialog is built here too, so loadVehicles has one ready to show.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingText.setText(getResources().getString(R.string.headingSelectVehicle));
        vehicles = new ArrayList<JSONObject>();
        groupNames = new ArrayList<String>();
        
        TextView tvDone = (TextView) findViewById(R.id.tvDone);
        tvDone.setText("APPLY");
        tvDone.setVisibility(View.VISIBLE);

        Intent data = getIntent();

        ImageView menuIcon = (ImageView)findViewById(R.id.ivMenu);
		
        // Apply opens Commands and finishes this screen. Unlike back, it leaves the stored command
        // selections in place.
        tvDone.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				  startActivity(new Intent(getApplicationContext(), Commands.class));
		                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		                finish();
			}
		});
        backButton = (ImageView)findViewById(R.id.ivBack);
        backButton.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white).iconSizeRes(R.dimen.icon_size_med).iconFont("fonts/materialdesignicons-webfont.ttf").build());
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchIcon = (ImageView)findViewById(R.id.ivSearch);
        searchIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_magnify).iconColorRes(R.color.white).iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());

        listView = (ListView) findViewById(R.id.lvLiveView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        EditText etSearch = (EditText) findViewById(R.id.etSearch);
        Spinner spinner = (Spinner)findViewById(R.id.spGroup);
        // The group spinner is shown, and the search hint switched to the vehicle hint, only when
        // the stored by-vehicle flag is set.
        if(!session.isFromReportTypeScreen()){
        	if(session.isByVehicleSelected()){
        		spinner.setVisibility(View.VISIBLE);
        		etSearch.setHint(getResources().getString(R.string.etSearchByVehicle));
        	} else  {
        		spinner.setVisibility(View.GONE);
        	}
        }
        

      // Both requests start before the spinner listener is attached. The listener reads
      // vehiclesByGroup, which only the vehicle reply fills.
      loadGroups();
        loadVehicles();
        setupSearch();
    	groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
                selectedGroup=groupSpinner.getSelectedItem().toString();
				
				// A Spinner reports a selection when it first lays out its adapter. This guard
				// stops that first one from filtering; spinnerEvents counts it.
				if(spinnerEvents++<1||selectedGroup==null)
					return;
				     
			    ArrayList<JSONObject> selectedGroupList = new ArrayList<JSONObject>();
				
				// vehiclesByGroup keeps first-seen order, so "All" lists each group's vehicles
				// together in that order: vehicles A1, B1, A2 in the reply show as A1, A2, B1.
				Set<String> keys = vehiclesByGroup.keySet();
				if(selectedGroup.length() == 0)
				return;
				// for each key that matches, the object is added to the list
				for(int i=0;i<keys.size();i++){
					// "All" takes the vehicles of every group.
					if(keys.toArray()[i].equals(selectedGroup) || selectedGroup.equals("All"))
					selectedGroupList.addAll(vehiclesByGroup.get(keys.toArray()[i]));
				
				}
				
				// This replaces the list the search filters. A spinner name with no fleetGroup key
				// of the same text gives an empty list.
				showVehicles(selectedGroupList);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});

    } // onCreate ends

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the sender's result code: RESULT_OK shows "OK", and any other code shows
        // "Error". Either way the stored command vehicle is cleared and the dialog hidden.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Inside"," onReceive");
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                    	showMessage("OK", "stay_same");
                        Log.d("OK", " ok");
                        break;
                    default:
                    	showMessage("Error", "stay_same");
                        Log.d("Error", " failed");
                        break;
                }
                session.setCommandVehicle("");
                hideLoading();
            }
        };
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the empty catch absorbs any such failure.
        try {
            if (receiver != null) {
            	unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }

        if(progressDialog!=null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // Clearing the field makes showLoading build a fresh dialog the next time it runs.
            progressDialog=null;
        }
    }

}
