/*
 * A CardView that always measures itself as a square, with the side picked from whichever incoming
 * dimension is fixed.
 */
package com.melvalia.photo2020.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class SquareCardView extends CardView {
    public SquareCardView(Context context) {
        super(context);
    }

    public SquareCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        //如果宽度采用的是固定大小，那么就指定高度为 与宽度一样
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            heightSize = widthSize;
        }
        //否则判断，如果高度采用的是固定大小那么就指定宽度 为与高度一样
        else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            widthSize = heightSize;
        } else {
            // When neither side is exact, for example a limit of 300 wide by 500 high, the smaller
            // size of 300 becomes both sides.
            if (widthSize < heightSize) {
                heightSize = widthSize;
            } else {
                widthSize = heightSize;
            }
        }
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        // The width spec is passed for both dimensions. widthSize holds the chosen side after
        // every branch, so the card gets an exact side-by-side size.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
