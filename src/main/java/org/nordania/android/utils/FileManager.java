package org.nordania.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.HttpEntity;
import org.nordania.model.Document;

/**
 * File Manager for all storage operations going on.
 *
 */
public class FileManager {
	
	/** logger. */
	private static final String LOG_TAG = "FileManager";
	
	private static final ConcurrentMap<String, SoftReference<Drawable>> COVER_CACHE = new ConcurrentHashMap<String, SoftReference<Drawable>>();

	/**
	 * @param intrahash
	 * @return the drawable from cache for the given intrahash.
	 */
	private static Drawable getCoverFromCache(final String intrahash) {
		final SoftReference<Drawable> softCover = COVER_CACHE.get(intrahash);
		// Entries whose drawable was collected are removed so the map does not keep empty
		// references.
		if (softCover == null) {
			return null;
		}
		
		final Drawable drawable = softCover.get();
		if (drawable != null) {
			return drawable;
		}
		
		COVER_CACHE.remove(intrahash);
		return null;
	}
	
	/**
	 * Adds the given drawable to the cache for intrahash.
	 * @param intrahash
	 * @param image
	 */
	private static void addToCoverCache(final String intrahash, final Drawable image) {
		COVER_CACHE.put(intrahash, new SoftReference<Drawable>(image));
	}
	
	/**
	 * @param intrahash
	 * @return the drawable cover of the given post or null
	 */
	public static Drawable getCover(final Context context, final Resources res, final String intrahash) {
		final Drawable cachedCover = getCoverFromCache(intrahash);
		if (cachedCover != null) {
			return cachedCover;
		}
		
		// Covers that are not in memory are loaded only when external storage is mounted.
		if (!storageAvailable()) {
			return null;
		}
		
		final File cover = getCover(context, intrahash);
		if (!cover.exists()) {
			return null;
		}
		
		InputStream input = null;
		try {
			input = new FileInputStream(cover);
			// decodeStream returns null for undecodable data; the drawable is still created and
			// cached.
			final BitmapDrawable bitmap = new BitmapDrawable(res, BitmapFactory.decodeStream(input));
			addToCoverCache(intrahash, bitmap);
			return bitmap;
		} catch (final FileNotFoundException e) {
			//no op.
		} finally {
			IOUtils.close(input);
		}
		return null;
	}
	
	/**
	 * @param intrahash
	 * @return the cover file
	 */
	protected static File getCover(final Context context, final String intrahash) {
		return new File(getDirectory(context, intrahash, false), "cover");
	}
	
	/**
	 * @return true, if there is a sdcard or other permanent storage available
	 */
	private static boolean storageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * @param intrahash 
	 * @param drawable
	 */
	public static void saveCover(final Context context, final String intrahash, final BitmapDrawable drawable) {
		if (!storageAvailable()) {
			return;
		}
		
		FileOutputStream fileOut = null;
		try {
			final File dir = getDirectory(context, intrahash);
			
			final File imageFile = new File(dir, "cover");

			// Returns false if the file exists, which is fine, because the stream below overwrites
			// it.
			imageFile.createNewFile();

			fileOut = new FileOutputStream(imageFile);
			// Quality 100 has no effect for PNG, which is lossless.
			drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fileOut);
			addToCoverCache(intrahash, drawable);
		} catch (final FileNotFoundException ex) {
		} catch (final IOException ex) {
			Log.w(LOG_TAG, "creating cover for " + intrahash + " failed", ex);
		} finally {
			IOUtils.close(fileOut);
		}
	}
	
	/**
	 * moves all user files to the new intrahash
	 * @param context
	 * @param oldIntrahash
	 * @param newIntrahash
	 * @throws IllegalStateException if newIntrahash already has documents
	 */
	public static void moveAll(final Context context, final String oldIntrahash, final String newIntrahash) {
		if (!storageAvailable()) {
			return;
		}
		
		final File folder = getDirectory(context, oldIntrahash);
		// getDirectory creates the folder when missing, so this check does not detect a hash
		// without files.
		if (!folder.exists()) {
			// folder does not exist
			return;
		}
		
		// The target is looked up without creating it, so the exists check below reports only
		// earlier files.
		final File newFolder = getDirectory(context, newIntrahash, false);
		if (newFolder.exists()) {
			// there are already files
			throw new IllegalStateException("intrahash has already docs");
		}
		
		// create new folder
		newFolder.mkdir();
		
		// renameTo results are ignored; a failed move leaves the file behind and the old folder
		// delete then fails, since it is not empty.
		for (final File file: folder.listFiles()) {
			// move all files to new folder
			file.renameTo(new File(newFolder, file.getName()));
		}
		
		// delete empty folder
		folder.delete();
	}
	
	/**
	 * deletes all files for the given intrahash
	 * @param context
	 * @param intrahash
	 */
	public static void deleteAll(final Context context, final String intrahash) {
		if (!storageAvailable()) {
			return;
		}
		
		final File folder = getDirectory(context, intrahash);
		if (!folder.exists()) {
			// no folder - no problem
			return;
		}
		
		// Deletes only direct files; a subdirectory would not be emptied and the folder delete
		// would fail.
		for (final File file: folder.listFiles()) {
			file.delete();
		}
		folder.delete();
	}
	
	/**
	 * Saves the given <code>document</code> from <code>input</code> to the sd of the device.
	 * @param intraHash
	 * @param document
	 * @param input
	 */
	public static void saveDocument(final Context context, final String intraHash, final Document document, final HttpEntity input) {
		if (!storageAvailable()) {
			return;
		}
		
		
		final String fileName = document.getFileName();
		BufferedOutputStream bufferedOutputStream = null;
		try {
			// The returned path is a file: URI string, so it is turned back into a file.
			final File file = new File(URI.create(getPathToDocument(context, intraHash, document)));
			// An existing file is removed first so the new content fully replaces it.
			file.delete();
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
			input.writeTo(bufferedOutputStream);
			bufferedOutputStream.close();
		} catch (final IOException ex) {
			Log.e(LOG_TAG, "error writing file " + fileName + " for post " + intraHash, ex);
			
		} catch (final IllegalArgumentException ex) {
			Log.e(LOG_TAG, "error writing file " + fileName + " for post " + intraHash, ex);
		} finally {
			IOUtils.close(bufferedOutputStream);
		}
	}
	
	private static File getDirectory(final Context context, final String intraHash) {
		return getDirectory(context, intraHash, true);
	}
	
	private static File getDirectory(final Context context, final String intraHash, final boolean create) {
		// getExternalFilesDir returns null when storage is unavailable; callers check
		// storageAvailable first.
		final File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 
				context.getApplicationInfo().name + "/" + intraHash);

		if (create && !dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * @param intraHash
	 * @param document
	 * @return the absoulte path to the document
	 */
	public static String getPathToDocument(final Context context, final String intraHash, final Document document) {
		return resolveInDirectory(getDirectory(context, intraHash), document.getFileName()).toURI().toString();
	}
	
	/**
	 * @param dir
	 * @param fileName
	 * @return the file with the given name inside dir
	 * @throws IllegalArgumentException if the file name points outside of dir
	 */
	private static File resolveInDirectory(final File dir, final String fileName) {
		final File file = new File(dir, fileName);
		try {
			final String dirPath = dir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			// Adding the separator stops a sibling such as abc2 from matching the prefix abc, and
			// it rejects a name that resolves to dir itself.
			if (!filePath.startsWith(dirPath + File.separator)) {
				throw new IllegalArgumentException("invalid document file name " + fileName);
			}
		} catch (final IOException e) {
			throw new IllegalArgumentException("invalid document file name " + fileName, e);
		}
		return file;
	}
}
