/*
 * Binds a list of CallBean records to rows of the call_view layout, writing each call's date,
 * number and destination name into three text views.
 */
package com.dralario.brand;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralario.bean.CallBean;

import java.util.ArrayList;

import org.quatatec.ui.R;

public class CallAdapter extends ArrayAdapter<CallBean>
{
	Context context;
    private ArrayList<CallBean> items;

    public CallAdapter(Context context, int textViewResourceId, ArrayList<CallBean> items)
    {
    	super(context, textViewResourceId, items);
    	// getView reads rows from this same list object by position, not through the base
    	// adapter's getItem.
    	this.items = items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // A recycled row is reused as is; only when none is given is a new one inflated, without a
        // parent.
        if (v == null) {
        	LayoutInflater li = LayoutInflater.from(getContext());
        	v = li.inflate(R.layout.call_view, null);
        }
        
        CallBean o = items.get(position);
        if (o != null) {
        	TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
        	TextView txtName = (TextView) v.findViewById(R.id.txtName);
        	TextView txtNumberType = (TextView) v.findViewById(R.id.txtNumberType);

        	// Each text view is set only if the layout has it, so a layout lacking one still binds
        	// the others.
        	if (txtDate != null) {
        		txtDate.setText(o.getDate());
        	}
        	if (txtName != null) {
	        	// The view named txtName shows the call's number.
	        	txtName.setText(o.getNumber());
        	}
        	if (txtNumberType != null) {
        		txtNumberType.setText(o.getDestinationName());
        	}
        }

        return v;
    }
}
