package org.nordania.android.activity.details;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.nordania.android.App;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.utils.ContentUrisUtils;
import org.nordania.android.utils.gesture.BackSwipeListener;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.Tag;
import org.nordania.util.ValidationUtils;

/**
 * Shows the stored post given by the intrahash extra: its title, description, posting date,
 * visibility and tags, and what the subclass shows of its resource. A left to right swipe goes
 * back.
 * 
 * @param <R> type of bookmark or publication
 */
public abstract class AbstractPostDetailsActivity<R extends Resource> extends Activity {

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(this.getContentView());
		this.gestureDetector = new GestureDetector(this, BackSwipeListener.createBackSwipeListener(this));

		final String intrahash = this.getIntent().getStringExtra(App.Intents.EXTRA_INTRAHASH);
		final Cursor cursor = this.getContentResolver().query(ContentUrisUtils.withAppendedId(ItemProvider.getPostsContentUri(this), intrahash), null, null, null, null);
		final Post<R> post = DatabaseUtils.convertPost(cursor);
		cursor.close();
		if (post == null) {
			// the post is gone, e.g. deleted by a sync
			this.finish();
			return;
		}

		((TextView) this.findViewById(org.nordania.android.base.R.id.title)).setText(post.getResource().getTitle());
		((TextView) this.findViewById(org.nordania.android.base.R.id.description)).setText(post.getDescription());
		((TextView) this.findViewById(org.nordania.android.base.R.id.posting_date)).setText(DateFormat.getDateFormat(this).format(post.getDate()));
		if (ValidationUtils.present(post.getGroups())) {
			((TextView) this.findViewById(org.nordania.android.base.R.id.visibility)).setText(post.getGroups().iterator().next().getName());
		}

		final ViewGroup tagsContainer = (ViewGroup) this.findViewById(org.nordania.android.base.R.id.tags_container);
		final LayoutInflater inflater = this.getLayoutInflater();
		for (final Tag tag : post.getTags()) {
			final View tagView = inflater.inflate(org.nordania.android.base.R.layout.tag_field, tagsContainer, false);
			((TextView) tagView.findViewById(org.nordania.android.base.R.id.tag_name)).setText(tag.getName());
			tagsContainer.addView(tagView);
		}

		this.populateViewWithResource(post.getResource());
	}

	/**
	 * A left to right swipe finishes the screen.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		if (this.gestureDetector.onTouchEvent(event)) {
			this.finish();
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * @return the layout of the screen; it holds the views title, description, posting_date,
	 *         visibility and tags_container
	 */
	protected abstract int getContentView();

	/**
	 * Shows the resource's own fields.
	 */
	protected abstract void populateViewWithResource(final R resource);
}
