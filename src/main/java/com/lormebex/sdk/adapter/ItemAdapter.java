package com.lormebex.sdk.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A drop-down list of choices, each shown by its toString().
 */
public class ItemAdapter extends ArrayAdapter<Object> {

	public ItemAdapter(Context context, List<?> items) {
		super(context, android.R.layout.simple_list_item_1);
		setItems(items);
	}

	public void setItems(List<?> items) {
		setNotifyOnChange(false);
		clear();
		addAll(items);
	}
}
