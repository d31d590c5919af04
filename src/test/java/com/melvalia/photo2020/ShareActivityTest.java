/*
 * Covers the screen that shows a saved picture and shares it: showing the file named by the
 * imageToShareuri extra, the share buttons' chooser intents, going back to the first screen, and
 * the rate dialog from ImmersiveAppCompatActivity.openRateUs. Each activity is built with the
 * picture's path, or with null when only buttons and dialogs matter. Glide is torn down after each
 * test so that its singleton carries no requests into the next one.
 */
package com.melvalia.photo2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.belrovio.R;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Writes a 40x40 magenta image as PNG data into a file named saved.jpg. Decoding reads the
     * content, so the extension in the name does not matter.
     */
    private static String savedPicture() throws IOException {
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static ShareActivity open(String path) {
        return Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("imageToShareuri", path)).setup().get();
    }

    @Test
    public void showsSavedPicture() throws IOException {
        ShareActivity activity = open(savedPicture());
        ImageView picture = activity.findViewById(R.id.ivFinal);
        // The picture arrives asynchronously, so the looper is pumped until the ImageView has a
        // drawable.
        Idle.until(() -> picture.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(Color.MAGENTA, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void shareButtonsSendPictureToTheirApp() throws IOException {
        String path = savedPicture();
        ShareActivity activity = open(path);
        int[] buttons = {R.id.ivWhatsapp, R.id.ivFacebook, R.id.ivInsta, R.id.ivOther};
        // The expected package for each button, in the same order. Null for the last button means
        // its chooser is not tied to one app.
        String[] packages = {"com.whatsapp", "com.facebook.katana", "com.instagram.android", null};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/*", send.getType());
            // The stream is the plain path parsed as a Uri, and the text must carry a store link
            // with the app's package id.
            assertEquals(Uri.parse(path), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.melvalia.face.photo.editor"));
            assertEquals(packages[i], send.getPackage());
        }

        // With a null path, a share button must start nothing.
        ShareActivity noPicture = open(null);
        noPicture.findViewById(R.id.ivWhatsapp).performClick();
        assertNull(shadowOf(noPicture).getNextStartedActivity());
    }

    @Test
    public void backReturnsToFirstScreen() {
        ShareActivity byButton = open(null);
        byButton.findViewById(R.id.ivBack).performClick();
        ShareActivity byKey = open(null);
        byKey.onBackPressed();
        for (ShareActivity activity : new ShareActivity[]{byButton, byKey}) {
            Intent first = shadowOf(activity).getNextStartedActivity();
            assertEquals(FirstScreenActivity.class.getName(), first.getComponent().getClassName());
            // With exactly these two flags, going back reuses the first screen already on the task
            // stack instead of stacking a new copy, and the share screen finishes.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, first.getFlags());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void rateDialogOpensStorePageAndIsNotAskedAgain() {
        // The store starts empty, so the rate dialog appears as soon as the screen opens.
        ShareActivity activity = open(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.melvalia.face.photo.editor"), store.getData());

        // After Rate is pressed, the stored flag is false, so a second screen adds no dialog and
        // the count stays at one.
        open(null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
