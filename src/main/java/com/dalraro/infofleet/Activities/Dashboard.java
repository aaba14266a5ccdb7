/*
 * Shows a fleet summary screen with bracketed counts per vehicle status and per other category,
 * plus a pie chart of four status totals. onCreate binds the views, seeds five status counts from
 * intent extras, creates the row lists and the progress dialog, then calls loadDashboard. That
 * call fetches a JSON array through InfofleetApi. The callback first checks a one-row reply for a
 * userId sentinel, then sorts rows by category, copies each total into a string field by type,
 * writes the labels and fills the chart. The shared ProgressDialog covers the request, and onStop
 * drops it so showLoading builds a new one.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.johnkil.print.PrintDrawable;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;

import java.util.ArrayList;

import org.eazegraph.lib.models.PieModel;
import org.eazegraph.lib.charts.PieChart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends Activity {
	private RelativeLayout headingLayout;
	private TextView headingText,movingtxt,idletxt,parkedtxt,nosignaltxt,assetstracked,trackstatustxt,tracktxt,fleettxt,eventstxt,emergencytxt,poitxt,commandstxt;
	private ImageView backButton,app_logo;
	private PieChart pieChart;
	/**
	 * Rows whose category is "status" (any case) go to statusCountlist and all others to
	 * otherCountlist; both are filled in onSuccess and read right after.
	 */
	private ArrayList<JSONObject> statusCountlist,otherCountlist;
	/**
	 * Totals are kept as the server's text; only the four pie-chart values are parsed to int. A
	 * total that is never set stays null, and its label reads "(null)" through string
	 * concatenation.
	 */
	private String movingcnt,idlecnt,parkedcnt,nosignalcnt,trackstatuscnt,trackcnt,fleetcnt,poicnt,eventscnt,emergencycnt,commandscnt,assetstrackedcnt;
	/**
	 * Starts at 1 so a one-row reply is checked for the session sentinels; it is set to 0 once
	 * such a row has been checked, so later one-row replies skip the check.
	 */
	int sessionFlag = 1;
	private ProgressDialog pd;

	   /**
	    * Reuses pd, or builds it again when onStop has set it to null; returns early while it is
	    * already showing so show is not called twice.
	    */
	   private void showLoading() {
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setMessage("Loading...");
				pd.setCancelable(false);
			} else if (pd.isShowing()) {
				return;
			}

			pd.show();
		}

		/**
		 * Acts only on a live, visible dialog, so any callback path can call it, even after onStop
		 * has set pd to null.
		 */
		private void hideLoading() {
			if (pd != null && pd.isShowing())
				pd.dismiss();
		}


	/**
	 * Shows the loading dialog, then requests the dashboard rows; all view updates happen in the
	 * callback, not here.
	 */
	public void loadDashboard() {

		showLoading();

		InfofleetApi.getInstance().fetchDashboard(this, new JsonArrayCallback() {
			@Override
			public void onSuccess(JSONArray result) {

				// An empty array skips all processing.
				if (result.length() > 0 && result != null) {

					// A one-element reply is checked on the first pass only. userId "-1" shows
					// error_seesionexpired and returns to Login on OK; "-2" shows error_reqparam
					// and stays on this screen.
					if(result.length() == 1 && sessionFlag == 1)
					{
						try {

							// A row without userId throws here; the catch only logs, so processing
							// still goes on to the sorting step below.
							if (result.getJSONObject(0).getString("userId")
									.equalsIgnoreCase("-1")) {

								hideLoading();

								showAlert(
										getResources().getString(

												R.string.error_seesionexpired),
										"go_to_main");

							} else {

								sessionFlag = 0;
							}
							// This check runs whatever the first check found, so a "-1" row still
							// reaches the else below, and sessionFlag becomes 0 either way.
							if (result.getJSONObject(0).getString("userId")
									.equalsIgnoreCase("-2")) {

								hideLoading();

								showAlert(
										getResources().getString(
												R.string.error_reqparam),
										"stay_same");

							} else {

								sessionFlag = 0;
							}

						} catch (JSONException e) {

							Log.d("ERROR", e.getMessage());
						}
					}
					// Every row is sorted by its category field, including a single session-status
					// row. A row missing category, type or total throws JSONException, which stops
					// the update before the labels and chart are touched; the loading dialog is
					// still hidden.
					if (result.length() >= 1 || sessionFlag == 0) {
						try {

							for (int i = 0; i < result.length(); i++) {
								if (result.getJSONObject(i)
										.getString("category")
										.equalsIgnoreCase("status")) {
									statusCountlist.add(result.getJSONObject(i));
								} else {
									otherCountlist.add(result.getJSONObject(i));
								}
							}

							// Each status row is matched against six fixed type names, ignoring
							// case, and unknown types are skipped. When two rows share a type, the
							// later total overwrites the earlier; rows Moving "4" then moving "6"
							// leave movingcnt as "6".
							for (int cntInt = 0; cntInt < statusCountlist
									.size(); cntInt++) {

								if (statusCountlist.get(cntInt).getString("type")
										.equalsIgnoreCase("Moving")) {
									movingcnt = statusCountlist.get(cntInt).getString(
											"total");
								}

								if (statusCountlist.get(cntInt).getString("type")
										.equalsIgnoreCase("Idle")) {
									idlecnt = statusCountlist.get(cntInt).getString(
											"total");
								}

								if (statusCountlist.get(cntInt).getString("type")
										.equalsIgnoreCase("Parked")) {
									parkedcnt = statusCountlist.get(cntInt).getString(
											"total");
								}

								if (statusCountlist.get(cntInt).getString("type")
										.equalsIgnoreCase("No Signal")) {
									nosignalcnt = statusCountlist.get(cntInt)
											.getString("total");
								}
								if (statusCountlist.get(cntInt).getString("type")
										.equalsIgnoreCase("Assets Tracked")) {
									assetstrackedcnt = statusCountlist.get(cntInt)
											.getString("total");
								}

								if (statusCountlist.get(cntInt).getString("type")
										.equalsIgnoreCase("Total Assets")) {
									trackstatuscnt = statusCountlist.get(cntInt)
											.getString("total");
								}
							}

							// The same matching applies to the other categories: Track, Fleet,
							// POI, Emergency, Commands and Event, so a type "Events" would not
							// match.
							for (int otcnt = 0; otcnt < otherCountlist.size(); otcnt++) {
								if (otherCountlist.get(otcnt).getString("type")
										.equalsIgnoreCase("Track")) {
									trackcnt = otherCountlist.get(otcnt).getString(
											"total");
								}

								if (otherCountlist.get(otcnt).getString("type")
										.equalsIgnoreCase("Fleet")) {
									fleetcnt = otherCountlist.get(otcnt).getString(
											"total");
								}

								if (otherCountlist.get(otcnt).getString("type")
										.equalsIgnoreCase("POI")) {
									poicnt = otherCountlist.get(otcnt).getString(
											"total");
								}

								if (otherCountlist.get(otcnt).getString("type")
										.equalsIgnoreCase("Emergency")) {
									emergencycnt = otherCountlist.get(otcnt)
											.getString("total");
								}

								if (otherCountlist.get(otcnt).getString("type")
										.equalsIgnoreCase("Commands")) {
									commandscnt = otherCountlist.get(otcnt).getString(
											"total");
								}

								if (otherCountlist.get(otcnt).getString("type")
										.equalsIgnoreCase("Event")) {
									eventscnt = otherCountlist.get(otcnt).getString(
											"total");
								}

							}

							// Each label shows the raw total in brackets, e.g. "(4)". Moving,
							// Parked, No Signal, Idle and Assets Tracked keep their intent-extra
							// values when the reply has no such row.
							movingtxt.setText("(" + movingcnt + ")");
							parkedtxt.setText("(" + parkedcnt + ")");
							idletxt.setText("(" + idlecnt + ")");
							nosignaltxt.setText("(" + nosignalcnt + ")");
							assetstracked.setText("(" + assetstrackedcnt + ")");
							trackstatustxt.setText("(" + trackstatuscnt + ")");
							tracktxt.setText("(" + trackcnt + ")");
							fleettxt.setText("(" + fleetcnt + ")");
							eventstxt.setText("(" + eventscnt + ")");
							emergencytxt.setText("(" + emergencycnt + ")");
							commandstxt.setText("(" + commandscnt + ")");
							poitxt.setText("(" + poicnt + ")");

							/* Pie chart */
							pieChart.setDrawValueInPie(true);
							pieChart.setValueTextColor(getResources().getColor(android.R.color.black));
							// Slice sizes are the four status totals parsed as ints; Moving 4,
							// Parked 3, Idle 2 and No Signal 1 give slices of 40%, 30%, 20% and
							// 10%. A null or non-numeric total throws NumberFormatException, so
							// slices added before it stay and the animation is not started.
							pieChart.addPieSlice(new PieModel(getResources().getString(R.string.tvMovingDot), Integer.parseInt(movingcnt), getResources()
									.getColor(R.color.call_green)));
							pieChart.addPieSlice(new PieModel(getResources().getString(R.string.tvParkedDot), Integer.parseInt(parkedcnt), getResources()
									.getColor(android.R.color.holo_blue_dark)));
							pieChart.addPieSlice(new PieModel(getResources().getString(R.string.tvIdleDot), Integer.parseInt(idlecnt), getResources()
									.getColor(R.color.red)));
							pieChart.addPieSlice(new PieModel(getResources().getString(R.string.tvNoSignalDot), Integer.parseInt(nosignalcnt), getResources()
									.getColor(R.color.et_text_color)));

							pieChart.startAnimation();

							hideLoading();


						} catch (JSONException | NumberFormatException e) {

							// A JSONException arrives before any label is written. A
							// NumberFormatException from the chart arrives after all labels are
							// set.
							Log.e("Json Exception", e.getMessage());
							hideLoading();
						}
					}

				}

			}

			@Override
			public void onError(VolleyError error) {
				// Network or server failures only print the trace and close the dialog; the labels
				// are left unchanged.
				error.printStackTrace();

				hideLoading();

			}

		});
	}
	
	
	/**
	 * Builds a non-cancelable alert. Its OK button closes it and starts Login only for type
	 * "go_to_main"; any other type, such as "stay_same", just closes the dialog.
	 */
	public void showAlert(String message, final String type) {

		new AlertDialog.Builder(Dashboard.this)
				.setTitle("Informap")

				.setMessage(message)

				.setCancelable(false)

				.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.cancel();
								if (type.equalsIgnoreCase("go_to_main")) {
									startActivity(new Intent(
											getApplicationContext(),
											Login.class));
								}

							}
						}).create().show();

	}
		
	/**
	 * Both the back key and the header back icon land here. The screen opens MainMenu explicitly
	 * and finishes, and the slide animation is set after startActivity and finish so it applies to
	 * that switch.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity(new Intent(getApplicationContext(), MainMenu.class));
		finish();
		overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		
		// Five status counts come from the launching intent and stand in when the reply lacks
		// them; a missing extra yields null. The key "asseststracked" is read as spelled.
		Intent intent = this.getIntent();
		movingcnt = intent.getStringExtra("moving");
		parkedcnt = intent.getStringExtra("parked");
		nosignalcnt = intent.getStringExtra("nosignal");
		idlecnt = intent.getStringExtra("idle");
		assetstrackedcnt = intent.getStringExtra("asseststracked");
		
		app_logo = (ImageView) findViewById(R.id.ivAppLogo);
		headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
		headingText = (TextView) findViewById(R.id.tvHeading);
		 movingtxt = (TextView) findViewById(R.id.tvmovingtext);
		 idletxt = (TextView) findViewById(R.id.tvIdletext);
		 parkedtxt = (TextView) findViewById(R.id.tvParkedtext);
		 nosignaltxt = (TextView) findViewById(R.id.tvNoSignaltext);
		 assetstracked = (TextView) findViewById(R.id.tvAssestsTrackedtext);
		 trackstatustxt = (TextView) findViewById(R.id.tvTrackstatustext);
		 tracktxt = (TextView) findViewById(R.id.tvTracktext);
		 fleettxt = (TextView) findViewById(R.id.tvFleettext);
		 eventstxt = (TextView) findViewById(R.id.tvEventstext);
		 poitxt = (TextView) findViewById(R.id.tvPOItext);
		 emergencytxt = (TextView) findViewById(R.id.tvEmergencyext);
		 commandstxt = (TextView) findViewById(R.id.tvCommandstext);
		

		app_logo.setVisibility(View.GONE);
		headingLayout.setVisibility(View.VISIBLE);
		headingText.setText(getResources().getString(R.string.headingDashboard));

		backButton = (ImageView) findViewById(R.id.ivBack);
		// The back icon is drawn from an icon-font glyph through PrintDrawable instead of an image
		// resource.
		backButton.setImageDrawable(new PrintDrawable.Builder(this)
				.iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white).iconSizeRes(R.dimen.icon_size_med)
				.iconFont("fonts/materialdesignicons-webfont.ttf").build());
		
		backButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						
							onBackPressed();
						
					}
				});
		// Created before loadDashboard because its callback appends rows to them.
		statusCountlist = new ArrayList<JSONObject>();
		otherCountlist = new ArrayList<JSONObject>();
		
		
	    pieChart = (PieChart) findViewById(R.id.piechart);

        // Prepared here so the first showLoading only has to show it; showLoading rebuilds it with
        // the same settings if it is later set to null.
        pd = new ProgressDialog(this);
		pd.setMessage("Loading...");
		pd.setCancelable(false);

		loadDashboard();


	}

	@Override
	protected void onStop() {
		// Dismisses and drops the dialog when the screen stops. With pd null, showLoading builds a
		// fresh dialog next time, and hideLoading does nothing until then.
		super.onStop();
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			pd = null;
		}
	}
}
