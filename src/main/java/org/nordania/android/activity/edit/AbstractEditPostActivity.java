package org.nordania.android.activity.edit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import org.nordania.model.Post;
import org.nordania.model.Resource;

// SKELETON: to be written (issue 4)
public abstract class AbstractEditPostActivity<R extends Resource> extends Activity {
	protected abstract int getContentView();

	protected abstract void onInternalCreate(final Bundle savedInstanceState);

	protected abstract R createResource();

	protected void populatePostWithView(final Post<R> post) {
	}

	protected abstract void populateResourceWithView(final R resource);

	protected void populateViewWithPost(final Post<R> post) {
	}

	protected abstract void populateViewWithResource(final R resource);

	protected abstract boolean validateResource(final R resource);

	protected abstract int getDuplicateErrorMessageId();

	protected void showToast(final CharSequence text, final int duration) {
		Toast.makeText(this, text, duration).show();
	}
}
