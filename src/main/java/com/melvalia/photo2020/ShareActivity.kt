/*
 * Shows the finished image passed in as a string extra, along with ads and a rate prompt. The user
 * can share the image as a stream to one fixed app package or to any app through a chooser. Back
 * returns to FirstScreenActivity instead of the previous screen.
 */
package com.melvalia.photo2020

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.belrovio.ads.MyBigAd
import com.belrovio.other.ImmersiveAppCompatActivity

class ShareActivity : ImmersiveAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.belrovio.R.layout.activity_share)

        // This is null when the extra is missing, and then every share button does nothing because
        // createShareIntent returns early.
        val outputFile = intent.getStringExtra("imageToShareuri")
        openRateUs()
        Glide.with(this).load(outputFile).into(findViewById<ImageView>(com.belrovio.R.id.ivFinal))
        loadBannerAd(findViewById(com.melvalia.face.photo.editor.R.id.adView))
        MyBigAd.show(this, null)

        findViewById<ImageView>(com.belrovio.R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(com.belrovio.R.id.ivWhatsapp).setOnClickListener {
            createShareIntent("com.whatsapp",outputFile)
            //share with whatsapp
        }

        findViewById<ImageView>(com.belrovio.R.id.ivFacebook).setOnClickListener {
            //share with facebook
            createShareIntent("com.facebook.katana",outputFile)
        }

        findViewById<ImageView>(com.belrovio.R.id.ivInsta).setOnClickListener {
            //share with instagram
            createShareIntent("com.instagram.android",outputFile)
        }

        // An empty package name sets no target, so the chooser lists every app that accepts an
        // image send.
        findViewById<ImageView>(com.belrovio.R.id.ivOther).setOnClickListener {
            //share with anyother
            createShareIntent("",outputFile)
        }

    }

    /**
     * Sends the image as EXTRA_STREAM together with a promotional text. A non-empty packageName
     * limits the send to that one app.
     */
    private fun createShareIntent(packageName : String, filePath : String?){
        filePath?:return

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath))
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Download this Photo Editing app and get Funny Photo Editing \n\nhttps://play.google.com/store/apps/details?id=com.melvalia.face.photo.editor"
        )

        if(packageName.isNotEmpty())
            shareIntent.setPackage(packageName)

        startActivity(Intent.createChooser(shareIntent, "Share to"))
    }


    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing FirstScreenActivity and clears the screens
     * above it, instead of stacking a new copy. finish then closes this screen.
     */
    override fun onBackPressed() {
        val exitToFirstScreenIntent = Intent(this, FirstScreenActivity::class.java).apply {

            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(exitToFirstScreenIntent)
        finish()
    }
}
