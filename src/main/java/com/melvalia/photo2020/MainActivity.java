/*
 * Runs a touch-driven photo warp editor: a bitmap is drawn through a grid mesh whose vertices move
 * under the finger, and the warped result can be saved and shared. onCreate binds the toolbar and
 * starts CheckNullValues, which records the holder size, scales the starting bitmap and installs a
 * SampleView in mainImageHolder. SampleView warps the shared static arrays mVerts and mOrig from
 * touch events and from its own background thread, reading the static MODE that the toolbar's
 * onClick sets. Download renders the whole holder into a bitmap, saves it through FileUtil, asks
 * the media scanner to index it, then opens ShareActivity and finishes this activity.
 */
package com.melvalia.photo2020;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.belrovio.R;
import com.belrovio.other.ImmersiveAppCompatActivity;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as the click listener for the six tool buttons; back, reset and download get their own
 * anonymous listeners in initView.
 */
public class MainActivity extends ImmersiveAppCompatActivity implements View.OnClickListener {
    // Mesh grid size: columns and rows of the bitmap mesh
    private static final int WIDTH = 90;
    private static final int HEIGHT = 120;
    /**
     * The mesh has 91 * 121 = 11011 vertices, stored row by row, so vertex (x, y) has index y * 91
     * + x.
     */
    private static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);
    /**
     * drawBitmapMesh needs (WIDTH + 1) * (HEIGHT + 1) * 2 floats, so 91 * 121 * 2 = 22022: an x,y
     * pair per vertex. Both arrays are static, so every SampleView shares one mesh.
     */
    public static final float[] mOrig = new float[COUNT * 2];
    public static final float[] mVerts = new float[COUNT * 2];
    public static String str_path = null;
    public static Bitmap temp;
    public static Bitmap Final_Bitmap;
    /**
     * Holds the view id of the active tool, so warp compares it straight against R.id values; it
     * is static so the inner SampleView and its thread read the same value.
     */
    static int MODE;
    static String tempPath;
    /**
     * Radius of influence in pixels around the touch point; onCreate replaces the 66 with 66 *
     * density, for example 132 at density 2.0.
     */
    static int radius = 66;
    private static RelativeLayout mainWidthImage;
    ProgressDialog ringProgressDialog;
    ViewTreeObserver observer;
    public FrameLayout mainImageHolder;
    Bitmap startingBmp;
    private ImageView backArrow;
    private ImageView download;
    View img;
    /**
     * Stays 1.5 until onCreate reads the real display density; doInBackground picks its fallback
     * holder size from this value.
     */
    float density = 1.5f;
    MediaScannerConnection msConn;
    private ImageView moveFinger;
    private ImageView eraser;
    private ImageView leftShape;
    private ImageView rightShape;
    ImageView grow;
    ImageView shrink;
    ImageView move;
    ImageView reSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AdView adView = findViewById(com.melvalia.face.photo.editor.R.id.adView);
        loadBannerAd(adView);
        initView();
        // Density must be read before radius is derived from it and before the task runs, because
        // doInBackground's fallback branch compares against it.
        density = this.getResources().getDisplayMetrics().density;
        radius = (int) (density * 66);
        // The task's onPostExecute builds the first SampleView, so the editor shows nothing until
        // it completes.
        new CheckNullValues().execute();

        // Sets the starting tool to move-finger, where touches drag the mesh and the warp thread
        // stays idle.
        MODE= R.id.move_finger;
    }

    /**
     * Center-crops startingBmp into a new square bitmap whose side is mainWidthImage's width,
     * since both width and height read getWidth; startingBmp must be set before the call.
     */
    public Bitmap scaledBitmap() {
        int width = mainWidthImage.getWidth();
        int height = mainWidthImage.getWidth();
        float scale;
        float dx = 0, dy = 0;


        float scaleY = (float)height / startingBmp.getHeight();
        float scaleX = (float)width / startingBmp.getWidth();
        // Taking the larger factor makes the image cover the square in both directions. For a
        // 1000x500 source and a 600 px side, scaleY = 1.2 and scaleX = 0.6, so scale = 1.2.
        scale = Math.max(scaleX, scaleY);
        Bitmap scaledBmp = Bitmap.createBitmap(width, height, startingBmp.getConfig());
        Canvas canvas = new Canvas(scaledBmp);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        float scaledWidth = scale * startingBmp.getWidth();
        float scaledHeight = scale * startingBmp.getHeight();



        // Negative offsets center the overflow. In the 1000x500 example the scaled size is
        // 1200x600, giving dx = -300 and dy = 0, so 300 px are cut from each side.
        dx = (width -  scaledWidth) / 2;
        dy = (height - scaledHeight) / 2;
        matrix.postTranslate(dx,dy);

        canvas.drawBitmap(startingBmp, matrix, null);

        return scaledBmp;

    }

    // Take the file paths and pass it to MediaScannerConnection
    public void scanPhoto(final String mediaFilePath) {
        // Any exception while creating or connecting the scanner is swallowed, so a failed scan
        // never interrupts the save flow.
        try{
            // instantiating MediaScannerConnection
            // The first parameter is the caller Context
            // Second parameter is a MediaScannerConnectionClient object
            msConn = new MediaScannerConnection(MainActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    // now scanning the media file
                    msConn.scanFile(mediaFilePath, null);
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // when scan is completed
                    msConn.disconnect();
                }
            });
            // establish connection between the MediaScannerConnection and MediaScannerConnectionClient object
            msConn.connect();
        }catch(Exception e){
        }
    }

    @Override
    public void onClick(View view) {
        // Each tool id becomes MODE unchanged, which is the value warp branches on; ids not listed
        // leave MODE as it is.
        switch (view.getId()) {
            case R.id.eraser:
                MODE = R.id.eraser;
                updateView(view);
                break;
            case R.id.grow:
                MODE = R.id.grow;
                updateView(view);
                break;
            case R.id.left_shape:
                MODE = R.id.left_shape;
                updateView(view);
                break;
            case R.id.move_finger:
                MODE = R.id.move_finger;
                updateView(view);
                break;
            case R.id.right_shape:
                MODE = R.id.right_shape;
                updateView(view);
                break;
            case R.id.shrink:
                MODE = R.id.shrink;
                updateView(view);
                break;

        }
    }

    /**
     * Each tool button gets the highlighted background and a white tint only if its id matches the
     * clicked view; every other button gets the default background and a dark grey tint, so one
     * tool looks selected at a time.
     */
    private void updateView(View view) {
        if (view.getId() == R.id.move_finger) {
            moveFinger.setBackground(getResources().getDrawable(R.drawable.ic_current_selection));
            ImageViewCompat.setImageTintList(moveFinger,
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            moveFinger.setBackground(getResources().getDrawable(R.drawable.ic_default_selection));
            ImageViewCompat.setImageTintList(moveFinger,
                    ColorStateList.valueOf(Color.parseColor("#262626")));
        }

        if (view.getId() == R.id.grow) {
            grow.setBackground(getResources().getDrawable(R.drawable.ic_current_selection));
            ImageViewCompat.setImageTintList(grow,
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            grow.setBackground(getResources().getDrawable(R.drawable.ic_default_selection));
            ImageViewCompat.setImageTintList(grow,
                    ColorStateList.valueOf(Color.parseColor("#262626")));
        }

        if (view.getId() == R.id.shrink) {
            shrink.setBackground(getResources().getDrawable(R.drawable.ic_current_selection));
            ImageViewCompat.setImageTintList(shrink,
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            shrink.setBackground(getResources().getDrawable(R.drawable.ic_default_selection));
            ImageViewCompat.setImageTintList(shrink,
                    ColorStateList.valueOf(Color.parseColor("#262626")));
        }

        if (view.getId() == R.id.eraser) {
            eraser.setBackground(getResources().getDrawable(R.drawable.ic_current_selection));
            ImageViewCompat.setImageTintList(eraser,
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            eraser.setBackground(getResources().getDrawable(R.drawable.ic_default_selection));
            ImageViewCompat.setImageTintList(eraser,
                    ColorStateList.valueOf(Color.parseColor("#262626")));
        }

        if (view.getId() == R.id.left_shape) {
            leftShape.setBackground(getResources().getDrawable(R.drawable.ic_current_selection));
            ImageViewCompat.setImageTintList(leftShape,
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            leftShape.setBackground(getResources().getDrawable(R.drawable.ic_default_selection));
            ImageViewCompat.setImageTintList(leftShape,
                    ColorStateList.valueOf(Color.parseColor("#262626")));
        }

        if (view.getId() == R.id.right_shape) {
            rightShape.setBackground(getResources().getDrawable(R.drawable.ic_current_selection));
            ImageViewCompat.setImageTintList(rightShape,
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            rightShape.setBackground(getResources().getDrawable(R.drawable.ic_default_selection));
            ImageViewCompat.setImageTintList(rightShape,
                    ColorStateList.valueOf(Color.parseColor("#262626")));
        }

        if (view.getId() == R.id.reset) {
            reSet.setBackground(getResources().getDrawable(R.drawable.ic_current_selection));
            ImageViewCompat.setImageTintList(reSet,
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            reSet.setBackground(getResources().getDrawable(R.drawable.ic_default_selection));
            ImageViewCompat.setImageTintList(reSet,
                    ColorStateList.valueOf(Color.parseColor("#262626")));
        }
    }

    /**
     * Sizes the output from SourceModel.endBmp rather than from v, and RGB_565 keeps no alpha
     * channel, so transparent areas of v come out black.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(SourceModel.endBmp.getWidth(), SourceModel.endBmp.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }


    /**
     * Uses the view's current measured size, so a view not yet laid out has width 0 and
     * createBitmap throws.
     */
    public Bitmap viewToBitmap(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }


    public String getImageUriMain1(Bitmap bitmap) {

        // The permission request is asynchronous; the method does not wait for the answer and goes
        // on to write the file at once.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
        }

        Log.v("TAG", "saveImageInCache is called");
        String cacheuri = null;

        String filename;
        File mediaStorage;

        File mediaStorageDir = Environment.getExternalStorageDirectory();
        mediaStorage = new File(mediaStorageDir.getAbsolutePath() + "/EchoCrazyMagicMirrorEffect");

        mediaStorage.mkdirs();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The name has one-second resolution, so two saves in the same second share a name and the
        // second overwrites the first.
        filename = sdf.format(new Date())+".png";
        File outputFile = new File(mediaStorage, filename);
        outputFile.renameTo(outputFile);
        cacheuri = "file://"+mediaStorageDir.getAbsolutePath()+"/EchoCrazyMagicMirrorEffect/"+filename;

        // The plain path is stored in the static str_path and is also what the method returns.
        str_path = mediaStorageDir.getAbsolutePath()+"/EchoCrazyMagicMirrorEffect/"+filename;
        Log.e("_url",str_path);
        Log.d("cache uri=", cacheuri);

        try (FileOutputStream fos = new FileOutputStream(outputFile))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Final_Bitmap is set only once compress has returned without throwing.
            Final_Bitmap = bitmap;
            fos.flush();
            fos.close();

            // A failure anywhere in this block ends in the "Image NOT Saved" toast, but the
            // gallery broadcast and scan below still run.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
            Toast.makeText(getApplicationContext(), "Image Saved", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Image NOT Saved", Toast.LENGTH_SHORT).show();
        }

        new File(cacheuri).getPath();

        galleryAddPic(outputFile);

        scanPhoto(outputFile.toString());
        return str_path;

    }
    /**
     * Asks the system media scanner, by broadcast, to index the given file so it shows up in
     * gallery apps.
     */
    private void galleryAddPic(File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    /**
     * Renders mainImageHolder, with the warped SampleView inside it, into an ARGB bitmap at the
     * holder's size and saves it through FileUtil. A null file or a null result from
     * saveImageToGallery ends in FileNotFoundException, which the download listener turns into a
     * toast.
     */
    public void CreateFile() throws FileNotFoundException {

        File shareFile = FileUtil.getNewFile(MainActivity.this, this.getResources().getString(R.string.app_name));

        Bitmap b = Bitmap.createBitmap(mainImageHolder.getWidth(),
                mainImageHolder.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        mainImageHolder.draw(c);
        if (shareFile == null || FileUtil.saveImageToGallery(shareFile, b, false) == null) {
            throw new FileNotFoundException("Image NOT Saved");
        }
        // The file is handed to the scanner before ShareActivity starts, and finish() takes this
        // editor off the back stack.
        scanPhoto(shareFile.toString());
        Intent intent = new Intent(MainActivity.this, ShareActivity.class);
        intent.putExtra("imageToShareuri", shareFile.getAbsolutePath());
        startActivity(intent);
        finish();

    }


    public void CreateFolder()
    {
        File myDirectory;
        myDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/FunnyFacePhotoEditor");
        if(!myDirectory.exists())
        {
            myDirectory.mkdirs();
        }
        myDirectory.mkdirs();
    }


    /**
     * Copies the holder's current size into SourceModel; it is called from doInBackground, and
     * before the first layout pass both values are 0, which triggers the density fallback there.
     */
    public void onGlobalLayout() {

        SourceModel.holderHeight = mainImageHolder.getHeight();
        SourceModel.holderWidth = mainImageHolder.getWidth();
        Log.i("Height,Width", SourceModel.holderHeight + "/" + SourceModel.holderWidth);

        observer = mainImageHolder.getViewTreeObserver();

    }


    private void initView() {

        mainWidthImage = findViewById(R.id.main_width_image);
        mainImageHolder = findViewById(R.id.main_image_holder);
        backArrow = findViewById(R.id.back_arrow);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        download = findViewById(R.id.download);
        moveFinger = findViewById(R.id.move_finger);
        moveFinger.setOnClickListener(this);
        eraser = findViewById(R.id.eraser);
        eraser.setOnClickListener(this);
        leftShape = findViewById(R.id.left_shape);
        leftShape.setOnClickListener(this);
        rightShape = findViewById(R.id.right_shape);
        rightShape.setOnClickListener(this);
        grow = findViewById(R.id.grow);
        grow.setOnClickListener(this);
        shrink = findViewById(R.id.shrink);
        shrink.setOnClickListener(this);
        reSet = findViewById(R.id.reset);

        // Reset rebuilds the view from the current endBmp. Warping only moves mesh vertices and
        // never changes the bitmap, and the new SampleView's constructor lays the shared mesh out
        // as a flat grid again, which undoes every warp.
        reSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startingBmp = SourceModel.endBmp;
                SourceModel.endBmp = scaledBitmap();
                img = new SampleView(MainActivity.this.getApplicationContext(), SourceModel.endBmp);
                // Removing the old view detaches it, and its onDetachedFromWindow interrupts its
                // warp thread so only the new view's thread keeps running.
                mainImageHolder.removeAllViews();
                mainImageHolder.addView(img);
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    CreateFile();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Image NOT Saved", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Writes vertex mIndex as an x,y pair at floats 2 * mIndex and 2 * mIndex + 1; vertex 5, for
     * example, goes to floats 10 and 11.
     */
    private void setXY(float array[], int mIndex, float x, float y) {
        array[(mIndex * 2) + 0] = x;
        array[(mIndex * 2) + 1] = y;
    }

    /**
     * Draws its bitmap through the shared mesh and warps that mesh from touch input and from a
     * polling thread that lives as long as the view stays attached.
     */
    private class SampleView extends View {

        /**
         * fxActive, touchX and touchY are written by the UI thread in onTouchEvent and read by the
         * warp thread to know whether and where to keep warping.
         */
        public boolean fxActive;
        public float touchX;
        public float touchY;
        Paint paint = new Paint();
        Runnable runner;
        private final Bitmap mBitmap;
        /**
         * Holds the previous finger position, used by move-finger mode to get the drag delta;
         * ACTION_DOWN overwrites the -9999 start value before any move can use it.
         */
        private float mLastWarpX = -9999;
        private float mLastWarpY;
        private Thread thread;

        public SampleView(Context context, final Bitmap mBitmap) {
            super(context);
            setFocusable(true);
            setBackgroundColor(Color.TRANSPARENT);
            this.mBitmap = mBitmap;
            paint.setColor(Color.RED);

            runner = new WarpRunnable();
            // Each SampleView starts its own thread here; onDetachedFromWindow is the only place
            // that stops it.
            thread = new Thread(runner);
            thread.start();

            final float w = mBitmap.getWidth();
            final float h = mBitmap.getHeight();

            int index = 0;

            // Fills both arrays with an even grid over the bitmap, so mOrig keeps the rest
            // position that the eraser and dstFix return vertices to. For a 900 px wide bitmap,
            // column x = 45 lands at 900 * 45 / 90 = 450.
            for (int y = 0; y <= HEIGHT; y++) {
                float fy = h * y / HEIGHT;

                for (int x = 0; x <= WIDTH; x++) {
                    float fx = w * x / WIDTH;
                    setXY(mVerts, index, fx, fy);
                    setXY(mOrig, index, fx, fy);
                    index += 1;
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Draws the bitmap through a mesh of 90 x 120 cells, reading vertices from offset 0
            // with no per-vertex colours.
            canvas.drawBitmapMesh(mBitmap, WIDTH, HEIGHT, mVerts, 0, null, 0, null);
        }

        // The view's warp thread and the UI thread both call this on the shared mesh, one at a time.
        public synchronized void warp(float cx, float cy) {
            // Points past the right or bottom edge of the bitmap are ignored and leave the mesh as
            // it is.
            if (cx > mBitmap.getWidth()) return;
            if (cy > mBitmap.getHeight()) return;

            final float K = 72;
            final float[] src = mOrig;
            final float[] dst = mVerts;

            // Visits every vertex once, with i the float index of its x. dx and dy point from the
            // vertex's current, already warped position toward the touch point, and d is that
            // distance.
            for (int i = 0; i < COUNT * 2; i += 2) {
                float dx = cx - dst[i + 0];
                float dy = cy - dst[i + 1];
                float dd = dx * dx + dy * dy;
                float d = (float) Math.sqrt(dd);
                float pull;
                if (MODE == R.id.left_shape || MODE == R.id.right_shape) {

                    if (d < radius) {
                        // For the twist tools, pull is an angle in radians: sqrt(r)/72 at the
                        // touch point, falling linearly to 0 at distance r. With r = 132, sqrt(r)
                        // is about 11.49, so pull is about 0.16 at the centre and 0.08 at d = 66.
                        pull = (float) (Math.sqrt(radius) - d / Math.sqrt(radius)) / K;
                        if (pull < 0)
                            pull = 0;
                    } else {
                        pull = 0;
                    }
                } else {

                    // For the other tools, pull is a Gaussian falloff capped at 0.1: with r = 132
                    // it is 0.1 at d = 0, about 0.037 at d = 66 and about 0.0018 at d = 132.
                    pull = (float) Math.pow(Math.E, -Math.pow(d * 2.0 / radius, 2.0)) / 10;
                }
                // The Gaussian branch never reaches 1, and the twist branch reaches it only if
                // radius is at least 72 * 72 = 5184, so the cases below handle normal touches.
                if (pull >= 1) {
                    dst[i + 0] = cx;
                    dst[i + 1] = cy;
                    if (MODE == R.id.eraser) {
                        dst[i + 0] = src[i + 0];
                        dst[i + 1] = src[i + 1];
                    }

                } else {
                    if (MODE == R.id.grow) {//grow

                        // Subtracting the vector toward the touch pushes the vertex away from it,
                        // which magnifies the area under the finger. With r = 132, a vertex 10 px
                        // to the right has pull about 0.098 and moves about 1 px further out.
                        dst[i + 0] = (dst[i + 0] - dx * pull);
                        dst[i + 1] = (dst[i + 1] - dy * pull);
                    } else if (MODE == R.id.left_shape) {//left shape
                        // theta is the angle from the touch point to the vertex; keeping d and
                        // adding pull turns the vertex around the touch point, clockwise on screen
                        // because y grows downward.
                        float theta = (float) Math.atan2(-dy, -dx);
                        dst[i + 0] = (float) (cx + d * Math.cos(theta + pull));
                        dst[i + 1] = (float) (cy + d * Math.sin(theta + pull));

                    } else if (MODE == R.id.right_shape) {   //right shape
                        // The same rotation as left_shape with the angle reduced, so vertices turn
                        // the other way around the touch point.
                        float theta = (float) Math.atan2(-dy, -dx);
                        dst[i + 0] = (float) (cx + d * Math.cos(theta - pull));
                        dst[i + 1] = (float) (cy + d * Math.sin(theta - pull));

                    } else if (MODE == R.id.eraser) {      //eraser

                        // Moves the vertex a fraction pull * 20 of the way back to its rest
                        // position; at d = r / 2 with r = 132 that fraction is about 0.74.
                        dst[i + 0] = (dst[i + 0] + (src[i + 0] - dst[i + 0]) * pull * 20);
                        dst[i + 1] = (dst[i + 1] + (src[i + 1] - dst[i + 1]) * pull * 20);

                    } else if (MODE == R.id.move_finger) {    //move

                        // Here dx and dy are reused for the finger's movement since the last warp,
                        // not the offset to the vertex.
                        dx = cx - mLastWarpX;
                        dy = cy - mLastWarpY;
                        if (dy != 0 || dx != 0) {
                            float theta = (float) Math.atan2(dy, dx);
                            float mag = (float) Math.sqrt(dx * dx + dy * dy);
                            // Because mag * cos(theta) equals the drag's dx, each vertex shifts
                            // along the drag by delta * pull * 5, so a vertex under the finger
                            // follows half the finger's movement.
                            dst[i + 0] = (float) (dst[i + 0] + mag * Math.cos(theta) * pull * 5);
                            dst[i + 1] = (float) (dst[i + 1] + mag * Math.sin(theta) * pull * 5);

                        }
                    } else {
                        // Shrink and any other mode pull the vertex toward the touch point,
                        // pinching the area under the finger.
                        dst[i + 0] = (dst[i + 0] + dx * pull);
                        dst[i + 1] = ((dst[i + 1]) + dy * pull);

                    }

                }
            }
            // Runs after every warp, so no mode can move the outline of the image.
            dstFix();
        }

        class WarpRunnable implements Runnable {
            @Override
            public void run() {
                // Repeats the warp at the last touch point about 12 times a second while the
                // finger is down, so holding still keeps deepening the effect; postInvalidate is
                // used because this runs off the UI thread.
                while (true) {
                    try {
                        if (fxActive) {
                            warp(touchX, touchY);
                            postInvalidate();
                        }
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        // The view left its window; the thread ends.
                        return;
                    }
                }
            }
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            this.touchX = event.getX();
            this.touchY = event.getY();
            // Move-finger mode is left out so that the thread does not re-apply a stale drag delta
            // while the finger rests.
            if (MODE != R.id.move_finger) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.fxActive = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        this.fxActive = false;
                        break;
                }
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the first finger position so the first ACTION_MOVE has a delta to
                    // work from.
                    mLastWarpX = touchX;
                    mLastWarpY = touchY;
                    break;

                case MotionEvent.ACTION_MOVE:
                    warp(touchX, touchY);
                    mLastWarpX = touchX;
                    mLastWarpY = touchY;
                    break;

                case MotionEvent.ACTION_UP:
                    // The final warp on lift leaves mLastWarp untouched, so in move-finger mode it
                    // applies the drag since the last move event once more.
                    warp(touchX, touchY);
                    break;
            }

            this.invalidate();
            // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
            return true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Interrupting wakes the thread out of Thread.sleep, and the InterruptedException ends
            // its loop.
            thread.interrupt();
        }

        // Pins the mesh border vertices back to their original positions
        public void dstFix() {
            // The first loop walks the columns of the top and bottom rows, the second the rows of
            // the left and right edges. For example, row i = 1 gives left vertex 91 (floats
            // 182/183) and right vertex 181 (floats 362/363).
            for (int i = 0; i <= WIDTH; i++) {
                mVerts[i * 2] = mOrig[i * 2];
                mVerts[(i * 2) + 1] = mOrig[(i * 2) + 1];
                // 21840 equals HEIGHT * (WIDTH + 1) * 2 = 120 * 91 * 2, the first float of the
                // bottom row of vertices.
                mVerts[21840 + (i * 2)] = mOrig[21840 + (i * 2)];
                mVerts[21840 + (i * 2) + 1] = mOrig[21840 + (i * 2) + 1];
            }
            for (int i = 0; i <= HEIGHT; i++) {
                mVerts[((i * (WIDTH + 1)) * 2)] = mOrig[((i * (WIDTH + 1)) * 2)];
                mVerts[((i * (WIDTH + 1)) * 2) + 1] = mOrig[((i * (WIDTH + 1)) * 2) + 1];
                mVerts[((((i + 1) * (WIDTH + 1))) * 2) - 2] = mOrig[((((i + 1) * (WIDTH + 1))) * 2) - 2];
                mVerts[((((i + 1) * (WIDTH + 1))) * 2) - 1] = mOrig[((((i + 1) * (WIDTH + 1))) * 2) - 1];

            }
        }
    }


    /**
     * Measures the image holder, falls back to a density-based size when the measurement is 0,
     * then builds the editing view with the progress dialog showing meanwhile.
     */
    public class CheckNullValues extends AsyncTask<Void, Integer, Integer> {

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the listener is registered and the
            // dialog is up before the size is read.
            observer = mainImageHolder.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new GlobalLayoutListener());
            ringProgressDialog = ProgressDialog.show(MainActivity.this, "Please wait ...", "Loading! ...", true);
            ringProgressDialog.setCancelable(false);
            ringProgressDialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();

        }

        @Override
        public Integer doInBackground(Void... params) {

            onGlobalLayout();
            // Only a holder that measures 0 in both directions gets a fallback; density 2.0 or any
            // density not listed gets 680, 1.5 gets 675 and 1.0 gets 580.
            if (SourceModel.holderHeight == 0 && SourceModel.holderWidth == 0) {

                if (density == 2.0) {
                    SourceModel.holderHeight = 680;
                    SourceModel.holderWidth = 680;

                } else if (density == 1.5) {
                    SourceModel.holderHeight = 675;
                    SourceModel.holderWidth = 675;

                } else if (density == 1.0) {
                    SourceModel.holderHeight = 580;
                    SourceModel.holderWidth = 580;

                } else {
                    SourceModel.holderHeight = 680;
                    SourceModel.holderWidth = 680;
                }
            }
            // The returned height is not used by onPostExecute beyond passing it to super.
            return SourceModel.holderHeight;
        }

        @Override
        public void onPostExecute(Integer integer) {

            // A selectedId of 1 means SourceModel.endBmp already holds a chosen image; it is
            // cleared to 0, so a later run of this task loads the default drawable instead.
            if (SourceModel.selectedId == 1) {
                SourceModel.selectedId = 0;
                startingBmp = SourceModel.endBmp;
                SourceModel.endBmp = scaledBitmap();
                img = new SampleView(MainActivity.this.getApplicationContext(), SourceModel.endBmp);
                mainImageHolder.removeAllViews();
                mainImageHolder.addView(img);
            }else{
                // With no chosen image, the bundled default_image is decoded and scaled the same
                // way.
                startingBmp=BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
                SourceModel.endBmp = scaledBitmap();
                img=new SampleView(MainActivity.this.getApplicationContext(),SourceModel.endBmp);
                mainImageHolder.removeAllViews();
                mainImageHolder.addView(img);
            }

            // The dialog is dismissed only after the new view is in place, so the user cannot
            // touch an empty holder.
            ringProgressDialog.dismiss();
            super.onPostExecute(integer);
        }

        class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
            @Override
            public void onGlobalLayout() {
                SourceModel.holderHeight = mainImageHolder.getHeight();
                SourceModel.holderWidth = mainImageHolder.getWidth();
                // The listener removes itself after the first layout, so the size is recorded once
                // and later layouts do not overwrite it.
                mainImageHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }
}
