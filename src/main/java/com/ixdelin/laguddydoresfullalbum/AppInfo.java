package com.ixdelin.laguddydoresfullalbum;

import android.content.Context;

/** The app's own entry: there is one, so its index is 0. */
public final class AppInfo {

    static int getAppIndex(Context c) {
        return 0;
    }

    /** The application label, used when there is no track text to share. */
    static String getAppName(Context c, int appIndex) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
