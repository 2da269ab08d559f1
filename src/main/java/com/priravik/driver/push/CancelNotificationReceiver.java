/*
 * Handles the broadcast sent when the push notification is dismissed: it calls
 * confirmPendingNonPredv on the database and stops any playing sound.
 */
package com.priravik.driver.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priravik.driver.util.AppDatabase;

public class CancelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        AppDatabase.getInstance(c).confirmPendingNonPredv();
        PlaySoundService.stop(c);
    }
}
