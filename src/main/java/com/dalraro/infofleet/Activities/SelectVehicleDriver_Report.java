/*
 * Shows a list of the user's vehicles fetched from the server, lets the user narrow it by fleet
 * group with a spinner and by text search, and returns the selection to Report as an activity
 * result. onCreate wires the views and buttons, then starts loadGroups and loadVehicles; their
 * callbacks fill groupNames and allVehicles. Selecting a group copies matching records from
 * allVehicles into the displayed list `vehicles`, which the search box then narrows further. The
 * DONE button reads the selected vehicle count and ids from AppPrefs and passes them back with
 * flagfrom "orderbutton".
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.adapter.VehicleCheckAdapter;
import com.dalraro.infofleet.storage.AppPrefs;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.network.InfofleetApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectVehicleDriver_Report extends Activity {
	String selectedGroup;
	private VehicleCheckAdapter vehicleAdapter, filteredAdapter;
	private ListView vehicleList;
	private ProgressDialog progressDialog;
	String statusText = "";
	/**
	 * List behind the visible adapter and the one the search box filters; it is replaced each time
	 * showVehicles or showVehiclesWithChoice runs.
	 */
	private ArrayList<JSONObject> vehicles;
	/**
	 * Source of the selected vehicle count and ids that DONE returns.
	 */
	private AppPrefs selection;
	private ImageView backIcon, logoImage, searchIcon;
	private RelativeLayout headerLayout;
	private TextView headingText;
	/**
	 * Stays 1 until a single-record vehicle reply passes the error check below.
	 */
	int firstLoadFlag = 1, counter = 0;
	int groupLoadFlag = 1; // loadGroups' own, so a group reply cannot skip the vehicles' check
	HashMap<String, JSONObject> vehicleMap;
	private ArrayList<String> groupNames;
	Spinner groupSpinner;
	String filterText = "", vehicleIdFilter = "", groupFilter = "",
			plateFilter = "", modelFilter = "", searchFilter = "";
	int offset = 0, pageSize = 2;
	/**
	 * Every record received from fetchVehicles; group filtering always starts from this list,
	 * never from the filtered `vehicles`.
	 */
	ArrayList<JSONObject> allVehicles = new ArrayList<>();

	/**
	 * Rebinds the list with no choice mode; `vehicles` now refers to the same list object as
	 * `data`, so later searches filter it directly.
	 */
	private void showVehicles(ArrayList<JSONObject> data) {
		vehicles = data;
		vehicleAdapter = new VehicleCheckAdapter(SelectVehicleDriver_Report.this,
				R.layout.row_select_vehicle_command, vehicles);
		vehicleList.setAdapter(vehicleAdapter);
	}

	/**
	 * Same as showVehicles but passes the list's choice mode to the adapter; used after a group is
	 * picked.
	 */
	private void showVehiclesWithChoice(ArrayList<JSONObject> data,
			Integer choiceMode) {
		vehicles = data;
		vehicleAdapter = new VehicleCheckAdapter(SelectVehicleDriver_Report.this,
				R.layout.row_select_vehicle_command, vehicles, choiceMode);
		vehicleList.setAdapter(vehicleAdapter);
	}

	/**
	 * Builds the dialog again when onStop has set it to null, and returns early when it is already
	 * showing so the same dialog is not shown twice.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(SelectVehicleDriver_Report.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
		}

		if (progressDialog.isShowing())
			return;

		progressDialog.show();
	}

	/**
	 * Safe to call at any time: does nothing when the dialog was never built, was cleared by
	 * onStop, or is already hidden.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Filters on every keystroke, against whatever list is currently in `vehicles`, so a search
	 * after choosing a group only finds vehicles in that group.
	 */
	private void setupSearch() {
		final EditText etSearchVehicle = (EditText) findViewById(R.id.etSearch);
		etSearchVehicle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the EditText's normal handling, so focus and
				// the cursor still work.
				return false;
			}

		});

		etSearchVehicle.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				ArrayList<JSONObject> matchedVehicles = new ArrayList<JSONObject>();

				// Query is trimmed and lower-cased; an input of "  TOY " becomes "toy".
				String query = etSearchVehicle.getText().toString().trim()
						.toLowerCase();
				if (query.length() > 0) {

					for (int i = 0; i < vehicles.size(); i++) {
						String model = null, plate = null;

						try {
							// Model and make are joined with a space, so a record with model
							// "Corolla" and make "Toyota" yields "corolla toyota", which the query
							// "toyota" matches, as does a plateNo containing it.
							model = vehicles.get(i).getString("model")
									.toLowerCase()
									+ " "
									+ vehicles.get(i).getString("make")
											.toLowerCase();
							plate = vehicles.get(i).getString("plateNo")
									.toLowerCase();

							if ((model.contains(query))
									|| (plate.contains(query))) {
								matchedVehicles.add(vehicles.get(i));
							}

							// The adapter is rebuilt over the matches found so far; a record
							// missing model, make or plateNo throws, is skipped by the empty catch
							// and the loop goes on.
							filteredAdapter = new VehicleCheckAdapter(
									SelectVehicleDriver_Report.this,
									R.layout.row_select_vehicle_command,
									matchedVehicles);
							vehicleList.setAdapter(filteredAdapter);

						} catch (JSONException e) {
						}
					}
				} else {
					// An empty or all-blank query shows the whole current `vehicles` list again.
					filteredAdapter = new VehicleCheckAdapter(
							SelectVehicleDriver_Report.this,
							R.layout.row_select_vehicle_command, vehicles);
					vehicleList.setAdapter(filteredAdapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Shows the progress dialog and requests the vehicles; the reply is handled asynchronously in
	 * the callback.
	 */
	public void loadVehicles() {
		final JsonArrayCallback callback = new JsonArrayCallback() {

			@Override
			public void onSuccess(JSONArray response) {
				if (response.length() > 0 && response != null) {
					// A single record with userId -1 or -2 reports an expired session or a bad request
					if (response.length() == 1 && (firstLoadFlag == 1)) {
						try {
							if (response.getJSONObject(0).getString("userId")
									.equalsIgnoreCase("-1")) {
								hideProgress();
								showMessage(
										getResources().getString(
												R.string.error_seesionexpired),
										"go_to_main");
								return;
							} else {
								// Any other userId clears the flag, so the single record is
								// treated as a real vehicle and shown below.
								firstLoadFlag = 0;
							}

							if (response.getJSONObject(0).getString("userId")
									.equalsIgnoreCase("-2")) {
								hideProgress();
								showMessage(getResources().getString(
										R.string.error_reqparam), "stay_same");
								return;
							} else {
								firstLoadFlag = 0;
							}

						} catch (JSONException e) {
							Log.d("ERROR", e.getMessage());
						}
					}
					// Always true here because the outer check already required at least one
					// record.
					if ((response.length() >= 1) || (firstLoadFlag == 0)) {

						try {
							for (int i = 0; i < response.length(); i++) {
								// Records are appended, not swapped in, so the list grows if this
								// reply arrives more than once.
								allVehicles.add(response.getJSONObject(i));
							}
							showVehicles(allVehicles);
							hideProgress();
						} catch (JSONException e) {
							Log.e("Json Exception", e.getMessage().toString());
						}
					}
				} else {
					// An empty reply leaves the list as it was and only hides the dialog.
					hideProgress();
				}
			}

			@Override
			public void onError(VolleyError error) {
				// On a network error the list is left unchanged; only the dialog is closed.
				error.printStackTrace();
				hideProgress();
			}
		};
		showProgress();
		InfofleetApi.getInstance().fetchVehicles(this, callback);
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps; "go_to_main" opens Login on ok,
	 * while any other action, such as "stay_same", only closes it.
	 */
	public void showMessage(String msg, final String action) {
		new AlertDialog.Builder(this).setTitle("Informap").setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (action.equalsIgnoreCase("go_to_main")) {
							startActivity(new Intent(getApplicationContext(),
									Login.class));
						}
					}
				}).create().show();
	}

	/**
	 * Fills the group spinner; unlike loadVehicles it shows no progress dialog of its own, yet its
	 * error branches hide the shared one.
	 */
	public void loadGroups() {

		final JsonArrayCallback callback = new JsonArrayCallback() {
			@Override
			public void onSuccess(JSONArray response) {
				if (response.length() > 0 && response != null) {
					// A single record with userId -1 or -2 reports an expired session or a bad request
					if (response.length() == 1 && (groupLoadFlag == 1)) {
						try {
							if (response.getJSONObject(0).getString("userId")
									.equalsIgnoreCase("-1")) {
								// Neither error branch returns, so the list-building below still
								// runs after an error dialog is shown.
								hideProgress();
								showMessage(
										getResources().getString(
												R.string.error_seesionexpired),
										"go_to_main");
							} else {
								groupLoadFlag = 0;
							}

							if (response.getJSONObject(0).getString("userId")
									.equalsIgnoreCase("-2")) {
								hideProgress();
								showMessage(getResources().getString(
										R.string.error_reqparam), "stay_same");
							} else {
								groupLoadFlag = 0;
							}

						} catch (JSONException e) {
							Log.d("ERROR", e.getMessage());
						}
					}
					if ((response.length() >= 1) || (groupLoadFlag == 0)) {
						try {
							// "All" is placed first, so it is the spinner's position 0 and matches
							// every vehicle in the group filter.
							groupNames.add("All");
							for (int i = 0; i < response.length(); i++) {
								JSONObject json = response.getJSONObject(i);
								groupNames.add(json.getString("groupName"));
							}

							ArrayAdapter<String> adapter = new ArrayAdapter<>(
									SelectVehicleDriver_Report.this,
									android.R.layout.simple_spinner_dropdown_item,
									groupNames);

							groupSpinner.setAdapter(adapter);
						} catch (JSONException e) {
							Log.e("Json Exception", e.getMessage().toString());
						}
					}
				}
			}

			@Override
			public void onError(VolleyError error) {
				// A failed group request leaves the spinner empty and does not touch the progress
				// dialog.
				error.printStackTrace();
			}
		};
		
		InfofleetApi.getInstance().fetchGroups(this, callback);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), Report.class);
		intent.putExtra("flagfrom", "backbutton");
		// The flagfrom extra tells a back press apart from the DONE
		// button's "orderbutton". It is set before super finishes, which hands the result over.
		setResult(RESULT_OK, intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
		finish();
	}

	/**
	 * Finds the views before calling loadGroups and loadVehicles, because their callbacks use
	 * groupSpinner and vehicleList.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_vehicle__driver);
		selection = new AppPrefs(SelectVehicleDriver_Report.this);
		logoImage = (ImageView) findViewById(R.id.ivAppLogo);
		headerLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
		headingText = (TextView) findViewById(R.id.tvHeading);
		vehicleMap = new HashMap<>();
		groupSpinner = (Spinner) findViewById(R.id.spGroup);
		// Built here and again in showProgress, since onStop clears it.
		progressDialog = new ProgressDialog(SelectVehicleDriver_Report.this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		logoImage.setVisibility(View.GONE);
		headerLayout.setVisibility(View.VISIBLE);
		headingText.setText("SELECT VEHICLE");
		vehicles = new ArrayList<>();
		groupNames = new ArrayList<>();
		TextView doneButton = (TextView) findViewById(R.id.tvDone);
		doneButton.setText("DONE");
		doneButton.setVisibility(View.VISIBLE);
		getIntent();
		ImageView menuButton = (ImageView) findViewById(R.id.ivMenu);
		EditText etSearchVehicle = (EditText) findViewById(R.id.etSearch);
		etSearchVehicle.setHint(getResources().getString(
				R.string.etSearchByVehicle));

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count and ids are read from AppPrefs at the moment of the click, so whatever
				// was stored there last is what Report receives.
				Intent intent = new Intent(getApplicationContext(),
						Report.class);
				Log.d("json resp",
						"vehcount in adapter" + selection.getVehCount());
				Log.d("json resp",
						"vehid in adapter" + selection.getSelVehicleIds());
				intent.putExtra("vehcount", selection.getVehCount());
				intent.putExtra("vehid", selection.getSelVehicleIds());
				intent.putExtra("flagfrom", "orderbutton");
				setResult(RESULT_OK, intent);
				overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
				finish();
			}
		});
		
		backIcon = (ImageView) findViewById(R.id.ivBack);
		com.github.johnkil.print.PrintDrawable.Builder chevronLeft = new com.github.johnkil.print.PrintDrawable.Builder(this)
				.iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white)
				.iconSizeRes(R.dimen.icon_size_med)
				.iconFont("fonts/materialdesignicons-webfont.ttf");
		backIcon.setImageDrawable(chevronLeft.build());
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		searchIcon = (ImageView) findViewById(R.id.ivSearch);
		com.github.johnkil.print.PrintDrawable.Builder magnifier = new com.github.johnkil.print.PrintDrawable.Builder(this)
				.iconTextRes(R.string.mdi_magnify).iconColorRes(R.color.white)
				.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf");
		searchIcon.setImageDrawable(magnifier.build());

		vehicleList = (ListView) findViewById(R.id.lvLiveView);
		// Single choice is set here and is also passed to the adapter when a group is chosen.
		vehicleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Spinner spinnerGroup = (Spinner) findViewById(R.id.spGroup);
		// Both requests run at once; whichever reply arrives later rebinds the list last.
		loadGroups();
		loadVehicles();
		setupSearch();

		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// A fresh list is built from allVehicles on every selection, so switching groups
				// never loses vehicles removed by an earlier choice.
				ArrayList<JSONObject> filteredVehicles = new ArrayList<JSONObject>();
				selectedGroup = groupSpinner.getSelectedItem().toString();

				if (selectedGroup != null) {
					if (selectedGroup.length() != 0) {
						try {
							for (JSONObject vehicle : allVehicles) {
								// A vehicle matches when its fleetGroup equals the chosen group,
								// ignoring case, or when "All" is chosen. A record without
								// fleetGroup ends the scan, and only the vehicles matched before it
								// are shown.
								if ((!(selectedGroup
										.equalsIgnoreCase("All")) && selectedGroup
										.equalsIgnoreCase(vehicle
												.getString("fleetGroup")))
										|| (selectedGroup
												.equalsIgnoreCase("All"))) {
									filteredVehicles.add(vehicle);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The filtered list becomes `vehicles`, so the search box now narrows this
						// group; choosing "Trucks" shows only records whose fleetGroup equals
						// "trucks", ignoring case.
						showVehiclesWithChoice(filteredVehicles,
								ListView.CHOICE_MODE_SINGLE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing and clearing the dialog here keeps it from staying attached to a stopped
		// window; showProgress builds a new one when it is needed again.
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			progressDialog = null;
		}

	}
}
