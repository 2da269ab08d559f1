/*
 * Runs on a worker thread to upload one photo attachment: it decodes the file at upload.title
 * downsampled toward upload.width, rotates it by upload.counter degrees, stores it with setImage,
 * then Base64-encodes imageBytes and sends it in 102400-character chunks through a DriverHelper.
 * Each stage is reported both to the attached activity (notifyProgress) and to a status
 * notification (showStatus), and both are posted to the UI thread. upload.rank holds the total
 * encoded length and upload.sortOrder the characters sent so far. helper is created in run just
 * before the first sendChunk, so sendChunk works only after run has reached that point.
 */
package com.priravik.driver.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.MainView;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.LocationQuery;
import com.priravik.driver.model.Attachment;
import com.priravik.driver.model.PackedData;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import ru.priravik.tools.UiThread;

public class PhotoUploadTask implements AppConstants, Runnable {

	private Attachment upload;
	private final DriverService service;
	private Runnable pendingCancel = null;
	private DriverHelper<Void> helper;
	
	public PhotoUploadTask(DriverService service, Attachment photo) {
		this.service = service;
		upload = photo;
	}

    /**
     * Returns null when counter is 0 so the caller keeps the reduced bitmap; otherwise it builds a
     * new, filtered bitmap rotated by counter degrees.
     */
    private Bitmap rotateBitmap(Bitmap bitmap) {
        Bitmap res = null;
        if (upload.counter != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(upload.counter);
            res = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return res;
    }

	/**
	 * Нотификация о том, что изменился статус загрузки
	 */
	private void notifyProgress() {
        // Posted to the UI thread because the activity callback touches views; when no activity
        // view is attached the update is dropped.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                final MainView activity = service.getActivityView();
                if (activity != null) {
                    activity.onPhotoUploadProgress(upload);
                }

            }
        });
	}
	
	/**
	 * Passes max 0, so the notification gets the plain status icons and no progress bar.
	 */
	private void showStatus(String status) {
		showNotification(status, 0, 0, true);
	}

	/**
	 * Показать статус загрузки в уведомлении
	 */
	private void showNotification(final String caption, final long current, final long max, final boolean alert) {
		UiThread.post(new Runnable() {
			@Override
			public void run() {

				// A newer status always wins: any queued cancel is removed before the notification
				// is rebuilt.
				if (pendingCancel != null) {
					// Молча завершаем предыдущую операцию
					UiThread.removeCallbacks(pendingCancel);
					pendingCancel = null;
				}
				MainView activity = service.getActivityView();
				Attachment currentUpload = upload;
				String title = currentUpload.typeName;
				if (TextUtils.isEmpty(title)) {
					title = currentUpload.typeName;
				}
				// Without a NotificationManager the caption is only shown as an alert, and only
				// when alert is true.
				NotificationManager nm = service.getNotificationManager();
				if (nm == null) {
					if (alert)
						service.showAlert(caption, false);
				} else {
					Intent intent = service.createLaunchIntent();
                    // Запуск определенной activity с уведомления
                    if (DriverService.startActivityClass != null) {
                        intent.putExtra("launch", DriverService.startActivityClass);
                    }

					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one, and
					// FLAG_IMMUTABLE is added only on API 23 and above.
					PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
					// When max is above 0 the download icon and the current/max progress are
					// shown; otherwise the status icons are used and the caption is also passed as
					// the fifth argument.
					Notification notification = service.buildNotification(
							max > 0 ? R.drawable.ic_download : R.drawable.statusbar,
							max > 0 ? R.drawable.ic_download : R.drawable.statusbar_old,
							title,
							caption,
							max > 0 ? null : caption,
							null,
							null,
							true,
							false,
							current,
							max,
                            pendingIntent
					);
					// The id depends only on typeName (its hash shifted left, so always even), so
					// every status for the same type replaces one notification.
					nm.notify(currentUpload.typeName.hashCode() << 1, notification);
				}
			}
		});
	}
	
	/**
	 * Sends chunk number n (1-based) of total. Returns true only when helper.send returns
	 * non-null; any Throwable, including a failed send, yields false, which run treats as a failed
	 * upload.
	 */
	private boolean sendChunk(int n, int total, String image) {
		Object packedData = new PackedData(upload.code, upload.comment, image, total, n);
		try {
			byte[] data;
			boolean json;
			if (packedData == null) {
				data = null;
				json = false;
			} else if (packedData instanceof byte[]) {
				data = (byte[]) packedData;
				json = false;
			} else {
				// Сериализуем пакет в JSON
				data = new GsonBuilder().disableHtmlEscaping().create().toJson(packedData).getBytes();
				json = true;
			}
			LocationQuery.createTimestamp();
			if (helper.send(data, json) != null) {
				return true;
			}
		} catch (Throwable e) {
		}
		return false;
	}
	
	@Override
	public void run() {
		// The title field is used as the image file path; nothing happens without it.
		if (upload != null && !TextUtils.isEmpty(upload.title)) {
        	String mSending = service.getString(R.string.Sending);
            String mPreparing = service.getString(R.string.Preparing);
            String mCompleted = service.getString(R.string.UploadIsComplete);
            String mErrorExcl = service.getString(R.string.ErrorExcl);
			upload.status = mPreparing;
			showStatus(mPreparing);
			notifyProgress();
            try {
                // A bounds-only decode reads the dimensions without allocating pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(upload.title, options);

                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                // Keeps the aspect ratio: a 4000x3000 file with width 800 gives uploadHeight 600.
                int uploadHeight = imageHeight * upload.width / imageWidth;

                // Загрузить уменьшенное изображение
                int scale = Math.max(imageWidth / upload.width, imageHeight / uploadHeight);
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                options.inPurgeable = true;
                Bitmap reduced = BitmapFactory.decodeFile(upload.title, options);
                // On a failed decode the error status is shown and run returns before anything is
                // sent.
                if (reduced == null) {
                    showStatus(mErrorExcl);
                    return;
                }
                Bitmap rotated = rotateBitmap(reduced);
                Bitmap result = (rotated != null) ? rotated : reduced;
                upload.setImage(result);

                String image = Base64.encodeToString(upload.imageBytes, Base64.NO_WRAP);

                showStatus(mSending);
                boolean cancelled = false;
                int chunkLength = 102400;
                // Example: 250000 characters give ceil(2.44) = 3 packages of 102400, 102400 and
                // 45200 characters.
                int packages = (int) Math.ceil((float) image.length() / chunkLength);
                int totalLeft = image.length();
                upload.rank = image.length();
                upload.status = mSending;
                notifyProgress();
                helper = new DriverHelper<>(service, Void.class);
                int i = 1, start = 0;
                // Each successful chunk advances start and sortOrder by its length, so
                // sortOrder/rank is the progress fraction shown to the activity.
                while (upload.rank > start) {
                    int len = upload.rank - start > chunkLength ?  chunkLength : upload.rank - start;
                    if (sendChunk(i++, packages, image.substring(start, start + len))) {
                        totalLeft -= len;
                        start += len;
                        upload.sortOrder = start;
                        notifyProgress();
                    } else {
                        // The first failed chunk stops the loop; remaining chunks are not retried.
                        cancelled = true;
                        showStatus(mErrorExcl);
                        ToastUtils.showToast(service, R.string.ErrorTryAgain, false);
                        break;
                    }
                }

                // On failure the encoded image and both counters are reset so the activity shows
                // the photo as not uploaded.
                if (cancelled) {
                    // Не удалось полностью отправить фото
                    upload.imageBytes = null;
                    upload.rank = 0;
                    upload.sortOrder = 0;
                    notifyProgress();
                } else if (totalLeft == 0) {
                    // Success clears the selection and tells the activity all uploads are
                    // finished.
                    upload.selected.set(false);
                    showStatus(mCompleted);
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            MainView activity = service.getActivityView();
                            if (activity != null) {
                                activity.onPhotoUploadsFinished();
                            }
                        }
                    });
                }
            } catch (OutOfMemoryError e) {
                ToastUtils.showToast(service, R.string.OutOfMemory, false);
		    }
        }
	}
}
