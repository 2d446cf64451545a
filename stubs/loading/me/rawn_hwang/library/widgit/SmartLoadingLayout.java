/*
 * Stand-in for SmartLoadingLayout (me.rawn_hwang.library.widgit), a library that no registry serves:
 * only the members that the app calls, written from its callers.
 */
package me.rawn_hwang.library.widgit;

import android.app.Activity;
import android.view.View;

public class SmartLoadingLayout {

    /** Wraps contentView with an error screen that can take its place. */
    public static DefaultLoadingLayout createDefaultLayout(Activity activity, View contentView) {
        return new DefaultLoadingLayout(activity, contentView);
    }
}
