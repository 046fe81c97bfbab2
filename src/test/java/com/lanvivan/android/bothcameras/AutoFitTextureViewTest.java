/*
 * Measures AutoFitTextureView under exact specs before and after a ratio is set, and checks that a
 * negative ratio is refused.
 */
package com.lanvivan.android.bothcameras;

import static org.junit.Assert.*;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoFitTextureViewTest {

    private static void measure(AutoFitTextureView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void fitsTheAspectRatioInsideTheGivenSpace() {
        AutoFitTextureView view = new AutoFitTextureView(CameraTestSupport.app());
        // With no ratio set, the view keeps the full measure spec.
        measure(view, 1080, 1920);
        assertEquals(1920, view.getMeasuredHeight());

        view.setAspectRatio(16, 9);
        // In 1080x1920 the width limits: 1080 × 9 / 16 = 607.5, which is measured as 608.
        measure(view, 1080, 1920);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(608, view.getMeasuredHeight());
        // In 1920x100 the height limits: 100 × 16 / 9 ≈ 177.8, which is measured as 178.
        measure(view, 1920, 100);
        assertEquals(178, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANegativeRatio() {
        new AutoFitTextureView(CameraTestSupport.app()).setAspectRatio(-16, 9);
    }
}
