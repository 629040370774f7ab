package org.nordania.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.nordania.util.ValidationUtils;

/**
 * Holds the constants shared across the app: URL paths, intent actions and extras, notification
 * and preference keys.
 */
public class App {

	/** protocol identifier */
	public static final String HTTP = "http://";

	/** URL path: android logging of the scraping service */
	public final static String LOGGING_PATH = "/scrapingservice/android/logging";

	/** name of the scraping service file */
	public static final String SCRAPING_FILE_NAME = "supportedScraperSites.json";

	/** URL path: device support */
	public final static String DEVICE_SUPPORT_PATH = "/devicesupport";

	/** URL path: scraping service */
	public final static String SCRAPING_SERVICE = "/scrapingservice";

	/**
	 * Check if the user has provided the username and the API key for
	 * accessing the server
	 * 
	 * @param context
	 * @return true - if username and API key are available
	 *         false - if the username or the API key is missing
	 */
	public static boolean validSettings(final Context context) {
		// Reads the default shared preferences, the same store the keys in Settings are written
		// to, so a renamed key makes saved settings unreadable.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Both values default to null when absent; ValidationUtils.present decides whether null or
		// empty counts as missing, and the second lookup is skipped once the username fails.
		return ValidationUtils.present(preferences.getString(Settings.USERNAME, null)) && ValidationUtils.present(preferences.getString(Settings.API_KEY, null));
	}

	/**
	 * Interface definition for Intent actions and extras
	 * 
	 */
	public static interface Intents {
		// ---------------------------------------------------------------------
		// Intent names
		// ---------------------------------------------------------------------
		public static final String ACTION_CREATE_POST = "org.nordania.android.ACTION_ADD";
		/**
		 * The action strings are matched by value wherever the intent is received, so changing one
		 * silently breaks senders or receivers built against the old string.
		 */
		public static final String ACTION_UPDATE_POST = "org.nordania.android.ACTION_EDIT";
		public static final String ACTION_SYNC = "org.nordania.android.SYNC";

		// ---------------------------------------------------------------------
		// Extras identifiers
		// ---------------------------------------------------------------------
		public static final String EXTRA_POST = "org.nordania.android.POST";
		/**
		 * Extras are looked up by these exact keys; sender and receiver must use the same
		 * constant.
		 */
		public static final String EXTRA_INTRAHASH = "org.nordania.android.INTRAHASH";

		public static final String EXTRA_TITLES = "org.nordania.android.TITLES";
		public static final String EXTRA_URLS = "org.nordania.android.URLS";
		public static final String EXTRA_URL = "org.nordania.android.URL";

		/* delete a post */
		public static final String ACTION_DELETE_POST = "org.nordania.android.DELETE_POST";

		/* import bookmark resources */
		public static final String ACTION_IMPORT_BOOKMARKS = "org.nordania.android.IMPORT_BOOKMARKS";

		/** delete a post on the server */
		public static final String ACTION_DELETE_REMOTE_POST = "org.nordania.android.DELETE_REMOTE_POST";
		/** delete a post locally - on the android device */
		public static final String ACTION_DELETE_LOCAL_POST = "org.nordania.android.DELETE_LOCAL_POST";

		/** ask for synchronization */
		public static final String ASK_FOR_SYNC = "org.nordania.android.ASK_FOR_SYNC";
	}

	/**
	 * Interface definition for notification IDs.
	 */
	public static interface Notifications {
		/**
		 * Notifications posted with this same ID replace each other, so sync shows at most one
		 * notification at a time.
		 */
		public final static int SYNC_NOTIFICATION_ID = 0;
	}

	/**
	 * Interface definition for application settings keys.
	 */
	public static interface Settings {
		
		/**
		 * Preference keys are persisted on the device; renaming one orphans values already stored
		 * under the old key.
		 */
		public static final String DEVICE_ID = "device_uuid";

		public static final String USERNAME = "username";

		public static final String API_KEY = "api_key";

		public static final String BOOKMARK_IMPORT_TAG = "bookmark_import_tag";
		
		public static final String GROUPS = "groups";
		
		public static final String FILTERED_TAGS = "filtered_tags";
		public static final String SYNC_DIRECTION = "sync_direction";
		/**
		 * The key spelling is stored as is and must stay in step with the preferences screen that
		 * writes it.
		 */
		public static final String SYNC_CONFLICT_STATEGY = "sync_conflict_resolution_strategy";
		public static final String SHOW_BOOKMARKS = "show_bookmarks";
		public static final String SHOW_PUBLICATIONS = "show_publications";

		public static final String LAST_SYNC_DATE = "last_sync_date";

		public static final String SELECTED_RESOURCE = "selected_resource";

		
	}

	/**
	 * Interface definition for information about third party apps
	 */
	public static interface ThirdPartyApps {

		/**
		 * These names belong to the external barcode scanner app's intent interface and must match
		 * what that app expects.
		 */
		public static interface ZXing {
			/** Extra for scan modes */
			public static final String EXTRA_SCAN_MODE = "SCAN_MODE";
			/** Scan QR Code */
			public static final String QR_CODE = "QR_CODE_MODE";
			/** Selected barcode formats */
			public static final String EXTRA_SCAN_FORMATS = "SCAN_FORMATS";
			/** QR Code type */
			public static final String QR_FORMAT = "QR_CODE";
			/** EAN 13 code type */
			public static final String EAN_13_FORMAT = "EAN_13";

			/** Extra for scan results */
			public static final String EXTRA_RESULT = "SCAN_RESULT";

			/** Package identifier of the app */
			public static final String PACKAGE = "com.google.zxing.client.android";

			/** Intent name to start the app */
			public static final String INTENT_NAME = PACKAGE + ".SCAN";

			/**
			 * Opens the market search for the scanner's package, used to point the user to an
			 * install when no app handles the scan intent.
			 */
			public static final Uri MARKET_URI = Uri.parse("market://search?q=pname:" + PACKAGE);
		}
	}
}
