/*
 * Shows short or long toasts from a string resource or from plain text, styled with the app's
 * message text size and font scaling. Each showToast overload builds and shows the toast inside a
 * runnable posted through UiThread.post. If the first attempt throws, one more attempt is posted,
 * and a second failure is dropped silently.
 */
package com.priravik.driver.ui.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver5.R;

import ru.priravik.tools.UiThread;

public abstract class ToastUtils {
	
    /**
     * isLong picks Toast.LENGTH_LONG, otherwise LENGTH_SHORT; resId must name a string resource.
     */
    public static void showToast(final Context context, final int resId, final boolean isLong) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                styleToastText(context, Toast.makeText(context, resId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
            }
        };
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    // retry once
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runnable.run();
                            } catch (Throwable e) {
                            }
                        }
                    });
                }
            }
        });
    }

    public static void showToast(final Context context, final String text, final boolean isLong) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                styleToastText(context, Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
            }
        };
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    // retry once
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runnable.run();
                            } catch (Throwable e) {
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The toast is shown first and its text restyled afterwards on the same view object.
     * getDimension already returns pixels, hence COMPLEX_UNIT_PX. A toast with no view, or without
     * an android.R.id.message TextView, keeps the default styling.
     */
    private static void styleToastText(Context context, Toast toast) {
        toast.show();
        View view = toast.getView();
        if (view != null) {
            View text = view.findViewById(android.R.id.message);
            if (text != null && text instanceof TextView) {
                final float textSize = context.getResources().getDimension(R.dimen.names_text);
                final TextView textView = (TextView) text;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                FontUtils.applyRegularFontScale(true, textView);
            }
        }
    }
}
