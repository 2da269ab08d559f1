package ru.priravik.tools;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Null-safe view setters: a null view is ignored, and a value that is already set is not set again.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null && view.isEnabled() != enabled) {
            view.setEnabled(enabled);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    public static void setHeight(View view, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setWidth(View view, int width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    public static void clearAnimation(View view) {
        if (view != null && view.getAnimation() != null) {
            view.clearAnimation();
        }
    }

    /**
     * Returns the view to its plain state: no animation, fully opaque.
     */
    public static void reset(View view) {
        if (view != null) {
            view.clearAnimation();
            view.setAlpha(1f);
        }
    }

    /**
     * Makes the view ready to fade in: any running fade is stopped and the view is opaque.
     */
    public static void prepareFade(View view) {
        if (view != null) {
            view.animate().cancel();
            view.clearAnimation();
            view.setAlpha(1f);
        }
    }

    /**
     * Stops a running fade and leaves the view opaque.
     */
    public static void cancelFade(View view) {
        if (view != null) {
            view.animate().cancel();
            view.clearAnimation();
            view.setAlpha(1f);
        }
    }
}
