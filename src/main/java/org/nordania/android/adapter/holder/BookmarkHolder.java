package org.nordania.android.adapter.holder;

import android.database.CharArrayBuffer;
import android.widget.TextView;

/**
 * Provides bookmark details.
 */
public class BookmarkHolder extends ResourceHolder {
	
	/**
	 * title text view to print a simple title
	 */
	public TextView title;
	
	/**
	 * a reusable buffer for database querys
	 */
	public final CharArrayBuffer buffer = new CharArrayBuffer(64);
	
}
