/*
 * The base onCreate loads the post and its common fields, then calls populateViewWithResource,
 * which adds only the bookmark's URL.
 */
package org.nordania.android.activity.details;

import android.widget.TextView;

import org.nordania.android.base.R;
import org.nordania.model.Bookmark;

/**
 * Shows a stored bookmark.
 */
public class ShowBookmarkDetailsActivity extends AbstractPostDetailsActivity<Bookmark> {

	@Override
	protected int getContentView() {
		// This layout must also hold the url view besides the base class's views.
		return R.layout.show_bookmark_details;
	}

	@Override
	protected void populateViewWithResource(final Bookmark bookmark) {
		((TextView) this.findViewById(R.id.url)).setText(bookmark.getUrl());
	}
}
