/*
 * Checks, under Robolectric, how FileUtil chooses folders and names for new images, writes bitmaps
 * and tells the media scanner about saved files. The first two tests switch the shadow external
 * storage state between mounted and removed and check where new files land: under the public
 * Pictures folder when mounted, in the app's files folder when removed, and null when a folder
 * cannot be made. The save test compares real JPEG and PNG bytes read through
 * MainActivityTest.header. The last test reads the broadcasts Robolectric recorded on the
 * application.
 */
package com.melvalia.photo2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * Native graphics mode makes Bitmap.compress run real encoders, so header bytes and file sizes can
 * be compared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void picturesFoldersAndNewFileNames() {
        // getFolderName must both return the absolute path and leave the folder on disk, as the
        // isDirectory check that follows requires.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(new File(pictures, "Album").getAbsolutePath(), FileUtil.getFolderName("Album"));
        assertTrue(new File(pictures, "Album").isDirectory());
        File edit = FileUtil.genEditFile();
        assertEquals(new File(pictures, FileUtil.FOLDER_NAME), edit.getParentFile());
        // Only the parent folder and the name's prefix and suffix are checked, so the part of the
        // name between them may differ from call to call.
        assertTrue(edit.getName().startsWith("tietu") && edit.getName().endsWith(".jpg"));

        // With storage mounted, new files go into the named Pictures subfolder, and the extension
        // follows the method: .jpg for getNewFile and .png for getNewFilePng.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File jpg = FileUtil.getNewFile(app, "Album");
        assertEquals(new File(pictures, "Album"), jpg.getParentFile());
        assertTrue(jpg.getName().endsWith(".jpg"));
        assertTrue(FileUtil.getNewFilePng(app, "Album").getName().endsWith(".png"));

        // With storage removed, both helpers fall back to getFilesDir and still keep their
        // extension.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getFilesDir(), FileUtil.getNewFile(app, "Album").getParentFile());
        File png = FileUtil.getNewFilePng(app, "Album");
        assertEquals(app.getFilesDir(), png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
    }

    @Test
    public void noNewFileWhenThePictureFolderCannotBeMade() throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.isDirectory() || pictures.mkdirs());
        // A plain file named Blocked sits where a folder is needed, so Blocked/Album can never be
        // created. Both helpers must then return null rather than a file inside a missing folder.
        assertTrue(new File(pictures, "Blocked").createNewFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNull(FileUtil.getNewFile(app, "Blocked/Album"));
        assertNull(FileUtil.getNewFilePng(app, "Blocked/Album"));
    }

    @Test
    public void savesJpegAtFullOrLowQualityAndPng() throws IOException {
        // Random noise from a fixed seed is hard to compress and the same on every run, so the low
        // quality JPEG is reliably smaller than the full one.
        Bitmap noise = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        File full = FileUtil.saveImageToGallery(new File(app.getFilesDir(), "full.jpg"), noise, false);
        File compressed = FileUtil.saveImageToGallery(new File(app.getFilesDir(), "small.jpg"), noise, true);
        // Byte 1 of a JPEG is 0xD8, the second byte of its start marker. The byte is masked with
        // 0xFF because Java bytes are signed.
        assertEquals(0xD8, MainActivityTest.header(full)[1] & 0xFF);
        assertEquals(0xD8, MainActivityTest.header(compressed)[1] & 0xFF);
        assertTrue(compressed.length() < full.length());

        File png = FileUtil.saveImageToGalleryPng(new File(app.getFilesDir(), "image.png"), noise);
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", new String(MainActivityTest.header(png), 1, 3));
    }

    @Test
    public void galleryNoticeNeedsAnExistingFile() throws IOException {
        File missing = new File(app.getFilesDir(), "missing.jpg");
        // The missing file must be rejected with IllegalArgumentException before anything is sent.
        // Broadcasts accumulate on the application, so the later count of exactly one confirms
        // that this call sent none.
        assertThrows(IllegalArgumentException.class, () -> FileUtil.notifySystemGallery(app, missing));

        File saved = new File(app.getFilesDir(), "saved.jpg");
        assertTrue(saved.createNewFile());
        FileUtil.notifySystemGallery(app, saved);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(saved), broadcasts.get(0).getData());
    }
}
