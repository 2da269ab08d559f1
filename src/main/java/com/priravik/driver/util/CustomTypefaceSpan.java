/*
 * Span that draws and measures text with a given Typeface object rather than a font looked up by
 * family name. Styles the previous typeface had but the new one lacks are imitated with fake bold
 * and skew.
 */
package com.priravik.driver.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, newType);
    }

    private void applyCustomTypeFace(TextPaint paint, Typeface tf) {
    	Typeface oldStyle = paint.getTypeface();
        if (oldStyle != tf) {
            int oldStyleValue = oldStyle == null ? 0 : oldStyle.getStyle();
            // Old BOLD_ITALIC (3) over new BOLD (1) leaves ITALIC (2), so only the skew is added.
            int fakeStyle = oldStyleValue & ~tf.getStyle();

            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}
