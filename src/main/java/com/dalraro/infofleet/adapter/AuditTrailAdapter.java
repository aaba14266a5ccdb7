/*
 * Binds audit-trail records, each a JSONObject, to list rows, one row per entry of the list given
 * to the constructor. getView inflates the row layout only when no recycled view is passed, caches
 * its text views in a holder stored as the view's tag, and on later calls takes that holder back.
 * It then writes a 1-based serial number and five text fields from the record at that position. A
 * missing key throws JSONException, which is printed; fields after that key keep whatever the
 * recycled view last showed.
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditTrailAdapter extends ArrayAdapter<JSONObject> {
	int selectedPosition;
	int selectionCount = 0;
	
    private List<JSONObject> items;
    private LayoutInflater inflater;
    private Context context;

    

    public AuditTrailAdapter(Context context, int textViewResourceId,
            List<JSONObject> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // The same list object is handed to the ArrayAdapter base, so getView reads records by the
        // same index the base uses for its count.
        this.items = objects;
        inflater = LayoutInflater.from(context);
        
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        AuditRowHolder holder;
        if (convertView == null)
        {
            holder = new AuditRowHolder();
            // Inflated with a null root, so the row root's own layout parameters are not applied
            // through the list.
            convertView = inflater.inflate(R.layout.row_audit_trail, null);
            
            holder.serialNo = (TextView) convertView.findViewById(R.id.tvSrNo); // set the sr no
            holder.vehicleId = (TextView) convertView.findViewById(R.id.tvVehid);
            holder.userName = (TextView) convertView.findViewById(R.id.tvUsername);
            holder.dateTime = (TextView) convertView.findViewById(R.id.tvDatetime);
            holder.action = (TextView) convertView.findViewById(R.id.tvAction);
            holder.vehicleDetails = (TextView) convertView.findViewById(R.id.tvVehdetails);
            
            // Keeping the holder as the tag lets a recycled row skip the findViewById lookups on
            // every later bind.
            convertView.setTag(holder);
        }
        else
        {
            holder = (AuditRowHolder) convertView.getTag();
        }

        // Position 0 shows 1, position 9 shows 10.
        holder.serialNo.setText( String.valueOf( position+1));		// set the serial no

        try {
        	holder.vehicleId.setText( items.get(position).getString("vuniqueid"));
        	holder.action.setText( items.get(position).getString("remarks"));
			holder.vehicleDetails.setText( items.get(position).getString("assetdet"));
			holder.dateTime.setText( items.get(position).getString("datetimetxt"));
			holder.userName.setText( items.get(position).getString("username"));
			
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        
        convertView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                
            }
        });
        
        if (selectionCount > 0){
			holder.checkBox.setChecked(position == selectedPosition);
			holder.checkBox.setTag(position);
			Log.d("selected position is", "position is" + position);
		}
        return convertView;

    }
    
private class AuditRowHolder
{
    public TextView serialNo;
    public TextView vehicleId;
    public TextView userName;
    public TextView dateTime;
    public TextView action;
    public TextView vehicleDetails;
    
    CheckBox checkBox;
}

	

    
}
