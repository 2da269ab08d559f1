/*
 * Dialog button listener that cancels its dialog, ignoring anything the cancel throws.
 */
package com.priravik.driver.util;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnClickListener {
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			dialog.cancel();
		} catch (Throwable e) {
		}
	}

}
