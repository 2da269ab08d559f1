/*
 * Shared helpers: a button listener that cancels its dialog, reusable empty arrays, and null and
 * emptiness checks for arrays.
 */
package ru.priravik.ipc;

import android.content.DialogInterface;
import android.os.Bundle;

public abstract class DialogUtils {

    /**
     * Calls cancel rather than dismiss, so the dialog's cancel listener also runs.
     */
    public static final DialogInterface.OnClickListener CANCEL_LISTENER = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.cancel();
        }
    };

    public static final String[] EMPTY_STRINGS = new String[0];
    
    public static final Bundle[] EMPTY_BUNDLES = new Bundle[0];
    
    public static <T> T firstNonNull(T first, T second){
        // Returns second even when both are null.
        return first == null ? second : first;
    }

    public static <T> boolean isEmpty(T[] array){
    	
    	return array == null || array.length <= 0;
    }
}
