/*
 * Shows a vehicle's recorded track for a chosen time window, both as markers on a Google map and
 * as a scrollable list of records, and can replay the track by moving the camera from marker to
 * marker. onCreate reads the vehicle and filter values from the starting intent and sets up date
 * pickers that default to the last three hours. It then loads history right away, and the track
 * button checks the range again before each later load. loadHistory fetches records through
 * InfofleetApi and fills points, dateTimes, statuses, markers and the adapter rows in the same
 * order, so index i means the same record everywhere. Playback chains camera animations through
 * cameraCallback, and the playback strip handler, handlePlaybackCommand, selectMarker and that
 * callback share playIndex, lastIndex and playing.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.storage.StorageHelper;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.network.JsonArrayCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the map, the record list and the playback state; it acts as the map-ready and
 * marker-click listener itself, so the map field stays null until onMapReady runs.
 */
public class HistoryView extends FragmentActivity implements GoogleMap.OnMarkerClickListener,OnMapReadyCallback{
	private GoogleMap map;
	private RelativeLayout playbackLayout,mapLayout,historyLayout;
	private ImageView menuIcon;
	ImageView playbackIcon;
	TextView playbackLabel;
	ArrayList<String> titles;
	ArrayList<String> dateTimes;
	ArrayList<String> statuses;
	ArrayList<String> ids;
	ArrayList<LatLng> points;
	private Marker selectedMarker;
	ArrayList<Marker> markers;
	private Marker lastMarker = null;
	/**
	 * Shown while a history request is in flight; onStop sets it to null, and showLoading rebuilds
	 * it in that case.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * True while a playback run is in progress; it decides whether a tap on the playback strip
	 * starts or stops, and which icon and label the strip shows.
	 */
	private boolean playing = false;
	private boolean pending = false;
	private boolean mapShown = false;

	Button trackButton;
	/**
	 * Used both to show picked times in the inputs and to send the range to the server, so the
	 * text in the inputs and the request use the same two-space date and time layout.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
	/**
	 * 1 until the first reply has been checked for a one-element status record in loadHistory;
	 * later replies skip that check.
	 */
	int firstLoad = 1;
	/**
	 * Starts at 1, so the load at the end of onCreate always runs; the picker listeners and
	 * validateDateRange reset it to 0 or 1.
	 */
	int rangeValid = 1,savedIndex=-1;
	/**
	 * Set to 1 once a track has been drawn; until then the playback strip only shows the no-data
	 * alert.
	 */
	int hasData = 0;
	/**
	 * 1 while the record list is shown instead of the map; the playback strip uses it to switch
	 * back to the map before it plays.
	 */
	int listMode = 0;
	/**
	 * playIndex is the marker the camera is animating toward, and lastIndex is the last marker
	 * reached; lastIndex lets the next play resume, and 0 makes it start from the first marker.
	 */
	int playIndex,lastIndex;
	int selectedGroup,selectedStatus;
	EditText fromDateInput, toDateInput;
	SlideDateTimePicker fromDatePicker,toDatePicker;
	Date 	fromDate, toDate,currentDate;
	ArrayList<JSONObject> records;
	LinearLayout headingLayout;
	private HistoryAdapter adapter;
	String vehicleId;
	private ListView listView;
	/*
	 * Called when the activity is first created.
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.activity_history_view );
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		// The map arrives later through onMapReady; code that draws on the map relies on that
		// callback having run first.
		mapFragment.getMapAsync(this);

		Intent intent = getIntent();
		vehicleId = intent.getStringExtra("vehicleid");
		// These two filter values are only carried through and handed back to the caller in
		// onBackPressed.
		selectedGroup = intent.getIntExtra("selectedgroup",0);
		selectedStatus = intent.getIntExtra("selectedstatus",0);
		Log.d("fd","selectedgroupstatusin intent"+selectedGroup+selectedStatus);


		TextView tvHeading = (TextView) findViewById(R.id.tvHeading);
		playbackLayout = (RelativeLayout) findViewById ( R.id.rlPlayBack );
		playbackIcon = (ImageView) findViewById ( R.id.ivPlayback );
		playbackLabel = (TextView) findViewById(R.id.tvplay);

		mapLayout = (RelativeLayout) findViewById(R.id.rlMap);
		historyLayout = (RelativeLayout) findViewById(R.id.rlHistory);
		listView = (ListView) findViewById(R.id.lvLiveView);
		trackButton = (Button) findViewById(R.id.btTrackView);
		headingLayout = (LinearLayout) findViewById(R.id.llHeading);
		fromDateInput = (EditText) findViewById ( R.id.etFromDate);
		toDateInput = (EditText) findViewById ( R.id.etToDate);
		tvHeading.setText(getResources().getString(R.string.headingHistoryView));
		ImageView back = (ImageView) findViewById ( R.id.ivBack);
		back.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white)
				.iconSizeRes(R.dimen.icon_size_med).iconFont("fonts/materialdesignicons-webfont.ttf").build());
		back.setOnClickListener ( new OnClickListener() {
			@Override
			public void onClick(View v){
				onBackPressed();
			}
		});

		ImageView fromDateIcon = (ImageView) findViewById ( R.id.ivFromDate);
		ImageView toDateIcon = (ImageView) findViewById (R.id.ivToDate);
		fromDateIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_calendar).iconColorRes(R.color.green)
				.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());
		toDateIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_calendar).iconColorRes(R.color.green)
				.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());


		menuIcon = (ImageView) findViewById(R.id.ivMenu);
		menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_view_list).iconColorRes(R.color.white)
				.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());
		menuIcon.setOnClickListener ( new OnClickListener() {
			@Override
			public void onClick(View v){
				// mapShown starts false, so the first tap takes the else branch and shows the map;
				// each tap then flips between the two views, and the icon always shows the view
				// the next tap opens.
				if(mapShown){
					listMode=1;
					mapLayout.setVisibility(View.GONE);
					historyLayout.setVisibility(View.VISIBLE);
					headingLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					mapShown=false;
					menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_map).iconColorRes(R.color.white)
							.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());
				}else{
					listMode=0;
					mapShown=true;
					headingLayout.setVisibility(View.GONE);
					mapLayout.setVisibility(View.VISIBLE);
					historyLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_view_list).iconColorRes(R.color.white)
							.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());
				}
			}
		});

		points = new ArrayList<LatLng>();
		titles = new ArrayList<String>();
		dateTimes = new ArrayList<String>();
		ids = new ArrayList<String>();
		statuses = new ArrayList<String>();
		markers = new ArrayList<Marker>();
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);
		// validateDateRange sets rangeValid as a side effect, so it must run before the check; a
		// range it rejects shows an alert and loads nothing.
		trackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				validateDateRange();
				if(rangeValid==1){

					loadHistory();
				}
			}
		});

		initDatePickers();
		initPlayback();
		// No picker has changed rangeValid yet here, so this always loads the default three-hour
		// window when the activity is created.
		if(rangeValid==1){

			loadHistory();
		}
	}
	/**
	 * Returns the number of calendar days between two dates
	 *
	 * @param date1 the start date
	 * @param date2 the end date
	 * @return the number of days
	 */
	public static long daysBetween (Date date1, Date date2) {
		Calendar sDate = startOfDay ( date1 );
		Calendar eDate = startOfDay ( date2 );

		long daysBetween = 0;
		while(sDate.before ( eDate )){
			sDate.add ( Calendar.DAY_OF_MONTH, 1 );
			daysBetween++;
		}
		return daysBetween;
	}
	/**
	 * Returns a calendar that points to the start of the day
	 * for the given date
	 *
	 * @param date the date
	 * @return the calendar, with time downscaled to 00:00:00.000
	 */
	public static Calendar startOfDay (Date date) {
		Calendar calendar = Calendar.getInstance ();
		calendar.setTime ( date );
		calendar.set ( Calendar.HOUR_OF_DAY,0 );
		calendar.set ( Calendar.MINUTE,0 );
		calendar.set ( Calendar.SECOND,0 );
		calendar.set ( Calendar.MILLISECOND,0 );
		return calendar;
	}

	/**
	 * Drives playback: each finished animation moves on to the next marker, so the run ends only
	 * once playIndex reaches the marker count. Example with 3 markers, starting from playIndex -1:
	 * the first onFinish gives 0, then 1, then 2. At 2 selectMarker with "end" sets playIndex to
	 * 3, and the onFinish after that raises it to 4 and stops.
	 */
	GoogleMap.CancelableCallback cameraCallback = new GoogleMap.CancelableCallback(){
		@Override
		public void onFinish(){
			playIndex = playIndex +1;
			if(playIndex < markers.size ()){
				LatLng latLng = markers.get ( playIndex ).getPosition ();
				// Keeps whatever zoom the camera has, so a zoom the user sets during playback
				// carries on to later steps.
				CameraPosition cameraPosition= new CameraPosition.Builder ()
						.target ( latLng ).zoom ( map.getCameraPosition().zoom)
						.build ();
				// Passing this same callback makes the next onFinish run after this 1500 ms step,
				// which is what chains the steps.
				map.animateCamera (CameraUpdateFactory.newCameraPosition ( cameraPosition ),1500,cameraCallback);
				lastIndex = playIndex;
				if(playIndex==markers.size ()-1){
					selectMarker ( markers.get( playIndex ),"end" );
				}else{
					selectMarker ( markers.get( playIndex ),"not end" );
				}
			}
		}

		@Override
		public void onCancel(){
			playIndex = markers.size ();
			if(playing){
				playbackLabel.setText ( "PLAYBACK" );
				playbackIcon.setImageDrawable (
						new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_play).iconColorRes(R.color.white)
								.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build()
				);
				playing = false;
			}else{
				playbackLabel.setText ( "STOP" );
				playbackIcon.setImageDrawable (
						new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_stop).iconColorRes(R.color.white)
								.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build()
				);
				playing = true;
			}
		}
	};

	/**
	 * Opens the marker's info window; with "end" it also finishes the run, setting playIndex past
	 * the last marker and lastIndex to 0 so the next play starts over, and resetting the strip to
	 * PLAYBACK.
	 */
	private void selectMarker(Marker marker,String incomingMode){
		marker.showInfoWindow ();

		selectedMarker = marker;
		if(incomingMode.equalsIgnoreCase("end")){
			playIndex = markers.size ();
			playing = false;
			lastIndex = 0;
			playbackLabel.setText ( "PLAYBACK" );
			playbackIcon.setImageDrawable (
					new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_play).iconColorRes(R.color.white)
							.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build()
			);
		}
	}

	/**
	 * The adapter wraps the given list itself, so records and the adapter's rows are one list;
	 * clearing records in loadHistory also empties the rows.
	 */
	private void showRecords(ArrayList<JSONObject> historyList ){
		records = new ArrayList<JSONObject>();
		records = historyList;
		adapter = new HistoryAdapter ( HistoryView.this, R.layout.row_alerts, records);
		listView.setAdapter ( adapter );

	}
	private SlideDateTimeListener fromPickerListener = new SlideDateTimeListener(){
		@Override
		public void onDateTimeCancel(){
			// Do nothing
		}

		@Override
		public void onDateTimeSet(Date date){
			fromDate = date;
			if(fromDate.compareTo ( currentDate )>0){
				showAlert ( "'From DateTime' can not be greater than Current DateTime.","stay_same" );
				fromDatePicker.setInitialDate( currentDate );
				fromDateInput.setText (dateFormat.format ( currentDate ) );
				rangeValid = 0;
			}else{
				fromDatePicker.setInitialDate( fromDate );
				fromDateInput.setText (dateFormat.format ( fromDate ) );
				rangeValid = 1;
			}

		}
	};
	private SlideDateTimeListener toPickerListener = new SlideDateTimeListener(){
		@Override
		public void onDateTimeCancel(){
			// Do nothing
		}

		@Override
		public void onDateTimeSet(Date date){
			toDate = date;
			if(toDate.compareTo ( currentDate )>0){
				showAlert ( "'To DateTime' can not be greater than Current DateTime.","stay_same" );
				toDatePicker.setInitialDate( currentDate );
				toDateInput.setText (dateFormat.format ( currentDate ) );
				rangeValid = 0;
			}else{
				toDatePicker.setInitialDate( toDate );
				toDateInput.setText (dateFormat.format ( toDate ) );
				rangeValid = 1;
			}

		}

	};

	/**
	 * Sets the default range from three hours ago to now, and wires each input row to open its
	 * picker. currentDate is taken once here, so it stays the upper limit for both pickers as long
	 * as this activity lives.
	 */
	private void initDatePickers(){
		RelativeLayout fromLayout = (RelativeLayout) findViewById ( R.id.llTimeFrom );
		RelativeLayout toLayout = (RelativeLayout) findViewById ( R.id.llTimeTo  );

		final EditText fromEdit = (EditText) findViewById ( R.id.etFromDate );
		final EditText toEdit = (EditText) findViewById ( R.id.etToDate  );

		fromDatePicker = new SlideDateTimePicker ( getSupportFragmentManager () );

		toDatePicker = new SlideDateTimePicker ( getSupportFragmentManager () );

		currentDate = new Date();
		toDate = new Date();
		// Both edit texts are the same views as fromDateInput and toDateInput, so the defaults
		// appear in the inputs the listeners later update.
		if(fromEdit != null && toEdit != null){
			fromDate = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3));
			fromEdit.setText ( dateFormat.format ( fromDate ) );
			toEdit.setText ( dateFormat.format ( currentDate ) );
		}
		fromLayout.setOnClickListener ( new OnClickListener() {
			@Override
			public void onClick(View v){
				// The listener, starting date and upper limit are set again on every tap, so the
				// picker always opens on the last accepted fromDate.
				fromDatePicker.setListener( fromPickerListener );
				fromDatePicker.setInitialDate( fromDate );
				fromDatePicker.setMaxDate ( currentDate );
				fromEdit.setText ( dateFormat.format ( fromDate ) );
				fromDatePicker.show();
				Log.d("past","pastinmainis"+fromDate);
			}
		} );
		toLayout.setOnClickListener ( new OnClickListener() {
			@Override
			public void onClick(View v){
				toDatePicker.setListener( toPickerListener );
				toDatePicker.setInitialDate( toDate );
				toEdit.setText ( dateFormat.format ( toDate ) );
				toDatePicker.setMaxDate ( currentDate );
				toDatePicker.show();
				Log.d("curent","currentinmain"+currentDate);
			}
		} );
	}
/*
 * Initializing playback strip..
*/
	private void initPlayback(){
			playbackLayout = (RelativeLayout) findViewById (R.id.rlPlayBack);
			playbackLabel = (TextView) findViewById(R.id.tvplay);
			// Starts or stops playback, but only after a track has loaded. In list mode it first
			// hides the list and shows the map, then toggles the same way as in map mode: start
			// sets STOP and plays from lastIndex, stop sends "stop" and resets the strip.
			playbackLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(hasData==1){

					if(listMode==1){
						Animation fadeOut = AnimationUtils.loadAnimation ( HistoryView.this, android.R.anim.fade_out);

						mapLayout.setVisibility(View.VISIBLE);


						listView.startAnimation ( fadeOut );
						listView.setVisibility ( View.GONE );
						headingLayout.setVisibility(View.GONE);
						menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_view_list).iconColorRes(R.color.white)
								.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());


						Log.d("","flagbplay"+playing);
						if(!playing){
							playbackLabel.setText ( "STOP" );
							playbackIcon.setImageDrawable (
									new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_stop).iconColorRes(R.color.white)
											.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build()
							);
							playing = true;
							// playing must already be true before this call, because the onCancel
							// in cameraCallback reads it if the first animation is interrupted.
							handlePlaybackCommand("Play");
						}else{
							playbackLabel.setText ( "" );
							playbackIcon.refreshDrawableState ();
							playbackLabel.setText ( "PLAYBACK" );
							playbackIcon.setImageDrawable (
									new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_play).iconColorRes(R.color.white)
											.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build()
							);
							playing = false;
							// The current camera step is not cancelled; setting playIndex to the
							// marker count lets that step finish and then ends the chain.
							handlePlaybackCommand("stop");
							resetPlayback();

						}


					} else {
						Log.d("","flagbplay"+playing);
						if(!playing){
							playbackLabel.setText ( "STOP" );
							playbackIcon.setImageDrawable (
									new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_stop).iconColorRes(R.color.white)
											.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build()
							);
							playing = true;
							handlePlaybackCommand("Play");
						}else{
							playbackLabel.setText ( "" );
							playbackIcon.refreshDrawableState ();
							playbackLabel.setText ( "PLAYBACK" );
							playbackIcon.setImageDrawable (
									new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_play).iconColorRes(R.color.white)
											.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build()
							);
							playing = false;
							handlePlaybackCommand("stop");
							resetPlayback();
						}
						}
					}else{
						showAlert ( getResources().getString(R.string.error_historynodata),"stay_same" );

					}
				}
			});
		}


	/**
	 * Reuses the dialog when there is one and builds a new one when onStop has set the field to
	 * null; a dialog already showing is not shown a second time.
	 */
	private void showLoading() {
		if(loadingDialog!=null){
			if(!loadingDialog.isShowing()){
				loadingDialog.show();
			}
		}else{
			loadingDialog = new ProgressDialog ( this );
			loadingDialog.setMessage("Loading...");
			loadingDialog.setCancelable(false);
			if(!loadingDialog.isShowing())
				loadingDialog.show();
		}
	}

	/**
	 * Does nothing when there is no dialog or it is already hidden, so it can be called from every
	 * request path.
	 */
	private void hideLoading() {
		if(loadingDialog!=null){
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
		}
	}


	/**
	 * Called before a new track is drawn. It removes every marker from the map, including ones
	 * added by tapping a list row, and sets lastIndex to 0 so playback of the new track starts at
	 * the first marker. Each list is replaced only when it holds something.
	 */
	private void clearTrack() {
		lastIndex = 0;
		if(map!=null){
			map.clear ();
		}
		if(markers!=null && markers.size()>0){
			markers.clear();
			markers = null;
			markers = new ArrayList<Marker >();
		}
		if(points!=null && points.size()>0){
			points = null;
			points = new ArrayList<LatLng>();
		}
		if(dateTimes!=null && dateTimes.size()>0){
			dateTimes = null;
			dateTimes = new ArrayList<String>();
		}
		if(statuses!=null && statuses.size()>0){
			statuses = null;
			statuses = new ArrayList<String>();
		}

	}

	/**
	 * Adds one marker whose title is the status and whose snippet is the time, and appends it to
	 * markers so playback visits markers in record order. Statuses other than the four named keep
	 * the map's default marker icon.
	 */
	public void addMarker(double latitude, double longitude,
	                      String dateTime, String currentStatus,String vehicleType,String angle) {
		Log.d("vehicleType ","vehicleType  "+vehicleType);
		final MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(latitude, longitude));
		markerOptions.title(currentStatus).snippet(dateTime);
		Log.d("angle ","angle  "+angle);

		if(currentStatus.equalsIgnoreCase("Parked")) {
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue_fill));
		}
		if(currentStatus.equalsIgnoreCase("Moving")) {

			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green_fill));
		}
		if(currentStatus.equalsIgnoreCase("Stopped")) {

			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red_fill));
		}
		if(currentStatus.equalsIgnoreCase("No Signal")) {
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_grey_fill));
		}

		lastMarker = map.addMarker(markerOptions);
		markers.add(lastMarker);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);

		map.setOnMarkerClickListener(this);
		map.setMyLocationEnabled(true);
	}

	/**
	 * "play" first flies to the first marker at zoom 16 over 3000 ms, and cameraCallback carries
	 * on from there. That callback runs only after this method returns, so it sees the playIndex
	 * set below: -1 starts at marker 0, and lastIndex n resumes at marker n+1. With no markers
	 * nothing is animated. "stop" sets playIndex to the marker count so the chain ends.
	 */
	public void handlePlaybackCommand(String cmd){
			try{
				if(cmd.equalsIgnoreCase("play")){

						if(!markers.isEmpty ()){
							map.animateCamera(CameraUpdateFactory.newLatLngZoom ( markers.get ( 0 ).getPosition (), 16), 3000,
									cameraCallback);
						}
						if(lastIndex !=0){

							playIndex = lastIndex ;
						}else{

							playIndex = -1;
						}
				}
				if(cmd.equalsIgnoreCase("stop")){
					playIndex = markers.size ();
				}
			}catch(Exception e){
				e.printStackTrace ();
			}
	}

	/**
	 * Shows a modal alert with one OK button; only the path "go_to_main" also opens Login, and any
	 * other path just closes the dialog.
	 */
	public void showAlert(String message,final String path) {
		new AlertDialog.Builder(this)
				.setTitle("Informap")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("ok",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if(path.equalsIgnoreCase("go_to_main")){
							Intent intent = new Intent(getApplicationContext (),Login.class);
							startActivity(intent);
						}
						dialogInterface.cancel();
					}
				})
				.create()
				.show();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	/**
	 * Requires fromDate to be before toDate and at most 24 whole hours apart; whole hours come
	 * from integer division, so 24 h 30 min (88,200,000 ms / 3,600,000) counts as 24 and passes,
	 * while 25 h fails. Equal times move fromDate to 180 minutes before toDate, but that call
	 * still ends with rangeValid 0, so the moved range is only used on the next tap.
	 */
	public void validateDateRange(){
		rangeValid=0;
		if(currentDate!=null && fromDate !=null){
			Log.d("dateinvalidation","dateinvalidation"+currentDate+" "+fromDate);
			int fromToValidate = fromDate.compareTo ( toDate );
			int errorFlag=0;
			if(fromToValidate == 0){
				showAlert ( "'From DateTime' can not be equal to 'To DateTime'.","stay_same" );
				fromDate = new Date(toDate.getTime() - TimeUnit.MINUTES.toMillis(180));
				fromDatePicker.setInitialDate ( fromDate );
				fromDateInput.setText (dateFormat.format ( fromDate ) );
				rangeValid = 1;
			}
			if(fromToValidate > 0){
				showAlert ( "'From DateTime' can not be greater than 'To DateTime'.","stay_same" );
				errorFlag=1;
				rangeValid=0;
			}


			if(fromToValidate < 0 && errorFlag==0){
				long diff = toDate.getTime() - fromDate.getTime();
				long diffSeconds = diff / 1000 % 60;
				long diffMinutes = diff / (60 * 1000) % 60;
				long diffHours = diff / (60 * 60 * 1000);
				long diffDays = daysBetween(fromDate, toDate);

				if(diffHours <= 24){
					rangeValid=1;
					return;
				}
				showAlert ( "Maximum allowed time for History is 24 hours.","stay_same" );
			}
			// Only a valid range below the 24 hour limit returns early as valid
			rangeValid=0;
		}
	}
	/**
	 * Puts the strip back to PLAYBACK with the play icon and clears playing; it leaves playIndex
	 * and lastIndex as they are.
	 */
	public void resetPlayback(){
		playbackLabel.setText ( "" );
		playbackIcon.refreshDrawableState ();
		playbackLabel.setText ( "PLAYBACK" );
		playbackIcon.setImageDrawable (
				new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_play).iconColorRes(R.color.white)
						.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build()
		);
		playing = false;
	}
	/**
	 * Needs a vehicle id and a from date; the id is parsed as an integer for the request. The
	 * range is sent as fromDate to toDate in dateFormat text. Errors only hide the loading dialog,
	 * so the track already on the map stays.
	 */
	public void loadHistory(){
		Log.d("inwebservice","in webservice"+vehicleId+fromDate+currentDate);
		if(vehicleId !=null && fromDate !=null && currentDate !=null ){
			showLoading();
			InfofleetApi.getInstance().fetchVehicleHistory(HistoryView.this, Integer.parseInt(vehicleId), dateFormat.format(fromDate), dateFormat.format(toDate), new JsonArrayCallback() {
				@Override
				public void onError( VolleyError error) {
					error.printStackTrace();
					hideLoading();
				}

				@Override
				public void onSuccess(JSONArray jsonArray) {
					// An empty reply goes to the else branch below: it clears the list, shows the
					// no-data alert and moves the camera to a fixed overview point at zoom 6.
					if(jsonArray.length() > 0 && jsonArray !=null){
						// On the first load, a one-element reply can be a status record. A userId
						// of -1 shows the session alert and opens Login on OK. A userId of -2
						// shows the request error.
						// Neither is read as a track, so the shown track stays.
						if(jsonArray.length ()==1 && firstLoad==1){
							try{
								if(jsonArray.getJSONObject ( 0 ).getString ( "userId").equalsIgnoreCase("-1")){
									hideLoading ();
									showAlert ( getResources().getString(R.string.error_seesionexpired),"go_to_main" );
									firstLoad = 0;
									return;
								}else{
									firstLoad = 0;
								}
								if(jsonArray.getJSONObject ( 0 ).getString ( "userId").equalsIgnoreCase("-2")){
									hideLoading ();
									showAlert ( getResources().getString(R.string.error_reqparam),"stay_same" );
									CameraPosition position = new CameraPosition.Builder()
											.target(new LatLng(25.255113,55.290204))
											.zoom(6)
											.tilt(30).build();
									map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
									return;
								}else{
									firstLoad = 0;
								}
							}catch(JSONException e){
								Log.d("ERROR", e.getMessage());
							}
						}
						// The array has at least one element here, so this runs whenever no return
						// above was taken.
						if(jsonArray.length()>=1 || firstLoad ==0){
							try{
								// The old track is cleared only now, after the status checks
								// above, so a status reply leaves the previous track in place.
								clearTrack();
								ArrayList<JSONObject> historyList = new ArrayList<JSONObject> ();
								for(int i = 0; i< jsonArray.length();i++){
									// Every record must carry latitude, longitude, dateTime,
									// currentStatus, id, vehicleType and angle as strings; a
									// missing key throws JSONException and ends the loop in the
									// catch below.
									points.add(new LatLng(Double.parseDouble(jsonArray.getJSONObject(i)
											.getString("latitude")), Double.parseDouble(jsonArray.getJSONObject(i)
											.getString("longitude"))));
									dateTimes.add(jsonArray.getJSONObject(i).getString("dateTime"));
									statuses.add(jsonArray.getJSONObject(i).getString("currentStatus"));
									ids.add(jsonArray.getJSONObject(i).getString("id"));
									historyList.add(jsonArray.getJSONObject(i));
									/*
									 * Put a marker on the map for each point
									 */
									addMarker(Double.parseDouble(jsonArray.getJSONObject(i)
											.getString("latitude")), Double.parseDouble(jsonArray.getJSONObject(i)
											.getString("longitude")),jsonArray.getJSONObject(i)
											.getString("dateTime"),jsonArray.getJSONObject(i)
											.getString("currentStatus"),jsonArray.getJSONObject(i)
											.getString("vehicleType"),jsonArray.getJSONObject(i)
											.getString("angle"));

								}
								hasData =1;

								showRecords(historyList );

								// The camera starts on the first record, at zoom 13 turned 90
								// degrees and tilted 30, which is also where playback begins.
								map.moveCamera (CameraUpdateFactory.newLatLng(points.get(0)));
								CameraPosition position = new CameraPosition.Builder().target
										(points.get(0)).zoom(13).bearing(90)
										.tilt(30).build();
								map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
								hideLoading();
							}catch(JSONException e){
								Log.e("Json Exception", e.getMessage());
								// Markers added before the bad record stay on the map, while the
								// list is emptied.
								listView.setAdapter(null);
								hideLoading();
							}
						}
					}else{
						// records is the list the adapter wraps, so clearing it empties the rows
						// before the adapter is removed.
						if(records!=null)
							records.clear();
						listView.setAdapter(null);
						hideLoading ();
						showAlert ( getResources().getString(R.string.error_historynodata),"stay_same" );
						CameraPosition position = new CameraPosition.Builder()
								.target(new LatLng(25.255113,55.290204))
								.zoom(6)
								.tilt(30).build();
						map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed(){
		Intent back = new Intent ( getApplicationContext ( ), LiveView.class );
		back.putExtra ( "backstatus",selectedStatus);
		back.putExtra ( "backgroup",selectedGroup);
		back.putExtra("backvehicleid",vehicleId);
		setResult ( RESULT_OK, back );

		finish ();
		overridePendingTransition ( R.anim.slide_enter, R.anim.slide_exit );
	}

	@Override
	protected void onStop(){
		super.onStop ();
		if(loadingDialog !=null){
			if(loadingDialog.isShowing ()){
				loadingDialog.dismiss ();
			}
			loadingDialog = null;
		}
	}

	/**
	 * Builds one row per history record and, on a tap, switches to the map and marks that record.
	 * Rows are in the same order as points, statuses and dateTimes because loadHistory fills them
	 * all in one loop.
	 */
	public class HistoryAdapter extends ArrayAdapter<JSONObject> {

		private Activity activity;
		private List<JSONObject> items;
		private LayoutInflater inflater;
		private List<JSONObject> filteredItems;
		private StorageHelper helper;

		public HistoryAdapter(Activity context, int textViewResourceId,List<JSONObject> objects) {
			super ( context, textViewResourceId, objects );
			activity = context;
			items = objects;
			// Both fields refer to the same list passed in, which is the records list of the
			// activity.
			filteredItems = objects;
			inflater = LayoutInflater.from ( context );
			helper= new StorageHelper(context);
			getFilter();
		}

		private class ViewHolder {


			public TextView status,dateTime,serialNo,location,speed,driverName,makeModel;
			public RelativeLayout statusLayout;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder ();
				convertView = inflater.inflate(R.layout.row_alerts, null);

				holder.serialNo=(TextView) convertView.findViewById(R.id.tvSrNo);
				holder.speed=(TextView) convertView.findViewById(R.id.tvSpeed_list);
				holder.driverName=(TextView) convertView.findViewById(R.id.tvDrivername_list);
				holder.makeModel=(TextView) convertView.findViewById(R.id.tvVehiclemake_list);
				holder.status=(TextView) convertView.findViewById(R.id.tvStatus_list);
				holder.dateTime=(TextView) convertView.findViewById(R.id.tvDateTime_list);
				holder.location=(TextView) convertView.findViewById(R.id.tvLocation_list);

				holder.statusLayout = (RelativeLayout) convertView.findViewById ( R.id.rlStatus );
				convertView.setTag(holder);
			}
			else {
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			}

			if (items.size() > 0) {
				JSONObject j = items.get ( position );
				holder.serialNo.setText(String.valueOf((position+1)));
				try {
					//Setting row colour based on status.
					String mode = j.getString("vmode");

					// The position is stored as the view id so the tap handler below can find the
					// record; this must be set again each time because row views are reused.
					convertView.setId(position);
					holder.location.setText(j.getString("location"));
					holder.speed.setText(j.getString("speed")+" KM/H");
					holder.driverName.setText(j.getString("driverName"));
					holder.makeModel.setText(j.getString("assetMake")+" "+j.getString("assetModel")+" "+j.getString("plateNo"));
					holder.status.setText(mode);
					holder.dateTime.setText(j.getString("dateTime"));


					if(mode.equalsIgnoreCase("Parked")) {
						holder.statusLayout.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
					}
					if(mode.equalsIgnoreCase("No Signal")) {
						holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.metal_gray));
					}
					if(mode.equalsIgnoreCase("Moving")) {
						holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.call_green));
					}
					if(mode.equalsIgnoreCase("Stopped")) {
						holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.red));
					}

				}catch (JSONException e){
					Log.e("Error", e.getMessage());
				}}

			// A tap shows the map and centres it on the record at this row's position, then adds a
			// separate marker there with an outlined icon for its "vmode". This marker is not
			// added to markers, so playback ignores it and clearTrack removes it with the rest.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mapShown=true;

					Log.d("view idis","viewid is"+v.getId());
					int idOfViewSelected = v.getId();
					Animation fadeOut = AnimationUtils.loadAnimation ( activity, android.R.anim.fade_out);
					headingLayout.setVisibility(View.GONE);
					mapLayout.setVisibility(View.VISIBLE);
					historyLayout.setVisibility(View.VISIBLE);
					listView.startAnimation ( fadeOut );
					listView.setVisibility(View.GONE);

					menuIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(HistoryView.this).iconTextRes(R.string.mdi_view_list).iconColorRes(R.color.white)
							.iconSizeRes(R.dimen.icon_size).iconFont("fonts/materialdesignicons-webfont.ttf").build());

					// points, statuses and dateTimes are read with the row position, which relies
					// on their order matching the adapter's rows.
					CameraPosition position = new CameraPosition.Builder().target
							(points.get(idOfViewSelected)).zoom(13).bearing(90)
							.tilt(30).build();
					map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(points.get(idOfViewSelected));

					markerOptions.title(statuses.get(idOfViewSelected)).snippet(dateTimes.get(idOfViewSelected));

					if (items.size() > 0) {

						JSONObject j = items.get(idOfViewSelected);
						//Setting MarkerIcon based on status.
						try {
							String mode = j.getString("vmode");

							if(mode.equalsIgnoreCase("Parked")) {
								markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue));
							}
							if(mode.equalsIgnoreCase("No Signal")) {
								markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_grey));
							}
							if(mode.equalsIgnoreCase("Moving")) {
								markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green));
							}
							if(mode.equalsIgnoreCase("Stopped")) {
								markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));
							}

						}catch (JSONException e){
							Log.e("Error", e.getMessage());
						}
					}

					// Opening the info window straight away shows the record's status and time
					// without a second tap.
					Marker marker = map.addMarker(markerOptions);
					marker.showInfoWindow();

				}
			});

			return convertView;
		};

	}
	}
