package com.belrovio.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melvalia.photo2020.PreferenceManager;

/**
 * Base of every screen: keeps the screen immersive while it has focus, loads the banner and asks
 * the user to rate the app until the user chooses to.
 */
public class ImmersiveAppCompatActivity extends AppCompatActivity {
    // PreferenceManager reads a missing boolean as true, so the prompt shows until Rate is chosen.
    private static final String KEY_SHOW_RATE_US = "show_rate_us";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.init(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Sticky: bars swiped in by the user hide again by themselves.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public void loadBannerAd(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void openRateUs() {
        if (!PreferenceManager.getInstance().getBoolean(KEY_SHOW_RATE_US)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Rate us")
                .setMessage("Enjoying the app? Please rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    PreferenceManager.getInstance().putBoolean(KEY_SHOW_RATE_US, false);
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
