package com.priravik.driver.ui.utils;

import android.content.DialogInterface;

import com.priravik.driver.app.AppSettings;

/**
 * AppSettings.compatDialogsButtons swaps which builder method receives the positive and the
 * negative button.
 */
public abstract class DialogButtons {

    /**
     * All four overloads must keep the same mapping: positive goes to a when the flag is set,
     * otherwise to b, and negative the reverse.
     */
    public static void setPositiveButton(android.support.v7.app.b_2.a_2 builder, int text, DialogInterface.OnClickListener listener) {
        if (AppSettings.compatDialogsButtons) {
            builder.a(text, listener);
        } else {
            builder.b(text, listener);
        }
    }

    public static void setPositiveButton(android.support.v7.app.b_2.a_2 builder, String text, DialogInterface.OnClickListener listener) {
        if (AppSettings.compatDialogsButtons) {
            builder.a(text, listener);
        } else {
            builder.b(text, listener);
        }
    }

    public static void setNegativeButton(android.support.v7.app.b_2.a_2 builder, int text, DialogInterface.OnClickListener listener) {
        if (AppSettings.compatDialogsButtons) {
            builder.b(text, listener);
        } else {
            builder.a(text, listener);
        }
    }

    public static void setNegativeButton(android.support.v7.app.b_2.a_2 builder, String text, DialogInterface.OnClickListener listener) {
        if (AppSettings.compatDialogsButtons) {
            builder.b(text, listener);
        } else {
            builder.a(text, listener);
        }
    }

}
