/*
 * Animates ViewPager pages in one of three styles chosen by the constructor's integer. Mode 1
 * fades and shrinks pages to the right of the current one, mode 2 scales and dims both neighbours,
 * and mode 3 turns pages about their left edge like a cube. transformPage is called for each page
 * with its position, where 0 is the centred page and ±1 a full page away. Any other mode leaves
 * the pages untouched.
 */
package dalrarix.Tage;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private int mode;

    /**
     * Translating by -width*f holds each page in place while it rotates. f = -0.5 gives rotationY
     * -60 and f = 0.5 gives +60; pages beyond ±1 are hidden. The second branch is only reached for
     * f above 0.
     */
    private void applyCube(View view, float f) {
        view.setTranslationX(((float) view.getWidth()) * (-f));
        view.setPivotX(0.0f);
        view.setPivotY((float) (view.getHeight() / 2));
        view.setCameraDistance(20000.0f);
        if (f >= -1.0f && f <= 0.0f) {
            view.setAlpha(1.0f);
            view.setRotationY((-120.0f) * Math.abs(f));
        } else if (f >= -1.0f && f <= 1.0f) {
            view.setAlpha(1.0f);
            view.setRotationY(Math.abs(f) * 120.0f);
        } else {
            view.setAlpha(0.0f);
        }
    }

    private void applyScale(View view, float f) {
        int width = view.getWidth();
        float height = (float) view.getHeight();
        if (f < -1.0f || !(f <= 1.0f)) {
            view.setAlpha(0.0f);
            return;
        }
        // Scale stops at 0.85. f = 0.1 gives scale 0.9 and alpha (0.05/0.15)*0.5+0.5 ≈ 0.67, while
        // any |f| ≥ 0.15 gives scale 0.85 and alpha 0.5.
        float max = Math.max(0.85f, 1.0f - Math.abs(f));
        float f2 = 1.0f - max;
        float f3 = (height * f2) / 2.0f;
        float f4 = ((float) width) * f2;
        if (f < 0.0f) {
            view.setTranslationX((f4 / 2.0f) - (f3 / 2.0f));
        } else {
            view.setTranslationX((-(f4 / 2.0f)) + (f3 / 2.0f));
        }
        view.setScaleX(max);
        view.setScaleY(max);
        view.setAlpha((((max - 0.85f) / 0.14999998f) * 0.5f) + 0.5f);
    }

    private void applyFade(View view, float f) {
        int width = view.getWidth();
        if (f < -1.0f || !(f <= 1.0f)) {
            view.setAlpha(0.0f);
        } else if (f <= 0.0f) {
            view.setAlpha(1.0f);
            view.setTranslationX(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        } else if (f <= 1.0f) {
            view.setAlpha(1.0f - f);
            view.setTranslationX(((float) width) * (-f));
            float abs = 0.85f + ((1.0f - Math.abs(f)) * 0.14999998f);
            view.setScaleX(abs);
            view.setScaleY(abs);
        }
    }

    @Override
    public void transformPage(View view, float f) {
        int i = this.mode;
        if (i == 1) {
            applyFade(view, f);
        } else if (i == 2) {
            applyScale(view, f);
        } else if (i == 3) {
            applyCube(view, f);
        }
    }

    DepthPageTransformer(int i) {
        this.mode = i;
    }
}
