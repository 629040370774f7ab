package org.nordania.android.activity.edit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.nordania.android.App;
import org.nordania.android.adapter.TagAutoCompleteCursorAdapter;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.utils.ContentUrisUtils;
import org.nordania.android.utils.FileManager;
import org.nordania.android.utils.ModelUtils;
import org.nordania.android.utils.parcel.PostParcel;
import org.nordania.model.Group;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.User;
import org.nordania.util.ValidationUtils;

/**
 * Template of the post editors: opens a new post (no action), a post handed in as
 * {@link PostParcel} (ACTION_ADD) or a stored post by its intrahash (ACTION_EDIT), shows the
 * post's tags and visibility, and stores the post on save.
 * 
 * @param <R> type of bookmark or publication
 */
public abstract class AbstractEditPostActivity<R extends Resource> extends Activity {

	private MultiAutoCompleteTextView tagsInput;
	private Spinner visibilitySpinner;
	/** the labels of the visibility spinner */
	private ArrayAdapter<CharSequence> visibilityAdapter;
	/** the group names, in the order of the visibility spinner's labels */
	private List<String> visibilityValues;

	/** the post being edited */
	private Post<R> post;
	/** the intrahash of the stored post being edited, null for a new post */
	private String oldIntrahash;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(this.getContentView());

		this.tagsInput = (MultiAutoCompleteTextView) this.findViewById(org.nordania.android.base.R.id.tagsAutocomplete);
		final Cursor tagsCursor = this.getContentResolver().query(ItemProvider.getTagsContentUri(this), null, null, null, null);
		this.tagsInput.setAdapter(new TagAutoCompleteCursorAdapter(this, tagsCursor));
		this.tagsInput.setTokenizer(new SpaceTokenizer());

		this.setupVisibilitySpinner();

		this.findViewById(org.nordania.android.base.R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				AbstractEditPostActivity.this.save();
			}
		});
		this.findViewById(org.nordania.android.base.R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				AbstractEditPostActivity.this.finish();
			}
		});

		this.onInternalCreate(savedInstanceState);

		final Intent intent = this.getIntent();
		final String action = intent.getAction();
		if (App.Intents.ACTION_CREATE_POST.equals(action)) {
			final PostParcel<R> postParcel = intent.getParcelableExtra(App.Intents.EXTRA_POST);
			this.post = postParcel.getPost();
		} else if (App.Intents.ACTION_UPDATE_POST.equals(action)) {
			this.oldIntrahash = intent.getStringExtra(App.Intents.EXTRA_INTRAHASH);
			final Cursor cursor = this.getContentResolver().query(this.getPostUri(this.oldIntrahash), null, null, null, null);
			this.post = DatabaseUtils.convertPost(cursor);
			cursor.close();
			if (this.post == null) {
				// the post is gone, e.g. deleted by a sync
				this.finish();
				return;
			}
		} else {
			this.post = new Post<R>();
			this.post.setResource(this.createResource());
		}

		this.populateViewWithResource(this.post.getResource());
		this.populateViewWithPost(this.post);
	}

	/**
	 * Fills the visibility spinner with the visibility options and the user's groups that are not
	 * among them.
	 */
	private void setupVisibilitySpinner() {
		this.visibilitySpinner = (Spinner) this.findViewById(org.nordania.android.base.R.id.visibility_spinner);
		final List<CharSequence> labels = new ArrayList<CharSequence>(Arrays.asList(this.getResources().getTextArray(org.nordania.android.base.R.array.visibility_options)));
		this.visibilityValues = new ArrayList<String>(Arrays.asList(this.getResources().getStringArray(org.nordania.android.base.R.array.visibility_options_internal)));
		final String groups = PreferenceManager.getDefaultSharedPreferences(this).getString(App.Settings.GROUPS, null);
		if (ValidationUtils.present(groups)) {
			for (final String group : groups.trim().split("\\s+")) {
				if (!this.visibilityValues.contains(group)) {
					this.visibilityValues.add(group);
					labels.add(group);
				}
			}
		}
		this.visibilityAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, labels);
		this.visibilityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.visibilitySpinner.setAdapter(this.visibilityAdapter);
	}

	/**
	 * Reads the views into the post, checks it and stores it; a refused post stays in the editor.
	 */
	protected void save() {
		final R resource = this.post.getResource();
		this.populateResourceWithView(resource);
		this.populatePostWithView(this.post);
		if (!this.validateResource(resource)) {
			return;
		}

		this.post.setUser(new User(PreferenceManager.getDefaultSharedPreferences(this).getString(App.Settings.USERNAME, null)));
		final Date now = new Date();
		// an edited post keeps its posting date
		if (this.oldIntrahash == null) {
			this.post.setDate(now);
		}
		this.post.setChangeDate(now);
		resource.recalculateHashes();
		final String newIntrahash = resource.getIntraHash();

		final ContentResolver resolver = this.getContentResolver();
		if (!newIntrahash.equals(this.oldIntrahash)) {
			// another stored post with the new hash
			final Cursor cursor = resolver.query(this.getPostUri(newIntrahash), null, null, null, null);
			final boolean duplicate = cursor.getCount() > 0;
			cursor.close();
			if (duplicate) {
				this.showToast(this.getText(this.getDuplicateErrorMessageId()), Toast.LENGTH_LONG);
				return;
			}
		}

		if (this.oldIntrahash == null) {
			resolver.insert(ItemProvider.getPostsContentUri(this), DatabaseUtils.contentValuesForPost(this.post));
		} else {
			resolver.update(this.getPostUri(this.oldIntrahash), DatabaseUtils.contentValuesForPost(this.post), null, null);
			if (!newIntrahash.equals(this.oldIntrahash)) {
				// the post's files follow its new hash
				FileManager.moveAll(this, this.oldIntrahash, newIntrahash);
			}
		}
		this.finish();
	}

	private Uri getPostUri(final String intrahash) {
		return ContentUrisUtils.withAppendedId(ItemProvider.getPostsContentUri(this), intrahash);
	}

	/**
	 * @return the layout of the editor; it holds the views tagsAutocomplete, visibility_spinner,
	 *         save and cancel
	 */
	protected abstract int getContentView();

	/**
	 * Looks up the editor's own views; called after the content view is set, before the post is
	 * shown.
	 */
	protected abstract void onInternalCreate(final Bundle savedInstanceState);

	/**
	 * @return the resource of a new post
	 */
	protected abstract R createResource();

	/**
	 * Reads the tags and the visibility into the post.
	 */
	protected void populatePostWithView(final Post<R> post) {
		post.setTags(ModelUtils.convertToTags(this.tagsInput.getText().toString()));
		final Set<Group> groups = new HashSet<Group>();
		groups.add(new Group(this.visibilityValues.get(this.visibilitySpinner.getSelectedItemPosition())));
		post.setGroups(groups);
	}

	protected abstract void populateResourceWithView(final R resource);

	/**
	 * Shows the tags and the visibility of the post; a group the spinner does not offer yet is
	 * added to it.
	 */
	protected void populateViewWithPost(final Post<R> post) {
		this.tagsInput.setText(ModelUtils.convertTags(post.getTags()));
		if (ValidationUtils.present(post.getGroups())) {
			final String group = post.getGroups().iterator().next().getName();
			int position = this.visibilityValues.indexOf(group);
			if (position < 0) {
				this.visibilityValues.add(group);
				this.visibilityAdapter.add(group);
				position = this.visibilityValues.size() - 1;
			}
			this.visibilitySpinner.setSelection(position);
		}
	}

	protected abstract void populateViewWithResource(final R resource);

	/**
	 * Checks the resource read from the views; every refusal is shown with
	 * {@link #showToast(CharSequence, int)}.
	 * 
	 * @return true if the resource may be stored
	 */
	protected abstract boolean validateResource(final R resource);

	/**
	 * @return the message shown when another stored post has the same intrahash
	 */
	protected abstract int getDuplicateErrorMessageId();

	protected void showToast(final CharSequence text, final int duration) {
		Toast.makeText(this, text, duration).show();
	}

	/**
	 * Tokens of the tag input are separated by whitespace.
	 */
	private static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

		@Override
		public int findTokenStart(final CharSequence text, final int cursor) {
			int i = cursor;
			while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
				i--;
			}
			return i;
		}

		@Override
		public int findTokenEnd(final CharSequence text, final int cursor) {
			int i = cursor;
			while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
				i++;
			}
			return i;
		}

		@Override
		public CharSequence terminateToken(final CharSequence text) {
			return text + " ";
		}
	}
}
