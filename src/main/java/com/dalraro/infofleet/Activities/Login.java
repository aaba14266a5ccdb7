/*
 * Runs the sign-in screen. onCreate wires the views, restores saved credentials from AppPrefs when
 * the save flag is set, asks for runtime permissions where needed and calls loadServers, whose
 * response fills the server spinner and stores the chosen server's URL as the base URL. Pressing
 * the login button stores the fields, runs validateInputs and, on a result of 1, calls
 * loginWithCredentials. A successful login saves the token, customer name and server, calls
 * fetchPendingSchedules and opens MainMenu, while statuses -2 and -3 open showRetryDialog, which
 * resends the last attempt with forceLogin "1". All three network calls share one progress dialog
 * through showProgress and hideProgress.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.dalraro.infofleet.AboutInfofleet;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.storage.ApiConstants;
import com.dalraro.infofleet.storage.AppPrefs;
import com.dalraro.infofleet.storage.NetworkUtils;
import com.dalraro.infofleet.network.ApiCallback;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the three info links and the login button. The fields
 * username, password, accountNo and forceLogin keep the values of the last login attempt so the
 * retry dialog can send them again.
 */
public class Login extends Activity implements OnClickListener{

	private ImageView usernameIcon, passwordIcon;
	private Button loginButton;
	private TextView infoFleetText, aboutUsText, contactUsText;
	private EditText accountNoField, usernameField, passwordField;
	CheckBox savePasswordCheckBox;
	private Spinner serverSpinner;
	AppPrefs preferences;
	/**
	 * selectedServer holds the code of the spinner item last chosen and is written to preferences
	 * as the server after a successful login.
	 */
	private String username, password, accountNo, forceLogin, selectedServer;
	ProgressDialog progressDialog;
    String osVersion;
    /**
     * Sent with every login request; the permission callback replaces a null or empty value with
     * "0".
     */
    private String imei = "";
    /**
     * Becomes 1 once an overdue schedule notification is posted, so later overdue entries in
     * fetchPendingSchedules post no more while this instance lives.
     */
    Integer notificationShown=0;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		// Must come before setContentView, because requesting a window feature after the content
		// is set throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_login);

		preferences = new AppPrefs(Login.this);

		usernameIcon = (ImageView) findViewById(R.id.ivUsername);
		passwordIcon = (ImageView) findViewById(R.id.ivPassword);
		loginButton  = (Button) findViewById(R.id.btLogin);
		infoFleetText = (TextView) findViewById(R.id.tvInfoFleetStatic);
		aboutUsText = (TextView) findViewById(R.id.tvAboutUsStatic);
		contactUsText = (TextView) findViewById(R.id.tvContactUsStatic);
		accountNoField = (EditText) findViewById(R.id.etAccountNo);
		usernameField = (EditText) findViewById(R.id.etUsername);
		passwordField = (EditText) findViewById(R.id.etPassword);
		savePasswordCheckBox = (CheckBox) findViewById(R.id.cbSavePassword);

		infoFleetText.setOnClickListener(this);
		aboutUsText.setOnClickListener(this);
		contactUsText.setOnClickListener(this);
		loginButton.setOnClickListener(this);

        // Built here, but onStop sets it to null, so showProgress rebuilds it when the screen is
        // used again.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        osVersion = Build.VERSION.RELEASE;

        Log.d("androidos","os is"+ osVersion);

        // Both icons are drawn as glyphs from the bundled icon font instead of bitmap resources.
        passwordIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
				.iconTextRes(R.string.mdi_lock)
				.iconColorRes(R.color.button_color)
				.iconSizeRes(R.dimen.icon_size)
				.iconFont("fonts/materialdesignicons-webfont.ttf").build());
		usernameIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
				.iconTextRes(R.string.mdi_account)
				.iconColorRes(R.color.button_color)
				.iconSizeRes(R.dimen.icon_size)
				.iconFont("fonts/materialdesignicons-webfont.ttf").build());

		serverSpinner = (Spinner) findViewById(R.id.spServer);

		// This first listener only tints the shown text and records the code. loadServers replaces
		// it, once the list arrives, with one that also stores the matching URL.
		serverSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.et_text_color));
				selectedServer = serverSpinner.getSelectedItem().toString();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});



		preferences.isPassState();

		/********************** Saving login details **********************/

		Boolean state = preferences.isPassState();
		Log.d("state", "state" +state);
		// With the save flag set, the fields and the spinner position come back from preferences.
		// loadServers applies the saved position again after it sets the adapter.
		if (state) {
			Log.d("statesave","statesaved" +state);
			Log.d("user","username after saving" +preferences.getUsername()+" "+preferences.getAccountNo());
			savePasswordCheckBox.setChecked(state);
			usernameField.setText(preferences.getUsername());
			passwordField.setText(preferences.getPassword());
			accountNoField.setText(preferences.getAccountNo());

            Integer spserverselected=preferences.getServerPosition();
			serverSpinner.setSelection(spserverselected);
		}
		// Without the flag the fields are blanked and the first server is chosen.
		if (!state) {

			savePasswordCheckBox.setChecked(state);

			usernameField.setText("");
			accountNoField.setText("");
			passwordField.setText("");
			serverSpinner.setSelection(0);
		}

        /********************** Runtime Permission for TelephoneId **********************/


        if (NetworkUtils.needsRuntimePermissions()) {
            // Requests every permission listed in the manifest. onGranted only turns a null or
            // empty imei into "0", and a denial shows a toast; login is not blocked either way.
            com.anthonycr.grant.PermissionsManager.getInstance()
                    .requestAllManifestPermissionsIfNecessary(Login.this, new com.anthonycr.grant.PermissionsResultAction() {

                        @Override
                        public void onGranted() {
                            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                            Log.d("imeino is",imei);
                            if ((imei == null) || (imei.length() <= 0) ) {
                                imei = "0";
                            }
                        }

                        @Override
                        public void onDenied(String arg0) {
                            Toast.makeText(getApplicationContext(), "No permission granted to access IMEI number", Toast.LENGTH_SHORT).show();
                        }
                    });
        }

		/********************** Calling login request **********************/

		loadServers();

		/********************** Saving user credentials when check box is checked **********************/

		savePasswordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			// Checking the box copies the current fields and spinner position into preferences and
			// sets the save flag. Unchecking clears the stored name, password and account number,
			// resets the position to 0 and clears the flag, so the next start shows empty fields.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				Log.d("state", "state" + isChecked);
				if (isChecked) {
					Log.d("stateincheckchange","stateincheckchange" +isChecked);					
					Log.d("user","usernamewhilesaving" +username+" "+accountNo);
					preferences.setUsername(usernameField.getText().toString().trim());
					preferences.setPassword(passwordField.getText().toString().trim());
					preferences.setAccountNo(accountNoField.getText().toString().trim());

                    Log.d("Saving spinner to pref ", "Saving spinner to pref "+" "+serverSpinner.getSelectedItemPosition());

					preferences.setServerPosition(serverSpinner.getSelectedItemPosition());
					preferences.setPassState(true);

				}
				if (!isChecked) {
					savePasswordCheckBox.setChecked(isChecked);
					preferences.clearUsername();
					preferences.clearPassword();
					preferences.clearAccountNo();
					preferences.setPassState(false);
					preferences.setServerPosition(0);

				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("spserverselection", serverSpinner.getSelectedItemPosition());
	}

	/**
	 * Counts down to the scheduled time and then posts the schedule notification
	 */

	 private void scheduleNotification(long delayMillis){
         // Ticks once a second only to log the seconds left; onFinish posts the notification. For
         // example, a delay of 90000 ms posts it about 90 s later.
         new CountDownTimer(delayMillis, 1000) {

             public void onTick(long millisUntilFinished) {
                 Log.d("Count service","seconds remaining: " + millisUntilFinished / 1000);
             }

             public void onFinish() {
                 //send notification to make to know schedule is ready to send

                 sendScheduleNotification();


             }
         }.start();

     }

	//Display progress
	private void showProgress() {
		// Returns early when the dialog is already up, so repeated calls never stack dialogs. The
		// else branch rebuilds the dialog that onStop set to null.
		if(progressDialog != null){
			if(progressDialog.isShowing()) {
				return;
			}
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			if(progressDialog.isShowing()) {
				return;
			}
		}
		progressDialog.show();
	}

	//Hides the progress
	private void hideProgress() {
		// The null check matters because onStop may already have dropped the dialog.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

    /**
     * Posts a notification that opens the schedule screen
     */


    private void sendScheduleNotification() {

        String message = "Enabling Reader/Immobilizer schedule is ready." + " Send it now!";


        Intent appIntent = new Intent(Login.this, Command_Schedules.class);


        // addParentStack uses the parent declared for Command_Schedules, so Back from the opened
        // screen leads to that parent instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(Login.this);
        stackBuilder.addParentStack(Command_Schedules.class);
        stackBuilder.addNextIntent(appIntent);

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification reuses one pending
        // intent and updates it instead of adding another.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            //Creating a notification builder to configure the notification
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "default").setContentTitle(getResources().getString(R.string.app_name))
                            .setSmallIcon(R.drawable.infofleet_icon)
                            .setContentText(message)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("Enabling Reader/Immobilizer schedule is ready.\nSend it now!"));
            // The builder starts on the "default" channel; on API 26 and later setChannelId below
            // moves it to this id.
            final String NOTIFICATION_CHANNEL_ID = "10001";

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist from API 26 on; older devices post the notification without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an id that already exists does not make a duplicate, so
                // this can run for every notification.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setLightColor(getResources().getColor(R.color.green));

                //Configuring mNotification channel settings

                builder.setChannelId(NOTIFICATION_CHANNEL_ID);

                //Passing notification channel to notification manager

                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder.setContentIntent(contentIntent);

            // Builds the mNotification and issues it.
            assert notificationManager != null;

            // The id is the current time cut to an int, so notifications posted at different
            // moments get different ids and appear side by side instead of replacing each other.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

	/**
	 * Loads the server list and fills the server spinner with it
	 */

	public void loadServers() {

                // The progress dialog stays up until the response or error callback calls
                // hideProgress.
                showProgress();

        Log.d("URL ", " URL  "+preferences.getBaseUrl());

        // An empty base URL only shows the alert; the request below is still sent.
        if(ApiConstants.baseUrl.equals("") || ApiConstants.baseUrl.isEmpty()){
                showAlert(getResources().getString(R.string.error_logindetails));
	    }
                // Status -1 shows the login-details alert, -2 and -3 offer the retry dialog, and
                // any other status reads the server list from "result".
                InfofleetApi.getInstance().fetchAppServers(Login.this,new ApiCallback() {
			@Override
			public void onError(VolleyError error) {
				error.printStackTrace();
				 hideProgress();
			}
			@Override
			public void onSuccess(JSONObject object) {
				Log.e("LOGIN:", object.toString());
				 try {

		            	if(object.length() > 0) {

		            		String status = object.getString("status");
		            		if(status.equalsIgnoreCase("-1")) {
		            			showAlert(getResources().getString(R.string.error_logindetails));
		            		} else if (status.equalsIgnoreCase("-2")) {
		            			showRetryDialog(getResources().getString(R.string.error_relogin));
		            		} else if (status.equalsIgnoreCase("-3")) {
		            			showRetryDialog(getResources().getString(R.string.error_subscriptionexpiry));
		            		} else {

		            				// Two lists are built from the same "result" array in the same
		            				// order, so serverCodes[i] and serverUrls[i] describe one
		            				// entry. For example, {server_code: A, server_url: U} at index
		            				// 2 puts A and U both at index 2.
		            				List<String> data = new ArrayList<String>();

		            				JSONArray jsonArray = object.getJSONArray("result");
		            				for (int i = 0; i < jsonArray.length(); i++) {
		            						String serverCode = jsonArray.getJSONObject(i).getString("server_code");
		            						data.add(serverCode);
		            					}

		            					final String[] serverCodes  = new String[data.size()];
		            					data.toArray(serverCodes);

		            					List<String> serverUrl = new ArrayList<String>();
		            					JSONArray jsonUrlArray = object.getJSONArray("result");
		            					for (int i = 0; i < jsonUrlArray.length(); i++) {
		            						String url = jsonUrlArray.getJSONObject(i).getString("server_url");
		            						serverUrl.add(url);
		            					}

		            					final String[]serverUrls = new String[serverUrl.size()];

		            					serverUrl.toArray(serverUrls);

		            					// The spinner shows server codes only; the URLs stay in
		            					// serverUrls for lookup by index.
		            					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Login.this, android.R.layout.simple_spinner_item, data);
		            					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		            					serverSpinner.setAdapter(adapter);


		            					// The saved position is applied again now that the adapter
		            					// holds the real list of servers.
		            					Boolean state = preferences.isPassState();
		            					Integer spserverselected=preferences.getServerPosition();
		            					if(state) {
		            						serverSpinner.setSelection(spserverselected);
		            					}else{
		            						serverSpinner.setSelection(0);
		            					}

                                   /** Setting the spinner item listener to manage the selection of servers **/

		            					serverSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		            						// Compares the chosen text with each code, ignoring
		            						// case, and stores the URL at the same index as the
		            						// base URL, which loginWithCredentials checks before
		            						// it authenticates. If two codes match, the later
		            						// one's URL is kept.
		            						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		            							((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.et_text_color));

		        /** Handling selecting of spinner items and updating the selected item and base url to preferences **/

		            							for(int i=0; i<serverCodes.length; i++){
		            								if (serverSpinner.getSelectedItem().toString().equalsIgnoreCase(serverCodes[i])) {
		            									selectedServer = serverSpinner.getSelectedItem().toString();
		            									preferences.setBaseUrl(serverUrls[i]);
		            								}
		            							}
		            						}
		            						public void onNothingSelected(AdapterView<?> arg0) {
		            						}
		            					});
		            			}

		            		hideProgress();
		            		}

		    }catch (JSONException e) {
		            		// A malformed response is only logged here; the spinner keeps whatever
		            		// adapter it had.
		            		Log.d("ERROR", "Jsoneexceptin"+e.getMessage());
		            		hideProgress();
		            	}
			}
		});
                }

	/**
	 * Alert with an ok button, shown for failed requests and invalid inputs
	 */

	public void showAlert(String message)
	{
		// Not cancelable, so only the ok button closes it.
		final AlertDialog.Builder alert = new AlertDialog.Builder(Login.this);
		alert.setTitle("Infofleet").setMessage(message).setCancelable(false)
		.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.create()
		.show();

	}

	/**
	 * Authenticates the user and opens the main menu when login is successful
	 */
	public void loginWithCredentials(String uName, String aNo, String pass, String fLogin) {

                showProgress();

        Log.d("URL ", " URL  "+preferences.getBaseUrl());

        // As in loadServers, an empty base URL shows the alert but the request still goes out.
        if(preferences.getBaseUrl().equals("") || preferences.getBaseUrl().isEmpty()) {
            showAlert(getResources().getString(R.string.error_logindetails));
        }
		// imei and osVersion travel with the credentials. fLogin is "0" from the login button and
		// "1" from the retry dialog.
		InfofleetApi.getInstance().authenticate(Login.this, uName, aNo, pass, fLogin, imei, osVersion, new ApiCallback() {

			@Override
			public void onError(VolleyError error) {
				error.printStackTrace();
				hideProgress();
			}

			@Override
			public void onSuccess(JSONObject object) {
				Log.e("LOGIN:", object.toString());
				try {

					if(object.length() > 0) {

						// The userId field doubles as the status: -1 shows the login-details
						// alert, -2 and -3 offer a forced retry, and any other value counts as
						// success.
						String status = object.getString("userId");
						if(status.equalsIgnoreCase("-1")) {
							showAlert(getResources().getString(R.string.error_logindetails));
						} else if (status.equalsIgnoreCase("-2")) {
							showRetryDialog(getResources().getString(R.string.error_relogin));
						} else if (status.equalsIgnoreCase("-3")) {
							showRetryDialog(getResources().getString(R.string.error_subscriptionexpiry));
						} else {

							/* **************************** Updating prefrences when login is successful ******************************************/

							String accessToken = object.getString("accessToken");
							preferences.setTokenString(accessToken);
							String customerName = object.getString("customerName");
							preferences.setCustomerName(customerName);
							Log.e("spServerSelected ", "spServerSelected  "+selectedServer);
							preferences.setServer(selectedServer);

                            /*********** Scheduling notification to trigger at the scheduled time ****************/

                            try {
                                // Any exception while scheduling is caught here, so it does not
                                // stop MainMenu from opening.
                                fetchPendingSchedules();
                            }catch (Exception e){

                            }

							startActivity(new Intent(getApplicationContext(), MainMenu.class));
							overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
							// finish removes Login from the back stack, so Back from MainMenu does
							// not return here.
							finish();

						}

						hideProgress();
					}

				} catch (JSONException e) {
					Log.d("ERROR", "Jsoneexceptin"+e.getMessage());
					hideProgress();
					// A response missing a field, such as userId or accessToken, also ends in the
					// login-details alert.
					showAlert(getResources().getString(R.string.error_logindetails));
				}
			}
		});
	}

	/**
	 * Used to validate inputs to prevent the user from not filling any input fields and login
	 * @return 1 when all inputs are valid, otherwise 0
	 */
	public int validateInputs()
	{
		    //check for internet connection
		    if (!NetworkUtils.isNetworkAvailable(this)) {
		    	// Checks run in this order: network, account number, password, username. The first
		    	// failure shows its message and returns 0. Only the network failure offers the
		    	// retry dialog.
		    	showRetryDialog("Please check your internet connection");
		        return 0;
		    }
		    if(accountNoField.getText().toString().length() == 0)
		    {
		    	showAlert("Please enter the Account No");
		    	return 0;
		    }
		    else if(passwordField.getText().toString().length() == 0)
		    {
		    	showAlert("Please enter the Password");
		    	return 0;
		    }
		    else if(usernameField.getText().toString().length() == 0)
		    {
		    	showAlert("Please enter the Username");
		    	return 0;
		    }
		    else
		    {
		    	return 1;
		    }
	}

	public void showRetryDialog(String message)
	{
		// Skipped while the activity is finishing, because its window may already be gone. The ok
		// button sets session validation to "1" and resends the last attempt's username, account
		// number and password with forceLogin "1"; Cancel only closes the dialog.
		if (!isFinishing()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(Login.this);
			alert.setTitle("Infofleet").setMessage(message).setCancelable(false)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							dialog.cancel();
							preferences.setValidateSession("1");
							forceLogin = "1";
							loginWithCredentials(username, accountNo, password, forceLogin);
						}
					})
					.create()
					.show();
		}
	}


    /**
     * Fetches the scheduled commands and schedules a notification for each pending one
     */

    public void fetchPendingSchedules(){

        // Shown again even though the login response is being handled; hideProgress is called
        // after the loop or on error.
        showProgress();

        try {
            InfofleetApi.getInstance().fetchEnableSchedulerList(Login.this, -1, -1, new JsonArrayCallback() {

                @Override
                public void onError(VolleyError requestError) {
                    requestError.printStackTrace();
                    hideProgress();
                }

                @Override
                public void onSuccess(JSONArray jsonArray) {
                    // Read once, so every entry is compared against the same instant.
                    long currTime=System.currentTimeMillis();
                    if(jsonArray.length() > 0 && jsonArray != null) {
                        if(jsonArray.length() >= 1) {
                            try {

                                Log.d("Result ", "Result in commandlist2");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        // The value is read as epoch milliseconds, and an entry
                                        // that fails to parse is skipped while the loop goes on.
                                        // If currTime is 1,000,000 and the entry holds 1,060,000,
                                        // millisUntilEnable is 60,000 and a one-minute countdown
                                        // starts; an entry holding 990,000 gives -10,000 and
                                        // counts as overdue.
                                        long enabletimeinMillis = Long.parseLong(jsonArray.getJSONObject(i).getString("enable_scheduled_datetime"));

                                        Log.d("PendNot" , "enabletimeinMillis   "+enabletimeinMillis+"     "+jsonArray.getJSONObject(i).getString("enable_scheduled_datetime")+"     currTime  "+currTime);

                                        long millisUntilEnable = enabletimeinMillis - currTime;
                                        if (millisUntilEnable > 0) {
                                            Log.d("PendNot" , "enabletimeinMillis   "+jsonArray.getJSONObject(i).getInt("id"));
                                            scheduleNotification(millisUntilEnable);

                                        } else if (notificationShown == 0) {
                                            if(millisUntilEnable < 0) {
                                                notificationShown = 1;
                                                Log.d("PendNot", "Pending notif identified");

                                                sendScheduleNotification();
                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                                hideProgress();
                            } catch (Exception e) {
                                Log.e("Json Exception", e.getMessage().toString());
                            }

                        }
                    } else {
                        hideProgress();
                    }

                }
            });
        } catch(Exception e){

        }
    }


	@Override
	protected void onStop() {
		super.onStop();
		 // Dismissing here keeps the dialog's window from outliving the visible activity. Setting
		 // the field to null makes showProgress build a fresh dialog later.
		 if (progressDialog != null) {
	            if (progressDialog.isShowing()) {
	                progressDialog.dismiss();
	            }
	            progressDialog = null;
	        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tvInfoFleetStatic :
			Intent infoFleetIntent = new Intent(getApplicationContext(), AboutInfofleet.class);
			infoFleetIntent.putExtra("Activityname", "aboutinfofleet");
			startActivity(infoFleetIntent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			break;

		case R.id.tvAboutUsStatic :
			Intent aboutUsIntent = new Intent(getApplicationContext(), AboutInfofleet.class);
			aboutUsIntent.putExtra("Activityname", "aboutus");
			startActivity(aboutUsIntent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			break;

		case R.id.tvContactUsStatic :
			startActivity(new Intent(getApplicationContext(), Contact_us.class));
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			break;

		// The server position, username and account number are stored on every press, and the
		// password only when the box is checked. All of this happens before validation, so even a
		// rejected attempt updates preferences.
		case R.id.btLogin :
			preferences.setServerPosition(serverSpinner.getSelectedItemPosition()); // set preference to save the server position
			preferences.setUsername(usernameField.getText().toString().trim());
			if (savePasswordCheckBox.isChecked()) { // the password is kept only when the user asks
				preferences.setPassword(passwordField.getText().toString().trim());
			}
			preferences.setAccountNo(accountNoField.getText().toString().trim());
			int flag=validateInputs();
			Log.d("flag","flagis"+flag);
			// Copied into fields so that showRetryDialog can resend this same attempt.
			username  = usernameField.getText().toString().trim();
			password = passwordField.getText().toString().trim();
			accountNo = accountNoField.getText().toString().trim();
			// "0" marks a normal attempt; only the retry dialog sends "1".
			forceLogin = "0";

			if(flag == 1){
				loginWithCredentials(username, accountNo, password, forceLogin);
			}
			break;
		}
	}

	/**
	 * Back closes the login screen outright instead of returning to any earlier activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
