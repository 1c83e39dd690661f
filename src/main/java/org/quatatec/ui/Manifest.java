/*
 * Groups permission name strings as compile-time constants under a nested permission class.
 */
package org.quatatec.ui;

public final class Manifest {
    public static final class permission {
        /**
         * Only this name carries the app's own package prefix; the other two are platform names.
         */
        public static final String C2D_MESSAGE="org.quatatec.ui.permission.C2D_MESSAGE";
	public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String USE_SIP="android.permission.USE_SIP";
    }
}
