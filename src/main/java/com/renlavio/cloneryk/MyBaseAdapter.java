/*
 * List adapter over an ArrayList; subclasses write getView and read the fields list and context.
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class MyBaseAdapter extends BaseAdapter {
	protected ArrayList list;
	protected Context context;

	public MyBaseAdapter(Context context, ArrayList list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() { return list.size(); }

	@Override
	public Object getItem(int position) { return list.get(position); }

	@Override
	public long getItemId(int position) { return position; }
}
