package org.nordania.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for dialog items with a text and an icon.
 */
public class ItemAdapter extends ArrayAdapter<ItemAdapter.Item> {

	public ItemAdapter(final Context context, final int textViewResourceId, final List<Item> items) {
		super(context, textViewResourceId, android.R.id.text1, items);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// The text is set by the super class from Item.toString; the icon is put left of it.
		final TextView view = (TextView) super.getView(position, convertView, parent);
		view.setCompoundDrawablesWithIntrinsicBounds(this.getItem(position).icon, 0, 0, 0);
		view.setCompoundDrawablePadding((int) (8 * this.getContext().getResources().getDisplayMetrics().density));
		return view;
	}

	/**
	 * An entry of the list.
	 */
	public static class Item {
		public final String text;
		public final int icon;

		public Item(final String text, final int icon) {
			this.text = text;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return this.text;
		}
	}
}
