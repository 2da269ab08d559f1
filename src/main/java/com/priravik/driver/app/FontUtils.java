/*
 * Applies the app's regular and bold typefaces to text views, view trees and menu titles, and can
 * also scale text size by AppSettings.fontScale. The two typeface fields must be assigned before
 * any apply call, because applyTypeface does nothing while its typeface is null. The view helpers
 * all lead into applyTypeface. applyTypefaceRecursive sorts children by whether they are already
 * bold, and it tags each view it visits so a later pass skips that view instead of scaling it
 * again. fixText separately substitutes characters in strings.
 */
package com.priravik.driver.app;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priravik.driver.util.CustomTypefaceSpan;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

public abstract class FontUtils {
	/**
	 * Marker stored under the R.attr.typefacedTag key; only whether that tag is non-null is ever
	 * checked.
	 */
	public static final Object typefaceTag = new Object();
    public static Typeface regularTypeface;
    public static Typeface boldTypeface;

    public static void applyRegularFontScale(boolean sizeChange, TextView... views) {
		applyRegularWithScale(sizeChange ? AppSettings.fontScale : 0, views);
	}
	
	public static void applyBoldFontScale(boolean sizeChange, TextView... views) {
		applyBoldWithScale(sizeChange ? AppSettings.fontScale : 0, views);
	}

	/**
	 * Scaling happens only when a regular request meets a scale above 1, or a bold request meets a
	 * scale below 1. With fontScale 1.2 and regular=true, sizes are multiplied by 1.2; with 0.8
	 * and only regular=true, sizes stay as they are.
	 */
	public static void applyScaledTypeface(boolean regular, boolean bold, TextView... views) {
		float fontScale = AppSettings.fontScale;
		boolean change = (regular && fontScale > 1) || (bold && fontScale < 1);
		applyRegularWithScale(change ? fontScale : 0, views);
	}

	public static void applyRegularDefault(TextView... views) {
		applyRegularWithScale(0, views);
	}

	public static void applyBold(TextView... views) {
		applyBoldWithScale(0, views);
	}

	/**
	 * Returns "" for null or empty input, and returns the same instance when nothing was replaced.
	 * Below API level 14 it also applies each paired entry of the two AppConstants tables,
	 * stopping at the shorter table's length so neither array is overrun.
	 */
	public static String fixText(String str) {
        if (TextUtils.isEmpty(str)) return "";
        StringBuilder text = new StringBuilder(str);
        boolean replaced = false;
        if (replaceString(text, "\u048E", "Р")) replaced = true; // Ҏ -> Р
        if (Build.VERSION.SDK_INT < 14) {
            if (replaceString(text, "\u20B8", "T")) replaced = true; // ₸ -> T
            for (int i = Math.min(AppConstants.georgianCharRanges.length, AppConstants.transliterationTable.length) - 1; i >= 0; i--) {
                if (replaceCharRange(text, AppConstants.georgianCharRanges[i], AppConstants.transliterationTable[i])) replaced = true;
            }
        }
        return replaced ? text.toString() : str;
    }

    /**
     * Walks backwards so that a replacement longer than one character never shifts positions still
     * to be visited. range is an inclusive pair, and a character's replacement is picked by its
     * offset from range[0], so replacements needs range[1] - range[0] + 1 entries.
     */
    private static boolean replaceCharRange(StringBuilder text, char[] range, String[] replacements) {
        int pos = text.length() - 1;
        boolean replaced = false;
        while (pos >= 0) {
            char ch = text.charAt(pos);
            if (ch >= range[0] && ch <= range[1]) {
                if (!replaced) replaced = true;
                text.deleteCharAt(pos);
                text.insert(pos, replacements[ch - range[0]]);
            }
            pos--;
        }
        return replaced;
    }

    /**
     * After each match the search restarts one past it. Exactly one character at the match
     * position is replaced, which equals a whole-string replacement only for single-character
     * search strings.
     */
    private static boolean replaceString(StringBuilder text, String searchString, String replaceString) {
        boolean replaced = false;
        int index = -1;
        while (index + 1 < text.length()) {
            index = text.indexOf(searchString, index + 1);
            if (index < 0) break;
            text.replace(index, index + 1, replaceString);
            if (!replaced) replaced = true;
        }
        return replaced;
    }

    /**
     * A sizeChange of 0 keeps the size; otherwise the pixel size (unit 0) is multiplied, so 20px
     * with 1.2 becomes 24px. The size is scaled even when the view already has this typeface, so
     * two calls compound the scale.
     */
    public static void applyTypeface(float sizeChange, Typeface typeface, TextView... views) {
		if (typeface != null && views != null && views.length > 0) {
			for (int i=0; i<views.length; i++) {
				// A failure on one view is swallowed so the rest of the array is still processed.
				try {
					TextView v = views[i];
					if (v != null) {
						if (sizeChange != 0) v.setTextSize(0, v.getTextSize()*sizeChange);
						if (v.getTypeface() != typeface) {
							// Font padding is dropped only on resized plain text views; buttons
							// and edit fields keep theirs.
							if (sizeChange != 0 && !(v instanceof Button) && !(v instanceof EditText)) {
								v.setIncludeFontPadding(false);
							}
							v.setTypeface(typeface);
						}
					}
				} catch (Throwable t) {
				}
			}
		}
	}

	public static void applyTypefaceRecursive(boolean needScale, View... views) {
		if (views != null) {
			for (int i=0; i<views.length; i++) {
				final View v = views[i];
				if (v == null || v.getTag(R.attr.typefacedTag) != null) continue;

				// Tagging before the work means a view that is listed twice or reached again later
				// is not scaled a second time.
				v.setTag(R.attr.typefacedTag, typefaceTag);

				try {
					if (v instanceof ViewGroup) {
						final ViewGroup viewGroup = (ViewGroup)v;
						final int count = viewGroup.getChildCount();
						final List<TextView> regulars = new ArrayList<TextView>(0);
						final List<TextView> bolds = new ArrayList<TextView>(0);
						final List<View> nulls = new ArrayList<View>(0);
						for (int j=0; j<count; j++) {
							final View child = viewGroup.getChildAt(j);
							// Text children are styled here but not tagged themselves, so only
							// their parent's tag guards them from repeat passes.
							if (child instanceof TextView) {
								Typeface typeface = ((TextView) child).getTypeface();
								if (typeface != null && typeface.isBold()) {
									bolds.add((TextView)child);
								} else {
									regulars.add((TextView)child);
								}
							} else if (child != null) {
								// Non-text children, including nested groups, are collected and
								// handled by one recursive call.
								nulls.add(child);
							}
						}
						if (regulars.size() > 0) applyRegularFontScale(needScale, regulars.toArray(new TextView[regulars.size()]));
						if (bolds.size() > 0) applyBoldFontScale(needScale, bolds.toArray(new TextView[bolds.size()]));
						if (nulls.size() > 0) applyTypefaceRecursive(needScale, nulls.toArray(new View[nulls.size()]));
					} else if (v instanceof TextView) {
						final Typeface tf = ((TextView) v).getTypeface();
						if (tf != null && tf.isBold()) {
							applyBoldFontScale(needScale, ((TextView) v));
						} else {
							applyRegularFontScale(needScale, ((TextView) v));
						}
					}
				} catch (final Throwable t) {
				}
			}
		}
	}

	/**
	 * One span instance is shared across the whole length of every non-empty title. Items with
	 * null or empty titles, and the whole menu when the typeface is null, are left unchanged.
	 */
	public static void applyMenuTypeface(String mTypefaceName, Typeface mTypeface, final Menu menu) {
		if (menu != null && mTypeface != null) {
			final int size = menu.size();
			final CustomTypefaceSpan mNewTypefaceSpan = new CustomTypefaceSpan(mTypefaceName, mTypeface);
			for (int i = 0; i < size; i++) {
				final MenuItem item = menu.getItem(i);
				if (item != null) {
					CharSequence itemTitle = item.getTitle();
					if (!TextUtils.isEmpty(itemTitle)) {
						SpannableString mNewTitle = new SpannableString(itemTitle);
						mNewTitle.setSpan(mNewTypefaceSpan, 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						item.setTitle(mNewTitle);
					}
				}
			}
		}
	}

	public static void applyRegularToMenu(Menu menu) {
		applyMenuTypeface("sans-serif", regularTypeface, menu);
	}

	public static void applyRegularWithScale(float sizeChange, TextView... views) {
		FontUtils.applyTypeface(sizeChange, FontUtils.regularTypeface, views);
	}

	public static void applyBoldWithScale(float sizeChange, TextView... views) {
		FontUtils.applyTypeface(sizeChange, FontUtils.boldTypeface, views);
	}

	/**
	 * Marks a view so applyTypefaceRecursive skips it and everything below it.
	 */
	public static void tagView(View v) {
		if (v != null) {
			v.setTag(R.attr.typefacedTag, typefaceTag);
		}
	}

}
