/*
 * Supplies the bookmark settings the shelf view needs: which columns to read, how rows are sorted
 * and searched, the fallback image, the row adapter, and the edit and details activities. A tapped
 * row opens the bookmark's own url with a generic view intent rather than an in-app screen.
 */
package org.nordania.android.activity.util;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.CursorAdapter;

import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.activity.details.AbstractPostDetailsActivity;
import org.nordania.android.activity.details.ShowBookmarkDetailsActivity;
import org.nordania.android.activity.edit.AbstractEditPostActivity;
import org.nordania.android.activity.edit.EditBookmarkActivity;
import org.nordania.android.adapter.BookmarkAdapter;
import org.nordania.model.Bookmark;

/**
 * Resource configuration for shelf view.
 * 
 */
public class BookmarkShelfResource implements PostShelfResource<Bookmark> {

	/**
	 * BookmarkAdapter looks up title and ResourceAdapter looks up intrahash by name and throw if
	 * either is absent, getIntent reads url, and CursorAdapter needs _id, so each name here must
	 * stay.
	 */
	private static final String[] BOOKMARK_PROJECTION = { "_id", "title", "intrahash", "url"};

	@Override
	public Class<Bookmark> getResourceType() {
		return Bookmark.class;
	}

	@Override
	public String[] getProjection() {
		return BOOKMARK_PROJECTION;
	}

	@Override
	public Drawable createDefaultDrawable(Resources resources) {
		// Each call decodes a fresh bitmap, so the drawable is meant to be built once and shared
		// by all rows.
		return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, org.nordania.android.base.R.drawable.web_page));
	}

	@Override
	public CursorAdapter createAdapter(Cursor c, Drawable defaultCover, PostShelfActivity activity) {
		return new BookmarkAdapter(activity, c, defaultCover);
	}

	@Override
	public String getDefaultSortOrder() {
		return "title ASC";
	}

	@Override
	public Class<? extends AbstractEditPostActivity<Bookmark>> getEditActivityClass() {
		return EditBookmarkActivity.class;
	}

	@Override
	public String getSearchRestriction() {
		// One placeholder, so the caller passes exactly one selection argument, the pattern
		// matched against title.
		return "title LIKE ?";
	}

	@Override
	public Intent getIntent(PostShelfActivity activity, Cursor c) {
		// Reads the cursor's current position, so the cursor must already be moved to the tapped
		// row.
		final String url = c.getString(c.getColumnIndex("url"));
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	@Override
	public Class<? extends AbstractPostDetailsActivity<Bookmark>> getDetailsView() {
		return ShowBookmarkDetailsActivity.class;
	}

}
