/*
 * Lists drivers with a check box each, so one driver can be picked for a command, and writes the
 * pick into AppPrefs. Each bind fills the row from its JSON record and then sets the box from the
 * driver id list saved in AppPrefs. After the first pick in this adapter, the bind sets the box
 * from selectedPosition instead. Ticking a box stores that driver's id, unique id and name and
 * redraws the list. A click elsewhere on the row flips an adapter-wide flag and, when
 * isFromReportTypeScreen is true, moves the shared vehicle/driver count up or down by one.
 */
package com.dalraro.infofleet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalraro.infofleet.R;
import com.dalraro.infofleet.storage.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDriverCommandAdapter extends ArrayAdapter<JSONObject> {
	int selectedPosition;
	int selectionCount = 0;
	private List<JSONObject> items;
	private LayoutInflater inflater;
	private Context context;
	private boolean toggled = false;
	private AppPrefs sessionPrefs;
	private ArrayList<Boolean> checkStates;
	/**
	 * Id of the last ticked driver, taken as a string from the record's id key; it starts as an
	 * empty string.
	 */
	public String driverid = "";

	public SelectDriverCommandAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		inflater = LayoutInflater.from(context);
		sessionPrefs = new AppPrefs(context);
		checkStates = new ArrayList<Boolean>();

		for (int i = 0; i < objects.size(); i++) {
			checkStates.add(i, false);
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		DriverRowHolder holder;
		// Stays -1 if a JSONException is thrown before the record's id is read.
		Integer currentDriverId = -1;

		if (convertView == null) {
			holder = new DriverRowHolder();

			convertView = inflater.inflate(R.layout.row_select_driver_command,
					null);

			holder.serialNo = (TextView) convertView.findViewById(R.id.tvSrNo); // set
																				// the
																				// sr
																				// no
			holder.driverIdView = (TextView) convertView
					.findViewById(R.id.tvDrid);
			
			holder.driverNameView = (TextView) convertView
					.findViewById(R.id.tvDriverName);
			
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);
			
			
			
			convertView.setTag(holder);
		} else {
			holder = (DriverRowHolder) convertView.getTag();
		}

		holder.serialNo.setText(String.valueOf(position + 1));

		try {
			holder.driverIdView.setText(items.get(position).getString(
					"dUniqueid"));
			holder.driverNameView
					.setText(items.get(position).getString("name"));

			// getInt converts the id to an int, which is needed for the numeric comparison with
			// the saved entries below.
			currentDriverId = items.get(position).getInt("id");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		convertView.setOnClickListener(new View.OnClickListener()

		{

			@Override
			public void onClick(View v) {

				// toggled is one flag for the whole adapter, not one per row. Clicking row A and
				// then row B therefore adds one to the count and then takes one away.
				if (!toggled) {
					toggled = true;
					if (sessionPrefs.isFromReportTypeScreen())
						sessionPrefs.setVehicleDriverCount(sessionPrefs
								.getVehicleDriverCount() + 1);
				} else {
					toggled = false;
					if (sessionPrefs.isFromReportTypeScreen())
						sessionPrefs.setVehicleDriverCount(sessionPrefs
								.getVehicleDriverCount() - 1);
				}

			}
		});

		boolean flag = false;
		try {

			// The saved value is a comma-separated id list, and the box is checked if any entry
			// equals this row's id. Once matched, matchedIds stops later entries from unchecking
			// it. Example: saved "4,7" on a row with id 7: "4" unchecks, then "7" checks. Id 0
			// never matches, and a non-numeric entry ends the loop silently.
			String savedIds = sessionPrefs.getCommandDriver();
			ArrayList<Integer>matchedIds = new ArrayList<>();
			if (savedIds != "") {
				String[] arrayIds = savedIds.split(",");

				for (String s : arrayIds) {

					if(currentDriverId != 0 && currentDriverId == Integer.parseInt(s)) {
						holder.checkBox.setChecked(true);
						matchedIds.add(currentDriverId);
					}
					else if(!matchedIds.contains(currentDriverId)) {
					    holder.checkBox.setChecked(false);
					}

				}

			}

		} catch (Exception ex) {

		}

		// After the first tick, this overrides the saved-id result above: only the row at
		// selectedPosition stays checked. flag is false at this point, so it adds nothing.
		if (selectionCount > 0) {
			holder.checkBox.setChecked(position == selectedPosition || flag);
			// The tag carries the row position that the box's click listener reads back.
			holder.checkBox.setTag(position);
			Log.d("selected position is", "position is" + position);
		}

		final DriverRowHolder rowHolder = holder;

		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Before any tick, getView has not set the tag, so it is set here before being
				// read below. selectedPosition still holds its default 0 at this point, and the
				// redraw at the end fixes the box state.
				if (selectionCount == 0) {
					rowHolder.checkBox.setChecked(position == selectedPosition);
					rowHolder.checkBox.setTag(position);
					Log.d("selected position is", "position is" + position
							+ " " + selectedPosition);
				}

				// v is the check box itself, so its tag is this row's position.
				selectedPosition = (Integer) v.getTag();

				selectionCount++;

				try {
					driverid = items.get(selectedPosition).getString("id");
					// A missing key throws part-way through, leaving the values stored before it
					// in place.
					sessionPrefs.setCommandDriver(driverid);
					sessionPrefs.setCommandDriverUniqueId(items.get(selectedPosition).getString("dUniqueid"));
					sessionPrefs.setCommandDriverDetail(items.get(selectedPosition).getString("name"));
					Log.d("Driver id set in pref ", "Driverid in pref  - > " + driverid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Rebinding every visible row clears the box on the previously ticked row.
				SelectDriverCommandAdapter.this.notifyDataSetChanged();
			}
		});

		return convertView;
	}

	private class DriverRowHolder {
		public TextView serialNo;
		public TextView driverIdView;
		public TextView driverNameView;
		CheckBox checkBox;
	}

}
