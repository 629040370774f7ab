package org.nordania.android.base;

/**
 * Generated holder of permission names; edit the manifest, not this class.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to write the nordania content provider
         */
        public static final java.lang.String PROVIDER_WRITE_ACCESS="org.nordania.android.permission.PROVIDER_WRITE_ACCESS";
        /**
         * Permission string with no Javadoc; its value must stay equal to the name declared in the
         * manifest, or checks against it fail.
         */
        public static final java.lang.String NORDANIA_ACCESS="org.nordania.android.permission.NORDANIA_ACCESS";
        /**
         * Permission to read the nordania content provider
         */
        public static final java.lang.String PROVIDER_READ_ACCESS="org.nordania.android.permission.PROVIDER_READ_ACCESS";
    }
}
