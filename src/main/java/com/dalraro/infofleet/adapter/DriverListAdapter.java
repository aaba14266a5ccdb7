/*
 * Renders each JSONObject in the list as a driver row with a serial number, id, name, department
 * and phone number, plus a tap area that places a phone call. getView inflates the row layout only
 * when no view is handed in for reuse, and caches the child views in a DriverRowHolder stored as
 * the view's tag. It then fills the row from the item at that position. The constructor's list is
 * kept for reading and is also the list given to the ArrayAdapter base class.
 */
package com.dalraro.infofleet.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraro.infofleet.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverListAdapter extends ArrayAdapter<JSONObject>{

    private Context context;
    private LayoutInflater inflater;
   
    /**
     * Read by position in getView, so it must be the same list the base adapter counts, or
     * get(position) can go out of range.
     */
    private List<JSONObject> items;
   
    public DriverListAdapter(Context context, int textViewResourceId,List<JSONObject> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        inflater = (LayoutInflater.from(context));
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        // A null convertView means a fresh row: inflate it and look up its children once.
        // Otherwise the holder saved in the tag is reused, which skips the findViewById calls.
        DriverRowHolder holder = null;
        if (convertView == null) { 
        	
        holder = new DriverRowHolder();
        convertView = inflater.inflate(R.layout.row_searchby_driver, null);
        holder.srNo = (TextView)convertView.findViewById(R.id.tvSrNo);
        holder.phoneNo = (TextView)convertView.findViewById(R.id.tvPhoneNo);
        holder.callIcon = (ImageView)convertView.findViewById(R.id.ivCall);
        holder.callLayout = (LinearLayout) convertView.findViewById (R.id.llCall);
        
        holder.srNo = (TextView)convertView.findViewById(R.id.tvSrNo);
        holder.driverId = (TextView)convertView.findViewById(R.id.tvdriverid);
		holder.driverName = (TextView)convertView.findViewById(R.id.tvdrivername);
		holder.department = (TextView)convertView.findViewById(R.id.tvdepartment);
		
        convertView.setTag(holder);
        }
        
        else 
        holder = (DriverRowHolder) convertView.getTag();
        
        // The serial number is one-based: position 0 shows "1", position 9 shows "10".
        holder.srNo.setText(String.valueOf(position+1));
        // A recycled row is blanked first, so a driver lacking a key shows none of another's.
        holder.driverId.setText("");
        holder.driverName.setText("");
        holder.department.setText("");
        holder.phoneNo.setText("");
       // getString throws JSONException on the first missing key, and the remaining setText calls
       // are skipped. If "name" is absent, the id is shown but name, department and phone stay
       // blank from the reset above.
       try{ 
        holder.driverId.setText(items.get(position).getString("dUniqueid"));
        holder.driverName.setText(items.get(position).getString("name"));
        holder.department.setText(items.get(position).getString("depart"));
        holder.phoneNo.setText(items.get(position).getString("mobileno"));
       }catch (JSONException e) {
           e.printStackTrace();
       }
        
        holder.phoneNo.setSelected(true);
        
        // The phone icon is drawn from a glyph in a bundled icon font, and it is rebuilt on every
        // bind.
        holder.callIcon.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(context)
		.iconTextRes(R.string.mdi_phone).iconColorRes(R.color.white).iconSizeRes(R.dimen.icon_size)
		.iconFont("fonts/materialdesignicons-webfont.ttf").build());
        
        // A final copy is needed so the anonymous click listener can capture the holder.
        final DriverRowHolder rowHolder=holder;
        
        // The listener is replaced on each bind, so a recycled row dials its current driver and
        // not the one it showed before.
        holder.callLayout.setOnClickListener(new View.OnClickListener() {
    		
			@Override
    		public void onClick(View v) {

    			// The number is read from the view at click time, so the call uses whatever the
    			// last bind wrote. That can be an empty string when "mobileno" was missing.
    			String phoneno=rowHolder.phoneNo.getText().toString().trim();
    			try {
    		        Intent callIntent = new Intent(Intent.ACTION_CALL);
    		        callIntent.setData(Uri.parse("tel:"+phoneno));
    		        // Without the CALL_PHONE grant the click simply returns; no permission is
    		        // requested here.
    		        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
    		        	return;	        	
    		        }
    		        context.startActivity(callIntent);
    		    } catch (Exception e) {
    		        Log.e("Calling a Phone Number", "Call failed", e);
    		    }
    		}
    	});
       
        return convertView;
    }
    
     /**
      * Caches one row's child views so a recycled row can be refilled without searching its layout
      * again.
      */
     private class DriverRowHolder {
	       	public TextView srNo;
	    	public TextView phoneNo;
	    	public TextView driverId;
	    	public TextView driverName;
	    	public TextView department;
	    	private ImageView callIcon;
	    	private LinearLayout callLayout;
       }
}
