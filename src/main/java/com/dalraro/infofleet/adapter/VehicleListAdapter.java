/*
 * Renders each JSONObject in the list as a vehicle row showing a serial number, unique id, a "make
 * model plate" line, fleet group and odometer. getView follows the view-holder pattern: it
 * inflates and caches the child views once per new row in a VehicleRowHolder kept as the view's
 * tag, then binds the item at that position.
 */
package com.dalraro.infofleet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalraro.infofleet.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListAdapter extends ArrayAdapter<JSONObject>{

    private Context context;
    private LayoutInflater inflater;
     
    private List<JSONObject> items;
   
    public VehicleListAdapter(Context context, int textViewResourceId,List<JSONObject> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        inflater = (LayoutInflater.from(context));
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        // A new row is inflated and its children cached; a reused row takes its holder from the
        // tag.
        VehicleRowHolder holder = null;
        if (convertView == null) { 
        	
        holder = new VehicleRowHolder();
        convertView = inflater.inflate(R.layout.row_searchby_vehicle, null);
        holder.srNo = (TextView)convertView.findViewById(R.id.tvSrNo);
        holder.vehicleId = (TextView)convertView.findViewById(R.id.tvVehid);
        holder.vehicleDetails = (TextView)convertView.findViewById(R.id.tvVehdetails);
        holder.fleetName = (TextView)convertView.findViewById(R.id.tvFleetname);
        holder.odometer = (TextView)convertView.findViewById(R.id.tvodometer);
        
        convertView.setTag(holder);
        }
        
        else 
        holder = (VehicleRowHolder) convertView.getTag();
        
        // Displayed numbering starts at 1 for position 0.
        holder.srNo.setText(String.valueOf(position+1));
       // A missing key throws JSONException and ends binding at that field; the rows after it are
       // unaffected.
       try{ 
        holder.vehicleId.setText(items.get(position).getString("uniqueId"));
        // The three values are joined by single spaces. For example, make "Ford", model "Transit"
        // and plate "AB12" show as "Ford Transit AB12".
        holder.vehicleDetails.setText(items.get(position).getString("make")+" "+items.get(position).getString("model")+" "+items.get(position).getString("plateNo"));
        holder.fleetName.setText(items.get(position).getString("fleetGroup"));
        // The raw odometer string gets a " KM" suffix, so "15230" shows as "15230 KM".
        holder.odometer.setText(items.get(position).getString("odometer")+" KM");
       }catch (JSONException e) {
           e.printStackTrace();
     }
        return convertView;
    }

    /**
     * Holds the five text views of one vehicle row, reused across binds.
     */
    private class VehicleRowHolder {
    	    public TextView srNo;
    	    public TextView vehicleId;
    	    public TextView vehicleDetails;
    	    public TextView fleetName;
            public TextView odometer;
    
       }
}
