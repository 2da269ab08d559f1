/*
 * Republishes each refreshed Firebase registration token inside this app, as a package-restricted
 * broadcast with action <package>.push.fcm_register and the token in the "token" extra.
 */
package com.priravik.driver.push;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private void broadcastToken(String registrationToken) {
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".push.fcm_register");
        intent.setPackage(getPackageName());
        intent.putExtra("token", registrationToken);
        sendBroadcast(intent);
    }

    @Override
    public void onTokenRefresh() {
        // Broadcast the current token inside the app
        broadcastToken(FirebaseInstanceId.getInstance().getToken());
    }
}
