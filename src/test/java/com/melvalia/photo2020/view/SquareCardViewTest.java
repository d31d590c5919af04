/*
 * Measures a SquareCardView under different specs and checks that it always comes out square. The
 * side comes from an exact width first, then from an exact height, and otherwise from the smaller
 * of the two bounds.
 */
package com.melvalia.photo2020.view;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquareCardViewTest {

    private static int measuredSide(int widthSpec, int heightSpec) {
        SquareCardView card = new SquareCardView(RuntimeEnvironment.getApplication());
        card.measure(widthSpec, heightSpec);
        // Every case must come out square whatever the specs, so the helper returns only the
        // width.
        assertEquals(card.getMeasuredWidth(), card.getMeasuredHeight());
        return card.getMeasuredWidth();
    }

    @Test
    public void measuresSquareFromExactWidthThenExactHeightElseSmallerSide() {
        int exactly = MeasureSpec.EXACTLY, atMost = MeasureSpec.AT_MOST;
        // Both sides are exact, so width 200 wins over height 100.
        assertEquals(200, measuredSide(MeasureSpec.makeMeasureSpec(200, exactly), MeasureSpec.makeMeasureSpec(100, exactly)));
        // The width is only a bound here, so the exact height of 150 decides.
        assertEquals(150, measuredSide(MeasureSpec.makeMeasureSpec(300, atMost), MeasureSpec.makeMeasureSpec(150, exactly)));
        // Neither side is exact, so the smaller bound is used: 300 rather than 500.
        assertEquals(300, measuredSide(MeasureSpec.makeMeasureSpec(300, atMost), MeasureSpec.makeMeasureSpec(500, atMost)));
        assertEquals(120, measuredSide(MeasureSpec.makeMeasureSpec(400, atMost), MeasureSpec.makeMeasureSpec(120, atMost)));
    }
}
