/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging):
 * the service a push arrives at. Started with an intent whose extras are the message (action
 * com.google.firebase.MESSAGING_EVENT), it hands a RemoteMessage to onMessageReceived; a test may
 * also call onMessageReceived directly. Written for this project from its callers.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.attach(getApplicationContext());
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getExtras() != null)
                onMessageReceived(new RemoteMessage(intent.getExtras()));
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
