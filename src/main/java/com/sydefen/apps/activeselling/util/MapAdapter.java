/*
 * Shows a LinkedHashMap in a list, one row per entry in insertion order. Each row shows the
 * value's text and carries the key as its tag. Keys are copied into an array once in the
 * constructor, and positions index that array. The map must not change afterwards, because
 * getCount reads the live map size.
 */
package com.sydefen.apps.activeselling.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class MapAdapter extends BaseAdapter {
	
	private LinkedHashMap<String, String> map;
	private String[] keys;
	private Context context;
	public MapAdapter(LinkedHashMap<String, String> map, Context context){
		this.map = map;
		// Snapshot of the keys in iteration order; for map {"a"="x","b"="y"}, position 1 resolves
		// to key "b" and value "y".
		keys = map.keySet().toArray(new String[map.size()]);
		this.context = context;
	}

	@Override
	public int getCount() {
		return map.size();
	}

	@Override
	public Object getItem(int position) {
		return map.get(keys[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String key = keys[position];
		
		String value =	getItem(position).toString();
				
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			// A recycled row is reused as it is, so only a null convertView is inflated.
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
			
		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		tv.setText(value);
		// The key goes on the TextView's tag, so code that holds the row view can read the key
		// back.
		tv.setTag(key);
		
		return convertView;
	}

}
