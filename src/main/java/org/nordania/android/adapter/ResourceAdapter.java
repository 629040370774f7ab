/*
 * Base for the shelf cursor adapters: it keeps the activity, inflater, default image and intrahash
 * column index for subclasses, and decides per row whether to load the stored cover now or defer
 * it. During a fling, or while the activity reports a pending cover update, the row gets the
 * default image and its holder keeps the intrahash with queryCover set.
 */
package org.nordania.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;

import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.adapter.holder.ResourceHolder;
import org.nordania.android.utils.FileManager;
import org.nordania.model.Resource;

/**
 * Generic Resource cursor adapter. Provides base methods.
 * 
 */
public abstract class ResourceAdapter<RESOURCE extends Resource> extends CursorAdapter {
	protected final PostShelfActivity activity;
	protected final Resources resources;
	protected final LayoutInflater inflater;
	protected final Drawable defaultDrawable;
	/**
	 * Looked up once here; subclasses read it in bindView to key the cover.
	 */
	protected final int intraHashIndex;

	public ResourceAdapter(final PostShelfActivity activity, final Cursor c, final boolean requery, final Drawable defaultCover) {
		// requery goes straight to CursorAdapter; both subclasses pass true.
		super(activity, c, requery);

		this.intraHashIndex = c.getColumnIndexOrThrow("intrahash");

		this.resources = activity.getResources();
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.defaultDrawable = defaultCover;
	}

	/**
	 * loads cover image or default drawable
	 * 
	 * @param intraHash
	 * @param vh
	 */
	protected void loadCover(final String intraHash, final ResourceHolder vh) {
		final PostShelfActivity sa = this.activity;
		// Both conditions must hold to load now; either one alone defers the cover.
		if (sa.getScrollState() != OnScrollListener.SCROLL_STATE_FLING && !sa.isPendingCoverUpdate()) {
			Drawable cover = FileManager.getCover(this.activity, this.resources, intraHash);
			// No stored cover for this hash falls back to the default image.
			if (cover == null) {
				cover = this.defaultDrawable;
			}
			vh.image.setImageDrawable(cover);
			// Cleared so a recycled holder does not keep an earlier row's deferred request.
			vh.queryCover = false;
		} else {
			vh.image.setImageDrawable(this.defaultDrawable);
			// Remembers which post's cover to fetch once loading resumes.
			vh.intraHash = intraHash;
			vh.queryCover = true;
		}
	}
}
