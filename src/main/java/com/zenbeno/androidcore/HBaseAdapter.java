/*
 * Base list adapter backed by a JSONArray whose entries are read as JSONObjects. A null array from
 * the constructor or setData becomes an empty one. setData invalidates the list, while the addData
 * methods append and notify a change.
 */
package com.zenbeno.androidcore;

import android.content.Context;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HBaseAdapter extends BaseAdapter {
	protected Context mContext = null;
	protected JSONArray mData = null;

	public HBaseAdapter(Context context, JSONArray data) {
		mContext = context;
		mData = data;
		if (mData == null) {
			mData = new JSONArray();
		}
	}

	public void setData(JSONArray data) {
		mData = data != null ? data : new JSONArray();
		notifyDataSetInvalidated();
	}

	public void addData(JSONArray data) {
		for (int i = 0; i < data.length(); i++) {
			mData.put(data.optJSONObject(i));
		}
		notifyDataSetChanged();
	}

	public void addData(JSONObject data) {
		mData.put(data);
		notifyDataSetChanged();
	}

	public JSONArray getData() {
		return mData;
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// optJSONObject returns null for an out-of-range position or an entry that is not a
		// JSONObject.
		return mData.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when rows are inserted earlier in the array.
		return position;
	}
}
