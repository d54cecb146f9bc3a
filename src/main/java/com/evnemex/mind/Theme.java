/*
 * Picks one of two fixed colour palettes from the system night-mode setting and builds the
 * background drawables the interface uses. of reads the configuration's uiMode, and the private
 * constructor fills every final colour field in a single branch, so an instance never changes
 * after it is built. round, screen and circle each return a new GradientDrawable, so a caller can
 * change one without affecting the others.
 */
package com.evnemex.mind;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;

/** يحدد الألوان حسب الوضع الليلي وبيبني الأشكال اللي بتحتاجها الواجهة */
public final class Theme {
    public final boolean night;

    // ألوان أساسية
    public final int bgTop, bgBottom, surface, ink, muted, primary, primarySoft, accent, chip, onPrimary, secondary;

    /**
     * Private so of is the only way to get an instance, and every instance matches the current
     * configuration.
     */
    private Theme(boolean night) {
        this.night = night;
        if (night) {
            bgTop = 0xFF08111C;       // أعمق في الأعلى
            bgBottom = 0xFF0E1B2A;
            surface = 0xFF14212F;     // سطح البطاقة
            ink = 0xFFE9F0F7;         // نص أساسي
            muted = 0xFF8CA0B4;       // نص ثانوي
            primary = 0xFF4FA3B8;
            primarySoft = 0xFF17303C; // خلفية خانة نشطة
            accent = 0xFFF2A45C;
            chip = 0xFF1B2A3A;        // خلفية الرقاقة
            onPrimary = 0xFF06202A;
            secondary = 0xFF58C4B4;
        } else {
            bgTop = 0xFFF7F9FC;       // أفتح في الأعلى
            bgBottom = 0xFFE6EDF6;
            surface = 0xFFFFFFFF;     // أبيض صرف للبطاقة
            ink = 0xFF0F2137;         // نص أساسي
            muted = 0xFF5F7288;       // ثانوي
            primary = 0xFF16324F;
            primarySoft = 0xFFE6EDF6;
            accent = 0xFFE4823C;
            chip = 0xFFEDF2F8;
            onPrimary = 0xFFFFFFFF;
            secondary = 0xFF1F8F82;
        }
    }

    public static Theme of(Context ctx) {
        // uiMode also holds the device-type bits, so only the night bits are compared. The
        // undefined and "no" values both give the light palette.
        int mask = ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return new Theme(mask == Configuration.UI_MODE_NIGHT_YES);
    }

    /* ====== أشكال ============================================= */

    public GradientDrawable round(Context ctx, int color, int dpRadius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        // The radius is given in dp and converted to pixels. For example, 12 dp at density 2.0
        // becomes a 24 px corner.
        d.setCornerRadius(dpRadius * ctx.getResources().getDisplayMetrics().density);
        d.setColor(color);
        return d;
    }

    public GradientDrawable screen(Context ctx) {
        // A vertical gradient from bgTop to bgBottom, meant for a whole-screen background.
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{bgTop, bgBottom});
        d.setShape(GradientDrawable.RECTANGLE);
        return d;
    }

    public GradientDrawable circle(Context ctx, int color) {
        GradientDrawable d = new GradientDrawable();
        // OVAL fills the view's bounds, so it draws a true circle only when the view is square.
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }
}
