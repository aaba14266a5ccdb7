/*
 * Shows commands, each a JSONObject, as list rows with alternating background colours. getView
 * takes the cached holder from a recycled row's tag, or else inflates the row layout and looks up
 * its two text views once. Only the command name text view is written here.
 */
package com.dalraro.infofleet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalraro.infofleet.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommandScreenAdapter extends ArrayAdapter<JSONObject> {

    private ArrayList<JSONObject> items;
    private LayoutInflater inflater;
    private Context context;

    public CommandScreenAdapter(Context context, int textViewResourceId,
            ArrayList<JSONObject> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        inflater = LayoutInflater.from(context);
        
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CommandScreenRowHolder holder;
        View rowView = convertView;
        if (rowView == null)
        {
            holder = new CommandScreenRowHolder();
                        
            // Inflating against parent with attachToRoot false keeps the row's layout parameters
            // from the list while leaving the list to add the row itself.
            rowView = inflater.inflate(R.layout.row_commandscreen, parent, false);
            
            holder.commandName = (TextView) rowView.findViewById(R.id.tvCommandScreenName);
            holder.commandId = (TextView) rowView.findViewById(R.id.tvCommandScreenId);
            
            
            rowView.setTag(holder);
        }
        else
        {
            holder = (CommandScreenRowHolder) rowView.getTag();
        }
        

        // Any failure, including a missing key, is logged. The name is cleared first, so a
        // recycled row does not keep another command's name.
        holder.commandName.setText("");
        try {
            holder.commandName.setText( items.get(position).getString("commandName"));

        }catch(Exception e){
        	e.printStackTrace();
        }
        Log.d("position " , "position  " + position);
        // Set on every bind, so a recycled row takes the colour of its new position. Position 3 is
        // odd and gets the light gray; position 4 is even and gets white.
        rowView.setBackgroundColor((position % 2 == 1) ? Color.parseColor("#F4F5F6") : Color.WHITE);
        return rowView;

    }
    
private class CommandScreenRowHolder
{
   
    public TextView commandName;
    public TextView commandId;
}

	

    
}
