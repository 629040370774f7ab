package org.nordania.android;

/**
 * Names the custom permissions declared by this app, so code can check or request them by
 * constant.
 */
public final class Manifest {
    /**
     * The strings must equal the permission names in the manifest; a mismatch makes permission
     * checks fail.
     */
    public static final class permission {
        /**
         * Permission to access the NordaNia web service.
         */
        public static final String NORDANIA_ACCESS="org.nordania.android.permission.NORDANIA_ACCESS";
        /**
         * Permission to read the NordaNia content provider (get the posts from the application database).
         */
        public static final String PROVIDER_READ_ACCESS="org.nordania.android.permission.PROVIDER_READ_ACCESS";
        /**
         * Permission to write to the NordaNia content provider (create new posts in the applications database).
         */
        public static final String PROVIDER_WRITE_ACCESS="org.nordania.android.permission.PROVIDER_WRITE_ACCESS";
    }
}
