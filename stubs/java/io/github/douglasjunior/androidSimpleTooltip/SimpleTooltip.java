/*
 * Stand-in for SimpleTooltip (io.github.douglasjunior.androidSimpleTooltip, "android-simple-tooltip"):
 * a small tooltip popup (android.widget.PopupWindow) showing a text view next to an anchor view,
 * built through SimpleTooltip.Builder. Written for this project from its callers; only the builder
 * options the app uses.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip implements PopupWindow.OnDismissListener {

    private final Context context;
    private final View anchorView;
    private final TextView contentView;
    private final int gravity;
    private final boolean dismissOnInsideTouch;
    private final boolean dismissOnOutsideTouch;
    private final boolean modal;
    private PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        dismissOnInsideTouch = builder.dismissOnInsideTouch;
        dismissOnOutsideTouch = builder.dismissOnOutsideTouch;
        modal = builder.modal;
        contentView = builder.contentView != null ? builder.contentView : new TextView(context);
        if (builder.text != null)
            contentView.setText(builder.text);
    }

    public void show() {
        if (anchorView == null || anchorView.getWindowToken() == null)
            return;
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, modal);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(dismissOnOutsideTouch || modal);
        popupWindow.setOnDismissListener(this);
        if (dismissOnInsideTouch) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = contentView.getMeasuredWidth(), h = contentView.getMeasuredHeight();
        int x = location[0] + (anchorView.getWidth() - w) / 2;
        int y = location[1] + (anchorView.getHeight() - h) / 2;
        switch (Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection())) {
            case Gravity.TOP:
                y = location[1] - h;
                break;
            case Gravity.BOTTOM:
                y = location[1] + anchorView.getHeight();
                break;
            case Gravity.LEFT:
                x = location[0] - w;
                break;
            case Gravity.RIGHT:
                x = location[0] + anchorView.getWidth();
                break;
            default:
                break;
        }
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }

    public void dismiss() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    @Override
    public void onDismiss() {
        popupWindow = null;
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private TextView contentView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;
        private boolean modal;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder contentView(TextView textView) {
            this.contentView = textView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public SimpleTooltip build() {
            if (context == null)
                throw new IllegalArgumentException("Context not specified.");
            if (anchorView == null)
                throw new IllegalArgumentException("Anchor view not specified.");
            return new SimpleTooltip(this);
        }
    }
}
