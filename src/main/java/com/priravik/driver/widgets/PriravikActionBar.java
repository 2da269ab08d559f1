/*
 * Action bar whose titles can carry live tracking details from TrackingStore: price, distance and
 * status label. setTitle and setTitleWithStatus route a title through buildTitle, which may ask
 * the shared TitleFactory for a suffix depending on statusMode; setTitleRaw sets text unchanged.
 * configureTitleViews, run from the constructor, records the title's starting text size once and
 * applies bold font scaling clamped to 1..3 on each call. Status values are read from
 * TrackingStore only when a title is set, so a shown title does not follow later status changes
 * until it is set again.
 */
package com.priravik.driver.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver5.R;

public class PriravikActionBar extends ActionBar {

    /**
     * Static and replaceable; getTitleFactory creates the default on first use, and every bar
     * shares that one instance.
     */
    public static TitleFactory titleFactory;

    public static class TitleFactory {

        /**
         * For example, with price "120" and status label "On order" in a state other than EMPTY or
         * PAUSED, mode 0 gives "120, On order", a negative mode gives "120", and mode 1 gives
         * null.
         */
        public String formatStatus(int mode) {
            final String form;
            if (mode > 0) {
                form = null;
            } else {
                if (mode < 0 || "EMPTY".equals(TrackingStore.stateText) || "PAUSED".equals(TrackingStore.stateText)) {
                    form = TrackingStore.getPriceText();
                } else {
                    String statusLabel = TrackingStore.statusLabel;
                    if (TextUtils.isEmpty(statusLabel)) {
                        statusLabel = "";
                    } else {
                        statusLabel = ", " + statusLabel;
                    }
                    form = TrackingStore.getPriceText() + statusLabel;
                }
            }
            
            return form;
        }
    }

    private float textSize;
    /**
     * -1 adds only the price after a given title; setShowStatus(true) sets 0 so the status label
     * is added too.
     */
    private int statusMode = -1;

    /**
     *
     * @param context
     * Context view is in
     * @param attrs
     * AttributeSet from XML
     */
    public PriravikActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            setTitleRaw("Priravik Action Bar");
        }
        configureTitleViews();
    }

    /**
     * With an empty title, state PAUSED, label "Paused", price "120" and distance "3 km", the
     * result is "Paused (120, 3 km)". A given title "Orders" with statusMode -1 becomes "Orders
     * (120)". In edit mode the title is returned as passed.
     */
    private String buildTitle(Context context, String title) {
        String resultTitle = title;
        if (!isInEditMode()) {
            if (TextUtils.isEmpty(title)) {
                String st = TrackingStore.stateText;
                if (TextUtils.isEmpty(st)) {
                    resultTitle = "";
                } else {
                    String statusLabel = TrackingStore.statusLabel;
                    if (TextUtils.isEmpty(statusLabel)) {
                        // With no label, the StatusUnknown string is formatted with the raw state
                        // text.
                        statusLabel = context.getString(R.string.StatusUnknown, st);
                    }
                    
                    final boolean inHome = "IN_HOME".equals(st);
                    // Only IN_HOME, PAUSED and EMPTY get the bracketed details; any other state
                    // shows the label alone.
                    if (!inHome && !"PAUSED".equals(st) && !"EMPTY".equals(st)) {
                        resultTitle = statusLabel;
                    } else {
                        StringBuilder sb = new StringBuilder(statusLabel);
                        sb.append(" (").append(TrackingStore.getPriceText());
                        
                        if (!inHome) {
                            String dist = TrackingStore.getDistanceText();
                            if (!TextUtils.isEmpty(dist)) {
                                sb.append(", ").append(dist);
                            }
                        }
                        
                        // The default factory returns null for mode 1, so this part appears only
                        // when titleFactory has been replaced.
                        String middle = getTitleFactory().formatStatus(1);
                        if (!TextUtils.isEmpty(middle))
                            sb.append(", ").append(middle);
                        
                        resultTitle = sb.append(')').toString();
                    }
                }
            } else {
                String form = getTitleFactory().formatStatus(statusMode);
                if (!TextUtils.isEmpty(form))
                    resultTitle = title + " (" + form + ')';
            }
        }
        return resultTitle;
    }

    private static TitleFactory getTitleFactory() {
        TitleFactory tf = titleFactory;
        if (tf == null) {
            tf = new TitleFactory();
            titleFactory = tf;
        }
        return tf;
    }

    /**
     * Title will be updated only if the String value has changed.
     *
     * @param title
     * String value.
     */
    public void setTitleWithStatus(String title) {
        setTitleIfChanged(buildTitle(getContext(), title));
    }

    /**
     * The current title is trimmed before comparing, so text that differs only by surrounding
     * whitespace does not trigger an update.
     */
    public void setTitleIfChanged(String title) {
        if (!getTitle().toString().trim().equals(title)) {
            super.setTitle(title);
        }
    }

    public void showBackButton() {
        setHomeAction(new ActionBar.Action() {

            @Override
            public int getDrawable() {
                return R.drawable.ic_action_back_button;
            }

            @Override
            public void performAction(View view) {
                try {
                    Context context = PriravikActionBar.this.getContext();
                    if (context instanceof Activity) {
                        ((Activity) context).onBackPressed();
                    }
                } catch (Throwable e) {

                }

            }
        });
    }

    public void setTitleWithStatus(int resId) {
        String title = getContext().getString(resId);
        setTitleWithStatus(title);
    }

    /**
     * (Re)apply font and text size changes for internal title TextViews.
     * Called first time in the constructor. Can be called explicitly if some
     * changes are introduced afterwards.
     */
    public void configureTitleViews() {
        TextView textView = getTitleView();
        // A textSize of 0 marks the first call; later calls restore the recorded size before
        // scaling, so the scaling does not compound.
        if (textSize == 0F) {
            // first call: remember the original text size
            textView.append("\u200B");
            textSize = textView.getTextSize();
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // The font scale is clamped into 1..3: a setting of 5 becomes 3, and 0 becomes 1.
        FontUtils.applyBoldWithScale(Math.max(Math.min(3, AppSettings.fontScale), 1), textView);
        FontUtils.applyBoldWithScale(Math.max(Math.min(3, AppSettings.fontScale), 1), getSubTitleView());

        textView.setSingleLine(false);

        CharSequence text = textView.getText();
        int length = text.length();
        // The zero-width space is appended only when the text does not already end with one, so
        // repeated calls leave exactly one.
        if (length == 0 || text.charAt(length - 1) != '\u200B') {
            textView.append("\u200B");
        }

        textView.setSingleLine(true);
    }

    public void setTitleIfChangedRes(int resId) {
        String title = getContext().getString(resId);
        setTitleIfChanged(title);
    }

    public void setShowStatus(boolean showStatus) {
        this.statusMode = showStatus ? 0 : -1;
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    @Override
    public void setTitle(String title) {
        // Every plain setTitle is decorated with status; use setTitleRaw for exact text.
        super.setTitle(buildTitle(getContext(), title));
    }

    public void setTitleRaw(int title) {
        super.setTitle(title);
    }

    public void setTitleRaw(String title) {
        super.setTitle(title);
    }
}
