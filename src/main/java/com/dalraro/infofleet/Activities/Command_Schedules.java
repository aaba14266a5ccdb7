/*
 * Shows scheduled commands for a vehicle under two tabs, Reader and Immobilizer, and opens
 * CommandSendSchedule for the row the user taps. Each tab calls loadSchedules with its own pair of
 * codes. loadSchedules fetches a JSON array through InfofleetApi, screens it for session-error
 * replies, then fills scheduleIds and hands the rows to showSchedules, which builds the list
 * adapter. The two lists are read by the same position in the row click handler. One progress
 * dialog is shared by every load: onStop dismisses it and sets it to null, and showProgress
 * creates it again when needed.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.adapter.EnableSchedulerAdapter;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.storage.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command_Schedules extends Activity
{
    /**
     * Passed as the "commandid" extra by the APPLY button. Nothing in this class assigns it, so it
     * keeps its default of 0 unless set from outside.
     */
    int commandId;
    private AppPrefs session;
    private ImageView backButton,appLogo;
    HashMap<String, JSONObject> jsonCache;
    private RelativeLayout headingLayout;
    private TextView headingText;
    private ProgressDialog progressDialog;
    private ArrayList<JSONObject> scheduleItems;
    private EnableSchedulerAdapter scheduleAdapter;
    private ListView scheduleListView;
    private ArrayList<String> unusedStrings;
    /**
     * sessionCheckPending is reset to 1 for each non-empty response and cleared to 0 once a
     * single-entry reply is found not to be an error code.
     */
    int sessionCheckPending=1,pendingCount=0;
    BroadcastReceiver scheduleReceiver;
    /**
     * Holds the "id" of each row in the same order as scheduleItems. The click handler relies on
     * this to read both lists with one position.
     */
    private ArrayList<Integer> scheduleIds;
    private TabLayout tabLayoutCache = null;
    private EnableSchedulerAdapter adapterCache = null;
    TabLayout scheduleTabs=null;
    /**
     * Sets up the Reader and Immobilizer tabs and reloads the list when a tab is selected.
     */
    private void setupTabs()
    {
        // Tab 0 is selected before the listener below is attached, so this selection does not
        // start a load. onCreate makes the first load itself.
        scheduleTabs=(TabLayout) findViewById(R.id.schedule_tabs);
        TabLayout.Tab tabReader = scheduleTabs.newTab();
        tabReader.setText("Reader");
        scheduleTabs.addTab(tabReader);

        TabLayout.Tab tabImmobilizer = scheduleTabs.newTab();
        tabImmobilizer.setText("Immobilizer");
        scheduleTabs.addTab(tabImmobilizer);

        scheduleTabs.getTabAt(0).select();

// Set the tabs click listener
        scheduleTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Clearing the rows and detaching the adapter empties the screen while the new
                // tab's list is fetched. It also means an empty or failed reply leaves an empty
                // list rather than the other tab's rows.
                if (scheduleTabs.getSelectedTabPosition() == 0)
                {
                    scheduleItems.clear();
                    scheduleListView.setAdapter(null);
                    loadSchedules(38,36);
                }
                else if (scheduleTabs.getSelectedTabPosition() == 1)
                {
                    scheduleItems.clear();
                    scheduleListView.setAdapter(null);
                    loadSchedules(39,37);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Does nothing, so tapping the tab that is already selected does not reload the list.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Swaps in the new list rather than copying into the old one. A fresh adapter is built on each
     * call, so the list view always shows the rows of the latest load.
     */
    private void showSchedules(ArrayList<JSONObject> jsonObjects) {
        scheduleItems = jsonObjects;
        Log.d("Adapter  ", "Bfore populating value "+scheduleItems);
        scheduleAdapter = new EnableSchedulerAdapter(this, R.layout.row_enable_scheduler_list, scheduleItems);
        Log.d("Adapter  ", "populating value "+scheduleItems);
        scheduleListView.setAdapter(scheduleAdapter);
    }

    /**
     * Reuses the existing dialog when there is one and calls show only if it is hidden. A new
     * dialog is created when the field is null, for example after onStop has released it.
     */
    private  void showProgress()
    {
     if (progressDialog != null) {
         if (progressDialog.isShowing()) {
         } else {
             progressDialog.show();
         }
     } else {
         progressDialog = new ProgressDialog(this);
         progressDialog.setMessage("Loading...");
         progressDialog.setCancelable(false);
         if (progressDialog.isShowing()) {
         } else
             progressDialog.show();
     }
    }

    /**
     * Does nothing when the dialog is null or already hidden, so the callbacks can call it more
     * than once.
     */
    private  void hideProgress()
     {
         if (progressDialog != null) {
             if(progressDialog.isShowing())
                 progressDialog.dismiss();
         }
    }

    /**
     * Shows the progress dialog and starts an asynchronous fetch. The list is filled later, in the
     * callback, so callers get back before any data arrives.
     */
    public void loadSchedules(Integer commandtype, Integer subCommand)
    {
        showProgress();
        InfofleetApi.getInstance().fetchEnableSchedulerList(this, commandtype, subCommand, new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
              hideProgress();
            }
            @Override
            public void onSuccess(JSONArray response) {

                // When the reply is empty, the else branch only hides the progress dialog. Because
                // a tab switch has already cleared the list, the screen then stays empty.
                if(response.length()>0 && response!=null)
                {
                    sessionCheckPending=1;
                    Log.d("Result ","Resultin commandlist ");

                    // a single entry with userId -1 means the session expired, -2 a bad request
                    if(response.length()==1 && sessionCheckPending==1)
                    {
                        try
                        {
                            if(response.getJSONObject(0).getString("userId").equalsIgnoreCase("-1"))
                            {
                                hideProgress();
                                showMessage(getResources().getString( R.string.error_seesionexpired),"go_to_main");
                            }
                            else
                            {
                                sessionCheckPending=0;
                            }

                            // Checked on its own, separately from the "-1" test above. An entry
                            // that is not "-2" still clears sessionCheckPending here.
                            if(response.getJSONObject(0).getString("userId").equalsIgnoreCase("-2"))
                            {
                                hideProgress();
                                showMessage(getResources().getString( R.string.error_reqparam),"stay_same");
                            }
                            else
                            {
                                sessionCheckPending=0;
                            }
                        }
                        catch(JSONException jex)
                        {
                            Log.d("ERROR",jex.getMessage());
                        }
                    }

                    if(response.length()<1 && sessionCheckPending!=0)
                    {
                        return;
                    }


                    try
                    {
                        ArrayList<JSONObject> jsonObjectList = new ArrayList<>();
                        Log.d("Result ","Result in commandlist2");
                        // The ids are cleared before they are rebuilt so their positions line up
                        // with the new rows. If a row has no "id", getInt throws and the catch
                        // below hides the dialog without calling showSchedules, leaving
                        // scheduleIds only partly filled.
                        scheduleIds.clear();

                        for (int i = 0; i < response.length(); i++)
                        {
                            jsonObjectList.add(response.getJSONObject(i));
                            scheduleIds.add(response.getJSONObject(i).getInt("id"));
                        }
                        Log.d("Adapter  ", "Bfore calling populate " + scheduleItems);
                        // This happens after the ids are collected, so scheduleItems and
                        // scheduleIds end up the same length with matching order. For example, a
                        // three-row reply gives three rows shown and three ids at positions 0 to
                        // 2.
                        showSchedules(jsonObjectList);
                        hideProgress();
                    } catch (JSONException ex)
                    {
                        Log.e("Json Exception", ex.getMessage().toString());
                        hideProgress();
                    }
                }
                else {
                    hideProgress();
                }
            }
        });
    }
    /**
     * The status decides what happens after OK. "go_to_main" opens Login, "go_back" runs
     * onBackPressed, and any other value, such as "stay_same", only closes the dialog. The adapter
     * is refreshed either way.
     */
    public void showMessage(final String message, final String status)
    {
        new AlertDialog.Builder(this)
                .setTitle("Informap")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        dialog.cancel();
                        if (scheduleAdapter != null) scheduleAdapter.notifyDataSetChanged();
                        if(status.equalsIgnoreCase("go_to_main"))
                        {
                            startActivity(new Intent(getApplicationContext(), Login.class));
                        }
                        if(status.equalsIgnoreCase("go_back"))
                        {
                            onBackPressed();
                        }
                    }
                })
                .create()
                .show();
    }
    /**
     * super finishes this screen, and CommandScreen is then started explicitly with the slide
     * animation, so going back always lands on CommandScreen.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(),CommandScreen.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
       finish();
    }

        @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_schedulelist);
        session = new AppPrefs(this);
        // Clears the report-type flag in AppPrefs each time this screen is created.
        session.setFromReportTypeScreen(false);
        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingText = (TextView) findViewById(R.id.tvHeading);
        jsonCache = new HashMap<String, JSONObject>();
        scheduleIds=new ArrayList<Integer>();

        // The dialog is built here so that the first showProgress call finds one ready.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingText.setText(getResources().getString(R.string.tvCommschedulelistheading));

        scheduleItems = new ArrayList<>();
        unusedStrings = new ArrayList<>();
        TextView done = (TextView) findViewById(R.id.tvDone);
        done.setText("APPLY");
        // The APPLY button is hidden. Its handler below still forwards commandId and the vehicle
        // fields stored in AppPrefs if the button is ever shown.
        done.setVisibility(View.GONE);
        // setupTabs runs before scheduleListView is assigned. This is fine because the tab
        // listener only touches the list view once the user picks a tab later.
        setupTabs();
        ImageView menuIcon = (ImageView) findViewById(R.id.ivMenu);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(),CommandSendSchedule.class);
                intent.putExtra("commandid", commandId);
                intent.putExtra("vehicleId",session.getCommandVehicle());
                intent.putExtra("vehicleDetails", session.getCommandVehicleDetail());
                intent.putExtra("vehicleUniqueId",session.getCommandVehicleUniqueId());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        });
        backButton = (ImageView) findViewById(R.id.ivBack);
        //Icons
        Drawable backIcon = new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white).iconSizeRes(R.dimen.icon_size_med).iconFont("fonts/materialdesignicons-webfont.ttf").build();
        backButton.setImageDrawable(backIcon);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        scheduleListView = (ListView) findViewById(R.id.llschedule);
        EditText searchText = (EditText) findViewById(R.id.etSearch);
        final Spinner groupSpinner = (Spinner) findViewById(R.id.spGroup);
        // Loads the first tab's list with the same pair the tab listener uses for position 0, so
        // the data matches the tab selected at start.
        loadSchedules(38, 36);


        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {

                try {
                    // Only a log line. Any failure here, such as a missing "id", is caught so that
                    // it does not block navigation.
                    Log.d("Got selected"," Got sel  -> "+scheduleItems.get(position).getInt("id") + "   ->  " + scheduleIds.get(position));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Only rows with a non-negative id open the detail screen. A tap on any other row
                // does nothing.
                if (scheduleIds.get(position) >= 0)
                {
                    try {
                        Intent intent = new Intent(getApplicationContext(), CommandSendSchedule.class);

                        // A row without "driverId" makes getInt throw, so the extra carries -1
                        // instead.
                        Integer driverid =-1;

                        try
                        {
                            driverid = scheduleItems.get(position).getInt("driverId");
                        }
                        catch (Exception ex)
                        {
                            // no driver assigned, keep -1
                            driverid = -1;
                        }

                        intent.putExtra("enableId",  scheduleItems.get(position).getInt("id"));
                        intent.putExtra("driverId", driverid);
                        intent.putExtra("vehicleId", scheduleItems.get(position).getInt("vehicleId"));
                        intent.putExtra("vehicleDetails", scheduleItems.get(position).getString("vehDetails"));
                        intent.putExtra("vehicleUniqueId", scheduleItems.get(position).getString("vuniqueid"));
                        intent.putExtra("duniqueid",scheduleItems.get(position).getString("duniqueid"));
                        intent.putExtra("driverName", scheduleItems.get(position).getString("driverName"));
                        intent.putExtra("enableScheduledDatetime", scheduleItems.get(position).getString("enableScheduledDatetime"));
                        // This key is read as a string and parsed into a long. A missing key or a
                        // non-numeric value throws, and the outer catch prints it. In that case
                        // startActivity never runs and the user stays on this screen.
                        intent.putExtra("enableScheduledMillis", Long.parseLong(scheduleItems.get(position).getString("enable_scheduled_datetime")));
                        intent.putExtra("commandId", scheduleItems.get(position).getInt("commandId"));
                        intent.putExtra("enable", scheduleItems.get(position).getInt("isenable"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        // Finishes this screen so that CommandSendSchedule replaces it. Coming
                        // back later goes through that screen's own navigation.
                        finish();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The receiver is unregistered only when one was set, and any exception from that call is
     * ignored. The dialog is dismissed and set to null so it is not left attached to a stopped
     * activity. The next showProgress creates a new one.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        try
        {
            if (scheduleReceiver != null)
            {
                unregisterReceiver(scheduleReceiver);
            }
        } catch (Exception ex)
        {
        }


        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
