/*
 * Mutable set of options for one dialog: texts, button listeners, style and behaviour flags, a tag
 * and a delay. copy() creates a new instance and assigns each of the nineteen fields in turn, so
 * strings and listeners are shared by reference, not duplicated. clone() returns that same result
 * without Object.clone, and the class does not implement Cloneable.
 */
package com.priravik.driver.ui.utils;

import android.content.DialogInterface;

public class DialogParams {
    public int type = 0;
    public long delayMillis = 0L;
    public String title;
    public String subtitle;
    public String message;
    public String hint;
    public boolean autoDismiss = false;
    public String tag = null;
    public boolean fullWidth = false;
    public boolean cancelable = false;
    public int buttonStyle = 4;
    public String positiveText;
    public String negativeText;
    public String neutralText;
    public boolean showIcon = false;
    public boolean showClose;

    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnClickListener neutralListener;

    /**
     * A field added to the class must also be assigned here, or copies will carry its default
     * value instead.
     */
    public DialogParams copy() {
        DialogParams copy = new DialogParams();
        copy.title = title;
        copy.subtitle = subtitle;
        copy.buttonStyle = buttonStyle;
        copy.positiveText = positiveText;
        copy.negativeText = negativeText;
        copy.positiveListener = positiveListener;
        copy.negativeListener = negativeListener;
        copy.neutralListener = neutralListener;
        copy.neutralText = neutralText;
        copy.autoDismiss = autoDismiss;
        copy.message = message;
        copy.showIcon = showIcon;
        copy.hint = hint;
        copy.fullWidth = fullWidth;
        copy.showClose = showClose;
        copy.type = type;
        copy.delayMillis = delayMillis;
        copy.cancelable = cancelable;
        copy.tag = tag;
        return copy;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
