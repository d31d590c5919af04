/*
 * Holds bitmaps, a selection id and holder sizes in static fields, so every value lives for the
 * whole process and is shared by all callers. Nothing is copied or cleared here. A setter replaces
 * the reference, and a getter sees the last value set, or null or 0 before any set.
 */
package com.melvalia.photo2020;

import android.graphics.Bitmap;

public class SourceModel {
    public static Bitmap startBmp;
    public static Bitmap endBmp;
    public static int selectedId;
    public static int holderWidth;
    public static int holderHeight;

    public static Bitmap getEndBmp() {
        return endBmp;
    }

    public static void setEndBmp(Bitmap endBmp) {
        SourceModel.endBmp = endBmp;
    }

    public static int getHolderHeight() {
        return holderHeight;
    }

    public static void setHolderHeight(int holderHeight) {
        SourceModel.holderHeight = holderHeight;
    }

    public static int getHolderWidth() {
        return holderWidth;
    }

    public static void setHolderWidth(int holderWidth) {
        SourceModel.holderWidth = holderWidth;
    }

    public static int getSelectedId() {
        return selectedId;
    }

    public static void setSelectedId(int selectedId) {
        SourceModel.selectedId = selectedId;
    }

    public static Bitmap getStartBmp() {
        return startBmp;
    }

    public static void setStartBmp(Bitmap startBmp) {
        SourceModel.startBmp = startBmp;
    }
}
