package org.nordania.android.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

// SKELETON: to be written (issue 3)
public class ItemProvider extends ContentProvider {
	public static final String AUTHORITY = "org.nordania.android.provider";

	public static Uri getPostsContentUri(final Context context) {
		return Uri.parse("content://" + AUTHORITY + "/posts");
	}

	public static Uri getTagsContentUri(final Context context) {
		return Uri.parse("content://" + AUTHORITY + "/tags");
	}

	public static Uri getDocumentsContentUri(final Context context) {
		return Uri.parse("content://" + AUTHORITY + "/documents");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return null;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		return 0;
	}
}
