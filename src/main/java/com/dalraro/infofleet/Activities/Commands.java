/*
 * Lists the commands available for the vehicle stored in AppPrefs and sends or routes the one the
 * user taps. onCreate wires the header and list, then loadCommands fetches the rows, screens a
 * single status row for session or parameter errors, fills commandIds and hands the rows to
 * CommandAdapter. A tap on the list resolves a command id from commandIds and checks the reader
 * and immobilizer gates that the adapter and its check views set. It then either opens another
 * screen or confirms and calls applyCommand. applyCommand sends the command by SMS or through the
 * server, showing the shared progress dialog while the request runs.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.storage.AppPrefs;
import com.dalraro.infofleet.network.ApiCallback;
import com.dalraro.infofleet.network.CommandCallback;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commands extends Activity {

    ListView commandList;
    ArrayList<JSONObject> commandObjects;
    /**
     * Command ids in the order the rows arrive. onItemClick reads this list by position; it lines
     * up with the adapter rows because both are filled in the same loop and loadCommands is called
     * once, from onCreate.
     */
    ArrayList<Integer> commandIds;
    /**
     * Starts at 1 and drops to 0 after the first single-row response that is not a session-expired
     * row, so the status-row check in loadCommands runs only until then.
     */
    int checkState = 1;
    /**
     * The command being acted on, -1 until set. List taps and check-view taps write it, but so
     * does every getView call, so between taps it holds the id of the last row rendered.
     */
    int selectedCommandId = -1;
    /**
     * Gate for command 37: while it is 1, onItemClick ignores taps on that row. It is cleared by
     * tapping the row's check view, or for every row when the supplier is not 2.
     */
    int checkDisabledReader = 1;
    /**
     * Same gate as checkDisabledReader, but for command 39.
     */
    int checkDisabledImm = 1;
    String vehicleId = null;
    CommandAdapter adapter;
    private ImageView backIcon;

    private ImageView appLogo;
    private RelativeLayout headingLayout;
    private TextView headingText;
    private AppPrefs session;

    /**
     * Keeps the rows and builds a new adapter over that same list, so the adapter's rows and
     * commandObjects refer to one ArrayList.
     */
    private void showCommands(ArrayList<JSONObject> commands) {

        commandObjects = commands;
        adapter = new CommandAdapter(this, R.layout.row_commands, commands);

        commandList.setAdapter(adapter);
    }

    private ProgressDialog progressDialog;

    /**
     * Builds the dialog only when it is null, which happens after onStop has released it, and
     * shows it only if it is not already on screen, so repeated calls never stack dialogs.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Dismissing and nulling the dialog here keeps it from outliving the visible activity; the
     * next showProgress builds a fresh one.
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

    public void loadCommands() {
        showProgress();

        // Falls back to -1 when the stored vehicle id is missing or not a number, and the request
        // is still sent with that value.
        Integer commandVehicleId = -1;
        try {
            commandVehicleId = Integer.parseInt(session.getCommandVehicle());
        } catch (Exception e) {
        }

        InfofleetApi.getInstance().fetchVehicleCommands(this, commandVehicleId, new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideProgress();
            }

            @Override
            public void onSuccess(JSONArray result) {

                if (result.length() > 0 && result != null) {

                    // A one-row answer may be a status row instead of a command; its userId
                    // carries the status, -1 for an expired session (sends the user to Login) and
                    // -2 for a bad request parameter (stays here).
                    if (result.length() == 1 && checkState == 1) {
                        try {

                            System.err.println("result  " + result.getJSONObject(0));
                            System.err.println("userId  " + result.getJSONObject(0).getString("userId"));
                            System.err.println("commandId  " + result.getJSONObject(0).getString("commandId"));

                            if (result.getJSONObject(0).getString("userId").equalsIgnoreCase("-1")) {
                                hideProgress();
                                showAlert(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                                return;
                            } else {
                                // Any one-row answer that is not -1 clears checkState, including a
                                // -2 row, which still returns just below.
                                checkState = 0;
                            }

                            if (result.getJSONObject(0).getString("userId").equalsIgnoreCase("-2")) {
                                hideProgress();
                                showAlert(getResources().getString(R.string.error_reqparam), "stay_same");
                                return;
                            } else {
                                checkState = 0;
                            }

                        } catch (JSONException ex) {
                            Log.d("ERROR", ex.getMessage());
                        }

                    }


                    // Inside the non-empty branch this always holds, so every row is added to the
                    // list; a "-1" or "-2" status row has returned above.
                    if (result.length() >= 1 || (checkState == 0)) {
                        try {
                            ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                            for (int i = 0; i < result.length(); i++) {
                                // commandIds is appended to rather than replaced, so a second load
                                // would add ids after the first ones while the adapter shows only
                                // the new rows.
                                commandIds.add(result.getJSONObject(i).getInt("commandId"));

                                jsonObjects.add(result.getJSONObject(i));
                            }

                            showCommands(jsonObjects);
                            hideProgress();

                        } catch (JSONException jsonEx) {
                            Log.e("Json Exception", jsonEx.getMessage().toString());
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
     * Passes selectedCommandId rather than the cId parameter; the list handler calls it with that
     * same value. Selection mode "1" is stored before leaving, and this activity finishes.
     */
    public void openDriverCommand(Integer cId) {
        session.setSelectionMode("1");
        Intent intent = new Intent(getApplicationContext(), Select_Driver_Command.class);
        intent.putExtra("commandid", selectedCommandId);
        Log.d("Commandid in driver ", " Comm id in vehicle  : " + selectedCommandId);
        intent.putExtra("vehicleId", session.getCommandVehicle());
        intent.putExtra("vehicleDetails", session.getCommandVehicleDetail());
        intent.putExtra("vehicleUniqueId", session.getCommandVehicleUniqueId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    /**
     * Renders each command row: name, id and a check view whose text and visibility depend on the
     * supplier id and command id. It also sets the activity's gate fields as a side effect of
     * drawing.
     */
    public class CommandAdapter extends ArrayAdapter<JSONObject> {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<JSONObject> rows;

        public CommandAdapter(Context context, int resource, ArrayList<JSONObject> objects) {
            super(context, resource, objects);

            this.context = context;
            this.rows = objects;

            inflater = LayoutInflater.from(context);
        }

        /**
         * Uses the view-holder pattern: a new row is inflated only when there is no recycled
         * convertView, and the holder stored as the view's tag saves repeated findViewById calls
         * on reuse.
         */
        @Override
        public View getView(int position, final View convertView, ViewGroup parent) {
            View view = convertView;

            final ViewHolder clickHolder;

            if (view == null) {

                ViewHolder holder = new ViewHolder();
                view = inflater.inflate(R.layout.row_commands, parent, false);
                holder.nameView = (TextView) view.findViewById(R.id.tvCommandName);
                holder.checkView = (TextView) view.findViewById(R.id.tvCommandCheck);
                holder.idView = (TextView) view.findViewById(R.id.tvCommandId);

                view.setTag(holder);
            }

            // The holder is read back from the tag on both paths. clickHolder is its final copy,
            // so the click listener below can reach this row's views.
            ViewHolder holder = (ViewHolder) view.getTag();
            clickHolder = holder;

            try {

                holder.nameView.setText(rows.get(position).getString("commandName"));
                int supId = 1;
                try {
                    // When the supplier id is missing or not numeric, supId stays 1 and the row
                    // takes the non-2 branch below.
                    supId = Integer.parseInt(session.getSupplierId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The id is written into the hidden-looking id view so the check-view listener can
                // recover it later from the row itself, independent of position.
                selectedCommandId = rows.get(position).getInt("commandId");
                holder.idView.setText(String.valueOf(selectedCommandId));

                // Only supplier 2 shows the check view. There, rows 37 and 39 are grayed and show
                // a status text, row 36 has its check text cleared, and every other row is drawn
                // black.
                if (supId == 2) {

                    if (selectedCommandId == 37) {
                        holder.checkView.setText(R.string.tvAlreadyImmDisabled);
                        holder.nameView.setTextColor(Color.GRAY);
                        Log.d("Command id  ", "commandidgot 37   : ");
                    } else if(selectedCommandId == 39){
                        holder.checkView.setText(R.string.tvAlreadyImmEnabled);
                        holder.nameView.setTextColor(Color.GRAY);
                    }else if(selectedCommandId!=37 && selectedCommandId!=39){
                        Log.d("Command id  ", " Command id disable " + selectedCommandId);
                        holder.nameView.setTextColor(Color.BLACK);
                        if (selectedCommandId == 36) {
                            holder.checkView.setText("");
                        }
                    }

                } else {
                    // For any other supplier the check view is hidden and both gates are cleared,
                    // so taps on 37 and 39 go straight through in onItemClick.
                    Log.d("Command id  ", " Command id suppler " + selectedCommandId );
                    holder.nameView.setTextColor(Color.BLACK);
                    holder.checkView.setVisibility(View.GONE);
                    checkDisabledImm = 0;
                    checkDisabledReader = 0;
                }

                // A fresh listener is attached on each bind, replacing the one from the row's
                // previous position when the view is recycled.
                holder.checkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Reads the id back from the row's own id view. Tapping the check view on
                        // row 37 or 39 turns its name black and clears the matching gate, which
                        // lets the next list tap on that row proceed.
                        selectedCommandId = Integer.parseInt(clickHolder.idView.getText().toString());
                        Log.d("Commandid ", "commandid " + selectedCommandId);

                        try {
                            if (selectedCommandId == 37) {
                                Log.d(" Action ", "Action "+selectedCommandId);
                                clickHolder.nameView.setTextColor(Color.BLACK);
                                checkDisabledReader = 0;
                            }

                            else if (selectedCommandId == 39) {
                                Log.d(" Action ", "Action "+selectedCommandId);
                                clickHolder.nameView.setTextColor(Color.BLACK);
                                checkDisabledImm = 0;
                            }
                        } catch (Exception ex) {

                        }
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Alternates row shading by position: odd rows (1, 3, ...) are dim gray, even rows
            // white, e.g. position 3 gives 3 % 2 == 1, so gray.
            view.setBackgroundColor(position % 2 == 1 ? getResources().getColor(R.color.dim_gray) : Color.WHITE);

            return view;

        }

        private class ViewHolder {
            public TextView nameView;
            public TextView checkView;
            public TextView idView;
        }

    }

    /**
     * Shows a non-cancelable dialog with one OK button. Only the redirect value "go_to_main"
     * (case-insensitive) opens Login; any other value, including "stay_same" or "staysame", just
     * closes the dialog.
     */
    public void showAlert(String msg, final String redirect) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Commands.this).setTitle("Fleetora").setMessage(msg).setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (redirect.equalsIgnoreCase("go_to_main")) {
                            Intent intent = new Intent(getApplicationContext(), Login.class);
                            startActivity(intent);
                        }
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Sends selectedCommandId for the vehicle stored in AppPrefs. Commands 31, 38 and 39 go
     * through the SMS path and return early. All others go through sendCommandToDevice.
     */
    public  void applyCommand(){


        showProgress();
        // Re-reads the vehicle from AppPrefs so the send uses the current stored selection, not
        // the value captured in onCreate.
        vehicleId = session.getCommandVehicle();
        Log.d("commandidgot ", "commandidgot " + selectedCommandId);

        // These commands are sent to the device by SMS
        if(selectedCommandId == 38 || selectedCommandId == 39 || selectedCommandId == 31){

            // The empty string is passed as the third argument; the server answers with the SIM
            // number, the command text and per-model support flags.
            InfofleetApi.getInstance().fetchCommandAndSimNo(Commands.this, vehicleId, "", selectedCommandId, new ApiCallback() {
                @Override
                public void onError(VolleyError error) {
                    error.printStackTrace();
                    hideProgress();
                }

                @Override
                public void onSuccess(JSONObject result) {

                    if (result.length() > 0 && result != null) {
                        try {
                            // A positive vehicleId means the lookup succeeded; 0 and negatives are
                            // status codes handled in the branches further down.
                            if (result.getInt("vehicleId") > 0) {

                                int commandId = selectedCommandId;
                                String simNo = result.getString("simno");

                                // Commands 38 and 39 check the isModelSupportReader flag and 31
                                // checks isModelSupportDevic. A flag below 1 stops the send: 0
                                // means the model lacks the command and -3 means the SIM is
                                // invalid, each shown as an alert.
                                if (selectedCommandId == 38 || selectedCommandId == 39) {
                                    if (result.getInt("isModelSupportReader") < 1) {
                                        if (result.getInt("isModelSupportReader") == 0) {
                                            showAlert("The selected device does not support this command.", "stay_same");
                                            hideProgress();
                                        }
                                        if (result.getInt("isModelSupportReader") == -3) {
                                            showAlert(getResources().getString(R.string.error_invalidsim), "stay_same");
                                            hideProgress();
                                        }
                                        return;
                                    }

                                } else if (selectedCommandId == 31) {
                                    if (result.getInt("isModelSupportDevic") < 1) {

                                        if (result.getInt("isModelSupportDevic") == 0) {
                                            showAlert("The selected device does not support this command.", "stay_same");
                                            hideProgress();
                                        }
                                        if (result.getInt("isModelSupportDevic") == -3) {
                                            showAlert(getResources().getString(R.string.error_invalidsim), "stay_same");
                                            hideProgress();
                                        }
                                        return;
                                    }
                                }


                                // A JSON null comes back from getString as the text "null", which
                                // is why the SIM and command text are compared against that
                                // literal as well as against the empty string.
                                String commandText = result.getString("command");

                                if (!result.getString("simno").equalsIgnoreCase("null") && !result.getString("simno").equalsIgnoreCase("") && !commandText.equalsIgnoreCase("null") && !commandText.equalsIgnoreCase("") && commandText != null) {
                                    try {
                                        // Opens the device's SMS composer addressed to the SIM
                                        // with the command prefilled; the user still sends it. The
                                        // server log call that follows runs as soon as the
                                        // composer opens.
                                        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + result.getString("simno")));
                                        sendIntent.putExtra("sms_body", commandText);
                                        startActivity(sendIntent);

                                        // The log entry carries the command text followed by " To
                                        // " and the SIM number, e.g. "ABC To 5551234"; a
                                        // successful log reply does nothing further.
                                        InfofleetApi.getInstance().sendCommandLog(Commands.this, result.getInt("customerId"), vehicleId, selectedCommandId, commandText + " To " + simNo, null, new ApiCallback() {
                                            @Override
                                            public void onError(VolleyError error) {
                                                error.printStackTrace();
                                                hideProgress();
                                            }

                                            @Override
                                            public void onSuccess(JSONObject result) {
                                            }
                                        });

                                    } catch (Exception e) {
                                        showAlert("Error in Sending SMS. Please try Again", "stay_same");
                                        hideProgress();
                                    }

                                } else if (!commandText.equalsIgnoreCase("null") && !commandText.equalsIgnoreCase("")) {
                                    // Reached when the command text exists but the SIM number is
                                    // blank or "null", so the invalid-SIM message is what shows in
                                    // practice.
                                    if (!result.getString("simno").equalsIgnoreCase("null") && !result.getString("simno").equalsIgnoreCase("")) {
                                        showAlert("Error in Sending SMS. Please try Again", "stay_same");
                                    } else {
                                        showAlert(getResources().getString(R.string.error_invalidsim), "stay_same");
                                    }
                                } else {
                                    showAlert("Error in Generating Command Pattern", "stay_same");
                                }


                            }

                            else if (result.getInt("vehicleId") == -2) {
                                // vehicleId -2 means the command could not be applied and -1 an
                                // expired session (which sends the user to Login). Any other
                                // non-positive value gets a generic retry message.
                                showAlert(getResources().getString(R.string.error_apply_command), "stay_same");
                            } else if (result.getInt("vehicleId") == -1) {
                                showAlert(getResources().getString(R.string.error_seesionexpired), "go_to_main");

                            } else {
                                showAlert("Some error while processiong..Please try again later..", "stay_same");
                            }

                            // Runs after every branch of the positive-vehicleId block that did not
                            // return early, so the dialog closes once the alert is up.
                            hideProgress();


                        } catch (JSONException jsonEx) {
                            Log.d("ERROR", "Jsoneexceptin" + jsonEx.getMessage());
                        }


                    } else {
                        hideProgress();
                    }
                }
            });

            return;
        }

        Log.e("Applying Command ", "Applying Command");

        // Server-side send for every command other than 31, 38 and 39; the callback delivers a
        // single integer status.
        InfofleetApi.getInstance().sendCommandToDevice(Commands.this, vehicleId, selectedCommandId, new CommandCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideProgress();
            }

            @Override
            public void onSuccess(Integer result) {

                String msg = "";
                String redirect = "stay_same";

                // Status 1 is success, -2 a failed apply, -1 an expired session (redirects to
                // Login) and -4 a command not sent. Any other number hides the progress dialog
                // with no alert, and a null result shows the generic error.
                if (result != null) {

                    if (result == 1) {
                        msg = getResources().getString(R.string.success_command);
                    } else if (result == -2) {
                        msg = getResources().getString(R.string.error_apply_command);
                    } else if (result == -1) {
                        msg = getResources().getString(R.string.error_seesionexpired);
                        redirect = "go_to_main";
                    } else if (result == -4) {
                        msg = getResources().getString(R.string.command_not_send);
                    }
                    else {
                        hideProgress();
                        return;
                    }
                } else {
                    msg = "Some error while processiong..Please try again later..";
                }

                showAlert(msg, redirect);
                hideProgress();
            }
        });
    }

    /**
     * Like openDriverCommand, this passes selectedCommandId instead of its parameter. It stores
     * selection mode "0" and always passes enable 0 to the scheduler screen.
     */
    public void openCommandEnableScheduler(Integer cId) {
        session.setSelectionMode("0");
        Intent intent = new Intent(getApplicationContext(), CommandEnableScheduler.class);
        intent.putExtra("commandId",selectedCommandId);
        Log.d("Commandid in driver "," Comm id in vehicle  : "+selectedCommandId);
        intent.putExtra("enable",0);
        intent.putExtra("vehicleId", session.getCommandVehicle());
        intent.putExtra("vehicleDetails", session.getCommandVehicleDetail());
        intent.putExtra("vehicleUniqueId", session.getCommandVehicleUniqueId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    /**
     * Going back always returns to the vehicle/driver selection screen and finishes this one,
     * rather than relying on the back stack alone.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), SelectVehicle_Driver.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commands);

        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingText = (TextView) findViewById(R.id.tvHeading);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingText.setText(getResources().getString(R.string.headingCommand));

        // The dialog is created here too, so showProgress only shows it on the first load; onStop
        // later clears it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        commandList = (ListView) findViewById(R.id.lvCommand);
        commandObjects = new ArrayList<>();
        commandIds = new ArrayList<Integer>();

        session = new AppPrefs(this);

        backIcon = (ImageView) findViewById(R.id.ivBack);
        // The back arrow is a glyph from the bundled icon font drawn as a Drawable, tinted white
        // at medium icon size.
        Drawable backIconImage = new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build();

        backIcon.setImageDrawable(backIconImage);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        vehicleId = session.getCommandVehicle();

        Log.d(" vehicleidgot","vehicleid " + vehicleId);

        loadCommands();

        commandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {



                // Positions map to ids through commandIds, not through the row views. The ids -2
                // and -1 are reserved: -2 opens the audit trail and -1 opens the schedules screen.
                selectedCommandId = commandIds.get(pos);
                Log.d(" commandidgot","commandidgot on click " + selectedCommandId);

                if (commandIds.get(pos) == -2) {
                    Intent intent = new Intent(getApplicationContext(), CommandAuditTrail.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    finish();
                }
                else if (commandIds.get(pos) == -1) {

                    Intent intent = new Intent(getApplicationContext(), Command_Schedules.class);
                    intent.putExtra("commandid", commandIds.get(pos));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    finish();
                }
                else {

                    // Taps on 37 or 39 are ignored while their gate is still 1, i.e. for supplier
                    // 2 until the row's check view has been tapped.
                    if((checkDisabledReader == 1 && commandIds.get(pos) == 37) || (checkDisabledImm == 1 && commandIds.get(pos) == 39) ){

                        Log.d(" Check","checkDisabledReader  " + checkDisabledReader);
                        Log.d(" Check","checkDisabledImm  " + checkDisabledImm);
                        return;
                    }

                    vehicleId = session.getCommandVehicle();

                    Log.d("vehicleidgot", "vehicleidgot in else " + vehicleId);

                    // The vehicle is read again from AppPrefs; an empty id shows an alert and
                    // stops before any command is routed.
                    if (vehicleId.length()==0 || vehicleId.equalsIgnoreCase("")) {

                        Log.d("vehicleidgot", "vehicleidgot in check " + vehicleId);
                        showAlert("Please select a vehicle.", "staysame");
                        return;
                    }



                    // Command 31 is the only one sent from this screen, and only after the user
                    // confirms the dialog; cancel just closes it.
                    if(selectedCommandId == 31){

                        new AlertDialog.Builder(Commands.this).setTitle(R.string.send_enable_command).setMessage("").setCancelable(false)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        applyCommand();
                                    }
                                })
                                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.cancel();
                                    }
                                }).create()
                                .show();
                        return;
                    }

                    else if (selectedCommandId == 38 || selectedCommandId == 39 ) {
                        // 38 and 39 are scheduled on another screen instead of being sent here.
                        openCommandEnableScheduler(selectedCommandId);
                        return;
                    }
                    else if (selectedCommandId == 36 || selectedCommandId == 37)
                    {
                        // 36 and 37 go to the driver selection screen for commands.
                        openDriverCommand(selectedCommandId);
                        return;
                    }

                    // Any other command id does nothing on tap.
                    return;

                }


            }
        });


    }


}
