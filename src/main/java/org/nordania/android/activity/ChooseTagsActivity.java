package org.nordania.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.nordania.android.adapter.TagAutoCompleteCursorAdapter;
import org.nordania.android.base.R;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.Database;
import org.nordania.android.utils.ModelUtils;
import org.nordania.model.Tag;
import org.nordania.util.ValidationUtils;

/**
 * Lets the user choose the tags that filter the shelf. Every change is stored at once in the
 * filtered_tags preference (space separated, removed when no tag is chosen), which
 * PostShelfActivity listens to.
 */
public class ChooseTagsActivity extends Activity {

	/** the chosen tags, in the order they were added */
	private final Set<String> tags = new LinkedHashSet<String>();
	private ViewGroup tagFilterContainer;
	private AutoCompleteTextView tagAutocomplete;
	private TagAutoCompleteCursorAdapter adapter;

	/**
	 * Shows the stored filter and joins the text field to the suggestions from the stored tags.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.choose_tags);
		this.tagFilterContainer = (ViewGroup) this.findViewById(R.id.tagFilterContainer);
		this.tagAutocomplete = (AutoCompleteTextView) this.findViewById(R.id.tagAutocomplete);
		this.adapter = new TagAutoCompleteCursorAdapter(this, this.getContentResolver().query(ItemProvider.getTagsContentUri(this), null, null, null, Database.TAGS_DEFAULT_SORT_ORDER));
		this.tagAutocomplete.setAdapter(this.adapter);
		// a picked suggestion is added at once
		this.tagAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/** {@inheritDoc} */
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				ChooseTagsActivity.this.addTag(view);
			}
		});

		final String filteredTags = PreferenceManager.getDefaultSharedPreferences(this).getString("filtered_tags", null);
		if (ValidationUtils.present(filteredTags)) {
			for (final String tag : filteredTags.trim().split("\\s+")) {
				this.tags.add(tag);
			}
		}
		this.showTags();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// closes the suggestions' cursor
		this.adapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Adds the tags typed into the text field.
	 * @param view view the click came from.
	 */
	public void addTag(final View view) {
		for (final Tag tag : ModelUtils.convertToTags(this.tagAutocomplete.getText().toString())) {
			this.tags.add(tag.getName());
		}
		this.tagAutocomplete.setText("");
		this.storeTags();
	}

	/**
	 * Removes all chosen tags.
	 * @param view view the click came from.
	 */
	public void clearTags(final View view) {
		this.tags.clear();
		this.storeTags();
	}

	/**
	 * Stores the chosen tags in filtered_tags and shows them.
	 */
	private void storeTags() {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (this.tags.isEmpty()) {
			editor.remove("filtered_tags");
		} else {
			editor.putString("filtered_tags", TextUtils.join(ModelUtils.SPACE_DELIMITER, this.tags));
		}
		editor.commit();
		this.showTags();
	}

	/**
	 * Shows one row per chosen tag, whose button removes it.
	 */
	private void showTags() {
		this.tagFilterContainer.removeAllViews();
		for (final String tag : this.tags) {
			final View row = this.getLayoutInflater().inflate(R.layout.tag, this.tagFilterContainer, false);
			((TextView) row.findViewById(R.id.tagNameTextView)).setText(tag);
			row.findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
				/** {@inheritDoc} */
				@Override
				public void onClick(final View v) {
					ChooseTagsActivity.this.tags.remove(tag);
					ChooseTagsActivity.this.storeTags();
				}
			});
			this.tagFilterContainer.addView(row);
		}
	}
}
