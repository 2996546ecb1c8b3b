package com.dalnono.android.adapters;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List adapter over a copy of the collection it is given; subclasses make the row views.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {
	private ArrayList<T> fItems;

	public AbstractListAdapter(Collection<T> items) {
		fItems = new ArrayList<T>(items);
	}

	@Override
	public int getCount() {
		return fItems.size();
	}

	@Override
	public Object getItem(int position) {
		return fItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
