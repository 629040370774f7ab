/*
 * Suggests tag names while the user types: the filter text is lowercased, turned into a prefix
 * GLOB pattern and queried against the item provider's tags, most-used first. Each result shows
 * tag_name in a one-line dropdown item, and the same column becomes the text put in the field on
 * selection.
 */
package org.nordania.android.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import org.nordania.android.providers.ItemProvider;
import org.nordania.util.ValidationUtils;

/**
 * CursorAdapter for auto completing a tag name.
 * 
 */
public class TagAutoCompleteCursorAdapter extends CursorAdapter {

	private final Context context;
	private final ContentResolver resolver;

	private final int nameIdx;
	private TextView tagName;

	/**
	 * GLOB matches case-sensitively, which is why the constraint is lowercased before use.
	 */
	private static final String TAG_SEARCH = "tag_lower GLOB ?";

	public TagAutoCompleteCursorAdapter(final Context pContext, final Cursor pCursor) {
		super(pContext, pCursor);

		this.context = pContext;
		// Throws if the cursor lacks tag_name; looked up once, so later cursors must keep it at
		// the same position.
		this.nameIdx = pCursor.getColumnIndexOrThrow("tag_name");

		this.resolver = this.context.getContentResolver();
	}

	@Override
	public void bindView(final View view, final Context pContext, final Cursor pCursor) {
		((TextView) view).setText(pCursor.getString(this.nameIdx));
	}

	@Override
	public CharSequence convertToString(final Cursor cursor) {
		return cursor.getString(this.nameIdx);
	}

	@Override
	public View newView(final Context pContext, final Cursor pCursor, final ViewGroup pParent) {
		final LayoutInflater inflater = LayoutInflater.from(pContext);
		this.tagName = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, pParent, false);
		return this.tagName;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence pConstraint) {
		/*
		 * TODO: select not only tags starting with constraint
		 */
		if (ValidationUtils.present(pConstraint)) {
			// For example "Ja" becomes "ja*", matching every tag that begins with ja.
			final String[] selectionArgs = new String[] { pConstraint.toString().toLowerCase() + "*" };

			// A null projection returns all of the provider's columns.
			return this.resolver.query(ItemProvider.getTagsContentUri(this.context), null, TAG_SEARCH, selectionArgs,
										"user_count DESC");
		}
		// Null or empty input falls back to CursorAdapter, which uses a filter query provider if
		// one is set and otherwise returns the current cursor.
		return super.runQueryOnBackgroundThread(pConstraint);
	}
}
