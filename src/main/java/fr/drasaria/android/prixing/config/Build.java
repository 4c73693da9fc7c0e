/*
 * Exposes the app's installed version name and code, read once from the package manager when the
 * class is first loaded, plus a table of known version codes by release name to compare against.
 * Both public constants are filled by static initializers that pass the application instance to
 * the private lookups, so that instance must exist before any code touches this class.
 */
package fr.drasaria.android.prixing.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import fr.drasaria.beamy.PrixingApplication;

public final class Build {
    private Build() {

    }

    /**
     * Computed at class load; null when the package lookup throws NameNotFoundException.
     */
    public static final String VERSION_NAME = getVersionName(PrixingApplication.getInstance());
    /**
     * Falls back to 0 when the lookup fails, which is below every VERSION_CODES entry, so an
     * unknown build compares as older than all of them.
     */
    public static final int    VERSION_CODE = getVersionCode(PrixingApplication.getInstance());

    /**
     * Get the current version name of the app. Returns {@code null} if not found.
     */
    private static String getVersionName(Context context) {
        try {
            String packageName = context.getPackageName();
            // Flags 0 asks for no extra package data, since only the version fields are read.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Get the current version code of the app. Returns {@code 0} if not found.
     */
    private static int getVersionCode(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Known version codes of the app, by release name.
     */
    public static class VERSION_CODES {
        public static final int ANKARA = 59;

        public static final int ANKARA_MR1 = 60;

        public static final int ANKARA_MR2 = 61;

        public static final int ANKARA_MR3 = 62;

        public static final int ANKARA_MR4 = 63;

        public static final int ANKARA_MR5 = 64;

        public static final int BERLIN = 65;

        public static final int BERLIN_MR1 = 66;

        public static final int BERLIN_MR2 = 67;

        public static final int COPENHAGEN = 68;

        public static final int COPENHAGEN_MR1 = 69;

        public static final int COPENHAGEN_MR2 = 70;

        public static final int COPENHAGEN_MR3 = 71;

        public static final int COPENHAGEN_MR4 = 72;

        public static final int COPENHAGEN_MR5 = 73;

        public static final int COPENHAGEN_MR6 = 74;

        public static final int COPENHAGEN_MR7 = 75;

        public static final int DUBLIN = 76;

        public static final int DUBLIN_MR1 = 77;

        public static final int DUBLIN_MR2 = 78;

        public static final int DUBLIN_MR3 = 79;

        public static final int DUBLIN_MR4 = 80;

        public static final int EREVAN = 81;

        /**
         * Codes stop being consecutive from here: 82 to 84 and 86 to 87 have no named entry.
         */
        public static final int EREVAN_MR1 = 85;

        public static final int EREVAN_MR2 = 88;

        public static final int EREVAN_MR3 = 89;
    }

}
