/*
 * Puts dialog buttons on an AlertDialog builder according to the global
 * AppSettings.compatDialogsButtons flag. When the flag is true, each method calls the builder
 * method of the same name. When it is false, positive and negative swap slots, so a positive
 * action lands on the negative button and the reverse. Int overloads take a string resource id and
 * String overloads take literal text. The flag is read on every call, so a change affects only
 * builders set up afterwards.
 */
package com.priravik.driver.ui.utils;

import android.content.DialogInterface;

import com.priravik.driver.app.AppSettings;

public abstract class DialogButtons {

    public static void setPositiveButton(android.support.v7.app.AlertDialog.Builder builder, int text, DialogInterface.OnClickListener listener) {
        if (AppSettings.compatDialogsButtons) {
            builder.setPositiveButton(text, listener);
        } else {
            builder.setNegativeButton(text, listener);
        }
    }

    public static void setPositiveButton(android.support.v7.app.AlertDialog.Builder builder, String text, DialogInterface.OnClickListener listener) {
        if (AppSettings.compatDialogsButtons) {
            builder.setPositiveButton(text, listener);
        } else {
            builder.setNegativeButton(text, listener);
        }
    }

    public static void setNegativeButton(android.support.v7.app.AlertDialog.Builder builder, int text, DialogInterface.OnClickListener listener) {
        if (AppSettings.compatDialogsButtons) {
            builder.setNegativeButton(text, listener);
        } else {
            builder.setPositiveButton(text, listener);
        }
    }

    public static void setNegativeButton(android.support.v7.app.AlertDialog.Builder builder, String text, DialogInterface.OnClickListener listener) {
        if (AppSettings.compatDialogsButtons) {
            builder.setNegativeButton(text, listener);
        } else {
            builder.setPositiveButton(text, listener);
        }
    }

}
