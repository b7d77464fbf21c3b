// Stand-in for the ad service, which is not rebuilt: it shows no ad. It is not part of the app and
// has only the members the screens call.
package com.ixdelin.laguddydoresfullalbum;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    static void loadAd(Activity a, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
