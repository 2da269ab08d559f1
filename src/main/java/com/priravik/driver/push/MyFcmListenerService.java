/*
 * Receives Firebase data messages and turns each one into a storage change, an in-app broadcast or
 * a system notification. onMessageReceived builds a PushMessage when the data has a non-empty
 * "message". processMessage then prunes expired stored pushes and stores, deletes or ignores the
 * new one according to its type. The push is broadcast inside the app while the app is in the
 * foreground and unlocked. Otherwise showNotification rebuilds notification 0 from every
 * unconfirmed stored push, routes its dismissal to CancelNotificationReceiver and may start the
 * message sound.
 */
package com.priravik.driver.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priravik.driver.activities.LoginActivity;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.util.AppDatabase;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private String buildTitle(List<PushMessage> pushes) {
        // The plural format is chosen when there is more than one push; for example, 3 pushes use
        // MessagesFromFmt with the app name substituted.
        return FontUtils.fixText(String.format(getString(pushes.size() > 1 ? R.string.MessagesFromFmt : R.string.MessageFromFmt), getString(R.string.PriravikDriver)));
    }

    private String buildBody(List<PushMessage> pushes) {
        // Each push contributes one line, in list order, and the lines are joined with newlines to
        // form the expanded text.
        ArrayList<String> list = new ArrayList<String>();
        for(PushMessage push : pushes){
            list.add(FontUtils.fixText(push.getText()));
        }
        return TextUtils.join("\n", list);
    }

    private void broadcastMessage(PushMessage push) {
        Intent intent = new Intent();
        // The action is qualified by the package name, and setPackage limits delivery to this
        // app's own receivers.
        intent.setAction(getPackageName() + ".push.fcm_message");
        intent.setPackage(getPackageName());
        intent.putExtra("push", push);
        sendBroadcast(intent);
    }

    private PendingIntent createDeleteIntent() {
        Intent deleteIntent = new Intent(this, CancelNotificationReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are updated; FLAG_IMMUTABLE is added on API 23 and later.
        deleteIntent.putExtra("PUSH_SYS", "PUSH_SYS");
        deleteIntent.setAction(getPackageName() + ".NOTIFICATION_CANCELLED");
        return PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private void showNotification(PushMessage push) {
        // The notification reflects every unconfirmed message in the database, not just this one,
        // plus this one when it is an unstored FLASH message.
        // With none left, notification 0 is cancelled and the sound is stopped.
        List<PushMessage> pushes = AppDatabase.getInstance(getApplicationContext()).getUnconfirmed();
        String pushType = push.getMessageType();
        // The database list is copied before the FLASH push is appended, so the returned list
        // itself is left unchanged.
        if (!TextUtils.isEmpty(pushType) && pushType.contains("FLASH")) {
            pushes = new ArrayList<PushMessage>(pushes);
            pushes.add(push);
        }

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (pushes.isEmpty()) {

            nm.cancel(0);
            PlaySoundService.stop(getApplicationContext());

        } else {

            // Tapping the notification opens LoginActivity with a launcher-style main intent.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

            final NotificationCompat.Builder bb = new NotificationCompat.Builder(this);

            String idMessageType;

            // The channel is chosen by type: DRV_PREDV1 and DRV_PREDV2 each get their own channel,
            // and every other type shares PUSH_SYS.
            if("DRV_PREDV1".equals(push.getMessageType()))
                idMessageType = "DRV_PREDV1";
            else if("DRV_PREDV2".equals(push.getMessageType()))
                idMessageType = "DRV_PREDV2";
            else
                idMessageType = "PUSH_SYS";

            // Channels (API 26+) are made on first use, one per id.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(idMessageType) == null)
                nm.createNotificationChannel(new android.app.NotificationChannel(idMessageType, idMessageType, NotificationManager.IMPORTANCE_HIGH));
            // The channel id is set on all versions; below API 26 it has no effect.
            bb.setChannelId(idMessageType);
            bb.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? R.drawable.statusbar
                : R.drawable.statusbar_old);
            // The collapsed text shows the last push in the list, which is the FLASH push whenever
            // one was appended.
            bb.setContentText(pushes.get(pushes.size() - 1).getText());
            bb.setContentTitle((CharSequence) buildTitle(pushes));
            // 7 is the bit sum of DEFAULT_SOUND (1), DEFAULT_VIBRATE (2) and DEFAULT_LIGHTS (4),
            // and priority 1 is PRIORITY_HIGH.
            bb.setDefaults(7);
            if (Build.VERSION.SDK_INT >= 16)
                bb.setPriority(1);
            bb.setShowWhen(true);
            bb.setAutoCancel(true);
            NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle(bb).bigText(buildBody(pushes));

            Notification no = bs.build();
            no.deleteIntent = createDeleteIntent();
            no.contentIntent = pendingIntent;
            // The fixed id 0 means each call replaces the single notification instead of adding
            // another.
            nm.notify(0, no);

            // The looping message sound starts only when notifyMode is 1.
            if(push.getNotifyMode() == 1)
                PlaySoundService.play(getApplicationContext(), SoundEvent.EVENT_MESSAGE);
        }
    }

    private void processMessage(PushMessage msg) {

        try {

            // Any failure inside this try block is swallowed, so the push is then neither pruned,
            // stored nor deleted.
            AppDatabase db = AppDatabase.getInstance(getApplicationContext());

            // Удаляем все просроченные push-сообщения
            List<PushMessage> pushes = db.getAllPushes();
            if (!pushes.isEmpty()) {
                ArrayList<String> removedIds = new ArrayList<String>();
                // Removing through the iterator keeps the list consistent while the expired ids
                // are collected for a single delete call.
                for (ListIterator<PushMessage> iterator = pushes.listIterator(); iterator.hasNext();) {
                    PushMessage push = iterator.next();
                    if (push.isExpired()) {
                        removedIds.add(push.getMessageId());
                        iterator.remove();
                        // Expired driver-action pushes are reported to DriverHelper with status
                        // "Expired".
                        if (push.isDriverAction())
                            DriverHelper.notifyStatus(getApplicationContext(), push.getMessageId(), push.getData(), "Expired");
                    }
                }

                if (!removedIds.isEmpty())
                    db.deleteByIds(removedIds);
            }

            // Expiry pruning has already run at this point, even for FLASH messages; DELETE_ALL
            // drops every unconfirmed push, and any other non-FLASH type is inserted.
            String msgType = msg.getMessageType();

            if (!TextUtils.isEmpty(msgType) && msgType.contains("FLASH")) {
                // FLASH-сообщения не сохраняются
                return;
            }

            // messagetype=DELETE: удаляем с устройства сообщение с id из messageid

            if ("DELETE".equals(msgType))
                db.deleteById(msg.getMessageId());

            else if ("DELETE_ALL".equals(msgType))
                db.deleteUnconfirmed();

            else
                db.insertPush(msg);

        } catch (Throwable e) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read, and a message without a non-empty "message" value is
        // ignored entirely.
        Map<String, String> data = message.getData();

        if (!TextUtils.isEmpty(data.get("message"))) {

            PushMessage push = new PushMessage(data);

            // Storing runs before the notification is built, so getUnconfirmed in showNotification
            // already includes this push when it was saved.
            processMessage(push);

            // "Delivered" is reported even if processMessage failed silently.
            if (push.isDriverAction())
                DriverHelper.notifyStatus(getApplicationContext(), push.getMessageId(), push.getData(), "Delivered");

            // When the app is visible and unlocked the push is only broadcast, so no notification
            // is shown and no sound is played.
            if (DriverApplication.isAppInForeground() && !DriverApplication.isKeyguardLocked())
                broadcastMessage(push);
            else
                showNotification(push);
        }
    }
}
