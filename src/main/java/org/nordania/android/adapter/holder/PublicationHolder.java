package org.nordania.android.adapter.holder;

import android.database.CharArrayBuffer;
import android.widget.TextView;

/**
 * Provides publication details.
 */
public class PublicationHolder extends ResourceHolder {

	/**
	 * title text view to print the cleaned title
	 */
	public TextView title;

	/**
	 * text view for the authors
	 */
	public TextView authors;

	/**
	 * reusable buffers for database querys
	 */
	public final CharArrayBuffer titleBuffer = new CharArrayBuffer(64);
	public final CharArrayBuffer authorBuffer = new CharArrayBuffer(64);

}
