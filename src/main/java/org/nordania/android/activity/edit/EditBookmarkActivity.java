/*
 * Supplies the bookmark-specific parts of the generic post editor: its layout, a fresh Bookmark,
 * and the transfer of URL, title and description between three edit texts and the post. Post-level
 * fields go through the superclass populate methods, and then the description is added on top. The
 * URL and title are handled by the separate resource methods. Validation checks both and shows one
 * toast per failed check.
 */
package org.nordania.android.activity.edit;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import org.nordania.android.base.R;
import org.nordania.android.utils.ModelUtils;
import org.nordania.model.Bookmark;
import org.nordania.model.Post;
import org.nordania.util.ValidationUtils;

public class EditBookmarkActivity extends AbstractEditPostActivity<Bookmark> {

  /* edit texts to edit a bookmark */
  private EditText mUrlInput;
  private EditText mTitleInput;
  private EditText mDescriptionInput;

  /**
   * The fields come from the add_bookmark layout named by getContentView and stay null until this
   * runs.
   */
  @Override
  protected void onInternalCreate(final Bundle savedInstanceState) {
    // get edit texts
    mUrlInput = (EditText) findViewById(R.id.url_edit);
    mTitleInput = (EditText) findViewById(R.id.title_edit);
    this.mDescriptionInput = (EditText) findViewById(R.id.description_edit);
  }

  @Override
  protected int getContentView() {
    return R.layout.add_bookmark;
  }

  @Override
  protected Bookmark createResource() {
    return new Bookmark();
  }

  @Override
  protected void populatePostWithView(final Post<Bookmark> post) {
    // The superclass fills the shared post fields; only the description is specific to bookmarks.
    super.populatePostWithView(post);
    post.setDescription(mDescriptionInput.getText().toString());
  }

  @Override
  protected void populateResourceWithView(final Bookmark resource) {
    // The URL is trimmed so surrounding spaces from a paste do not fail URL validation; the title
    // is kept exactly as typed.
    resource.setUrl(mUrlInput.getText().toString().trim());
    resource.setTitle(mTitleInput.getText().toString());
  }

  @Override
  protected void populateViewWithPost(final Post<Bookmark> post) {
    super.populateViewWithPost(post);
    mDescriptionInput.setText(post.getDescription());
  }

  @Override
  protected void populateViewWithResource(final Bookmark bookmark) {
    mUrlInput.setText(bookmark.getUrl());
    mTitleInput.setText(bookmark.getTitle());
  }

  @Override
  protected boolean validateResource(final Bookmark bookmark) {
    // Both checks always run, so a post with a bad URL and an empty title shows two toasts and
    // returns false.
    boolean isOkay = true;
    // validate URL
    if (!ModelUtils.isValidURL(bookmark.getUrl())) {
      isOkay = false;
      showToast(getText(R.string.not_valid_url), Toast.LENGTH_SHORT);
    }

    // validate title
    if (!ValidationUtils.present(bookmark.getTitle())) {
      isOkay = false;
      showToast(getText(R.string.not_valid_title), Toast.LENGTH_SHORT);
    }

    return isOkay;
  }

  @Override
  protected int getDuplicateErrorMessageId() {
    return R.string.duplicate_bookmark;
  }

}
