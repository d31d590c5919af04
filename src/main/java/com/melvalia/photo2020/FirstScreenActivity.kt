/*
 * Runs the photo-picking flow. A tap on the pick button asks for camera and storage permissions,
 * then gets an image from the user, sends it through a square cropper, and hands the cropped
 * bitmap to MainActivity. On Android Q and later the results arrive in two steps: the chooser
 * result under request code 1245, then the cropper result. On older versions the cropper is
 * started directly, and only its result comes back. The bitmap reaches MainActivity through
 * SourceModel fields, not through the intent.
 */
package com.melvalia.photo2020

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belrovio.other.ImmersiveAppCompatActivity
import com.google.android.gms.ads.AdView
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

class FirstScreenActivity : ImmersiveAppCompatActivity() {

    /**
     * Degrees applied to the cropped bitmap before it is handed on. At its starting value of 0 the
     * image keeps its size and orientation.
     */
    var rotationDegrees = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.belrovio.R.layout.activity_first_screen)
        val adView = findViewById<AdView>(com.melvalia.face.photo.editor.R.id.adView)
        loadBannerAd(adView)

        Glide.with(this).load(com.belrovio.R.drawable.home_img).into(findViewById<ImageView>(com.belrovio.R.id.ivBG))

        // Permissions are checked on every tap. The picker opens only from the permission
        // callback, so it appears only after all three permissions are granted.
        findViewById<ImageView>(com.belrovio.R.id.ivPickImg).setOnClickListener {
            requestMultiplePermissions()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val res = CropImage.getActivityResult(data)
            // A cancelled or failed crop does nothing, and the user stays on this screen.
            if (resultCode == RESULT_OK) {
                Glide.with(this).asBitmap()
                    .load(res!!.uri).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            val matrix = Matrix()
                            matrix.postRotate(rotationDegrees.toFloat())
                            // filter=true smooths the rotated pixels. The result takes the rotated
                            // bounds, so rotationDegrees = 90 turns a 400x300 bitmap into 300x400.
                            val bitmap = Bitmap.createBitmap(resource, 0, 0, resource.width, resource.height, matrix, true)
                            // Both SourceModel fields are set before MainActivity starts, so they
                            // are in place when it opens.
                            SourceModel.endBmp = bitmap
                            SourceModel.selectedId = 1
                            val intent = Intent(applicationContext, MainActivity::class.java)
                            startActivity(intent)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}

                    })
            }
        } else if (requestCode == 1245) {
            if (resultCode == RESULT_OK && data != null) {
                // data.data is the URI chosen in the chooser. The cropper opens on it with a 1:1
                // ratio and zero initial padding, and its result returns under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data.data)
                    .setAspectRatio(1, 1)
                    .setInitialCropWindowPaddingRatio(0f)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setAllowFlipping(false)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this)
            }
        }
    }

      private fun requestMultiplePermissions() {

        // Dexter requests all three permissions together and reports them in one callback. Because
        // of onSameThread, that callback runs on the calling thread.
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) { // check if all permissions are granted


                    if (report.areAllPermissionsGranted()) {

                        // From Q on, the chooser lists GET_CONTENT apps and adds the gallery's
                        // ACTION_PICK as an extra entry. The chosen URI comes back under request
                        // code 1245 and is then cropped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val getImage = Intent(Intent.ACTION_GET_CONTENT)
                            getImage.type = "image/*"

                            val pickImage = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                            pickImage.type = "image/*"
                            val chooserIntent = Intent.createChooser(getImage, "Select Image")
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(pickImage))
                            startActivityForResult(chooserIntent, 1245)
                        } else {
                            // Below Q the cropper's own source picker is used, so picking and
                            // cropping happen in one activity and only the crop result returns.
                            CropImage.activity()
                                .setInitialCropWindowPaddingRatio(0f)
                                .setAspectRatio(1, 1)
                                .setActivityMenuIconColor(Color.BLACK)
                                .setAllowFlipping(false)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .start(this@FirstScreenActivity)
                        }
                    }// check for permanent denial of any permission

                    // This check runs independently of the grant branch. A permanently denied
                    // permission cannot be requested through the dialog again, so the app's
                    // Settings page opens for the user to grant it by hand.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        Toast.makeText(
                            this@FirstScreenActivity,
                            "Please allow permission to continue app",
                            Toast.LENGTH_SHORT
                        ).show()
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", this@FirstScreenActivity.packageName, null)
                        intent.data = uri
                        this@FirstScreenActivity.startActivity(intent)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // No rationale is shown, and the request goes straight back to the system
                    // dialog.
                    token.continuePermissionRequest()
                }
            })
            .withErrorListener {  }
            .onSameThread()
            .check()
    }


    override fun onBackPressed() {
        super.onBackPressed()
    }

}
