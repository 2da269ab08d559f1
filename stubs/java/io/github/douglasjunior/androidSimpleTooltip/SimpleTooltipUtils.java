/*
 * Stand-in for SimpleTooltip's helper class SimpleTooltipUtils (io.github.douglasjunior.androidSimpleTooltip):
 * colour lookup and text appearance for the tooltip's text view. Written for this project from its callers.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;

public final class SimpleTooltipUtils {

    private SimpleTooltipUtils() {
    }

    public static int getColor(Context context, int colorRes) {
        if (Build.VERSION.SDK_INT >= 23)
            return context.getColor(colorRes);
        return context.getResources().getColor(colorRes);
    }

    public static void setTextAppearance(TextView textView, int textAppearanceRes) {
        if (Build.VERSION.SDK_INT >= 23)
            textView.setTextAppearance(textAppearanceRes);
        else
            textView.setTextAppearance(textView.getContext(), textAppearanceRes);
    }
}
