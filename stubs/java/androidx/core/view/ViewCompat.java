/*
 * Stand-in for androidx.core's ViewCompat (androidx.core:core), which the flexbox 3.0.0 library
 * (FlexboxLayout) calls; androidx.core is not on the class path (the app uses the support library).
 * Only what FlexboxLayout calls, with the platform's behaviour (API 17+).
 */
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
