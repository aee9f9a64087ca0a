// Stand-in for the ad network: it shows no ad. The content-ad area stays empty and hidden.
package com.lanvirel.mosquitoringtones.sounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdController {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void restart() {
    }
}
