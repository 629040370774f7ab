/*
 * Shows the user's stored posts in a shelf grid, as either bookmarks or publications, and handles
 * the actions around them: switching type, tag filtering, search, sync, barcode and QR scanning,
 * and scraping. The current type lives in postShelfResource, which supplies the projection, sort
 * order, adapter, default cover and edit and detail targets. updateView combines it with the
 * filtered_tags preference to build a provider query and a new adapter. Covers are held back while
 * the grid flings: touch, scroll and selection callbacks post a single LOAD_COVERS_MESSAGE_ID
 * message to CoverHandler, which calls loadCovers on the visible cells. A scan result leads to a
 * post menu, a bookmark editor or a scrape task whose result opens the publication editor, and the
 * dialogs shown along the way are restored after the activity is recreated.
 */
package org.nordania.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nordania.android.App;
import org.nordania.android.activity.details.ShowPublicationDetailsActivity;
import org.nordania.android.activity.edit.EditBookmarkActivity;
import org.nordania.android.activity.edit.EditPublicationActivity;
import org.nordania.android.activity.service.LoginActivity;
import org.nordania.android.activity.service.SettingsActivity;
import org.nordania.android.activity.util.BookmarkShelfResource;
import org.nordania.android.activity.util.PostShelfResource;
import org.nordania.android.activity.util.PublicationShelfResource;
import org.nordania.android.adapter.holder.ResourceHolder;
import org.nordania.android.base.R;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.service.NordaniaService;
import org.nordania.android.task.ScrapePublicationTask;
import org.nordania.android.utils.AsyncTask.AsyncTaskCallback;
import org.nordania.android.utils.ContentUrisUtils;
import org.nordania.android.utils.CustomExceptionHandler;
import org.nordania.android.utils.FileManager;
import org.nordania.android.utils.ItemAdapter;
import org.nordania.android.utils.NetworkUtils;
import org.nordania.android.utils.parcel.PostParcel;
import org.nordania.android.view.ShelfView;
import org.nordania.common.exceptions.UnsupportedResourceTypeException;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.factories.ResourceFactory;
import org.nordania.util.ValidationUtils;
import org.nordania.util.id.ISBNUtils;

public class PostShelfActivity extends Activity implements OnTouchListener,
		OnItemClickListener, OnScrollListener, OnItemSelectedListener,
		OnSharedPreferenceChangeListener {

	/**
	 * Request code used to start LoginActivity; a cancelled login with this code finishes the
	 * activity in onActivityResult.
	 */
	private static final int LOGIN_REQUEST = 22;

	/**
	 * Request code for the ZXing scan started from showMore; only a RESULT_OK answer with this
	 * code is parsed.
	 */
	private static final int QRCODE_REQUEST = 42;

	/**
	 * One static builder, reset with setLength(0) before each search to build the LIKE pattern;
	 * every instance of this class shares it.
	 */
	private static final StringBuilder searchPatternBuilder = new StringBuilder();

	/**
	 * Static array that onNewIntent refills with the same pattern in both slots; as many of them
	 * as the search restriction holds placeholders are passed as the selection arguments.
	 */
	private static final String[] selectionArgsRestricted = new String[2];

	/**
	 * Bundle key; restoreSavedInstanceState acts on at most one of the three dialog flags, checked
	 * in this order: progress, scrape failure, no network.
	 */
	private static final String PROGRESS_SHOWING = "progressShowing";
	
	private static final String ISBN_NOT_FOUND_DIALOG = "isbnNotFoundDialog";

	private static final String NO_NETWORK_DIALOG = "noNetworkDialog";

	/**
	 * Message "what" value for CoverHandler; calling removeMessages on this id before each send
	 * keeps at most one cover load queued.
	 */
	private static final int LOAD_COVERS_MESSAGE_ID = 84;

	/**
	 * Delay in milliseconds before covers load when a fling ends while the finger is still down;
	 * once the finger is up the delay is 0.
	 */
	private static final int DELAY_SHOW_COVERS = 550;

	/**
	 * Last state reported to onScrollStateChanged, or forced to idle by onItemSelected; compared
	 * with FLING to decide whether covers may load.
	 */
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * True from the moment a cover load is queued until loadCovers runs; set back to false when a
	 * fling starts and cancels the load.
	 */
	private boolean pendingCoverUpdate = false;

	/**
	 * Strategy object for the current type, replaced only in setResourceType; all type-specific
	 * behaviour in this activity goes through it.
	 */
	private PostShelfResource<? extends Resource> postShelfResource;
	/**
	 * Closed and replaced by updateView and by a search; it is moved to a row before a detail
	 * intent is built from it.
	 */
	protected Cursor cursor;
	/**
	 * A new adapter is created on every updateView, while a search only swaps the cursor of the
	 * existing one.
	 */
	protected CursorAdapter adapter;
	private ShelfView shelfView;
	private RadioGroup resourceSwitcher;
	private CoverHandler handler;
	/**
	 * True when the last touch event was ACTION_UP or ACTION_CANCEL; lets a fling that ends load
	 * covers without the delay.
	 */
	private boolean fingerUp;

	/**
	 * Handed over across configuration changes through onRetainNonConfigurationInstance, so the
	 * progress dialog can be restored together with the task.
	 */
	private ScrapePublicationTask scrapeTask;
	/**
	 * The callback dismisses the progress dialog shown after execute, then shows the failure
	 * dialog for a null result, or opens the scraped post in the editor with its tags removed.
	 * After a configuration change the task is given the new activity's callback.
	 */
	private final AsyncTaskCallback<Post<BibTex>> scrapeCallback = new AsyncTaskCallback<Post<BibTex>>() {
		/** {@inheritDoc} */
		@Override
		public void gotResult(final Post<BibTex> result) {
			PostShelfActivity.this.scrapeProgressDialog.dismiss();
			if (result == null) {
				PostShelfActivity.this.scrapingFailedDialog();
			} else {
				result.getTags().clear();
				PostShelfActivity.this.editPost(result);
			}
		}
	};
	private ProgressDialog scrapeProgressDialog;
	private AlertDialog scrapingFailedDialog;
	private AlertDialog noNetworkDialog;
	private Pattern systemPattern;
	/**
	 * Holds the Class of the shown resource; setResourceType compares it with equals, so switching
	 * to the same class does nothing.
	 */
	private Object resourceType;
	private ImageButton syncButton;
	private ImageButton tagButton;
	private View resourceSwitcherContainer;

	/**
	 * Called, when this activity starts.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String systemUrl = this.getString(R.string.webservice);
		this.systemPattern = Pattern.compile("https?://(www.)?"
				+ systemUrl + "/(bibtex|publication)/2([0-9a-fA-F]{32})/(.+)");

		final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The activity listens for changes to filtered_tags, show_bookmarks and show_publications
		// for as long as it lives.
		defaultPreferences.registerOnSharedPreferenceChangeListener(this);
		this.setContentView(R.layout.main);
		this.shelfView = (ShelfView) this.findViewById(R.id.grid_shelfview);
		this.registerForContextMenu(this.shelfView);
		this.shelfView.setOnTouchListener(this);
		this.shelfView.setOnItemClickListener(this);
		this.handler = new CoverHandler();
		this.shelfView.setOnScrollListener(this);
		this.shelfView.setOnItemSelectedListener(this);
		this.resourceSwitcher = (RadioGroup) this.findViewById(R.id.resourceswitcher);
		// The radio index picks the type: child 0 means bookmarks, any other child means
		// publications. setResourceType checks the matching button itself, which fires this
		// listener again, but that second call sees the same class and returns without doing
		// anything.
		this.resourceSwitcher.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			/** {@inheritDoc} */
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				
				// The type is chosen by the checked button's position among the group's children,
				// not by its id.
				final int checkedButtonId = group.getCheckedRadioButtonId();
				final View rb = group.findViewById(checkedButtonId);
				final int index = group.indexOfChild(rb);
				
				final Class<? extends Resource> resourceClass;
				if (index == 0) {
					resourceClass = Bookmark.class;
				} else {
					resourceClass = BibTex.class;
				}
				PostShelfActivity.this.setResourceType(resourceClass);
			}
		});
		// tagButton must be looked up before setResourceType runs below, because updateView sets
		// its image.
		this.tagButton = (ImageButton) this.findViewById(R.id.tagSelector);
		this.syncButton = (ImageButton) this.findViewById(R.id.sync_button);
		this.resourceSwitcherContainer = this.findViewById(R.id.resource_switcher_container);

		// With readAgain set to false, the XML defaults are written only if they were never
		// applied before, so the user's own choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// The switcher is offered only when both types are enabled; getBoolean returns false when
		// a key is absent.
		if (!defaultPreferences.getBoolean("show_bookmarks", false) || !defaultPreferences.getBoolean("show_publications", false)) {
			this.resourceSwitcherContainer.setVisibility(View.GONE);
		}

		// The last selected type is read from preferences, defaulting to "bookmark";
		// setResourceType then builds postShelfResource and runs the first query.
		final Class<? extends Resource> resourceClass = ResourceFactory.getResourceClass(defaultPreferences.getString("selected_resource", "bookmark"));
		this.setResourceType(resourceClass);
		
		this.registerUncaughtExceptionHandler();

		// A bundle is present only when the activity is recreated; restoring it reopens whichever
		// dialog was showing before.
		if (ValidationUtils.present(savedInstanceState)) {
			this.restoreSavedInstanceState(savedInstanceState);
		}

		// Without valid settings the login screen is started for a result; if the user cancels it,
		// this activity finishes.
		if (!App.validSettings(this)) {
			final Intent startLogin = new Intent(this, LoginActivity.class);
			this.startActivityForResult(startLogin, PostShelfActivity.LOGIN_REQUEST);
		}

		final Intent intent = this.getIntent();
		if (ValidationUtils.present(intent)) {
			this.handleIntent(intent);
		}
		
		// Queries again; updateView first closes the cursor opened by the call inside
		// setResourceType.
		this.updateView();
	}

	/**
	 * Switches the shelf between bookmarks and publications. Nothing happens if the class equals
	 * the current one; otherwise the choice is stored in selected_resource for the next start, a
	 * matching PostShelfResource is built, the matching radio button is checked and the view is
	 * queried again. Only Bookmark and BibTex are accepted; any other class throws
	 * UnsupportedResourceTypeException.
	 */
	private void setResourceType(Class<? extends Resource> resourceClass) {
		if (resourceType == null || !resourceType.equals(resourceClass)) {
			resourceType = resourceClass;
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("selected_resource", ResourceFactory.getResourceName(resourceClass)).commit();
			
			final RadioButton radioButton;
			if (resourceType == Bookmark.class) {
				postShelfResource = new BookmarkShelfResource();
				radioButton = (RadioButton) this.resourceSwitcher.getChildAt(0);
			} else if (resourceType == BibTex.class) {
				postShelfResource = new PublicationShelfResource();
				radioButton = (RadioButton) this.resourceSwitcher.getChildAt(1);
			} else {
				throw new UnsupportedResourceTypeException();
			}
			radioButton.setChecked(true);
			this.updateView();
		}
	}

	/**
	 * Shows a prompt to run the first sync when the intent carries ASK_FOR_SYNC. The extra is
	 * removed first, so a second call with the same Intent object does not ask again. Confirming
	 * calls startSync; cancelling does nothing.
	 */
	private void handleIntent(final Intent intent) {
		if (intent.getBooleanExtra("org.nordania.android.ASK_FOR_SYNC", false)) {
			intent.removeExtra("org.nordania.android.ASK_FOR_SYNC");
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String syncTitle = this.getString(R.string.sync);
			builder.setTitle(syncTitle);
			builder.setMessage(R.string.first_sync);
			builder.setPositiveButton(syncTitle, new DialogInterface.OnClickListener() {
				/** {@inheritDoc} */
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					PostShelfActivity.this.startSync(null);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		this.getMenuInflater().inflate(R.menu.post_shelf_context, menu);
		// The menu header shows the title text of the long-pressed cell, found through the target
		// view in the adapter's menu info.
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		final TextView titleView = (TextView) info.targetView.findViewById(R.id.title);
		menu.setHeaderTitle(titleView.getText());
	}

	/**
	 * Reopens at most one dialog, chosen by the flags that onSaveInstanceState wrote. For the
	 * progress dialog, the running scrape task is taken back from getLastNonConfigurationInstance
	 * so that the new dialog belongs to the same task, whose result now comes to this activity.
	 */
	protected void restoreSavedInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState.getBoolean(PostShelfActivity.PROGRESS_SHOWING)) {
			this.scrapeTask = (ScrapePublicationTask) this.getLastNonConfigurationInstance();
			// After the process was ended there is no task left to wait for.
			if (this.scrapeTask != null) {
				this.scrapeTask.setCallback(this.scrapeCallback);
				this.showProgressDialog();
			}
		} else if (savedInstanceState.getBoolean(PostShelfActivity.ISBN_NOT_FOUND_DIALOG)) {
			this.scrapingFailedDialog();
		} else if (savedInstanceState.getBoolean(PostShelfActivity.NO_NETWORK_DIALOG)) {
			this.showNoNetworkAlertDialog();
		}
	}

	private void showProgressDialog() {
		// Indeterminate and not cancelable, so it stays open until the scrape callback dismisses
		// it.
		this.scrapeProgressDialog = ProgressDialog.show(this, this.getText(R.string.fetching_data), this.getText(R.string.in_progress), true, false);
	}

	/**
	 * Show that scraping failed.
	 */
	private void scrapingFailedDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.failed);
		builder.setMessage(R.string.no_entries_found);
		builder.setPositiveButton(R.string.ok, null);
		// The shown dialog is kept in a field so onSaveInstanceState can test isShowing on it.
		this.scrapingFailedDialog = builder.show();
	}

	private void showNoNetworkAlertDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.failed).setMessage(R.string.error_no_network)
		.setPositiveButton(R.string.ok, null);
		this.noNetworkDialog = builder.show();
	}
	
	/** {@inheritDoc} */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the running scrape task, or null, to the next instance after a configuration
		// change.
		return this.scrapeTask;
	}

	/**
	 * Remembers which dialogs are showing.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each flag is true only if the dialog exists and is still showing; dialogs that were
		// dismissed are not restored.
		outState.putBoolean(PostShelfActivity.PROGRESS_SHOWING, this.scrapeProgressDialog != null && this.scrapeProgressDialog.isShowing());
		outState.putBoolean(PostShelfActivity.ISBN_NOT_FOUND_DIALOG, this.scrapingFailedDialog != null && this.scrapingFailedDialog.isShowing());
		outState.putBoolean(PostShelfActivity.NO_NETWORK_DIALOG, this.noNetworkDialog != null && this.noNetworkDialog.isShowing());
	}

	/**
	 * Rebuilds the shelf for the current type and tag filter. The previous cursor is closed, and
	 * the posts URI gets a resourcetype parameter plus, when filtered_tags is non-empty, a tags
	 * parameter. The tag button image shows whether a filter is active. A new adapter, given the
	 * type's default drawable, replaces the old one on the grid.
	 */
	private void updateView() {
		if (ValidationUtils.present(this.cursor)) {
			this.stopManagingCursor(this.cursor);
			this.cursor.close();
		}

        final Uri.Builder builder = ItemProvider.getPostsContentUri(this).buildUpon();
        ContentUrisUtils.appendParam(builder, "resourcetype", ResourceFactory.getResourceName(this.postShelfResource.getResourceType()));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String tags = prefs.getString("filtered_tags", null);
        if (ValidationUtils.present(tags)) {
        	this.tagButton.setImageResource(R.drawable.ab_tags_selected);
            ContentUrisUtils.appendParam(builder, "tags", tags);
        } else {
        	this.tagButton.setImageResource(R.drawable.ab_tags);
        }

        // managedQuery ties the cursor to the activity lifecycle; the projection and sort order
        // come from postShelfResource.
        this.cursor = this.managedQuery(builder.build(), this.getProjection(), null, null, this.getDefaultSortOrder());
        this.adapter = this.postShelfResource.createAdapter(this.cursor, this.getDefaultDrawable(), this);
        this.shelfView.setAdapter(this.adapter);
	}

	protected String[] getProjection() {
		return this.postShelfResource.getProjection();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Queues a cover load when a gesture ends, by ACTION_UP or ACTION_CANCEL, unless the grid
		// is flinging; in that case onScrollStateChanged schedules the load instead. Returning
		// false leaves the event to the grid for scrolling and clicks.
		final int action = event.getAction();
		this.fingerUp = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
		if (this.fingerUp && this.scrollState != OnScrollListener.SCROLL_STATE_FLING) {
			this.initCoverLoading();
		}
		return false;
	}

	private void initCoverLoading() {
		final CoverHandler handler = this.handler;
		// The message carries this activity as obj for CoverHandler. Removing the queued messages
		// first leaves this one as the only pending load, and it is sent without delay.
		final Message message = handler.obtainMessage(LOAD_COVERS_MESSAGE_ID, this);
		handler.removeMessages(LOAD_COVERS_MESSAGE_ID);
		this.pendingCoverUpdate = true;
		handler.sendMessage(message);
	}

	/**
	 * Sets the cover of every visible cell whose holder still has queryCover set. The stored cover
	 * is taken from FileManager by intraHash, or the type's default drawable when none exists. The
	 * flag is then cleared so each cell is loaded only once. Positions without a child view are
	 * logged and skipped.
	 */
	private void loadCovers() {
		this.pendingCoverUpdate = false;
		final ShelfView gridView = this.shelfView;

		final int firstVisiblePosition = gridView.getFirstVisiblePosition();
		final int lastVisiblePosition = gridView.getLastVisiblePosition();

		// Example: if positions 12 to 20 are visible, they map to child views 0 to 8.
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
			// child views are indexed relative to the first visible position
			final View view = gridView.getChildAt(i - firstVisiblePosition);
			if (!ValidationUtils.present(view)) {
				Log.e("", "position was " + i + " (" + firstVisiblePosition + "-" + lastVisiblePosition + ")");
				continue;
			}
			final ResourceHolder holder = (ResourceHolder) view.getTag();
			// Holders without the flag already show their cover and are left untouched.
			if (holder.queryCover) {
				final String intraHash = holder.intraHash;
				Drawable cover = FileManager.getCover(this, this.getResources(), intraHash);
				if (cover == null) {
					cover = this.getDefaultDrawable();
				}
				holder.image.setImageDrawable(cover);
				holder.queryCover = false;
			}
		}
	}
	
	private Drawable getDefaultDrawable() {
		// A fresh drawable is built by the current type from the resources on every call.
		return this.postShelfResource.createDefaultDrawable(this.getResources());
	}

	/** {@inheritDoc} */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this new intent from now on.
		this.setIntent(intent);

		// A search query becomes the LIKE pattern %query% (for example, java gives %java%), passed
		// for each placeholder of the type's search restriction. Like updateView, the URI
		// names the shown type, but it gets no tags parameter, and the existing adapter is kept
		// with only its cursor swapped.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);

			searchPatternBuilder.setLength(0);
			final String selectionRestricted = searchPatternBuilder.append('%')
			.append(query).append('%').toString();
			PostShelfActivity.selectionArgsRestricted[0] = selectionRestricted;
			PostShelfActivity.selectionArgsRestricted[1] = selectionRestricted;

			final String restriction = this.postShelfResource.getSearchRestriction();
			this.stopManagingCursor(this.cursor);
			this.cursor.close();
			this.cursor = this.managedQuery(
				ContentUrisUtils.withAppendedParam(ItemProvider.getPostsContentUri(this), "resourcetype", ResourceFactory.getResourceName(this.postShelfResource.getResourceType())),
				this.getProjection(),
				restriction,
				Arrays.copyOf(PostShelfActivity.selectionArgsRestricted, restriction.replaceAll("[^?]", "").length()),
				this.getDefaultSortOrder()
			);
			this.adapter.changeCursor(this.cursor);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// Moves the cursor to the long-pressed position and acts on that row's intrahash (column 2
		// of both projections) as the chosen item says.
		this.cursor.moveToPosition(info.position);
		final String intrahash = this.cursor.getString(2);
		if (item.getItemId() == R.id.context_item_show_details) {
			this.startActivity(new Intent(this, this.postShelfResource.getDetailsView()).putExtra("org.nordania.android.INTRAHASH", intrahash));
		} else if (item.getItemId() == R.id.context_item_edit) {
			this.editPost(intrahash);
		} else if (item.getItemId() == R.id.context_item_delete) {
			this.deletePost(intrahash);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks NordaniaService to delete the post with this intrahash; the method returns as soon as
	 * the service is started.
	 */
	protected void deletePost(final String intrahash) {
		final Intent intent = new Intent(this, NordaniaService.class);
		intent.setAction("org.nordania.android.DELETE_POST");
		intent.putExtra("org.nordania.android.INTRAHASH", intrahash);
		this.startService(intent);
	}

	/**
	 * Opens the current type's edit activity for an existing post, identified by its intrahash and
	 * ACTION_EDIT.
	 */
	protected void editPost(final String intrahash) {
		final Intent editIntent = new Intent(this, this.postShelfResource.getEditActivityClass());
		editIntent.setAction("org.nordania.android.ACTION_EDIT");
		editIntent.putExtra("org.nordania.android.INTRAHASH", intrahash);
		this.startActivity(editIntent);
	}

	/**
	 * Opens the publication editor in add mode, with the scraped post passed as a PostParcel.
	 */
	protected void editPost(final Post<BibTex> result) {
		final Intent intent = new Intent(this, EditPublicationActivity.class);
		intent.setAction("org.nordania.android.ACTION_ADD");
		intent.putExtra("org.nordania.android.POST", new PostParcel(result));
		this.startActivity(intent);
	}

	protected String getDefaultSortOrder() {
		return this.postShelfResource.getDefaultSortOrder();
	}

	/**
	 * Builds, without showing it, the dialog offered when no barcode scanner is installed; yes
	 * opens the scanner's market page, and no just closes it.
	 */
	protected AlertDialog.Builder createZXIngDialog() {
		final AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
		downloadDialog.setTitle(R.string.barcode_scanner);
		downloadDialog.setMessage(R.string.barcore_requirement);
		downloadDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			/** {@inheritDoc} */
			@Override
			public void onClick(final DialogInterface dialogInterface, final int i) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, App.ThirdPartyApps.ZXing.MARKET_URI);
				PostShelfActivity.this.startActivity(intent);
			}
		});
		downloadDialog.setNegativeButton(R.string.no, null);
		return downloadDialog;
	}

	/** {@inheritDoc} */
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		final CoverHandler handler = this.handler;
		// Leaving a fling queues a cover load, at once if the finger is already up and after
		// DELAY_SHOW_COVERS otherwise; entering a fling cancels any queued load. Other transitions
		// only update the stored state. Example: FLING followed by IDLE with fingerUp false posts
		// the load 550 ms later.
		if (this.scrollState == OnScrollListener.SCROLL_STATE_FLING && scrollState != OnScrollListener.SCROLL_STATE_FLING) {
			final Message message = handler.obtainMessage(LOAD_COVERS_MESSAGE_ID, this);
			handler.removeMessages(LOAD_COVERS_MESSAGE_ID);
			handler.sendMessageDelayed(message, this.fingerUp ? 0 : PostShelfActivity.DELAY_SHOW_COVERS);
			this.pendingCoverUpdate = true;
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			this.pendingCoverUpdate = false;
			handler.removeMessages(LOAD_COVERS_MESSAGE_ID);
		}
		// Stored last, because the checks above compare the previous state with the new one.
		this.scrollState = scrollState;
	}

	/** {@inheritDoc} */
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
	}

	/**
	 * Created in onCreate on the main thread, so loadCovers runs there and may touch views. The
	 * activity arrives in msg.obj, and any other "what" value is ignored.
	 */
	private class CoverHandler extends Handler {
		/** {@inheritDoc} */
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case LOAD_COVERS_MESSAGE_ID:
				final PostShelfActivity activity = (PostShelfActivity) msg.obj;
				activity.loadCovers();
				break;
			}
		}
	}

	/** {@inheritDoc} */
	public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		// A selection change while the grid is not idle, such as one from a keypad, counts as the
		// end of scrolling: the state is reset to idle and covers load at once.
		if (this.scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			this.scrollState = OnScrollListener.SCROLL_STATE_IDLE;
			this.initCoverLoading();
		}
	}

	/** {@inheritDoc} */
	public void onNothingSelected(final AdapterView<?> adapterView) {
	}

	/** {@inheritDoc} */
	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
		// Moves the cursor to the tapped row so postShelfResource can build the detail intent from
		// that row.
		this.cursor.moveToPosition(pos);
		final Intent intent = this.postShelfResource.getIntent(this, this.cursor);
		this.startActivity(intent);
	}

	/**
	 * Registers the custom exception handler
	 */
	protected void registerUncaughtExceptionHandler() {
		// The instanceof check installs the reporting handler only once per process, even when the
		// activity is created again.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("http://" + this.getString(R.string.webservice) + "/scrapingservice/android/logging"));
		}
	}

	/**
	 * Handles the requested return Objects
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Login requested
		if (requestCode == PostShelfActivity.LOGIN_REQUEST && resultCode == RESULT_CANCELED) {
			// A cancelled login closes the shelf.
			this.finish();
		}

		// NordaniaService sends the pending result of startSync, whose request code is
		// SYNC_RESULT_CODE, with that code when the sync has ended: the sync button is enabled again
		// and stops spinning.
		if (requestCode == NordaniaService.SYNC_RESULT_CODE && resultCode == NordaniaService.SYNC_RESULT_CODE) {
			this.syncButton.setEnabled(true);
			this.syncButton.clearAnimation();
		}

		// QRCode Scanning
		if (requestCode == QRCODE_REQUEST && resultCode == RESULT_OK) {
			// The scanner returns the scanned text in the SCAN_RESULT extra.
			final String scanResult = data.getStringExtra("SCAN_RESULT");
			if (ValidationUtils.present(scanResult)) {
				// links to posts of the system: .../(bibtex|publication)/2<intrahash>/<user>
				final Matcher matcher = this.systemPattern.matcher(scanResult);
				if (matcher.matches()) {
					final String intrahash = matcher.group(3);
					final String username = matcher.group(4);
					// The post is looked up in the provider by intrahash; only the row count is
					// used, so the cursor is not managed and is closed straight away.
					final Cursor cursor = this.getContentResolver().query(
						ContentUrisUtils.withAppendedId(ItemProvider.getPostsContentUri(this), intrahash),
						null, null, null, null
					);
					final int count = cursor.getCount();
					cursor.close();

					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// If no user name is stored, the empty default never equals the scanned user
					// name.
					final String loggedInUser = prefs.getString("username", "");

					final List<String> options = new LinkedList<String>();
					final boolean inDb = count > 0;
					final boolean ownEntry = inDb && loggedInUser.equalsIgnoreCase(username);

					// The offered list depends on the lookup: a stored post gets show, edit and
					// delete, an unknown post gets add, and cancel always comes last. Example: an
					// unknown post yields add and cancel.
					if (inDb) {
						options.add(this.getString(R.string.show_post_details));
						options.add(this.getString(R.string.edit_post));
						options.add(this.getString(R.string.delete_post));
					} else if (!ownEntry) {
						options.add(this.getString(R.string.add_post));
					}
					options.add(this.getString(R.string.cancel));

					final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(this.getString(R.string.options));
					dialog.setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int item) {
							// Clicks are dispatched by index and by inDb, as the list was built: for
							// a stored post, indexes 0, 1 and 2 show, edit and delete it by
							// intrahash; otherwise index 0 scrapes the scanned link. Indexes without
							// a case just close the menu.
							if (inDb) {
								switch (item) {
								case 0: // show
									final Intent showPublicationIntent = new Intent(PostShelfActivity.this, ShowPublicationDetailsActivity.class);
									showPublicationIntent.putExtra("org.nordania.android.INTRAHASH", intrahash);
									PostShelfActivity.this.startActivity(showPublicationIntent);
									break;
								case 1: // edit, in the publication editor whatever type the shelf shows
									PostShelfActivity.this.startActivity(new Intent(PostShelfActivity.this, EditPublicationActivity.class).setAction("org.nordania.android.ACTION_EDIT").putExtra("org.nordania.android.INTRAHASH", intrahash));
									break;
								case 2: // delete
									PostShelfActivity.this.deletePost(intrahash);
									break;
								// cancel
								}
							} else {
								switch (item) {
								case 0: // import
									PostShelfActivity.this.scrape(scanResult, null);
									break;
								}
							}
						}
					}).show();
				} else {
					// Text that is not a post link is searched for an ISBN and an ISSN. If neither
					// is found, it is treated as a URL and opened as a new bookmark in
					// EditBookmarkActivity; otherwise the ISBN, or failing that the ISSN, is
					// scraped.
					final String isbn = ISBNUtils.extractISBN(scanResult);
					final String issn = ISBNUtils.extractISSN(scanResult);
					if (!ValidationUtils.present(isbn) && !ValidationUtils.present(issn)) {
						// Interpret the given value as URL
						final Intent intent = new Intent(this, EditBookmarkActivity.class);
						final Post<Bookmark> post = new Post<Bookmark>();
						final Bookmark bookmark = new Bookmark();
						post.setResource(bookmark);
						bookmark.setUrl(scanResult);
						intent.setAction("org.nordania.android.ACTION_ADD");
						intent.putExtra("org.nordania.android.POST", new PostParcel(post));
						this.startActivity(intent);
					} else {
						this.scrape(null, ValidationUtils.present(isbn) ? isbn : issn);
					}
				}
			}
		}

	}

	/**
	 * Tries to scrape the given entry.
	 * @param url the url to scrape.
	 * @param selectedText the text to scrape, e.g. an ISBN or ISSN.
	 */
	protected void scrape(final String url, final String selectedText) {
		// Without a network only the no-network dialog appears, and no task is created.
		if (NetworkUtils.isNetworkAvailable(this)) {
			this.scrapeTask = new ScrapePublicationTask(this.getString(R.string.webservice));
			this.scrapeTask.setCallback(this.scrapeCallback);
			// When called from the scan handling, exactly one of the two parameters is non-null:
			// either the link or the ISBN or ISSN.
			this.scrapeTask.execute(new String[] { url, selectedText });
			this.showProgressDialog();
		} else {
			this.showNoNetworkAlertDialog();
		}
	}
	
	/**
	 * @return true iff there is a pending cover update. Needed as the update has a delay.
	 */
	public boolean isPendingCoverUpdate() {
		return this.pendingCoverUpdate;
	}

	public int getScrollState() {
		// Returns the last scroll state, which is FLING while covers are held back.
		return this.scrollState;
	}
	
	/**
	 * Opens the tag filter activity.
	 * @param view view the click came from.
	 */
	public void restrictTags(final View view) {
		// This activity reacts to a new filter only through the filtered_tags preference listener.
		final Intent chooseTagsIntent = new Intent(this, ChooseTagsActivity.class);
		this.startActivity(chooseTagsIntent);
	}

	/**
	 * Just a wrapper for the search method to enable a better shortcut.  
	 * @param view view the click came from.
	 */
    public void search(final View view) {
    	// The query is handled where an ACTION_SEARCH intent reaches onNewIntent.
    	this.onSearchRequested();
    }

	/**
	 * Opens add post activity.
	 * @param view view the click came from.
	 */
	public void addPost(final View view) {
		// With no action or extras, the current type's edit activity starts for a new post.
		final Intent intent = new Intent(this, this.postShelfResource.getEditActivityClass());
		this.startActivity(intent);
	}
	
	/**
	 * Starts syncing.
	 * @param view view the click came from.
	 */
	public void startSync(final View view) {
		// The button spins and stays disabled until onActivityResult sees SYNC_RESULT_CODE. The sync
		// runs in NordaniaService, started through a PendingIntent (updated, so that it carries this
		// activity's pending result); the service sends that pending result with that code when the
		// sync has ended. A cancelled intent is only logged.
		final Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_button);
		this.syncButton.startAnimation(loadAnimation);
		
		final Intent syncIntent= new Intent(this, NordaniaService.class);
		syncIntent.setAction("org.nordania.android.SYNC");
		syncIntent.putExtra(NordaniaService.EXTRA_PENDING_RESULT, this.createPendingResult(NordaniaService.SYNC_RESULT_CODE, new Intent(), 0));
		this.syncButton.setEnabled(false);
		final PendingIntent pendingIntent = PendingIntent.getService(this, NordaniaService.SYNC_RESULT_CODE, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			pendingIntent.send(NordaniaService.SYNC_RESULT_CODE);
		} catch (final CanceledException e) {
			Log.e("PostShelfActivity", "sync canceled", e);
		}
	}

	/**
	 * Opens up the advanced options dialog.
	 * @param v view the click came from.
	 */
	public void showMore(final View v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The item order fixes the indexes handled below: 0 is scan and 1 is settings.
		builder.setTitle("Advanced options")
			.setAdapter(new ItemAdapter(this, android.R.layout.select_dialog_item, Arrays.asList(new ItemAdapter.Item[] {
				new ItemAdapter.Item(this.getString(R.string.scan), R.drawable.ic_menu_camera),
				new ItemAdapter.Item(this.getString(R.string.settings), R.drawable.ic_menu_preferences)
		})), new DialogInterface.OnClickListener() { 
		       @Override
			public void onClick(final DialogInterface dialog, final int which) {
		    	   final Intent intent;
		    	   switch (which) {
					case 0: // scan
						// The scan targets the ZXing package and accepts EAN-13 barcodes and QR
						// codes. The result returns to onActivityResult with QRCODE_REQUEST, and
						// if the app is missing the download dialog is shown.
						intent = new Intent("com.google.zxing.client.android.SCAN");
						intent.setPackage("com.google.zxing.client.android");
						intent.putExtra(App.ThirdPartyApps.ZXing.EXTRA_SCAN_FORMATS, "EAN_13,QR_CODE");
						try {
							PostShelfActivity.this.startActivityForResult(intent, PostShelfActivity.QRCODE_REQUEST);
						} catch (final ActivityNotFoundException anfe) {
							PostShelfActivity.this.createZXIngDialog().show();
						}
						break;
					case 1: // settings
						intent = new Intent(PostShelfActivity.this, SettingsActivity.class);
						PostShelfActivity.this.startActivity(intent);
						break;
					}
		    	   
		       }
		}).show();
	}

	/**
	 * listen if filter changes and update view if needed
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only filtered_tags needs a new query; the two visibility keys decide whether the
		// switcher is shown.
		if ("filtered_tags".equals(key)) {
			updateView();
		}
		
		if ("show_bookmarks".equals(key) || "show_publications".equals(key)) {
			final boolean showBookmarks = sharedPreferences.getBoolean("show_bookmarks", false);
			final boolean showPublications = sharedPreferences.getBoolean("show_publications", false);
			// With both types enabled the switcher appears. With only one enabled, the shelf
			// switches to it and the switcher hides. With neither, the type stays as it was and
			// the switcher hides.
			if (showBookmarks && showPublications) {
				resourceSwitcherContainer.setVisibility(View.VISIBLE);
			} else {
				if (showBookmarks) {
					setResourceType(Bookmark.class);
				}
				if (showPublications) {
					setResourceType(BibTex.class);
				}
				resourceSwitcherContainer.setVisibility(View.GONE);
			}
		}
	}
}
