/*
 * Renders a list of SMSBean messages as chat-style rows, each showing the creation time and the
 * text. Inbound messages get a wide left margin and right gravity; outbound ones get a wide right
 * margin and left gravity. The list is held by reference, so add and remove change the caller's
 * list, and the caller must call notifyDataSetChanged afterwards.
 */
package com.dralario.brand;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.db.SMSBean;

import java.util.List;

import org.quatatec.ui.R;

public class SMSThreadedItemAdapter extends BaseAdapter {
	protected LayoutInflater _inflater;
	/**
	 * The same list object the creator passed in, not a copy.
	 */
	protected List<com.dralario.db.SMSBean> _messages;
	
	public SMSThreadedItemAdapter(Context cm, List<com.dralario.db.SMSBean> messages) {
		_inflater = (LayoutInflater) cm.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_messages = messages;
	}
	
	@Override
	public int getCount() {
		return _messages.size();
	}

	@Override
	public Object getItem(int position) {
		return _messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids start at 1, so position 0 has id 1.
		return position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; every text, gravity and layout parameter is set below on each
		// call, so no value from a previously shown message carries over.
		if (convertView == null) 
	        convertView = _inflater.inflate(R.layout.sms_thread_list_item, null);
			
		TextView idText = (TextView)convertView.findViewById(R.id.id);
		TextView itemText = (TextView)convertView.findViewById(R.id.item);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		SMSBean localbean = (SMSBean) getItem(position);
		idText.setText(localbean.created());
		itemText.setText(localbean.message());
		
		if (localbean.inboundFlag()) {
			// setMargins takes pixels; the 90-pixel left margin pushes an inbound message toward
			// the right edge.
			llp.setMargins(90, 5, 5, 5);
			itemText.setGravity(Gravity.RIGHT);
		} else {
			llp.setMargins(5, 5, 90, 5);
			itemText.setGravity(Gravity.LEFT);
		}
		itemText.setLayoutParams(llp);
		
		return convertView;
	}

	public void remove(SMSBean localbean) {
		// List.remove uses equals, which SMSBean does not override, so only this exact object
		// instance is removed.
		_messages.remove(localbean);
		
	}

	public void add(SMSBean smsbean) {
		_messages.add(smsbean);
		
	}

}
