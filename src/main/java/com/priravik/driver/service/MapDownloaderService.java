/*
 * Started service that downloads map files over HTTP into a map directory, running one thread per
 * map keyed by the map's md5. onStartCommand reads a DownloadCommand and a MapFileRecord from the
 * intent, then starts, cancels or deletes. A task resumes from item.progress with a Range header,
 * appends to the file and advances item.progress. When it finishes, it compares the file's MD5
 * with item.md5. Status goes out as package-local broadcasts with a numeric code and as a
 * notification per map. The static downloads map is shared by the command thread and the download
 * threads; it holds the running tasks, and each task removes itself when it ends.
 */
package com.priravik.driver.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.priravik.driver.model.MapFileRecord;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.util.StorageUtils;
import com.priravik.driver5.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.priravik.update.Utils;

public class MapDownloaderService extends Service implements AppConstants{
    /**
     * Filled lazily by getNotificationManager.
     */
    private NotificationManager notificationManager;


    /**
     * The thread is named after item.md5, the same key it has in downloads.
     */
    private class DownloadTask extends Thread{
        private MapFileRecord item;
        public DownloadTask(MapFileRecord item) {
            super(item.md5);
            this.item = item;
        }
        /**
         * elapsedRealtime of the last progress report. updateProgress reads it to throttle
         * reports, and updateUpdateTime writes it.
         */
        public long lastUpdateTime = 0;

        /**
         * Only sets the interrupt flag. The loop sees it at its next check, or sleep(0) throws,
         * and both paths end as a pause with status 1.
         */
        public void cancel() {
            this.interrupt();
        }

        /**
         * Connects, skips or resumes, appends chunks while counting progress, and then hashes the
         * file. After the try it removes the lock file, sends the verdict and notification, and
         * frees the map key.
         */
        public void run() {
            String ex = null, md5 = null;
            HttpURLConnection con = null;
            BufferedInputStream input = null;
            BufferedOutputStream boutp = null;
            try {
                con = (HttpURLConnection) new URL(item.url).openConnection();
                // resume a partial download
                if ((item.progress > 0) && (item.progress<item.size)){
                	// For example, progress 4096 of size 10000 sends "bytes=4096-". At progress 0,
                	// or once progress reaches size, no header is sent and the whole file is
                	// requested.
                	con.setRequestProperty("Range", "bytes="+item.progress+"-");
                }
                con.setRequestMethod("GET");
                con.setDoInput(true);

                int responseCode = con.getResponseCode();

                // only ok and partial content are accepted
                if ((responseCode!=206) && (responseCode!=200)) {
                    // Any other code, such as 416 for a range past the end, ends in the
                    // IOException catch as a paused write failure.
                    throw new IOException();
                }
                input = new BufferedInputStream(con.getInputStream());
                // A server that ignores the range sends the whole file, so the bytes already on
                // disk are skipped.
                if ((responseCode==200) && (item.progress > 0)) {
                    // With progress 4096, bytes are skipped until 4096 of them have been consumed,
                    // however few each skip call returns.
                    long skipped = 0;
                    while (skipped < item.progress) {
                        long n = input.skip(item.progress - skipped);
                        if (n <= 0)
                            throw new IOException();
                        skipped += n;
                    }
                }

                // The lock file exists while the task writes; it is deleted after the try whenever
                // normal completion or one of the catch clauses ends it.
                createLockFile(item);
                // Opened in append mode, so new bytes follow those already on disk.
                OutputStream output = openMapOutputStream(item);
                // Cleared before the null check, so a null stream still ends paused through the
                // IOException catch.
                item.paused = false;
                if (output == null) throw new IOException();

                boutp = new BufferedOutputStream(output, 1024);

                byte data[] = new byte[1024];
                int count;
                // read returns -1 at end of stream, which ends the loop; an interrupt ends it
                // before the next read.
                while (!Thread.currentThread().isInterrupted() && ((count = input.read(data, 0, data.length)) >= 0)) {
                    // writing data to file
                    boutp.write(data, 0, count);
                    // Flushing each chunk keeps item.progress in step with the bytes on disk, so
                    // a later Range resume starts at the right offset.
                    boutp.flush();
                    // update downloaded bytes
                    item.progress += count;
                    // Throttled to about one broadcast and notification per second.
                    updateProgress(item);

                    // sleep(0) throws InterruptedException when the flag is set, which gives
                    // cancel a second way to stop the loop.
                    sleep(0);
                }

                boutp.close();
                // A cancel that stopped the loop counts as a pause, like one caught in sleep(0).
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();

                // Status 5 is sent whenever the stream ends without an interrupt, before the hash
                // is checked.
                broadcastStatus(item, 5);
                // Hashes the whole file on disk, including bytes written by earlier sessions.
                md5 = computeMd5(item.directory+"/"+item.getFileName());

            } catch (InterruptedException e) {
                ex = getString(R.string.DownloadingIsPaused);
                item.paused = true;
                broadcastStatus(item, 1);

            } catch (NullPointerException npex) {
                ex = getString(R.string.CanNotWriteToFile);
                item.paused = true;
                npex.printStackTrace();
            } catch (IOException e) {
                ex = getString(R.string.CanNotWriteToFile);
                item.paused = true;
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e1) {
                // md5 stays null, so a fully counted download then fails the check below.
                e1.printStackTrace();
            } finally {
                // boutp may already be closed; both streams are closed without throwing.
                Utils.closeQuietly(boutp, input);
                if (con != null)
                    con.disconnect();
            }
            deleteLockFile(item);
            // A verdict is given only when every byte is counted. Size 10000 with progress 10000
            // and a differing hash sends status 4, while a matching hash sends status 2. A pause
            // leaves progress below size, so only the notification is shown.
            if (item.size == item.progress) {
                if ((md5 == null) || (!md5.equals(item.md5)) ) {
                    ex = getString(R.string.FileIsIncorrect, item.name);
                    broadcastStatus(item, 4);
                } else {
                    ex = getString(R.string.DownloadIsComplete);
                    broadcastStatus(item, 2);
                }
            }
            // ex holds the pause, error or verdict text and is also used as the ticker.
            showNotification(item, ex, true);
            // Freeing the key lets a later DOWNLOAD or UPDATE for the same md5 start a new task.
            downloads.remove(item.md5);
            item = null;
        }
    }


    /**
     * Recreated in onCreate. A ConcurrentHashMap because tasks are added from onStartCommand and
     * removed by their own threads.
     */
    private static Map<String, DownloadTask> downloads;

    @Override
    public void onCreate() {
        super.onCreate();
        downloads = new ConcurrentHashMap<String, DownloadTask>();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadCommand command = (DownloadCommand) intent.getSerializableExtra("PREF_COMMAND");
        MapFileRecord item  = intent.getParcelableExtra("PREF_ITEM_MAP");
        // DOWNLOAD and UPDATE both start a download; a running md5 is not started twice.
        if (command==DownloadCommand.DOWNLOAD)
            startDownload(item);
        else if (command==DownloadCommand.UPDATE)
            startDownload(item);
        else if (command==DownloadCommand.CANCEL) 
            cancelDownload(item);
        else if (command==DownloadCommand.CANCEL_ALL)
            cancelAll();
        else if (command==DownloadCommand.DELETE) 
        	deleteMap(item);
        // START_NOT_STICKY: the system does not recreate the service after killing it unless
        // intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tasks are only interrupted here; each finishes on its own thread and removes its own
        // entry.
        for (Map.Entry<String, DownloadTask> task: downloads.entrySet()) {
            task.getValue().cancel();
        }
        super.onDestroy();
    }


    private void deleteMap(MapFileRecord item) {
        // Only cancels a running task and reports status 3. No file is touched here. A map found
        // only on disk has no md5, and the map takes no null key.
        if (item.md5 != null && downloads.containsKey(item.md5)) {
            DownloadTask download = downloads.get(item.md5);
            download.cancel();
        }
        broadcastStatus(item, 3);
    }

    /**
     * The action is the service's class name, and setPackage limits delivery to this app.
     * Receivers get the map id, name, progress and the status code.
     */
    private void broadcastStatus(MapFileRecord item, int status) {
        Intent intent = new Intent("com.priravik.driver.service.MapDownloaderService");
        intent.setPackage(getPackageName());
        intent.putExtra("NAME_MAP", item.id);
        intent.putExtra("DISPLAY_NAME_MAP", item.name);
        intent.putExtra("PROGRESS_MAP", item.progress);
        intent.putExtra("STATUS", status);
        sendBroadcast(intent);
    }

    private void showNotification(MapFileRecord item, String text, boolean doBroadcast) {
        String title = item.name;
        // A bar is shown only while a known-size download is unpaused and unfinished, and only on
        // ICE_CREAM_SANDWICH or later.
        boolean progress = !item.paused && (item.size > item.progress) && (item.size > 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        if (TextUtils.isEmpty(title))
            title = item.name;
        NotificationManager mNotificationManager = getNotificationManager();
        String tickerText = text;
        if (!doBroadcast) {
            tickerText = null;
        }

        if (tickerText!=null)
            tickerText = FontUtils.fixText(tickerText);
        // API 26 and later need a channel; "maps" is created once at low importance.
        if (Build.VERSION.SDK_INT >= 26 && mNotificationManager.getNotificationChannel("maps") == null)
            mNotificationManager.createNotificationChannel(new android.app.NotificationChannel("maps", getString(R.string.Downloading), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "maps");
        if (progress) {
            int progressView = 0;
            // For example, 2500 of 10000 bytes gives 25.
            if (item.progress >= item.size)
                progressView = 100;
            else if (item.progress>0)
                progressView = (int)(item.progress*(100.0/item.size));
            notification.setProgress(100, progressView, false);
        }
        notification.setWhen(0L);
        notification.setAutoCancel(true);
        notification.setOngoing(false);

        notification.setContentTitle(title);
        notification.setContentText(text);

        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (DriverService.notificationActivity!=null)
            intent.putExtra("launch", DriverService.notificationActivity);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent; API 23 and later also mark it
        // immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,  PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        notification.setContentIntent(contentIntent);

        int smallImage, bigImage;
        // An unknown size (0) selects the status bar icons instead of the download icon.
        if (item.size > 0) {
            smallImage = R.drawable.ic_download;
            bigImage = R.drawable.ic_download;
        } else {
            smallImage = R.drawable.statusbar;
            bigImage = R.drawable.statusbar_old;
        }
        notification.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? bigImage : smallImage);

        if (tickerText!=null&&!TrackingStore.isTickerDisabled()) {
        	notification.setTicker(tickerText);
        }

        if (Build.VERSION.SDK_INT >= 16 && tickerText != null) {
            notification.setPriority(1);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            notification.setShowWhen(false);
        }

        final android.app.Notification notification2 = notification.build();
        // The id depends only on the name, so each map keeps one notification that later calls
        // replace; the shift makes the id even.
        mNotificationManager.notify(item.name.hashCode() << 1, notification2);
    }

    public NotificationManager getNotificationManager(){
        if( null == this.notificationManager)
            this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        return this.notificationManager;
    }

    private void cancelDownload(MapFileRecord item) {
        if (item.md5 != null && downloads.containsKey(item.md5)) {
            DownloadTask download = downloads.get(item.md5);
            download.cancel();
        }
    }

    private void cancelAll() {
        for (Map.Entry<String, DownloadTask> downloadPair: downloads.entrySet()) {
            downloadPair.getValue().cancel();
        }
    }

    private void startDownload(MapFileRecord item) {
        if (!downloads.containsKey(item.md5)) {
            DownloadTask download = new DownloadTask(item);
            downloads.put(item.md5, download);
            download.start();
        }
    }

    private void updateProgress(MapFileRecord item) {
        long newUpdateTime = SystemClock.elapsedRealtime();
        // The entry exists while its own task is running, and only the task calls this.
        long oldUpdateTime = downloads.get(item.md5).lastUpdateTime;
        int STATUS_PROGRESS = 0;
        // lastUpdateTime starts at 0, so the first chunk reports. With chunks every 300 ms after
        // that, the fourth chunk (1200 ms) is the next one to report.
        if ((newUpdateTime - oldUpdateTime) > 1000) {
            broadcastStatus(item, STATUS_PROGRESS);
            showNotification(item, getString(R.string.Downloading), false);
            updateUpdateTime(item.md5, newUpdateTime);
        }
    }

    private void updateUpdateTime(String itemKey, long newUpdateTime) {
        downloads.get(itemKey).lastUpdateTime = newUpdateTime;
    }

    private OutputStream openMapOutputStream(MapFileRecord item) throws FileNotFoundException {
        File targetFile, targetDir = new File(item.directory);
        if (!targetDir.exists())
            targetDir.mkdirs();
        OutputStream os;
        // Storage type 1 on LOLLIPOP and later writes through a DocumentFile; "wa" opens it for
        // write-append.
        if ((item.storageType==1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
            // dirPath must contain "PriravikDriver/maps", otherwise indexOf returns -1 and substring
            // throws.
            DocumentFile targetDocument = StorageUtils.getDocumentFile(item.directory.substring(0, item.directory.indexOf("PriravikDriver/maps")),
                    new File(targetDir,item.getFileName()),
                    false);

            os = getContentResolver().openOutputStream(targetDocument.getUri(), "wa");

        } else {
            targetFile = new File(targetDir, item.getFileName());
            os = new FileOutputStream(targetFile, true);
        }
        return os;
    }

    private void createLockFile(MapFileRecord item) throws IOException {
        File targetFile, targetDir = new File(item.directory);
        if (!targetDir.exists())
            targetDir.mkdirs();
        // The name is the map file name, the package name and ".lock", joined by dashes.
        String lockFileName = item.getFileName()+"-"+getPackageName()+"-"+".lock";
        if ((item.storageType==1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
            // On this path, getDocumentFile is called for its effect and its result is not kept.
            StorageUtils.getDocumentFile(item.directory.substring(0, item.directory.indexOf("PriravikDriver/maps")),
                    new File(targetDir, lockFileName),
                    false);
        } else {
            targetFile = new File(targetDir, lockFileName);
            targetFile.createNewFile();
        }
    }
    
    private void deleteLockFile(MapFileRecord item) {
        File targetDir = new File(item.directory);
        String lockFileName = item.getFileName()+"-"+getPackageName()+"-"+".lock";
        if ((item.storageType==1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
            DocumentFile targetDocument = StorageUtils.getDocumentFile(item.directory.substring(0, item.directory.indexOf("PriravikDriver/maps")),
                    new File(targetDir, lockFileName), false);
            if (targetDocument!=null)
                targetDocument.delete();

        } else {
            File targetFile = new File(targetDir, lockFileName);
            targetFile.delete();
        }
    }
    
    /**
     * Reads 1 KB blocks until read returns 0 or -1, then renders the digest as lowercase hex.
     */
    private String computeMd5(String filename) throws IOException, NoSuchAlgorithmException {
        FileInputStream fin = new FileInputStream(filename);
        MessageDigest md5er;
        try {
            md5er = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int read;
            do {
                read = fin.read(buffer, 0, buffer.length);
                if (read > 0)
                    md5er.update(buffer, 0, read);
            }
            while (read>0);
        } finally {
            fin.close();
        }
        byte[] digest = md5er.digest();
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<digest.length;i++) {
            // & 0xff treats the byte as unsigned, and one-digit values are padded, so 0x0a becomes
            // "0a". The result is always 32 characters and is compared with item.md5
            // case-sensitively.
            String hex = Integer.toHexString(digest[i] & 0xff);
            if (hex.length() == 1)
                sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }
    
    public enum DownloadCommand{
        DOWNLOAD, CANCEL, CANCEL_ALL, UPDATE, DELETE
    }
    
	/**
	 * The map extra is left out when map is null, as a CANCEL_ALL command needs no map.
	 */
	public static Intent createIntent(Context context, MapFileRecord map, DownloadCommand cmd)
	{
		Intent launchIntent = new Intent(context, MapDownloaderService.class);
		launchIntent.putExtra("PREF_COMMAND", cmd);
		if (map!=null)
			launchIntent.putExtra("PREF_ITEM_MAP", map);
		return launchIntent;
	}
    
}
