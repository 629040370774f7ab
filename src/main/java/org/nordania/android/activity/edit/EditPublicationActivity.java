package org.nordania.android.activity.edit;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import org.nordania.android.base.R;
import org.nordania.model.BibTex;
import org.nordania.model.util.PersonNameUtils;
import org.nordania.util.ValidationUtils;

/**
 * Editor of a publication: its entry type, title, authors, editors and year. The fields it does
 * not show stay as they came, e.g. those of a scraped publication.
 */
public class EditPublicationActivity extends AbstractEditPostActivity<BibTex> {

	/** a year has four digits */
	private static final String YEAR_PATTERN = "\\d{4}";

	/* edit texts to edit a publication */
	private EditText entrytypeInput;
	private EditText titleInput;
	private EditText authorInput;
	private EditText editorInput;
	private EditText yearInput;

	/** false if the persons last read from the views are no well-formed person lists */
	private boolean validPersons;

	@Override
	protected int getContentView() {
		return R.layout.add_publication;
	}

	@Override
	protected void onInternalCreate(final Bundle savedInstanceState) {
		this.entrytypeInput = (EditText) this.findViewById(R.id.entry_type);
		this.titleInput = (EditText) this.findViewById(R.id.title);
		this.authorInput = (EditText) this.findViewById(R.id.authorEditText);
		this.editorInput = (EditText) this.findViewById(R.id.editorEditText);
		this.yearInput = (EditText) this.findViewById(R.id.year);
	}

	@Override
	protected BibTex createResource() {
		return new BibTex();
	}

	@Override
	protected void populateResourceWithView(final BibTex resource) {
		resource.setEntrytype(this.entrytypeInput.getText().toString().trim());
		resource.setTitle(this.titleInput.getText().toString());
		resource.setYear(this.yearInput.getText().toString().trim());
		try {
			resource.setAuthor(PersonNameUtils.discoverPersonNames(this.authorInput.getText().toString()));
			resource.setEditor(PersonNameUtils.discoverPersonNames(this.editorInput.getText().toString()));
			this.validPersons = true;
		} catch (final IllegalArgumentException e) {
			this.validPersons = false;
		}
	}

	@Override
	protected void populateViewWithResource(final BibTex publication) {
		this.entrytypeInput.setText(publication.getEntrytype());
		this.titleInput.setText(publication.getTitle());
		this.authorInput.setText(PersonNameUtils.serializePersonNames(publication.getAuthor()));
		this.editorInput.setText(PersonNameUtils.serializePersonNames(publication.getEditor()));
		this.yearInput.setText(publication.getYear());
	}

	@Override
	protected boolean validateResource(final BibTex publication) {
		boolean isOkay = true;
		if (!ValidationUtils.present(publication.getTitle())) {
			isOkay = false;
			this.showToast(this.getText(R.string.not_valid_title), Toast.LENGTH_SHORT);
		}

		// well-formed persons, at least one author or editor
		if (!this.validPersons || (!ValidationUtils.present(publication.getAuthor()) && !ValidationUtils.present(publication.getEditor()))) {
			isOkay = false;
			this.showToast(this.getText(R.string.not_valid_person), Toast.LENGTH_SHORT);
		}

		if (!publication.getYear().matches(YEAR_PATTERN)) {
			isOkay = false;
			this.showToast(this.getText(R.string.not_valid_year), Toast.LENGTH_SHORT);
		}
		return isOkay;
	}

	@Override
	protected int getDuplicateErrorMessageId() {
		return R.string.duplicate_publication;
	}
}
