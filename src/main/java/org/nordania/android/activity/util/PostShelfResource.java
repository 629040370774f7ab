/*
 * Declares what a shelf view must know about one post type R: columns, sort order, search clause,
 * default image, adapter, tap intent, and the edit and details activities. The projection must
 * hold every column the adapter looks up by name.
 */
package org.nordania.android.activity.util;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.widget.CursorAdapter;

import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.activity.details.AbstractPostDetailsActivity;
import org.nordania.android.activity.edit.AbstractEditPostActivity;
import org.nordania.model.Resource;

/**
 * Resource configuration for shelf view.
 * 
 */
public interface PostShelfResource<R extends Resource> {

	Class<R> getResourceType();

	String[] getProjection();

	Drawable createDefaultDrawable(Resources res);

	CursorAdapter createAdapter(Cursor c, Drawable defaultCover, PostShelfActivity activity);

	String getDefaultSortOrder();

	Class<? extends AbstractEditPostActivity<R>> getEditActivityClass();

	/**
	 * The number of ? placeholders fixes how many selection arguments a caller passes.
	 */
	String getSearchRestriction();

	/**
	 * Builds the intent for the cursor's current row.
	 */
	Intent getIntent(final PostShelfActivity activity, final Cursor cursor);

	Class<? extends AbstractPostDetailsActivity<R>> getDetailsView();

}
