package org.nordania.android.activity.edit;

import android.os.Bundle;

import org.nordania.android.base.R;
import org.nordania.model.BibTex;

// SKELETON: to be written (issue 4)
public class EditPublicationActivity extends AbstractEditPostActivity<BibTex> {
	@Override
	protected int getContentView() {
		return R.layout.add_publication;
	}

	@Override
	protected void onInternalCreate(final Bundle savedInstanceState) {
	}

	@Override
	protected BibTex createResource() {
		return new BibTex();
	}

	@Override
	protected void populateResourceWithView(final BibTex resource) {
	}

	@Override
	protected void populateViewWithResource(final BibTex resource) {
	}

	@Override
	protected boolean validateResource(final BibTex resource) {
		return true;
	}

	@Override
	protected int getDuplicateErrorMessageId() {
		return 0;
	}
}
