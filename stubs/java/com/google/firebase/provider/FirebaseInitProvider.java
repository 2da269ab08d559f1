/*
 * Stand-in for Firebase's FirebaseInitProvider (com.google.firebase.provider): the content provider
 * that starts Firebase when the app process starts. The stand-in remembers the context for
 * FirebaseInstanceId and, the first time (no token yet), makes the token and tells the app's
 * FirebaseInstanceIdService (the service declared for com.google.firebase.INSTANCE_ID_EVENT), as
 * Firebase does. Declare it in the manifest to use it. Written for this project.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

public class FirebaseInitProvider extends ContentProvider {
    public static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFS = "com.google.firebase.iid.stand-in";

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        if (context == null)
            return false;
        FirebaseInstanceId.attach(context);
        final boolean firstToken = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null) == null;
        if (firstToken) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FirebaseInstanceId.getInstance().getToken();
                    Intent intent = new Intent(INSTANCE_ID_EVENT).setPackage(context.getPackageName());
                    List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
                    for (ResolveInfo info : services) {
                        try {
                            context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
                        } catch (RuntimeException ignored) {
                            // Background start not allowed: the token is still made and kept.
                        }
                    }
                }
            });
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
