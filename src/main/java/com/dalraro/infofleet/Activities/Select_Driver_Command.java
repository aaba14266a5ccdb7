/*
 * Lists drivers so one can be chosen for a command, with a keyword search over driver id and name.
 * onCreate reads the command id, vehicle details and vehicle unique id from the launching intent
 * and the vehicle id from stored preferences, then starts the driver request. A reply made of one
 * status object with userId "-1" or "-2" shows a message and stops there; otherwise every element
 * is appended to loadedDrivers and shown. Apply passes the command, the vehicle and the currently
 * stored driver on to the scheduler screen, and back returns to the commands screen with the
 * command id.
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
import com.github.johnkil.print.PrintDrawable;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.adapter.SelectDriverCommandAdapter;
import com.dalraro.infofleet.storage.AppPrefs;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.network.InfofleetApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Select_Driver_Command extends Activity 
{
	private ProgressDialog progressDialog;
    /**
     * The list that search filters. After loading it is the same ArrayList object as
     * loadedDrivers.
     */
    private ArrayList<JSONObject> displayedDrivers;
    private ImageView backButton;
    private RelativeLayout headingLayout;
    private TextView headingText;
    private ListView listView;
    private ImageView appLogo,searchIcon;
    private SelectDriverCommandAdapter driverAdapter,filteredAdapter;
    private AppPrefs session;
    /**
     * Only loadDrivers reads this. Any readable userId but "-1" in a one-element reply sets it to 0.
     */
    int firstLoad = 1;
    /**
     * vehicleId stays 0 if the stored command vehicle isn't a number. driverId is read from the
     * stored command driver on Apply, and keeps its last value if that isn't a number.
     */
    int vehicleId=0,driverId=0;
    int commandId=-1;
    /**
     * Copied from the launching intent in onCreate and forwarded unchanged on Apply, together with
     * vehicleUniqueId.
     */
    private String vehicleDetails =null;
    private String driverName = "";
    private String vehicleUniqueId="";
 /**
  * Each successful load appends to this list and never clears it.
  */
 ArrayList<JSONObject> loadedDrivers = new ArrayList<JSONObject>();
    HashMap<String,JSONObject> groupMap;
    //The loaded drivers are displayed on screen.
    private void showDrivers(ArrayList<JSONObject> drivers) {
    	this.displayedDrivers = drivers;
        //Populate to list.
        driverAdapter = new SelectDriverCommandAdapter(this, R.layout.row_select_vehicle_command, this.displayedDrivers);
        listView.setAdapter(driverAdapter);
    }

    /**
     * Returns at once while a dialog is showing. After onStop has cleared the field, it builds a
     * new dialog first.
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
    	// Returning false leaves the touch unconsumed, so the field's own handling still runs.
    	itemSearch.setOnTouchListener(new View.OnTouchListener() {
    	    public boolean onTouch(View v, MotionEvent event) {
    	       return false;
    	    }
    	});
        itemSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
                // Each driver's dUniqueid and name are lower-cased and joined by a space, so a
                // keyword may span both: uniqueId "D7" with name "Ann Lee" gives "d7 ann lee",
                // which "7 ann" matches.
                ArrayList<JSONObject> searchedItems=new ArrayList<JSONObject>();
                String keyword = itemSearch.getText().toString().trim().toLowerCase();
                if(keyword.length()>0){
                    for(int i = 0; i < displayedDrivers.size(); i++){
                        try{
                            String allInfo = (displayedDrivers.get(i).getString("dUniqueid").toLowerCase()+ " "+ displayedDrivers.get(i).getString("name").toLowerCase());
                            if(allInfo.contains(keyword)){
                                searchedItems.add(displayedDrivers.get(i));
                            }
                            // The adapter is replaced on each pass, so after the loop it shows
                            // every match. A driver lacking either field throws and is left out,
                            // and with no drivers the list stays as it was.
                            filteredAdapter = new SelectDriverCommandAdapter(Select_Driver_Command.this, R.layout.row_select_vehicle_command, searchedItems);
                            listView.setAdapter(filteredAdapter);
                        }catch(JSONException e){

                        }
                    }
                }
                else {
                	// An empty or all-blank keyword puts the full displayed list back.
                	filteredAdapter = new SelectDriverCommandAdapter(Select_Driver_Command.this, R.layout.row_select_vehicle_command, displayedDrivers);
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
    public void loadDrivers() {
        // The dialog is shown first. onError, an empty reply, both status replies and a completed
        // load each hide it.
        showLoading();
        InfofleetApi.getInstance().fetchDrivers(this, new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideLoading();
            }

            @Override
            public void onSuccess(JSONArray driverList) {
                if(driverList.length()<=0||driverList==null){
                    hideLoading();
                }
                else{
					// userId -1 means the session expired, -2 a missing request parameter.
					if(driverList.length()==1 && firstLoad==1)
				{ 
					try {
						// A reply is read as a status only when it has one element and firstLoad
						// is 1. Here "-1" and "-2" return after the message, so the status object
						// never reaches the list. A missing userId is logged, and the element is
						// then listed as a driver.
						String userId = driverList.getJSONObject(0).getString("userId");
						if(userId.equalsIgnoreCase("-1"))
						{
					
							hideLoading();
							showMessage(getResources().getString(R.string.error_seesionexpired),"go_to_main");
							return;
						}
						else
						{
							firstLoad=0;
						}
					
						if(userId.equalsIgnoreCase("-2"))
						{
							hideLoading();
							showMessage(getResources().getString(R.string.error_reqparam),"stay_same");
							return;
						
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
					// The reply is non-empty here, so this test is false and the else branch
					// always runs.
					if(driverList.length() < 1&&firstLoad!=0)
	                	{
	                		
	                	}
					else{
                    try {
                        // A one-element "-1" or "-2" status reply has returned above.
                        for (int i = 0; i < driverList.length(); i++) {
                        	loadedDrivers.add(driverList.getJSONObject(i));
                        }
                        // Passing loadedDrivers itself means displayedDrivers and loadedDrivers
                        // name one list.
                        showDrivers(loadedDrivers);
                        hideLoading();
                    } catch (JSONException exception) {
                        Log.e("Json Exception", exception.getMessage().toString());
                    }
                }
            }}
        });
    }
    //Shows a message; the flag "from" decides what happens once it is dismissed.
    public void showMessage(String message, final String from){
        // Only OK closes the dialog. "go_to_main" starts Login without finishing this screen, and
        // every other flag just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Trackora")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("ok",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                    
                                   if(from.equalsIgnoreCase("go_to_main"))
                {
                                	startActivity(new Intent(getApplicationContext(), Login.class));
                	
                }
                
                }
                }).create().show();
    }
  


    @Override
    public void onBackPressed() {
        // Back returns to Commands and hands commandId on under the key "commandid", the same key
        // onCreate reads.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(),Commands.class);
        intent.putExtra("commandid",commandId);
        startActivity(intent);
        
        
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("In driver selection1 ", "In driver selection1");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_report);
        session = new AppPrefs(Select_Driver_Command.this);

        appLogo =(ImageView)findViewById(R.id.ivAppLogo);
        headingLayout =(RelativeLayout)findViewById(R.id.rlGeneralHeadings) ;
        headingText = (TextView)findViewById(R.id.tvHeading);

        groupMap = new HashMap<String,JSONObject>();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingText.setText("SELECT DRIVER");
        displayedDrivers = new ArrayList<JSONObject>();

        TextView tvDone = (TextView) findViewById(R.id.tvDone);
        tvDone.setText("APPLY");
        tvDone.setVisibility(View.VISIBLE);


        Intent data = getIntent();
        try{
        	// Read once at start, so a later change to the stored vehicle is not seen on Apply,
        	// whereas driverId is read again on each click.
        	vehicleId = Integer.parseInt(session.getCommandVehicle());
        }catch(Exception e){
        	
        }
        Log.d("vehicleid ","veh id:            -->"+vehicleId);
        vehicleDetails = data.getStringExtra("vehicleDetails");
        // Set to -1 when the launcher passed no "commandid" extra.
        commandId = data.getIntExtra("commandid", -1);
        vehicleUniqueId = data.getStringExtra("vehicleUniqueId");
        

        ImageView menuIcon = (ImageView)findViewById(R.id.ivMenu);
		EditText etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setHint(getResources().getString(R.string.etSearchByDriver));
		Log.d("In driver selection ", "In driver selection");
		
        
        tvDone.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				
				 // The scheduler request draws on three sources: commandId, vehicleDetails and
				 // vehicleUniqueId from the launching intent, vehicleId from start-up, and
				 // driverId and driverName from the stored selection at click time. enable is
				 // always 1.
				 Intent intent = new Intent(
                         getApplicationContext(), CommandEnableScheduler.class);
				 intent.putExtra("commandId", commandId);
               	 intent.putExtra("enable",1);
               	 try{
               	 	driverId = Integer.parseInt(session.getCommandDriver());
               	 }catch(Exception e){
               	 }
               	 Log.d("Dr in driver ", " Dr id in driver  : "+driverId);
               	 intent.putExtra("driverId", driverId);
               	 intent.putExtra("driverName",   session.getCommandDriverDetail());
               	 intent.putExtra("vehicleId",vehicleId);
            	 intent.putExtra("vehicleDetails", vehicleDetails);
            	 intent.putExtra("vehicleUniqueId", vehicleUniqueId);
                 startActivity(intent);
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
        //allows only one item to be selected in our ListView.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The search watcher is attached after the request starts and filters whatever
        // displayedDrivers holds when the text changes. Before a reply arrives, that is the empty
        // list made in onCreate.
        loadDrivers();
        setupSearch();
    } // onCreate ends

	@Override
    protected void onStop() {
        super.onStop();
        if(progressDialog!=null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // Clearing the field makes showLoading build a fresh dialog the next time it runs.
            progressDialog=null;
        }
    }
}
