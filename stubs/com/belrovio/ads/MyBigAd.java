// Stand-in for the interstitial ad (ads are not rebuilt here): it shows no ad.
package com.belrovio.ads;

import android.app.Activity;

public class MyBigAd {
    public static void show(Activity activity, Runnable onClosed) {
    }
}
