/*
 * Exercises the warp editor screen: opening it with or without a photo handed over through
 * SourceModel, how each tool moves mesh vertices, keeping the border, resetting, saving and the
 * save helpers. The tests share state through SourceModel's static fields and MainActivity's
 * static mOrig and mVerts arrays, which hold an x,y pair for each vertex of the original and the
 * warped mesh. open waits until the mesh view has been added to mainImageHolder. Strokes send
 * synthetic touches to that view and then sleep briefly, because the view warps on its own thread.
 */
package com.melvalia.photo2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.belrovio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Every tool button. pick checks that only the chosen one is drawn as highlighted.
     */
    private static final int[] TOOLS = {R.id.move_finger, R.id.grow, R.id.shrink, R.id.left_shape,
            R.id.right_shape, R.id.eraser, R.id.reset};
    /**
     * The point, in view pixels, where every stroke ends. vertexNear looks for a vertex 20 px to
     * its right.
     */
    private static final float TOUCH = 150;

    @Before
    public void noPhotoHandedOver() {
        // Static fields keep their values between tests in one JVM, so the hand-over is cleared
        // first and a test without a photo gets the default image.
        SourceModel.selectedId = 0;
        SourceModel.endBmp = null;
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mesh view is added only after layout and image loading, which can take several turns
        // of the looper.
        Idle.until(() -> activity.mainImageHolder.getChildCount() > 0);
        return activity;
    }

    @Test
    public void opensHandedOverPhotoFilledIntoSquare() {
        // A 100x50 green photo must come out as a square whose side is the width of
        // main_width_image and green in both opposite corners. selectedId is expected to be back
        // at 0 once the photo has been used.
        Bitmap photo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        SourceModel.endBmp = photo;
        SourceModel.selectedId = 1;
        MainActivity activity = open();

        int side = activity.findViewById(R.id.main_width_image).getWidth();
        assertTrue(side > 0);
        assertEquals(side, SourceModel.endBmp.getWidth());
        assertEquals(side, SourceModel.endBmp.getHeight());
        assertEquals(Color.GREEN, SourceModel.endBmp.getPixel(0, 0));
        assertEquals(Color.GREEN, SourceModel.endBmp.getPixel(side - 1, side - 1));
        assertEquals(0, SourceModel.selectedId);
        // Once loading ends, the progress dialog must be dismissed and holderWidth must hold the
        // holder's measured width.
        assertFalse(activity.ringProgressDialog.isShowing());
        assertEquals(activity.mainImageHolder.getWidth(), SourceModel.holderWidth);
    }

    @Test
    public void opensDefaultImageWhenNoneHandedOver() {
        MainActivity activity = open();

        int side = activity.findViewById(R.id.main_width_image).getWidth();
        assertEquals(side, SourceModel.endBmp.getHeight());
        // default_image is a red disc on a cream square.
        assertEquals(0xFFE53935, SourceModel.endBmp.getPixel(side / 2, side / 2));
        assertEquals(0xFFFFF3C4, SourceModel.endBmp.getPixel(0, 0));
        assertFalse(activity.ringProgressDialog.isShowing());
    }

    @Test
    public void eachToolWarpsTheMeshItsWay() throws Exception {
        MainActivity activity = open();
        // A vertex about 20 px right of the touch point.
        int vertex = vertexNear(TOUCH + 20, TOUCH);
        // (rx, ry) is the vertex's offset from the touch point and serves as the reference
        // direction for the sign test of each tool.
        float rx = MainActivity.mOrig[vertex * 2] - TOUCH;
        float ry = MainActivity.mOrig[vertex * 2 + 1] - TOUCH;

        float[] grow = strokeWith(activity, R.id.grow, vertex, TOUCH);
        // A positive dot product of the displacement with (rx, ry) means the vertex moved outward,
        // and a negative one means it moved inward.
        assertTrue("grow pushes away", grow[0] * rx + grow[1] * ry > 0);
        float[] shrink = strokeWith(activity, R.id.shrink, vertex, TOUCH);
        assertTrue("shrink pulls in", shrink[0] * rx + shrink[1] * ry < 0);
        float[] left = strokeWith(activity, R.id.left_shape, vertex, TOUCH);
        // The cross product rx*dy - ry*dx gives the direction of turning: left_shape must make it
        // positive and right_shape negative.
        assertTrue("left turns one way", rx * left[1] - ry * left[0] > 0);
        float[] right = strokeWith(activity, R.id.right_shape, vertex, TOUCH);
        assertTrue("right turns the other way", rx * right[1] - ry * right[0] < 0);
        // This stroke goes down at (140, 140) and ends at (150, 150), so a vertex dragged along
        // must move by positive x and y.
        float[] move = strokeWith(activity, R.id.move_finger, vertex, TOUCH - 10);
        assertTrue("move drags along the finger", move[0] > 0 && move[1] > 0);

        // The eraser stroke runs on the grown mesh without a reset. A displacement shorter than
        // after growing alone shows that the eraser moved the vertex back toward its original
        // place.
        float[] grown = strokeWith(activity, R.id.grow, vertex, TOUCH);
        pick(activity, R.id.eraser);
        float[] erased = stroke(activity, vertex, TOUCH);
        assertTrue("eraser brings back", Math.hypot(erased[0], erased[1]) < Math.hypot(grown[0], grown[1]));
    }

    @Test
    public void borderStaysAndResetRestoresMesh() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.grow).performClick();
        View mesh = activity.mainImageHolder.getChildAt(0);
        float side = SourceModel.endBmp.getWidth();
        // Near the lower left corner, where the mesh has more rows than columns.
        touch(mesh, MotionEvent.ACTION_DOWN, 5, side - 30);
        touch(mesh, MotionEvent.ACTION_UP, 5, side - 30);
        Thread.sleep(200);
        // The index is split into rows of 91 vertices, rows 0 to 120. The outer rows and columns
        // must not move even when the stroke lands close to a corner, while the mesh as a whole
        // must change.
        for (int v = 0; v < MainActivity.mOrig.length / 2; v++) {
            int row = v / 91, column = v % 91;
            if (row == 0 || row == 120 || column == 0 || column == 90) {
                assertEquals(MainActivity.mOrig[v * 2], MainActivity.mVerts[v * 2], 0);
                assertEquals(MainActivity.mOrig[v * 2 + 1], MainActivity.mVerts[v * 2 + 1], 0);
            }
        }
        assertFalse(Arrays.equals(MainActivity.mOrig, MainActivity.mVerts));

        // Reflection reads the mesh view's private thread field so that the test can check that
        // the old view's warp thread ends within a second after reset.
        Field warpThread = mesh.getClass().getDeclaredField("thread");
        warpThread.setAccessible(true);
        Thread oldThread = (Thread) warpThread.get(mesh);
        activity.findViewById(R.id.reset).performClick();
        // Reset must restore every vertex exactly, with zero tolerance.
        assertArrayEquals(MainActivity.mOrig, MainActivity.mVerts, 0);
        oldThread.join(1000);
        assertFalse("the dropped mesh's warp thread ends", oldThread.isAlive());
    }

    /** Resets the mesh, picks the tool and strokes; returns how far the vertex moved. */
    private static float[] strokeWith(MainActivity activity, int tool, int vertex, float from) throws Exception {
        // Resetting first makes each measurement start from the unwarped mesh.
        activity.findViewById(R.id.reset).performClick();
        pick(activity, tool);
        return stroke(activity, vertex, from);
    }

    private static void pick(MainActivity activity, int tool) {
        activity.findViewById(tool).performClick();
        for (int other : TOOLS) {
            ImageView button = activity.findViewById(other);
            // Each background is a BitmapDrawable, and the colour of its top left pixel tells
            // whether it is highlighted. The chosen tool must show the highlight colour with a
            // white tint, and every other tool the plain colour with the dark tint.
            int background = ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(0, 0);
            assertEquals("only the chosen tool is highlighted", other == tool ? 0xFF1E88E5 : 0xFFE0E0E0, background);
            assertEquals(other == tool ? Color.WHITE : 0xFF262626, ImageViewCompat.getImageTintList(button).getDefaultColor());
        }
    }

    /**
     * Goes down at (from, from) and moves and lifts at TOUCH. The result is the vertex's
     * displacement from its original position.
     */
    private static float[] stroke(MainActivity activity, int vertex, float from) throws Exception {
        View mesh = activity.mainImageHolder.getChildAt(0);
        touch(mesh, MotionEvent.ACTION_DOWN, from, from);
        touch(mesh, MotionEvent.ACTION_MOVE, TOUCH, TOUCH);
        touch(mesh, MotionEvent.ACTION_UP, TOUCH, TOUCH);
        // Lets a warp that the view's own thread had begun finish.
        Thread.sleep(200);
        return new float[]{MainActivity.mVerts[vertex * 2] - MainActivity.mOrig[vertex * 2],
                MainActivity.mVerts[vertex * 2 + 1] - MainActivity.mOrig[vertex * 2 + 1]};
    }

    private static void touch(View view, int action, float x, float y) {
        // The event has zero down and event times and no meta state. It goes through the view's
        // normal touch dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Linear search over every vertex for the one nearest to (x, y) by Euclidean distance. On a
     * tie, the lower index is kept.
     */
    private static int vertexNear(float x, float y) {
        int nearest = 0;
        for (int v = 1; v < MainActivity.mOrig.length / 2; v++) {
            if (Math.hypot(MainActivity.mOrig[v * 2] - x, MainActivity.mOrig[v * 2 + 1] - y)
                    < Math.hypot(MainActivity.mOrig[nearest * 2] - x, MainActivity.mOrig[nearest * 2 + 1] - y)) {
                nearest = v;
            }
        }
        return nearest;
    }

    @Test
    public void downloadSavesPictureAreaAndOpensShareScreen() throws IOException {
        MainActivity activity = open();
        activity.findViewById(R.id.download).performClick();

        // Download is expected to save the holder's area as a JPEG the same size as the holder,
        // pass its path to ShareActivity in the imageToShareuri extra, and finish.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("imageToShareuri"));
        assertEquals(0xFF, header(saved)[0] & 0xFF);
        assertEquals(0xD8, header(saved)[1] & 0xFF);
        Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(saved));
        assertEquals(activity.mainImageHolder.getWidth(), picture.getWidth());
        assertEquals(activity.mainImageHolder.getHeight(), picture.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherSaveHelpersWriteAndCapture() throws IOException {
        MainActivity activity = open();

        // getImageUriMain1 must write PNG data into a path that contains the
        // EchoCrazyMagicMirrorEffect folder.
        String path = activity.getImageUriMain1(SourceModel.endBmp);
        assertTrue(path.contains("/EchoCrazyMagicMirrorEffect/"));
        assertEquals("PNG", new String(header(new File(path)), 1, 3));
        Bitmap view = activity.viewToBitmap(activity.mainImageHolder);
        assertEquals(activity.mainImageHolder.getWidth(), view.getWidth());
        Bitmap loaded = MainActivity.loadBitmapFromView(activity.mainImageHolder);
        assertEquals(SourceModel.endBmp.getHeight(), loaded.getHeight());
        // CreateFolder is expected to create FunnyFacePhotoEditor at the root of external storage.
        activity.CreateFolder();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "FunnyFacePhotoEditor").isDirectory());
    }

    /**
     * Returns at most the first four bytes, because readNBytes stops early on a shorter file.
     * Callers read only bytes 0 to 3.
     */
    static byte[] header(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.readNBytes(4);
        }
    }

    @Test
    public void backArrowGoesBack() {
        MainActivity activity = open();
        activity.findViewById(R.id.back_arrow).performClick();
        assertTrue(activity.isFinishing());
    }
}
