/*
 * Static helpers that find the standard framework views of a shown dialog (message, title, the
 * three buttons, the list) and hide, restyle or rewire them. decorate combines styleButtons with
 * setupMessage, and several public methods are only aliases of these or of close. Views are looked
 * up after the dialog is built, so calling before show finds nothing and changes nothing.
 * Ownership, cancel and listener helpers act on the Dialog object directly, without the view
 * lookups.
 */
package ru.priravik.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Null-safe helpers that adjust a dialog after it is shown. Each one swallows failures, so a dialog
 * whose window is gone is left as it is.
 */
public abstract class DialogUtils extends ru.priravik.ipc.DialogUtils {

    /**
     * The positive, negative and neutral buttons of an AlertDialog, in that order.
     */
    private static final int[] BUTTON_IDS = {android.R.id.button1, android.R.id.button2, android.R.id.button3};

    /**
     * Dismisses a showing dialog; a window that is already gone is ignored.
     */
    public static void dismiss(DialogInterface dialog) {
        try {
            if (dialog instanceof Dialog) {
                // A Dialog that is not showing is left alone; other DialogInterface types are
                // dismissed unconditionally.
                if (((Dialog) dialog).isShowing()) {
                    dialog.dismiss();
                }
            } else if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Throwable e) {
            // window already detached
        }
    }

    /**
     * Lets the user close the dialog: by the back key and by a touch outside it.
     */
    public static void close(DialogInterface dialog) {
        // Other DialogInterface types have no such settings, and nothing is done for them.
        if (dialog instanceof Dialog) {
            setCancelable((Dialog) dialog, true);
            setCancelOutside((Dialog) dialog, true);
        }
    }

    public static void showCloseButton(Dialog dialog) {
        close(dialog);
    }

    public static void setCancelable(Dialog dialog, boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public static void setCancelOutside(Dialog dialog, boolean cancel) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    public static void attach(Activity activity, Dialog dialog) {
        // An owner that is already set is kept; only a dialog without one is given this activity.
        if (dialog != null && activity != null && dialog.getOwnerActivity() == null) {
            dialog.setOwnerActivity(activity);
        }
    }

    public static void applyHardwareAcceleration(Dialog dialog, boolean enabled) {
        try {
            Window window = dialog == null ? null : dialog.getWindow();
            // Enabled false never clears the flag; it only skips setting it.
            if (window != null && enabled && Build.VERSION.SDK_INT >= 11) {
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Dark background and light text for night mode; the day look is the theme's own.
     */
    public static void applyNightMode(Dialog dialog, boolean night) {
        try {
            Window window = dialog == null ? null : dialog.getWindow();
            if (window != null && night) {
                window.setBackgroundDrawable(new ColorDrawable(0xFF303030));
                View message = dialog.findViewById(android.R.id.message);
                if (message instanceof TextView) {
                    ((TextView) message).setTextColor(Color.LTGRAY);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Removes the message view when the dialog has no message text.
     */
    public static void applyNoMessageLayout(Dialog dialog) {
        try {
            View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            // A message view with empty text is removed from the layout, so no blank gap stays
            // above the buttons.
            if (message instanceof TextView && TextUtils.isEmpty(((TextView) message).getText())) {
                message.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Sets the message text size in sp; 0 or less keeps the theme's size.
     */
    public static void applyTextSize(Dialog dialog, float textSize) {
        try {
            View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            if (message instanceof TextView && textSize > 0) {
                ((TextView) message).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        } catch (Throwable e) {
        }
    }

    public static void hideTitle(Dialog dialog) {
        try {
            if (dialog == null) {
                return;
            }
            // The title id is looked up by name in the app's own package; getIdentifier returns 0
            // when none exists, and the framework title id is used instead.
            int id = dialog.getContext().getResources().getIdentifier("alertTitle", "id", dialog.getContext().getPackageName());
            View title = dialog.findViewById(id != 0 ? id : android.R.id.title);
            if (title != null) {
                title.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
        }
    }

    public static void setDividerVisible(Dialog dialog, boolean visible) {
        try {
            ListView list = null;
            // The support-library AlertDialog is not a subclass of the framework one, so each type
            // needs its own check.
            if (dialog instanceof android.support.v7.app.AlertDialog) {
                list = ((android.support.v7.app.AlertDialog) dialog).getListView();
            } else if (dialog instanceof android.app.AlertDialog) {
                list = ((android.app.AlertDialog) dialog).getListView();
            }
            // Visible true changes nothing; the theme's divider stays.
            if (list != null && !visible) {
                list.setDivider(null);
                list.setDividerHeight(0);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Hides the buttons that have no text and lets links in the message be followed.
     */
    public static void decorate(Dialog dialog) {
        // Buttons are hidden first, then the message is made to respond to taps on its links.
        styleButtons(dialog);
        setupMessage(dialog);
    }

    public static void setupDialog(Dialog dialog) {
        decorate(dialog);
    }

    public static void applyStyle(Dialog dialog) {
        decorate(dialog);
    }

    public static void setupButtons(Dialog dialog) {
        styleButtons(dialog);
    }

    public static void styleButtons(Dialog dialog) {
        try {
            for (int id : BUTTON_IDS) {
                View button = dialog == null ? null : dialog.findViewById(id);
                // A button whose text is empty or null is hidden; a button with text keeps its
                // visibility.
                if (button instanceof Button && TextUtils.isEmpty(((Button) button).getText())) {
                    button.setVisibility(View.GONE);
                }
            }
        } catch (Throwable e) {
        }
    }

    public static void setupMessage(Dialog dialog) {
        try {
            View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            if (message instanceof TextView) {
                ((TextView) message).setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Drops the listeners of a closed dialog, so it holds no reference to its owner.
     */
    public static void cleanUp(Dialog dialog) {
        // No try block here: only a null dialog is checked.
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            dialog.setOnKeyListener(null);
        }
    }
}
