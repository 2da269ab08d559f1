/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid): this app instance's push
 * registration token. The stand-in makes a random token once and keeps it in the app's
 * preferences. Written for this project from its callers.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static volatile Context appContext;
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    /** Stand-in: remembers the application context (done by the Firebase stand-in services). */
    public static void attach(Context context) {
        if (context != null)
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    private SharedPreferences prefs() {
        Context context = appContext;
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                context = null;
            }
            if (context == null)
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            appContext = context;
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The app instance id (made once). */
    public String getId() {
        SharedPreferences prefs = prefs();
        synchronized (FirebaseInstanceId.class) {
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                prefs.edit().putString("id", id).commit();
            }
            return id;
        }
    }

    /** The push token (made once). */
    public String getToken() {
        SharedPreferences prefs = prefs();
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = getId() + ":APA91b" + UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }

}
