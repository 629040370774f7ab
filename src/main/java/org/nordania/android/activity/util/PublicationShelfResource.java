/*
 * Supplies the publication (BibTex) settings for the shelf view. Unlike the bookmark variant, a
 * tap opens the in-app details activity and passes the row's intrahash as an extra.
 */
package org.nordania.android.activity.util;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CursorAdapter;

import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.activity.details.AbstractPostDetailsActivity;
import org.nordania.android.activity.details.ShowPublicationDetailsActivity;
import org.nordania.android.activity.edit.AbstractEditPostActivity;
import org.nordania.android.activity.edit.EditPublicationActivity;
import org.nordania.android.adapter.PublicationAdapter;
import org.nordania.model.BibTex;

/**
 * Resource configuration for shelf view.
 * 
 */
public class PublicationShelfResource implements PostShelfResource<BibTex> {

	/**
	 * PublicationAdapter looks up cleaned_title and author, ResourceAdapter looks up intrahash,
	 * and getIntent reads intrahash, all by name; CursorAdapter needs _id.
	 */
	private static final String[] PUBLICATION_PROJECTION = { "_id", "cleaned_title", "intrahash", "author"};

	@Override
	public Class<BibTex> getResourceType() {
		return BibTex.class;
	}

	@Override
	public Class<? extends AbstractEditPostActivity<BibTex>> getEditActivityClass() {
		return EditPublicationActivity.class;
	}

	@Override
	public String[] getProjection() {
		return PUBLICATION_PROJECTION;
	}

	@Override
	public Drawable createDefaultDrawable(Resources resources) {
		return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, org.nordania.android.base.R.drawable.page_blank));
	}

	@Override
	public CursorAdapter createAdapter(Cursor c, Drawable defaultCover, PostShelfActivity activity) {
		return new PublicationAdapter(activity, c, defaultCover);
	}

	@Override
	public String getDefaultSortOrder() {
		// Sorts by cleaned_title, the column shown in each row, while the search clause below
		// matches title.
		return "cleaned_title ASC";
	}

	@Override
	public String getSearchRestriction() {
		// Two placeholders, so the caller passes two selection arguments, one for title and one
		// for author; the same pattern twice matches a row on either field.
		return "title LIKE ? OR author LIKE ?";
	}

	@Override
	public Intent getIntent(PostShelfActivity activity, Cursor cursor) {
		// getDetailsView supplies the target, so changing it also changes where taps lead.
		final Intent detailsIntent = new Intent(activity, getDetailsView());
		// The value comes from the cursor's current row; the key must match the one the details
		// activity reads.
		detailsIntent.putExtra("org.nordania.android.INTRAHASH", cursor.getString(cursor.getColumnIndex("intrahash")));
		return detailsIntent;
	}

	@Override
	public Class<? extends AbstractPostDetailsActivity<BibTex>> getDetailsView() {
		return ShowPublicationDetailsActivity.class;
	}

}
