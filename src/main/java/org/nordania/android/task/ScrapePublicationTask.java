package org.nordania.android.task;

import org.nordania.android.utils.AsyncTask;
import org.nordania.model.BibTex;
import org.nordania.model.Post;

// SKELETON: to be written (issue 6)
public class ScrapePublicationTask extends AsyncTask<String, Void, Post<BibTex>> {
	private final String host;

	public ScrapePublicationTask(final String host) {
		this.host = host;
	}

	@Override
	protected Post<BibTex> doInBackground(final String... params) {
		return null;
	}
}
