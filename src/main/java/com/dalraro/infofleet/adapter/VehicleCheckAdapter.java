/*
 * Lists vehicles with check boxes so several can be chosen, and keeps the chosen ids as a
 * comma-separated list in AppPrefs. Each row's box state is kept in a SparseBooleanArray keyed by
 * position and updated through onCheckedChanged. getView then lays the saved ids over that state
 * and adds any it matches to selectedIds. A box click merges the stored lists into selectedIds,
 * adds or removes the row's id, and writes the joined list and its size to AppPrefs. It also
 * clears the getSelVehicles value and redraws the list. The first constructor reads the vehicle
 * count from AppPrefs; the second only sets mode.
 */
package com.dalraro.infofleet.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalraro.infofleet.R;
import com.dalraro.infofleet.storage.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleCheckAdapter extends ArrayAdapter<JSONObject> implements
		CompoundButton.OnCheckedChangeListener {
	private List<JSONObject> items;
	private LayoutInflater inflater;
	private Context context;
	int selectedPosition;

	private boolean toggled = false;
	private ArrayList<Boolean> checkStates;
	private SparseBooleanArray checkedStates;
	private String joinedIds = "";
	/**
	 * Chosen vehicle ids in the order they were added. Each add is guarded by contains, so an id
	 * appears at most once. The list is the source for joinedIds.
	 */
	private ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	private String knownIds = "";
	private AppPrefs sessionPrefs;
	private Integer vehicleCount = 0;
	private Integer mode = 0;

	public VehicleCheckAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		mode = 0;
		inflater = LayoutInflater.from(context);
		sessionPrefs = new AppPrefs(context);
		checkStates = new ArrayList<Boolean>();
		vehicleCount = sessionPrefs.getVehicleDriverCount();
		// The record count is only an initial capacity; positions with no entry read as false.
		checkedStates = new SparseBooleanArray(objects.size());
		Log.d("vehCount ", "vehCount " + vehicleCount);
		for (int i = 0; i < objects.size(); i++) {
			checkStates.add(i, false);
		}

	}

	public VehicleCheckAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects, Integer mode) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		// In either mode getView falls back to the ids stored for the picker, which include this
		// adapter's joined ids, when the saved selection is empty.
		this.mode = 1;
		checkedStates = new SparseBooleanArray(objects.size());
		inflater = LayoutInflater.from(context);
		sessionPrefs = new AppPrefs(context);
		checkStates = new ArrayList<Boolean>();

		for (int i = 0; i < objects.size(); i++) {
			checkStates.add(i, false);
		}

	}

	@Override
	public int getCount() {
		// Reads the same list the constructor was given, so the row count follows it directly.
		return items.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		VehicleCheckRowHolder holder;
		Integer currentVehicleId = 0;

		if (convertView == null) {
			holder = new VehicleCheckRowHolder();
			convertView = inflater.inflate(
					R.layout.row_select_vehicle_command, null);

			holder.serialNo = (TextView) convertView.findViewById(R.id.tvSrNo); // set
																				// the
																				// sr
																				// no
			holder.vehicleId = (TextView) convertView
					.findViewById(R.id.tvVehid);
			holder.vehicleDetails = (TextView) convertView
					.findViewById(R.id.tvVehdetails);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);

			convertView.setTag(holder);
		} else {
			holder = (VehicleCheckRowHolder) convertView.getTag();
		}

		// The tag is set before setChecked so that onCheckedChanged, still attached to a recycled
		// view from an earlier bind, records the change under this row's position and not the old
		// one.
		holder.checkBox.setTag(position);

		holder.checkBox.setChecked(checkedStates.get(position, false));

		holder.checkBox.setOnCheckedChangeListener(this);

		holder.serialNo.setText(String.valueOf(position + 1)); // set the serial
																// no

		try {
			holder.vehicleId.setText(items.get(position).getString("uniqueId"));
			holder.vehicleDetails.setText( items.get(position).getString("make")+" "+
					  items.get(position).getString("model")+" "+
							items.get(position).getString("plateNo"));
			currentVehicleId  = items.get(position).getInt("id");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		try {

			String savedIds = sessionPrefs.getSelVehicles();
			// When the saved list is empty, the ids this adapter writes on every box click are
			// used instead.
			if (savedIds.isEmpty()) {
				if (savedIds == "")
					savedIds = sessionPrefs.getSelVehicleIds();
			}
			if (savedIds != "") {
				String[] arrayIds = savedIds.split(",");
				ArrayList<Integer>matchedIds = new ArrayList<>();
				for (String s : arrayIds) {

					// Each setChecked here also fires onCheckedChanged, so checkedStates follows
					// the saved list. Example: saved "3,8" on the row with id 8. "3" clears the
					// box, then "8" checks it and adds 8 to selectedIds and knownIds once.
					if(currentVehicleId != 0 && currentVehicleId == Integer.parseInt(s)) {
						holder.checkBox.setChecked(true);
						matchedIds.add(currentVehicleId);
						if (!selectedIds.contains(currentVehicleId)) {
							selectedIds.add(currentVehicleId);
							if (knownIds != "")
								knownIds += "," + currentVehicleId.toString();
							else
								knownIds = currentVehicleId.toString();
						}
					}
					else if(!matchedIds.contains(currentVehicleId)) {
					    holder.checkBox.setChecked(false);
					}

				}

			}

		} catch (Exception ex) {

		}

		holder.checkBox.setTag(position);
		final VehicleCheckRowHolder rowHolder = holder;
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saved ids, and those stored by an earlier list of this picker, of rows not bound
				// here are kept first, so the list written below does not drop them.
				for (String s : (sessionPrefs.getSelVehicles() + "," + sessionPrefs.getSelVehicleIds()).split(","))
					if (!s.isEmpty() && !selectedIds.contains(Integer.valueOf(s))) selectedIds.add(Integer.valueOf(s));
				// Cleared after its ids are merged, so later binds fall back to the
				// getSelVehicleIds list that this click rewrites.
				sessionPrefs.setSelVehicles("");
				selectedPosition = (Integer) v.getTag();

				try {

					// The box toggles before its click listener runs, so isChecked is already the
					// new state.
					if (rowHolder.checkBox.isChecked()) {
						String id = items.get(selectedPosition).getString("id");
						Integer checkedId = Integer.parseInt(id);
						if (!selectedIds.contains(checkedId)) selectedIds.add(checkedId);
						// The count is that of the ids kept, whatever it started from.
						vehicleCount = selectedIds.size();
					} else if (!rowHolder.checkBox.isChecked()) {
						String id = items.get(selectedPosition).getString("id");
						try {
							// i is an Integer, so remove(i) removes by value, not by index. The
							// break leaves the loop right after the removal, before the iterator
							// meets the changed list.
							for (Integer i : selectedIds) {
								if (Integer.parseInt(id) == i) {
									selectedIds.remove(i);
									break;
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
							vehicleCount = selectedIds.size();
					}
					// rebuild the comma-separated list of selected ids
					joinedIds = "";
					// Example: selectedIds [5, 2, 9] becomes "5,2,9".
					for (Integer s : selectedIds) {
						if (joinedIds != "")
							joinedIds += "," + s.toString();
						else
							joinedIds = s.toString();
					}

					sessionPrefs.setSelVehicleIds(joinedIds);
					// The count saved is the size of selectedIds, so it always matches the number
					// of ids in the joined list.
					sessionPrefs.setVehCount(vehicleCount);
					Log.d("json", "count is" + String.valueOf(vehicleCount));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Rebinding makes every visible row reread the updated saved ids.
				VehicleCheckAdapter.this.notifyDataSetChanged();
			}
		});

		return convertView;

	}

	private class VehicleCheckRowHolder {
		public TextView serialNo;
		public TextView vehicleId;
		public TextView vehicleDetails;
	
		CheckBox checkBox;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fired by user taps and by the setChecked calls in getView alike, so the box's tag must
		// already hold the row position when this runs.
		checkedStates.put((Integer) buttonView.getTag(), isChecked);

	}

}
