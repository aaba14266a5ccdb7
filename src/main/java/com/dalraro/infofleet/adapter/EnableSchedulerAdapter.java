/*
 * Lists scheduled enable commands and colours each row by whether its scheduled time has passed.
 * getView binds a cached holder, writes a 1-based serial number and four text fields from the JSON
 * record, and then compares the record's scheduled time in milliseconds with the current clock.
 * Past-due rows get green cells, pending ones gray. Any JSONException stops the bind at that step,
 * so the later fields and the colouring are skipped.
 */
package com.dalraro.infofleet.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalraro.infofleet.R;
import com.dalraro.infofleet.storage.AppPrefs;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnableSchedulerAdapter extends ArrayAdapter<JSONObject> {

	private List<JSONObject> items;
	private LayoutInflater inflater;
	private Context context;
	private AppPrefs session;

	int selectedPosition = 0;

	private boolean checked=false;

	public Integer selectedIndex=-1;

	public EnableSchedulerAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		Log.d(" 11 " , "AdapterCommandScheduleList ");
		this.context = context;
		this.items = objects;
		inflater = LayoutInflater.from(context);

		this.session = new AppPrefs(context);
		Log.d("Adapter  " , "AdapterCommandScheduleList " + objects);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		EnableSchedulerRowHolder holder;

		if (convertView == null) {
			Log.d(" 11 " , "Viewholder");
			holder = new EnableSchedulerRowHolder();
			// A null root means the row root's layout parameters are not applied through the list.
			convertView = inflater.inflate(R.layout.row_enable_scheduler_list, null);

			holder.serialNo = (TextView) convertView.findViewById(R.id.tvSrNo); // set
			// the
			// sr
			// no
			holder.vehicleId = (TextView) convertView.findViewById(R.id.tvVehDet);
			holder.driverName = (TextView) convertView.findViewById(R.id.tvDriverDet);
			holder.enableDateTime = (TextView) convertView.findViewById(R.id.tvEnableDatetime);
			holder.commandName = (TextView) convertView.findViewById(R.id.tvCommandName);

			convertView.setTag(holder);
		} else {
			holder = (EnableSchedulerRowHolder) convertView.getTag();
		}

		holder.serialNo.setText(String.valueOf(position + 1)); // set the serial
		// no

		try {
			// This log call already reads vuniqueid, so a record without it throws here, before
			// any field or colour is set. The recycled row then keeps its previous text and
			// background.
			Log.d(" Reached inflating", "  Reached inflating " + items.get(position).getString("vuniqueid"));
			holder.vehicleId.setText(items.get(position).getString("vuniqueid"));
			holder.driverName.setText(items.get(position).getString("driverName"));
			holder.enableDateTime.setText(items.get(position).getString("enableScheduledDatetime"));
			holder.commandName.setText(items.get(position).getString("enableCommandName"));
			long now = System.currentTimeMillis();

			// This is a different key from the displayed enableScheduledDatetime. It must hold a
			// decimal long, and Long.parseLong throws NumberFormatException, which the catch below
			// does not handle. It is compared with System.currentTimeMillis, so it has to be in
			// milliseconds since the epoch.
			long scheduledTime = Long.parseLong(items.get(position).getString("enable_scheduled_datetime"));

			Log.d("enabletimeinMillis " , "enabletime  " + now);
			Log.d("enabletimeinMillis " , "enabletime  " + items.get(position).getString("enableScheduledDatetime"));

			// Example: scheduled 1,000 ms and now 1,500 ms gives millisUntilDue = -500.
			long millisUntilDue = scheduledTime - now;
			Log.d("enabletimeinMillis " , "enabletime     " + millisUntilDue);

			// Only a negative difference counts as due. A difference of zero, meaning the time is
			// exactly now, and any positive difference stay gray.
			if (millisUntilDue < 0){
				// Getting a color resource as a drawable yields a plain colour fill for the cell
				// background.
				holder.serialNo.setBackground(ContextCompat.getDrawable(context, R.color.dim_green));
				holder.commandName.setBackground(ContextCompat.getDrawable(context, R.color.dim_green));
				holder.vehicleId.setBackground(ContextCompat.getDrawable(context, R.color.dim_green));
				holder.driverName.setBackground(ContextCompat.getDrawable(context, R.color.dim_green));
				holder.enableDateTime.setBackground(ContextCompat.getDrawable(context, R.color.dim_green));
			}
			else {
				// Both branches set all five cells, so a recycled row never keeps the other
				// branch's colour.
				holder.serialNo.setBackground(ContextCompat.getDrawable(context, R.color.light_gray));
				holder.commandName.setBackground(ContextCompat.getDrawable(context, R.color.light_gray));
				holder.vehicleId.setBackground(ContextCompat.getDrawable(context, R.color.light_gray));
				holder.driverName.setBackground(ContextCompat.getDrawable(context, R.color.light_gray));
				holder.enableDateTime.setBackground(ContextCompat.getDrawable(context, R.color.light_gray));

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;

	}

	private class EnableSchedulerRowHolder {
		public TextView serialNo;
		public TextView vehicleId;
		public TextView driverName;
		public TextView enableDateTime;
		public TextView commandName;
	}
}
