/*
 * Handles text shared from another app through a send intent. If the publications preference is on
 * and the scraper repository supports the URL, it shows a scraping screen and runs a background
 * scrape. A successful result enables a button that opens the publication editor with the scraped
 * post. Otherwise it builds a bookmark post from the shared text and subject and opens the
 * bookmark editor at once. Both editors are started through openResourceEditor, which then
 * finishes this activity, and the running scrape task is kept so onDestroy can cancel it.
 */
package org.nordania.android.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;

import org.nordania.android.base.R;
import org.nordania.android.task.ScrapePublicationTask;
import org.nordania.android.utils.AsyncTask;
import org.nordania.android.utils.NetworkUtils;
import org.nordania.android.utils.ScraperRepository;
import org.nordania.android.utils.parcel.PostParcel;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.util.GroupUtils;

/**
 * This activity is called if another application passes a url to nordania.
 * The url will be scraped and the user will be able to post it.
 *
 */
public class AddUrlActivity extends Activity {

  /**
   * Held in a field only so onDestroy can cancel a scrape that is still running.
   */
  private ScrapePublicationTask scrapeTask;
  private Button postPublButton;
  private TextView infoText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    final Intent intent = this.getIntent();
    // Only a send intent is handled here; for any other intent no layout or task is set up.
    if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
      // EXTRA_TEXT is taken as the URL and EXTRA_SUBJECT as the title; getStringExtra gives null
      // for an extra the sender left out.
      String url = intent.getStringExtra(Intent.EXTRA_TEXT);
      String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // The scraping path needs both the publications preference (default false) and scraper
      // support for the URL; failing either, the shared text becomes a bookmark.
      if (prefs.getBoolean("show_publications", false) &&
          ScraperRepository.getInstance().supportsUrl(this, url)) {
        setContentView(R.layout.scraping_view);
        // These fields are set only on the scraping path, so scrapingFailed and the callback below
        // rely on this layout being in place.
        postPublButton = (Button) findViewById(R.id.scrapingPostPublication);
        infoText = (TextView) findViewById(R.id.scrapingInfoText);
        // Without a network the task is never created, so onDestroy finds scrapeTask null and has
        // nothing to cancel.
        if (!NetworkUtils.isNetworkAvailable(this)) {
          scrapingFailed(R.string.scrapingFailureNetwork);
        } else {
          scrapeTask = new ScrapePublicationTask(getString(R.string.webservice));
          scrapeTask.setCallback(new AsyncTask.AsyncTaskCallback<Post<BibTex>>() {
            // A null result counts as a failed scrape; either way the progress bar is hidden
            // first.
            public void gotResult(final Post<BibTex> result) {

              ProgressBar progressbar = (ProgressBar) findViewById(R.id.scrapingProgressBar);
              progressbar.setVisibility(View.GONE);

              if (result == null) {
                scrapingFailed(R.string.scrapingFailure);
              } else {
                /* change view
                 */
                infoText.setText(getResources().getString(R.string.scrapingSuccess));
                // The button becomes usable only once a result exists, and the listener captures
                // that post so a click hands it to the publication editor.
                postPublButton.setClickable(true);
                postPublButton.setOnClickListener(new View.OnClickListener() {

                  public void onClick(final View view) {
                    openPublicationEditor(result);
                  }
                });
              }
            }
          });
          scrapeTask.execute(url);
        }
      } else {
        // The bookmark path sets no layout and leaves through openResourceEditor, which finishes
        // this activity.
        openBookmarkEditor(createBookmarkPost(url, title));
      }
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    // a scrape that is still running no longer touches this activity's views
    if (scrapeTask != null) {
      scrapeTask.cancel(true);
    }
    super.onDestroy();
  }

  /**
   * Replaces the info text with the given message and hides both the post button and the progress
   * bar; it works only with the scraping layout set in onCreate.
   */
  private void scrapingFailed(final int errorTextId) {
    infoText.setText(getResources().getString(errorTextId));
    postPublButton.setVisibility(View.GONE);
    findViewById(R.id.scrapingProgressBar).setVisibility(View.GONE);
  }

  /**
   * Builds a new post whose resource is a bookmark with just the given title and URL, either of
   * which may be null.
   */
  protected Post<Bookmark> createBookmarkPost(final String url,
                                              final String title) {
    final Bookmark bookmark = new Bookmark();
    bookmark.setTitle(title);
    bookmark.setUrl(url);

    final Post<Bookmark> post = new Post<Bookmark>();
    post.setResource(bookmark);
    return post;
  }

  /**
   * Starts the edit activity.
   *
   * @param activity Activity class which should be started.
   * @param post     The post which should be edited.
   */
  protected <RESOURCE extends Resource> void openResourceEditor(
          final Class<? extends AbstractEditPostActivity<?>> activity,
          final Post<RESOURCE> post) {
    final Intent intent = new Intent(this, activity);

    /* if no group is selected, add public group */
    if (post.getGroups().isEmpty()) {
      // Changes the caller's post in place: an empty group set becomes a one-element set holding
      // the public group, so the editor receives at least one group.
      post.setGroups(Collections.singleton(GroupUtils.getPublicGroup()));
    }

    // The post travels as a PostParcel under the POST extra, and the intent carries the add
    // action.
    intent.putExtra("org.nordania.android.POST", new PostParcel(post));
    intent.setAction("org.nordania.android.ACTION_ADD");
    this.startActivity(intent);
    // Finishing drops this activity from the back stack, so leaving the editor does not return
    // here.
    this.finish();
  }


  /**
   * Starts the bookmark editor to post a bookmark.
   *
   * @param post
   */
  protected void openBookmarkEditor(final Post<Bookmark> post) {
    openResourceEditor(EditBookmarkActivity.class, post);
  }

  /**
   * Starts the publication editor to post a publication.
   *
   * @param post
   */
  protected void openPublicationEditor(final Post<BibTex> post) {
    openResourceEditor(EditPublicationActivity.class, post);
  }
}
