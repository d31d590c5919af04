// Stand-in for the interstitial ad (ads are not rebuilt here): it shows no ad and runs the
// listener, when one is given, as if the ad had closed.
package com.belrovio.ads;

import android.app.Activity;

public class MyBigAd {
    public static void show(Activity activity, Runnable onClosed) {
        if (onClosed != null) {
            onClosed.run();
        }
    }
}
