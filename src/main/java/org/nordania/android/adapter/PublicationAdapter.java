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
import org.nordania.android.adapter.holder.PublicationHolder;
import org.nordania.android.base.R;
import org.nordania.model.BibTex;

/**
 * a cursor adapter displaying the author in a second row
 * 
 */
public class PublicationAdapter extends ResourceAdapter<BibTex> {

	private final int titleIndex;
	private final int authorIndex;

	/**
	 * looks up the title and author column indices
	 * 
	 * @param context
	 * @param c
	 * @param defaultCover
	 */
	public PublicationAdapter(final PostShelfActivity context, final Cursor c, final Drawable defaultCover) {
		super(context, c, true, defaultCover);

		// The adapter shows "cleaned_title", not "title", and fails at construction if the
		// projection lacks either column.
		this.titleIndex = c.getColumnIndexOrThrow("cleaned_title");
		this.authorIndex = c.getColumnIndexOrThrow("author");
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final ViewGroup v = (ViewGroup) this.inflater.inflate(R.layout.shelf_item, parent, false);

		final PublicationHolder vh = new PublicationHolder();
		vh.title = (TextView) v.findViewById(R.id.title);
		vh.authors = (TextView) v.findViewById(R.id.author);
		vh.image = (ImageView) v.findViewById(R.id.image);

		v.setTag(vh);

		return v;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		final PublicationHolder vh = (PublicationHolder) view.getTag();

		// set title
		final CharArrayBuffer titleBuffer = vh.titleBuffer;
		// The title and author go through separate buffers owned by the holder, so one row's
		// copies do not overwrite each other.
		cursor.copyStringToBuffer(this.titleIndex, titleBuffer);
		int size = titleBuffer.sizeCopied;
		// An empty title is shown as empty, so a recycled row drops its earlier title.
		vh.title.setText(titleBuffer.data, 0, size);

		// set authors
		final CharArrayBuffer authorBuffer = vh.authorBuffer;
		cursor.copyStringToBuffer(this.authorIndex, authorBuffer);
		size = authorBuffer.sizeCopied;
		// An empty author string is shown as empty, so a recycled row drops its earlier author.
		vh.authors.setText(authorBuffer.data, 0, size);

		final String intraHash = cursor.getString(this.intraHashIndex);
		this.loadCover(intraHash, vh);
	}
}
