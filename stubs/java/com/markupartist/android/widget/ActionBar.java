/*
 * Stand-in for the markupartist android-actionbar library's ActionBar widget (the app's fork with a
 * sub-title): a bar inflated from R.layout.actionbar with a home button, a title and sub-title, a
 * progress indicator and a row of action buttons, each inflated from R.layout.actionbar_item.
 * Written for this project from its callers; only the members the app uses.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.actionbar.R;

public class ActionBar extends RelativeLayout implements View.OnClickListener {

    /** One button of the bar: its icon and what a tap does. */
    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    private final LayoutInflater inflater;
    private final View barView;
    private final View homeButton;
    private final ImageView homeImage;
    private final TextView titleView;
    private final TextView subTitleView;
    private final View progressView;
    private final LinearLayout actionsView;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        barView = inflater.inflate(R.layout.actionbar, this, false);
        addView(barView);
        homeButton = barView.findViewById(R.id.actionbar_home_btn);
        homeImage = (ImageView) barView.findViewById(R.id.actionbar_home_image);
        titleView = (TextView) barView.findViewById(R.id.actionbar_title);
        subTitleView = (TextView) barView.findViewById(R.id.actionbar_sub_title);
        progressView = barView.findViewById(R.id.actionbar_progress);
        actionsView = (LinearLayout) barView.findViewById(R.id.actionbar_actions);
        if (homeButton != null)
            homeButton.setVisibility(View.GONE);
        if (subTitleView != null && TextUtils.isEmpty(subTitleView.getText()))
            subTitleView.setVisibility(View.GONE);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
        CharSequence title = a.getString(R.styleable.ActionBar_title);
        a.recycle();
        if (title != null)
            titleView.setText(title);
    }

    public void setHomeAction(Action action) {
        if (homeButton == null)
            return;
        homeButton.setOnClickListener(this);
        homeButton.setTag(action);
        if (homeImage != null)
            homeImage.setImageResource(action.getDrawable());
        homeButton.setVisibility(View.VISIBLE);
    }

    public void clearHomeAction() {
        if (homeButton != null) {
            homeButton.setTag(null);
            homeButton.setOnClickListener(null);
            homeButton.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resid) {
        titleView.setText(resid);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setSubTitle(String subTitle) {
        if (subTitleView == null)
            return;
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
    }

    public TextView getSubTitleView() {
        return subTitleView;
    }

    /** Lets a long title scroll (marquee) or keeps it ellipsized at the end. */
    public void setTitleMarquee(boolean marquee) {
        titleView.setEllipsize(marquee ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        titleView.setMarqueeRepeatLimit(marquee ? -1 : 0);
        titleView.setSelected(marquee);
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    public void setProgressBarVisibility(int visibility) {
        if (progressView != null)
            progressView.setVisibility(visibility);
    }

    public void setProgressVisibility(boolean visible) {
        setProgressBarVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void addAction(Action action) {
        addAction(action, actionsView.getChildCount());
    }

    public void addAction(Action action, int index) {
        actionsView.addView(inflateAction(action), index);
    }

    /** Same as addAction(action, index): the action goes in at that position. */
    public void insertAction(Action action, int index) {
        addAction(action, index);
    }

    public void removeAllActions() {
        actionsView.removeAllViews();
    }

    public void removeActionAt(int index) {
        actionsView.removeViewAt(index);
    }

    public int getActionCount() {
        return actionsView.getChildCount();
    }

    /** The view of the action at index (the root of R.layout.actionbar_item), or null. */
    public View getActionAt(int index) {
        return actionsView.getChildAt(index);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof Action)
            ((Action) tag).performAction(view);
    }

    private View inflateAction(Action action) {
        View view = inflater.inflate(R.layout.actionbar_item, actionsView, false);
        ImageView image = (ImageView) view.findViewById(R.id.actionbar_item_image);
        if (image != null) {
            image.setImageResource(action.getDrawable());
            if (image.isClickable()) {
                image.setTag(action);
                image.setOnClickListener(this);
            }
        }
        view.setTag(action);
        view.setOnClickListener(this);
        return view;
    }
}
