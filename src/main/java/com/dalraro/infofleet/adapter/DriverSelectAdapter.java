/*
 * Adapter for a driver picker list. Each row shows a serial number, the driver's dUniqueid and
 * name, and a check box whose state is shared through AppPrefs. getView restores the check from
 * the saved comma separated ids (getSelDrivers, else getDriverId) and records matches in
 * selectedIds. A click on the box merges both stored lists into selectedIds, adds or removes that
 * row's id, writes the list back with setDriverId and the count with setVehicleDriverCount, then
 * rebinds. onCheckedChanged keeps a per-position check map, so recycled row views show their own
 * row's state.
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

public class DriverSelectAdapter extends ArrayAdapter<JSONObject>  implements  CompoundButton.OnCheckedChangeListener{
    private ArrayList<Boolean> checkStates;
	private Context context;
	private LayoutInflater inflater;

	private List<JSONObject> items;
	/**
	 * Maps row position to checked state. It is filled by onCheckedChanged, including through the
	 * setChecked calls in getView, and read whenever a row is bound.
	 */
	private SparseBooleanArray checkedStates;
	int selectedPosition;
	private boolean selectAll = false;
	private String savedSelection = "";
	private ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	private String selectedIdsCsv = "";
	private Integer driverCount = 0;
	private AppPrefs prefs;
	private Integer selectionMode = 0;

	public DriverSelectAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.items = objects;
		this.selectionMode = 0;
		inflater = (LayoutInflater.from(context));

		prefs = new AppPrefs(context);
		checkStates = new ArrayList<Boolean>(); 
		// The count starts from AppPrefs and changes only when a box is clicked, becoming the size
		// of selectedIds.
		driverCount = prefs.getVehicleDriverCount();

		checkedStates = new SparseBooleanArray(objects.size());
		Log.d("vehCount ", "vehCount " + driverCount);
		for (int i = 0; i < objects.size(); i++) {
			checkStates.add(i, false);
		}
	}

        @Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SelectRowHolder holder = null;

		if (convertView == null) {

			holder = new SelectRowHolder();
			convertView = inflater.inflate(
					R.layout.row_select_vehicle_command, null);

			holder.srNo = (TextView) convertView.findViewById(R.id.tvSrNo);
			holder.vehicleId = (TextView) convertView.findViewById(R.id.tvVehid);
			holder.vehicleDetails = (TextView) convertView
					.findViewById(R.id.tvVehdetails);
			holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.checkBox1);
			convertView.setTag(holder);
		}

		else{
			holder = (SelectRowHolder) convertView.getTag();
		}

		// The tag is set before setChecked, so a listener left from an earlier binding that fires
		// here records the state under this row's position.
		holder.checkBox.setTag(Integer.valueOf(position));
        holder.checkBox.setChecked(checkedStates.get(position, false));
        holder.checkBox.setOnCheckedChangeListener(this);		
		holder.srNo.setText(String.valueOf(position + 1));

		Integer driverId = 0;
                
		try {
			holder.vehicleId.setText(items.get(position).getString("dUniqueid"));
			holder.vehicleDetails.setText(items.get(position).getString("name"));
			// On a JSONException driverId stays 0, so such a row never matches a saved id below.
			driverId = items.get(position).getInt("id");

		} catch (JSONException e) {
			e.printStackTrace();
		}

                final SelectRowHolder rowHolder = holder;

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		String savedIds = "";

		// Restore the check state from the saved comma separated id list, or else from the ids
		// stored for the picker, which include this adapter's savedSelection
		try {
			savedIds = prefs.getSelDrivers();
			if (savedIds.isEmpty()) {
				savedIds = prefs.getDriverId();
			}

			if (savedIds != "") {
				String[] selectedparts = savedIds.split(",");
				ArrayList<Integer> matchedIds = new ArrayList<Integer>();

				for (String str : selectedparts) {
					// Example: with saved "3,5" and driverId 5, part 3 unchecks and part 5 checks.
					// With driverId 3, part 5 leaves the box checked because 3 is already in
					// matchedIds. A part that is not a number throws, and the catch below ends the
					// restore for this row.
					if ((driverId != 0) && (driverId == Integer.parseInt(str))) {
						holder.checkBox.setChecked(true);
						matchedIds.add(driverId);
						if (!selectedIds.contains(driverId)) {
							selectedIds.add(driverId);
							selectedIdsCsv += (selectedIdsCsv != "") ? "," + driverId.toString() : driverId.toString();
						}
					} else {
						if (!matchedIds.contains(driverId)) {
							holder.checkBox.setChecked(false);
						}
					}
				}
			}
                        
                        

		} catch (Exception e) {

		}

		holder.checkBox.setTag(position);

		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saved ids, and those stored by an earlier list of this picker, of rows not bound
				// here are kept first, so the list written below does not drop them.
				for (String s : (prefs.getSelDrivers() + "," + prefs.getDriverId()).split(","))
					if (!s.isEmpty() && !selectedIds.contains(Integer.valueOf(s))) selectedIds.add(Integer.valueOf(s));
				// Once this is cleared, getView reads the ids from getDriverId, which this click
				// rewrites below.
				prefs.setSelDrivers("");
		
                selectedPosition = (Integer) v.getTag();
              
				try {
                    // CompoundButton toggles before it calls the click listener, so isChecked here
                    // is the state just chosen.
                    if (rowHolder.checkBox.isChecked()) {
                        String id = items.get(selectedPosition).getString("id");
                        if (!selectedIds.contains(Integer.valueOf(id))) selectedIds.add(Integer.parseInt(id));
                        driverCount = selectedIds.size();
                        
                    } else if (!rowHolder.checkBox.isChecked()) {
                        String id = items.get(selectedPosition).getString("id");
                        try {
                            // Leaving the loop right after remove keeps the iterator from failing
                            // on the changed list.
                            for (Integer item : selectedIds) {
                                if (Integer.parseInt(id) == item) {
                                    selectedIds.remove(item);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                      driverCount = selectedIds.size();
                    }
				savedSelection = "";
				// The list is rebuilt in selection order, e.g. ids 4 then 7 give "4,7".
				for (Integer item : selectedIds) {
					savedSelection += (savedSelection != "") ? ","+item.toString(): item.toString();
				}
				
				prefs.setDriverId(savedSelection);
				prefs.setVehicleDriverCount(driverCount);
				Log.d("json","count is"+String.valueOf(driverCount)+ " " +savedSelection);
 			} catch (JSONException e) {
					e.printStackTrace();
				}
			
				// Rebinds the shown rows so their check boxes follow the ids just stored.
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	private class SelectRowHolder {

		CheckBox checkBox;
		
		public TextView srNo;
		public TextView vehicleId;
		public TextView vehicleDetails;
	}

        @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the row position set in getView.
		checkedStates.put((Integer) buttonView.getTag(), isChecked);                    
	}
}
