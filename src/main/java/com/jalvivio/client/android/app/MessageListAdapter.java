/*
 * List adapter that shows messages as rows with a date, text and checkbox. It also keeps a
 * parallel list of checked states that callers read through getMessageCheckedList. setData must
 * run before rows are drawn. Each row's checkbox stores its position as its tag, and one shared
 * listener writes changes back to the state list.
 */
package com.jalvivio.client.android.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvivio.client.android.api.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

	Context ctx;
	LayoutInflater lInflater;
	List<Message> list;
	/**
	 * Kept at the same length and order as list, with each entry starting false.
	 */
	List<Boolean> messageChecked;
	
	CompoundButton.OnCheckedChangeListener checkBoxChangeListner = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Integer position = (Integer)buttonView.getTag();
			messageChecked.set(position, isChecked);
			
		}
	};
	
	
	
	public MessageListAdapter(Context context) {
		this.ctx = context;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	public void setData(List<Message> objects) {
		// Null or empty input leaves the previous data and checked states in place.
		if (objects == null || objects.size() == 0 ) return;
	    list = objects;
	    messageChecked = new ArrayList<Boolean>();
	    for (int i=0 ; i<list.size() ; i++) messageChecked.add(false);
	}
	
	public List<Boolean> getMessageCheckedList(){
		return messageChecked;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
		
	}

	@Override
	public long getItemId(int position) {
		return list == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = lInflater.inflate(R.layout.message_view, parent, false);
		}
		
		Message message = (Message) getItem(position);
		Boolean msgChecked = messageChecked.get(position);
		
		((TextView) view.findViewById(R.id.message_date)).setText(message.getDate().toString());
		((TextView) view.findViewById(R.id.message_string)).setText(message.getMessage());
		
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.messagescheckbox);
		checkBox.setOnCheckedChangeListener(checkBoxChangeListner);
		// The tag is set before setChecked, because setChecked fires the shared listener. For
		// example, a recycled row from position 2 reused at position 7 then writes index 7's own
		// state back to index 7 and leaves index 2 unchanged.
		checkBox.setTag(position);
		checkBox.setChecked(msgChecked);
		
		return view;
	}

}
