/*
 * Stand-in for androidx.core's CompoundButtonCompat (androidx.core:core), which the flexbox 3.0.0
 * library calls; androidx.core is not on the class path. The platform's behaviour (API 23+).
 */
package androidx.core.widget;

import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

public class CompoundButtonCompat {
    public static Drawable getButtonDrawable(CompoundButton button) {
        return button.getButtonDrawable();
    }
}
