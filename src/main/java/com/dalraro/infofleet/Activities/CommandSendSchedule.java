/*
 * Shows one scheduled device command, read from the launching intent, and lets the user send it
 * now, move its time, or delete it. Send first asks for confirmation, then applyCommand either
 * opens the SMS route or asks the server to deliver the command. Modify saves fromDate through
 * saveCommandSchedule. Delete and the end of the SMS route both call sendScheduleRequest, each
 * with its own action code. Each reply that shows a dialog does so through showMessageAndNavigate,
 * whose action string decides where the user goes next. All requests share one progress dialog:
 * showProgress creates it lazily, hideProgress dismisses it, and onStop drops it.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CommandSendSchedule extends FragmentActivity {
	/**
	 * Set to null in onStop and rebuilt by showProgress on its next use, so other code should
	 * reach it only through showProgress and hideProgress.
	 */
	private ProgressDialog progressDialog;
	private ArrayList<JSONObject> jsonItems;
	/**
	 * Filled from the launching intent in onCreate. A missing extra leaves -1, except vehicleId
	 * and driverId, which fall back to 1. extraId is never reassigned here, so modifySchedule
	 * always sends -1. enable hides the driver rows when it is 0 and is sent back unchanged when
	 * the schedule is modified.
	 */
	int enableId = -1, commandId = -1, vehicleId = -1, driverId = -1,
			extraId = -1, enable = 0;
	RelativeLayout driverUniqueLayout, driverNameLayout,headingLayout;
	/**
	 * getStringExtra gives null for an absent key, and TextView.setText shows null as empty text.
	 */
	String driverName = "", vehicleDetails = "", vehicleUniqueId = "",
			driverUniqueId = "", enableScheduledDatetime = "";
	
	BroadcastReceiver resultReceiver;
	int mode = 1;
	private ImageView backIcon,appLogo;
	private AppPrefs session;
	private TextView headingText, driverUniqueText, driverNameText,
			vehicleUniqueText, vehicleDetailsText;
	Button modifyButton, deleteButton, cancelButton, sendButton;
	EditText dateTimeInput;
	/**
	 * Used both to display times in dateTimeInput and to build the time strings sent to the
	 * server, so the server receives this exact pattern, including the double space between date
	 * and time. It formats in the device's default time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd  HH:mm:ss");

	/**
	 * Action codes for sendScheduleRequest: deleteAction comes from the Delete confirmation,
	 * smsAction from the end of the SMS route.
	 */
	private Integer deleteAction = 1, smsAction = 2;
	/**
	 * Shared by the picker listener and modifySchedule. It holds the latest picked time, even one
	 * in the past.
	 */
	Date fromDate;
	SlideDateTimePicker fromPicker;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed already finishes this screen. The schedule list is then opened
		// unless the report-type flag is set, and onCreate clears that flag.
		if (!session.isFromReportTypeScreen())
			startActivity(new Intent(getApplicationContext(), Command_Schedules.class));
		
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendcommandschedule);
		session = new AppPrefs(this);
		// Cleared on every creation, so by default onBackPressed returns the user to the schedule
		// list.
		session.setFromReportTypeScreen(false);
		appLogo = (ImageView) findViewById(R.id.ivAppLogo);
		headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
		headingText = (TextView) findViewById(R.id.tvHeading);
		vehicleUniqueText = (TextView) findViewById(R.id.tvvehicleid);
		driverUniqueText = (TextView) findViewById(R.id.tvdriverid);
		driverNameText = (TextView) findViewById(R.id.tvdrivername);
		vehicleDetailsText = (TextView) findViewById(R.id.tvVehicledetails);
		driverUniqueLayout = (RelativeLayout) findViewById(R.id.rldriverunique);
		driverNameLayout = (RelativeLayout) findViewById(R.id.rldrivername);
		// Built here, and built again by showProgress whenever onStop has nulled it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		appLogo.setVisibility(View.GONE);
		headingLayout.setVisibility(View.VISIBLE);
		headingText.setText(getResources().getString(R.string.tvCommsecheduleSendheading));
		dateTimeInput = (EditText) findViewById(R.id.etScheduleDateTime);

		jsonItems = new ArrayList<JSONObject>();

		TextView doneText = (TextView) findViewById(R.id.tvDone);
		doneText.setVisibility(View.GONE);
		Intent intent = getIntent();
		// Keys and defaults must match what the launching screen puts in. A missing enableId stays
		// -1, and the buttons below then only show an error.
		enableId = intent.getIntExtra("enableId", -1);
		vehicleId = intent.getIntExtra("vehicleId", 1);
		driverId = intent.getIntExtra("driverId", 1);
		vehicleDetails = intent.getStringExtra("vehicleDetails");
		driverName = intent.getStringExtra("driverName");
		vehicleUniqueId = intent.getStringExtra("vehicleUniqueId");
		driverUniqueId = intent.getStringExtra("duniqueid");
		commandId = intent.getIntExtra("commandId", -1);
		// enable defaults to 0, which hides the driver rows just below.
		enable = intent.getIntExtra("enable", 0);
		enableScheduledDatetime = intent
				.getStringExtra("enableScheduledDatetime");

		if (enable == 0) {
			driverUniqueLayout.setVisibility(View.GONE);
			driverNameLayout.setVisibility(View.GONE);
		}
		vehicleUniqueText.setText(vehicleUniqueId);
		driverUniqueText.setText(driverUniqueId);
		driverNameText.setText(driverName);
		vehicleDetailsText.setText(vehicleDetails);
		// Shows the passed string as it is. The picker rewrites the field in dateFormat's pattern
		// only once it is opened.
		dateTimeInput.setText(enableScheduledDatetime);

		ImageView menuIcon = (ImageView) findViewById(R.id.ivMenu);

		// Must run before any button can reach modifySchedule, because that method formats
		// fromDate, which is first assigned in setupDatePicker.
		setupDatePicker();

		cancelButton = (Button) findViewById(R.id.btCancel);
		deleteButton = (Button) findViewById(R.id.btDelete);
		modifyButton = (Button) findViewById(R.id.btModify);
		sendButton = (Button) findViewById(R.id.btSend);

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("enableId", "enableId" + enableId + "    " + commandId);
				// Send rejects any non-positive enableId. The action "staysame" matches none of
				// showMessageAndNavigate's cases, so OK only closes the dialog and the user stays
				// here.
				if (enableId <= 0) {
					showMessageAndNavigate("Something went wrong.", "staysame");
				} else {
					// This branch only logs. confirmEnableCommand below runs for every positive
					// enableId, whatever the commandId is.
					if (enableId > 0
							&& (commandId == 38 || commandId == 39
									|| commandId == 37
									|| commandId == 38)) {
						Log.d("enableId", "inside  " + enableId + "    "
								+ commandId);

						// 38-enable reader
						// 39-enable imobilizer
					}
					confirmEnableCommand(commandId);
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only -1 is rejected here. Other non-positive ids still reach confirmDelete, and
				// likewise modifySchedule below.
				if (enableId == -1) {
					showMessageAndNavigate("Something went wrong.", "staysame");
				} else
					confirmDelete();
			}
		});

		modifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (enableId == -1) {
					showMessageAndNavigate("Something went wrong.", "staysame");
				} else
					modifySchedule();
			}
		});
		// Cancel behaves exactly like the back key.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ImageView IvFromDate = (ImageView) findViewById(R.id.ivFromDate);
		// The calendar and chevron glyphs come from the bundled icon font and are turned into
		// drawables sized by the dimension resources.
		IvFromDate.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
				.iconTextRes(R.string.mdi_calendar).iconColorRes(R.color.green)
				.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf")
				.build());
		backIcon = (ImageView) findViewById(R.id.ivBack);
		backIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
				.iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white)
				.iconSizeRes(R.dimen.icon_size_med)
				.iconFont("fonts/materialdesignicons-webfont.ttf").build());
		backIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
	}

	private void setupDatePicker() {
		RelativeLayout fromDateRL = (RelativeLayout) findViewById(R.id.llEnableFrom);

		// One picker instance is reused for every opening. Its listener and initial date are set
		// again on each click.
		fromPicker = new SlideDateTimePicker(
				getSupportFragmentManager());
		// fromDate starts as the schedule's own time (the list row's epoch milliseconds), or the
		// moment this screen opened when none was passed. modifySchedule sends fromDate, not the
		// text in dateTimeInput, so until the picker is used the schedule keeps that time.
		fromDate = new Date(getIntent().getLongExtra("enableScheduledMillis", System.currentTimeMillis()));
		fromDateRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				fromPicker.setListener(dateTimeListener);
				fromPicker.setInitialDate(fromDate);
				// The field is refreshed from fromDate as the picker opens, so even a cancelled
				// pick leaves it showing fromDate in dateFormat's pattern.
				dateTimeInput.setText(dateFormat.format(fromDate));
				fromPicker.show();
				Log.d("past", "pastinmainis" + fromDate);
			}

		});

	}

	SlideDateTimeListener dateTimeListener = new SlideDateTimeListener() {

		// Cancelling leaves fromDate and the text field as they were.
		@Override
		public void onDateTimeCancel() {

		}

		@Override
		public void onDateTimeSet(Date date) {

			// Stored before the check, so a past time is kept and modifySchedule will send it if
			// the user saves.
			fromDate = date;

			// A result below zero means the picked moment is earlier than now, compared to the
			// millisecond.
			if (date.compareTo(new Date()) < 0) {

				// With "stay_same", pressing OK on this warning opens the schedule list on top of
				// this screen, while the field below still shows the past time.
				showMessageAndNavigate(
						"'From DateTime' can not be less than Current DateTime.", "stay_same");
			}
			// Seeds the next opening of the picker with the latest choice.
			fromPicker.setInitialDate(fromDate);
			dateTimeInput.setText(dateFormat.format(fromDate));

		}
	};

	/**
	 * The requestedCommandId argument is not read; applyCommand works from the commandId field.
	 * Nothing is sent until the user taps ok.
	 */
	public void confirmEnableCommand(Integer requestedCommandId) {
		Log.d("enableId", "showwarningcomandForReader " + enableId + "    "
				+ commandId);
		new AlertDialog.Builder(this)
				.setTitle("Informap")
				.setMessage(getString(R.string.send_enable_command))
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();

						// The dialog is dismissed first. applyCommand then shows the progress
						// dialog and starts the request.
						CommandSendSchedule.this.applyCommand();
					}
				})
				.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

							}
						}).create().show();

	}

	/**
	 * Navigation happens only when the user taps ok. "go_to_main" opens Login, "go_back" runs
	 * onBackPressed, and "stay_same" opens Command_Schedules. Any other string, such as "stay" or
	 * "staysame", just closes the dialog. The match ignores case, and only "go_back" finishes this
	 * screen.
	 */
	public void showMessageAndNavigate(String message, final String action) {

		new AlertDialog.Builder(this).setTitle("Informap").setMessage(message)
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						if (action.equalsIgnoreCase("go_to_main")) {
							// Login is started without finishing this screen, so this screen stays
							// in the back stack.
							startActivity(new Intent(getApplicationContext(), Login.class));

						} else if (action.equalsIgnoreCase("go_back")) {
							onBackPressed();
						} else if (action.equalsIgnoreCase("stay_same")) {
							startActivity(new Intent(getApplicationContext(), Command_Schedules.class));
						}

					}
				}).create().show();
	  }
	
	/**
	 * Posts a support ticket as multipart form fields. Progress is shown first, and the success,
	 * parse-failure and error paths all hide it.
	 */
	void sendSupportTicket(final String name, final String email,
			final String phone, final String subject, final String message,
			final String topicId) {

		showProgress();
		String url = ApiConstants.openMobileTicketUrl;
		MultipartRequest multiReq = new MultipartRequest(Request.Method.POST,
				url, new Response.Listener<NetworkResponse>() {
					@Override
					public void onResponse(NetworkResponse response) {
						// The bytes are decoded with the platform default charset.
						String webResponse = new String(response.data);
						JSONObject obj;
						try {
							obj = new JSONObject(webResponse);

							// A missing key makes getString throw, which lands in the catch below:
							// progress is hidden but no message appears. getString also turns a
							// numeric 1 into "1", so either form matches.
							String success = obj.getString("success");
							String errorMessageString = obj.getString("msg");
							Log.d("success support ticket", "success : "
									+ success);
							Log.d("message support ticket", "message : "
									+ errorMessageString);
							if (success.equalsIgnoreCase("1")) {
								hideProgress();
								// The action "stay" matches no case in showMessageAndNavigate, so
								// OK only dismisses the dialog.
								showMessageAndNavigate(
										"Ticket submitted successfully.", "stay");
							} else if (success.equalsIgnoreCase("0")) {
								hideProgress();
								showMessageAndNavigate(errorMessageString,
										"stay");
							} else {
								hideProgress();
								showMessageAndNavigate(
										"Problem in creating ticket.Please try again later.",
										"stay");
							}

						} catch (JSONException e) {
							hideProgress();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						String errorMessageString = "Unknown error";
						// A null networkResponse means no HTTP reply arrived, so only the error's
						// class can tell a timeout from a missing connection.
						NetworkResponse response = error.networkResponse;
						if (response == null) {
							// Matches the exact class with equals, so a subclass of TimeoutError or
							// NoConnectionError falls through to "Unknown error". The chosen message
							// is only logged, never shown.
							if (error.getClass().equals(TimeoutError.class)) {
								errorMessageString = "Request timeout";
							} else if (error.getClass().equals(NoConnectionError.class)) {
								errorMessageString = "Failed to connect server";
							}
						} else {
							hideProgress();
							String webResponse = new String(response.data);
							try {
								JSONObject obj = new JSONObject(webResponse);

								// If the error body lacks "status" or "message", the JSONException
								// skips the mapping on response.statusCode and the text stays "Unknown
								// error".
								String status = obj.getString("status");
								String message = obj.getString("message");
								Log.e("Error Status", status);
								Log.e("Error Message", message);

								// A status code other than 404, 401, 400 or 500 keeps "Unknown
								// error".
								if (response.statusCode == 404) {
									errorMessageString = "Resource not found";
								} else if (response.statusCode == 401) {
									errorMessageString = message
											+ " Please login again";
								} else if (response.statusCode == 400) {
									errorMessageString = message
											+ " Check your inputs";
								} else if (response.statusCode == 500) {
									errorMessageString = message
											+ " Something is getting wrong";
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						Log.i("Error", errorMessageString);
						error.printStackTrace();

					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// These six keys form the ticket. topicId arrives as a string; applyCommand always
				// passes "1".
				Map<String, String> params = new HashMap<String, String>();
				params.put("name", name);
				params.put("email", email);
				params.put("phone", phone);
				params.put("topicId", topicId);
				params.put("subject", subject);
				params.put("message", message);

				return params;
			}

			@Override
			protected Map<String, MultipartRequest.DataPart> getByteData() {
				// An empty map makes the request carry only the text fields above.
				Map<String, DataPart> params = new HashMap<String, DataPart>();

				return params;
			}
		};
		// Queued on the shared request queue. Volley calls the listeners later on the main thread.
		RequestManager.getInstance(getBaseContext()).add(multiReq);
	}

	/**
	 * Ids 36 to 39 go the SMS route: fetch the device SIM and command text, open the SMS app with
	 * the text filled in, file a ticket, record the sent command, then mark the schedule with
	 * smsAction. Any other id goes straight to sendCommandToDevice.
	 */
	public void applyCommand() {
		// Shown once here, so each branch below must hide it on its own exit paths.
		showProgress();
		Log.d("commandidgot ", "commandidgot " + commandId);

		if (commandId == 38 || commandId == 39 || commandId == 36
				|| commandId == 37) {

			InfofleetApi.getInstance().fetchCommandAndSimNo(
					CommandSendSchedule.this, String.valueOf(vehicleId),
					null, commandId, new ApiCallback() {
						@Override
						public void onError(VolleyError error) {
							error.printStackTrace();
							hideProgress();
						}

						@Override
						public void onSuccess(JSONObject responseJSON) {
							if (responseJSON.length() > 0
									&& responseJSON != null) {
								try {

									String ticketMessage = null;
									// The reply's vehicleId doubles as a status. A positive value
									// means the lookup succeeded, -2 and -1 are handled below, and
									// any other value gets a generic error.
									if (responseJSON.getInt("vehicleId") > 0) {
										// For 36 and 37 this text is also set, but their ticket
										// builds its own subject and body.
										if (commandId == 38) {

											ticketMessage = "Enable Reader From Android App";
										} else {

											ticketMessage = "Enable immobilizer From Android App";
										}

										String phoneNumber = responseJSON
												.getString("simno");
										// Only 38 and 39 consult isModelSupportReader. A value
										// below 1 stops the flow here: 0 shows the
										// unsupported-device message and -3 the invalid-SIM
										// message.
										if ((commandId == 38 || commandId == 39)
												&& responseJSON
														.getInt("isModelSupportReader") < 1) {
											if (responseJSON
													.getInt("isModelSupportReader") == 0) {
												showMessageAndNavigate(
														"The selected device does not support this command.",
														"stay_same");
												hideProgress();
											}
											if (responseJSON
													.getInt("isModelSupportReader") == -3) {
												showMessageAndNavigate(
														CommandSendSchedule.this
																.getResources()
																.getString(
																		R.string.error_invalidsim),
														"stay_same");
												hideProgress();
											}

										} else {
											String command = responseJSON
													.getString("command");
											// org.json's getString returns the text "null" for a
											// JSON null, hence the string comparison next to the
											// empty check.
											if (responseJSON.getString(
													"simno").equalsIgnoreCase(
													"null")
													|| responseJSON
															.getString("simno")
															.equalsIgnoreCase(
																	"")
													|| command.equalsIgnoreCase("")
													|| command == null) {

												// Checked in order: a missing command pattern takes
												// precedence over a missing SIM number, and if both
												// look present the generic send error is shown.
												if (command
														.equalsIgnoreCase("null")
														|| command
																.equalsIgnoreCase("")) {

													showMessageAndNavigate(
															"Error in Generating Command Pattern",
															"stay_same");

												} else {
													if (responseJSON
															.getString("simno")
															.equalsIgnoreCase(
																	"null")
															|| responseJSON
																	.getString(
																			"simno")
																	.equalsIgnoreCase(
																			"")) {
														showMessageAndNavigate(
																CommandSendSchedule.this
																		.getResources()
																		.getString(
																				R.string.error_invalidsim),
																"stay_same");

													} else {
														showMessageAndNavigate(
																"Error in Sending SMS. Please try Again",
																"stay_same");
													}
												}
												hideProgress();
											} else {

												try {
													// ACTION_VIEW on an sms: URI opens the messaging app
													// with the number and the sms_body text filled in.
													// The user still sends it there, and this code
													// carries on without waiting.
													Intent smsIntent = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("sms:"
																	+ responseJSON
																			.getString("simno")));
													smsIntent.putExtra(
															"sms_body", command);
													CommandSendSchedule.this
															.startActivity(smsIntent);
													if (commandId == 38
															|| commandId == 39
															|| commandId == 36
															|| commandId == 37) {

														String plateNoString = responseJSON
																.getString("plateno");
														try {
															if (commandId == 38
																	|| commandId == 39) {
																// Both tickets use topicId "1" and put the SIM
																// number in the phone field. Any exception while
																// building them is swallowed, so the log and
																// schedule update below still run.
																sendSupportTicket(
																		session.getCustomerName(),
																		"support@mail.example",
																		phoneNumber,
																		(commandId == 38 ? "Enable Reader From Android App"
																				: "Enable immobilizer From Android App"),
																		ticketMessage
																				+ " Activated  By"
																				+ session
																						.getCustomerName()
																				+ "\nVehicle: "
																				+ plateNoString
																				+ "\nSim No: "
																				+ phoneNumber
																				+ "\nInfofleet (Android) Server:"
																				+ session
																						.getServer()
																				+ " Android Version:"
																				+ android.os.Build.VERSION.RELEASE,
																		"1");
															}

															if (commandId == 36
																	|| commandId == 37) {
																sendSupportTicket(
																		session.getCustomerName(),
																		"support@mail.example",
																		phoneNumber,
																		(commandId == 36 ? "Disable Reader From Android App"
																				: "Disable immobilizer From Android App"),
																		(commandId == 36 ? "Disable Reader From Android App" : "Disable immobilizer From Android App")
																				+ " Activated  By"
																				+ session
																						.getCustomerName()
																				+ "\nVehicle: "
																				+ plateNoString
																				+ "\nSim No: "
																				+ phoneNumber
																				+ "\nInfofleet (Android) Server:"
																				+ session
																						.getServer()
																				+ " Android Version:"
																				+ android.os.Build.VERSION.RELEASE,
																		"1");
													
															}

														} catch (Exception e) {

														}
													}

													// Records the command text and target number against
													// the customer id from the reply. Its success
													// callback does nothing, and only an error hides
													// progress.
													InfofleetApi
															.getInstance()
															.sendCommandLog(CommandSendSchedule.this,
																	responseJSON
																			.getInt("customerId"),
																	String.valueOf(vehicleId),
																	commandId,
																	command
																			+ " To "
																			+ phoneNumber,
																	null,
																	new ApiCallback() {
																		@Override
																		public void onError(
																				VolleyError error) {

																			error.printStackTrace();
																			hideProgress();

																		}

																		@Override
																		public void onSuccess(
																				JSONObject responseStatusJSON) {

																		}

																	});

													// Only reached when the SMS step did not fail
													try {

														// Issued right away without waiting for
														// sendCommandLog to answer.
														sendScheduleRequest(smsAction);

													} catch (Exception e) {

													}
												} catch (Exception e) {
													// Reached when opening the messaging app or a later
													// step in the try throws, for example
													// ActivityNotFoundException when no app handles sms:
													// URIs.
													showMessageAndNavigate(
															"Error in Sending SMS. Please try Again",
															"stay_same");
													hideProgress();
												}
												// Dismisses progress on the normal path. The reply
												// to sendScheduleRequest then shows the final
												// dialog.
												hideProgress();
											}
										}

									} else if (responseJSON
											.getInt("vehicleId") == -2) {
										showMessageAndNavigate(
												CommandSendSchedule.this
														.getResources()
														.getString(
																R.string.error_apply_command),
												"stay_same");
										hideProgress();

									} else if (responseJSON
											.getInt("vehicleId") == -1) {
										showMessageAndNavigate(
												CommandSendSchedule.this
														.getResources()
														.getString(
																R.string.error_seesionexpired),
												"go_to_main");
										hideProgress();

									} else {
										showMessageAndNavigate(
												"Some error while processing..Please try again later..",
												"stay_same");
										hideProgress();
									}

								} catch (JSONException e) {
									// A missing or mistyped key in the reply is only logged here.
									Log.d("ERROR", "Jsoneexceptin" + e.getMessage());
								}

							}
						}

					});

		} else {

			Log.e("Applying Command ", "Applying Command");

			// In sendCommandToDevice's codes, 1 is success, -2 means the command could not be
			// applied, -1 means an expired session and -4 means not sent.
			InfofleetApi.getInstance().sendCommandToDevice(CommandSendSchedule.this,
					String.valueOf(vehicleId), commandId, new CommandCallback() {
						@Override
						public void onError(VolleyError error) {
							error.printStackTrace();
							hideProgress();

						}

						@Override
						public void onSuccess(Integer statusCode) {

							if (statusCode != null) {
								if (statusCode == 1) {
									showMessageAndNavigate(getResources()
											.getString(R.string.success_command),
											"stay_same");
								} else if (statusCode == -2) {
									showMessageAndNavigate(
											getResources().getString(
													R.string.error_apply_command),
											"stay_same");

								} else if (statusCode == -1) {

									showMessageAndNavigate(
											CommandSendSchedule.this
													.getResources()
													.getString(
															R.string.error_seesionexpired),
											"go_to_main");
								} else if (statusCode == -4) {

									showMessageAndNavigate(
											getResources().getString(
													R.string.command_not_send),
											"stay_same");

								} else {
									return;
								}

							} else {
								showMessageAndNavigate(
										"Some error while processiong..Please try again later..",
										"stay_same");
							}
							// Reached after each handled code and after a null code.
							hideProgress();
						}
					});
		}

	}

	/**
	 * Saves the schedule with fromDate as its time, after an ok confirmation. No progress dialog
	 * is shown for this request, so the hideProgress calls below only matter if one is already up.
	 */
	public void modifySchedule() {

		new AlertDialog.Builder(this)
				.setTitle(R.string.modify_command_warn)
				.setMessage("")
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();

						try {
							Log.d("json", "final date" + dateFormat
		
									.format(fromDate));

							// Sends the values read from the intent, plus two strings in
							// dateFormat's pattern: fromDate and the current time.
							InfofleetApi
									.getInstance()
									.saveCommandSchedule(CommandSendSchedule.this,
											enableId,
											String.valueOf(vehicleId),
											String.valueOf(driverId),
											extraId,
											commandId,
											"",
											dateFormat.format(fromDate),
											dateFormat
													.format(new Date()),
											enable, new CommandCallback() {

												@Override
												public void onError(
														VolleyError error) {
													hideProgress();
													error.printStackTrace();
												}

												@Override
												public void onSuccess(
														Integer statusCode) {
													try {
														// Here -2 means an expired session and -1 bad
														// request parameters, the reverse of sendCommandToDevice's
														// meanings. A null statusCode throws on unboxing and
														// ends up in the catch.
														if (statusCode == -2) {
															hideProgress();
															showMessageAndNavigate(
																	CommandSendSchedule.this
																			.getResources()
																			.getString(
																					R.string.error_seesionexpired),
																	"go_to_main");

														} else if (statusCode == -1) {
															hideProgress();
															showMessageAndNavigate(
																	CommandSendSchedule.this
																			.getResources()
																			.getString(
																					R.string.error_reqparam),
																	"stay_same");

														} else if (statusCode == 1) {
															hideProgress();
															// On success, "go_back" runs onBackPressed, which
															// finishes this screen and may open the schedule
															// list.
															showMessageAndNavigate(
																	CommandSendSchedule.this
																			.getString(R.string.modify_command_success),
																	"go_back");
														}
													} catch (Exception e) {
														// Log.d throws on a null message, so an exception
														// without a message lands in the inner catch. That
														// is the only place in this handler that hides
														// progress.
														try {
															Log.d("ERROR",
																	e.getMessage());
														} catch (Exception e1) {
															hideProgress();
															e1.printStackTrace();
														}
													}
												}
											});

						} catch (Exception e) {
							hideProgress();
						}
					}
				})
				.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

							}
						}).create().show();
	}

	public void confirmDelete() {

		new AlertDialog.Builder(this)
				.setTitle(R.string.delete_command_warn)
				.setMessage("")
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
						// No progress dialog is shown first. The reply handler still calls
						// hideProgress, which does nothing when no dialog is showing.
						sendScheduleRequest(deleteAction);
					}
				})
				.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

							}
						}).create().show();
	}

	/**
	 * Sends enableId with an action code; actionId only goes into the request. Replies: -2 means
	 * an expired session, -1 bad parameters, 1 success, and any other code shows nothing.
	 */
	private void sendScheduleRequest(Integer actionId) {

		try {

			InfofleetApi.getInstance().deleteEnableScheduler(CommandSendSchedule.this,
					enableId, actionId, new CommandCallback() {

						@Override
						public void onError(VolleyError error) {
							hideProgress();
							error.printStackTrace();

						}

						@Override
						public void onSuccess(Integer statusCode) {
							try {

								if (statusCode == -2) {
									hideProgress();
									showMessageAndNavigate(
											CommandSendSchedule.this
													.getResources().getString(
															R.string.error_seesionexpired),
											"go_to_main");

								} else if (statusCode == -1) {
									hideProgress();
									showMessageAndNavigate(
											CommandSendSchedule.this
													.getResources().getString(
															R.string.error_reqparam),
											"stay_same");

								} else if (statusCode == 1) {

									hideProgress();
									showMessageAndNavigate(
											CommandSendSchedule.this
													.getString(R.string.delete_command_success),
											"stay_same");
								}
							} catch (Exception e) {
								// As in modifySchedule, only an exception without a message
								// reaches the inner catch and hides progress.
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
			hideProgress();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Built again on every resume. RESULT_OK shows "OK" and any other result code shows
		// "Error". Either dialog's OK opens the schedule list through "stay_same".
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("Inside", " onReceive");
				String tag;
				String result;
				if (getResultCode() != Activity.RESULT_OK) {
					showMessageAndNavigate("Error", "stay_same");
					tag = "Error";
					result = " failed";
				} else {
					showMessageAndNavigate("OK", "stay_same");
					tag = "OK";
					result = " ok";
				}
				Log.d(tag, result);
				hideProgress();

			}
		};
	}

	@Override
	protected void onStop() {
		super.onStop();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the empty catch absorbs it.
		try {
			if (resultReceiver != null) {
				unregisterReceiver(resultReceiver);
			}
		} catch (Exception e) {
		}

		// Dismissing before dropping the reference keeps the dialog from outliving the activity's
		// window. showProgress recreates it when needed.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}



	/**
	 * Returns early if the dialog is already showing, so overlapping requests share one dialog,
	 * and the first hideProgress from any of them dismisses it.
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

	/**
	 * Does nothing when no dialog is showing or after onStop has nulled it, so handlers may call
	 * it more than once.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

}
