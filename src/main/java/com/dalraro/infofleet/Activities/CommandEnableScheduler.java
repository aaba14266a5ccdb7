/*
 * Sends a reader or immobilizer enable/disable command to a vehicle's device by handing a
 * server-built text message to the phone's SMS app, and can book the opposite command for a later
 * time. onCreate reads the command id from the launch intent and the selection mode from AppPrefs.
 * The APPLY button re-reads the vehicle and driver from AppPrefs, then runs sendEnableCommand
 * directly or, for disables, sendDisableCommand after a confirmation dialog. Both look up the
 * command and SIM number, open the SMS app, and then, if the schedule box is ticked, call
 * applyScheduleChange, file a support ticket and log the command. A successful schedule save
 * starts an in-app countdown that posts a notification when the chosen time is reached.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.network.ApiCallback;
import com.dalraro.infofleet.network.CommandCallback;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.MultipartRequest;
import com.dalraro.infofleet.network.RequestManager;
import com.dalraro.infofleet.storage.ApiConstants;
import com.dalraro.infofleet.storage.AppPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are screen state shared between the UI handlers and the network callbacks. commandId
 * comes from the launch intent, commandVehicle and commandDriver are re-read from AppPrefs on
 * every APPLY, and customerId is only filled in by a successful command lookup, before
 * applyScheduleChange reads it.
 */
public class CommandEnableScheduler extends FragmentActivity {
    private ImageView backIcon, appLogo;
    private RelativeLayout headingLayout,driverLayout, driverUniqueLayout, driverNameLayout;
    private TextView headingText,vehicleIdText,driverIdText,driverNameText,vehicleDetailsText;
    private ProgressDialog progressDialog;
    private AppPrefs appPrefs;
    /**
     * Read from the "commandId" extra with -1 as the default; with -1 or any id outside 36–39, the
     * APPLY handler sends nothing.
     */
    int commandId;
    SlideDateTimePicker dateTimePicker;
    EditText scheduleDateEdit;
    CheckBox enableScheduleCheck;
    /**
     * Time the opposite command is booked for. It starts one hour ahead and is replaced by
     * whatever the picker returns, past times included.
     */
    Date scheduleDate;
    /**
     * Driver id string taken from AppPrefs on each APPLY; it is passed to the disable lookup and
     * to saveCommandSchedule.
     */
    String commandDriver;
    String commandVehicle;
    BroadcastReceiver resultReceiver;
    /**
     * Command ids used by this screen: 38/39 enable reader/immobilizer and 36/37 disable them.
     * applyScheduleChange pairs each id with its opposite, and several checks below compare
     * against the bare numbers, so these values must stay in step with them.
     */
    int enableReaderCommandId = 38;
    int enableImmobilizerCommandId = 39;
    int disableReaderCommandId = 36;
    int disableImmobilizerCommandId = 37;
    /**
     * -1 stands for "not supplied". driverId is overwritten on each APPLY from the driver stored
     * in AppPrefs, falling back to -1 when that text is not a number.
     */
    int vehicleId = -1, driverId = -1, customerId = -1;
    String driverName = "", vehicleDetails = "";
    /**
     * selectionMode 1 shows the driver rows and returns to the driver picker on back; 0 hides them
     * and returns to the command list. onCreate sets it from AppPrefs.
     */
    int initialMode = 1, selectionMode = 0;
    private ArrayList<JSONObject> items;
    private TextView schedulerText;

    /**
     * Runs an in-process timer that fires showNotification once the given time is reached. The
     * timer is not kept in a field, so nothing here can cancel it.
     */
    private void startCountdown(Date enableTime) {
        // Example: a scheduleDate one hour ahead gives 3,600,000 ms. A null date makes getTime
        // throw, and the catch leaves the delay at 0, so the notification fires almost at once.
        long delayMillis = 0;
        try {
            delayMillis = enableTime.getTime() - System.currentTimeMillis();
        } catch (Exception e) {

        }

        Log.d("Curretime"," Cur time "+ System.currentTimeMillis()+"   enabletimeinmillis  "+delayMillis);
        // Ticks every 1000 ms only to log the seconds left. A delay that is zero or negative goes
        // straight to onFinish.
        CountDownTimer countDownTimer = new CountDownTimer(delayMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("Count service", "seconds remaining: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                showNotification();
            }
        };
        countDownTimer.start();
    }

    /**
     * Reuses the existing dialog and does nothing if it is already visible. After onStop has set
     * the field to null, a new non-cancelable dialog is built here.
     */
    private void showProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                return;
            }
        }else {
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
     * A no-op when the dialog was never created, was released in onStop, or is already hidden.
     * Callbacks can therefore call it more than once.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Sets up the date/time picker and its default value. It must run after setContentView,
     * because it looks up the layout views by id.
     */
    private void initScheduleDate(){
        RelativeLayout llFromDate = (RelativeLayout)findViewById(R.id.llEnableFrom);
        final EditText dateTimeField = (EditText)findViewById(R.id.etScheduleDateTime);
        dateTimePicker = new SlideDateTimePicker(getSupportFragmentManager());
        scheduleDate = new Date();
        if(dateTimeField != null){
            // Default is now plus TimeUnit.HOURS.toMillis(1), i.e. 3,600,000 ms ahead. The field
            // shows it through dateFormatter. If the field view is missing, scheduleDate stays at
            // the current time.
            scheduleDate = new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
            dateTimeField.setText(dateFormatter.format(scheduleDate));
        }
        // Each tap re-attaches dateTimeListener and seeds the picker with the current
        // scheduleDate, so reopening the picker starts from the last chosen value.
        llFromDate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dateTimePicker.setListener(dateTimeListener);
                        dateTimePicker.setInitialDate(scheduleDate);
                        dateTimeField.setText(dateFormatter.format(scheduleDate));
                        dateTimePicker.show();
                        Log.d("past","pastinmainis"+scheduleDate);
                    }
                }
        );
    }

    /**
     * Posts the "schedule is ready" notification that the countdown triggers. On Android O and
     * later it also registers the channel and links a tap to the schedules screen.
     */
    private void showNotification() {
        String notificationContent = "Enabling Reader/Immobilizer schedule is ready";
        String notificationTitle = "Infofleet";
        // Casting the millisecond clock to int keeps only its low 32 bits, which can be negative.
        // Each call still gets a new id unless two calls land in the same millisecond, so
        // notifications do not replace each other.
        int notificationId = (int) System.currentTimeMillis();

        String notificationDesc = notificationContent + "\n Send it now!";

        // This channel id applies only until the O-and-later branch switches the builder to
        // channel "10001". Earlier versions ignore channels.
        String CHANNEL_ID = "default";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.infofleet_icon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationDesc)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Enabling Reader/Immobilizer schedule is ready.\nSend it now!"));
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

// The id of the channel.
        String id = "10001";

// The user-visible name of the channel.
        CharSequence name = "NOTIFICATION_CHANNEL_NAME";

        int importance = NotificationManager.IMPORTANCE_HIGH;
        Intent resultIntent;

        // Channels exist only from API 26. Below that, no channel is created and no content intent
        // is set, so tapping the notification opens nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

// Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(R.drawable.bike_marker_green);
            mChannel.enableVibration(true);
            mBuilder.setChannelId(id);
            assert mNotificationManager != null;
            mNotificationManager.createNotificationChannel(mChannel);

            resultIntent = new Intent(this, Command_Schedules.class);

            // The back stack comes from the manifest parent of Command_Schedules. Back from the
            // tapped screen then goes to that parent rather than leaving the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(Command_Schedules.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        }
        assert mNotificationManager != null;
        // Posted on every version, with the content intent present only when the channel branch
        // ran.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Command 36 gets the reader warning and any other id gets the immobilizer warning. Only OK
     * goes on, and it calls sendDisableCommand, which reads the commandId field rather than this
     * parameter.
     */
    public void confirmDisableCommand(Integer commandId) {
        String message = "";
        if (commandId == 36) {
            message = getString(R.string.disable_reader_warn);
        } else {
            message = getString(R.string.disable_immobilizer_warn);
        }
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
        alertDialog1.setTitle("Informap");
        // Non-cancelable, so the user must choose OK or cancel. Cancel only closes the dialog and
        // nothing is sent.
        alertDialog1.setMessage(message).setCancelable(false).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                sendDisableCommand();
            }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialog1.create();
        alert.show();
    }

    /**
     * The action is matched without regard to case. "go_to_main" opens Login, "go_back" runs
     * onBackPressed, and "stay_same" starts a new copy of this screen with the same extras (so the
     * same command) in place of this one. Any other text, such as "stay" or "staysame", only
     * closes the dialog.
     */
    public void showMessageDialog(String message, final String action) {

        // Non-cancelable, so the action runs only through the OK button.
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
        alertDialog1.setTitle("Informap");
        alertDialog1.setMessage(message).setCancelable(false).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (action.equalsIgnoreCase("go_to_main")) {
                    Intent i = new Intent(getApplicationContext(), Login.class);
                    startActivity(i);
                } else if (action.equalsIgnoreCase("go_back")) {
                    onBackPressed();
                } else if (action.equalsIgnoreCase("stay_same")) {
                    // Copies the current intent's extras, so the new screen gets the same
                    // "commandId". State held only in fields, such as a picked schedule date or
                    // the tick box, starts again from its defaults.
                    Intent i = new Intent(getApplicationContext(), CommandEnableScheduler.class);
                    i.putExtras(getIntent());
                    startActivity(i);
                    finish();
                }

            }
        });
        AlertDialog alert = alertDialog1.create();
        alert.show();
    }

    /**
     * Posts a multipart support ticket built from the given text fields. The outcome reaches the
     * user only as a dialog on success or on a parsed failure reply; transport errors are only
     * logged.
     */
    void submitSupportTicket(final String name, final String email, final String phoneNo, final String subject, final String message,final String topicId) {

        showProgress();
        String url = ApiConstants.openMobileTicketUrl;

        // POST to ApiConstants.openMobileTicketUrl. The listener receives the raw NetworkResponse,
        // so the body is decoded here.
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String resultResponse = new String(response.data);
                try {
                    JSONObject result = new JSONObject(resultResponse);
                    // The server reports "success" as the text "1" or "0", with a user message
                    // under "msg". A body without either key throws JSONException.
                    String status = result.getString("success");
                    String message = result.getString("msg");

                    Log.d("success support ticket", "success : " + status);
                    Log.d("message support ticket", "message : " + message);
                    // "1" shows a fixed confirmation, "0" shows the server's own message, and any
                    // other value shows a generic retry text. All three use the "stay" action,
                    // which only closes the dialog.
                    if (status.equalsIgnoreCase("1")) {
                        hideProgress();
                        showMessageDialog("Ticket submitted successfully.", "stay");
                    } else if (status.equalsIgnoreCase("0")) {
                        hideProgress();
                        showMessageDialog(message, "stay");
                    } else {
                        hideProgress();
                        showMessageDialog("Problem in creating ticket.Please try again later.", "stay");
                    }
                } catch (JSONException e) {
                    // An unparsable reply hides the progress dialog and shows nothing to the user.
                    hideProgress();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Builds errorMessage from the error type or from the HTTP status, but the result
                // is only written to the log.
                hideProgress();
                NetworkResponse errorRes = error.networkResponse;
                String errorMessage = "Unknown error";
                // With no HTTP response, the message is told apart by the exact Volley error
                // class: a timeout or a failed connection. Any other class keeps "Unknown error".
                if (errorRes == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    hideProgress();
                    // The error body must be JSON with "status" and "message". If it is not, the
                    // catch keeps "Unknown error".
                    String json = new String(errorRes.data);
                    try {
                        JSONObject errorObj = new JSONObject(json);
                        String errorStatus = errorObj.getString("status");
                        String errorResponse = errorObj.getString("message");
                        Log.e("Error Status", errorStatus);
                        Log.e("Error Message", errorResponse);
                        // Only 404, 401, 400 and 500 get their own text; other codes keep "Unknown
                        // error". 401, 400 and 500 put the server's message in front of a hint.
                        if (errorRes.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (errorRes.statusCode == 401) {
                            errorMessage = errorResponse + " Please login again";
                        } else if (errorRes.statusCode == 400) {
                            errorMessage = errorResponse + " Check your inputs";
                        } else if (errorRes.statusCode == 500) {
                            errorMessage = errorResponse + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("Error", errorMessage);
                error.printStackTrace();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> inputParams = new HashMap<>();
                inputParams.put("name", name);
                inputParams.put("email", email);
                inputParams.put("phone", phoneNo);
                inputParams.put("topicId", topicId);
                inputParams.put("subject", subject);
                inputParams.put("message", message);
                return inputParams;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                return params;
            }
        };

        //adding the request to volley
        RequestManager.getInstance(getBaseContext()).add(multipartRequest);
    }

    /**
     * Looks up the enable command for the stored vehicle and sends it by SMS. The gate below tests
     * the parameter, while the lookup and the later checks use the commandId field. Called from
     * the APPLY handler, the two hold the same value.
     */
    public void sendEnableCommand(final Integer requestedCommandId) {

        showProgress();
        commandVehicle = appPrefs.getCommandVehicle();
        Log.d("commandidgot ", "commandidgot " + requestedCommandId + "   " + requestedCommandId);
        // Any id other than 38 or 39 skips the request, and the progress dialog shown above stays
        // up.
        if (requestedCommandId == enableReaderCommandId || requestedCommandId == enableImmobilizerCommandId) {
            // Enable commands go out with an empty driver id, while disables send commandDriver.
            InfofleetApi.getInstance().fetchCommandAndSimNo(this, commandVehicle, "", commandId, new ApiCallback() {

                @Override
                public void onError(VolleyError error) {
                    error.printStackTrace();
                    hideProgress();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.length() > 0 && response != null) {
                            // vehicleId carries the lookup status: above 0 means a vehicle was
                            // found, -2 means the command cannot be applied, -1 means the session
                            // expired, and anything else is a generic failure.
                            if (response.getInt("vehicleId") > 0) {
                                String message = "";
                                if (commandId == 38) {
                                    message = "Enable Reader From Android App";
                                } else {
                                    message = "Enable immobilizer From Android App";
                                }
                                String simNo = response.getString("simno");
                                // For 38/39, support is read from "isModelSupportReader". A value
                                // of 1 or more lets the send go on.
                                if (commandId == 38 || commandId == 39) {
                                    // Any value below 1 stops the send here: -3 is an invalid SIM,
                                    // any other an unsupported device.
                                    if (response.getInt("isModelSupportReader") < 1) {
                                        if (response.getInt("isModelSupportReader") == -3) {
                                            showMessageDialog(getResources().getString(R.string.error_invalidsim), "stay_same");
                                            hideProgress();
                                        } else {
                                            showMessageDialog("The selected device does not support this command.", "stay_same");
                                            hideProgress();
                                        }
                                        return;
                                    }
                                } else if (commandId == 31 && response.getInt("isModelSupportDevic") < 1) {
                                    if (response.getInt("isModelSupportDevic") == 0) {
                                        showMessageDialog("The selected device does not support this command.", "stay_same");
                                        hideProgress();
                                    }
                                    if (response.getInt("isModelSupportDevic") == -3) {
                                        showMessageDialog(getResources().getString(R.string.error_invalidsim), "stay_same");
                                        hideProgress();
                                    } else {
                                        return;
                                    }

                                    return;
                                }
                                String command = response.getString("command");
                                // getString returns the text "null" for a JSON null, so both
                                // "null" and "" count as missing. The SMS goes out only when the
                                // SIM number and the command are both present.
                                if (!response.getString("simno").equalsIgnoreCase("null") &&
                                        !response.getString("simno").equalsIgnoreCase("") &&
                                        !command.equalsIgnoreCase("null") && !command.equalsIgnoreCase("") && command != null) {

                                    try {
                                        // Hand the command over to the SMS app
                                        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + response.getString("simno")));
                                        sendIntent.putExtra("sms_body", command);
                                        startActivity(sendIntent);
                                        // customerId must be set before applyScheduleChange runs,
                                        // because saveCommandSchedule reads this field.
                                        customerId = response.getInt("customerId");
                                        String vehicleNo = response.getString("plateno");
                                        try {
                                            // Scheduling and the ticket run in one try, and its
                                            // empty catch swallows their failures. The command log
                                            // below is still sent.
                                            if(enableScheduleCheck.isChecked()){
                                                applyScheduleChange();
                                            }
                                            String ticketSubject = commandId == 38 ? "Enable Reader From Android App" : "Enable immobilizer From Android App";
                                            // The ticket body puts together the action text, the
                                            // customer name from AppPrefs, the plate and SIM
                                            // number, the server from AppPrefs and the Android
                                            // release, with topic id "1".
                                            submitSupportTicket(appPrefs.getCustomerName(),"support@fleet-helpdesk.example",simNo,
                                                    ticketSubject, message + " Activated " + " By" + appPrefs.getCustomerName() + "\nVehicle: " + vehicleNo + "\nSim No: " + simNo+  "\nInfofleet (Android) Server:"+appPrefs.getServer()+" Android Version:" + Build.VERSION.RELEASE,
                                                      "1");
                                        } catch (Exception e1) {
                                        }
                                        // Logs the command text plus " To " plus the SIM number
                                        // against the customer and vehicle. The enable path passes
                                        // no driver. Only a failure of the log request is handled.
                                        InfofleetApi.getInstance().sendCommandLog(CommandEnableScheduler.this,
                                                response.getInt("customerId"),
                                                commandVehicle,
                                                commandId,
                                                command + " To " + simNo,
                                                null,
                                                new ApiCallback() {

                                                    @Override
                                                    public void onError(VolleyError error) {
                                                        error.printStackTrace();
                                                        hideProgress();
                                                    }

                                                    @Override
                                                    public void onSuccess(JSONObject response) {
                                                    }
                                                });
                                    } catch (Exception e) {
                                        // Reached when starting the SMS app throws, for example
                                        // when no app handles "sms:" links. Because that call
                                        // comes first, the scheduling, ticket and log steps are
                                        // skipped.
                                        showMessageDialog("Error in Sending SMS. Please try Again", "stay_same");
                                        hideProgress();
                                    }
                                    // Runs right after the asynchronous requests are started. It
                                    // also hides the dialog that submitSupportTicket just opened,
                                    // so the ticket and log requests finish without a visible
                                    // indicator.
                                    hideProgress();
                                } else if (!command.equalsIgnoreCase("null") && !command.equalsIgnoreCase("")) {

                                    // Reached when the command is usable but the SIM number is
                                    // empty or "null", which shows the invalid SIM message.
                                    if (!response.getString("simno").equalsIgnoreCase("null") &&
                                            !response.getString("simno").equalsIgnoreCase("")) {
                                        showMessageDialog("Error in Sending SMS. Please try Again", "stay_same");
                                    } else {
                                        showMessageDialog(getResources().getString(R.string.error_invalidsim), "stay_same");
                                    }

                                    hideProgress();
                                } else {
                                    // Covers an empty or "null" command from the server.
                                    showMessageDialog("Error in Generating Command Pattern", "stay_same");

                                    hideProgress();
                                }

                            } else if(response.getInt("vehicleId") == -2){

                                // -2 from the lookup means the command cannot be applied to this
                                // vehicle. The user stays on a fresh copy of this screen.
                                showMessageDialog(getResources().getString(R.string.error_apply_command), "stay_same");
                                hideProgress();


                            } else if(response.getInt("vehicleId") == -1){
                              // -1 means the session expired. OK sends the user to Login.
                              showMessageDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                              hideProgress();
                          }else {
                              // Any other status, including 0 and values below -2.
                              showMessageDialog("Some error while processiong..Please try again later..", "stay_same");
                              hideProgress();
                          }
                        } else {
                            // An empty JSON object only clears the progress dialog.
                            hideProgress();
                        }

                    } catch (JSONException e) {
                        // A missing key or a wrong type ends the flow with only a log line. The
                        // progress dialog is not hidden on this path.
                        Log.d("ERROR", "Jsoneexceptin" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * The disable counterpart of sendEnableCommand. It is gated on the commandId field, sends the
     * stored driver with the lookup, passes driverId to the command log, and clears the stored
     * driver afterwards.
     */
    public void sendDisableCommand() {
        showProgress();
        commandVehicle = appPrefs.getCommandVehicle();
        Log.d("commandidgot ", "commandidgot " + commandId);
        // Only 36 and 37 start the lookup. Any other id leaves the progress dialog showing.
        if (commandId == disableReaderCommandId || commandId == disableImmobilizerCommandId) {

            InfofleetApi.getInstance().fetchCommandAndSimNo(this, commandVehicle, commandDriver, commandId, new ApiCallback() {
                @Override
                public void onError(VolleyError error) {
                    error.printStackTrace();
                    hideProgress();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.length() > 0 && response != null) {
                            if (response.getInt("vehicleId") > 0) {
                                String message = "";
                                if (commandId == 36) {
                                    message = "Disable Reader From Android App";
                                } else {
                                    message = "Disable immobilizer From Android App";
                                }
                                String simNo = response.getString("simno");
                                if (commandId == 36 || commandId == 37) {
                                    // 0 shows the unsupported message and -3 the invalid SIM
                                    // message. Every value below 1 returns without sending; values
                                    // other than 0 and -3 return with no dialog.
                                    if (response.getInt("isModelSupportReader") < 1) {
                                        if (response.getInt("isModelSupportReader") == 0) {
                                            showMessageDialog("The selected device does not support this command.", "stay_same");
                                            hideProgress();
                                        }
                                        if (response.getInt("isModelSupportReader") == -3) {
                                            showMessageDialog(getResources().getString(R.string.error_invalidsim), "stay_same");
                                            hideProgress();
                                        } else {
                                            return;
                                        }

                                        return;
                                    }
                                } else if (commandId == 31 && response.getInt("isModelSupportDevic") < 1) {
                                    // Same handling as the enable path for command 31.
                                    if (response.getInt("isModelSupportDevic") == 0) {
                                        showMessageDialog("The selected device does not support this command.", "stay_same");
                                        hideProgress();
                                    }
                                    if (response.getInt("isModelSupportDevic") == -3) {
                                        showMessageDialog(getResources().getString(R.string.error_invalidsim), "stay_same");
                                        hideProgress();
                                    } else {
                                        return;
                                    }

                                    return;
                                }
                                String command = response.getString("command");
                                if (!response.getString("simno").equalsIgnoreCase("null") &&
                                        !response.getString("simno").equalsIgnoreCase("") &&
                                        !command.equalsIgnoreCase("null") && !command.equalsIgnoreCase("") && command != null) {

                                    try {
                                        // Hand the command over to the SMS app
                                        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + response.getString("simno")));
                                        sendIntent.putExtra("sms_body", command);
                                        startActivity(sendIntent);
                                        // Plate and customer come from the lookup reply.
                                        // customerId is stored before applyScheduleChange needs
                                        // it, as in the enable path.
                                        if (commandId == disableReaderCommandId || commandId == disableImmobilizerCommandId) {

                                            String vehicleNo = response.getString("plateno");
                                            customerId = response.getInt("customerId");

                                            try {
                                                if(enableScheduleCheck.isChecked()){
                                                    applyScheduleChange();
                                                }
                                                String ticketSubject = commandId == 36 ? "Disable Reader From Android App" : "Disable immobilizer From Android App";
                                                submitSupportTicket(appPrefs.getCustomerName(),"support@fleet-helpdesk.example",simNo,
                                                        ticketSubject, message + " Activated " + " By" + appPrefs.getCustomerName() + "\nVehicle: " + vehicleNo + "\nSim No: " + simNo+  "\nInfofleet (Android) Server:"+appPrefs.getServer()+" Android Version:" + Build.VERSION.RELEASE,
                                                            "1");
                                            } catch (Exception e1) {
                                            }
                                        }
                                        // Unlike the enable path, the log carries driverId, which
                                        // the APPLY handler parsed from the stored driver (-1 if
                                        // that was not a number).
                                        InfofleetApi.getInstance().sendCommandLog(CommandEnableScheduler.this,
                                                response.getInt("customerId"),
                                                commandVehicle,
                                                commandId,
                                                command + " To " + simNo, driverId,
                                                new ApiCallback() {

                                                    @Override
                                                    public void onError(VolleyError error) {
                                                        error.printStackTrace();
                                                        hideProgress();
                                                    }

                                                    @Override
                                                    public void onSuccess(JSONObject response) {
                                                    }
                                                });
                                    } catch (Exception e) {
                                        showMessageDialog("Error in Sending SMS. Please try Again", "stay_same");
                                        hideProgress();
                                    }

                                    // Runs whether or not the SMS app started. The next APPLY then
                                    // reads an empty driver, and driverId falls back to -1.
                                    appPrefs.setCommandDriver("");

                                    hideProgress();
                                } else if (!command.equalsIgnoreCase("null") && !command.equalsIgnoreCase("")) {

                                    if (!response.getString("simno").equalsIgnoreCase("null") &&
                                            !response.getString("simno").equalsIgnoreCase("")) {
                                        showMessageDialog("Error in Sending SMS. Please try Again", "stay_same");
                                    } else {
                                        showMessageDialog(getResources().getString(R.string.error_invalidsim), "stay_same");
                                    }

                                    hideProgress();
                                } else {
                                    // Covers an empty or "null" command, with the same restart
                                    // action as the other failures.
                                    showMessageDialog("Error in Generating Command Pattern. Kindly contact +15550100000\"", "stay_same");

                                    hideProgress();
                                }
                            } else if (response.getInt("vehicleId") == -2) {

                                showMessageDialog(getResources().getString(R.string.error_apply_command), "stay_same");
                                hideProgress();


                            } else if (response.getInt("vehicleId") == -1) {
                                showMessageDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                                hideProgress();
                            } else {
                                showMessageDialog("Some error while processiong..Please try again later..", "stay_same");
                                hideProgress();
                            }
                        } else {
                            hideProgress();
                        }

                    } catch (JSONException e) {
                        Log.d("ERROR", "Jsoneexceptin" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Books the opposite command at scheduleDate through saveCommandSchedule. It depends on
     * customerId and commandVehicle already being set by the send path that calls it.
     */
    public void applyScheduleChange() {
        try {
            Log.d("json","final date" + dateFormatter.format(scheduleDate));
            // Schedule the opposite command: enable after a disable, disable after an enable
            int commandIdnew = commandId;
            if (commandId == disableReaderCommandId) {
                commandIdnew = enableReaderCommandId;
            } else if (commandId == disableImmobilizerCommandId) {
                commandIdnew = enableImmobilizerCommandId;
            } else {
                if (commandId == 38) {
                    commandIdnew = disableReaderCommandId;
                } else {
                    commandIdnew = disableImmobilizerCommandId;
                }
            }

            // Sends -1 and an empty string in the first and seventh positions, the chosen time and
            // the current time both formatted by dateFormatter, and the selection mode.
            InfofleetApi.getInstance().saveCommandSchedule(this, -1, commandVehicle, commandDriver, customerId,
                    commandIdnew, "", dateFormatter.format(scheduleDate), dateFormatter.format(new Date()), selectionMode, new CommandCallback() {

                        @Override
                        public void onError(VolleyError error) {
                            hideProgress();
                            error.printStackTrace();
                        }

                        @Override
                        public void onSuccess(Integer response) {
                            try {
                                // Reply codes differ from the lookup: here -2 is the expired
                                // session and -1 a missing required parameter. Values other than
                                // -2, -1 and 1 are ignored and the progress dialog stays.
                                if (response == -2) {
                                    hideProgress();
                                    showMessageDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                                } else if (response == -1) {
                                    hideProgress();
                                    showMessageDialog(getResources().getString(R.string.error_reqparam), "stay_same");
                                } else if (response == 1) {
                                    hideProgress();
                                    showMessageDialog(getString(R.string.modify_command_success), "stay_same");
                                    // The countdown starts as soon as the dialog is shown, not
                                    // when OK is pressed. The "stay_same" OK then replaces this
                                    // screen with a new instance.
                                    startCountdown(scheduleDate);

                                }
                            } catch (Exception e) {
                                // Only when logging the message itself throws does the inner
                                // handler hide the progress dialog.
                                try {
                                    Log.d("ERROR", e.getMessage());
                                } catch (Exception e1) {
                                    hideProgress();
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception while building the request, such as a null scheduleDate in the
            // formatter, just hides the progress dialog.
            hideProgress();
        }

    }

    /**
     * Four-digit year, month and day, two spaces, then 24-hour time. The same text is shown in the
     * field and sent to the server, so a pattern change alters both.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

    private SlideDateTimeListener dateTimeListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            // The date is stored before the past-time check, so a past time is still kept as
            // scheduleDate.
            CommandEnableScheduler.this.scheduleDate = date;
            // A past time only shows a warning. Its "stay_same" OK restarts the screen, and
            // initScheduleDate then resets the date to one hour ahead.
            if (date.compareTo(new Date()) < 0) {
                showMessageDialog("'From DateTime' can not be less than Current DateTime.", "stay_same");
            }
            // Seeds the next opening of the picker and mirrors the value into the text field.
            dateTimePicker.setInitialDate(scheduleDate);
            scheduleDateEdit.setText(dateFormatter.format(scheduleDate));
        }

        @Override
        public void onDateTimeCancel() {
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity. The explicit navigation below then
        // opens the previous list screen with a slide animation.
        super.onBackPressed();
        Intent intent;
        if (selectionMode == 1) {
            intent = new Intent(getApplicationContext(), Select_Driver_Command.class);
        } else {
            intent = new Intent(getApplicationContext(), Commands.class);
        }
        // Passed under the key "commandid", while onCreate reads "commandId".
        intent.putExtra("commandid", commandId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    /**
     * Binds the views, reads the command from the intent and the labels from AppPrefs, then wires
     * the picker, the APPLY button and the back icon.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_scheduler);
        appPrefs = new AppPrefs(this);
        appPrefs.setFromReportTypeScreen(false);
        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingText = (TextView) findViewById(R.id.tvHeading);
        vehicleIdText = (TextView) findViewById(R.id.tvvehicleid);
        driverIdText = (TextView) findViewById(R.id.tvdriverid);
        driverNameText = (TextView) findViewById(R.id.tvdrivername);
        vehicleDetailsText = (TextView) findViewById(R.id.tvVehicledetails);

        driverLayout = (RelativeLayout) findViewById(R.id.rldriver);
        driverUniqueLayout = (RelativeLayout) findViewById(R.id.rldriverunique);
        driverNameLayout = (RelativeLayout)findViewById(R.id.rldrivername);

        // Created up front so showProgress can reuse it. onStop releases it and showProgress
        // builds a new one on demand.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingText.setText(getResources().getString(R.string.sendCommand));
        enableScheduleCheck = (CheckBox) findViewById(R.id.cbEnableSchedule);
        scheduleDateEdit = (EditText) findViewById(R.id.etScheduleDateTime);
        schedulerText = (TextView) findViewById(R.id.llScheduler);
        items = new ArrayList<>();
        TextView doneButton = (TextView) findViewById(R.id.tvDone);
        doneButton.setText("APPLY");
        doneButton.setVisibility(View.VISIBLE);

        Intent intent = getIntent();

        commandId = intent.getIntExtra("commandId", -1);
        try {
            // The stored mode is text. Anything that does not parse, including null, falls back to
            // 1, the driver mode.
            selectionMode = Integer.parseInt(appPrefs.getSelectionMode());
        } catch (Exception e) {
            selectionMode = 1;
        }
        vehicleId = intent.getIntExtra("vehicleId", -1);
        driverId = intent.getIntExtra("driverId", -1);
        Log.d("driverId in driver ", " driverId id in enablescheduler  : " + driverId);
        // Mode 0 hides all three driver rows. Mode 1 keeps them visible.
        if (selectionMode == 0) {
            driverLayout.setVisibility(View.GONE);
            driverUniqueLayout.setVisibility(View.GONE);
            driverNameLayout.setVisibility(View.GONE);
        }
        // These extras are read, but the labels below are filled from AppPrefs.
        vehicleDetails = intent.getStringExtra("vehicleDetails");
        driverName = intent.getStringExtra("driverName");


        vehicleIdText.setText(appPrefs.getCommandVehicleUniqueId());
        driverIdText.setText(appPrefs.getCommandDriverUniqueId());
        driverNameText.setText(appPrefs.getCommandDriverDetail());
        vehicleDetailsText.setText(appPrefs.getCommandVehicleDetail());
        // The scheduler label text depends on the mode: the include text for mode 1 and the
        // disable text otherwise.
        schedulerText.setText(selectionMode == 1 ? R.string.tvIncludeScheduler : R.string.tvDisableScheduler);
        ImageView menuIcon = (ImageView) findViewById(R.id.ivMenu);
        // Must run after the views exist, since it looks them up and sets the default
        // scheduleDate.
        initScheduleDate();

        doneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Vehicle and driver are read again on each tap, so changes made in
                        // AppPrefs since onCreate are picked up.
                        commandVehicle = appPrefs.getCommandVehicle();
                        commandDriver = appPrefs.getCommandDriver();
                        try {
                            driverId = Integer.parseInt(appPrefs.getCommandDriver());
                        } catch (Exception e) {
                            driverId = -1;
                        }
                        Log.d("driveridgot", "driveridgot" + commandDriver);
                        // With no vehicle stored, the dialog's "staysame" action only closes it.
                        // Otherwise disable ids go through confirmDisableCommand and enable ids
                        // straight to sendEnableCommand.
                        if (commandVehicle.length() != 0 && !commandVehicle.equalsIgnoreCase("")) {
                            if (commandId == 36 || commandId == 37) {
                                confirmDisableCommand(commandId);
                            }
                            if (commandId == 38 || commandId == 39) {
                                sendEnableCommand(commandId);
                            }
                        } else {
                            showMessageDialog("Please select a vehicle.", "staysame");
                        }
                    }
                });

        ImageView fromDateImage = (ImageView) findViewById(R.id.ivFromDate);
        // The calendar and back icons are glyphs drawn from the bundled icon font.
        fromDateImage.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_calendar)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());

        backIcon = (ImageView) findViewById(R.id.ivBack);
        backIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
                .iconTextRes(R.string.mdi_chevron_left)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med)
                .iconFont("fonts/materialdesignicons-webfont.ttf")
                .build());
        // The back icon takes the same path as the hardware back key.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is built on every resume. The error path shows a dialog and hides
        // progress, while a success with the schedule box unticked returns before hiding it.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Inside", " onReceive");
                if (getResultCode() != Activity.RESULT_OK) {
                    showMessageDialog("Error", "stay_same");
                    Log.d("Error", " failed");
                } else {
                    showMessageDialog("OK", "stay_same");
                    Log.d("OK", " ok");
                    if(!enableScheduleCheck.isChecked()){
                        return;
                    }
                }
                hideProgress();
            }
        };
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any exception from unregistering is swallowed, so onStop always goes on to release the
        // dialog.
        try {
            if (resultReceiver != null)
                unregisterReceiver(resultReceiver);
        } catch (Exception e) {
        }
        // Dismissed and set to null so it does not outlive the window. showProgress creates a new
        // one if it is needed again.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
