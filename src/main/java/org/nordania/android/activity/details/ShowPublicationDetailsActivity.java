/*
 * Fills the base class's detail screen for a publication. The base onCreate sets the common fields
 * and then calls populateViewWithResource. That method shows the persons and the abstract and
 * builds one row per document stored under the post's intrahash. A tapped row hands the intrahash
 * and its document to openDocument, which asks the system for a viewer.
 */
package org.nordania.android.activity.details;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLConnection;

import org.nordania.android.base.R;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.Database.DocumentColumns;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.utils.FileManager;
import org.nordania.model.BibTex;
import org.nordania.model.Document;
import org.nordania.model.util.PersonNameUtils;
import org.nordania.util.ValidationUtils;

/**
 * Shows a stored publication with its authors (or editors), abstract and documents; a document
 * opens in a viewer.
 */
public class ShowPublicationDetailsActivity extends AbstractPostDetailsActivity<BibTex> {

	/**
	 * The intrahash goes in as the argument, and ItemProvider.query wraps this selection in
	 * parentheses and adds nothing else for the documents URI.
	 */
	private static final String DOCUMENTS_OF_POST = DocumentColumns.INTRAHASH + " = ?";

	@Override
	protected int getContentView() {
		return R.layout.show_publication_details;
	}

	@Override
	protected void populateViewWithResource(final BibTex publication) {
		// Editors are shown only when no author is present, e.g. an edited volume without authors
		// lists its editors.
		final String persons = PersonNameUtils.serializePersonNames(ValidationUtils.present(publication.getAuthor()) ? publication.getAuthor() : publication.getEditor());
		((TextView) this.findViewById(R.id.authors)).setText(persons);
		((TextView) this.findViewById(R.id.abstract_text)).setText(publication.getAbstract());

		final String intrahash = publication.getIntraHash();
		final Cursor cursor = this.getContentResolver().query(ItemProvider.getDocumentsContentUri(this), null, DOCUMENTS_OF_POST, new String[] { intrahash }, null);
		final ViewGroup documentsContainer = (ViewGroup) this.findViewById(R.id.documents_container);
		final LayoutInflater inflater = this.getLayoutInflater();
		for (final Document document : DatabaseUtils.convertDocuments(cursor)) {
			final View documentView = inflater.inflate(R.layout.document, documentsContainer, false);
			((TextView) documentView.findViewById(R.id.document_name)).setText(document.getFileName());
			documentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Each listener captures its own row's document along with the shared
					// intrahash, so a tap opens that row's file.
					ShowPublicationDetailsActivity.this.openDocument(intrahash, document);
				}
			});
			documentsContainer.addView(documentView);
		}
		// The cursor is closed only after convertDocuments has read it; the rows keep Document
		// objects, not the cursor.
		cursor.close();
	}

	/**
	 * Opens the document's file in a viewer for its type.
	 */
	private void openDocument(final String intrahash, final Document document) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// The MIME type is guessed from the file name's extension; an unknown extension gives
		// null, so the intent carries no type.
		intent.setDataAndType(Uri.parse(FileManager.getPathToDocument(this, intrahash, document)), URLConnection.guessContentTypeFromName(document.getFileName()));
		try {
			this.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			// no viewer for this type
			Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
