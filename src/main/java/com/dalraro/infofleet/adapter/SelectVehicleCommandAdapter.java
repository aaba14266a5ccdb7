/*
 * Lists vehicles with a check box each, so one vehicle can be picked for a command, and saves that
 * pick to AppPrefs. getView fills the row, applies the first-pick state from selectedPosition, and
 * then lays the vehicle id list saved in AppPrefs over it. Ticking a box stores the vehicle's id,
 * unique id, description and supplier id and redraws the list. A click elsewhere on the row flips
 * an adapter-wide flag that adjusts the shared vehicle/driver count when isFromReportTypeScreen is
 * true.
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

public class SelectVehicleCommandAdapter extends ArrayAdapter<JSONObject> {
	private List<JSONObject> items;
	private LayoutInflater inflater;
	private Context context;
	int selectedPosition;
	public String selectedId = "";
	int selectionCount = 0;
	int selectionMode = 1;
	private boolean toggled = false;
	private AppPrefs sessionPrefs;
	private ArrayList<Boolean> checkStates;

	public SelectVehicleCommandAdapter(Context context, int textViewResourceId,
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

		VehicleCommandRowHolder holder;
		// Stays -1 if a JSONException is thrown before the record's id is read.
		Integer currentVehicleId = -1;

		if (convertView == null) {
			holder = new VehicleCommandRowHolder();
			convertView = inflater.inflate(
					R.layout.row_select_vehicle_command, null);

			holder.serialNo = (TextView) convertView.findViewById(R.id.tvSrNo); // set
																				// the
																				// sr
																				// no
			holder.vehicleId = (TextView) convertView.findViewById(R.id.tvVehid);
			holder.vehicleDetails = (TextView) convertView
					.findViewById(R.id.tvVehdetails);
			holder.odometer = (TextView) convertView.findViewById(R.id.tvodometer);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);

			convertView.setTag(holder);
		} else {
			holder = (VehicleCommandRowHolder) convertView.getTag();
		}

		holder.serialNo.setText(String.valueOf(position + 1)); // set the serial
																// no

		try {
			holder.vehicleId.setText(items.get(position).getString("uniqueId"));
			// The three values are joined with single spaces: make "M", model "X" and plate "P1"
			// show as "M X P1".
			holder.vehicleDetails.setText( items.get(position).getString("make")+" "+
					  items.get(position).getString("model")+" "+
							items.get(position).getString("plateNo"));

			currentVehicleId  = items.get(position).getInt("id");

			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		convertView.setOnClickListener(new View.OnClickListener()

		{

			@Override
			public void onClick(View v) {

				// One flag serves every row, so clicks on two different rows cancel each other's
				// change to the count.
				if (!toggled) {
					toggled = true;
					if (sessionPrefs.isFromReportTypeScreen()){
						int vehdrvcount = sessionPrefs
								.getVehicleDriverCount();
						sessionPrefs.setVehicleDriverCount(vehdrvcount + 1);
					}
				} else {
					toggled = false;
					if (sessionPrefs.isFromReportTypeScreen()){
						int vehdrvcount = sessionPrefs
								.getVehicleDriverCount();
						sessionPrefs.setVehicleDriverCount(vehdrvcount - 1);
					}
				}

			}
		});

		// Takes effect only after the first tick; the row at selectedPosition is checked and every
		// other row is cleared.
		if (selectionCount > 0) {

			holder.checkBox.setChecked(position == selectedPosition);
			holder.checkBox.setTag(position);
			Log.d("selected position is", "position is" + position);

		}

		// This block runs after the selectedPosition block, so any saved list that parses has the
		// last word on the box state.
		try {
			// Comma-separated saved ids. Once a row matches, matchedIds stops later entries from
			// unchecking it. Example: "2,9" on the row with id 9 ends checked. Id 0 never matches.
			String savedIds  = sessionPrefs.getCommandVehicle();
			ArrayList<Integer>matchedIds = new ArrayList<>();
			if(savedIds != "") {
				String[] arrayIds = savedIds.split(",");

				for (String s : arrayIds) {
					if(currentVehicleId != 0 && currentVehicleId == Integer.parseInt(s)) {
						holder.checkBox.setChecked(true);
						matchedIds.add(currentVehicleId);
					}
					else if(!matchedIds.contains(currentVehicleId)) {
						holder.checkBox.setChecked(false);
					}
				}
			}
		}catch (Exception ex) {
		}

		final VehicleCommandRowHolder rowHolder = holder;

		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// On the first tick the tag has not been set by getView, so it is set here before
				// the cast below reads it.
				if (selectionCount == 0) {
					rowHolder.checkBox.setChecked(position == selectedPosition);
					rowHolder.checkBox.setTag(position);
					Log.d("selected position is", "position is" + position
							+ " " + selectedPosition);
				}

				// v is the check box, whose tag holds this row's position.
				selectedPosition = (Integer) v.getTag();

				selectionCount++;

				try {
					selectedId = items.get(selectedPosition).getString("id");
					sessionPrefs.setCommandVehicle(selectedId);
					sessionPrefs.setCommandVehicleUniqueId(items.get(selectedPosition).getString("uniqueId"));
					// position and selectedPosition name the same row here, because this box's tag
					// is always set to its own position.
					sessionPrefs.setCommandVehicleDetail(items.get(position).getString("make")+" "+
							  items.get(position).getString("model")+" "+
								items.get(position).getString("plateNo"));
					// A record without supplierId throws here, after the id, unique id and
					// description have already been stored.
					sessionPrefs.setSupplierId(items.get(selectedPosition).getString("supplierId"));
					

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Redrawing rebinds every visible row, so the earlier pick's box clears.
				SelectVehicleCommandAdapter.this.notifyDataSetChanged();
			}

		});

		return convertView;

	}

	private class VehicleCommandRowHolder {
		public TextView serialNo;
		public TextView vehicleId;
		public TextView vehicleDetails;
		public TextView odometer;
		CheckBox checkBox;
	}

}
