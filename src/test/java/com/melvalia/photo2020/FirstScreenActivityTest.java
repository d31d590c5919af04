/*
 * Drives the app's first screen under Robolectric in four cases: launching from the package's
 * launcher intent, picking an image with every permission granted, refusing the permissions, and
 * taking a picked photo through the cropper into the editor. Permission requests go through
 * Dexter's activity, which the tests build from the intent the screen started and answer by hand.
 * Chooser and crop results are fed back with receiveResult. The cropped bitmap reaches
 * MainActivity through SourceModel's static fields. Glide is torn down after each test so that its
 * process-wide state does not carry requests into the next one.
 */
package com.melvalia.photo2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovio.R;
import com.bumptech.glide.Glide;
import com.karumi.dexter.DexterActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenActivityTest {
    /**
     * Granting these three lets the pick button go straight to the chooser. The denial test sends
     * its three result codes in this same order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Glide is a process-wide singleton, so tearing it down keeps one test's loads from
        // landing in the next test's activity.
        Glide.tearDown();
    }

    /** The README's start command runs this test: it prints what the first screen shows. */
    @Test
    public void launcherOpensFirstScreen() throws Exception {
        // The launcher activity is read from the manifest through the package manager instead of
        // being named, so the test follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // windowFocusChanged(true) is what sets the immersive flags in ImmersiveAppCompatActivity.
        // Without it, the system UI visibility check would find none of them.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();

        assertTrue(activity instanceof FirstScreenActivity);
        ImageView background = activity.findViewById(R.id.ivBG);
        // The background is loaded asynchronously, so the looper is pumped until a drawable
        // arrives.
        Idle.until(() -> background.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPickImg).getVisibility());
        // Only the two hiding flags are masked, so other flags the screen sets cannot affect the
        // comparison.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        System.out.println("Started " + launcher.getSimpleName() + " from the launcher intent; it shows:");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /**
     * Prints one line per view, depth first, indenting two more spaces for each level. Each line
     * holds the class name, the resource entry name when the view has an id, and then the text of
     * a TextView or a description of an ImageView's drawable.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String shows = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof ImageView ? " " + describe(((ImageView) view).getDrawable()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + shows);
        // The instanceof test in the loop condition stops the loop at once for views that are not
        // groups, so only groups recurse.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /**
     * Gives the drawable's class and intrinsic size, such as "BitmapDrawable 40x40", or "empty"
     * when no drawable is set yet.
     */
    private static String describe(Drawable drawable) {
        return drawable == null ? "empty" : drawable.getClass().getSimpleName() + " "
                + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    @Test
    public void pickButtonOpensImageChooserWhenAllGranted() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // With all permissions already granted, no permission screen comes between the click and
        // the chooser.
        ShadowActivity.IntentForResult chooser = clickPick(Robolectric.buildActivity(FirstScreenActivity.class).setup().get());

        // The chooser must be started for result with request code 1245. It wraps a GET_CONTENT
        // for images and offers a PICK for images as its first initial intent.
        assertEquals(1245, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        Intent pick = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    /**
     * Runs the main looper after the click so that any work the click posted has run before the
     * activity started for result is read.
     */
    private static ShadowActivity.IntentForResult clickPick(FirstScreenActivity activity) {
        activity.findViewById(R.id.ivPickImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void permissionDeniedForGoodOpensAppSettings() {
        // No permissions are granted here, so the click starts Dexter's activity instead of the
        // chooser.
        FirstScreenActivity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        activity.findViewById(R.id.ivPickImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dexter = shadowOf(app).getNextStartedActivity();
        DexterActivity asker = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        // The request code is read back from Dexter's own request so that the reply matches its
        // pending request.
        int requestCode = shadowOf(asker).getLastRequestedPermission().requestCode;
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With all three permissions denied, the screen is expected to show a toast and open the
        // system details settings page for its own package.
        asker.onRequestPermissionsResult(requestCode, PERMISSIONS, denied);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please allow permission to continue app", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.melvalia.face.photo.editor"), settings.getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoIsCroppedSquareAndOpensEditor() throws Exception {
        // The photo is 300x200, red for x 0 to 149 and blue for x 150 to 299. A centred 200x200
        // square therefore spans x 50 to 249 and turns from red to blue at its column 100.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        for (int x = 150; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                photo.setPixel(x, y, Color.BLUE);
            }
        }
        // PNG is lossless and keeps the colours exact, which the pixel checks below rely on.
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(app).grantPermissions(PERMISSIONS);
        FirstScreenActivity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        ShadowActivity.IntentForResult chooser = clickPick(activity);
        // The chooser's result hands back a file URI, and the screen is then expected to start the
        // crop activity for result.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The library's cropper activity runs under Robolectric. A RESULT_OK already set after
        // setup shows that it produced a crop without any simulated touches.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity cropResult = shadowOf(cropper);
        assertEquals(Activity.RESULT_OK, cropResult.getResultCode());

        // Earlier started activities are cleared so that the next one read is the one caused by
        // the crop result.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(crop.intent, cropResult.getResultCode(), cropResult.getResultIntent());
        // The crop result is handled asynchronously, so the looper is pumped until an activity has
        // been started.
        Idle.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The screen hands the crop to MainActivity through selectedId 1 and endBmp. The cropped
        // square keeps the photo's full height of 200.
        assertEquals(1, SourceModel.selectedId);
        Bitmap cropped = SourceModel.endBmp;
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        // The centre square of the photo: its left half red, its right half blue.
        assertEquals(Color.RED, cropped.getPixel(10, 100));
        // Columns 95 and 105 lie on either side of the red and blue boundary at column 100.
        assertEquals(Color.RED, cropped.getPixel(95, 100));
        assertEquals(Color.BLUE, cropped.getPixel(105, 100));
        assertEquals(Color.BLUE, cropped.getPixel(190, 100));
    }
}
