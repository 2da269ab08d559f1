/*
 * Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase.iid): the service told when
 * the push token is made or changed. Started (action com.google.firebase.INSTANCE_ID_EVENT), it calls
 * onTokenRefresh. Written for this project from its
 * callers.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public FirebaseInstanceIdService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.attach(getApplicationContext());
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            onTokenRefresh();
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
