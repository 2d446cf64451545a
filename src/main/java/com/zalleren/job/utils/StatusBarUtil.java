/*
 * setColor scales each RGB channel by keep = 1 - alpha/255, rounding to nearest, and gives an
 * opaque result; e.g. alpha 128 turns red 200 into 100, alpha 0 leaves the color and 255 gives
 * black. setLightMode ORs the light flag into the current flags, keeping the others, and does
 * nothing below Android 6.0.
 */
package com.zalleren.job.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * 沉浸式状态栏。
 */
public class StatusBarUtil {

    /** 状态栏设为 color，再按 alpha（0-255）加深。 */
    public static void setColor(Activity activity, int color, int alpha) {
        float keep = 1 - alpha / 255f;
        // The status bar color only applies with system bar backgrounds drawn and translucency
        // cleared.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(Color.rgb((int) (Color.red(color) * keep + 0.5),
                (int) (Color.green(color) * keep + 0.5), (int) (Color.blue(color) * keep + 0.5)));
    }

    /** 浅色状态栏，图标与文字为深色（Android 6.0 起）。 */
    public static void setLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
