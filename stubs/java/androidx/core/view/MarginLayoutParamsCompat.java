/*
 * Stand-in for androidx.core's MarginLayoutParamsCompat (androidx.core:core), which the flexbox
 * 3.0.0 library calls; androidx.core is not on the class path. The platform's behaviour (API 17+).
 */
package androidx.core.view;

import android.view.ViewGroup;

public class MarginLayoutParamsCompat {
    public static int getMarginStart(ViewGroup.MarginLayoutParams lp) {
        return lp.getMarginStart();
    }

    public static int getMarginEnd(ViewGroup.MarginLayoutParams lp) {
        return lp.getMarginEnd();
    }
}
