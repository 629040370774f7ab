/*
 * Fills bookmark rows from a cursor. newView inflates a row once and stores its title and image
 * views in a holder set as the view's tag; bindView reuses that holder to write the title and asks
 * the base class for the cover. The title is copied through the holder's char buffer rather than
 * read as a String.
 */
package org.nordania.android.adapter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.adapter.holder.BookmarkHolder;
import org.nordania.android.base.R;
import org.nordania.model.Bookmark;

/**
 * Simple bookmark cursor adapater.
 * 
 */
public class BookmarkAdapter extends ResourceAdapter<Bookmark> {
	/**
	 * Resolved once, so every bindView reads the same column position; later cursors need the same
	 * column layout.
	 */
	private final int titleIndex;

	public BookmarkAdapter(final PostShelfActivity activity, final Cursor c, final Drawable defaultCover) {
		super(activity, c, true, defaultCover);

		// Throws IllegalArgumentException if the cursor lacks a title column, so the projection
		// must include it.
		this.titleIndex = c.getColumnIndexOrThrow("title");
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final ViewGroup v = (ViewGroup) this.inflater.inflate(R.layout.bookmark_shelf_item, parent, false);

		final BookmarkHolder vh = new BookmarkHolder();
		vh.title = (TextView) v.findViewById(R.id.title);
		vh.image = (ImageView) v.findViewById(R.id.image);

		// bindView casts the tag back to BookmarkHolder, so each view it receives must come from
		// here.
		v.setTag(vh);

		return v;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		final BookmarkHolder vh = (BookmarkHolder) view.getTag();

		// set title
		final CharArrayBuffer titleBuffer = vh.buffer;
		// Reuses the holder's buffer instead of allocating a String on every bind.
		cursor.copyStringToBuffer(this.titleIndex, titleBuffer);
		int size = titleBuffer.sizeCopied;
		// An empty or null title is shown as empty, so a recycled row drops its earlier title.
		vh.title.setText(titleBuffer.data, 0, size);

		final String intraHash = cursor.getString(this.intraHashIndex);
		// loadCover may defer the image, recording this hash in the holder for a later fill.
		this.loadCover(intraHash, vh);
	}
}
