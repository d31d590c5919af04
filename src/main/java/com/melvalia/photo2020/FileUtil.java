/*
 * Builds destination files for edited images, either under the public Pictures directory or in
 * app-private storage, then writes bitmaps to them as JPEG or PNG and asks the media scanner to
 * index the result. The folder helpers create a directory and the name builders join it with a
 * time-based file name. They return only a path and create no file. The save methods fill a file
 * the caller passes in, and notifySystemGallery should follow only once that file exists. No state
 * is kept between calls apart from the constants.
 */
package com.melvalia.photo2020;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {
    /**
     * Subfolder under Pictures that createFolders, and so genEditFile and getEmptyFile, write
     * into.
     */
    public static final String FOLDER_NAME = "xinlanedit";
    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Returns the absolute path of Pictures/folderName and creates it if needed. It returns an
     * empty string when the folder neither exists nor can be made, which getNewFile and
     * getNewFilePng test for.
     */
    public static String getFolderName(String folderName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);

        if (file.exists() || file.mkdirs()) {
            return file.getAbsolutePath();
        }
        return "";
    }


    public static File genEditFile() {
        // The name comes from the millisecond clock, so two calls within the same millisecond get
        // the same file. The result is null whenever getEmptyFile returns null.
        return getEmptyFile("tietu" + System.currentTimeMillis() + ".jpg");

    }

    /**
     * 获取文件名字
     *
     * @param dcimFileName 文件名字（例如MFW_1234.png）
     */
    public static File getEmptyFile(String dcimFileName) {
        // createFolders falls back to the storage root rather than null, so null here only arises
        // when that root is null or missing.
        File folder = createFolders();
        if (folder == null || !folder.exists()) {
            return null;
        }
        return new File(folder, dcimFileName);

    }

    /**
     * Falls back to the external storage root in two cases: when there is no Pictures directory,
     * or when the subfolder cannot be created.
     */
    public static File createFolders() {
        File dcimFile;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            dcimFile = Environment.getExternalStorageDirectory();
        } else {
            dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        }

        if (dcimFile == null) {
            //对于没有sd卡的，先返回sd卡目录
            return Environment.getExternalStorageDirectory();

        }
        File folder = new File(dcimFile, FOLDER_NAME);
        //如果当前文件夹存在，则直接返回该目录
        if (folder.exists()) {
            return folder;
        }
        //当前文件其他类型，则删除再创建
        if (folder.isFile()) {
            folder.delete();
        }
        return folder.mkdirs() ? folder : Environment.getExternalStorageDirectory();
    }

    public static boolean isSDAvailable() {
        // Only the fully mounted state counts, so a read-only mount sends getNewFile and
        // getNewFilePng to internal storage.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File getNewFile(Context context, String folder) {
        // The pattern is made only of digits, which SimpleDateFormat copies as literal text. The
        // name is therefore the current millisecond count, for example 1234 gives 1234.jpg.
        final String timeStamp = new SimpleDateFormat(System.currentTimeMillis() + "", Locale.CHINA).format(new Date());
        String path;
        if (isSDAvailable()) {
            path = getFolderName(folder);
            // An empty folder name means the folder could not be made; the check below returns null.
            if (!TextUtils.isEmpty(path)) {
                path = path + File.separator + timeStamp + ".jpg";
            }
        } else {
            // The app-private files path is never empty, so a null result can only come from the
            // external-storage branch.
            path = context.getFilesDir().getPath() + File.separator + timeStamp + ".jpg";
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return new File(path);
    }

    public static File getNewFilePng(Context context, String folder) {
        // The pattern gives year, month, day and time to the second, so two calls within one
        // second produce the same name.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        String path;
        if (isSDAvailable()) {
            path = getFolderName(folder);
            if (!TextUtils.isEmpty(path)) {
                path = path + File.separator + timeStamp + ".png";
            }
        } else {
            path = context.getFilesDir().getPath() + File.separator + timeStamp + ".png";
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return new File(path);
    }

    /**
     * isCompress true writes JPEG at quality 20, otherwise 100. Returns null when writing failed.
     */
    public static File saveImageToGallery(File file, Bitmap bmp,Boolean isCompress) {
        // try-with-resources closes the stream on every path. A directory that does not exist
        // makes the open throw FileNotFoundException, an IOException, so the method returns null.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            Log.e("Rowan"," isCompress =  "+isCompress);
            if (!isCompress){
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            }else {
                bmp.compress(Bitmap.CompressFormat.JPEG, 20, fos);

            }
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Log.e(TAG, "saveImageToGallery: the path of bmp is.. " + file.getAbsolutePath() +"  "+isCompress);
        return file;

    }

    public static File saveImageToGalleryPng(File file, Bitmap bmp) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Log.e(TAG, "saveImageToGallery: the path of bmp is.. " + file.getAbsolutePath());
        return file;

    }

    /**
     * 发广播给系统相册，通知更新图库
     */
    public static void notifySystemGallery(Context context, File saveFile) {
        // Call this only after a save has succeeded, because a missing file throws
        // IllegalArgumentException and no broadcast is sent.
        if (!saveFile.exists()) {
            throw new IllegalArgumentException("bmp should not be null");
        }
        Uri localUri = Uri.fromFile(saveFile);
        // A file Uri with ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to add this single
        // file to the gallery.
        Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
        context.sendBroadcast(localIntent);
    }

}
