package org.nordania.android.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.nordania.android.providers.database.Database;
import org.nordania.android.providers.database.Database.BookmarkColumns;
import org.nordania.android.providers.database.Database.DocumentColumns;
import org.nordania.android.providers.database.Database.PostColumns;
import org.nordania.android.providers.database.Database.PublicationColumns;
import org.nordania.android.providers.database.Database.ResourceColumns;
import org.nordania.android.providers.database.Database.TagColumns;
import org.nordania.android.providers.database.Database.TasColumns;
import org.nordania.android.utils.ContentUrisUtils;
import org.nordania.android.utils.ModelUtils;
import org.nordania.model.BibTex;
import org.nordania.model.Tag;
import org.nordania.model.factories.ResourceFactory;
import org.nordania.util.ValidationUtils;

/**
 * The local store of the user's posts, tags and documents, kept in one SQLite database.
 * 
 * Posts are read from <code>posts</code>, optionally restricted by the URI parameters
 * <code>resourcetype</code> (a ResourceFactory name) and <code>tags</code> (space separated; a post
 * must carry all of them), and one post from <code>posts/{intrahash}</code>. Every change notifies
 * the posts URI, so the shelf's cursor shows it.
 */
public class ItemProvider extends ContentProvider {
	public static final String AUTHORITY = "org.nordania.android.provider";

	private static final String DATABASE_NAME = "nordania.db";
	private static final int DATABASE_VERSION = 1;

	private static final String POSTS_TABLE = "posts";
	private static final String TAGS_TABLE = "tags";
	/** the posts to tags relation */
	private static final String TAS_TABLE = "tas";
	private static final String DOCUMENTS_TABLE = "documents";

	private static final int POSTS = 1;
	private static final int POST = 2;
	private static final int TAGS = 3;
	private static final int DOCUMENTS = 4;

	/** the text columns of a post, bookmark and publication; the remaining columns are numbers */
	private static final String[] POST_TEXT_COLUMNS = {
		PostColumns.USER, PostColumns.TAGS, PostColumns.DESCRIPTION, PostColumns.GROUPS,
		ResourceColumns.TITLE, ResourceColumns.INTERHASH, BookmarkColumns.URL,
		PublicationColumns.SORTED_AUTHORS_EDITORS, PublicationColumns.CLEANED_TITLE, PublicationColumns.CLEANED_YEAR,
		PublicationColumns.BIBTEX_KEY, PublicationColumns.KEY, PublicationColumns.ENTRYTYPE, PublicationColumns.MISC,
		PublicationColumns.YEAR, PublicationColumns.ABSTRACT, PublicationColumns.ANNOTE, PublicationColumns.AUTHOR,
		PublicationColumns.ORGANIZATION, PublicationColumns.BOOKTITLE, PublicationColumns.ADDRESS,
		PublicationColumns.CHAPTER, PublicationColumns.CROSSREF, PublicationColumns.EDITION,
		PublicationColumns.PUBLISHER, PublicationColumns.EDITOR, PublicationColumns.HOWPUBLISHED,
		PublicationColumns.INSTITUTION, PublicationColumns.JOURNAL, PublicationColumns.NOTE, PublicationColumns.PAGES,
		PublicationColumns.VOLUME, PublicationColumns.SCHOOL, PublicationColumns.SERIES, PublicationColumns.NUMBER,
		PublicationColumns.DAY, PublicationColumns.MONTH, PublicationColumns.TYPE, PublicationColumns.PRIVNOTE
	};

	/** selects the relation rows of the posts with the given intrahash */
	private static final String TAS_OF_POST = TasColumns.POSTS_ID + " IN (SELECT " + PostColumns._ID + " FROM " + POSTS_TABLE
			+ " WHERE " + ResourceColumns.INTRAHASH + " = ?)";

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI(AUTHORITY, POSTS_TABLE, POSTS);
		URI_MATCHER.addURI(AUTHORITY, POSTS_TABLE + "/*", POST);
		URI_MATCHER.addURI(AUTHORITY, TAGS_TABLE, TAGS);
		URI_MATCHER.addURI(AUTHORITY, DOCUMENTS_TABLE, DOCUMENTS);
	}

	private DatabaseHelper databaseHelper;

	public static Uri getPostsContentUri(final Context context) {
		return Uri.parse("content://" + AUTHORITY + "/" + POSTS_TABLE);
	}

	public static Uri getTagsContentUri(final Context context) {
		return Uri.parse("content://" + AUTHORITY + "/" + TAGS_TABLE);
	}

	public static Uri getDocumentsContentUri(final Context context) {
		return Uri.parse("content://" + AUTHORITY + "/" + DOCUMENTS_TABLE);
	}

	/**
	 * Creates the tables on first use.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			final StringBuilder posts = new StringBuilder("CREATE TABLE " + POSTS_TABLE + " (" + PostColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ResourceColumns.INTRAHASH + " TEXT UNIQUE, " + ResourceColumns.CONTENT_TYPE + " INTEGER, "
					+ PostColumns.POSTINGDATE + " INTEGER, " + PostColumns.CHANGEDATE + " INTEGER, " + PostColumns.CLIPBOARD + " INTEGER DEFAULT 0");
			for (final String column : POST_TEXT_COLUMNS) {
				posts.append(", ").append(column).append(" TEXT");
			}
			db.execSQL(posts.append(')').toString());
			db.execSQL("CREATE TABLE " + TAGS_TABLE + " (" + PostColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TagColumns.TAG_NAME + " TEXT, " + TagColumns.TAG_USER_COUNT + " INTEGER, " + TagColumns.TAG_NAME_LOWER + " TEXT)");
			db.execSQL("CREATE TABLE " + TAS_TABLE + " (" + PostColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TasColumns.TAG_NAME + " TEXT, " + TasColumns.TAG_LOWER + " TEXT, " + TasColumns.POSTS_ID + " INTEGER)");
			db.execSQL("CREATE TABLE " + DOCUMENTS_TABLE + " (" + PostColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DocumentColumns.FILE_NAME + " TEXT, " + DocumentColumns.CONTENT_HASH + " TEXT, " + DocumentColumns.INTRAHASH + " TEXT)");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// there is only one version so far
		}
	}

	@Override
	public boolean onCreate() {
		this.databaseHelper = new DatabaseHelper(this.getContext());
		return true;
	}

	/**
	 * Queries posts (restricted by the URI parameters resourcetype and tags and the given
	 * selection), one post by intrahash, tags or documents.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final List<String> where = new ArrayList<String>();
		final List<String> args = new ArrayList<String>();
		if (ValidationUtils.present(selection)) {
			where.add("(" + selection + ")");
			if (selectionArgs != null) {
				for (final String arg : selectionArgs) {
					args.add(arg);
				}
			}
		}
		final String table;
		switch (URI_MATCHER.match(uri)) {
		case POSTS:
			table = POSTS_TABLE;
			final String resourceType = uri.getQueryParameter("resourcetype");
			if (ValidationUtils.present(resourceType)) {
				where.add(ResourceColumns.CONTENT_TYPE + " = ?");
				args.add(String.valueOf(BibTex.class.equals(ResourceFactory.getResourceClass(resourceType)) ? Database.PUBLICATION_CONTENT_TYPE : Database.BOOKMARK_CONTENT_TYPE));
			}
			final String tags = uri.getQueryParameter("tags");
			if (ValidationUtils.present(tags)) {
				// every tag must be carried by the post
				for (final Tag tag : ModelUtils.convertToTags(tags)) {
					where.add(PostColumns._ID + " IN (SELECT " + TasColumns.POSTS_ID + " FROM " + TAS_TABLE + " WHERE " + TasColumns.TAG_LOWER + " = ?)");
					args.add(tag.getName().toLowerCase());
				}
			}
			break;
		case POST:
			table = POSTS_TABLE;
			where.add(ResourceColumns.INTRAHASH + " = ?");
			args.add(uri.getLastPathSegment());
			break;
		case TAGS:
			table = TAGS_TABLE;
			break;
		case DOCUMENTS:
			table = DOCUMENTS_TABLE;
			break;
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		final SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
		final Cursor cursor = db.query(table, projection, where.isEmpty() ? null : TextUtils.join(" AND ", where), args.toArray(new String[args.size()]), null, null, sortOrder);
		cursor.setNotificationUri(this.getContext().getContentResolver(), POSTS_TABLE.equals(table) ? getPostsContentUri(this.getContext()) : uri);
		return cursor;
	}

	/**
	 * No caller asks for MIME types.
	 */
	@Override
	public String getType(final Uri uri) {
		return null;
	}

	/**
	 * Stores a post (with cleaned title, clipboard 0 and its tag relations; a post with the same
	 * intrahash is replaced), a tag (with its lower case name) or a document.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		final ContentValues row = new ContentValues(values);
		final Uri result;
		switch (URI_MATCHER.match(uri)) {
		case POSTS:
			final String intrahash = row.getAsString(ResourceColumns.INTRAHASH);
			// the clipboard column defaults to 0
			row.put(PublicationColumns.CLEANED_TITLE, cleanTitle(row.getAsString(ResourceColumns.TITLE)));
			db.beginTransaction();
			try {
				db.delete(TAS_TABLE, TAS_OF_POST, new String[] { intrahash });
				final long id = db.insertWithOnConflict(POSTS_TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
				this.insertTags(db, id, row.getAsString(PostColumns.TAGS));
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			result = ContentUrisUtils.withAppendedId(getPostsContentUri(this.getContext()), intrahash);
			break;
		case TAGS:
			row.put(TagColumns.TAG_NAME_LOWER, row.getAsString(TagColumns.TAG_NAME).toLowerCase());
			result = ContentUrisUtils.withAppendedId(uri, String.valueOf(db.insert(TAGS_TABLE, null, row)));
			break;
		case DOCUMENTS:
			result = ContentUrisUtils.withAppendedId(uri, String.valueOf(db.insert(DOCUMENTS_TABLE, null, row)));
			break;
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		this.notifyChange(uri);
		return result;
	}

	/**
	 * Deletes one post by intrahash or the posts of the selection, each with its tag relations and
	 * documents rows, or the tags or documents of the selection.
	 */
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		final int count;
		switch (URI_MATCHER.match(uri)) {
		case POST:
			count = this.deletePosts(db, ResourceColumns.INTRAHASH + " = ?", new String[] { uri.getLastPathSegment() });
			break;
		case POSTS:
			count = this.deletePosts(db, ValidationUtils.present(selection) ? selection : "1", selectionArgs);
			break;
		case TAGS:
			count = db.delete(TAGS_TABLE, selection, selectionArgs);
			break;
		case DOCUMENTS:
			count = db.delete(DOCUMENTS_TABLE, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		this.notifyChange(uri);
		return count;
	}

	/**
	 * Replaces the post posts/{intrahash} with the values, which may carry a new intrahash; its tag
	 * relations and documents rows follow.
	 */
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		if (URI_MATCHER.match(uri) != POST) {
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		final String oldIntrahash = uri.getLastPathSegment();
		final ContentValues row = new ContentValues(values);
		if (row.containsKey(ResourceColumns.TITLE)) {
			row.put(PublicationColumns.CLEANED_TITLE, cleanTitle(row.getAsString(ResourceColumns.TITLE)));
		}
		final String newIntrahash = row.containsKey(ResourceColumns.INTRAHASH) ? row.getAsString(ResourceColumns.INTRAHASH) : oldIntrahash;
		final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		final int count;
		db.beginTransaction();
		try {
			count = db.update(POSTS_TABLE, row, ResourceColumns.INTRAHASH + " = ?", new String[] { oldIntrahash });
			if (count > 0 && row.containsKey(PostColumns.TAGS)) {
				db.delete(TAS_TABLE, TAS_OF_POST, new String[] { newIntrahash });
				final Cursor cursor = db.query(POSTS_TABLE, new String[] { PostColumns._ID }, ResourceColumns.INTRAHASH + " = ?", new String[] { newIntrahash }, null, null, null);
				cursor.moveToFirst();
				this.insertTags(db, cursor.getLong(0), row.getAsString(PostColumns.TAGS));
				cursor.close();
			}
			final ContentValues document = new ContentValues();
			document.put(DocumentColumns.INTRAHASH, newIntrahash);
			db.update(DOCUMENTS_TABLE, document, DocumentColumns.INTRAHASH + " = ?", new String[] { oldIntrahash });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		this.notifyChange(uri);
		return count;
	}

	/**
	 * Deletes the posts of the selection with their tag relations and documents rows.
	 */
	private int deletePosts(final SQLiteDatabase db, final String selection, final String[] selectionArgs) {
		final String posts = " FROM " + POSTS_TABLE + " WHERE " + selection + ")";
		db.beginTransaction();
		try {
			db.delete(TAS_TABLE, TasColumns.POSTS_ID + " IN (SELECT " + PostColumns._ID + posts, selectionArgs);
			db.delete(DOCUMENTS_TABLE, DocumentColumns.INTRAHASH + " IN (SELECT " + ResourceColumns.INTRAHASH + posts, selectionArgs);
			final int count = db.delete(POSTS_TABLE, selection, selectionArgs);
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores the relations of the post with the id to the tags of the space separated string.
	 */
	private void insertTags(final SQLiteDatabase db, final long postId, final String tags) {
		for (final Tag tag : ModelUtils.convertToTags(tags)) {
			final ContentValues relation = new ContentValues();
			relation.put(TasColumns.TAG_NAME, tag.getName());
			relation.put(TasColumns.TAG_LOWER, tag.getName().toLowerCase());
			relation.put(TasColumns.POSTS_ID, postId);
			db.insert(TAS_TABLE, null, relation);
		}
	}

	/**
	 * Notifies the changed URI and the posts URI.
	 */
	private void notifyChange(final Uri uri) {
		final Uri postsUri = getPostsContentUri(this.getContext());
		this.getContext().getContentResolver().notifyChange(postsUri, null);
		if (!postsUri.equals(uri)) {
			this.getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * @return the title without BibTeX braces and surrounding whitespace, e.g. "{The} {LaTeX}
	 *         Companion" gives "The LaTeX Companion"
	 */
	private static String cleanTitle(final String title) {
		if (title == null) {
			return null;
		}
		return title.replace("{", "").replace("}", "").trim();
	}
}
