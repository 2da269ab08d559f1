/*
 * Lets the driver capture a new review photo, or view one already on the server, for the
 * `Attachment` passed in the "item" extra. A new review runs in a fixed order. The camera
 * permission is checked, then `launchCamera` writes to a temp file via a FileProvider URI. Then
 * `onActivityResult` decodes a scaled preview, and `sendReview` hands the item to the controller
 * for upload and returns it to the caller. The shared fields `photoPath`, `sampleSize` and
 * `rotation` link these steps to the rotate buttons, whose background task re-decodes the file at
 * the same scale. Existing reviews instead load their image bytes on a background thread, and the
 * action bar can delete them through `MessageHelper`.
 */
package com.priravik.driver.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.CacheEntry;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.LocationQuery;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.model.Attachment;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;
import ru.priravik.tools.UiThread;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AutoReviewActivity extends BaseActivity {
    private Uri photoUri;
    private String photoPath;
    /**
     * Sample size chosen by `decodeScaledPhoto`; `LoadRotatedPhotoTask` reuses it so rotated
     * previews keep the same scale.
     */
    private int sampleSize;
    /**
     * Total rotation in degrees, built up by the rotate buttons and sent with the item as
     * `counter`.
     */
    private int rotation = 0;
    private ImageView photoView;
    private EditText commentEdit;
    private LinearLayout answerContainer;
    private TextView fileCommentLabel;
    private TextView fileComment;
    private LinearLayout commentContainer;
    private TextView watchCommentLabel;
    private TextView watchComment;
    private Button sendButton;
    private Attachment item;
    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;
    private ProgressBar rotateProgress;

    /**
     * Decodes in two passes. The first pass only reads the image bounds and returns no bitmap. The
     * second decodes pixels at a sample size picked so the preview fits `item.width`. Requires
     * `photoPath` to point at a finished capture.
     */
    private void decodeScaledPhoto() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Example: a 4000x3000 photo with item.width 1000 gives 1000*3000/4000 = 750 (integer
        // division).
        int computedHeight = item.width.intValue() * photoH / photoW;

        // Same example: 4000/1000 = 4 and 3000/750 = 4, so scaleFactor is 4. A photo narrower
        // than item.width gives 0, which BitmapFactory treats as 1. It also rounds inSampleSize
        // down to a power of two.
        int scaleFactorW = photoW / item.width.intValue();
        int scaleFactorH = photoH / computedHeight;
        int scaleFactor = Math.max(scaleFactorW, scaleFactorH);

        bmOptions.inJustDecodeBounds = false;
        // The chosen factor is also stored in `sampleSize` so later rotations decode the file at
        // the same scale.
        bmOptions.inSampleSize = sampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);


        photoView.setImageBitmap(bitmap);
    }

    /**
     * Returns null when there is no photo directory or it cannot be created. `launchCamera` treats
     * null by showing the camera-permission toast and finishing. `createTempFile` adds generated
     * characters between the prefix and the ".jpg" suffix, so names stay unique even within the
     * same second.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";

        File storageDir = DriverApplication.getPhotoDirectory();
        if (storageDir != null) {
            if (storageDir.exists() || storageDir.mkdirs()) {
                File image = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
                return image;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Request code 0 must match the case handled in `onRequestPermissionsResult`, which launches
     * the camera once access is granted.
     */
    private void captureWithPermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            launchCamera();
        }
    }

    /**
     * Request code 1 here is the only case `onActivityResult` handles. An `IOException` from
     * creating the file shows a retry toast but leaves the activity open, unlike the null-file
     * case, which finishes it.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File photoFile = createImageFile();
            if (photoFile != null) {
                photoPath = photoFile.getAbsolutePath();
                // A content URI from the app's FileProvider is passed to the camera instead of a
                // file path. The provider authority is the package name plus ".fileprovider".
                photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);

                List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Every activity that can handle the capture intent gets read and write access to
                // the URI, since the camera app could not otherwise write the photo.
                // `onActivityResult` revokes this after a successful capture.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    this.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, 1);
            } else {
                ToastUtils.showToast(this, R.string.app_must_have_permission_camera, false);
                photoPath = null;
                finish();
            }
        } catch (IOException ex) {
            ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
            photoPath = null;
        }
    }

    /**
     * Marks the item selected, copies the typed comment and stores the total rotation in
     * `counter`. It then starts the upload through the controller and returns the item in the
     * "item" extra with `RESULT_OK`. Does nothing if `item` is null.
     */
    private void sendReview() {
        if (item != null) {
            item.selected.set(true);
            if (commentEdit != null) {
                item.comment = commentEdit.getText().toString();
            }
            item.counter = rotation;

            AppController controller = getController();
            if (controller != null) {
                controller.uploadPhoto(item);
            }

            setResult(RESULT_OK, (new Intent()).putExtra("item", item));
            finish();
        }
    }

    /**
     * Broadcasts a media-scanner request for the captured file so it shows up in the device's
     * media store.
     */
    private void scanMedia() {
        Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        File localFile = new File(photoPath);

        Uri contentUri = Uri.fromFile(localFile);
        localIntent.setData(contentUri);

        this.sendBroadcast(localIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // On success it decodes the preview, then records the file path in `title` and the
            // file size in bytes in `rank`. The size is cast to int. An `OutOfMemoryError` while
            // decoding skips the remaining steps and shows an error instead. A cancelled capture
            // closes the activity, since there is no photo to review.
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        decodeScaledPhoto();
                        if (item != null) {
                            item.title = photoPath;
                            item.rank = (int)((new File(item.title)).length());
                        }
                        scanMedia();

                        revokeUriPermission(photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                        showOutOfMemoryError();
                    }
                }
                if (resultCode==Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
            }
        }



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayoutResource(R.layout.auto_review_activity);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("item")) {
                item = intent.getParcelableExtra("item");
                // Capture starts only when the item has no guid, meaning a new review. Items with
                // a guid are shown from the server in `onPostCreate`.
                if (TextUtils.isEmpty(item.guid)) {
                    captureWithPermission();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoUri = null;
        photoPath = null;
        photoView = null;
        commentEdit = null;
        answerContainer = null;
        fileCommentLabel = null;
        fileComment = null;
        commentContainer = null;
        watchCommentLabel = null;
        watchComment = null;
        sendButton = null;
        item = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        photoView = (ImageView) findViewById(R.id.photoView);
        commentEdit = (EditText) findViewById(R.id.editComment);
        answerContainer = (LinearLayout) findViewById(R.id.answerContainer);
        fileCommentLabel = (TextView) findViewById(R.id.fileCommentLabel);
        fileComment = (TextView) findViewById(R.id.fileComment);
        commentContainer = (LinearLayout) findViewById(R.id.commentContainer);
        watchCommentLabel = (TextView) findViewById(R.id.watchCommentLabel);
        watchComment = (TextView) findViewById(R.id.watchComment);
        sendButton = (Button) findViewById(R.id.sendPhoto);
        sendButton.setOnClickListener(new SendPhotoListener());

        rotateLeftButton = (ImageButton) findViewById(R.id.rotatePhotoLeft);
        rotateRightButton = (ImageButton) findViewById(R.id.rotatePhotoRight);
        rotateLeftButton.setOnClickListener(new RotateLeftListener());
        rotateRightButton.setOnClickListener(new RotateRightListener());

        rotateProgress = (ProgressBar) findViewById(R.id.rotateProgress);

        FontUtils.applyRegularDefault(
                commentEdit,
                fileComment, fileCommentLabel,
                watchComment, watchCommentLabel
        );
        FontUtils.applyBold(sendButton);

        // `take` selects capture mode (editable comment when `commentAvailable` is 1, plus send
        // and rotate buttons) or view mode (server image and read-only comments).
        boolean take = item.isGuidEmpty();

        setTitleText(item.typeName);
        if (actionBar != null) {
            // The delete action is added only when `deleteFlag` is positive.
            if (item.deleteFlag > 0) {
                actionBar.addAction(deleteAction);
            }
        }

        if (take) {
            if (item.commentAvailable == 1) {
                commentEdit.setEnabled(true);
                commentEdit.setVisibility(View.VISIBLE);
            }
            sendButton.setVisibility(View.VISIBLE);
            rotateLeftButton.setVisibility(View.VISIBLE);
            rotateRightButton.setVisibility(View.VISIBLE);
        } else {

            if (item != null && !TextUtils.isEmpty(item.typeName)) {
                // The image is fetched on a separate thread because `PhotoReviewLoader` makes its
                // request synchronously.
                Thread t = new Thread(new PhotoReviewLoader());
                t.start();

                commentEdit.setVisibility(View.GONE);

                // The driver's comment and the file comment each show their container only when
                // non-empty.
                if (!TextUtils.isEmpty(item.comment)) {
                    watchComment.setText(item.comment);
                    commentContainer.setVisibility(View.VISIBLE);
                } else {
                    commentEdit.setText("");
                    commentContainer.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(item.fileComment)) {
                    answerContainer.setVisibility(View.VISIBLE);
                    fileComment.setText(item.fileComment);
                } else {
                    answerContainer.setVisibility(View.GONE);
                    fileComment.setText("");
                }

                sendButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty results array counts as a denial, which can happen when the permission request
        // is interrupted, and closes the activity.
        if (grantResults.length == 0) {
            ToastUtils.showToast(this, getString(R.string.app_must_have_permission_camera), false);
            finish();
        } else {
            switch (requestCode) {
                case 0: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        launchCamera();
                    } else {
                        ToastUtils.showToast(this, getString(R.string.app_must_have_permission_camera), false);
                        finish();
                    }
                    break;
                }
            }
        }
    }

    private class SendPhotoListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            sendReview();
        }
    }

    private class RotateLeftListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A delta of -90 degrees is passed as the task's only parameter; the right button
            // passes +90.
            new LoadRotatedPhotoTask().execute(new Integer[]{-90});
        }
    }

    private class RotateRightListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            new LoadRotatedPhotoTask().execute(new Integer[]{90});
        }
    }

    /**
     * Re-decodes the original file on each run and applies the full total rotation, rather than
     * rotating the last preview. For example, right, right, left gives 90, 180 and then 90
     * degrees, each from the unrotated image, so quality is not lost from repeated rotation.
     */
    private class LoadRotatedPhotoTask extends AsyncTask {

        protected Bitmap rotatePhoto(Integer ... rotation) {
            String idPhotoFile = photoPath;

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = sampleSize;
            bmOptions.inPurgeable = true;

            Bitmap bm = BitmapFactory.decodeFile(idPhotoFile, bmOptions);
            // If decoding fails, null is returned before `rotation` is changed, so the total stays
            // as it was and the view gets a null bitmap.
            if (bm == null) {
                return null;
            }

            // the rotation accumulates over repeated taps
            final Matrix matrix = new Matrix();
            AutoReviewActivity.this.rotation += rotation[0];
            // The matrix rotates by the new total, not by the single delta.
            matrix.postRotate(AutoReviewActivity.this.rotation);

            Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            return resizedBitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return rotatePhoto((Integer[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showRotatedPhoto((Bitmap) result);
        }

        protected void showRotatedPhoto(Bitmap x) {
            super.onPostExecute(x);
            // Returns early when `photoView` is null, since `onDestroy` clears it if the activity
            // closed while the task ran.
            if (photoView == null) {
                return;
            }
            photoView.setImageBitmap(x);
            // `ImageView.setAlpha(int)` takes 0–255, so 255 restores full opacity after the dimmed
            // state set in `onPreExecute`.
            photoView.setAlpha(255);
            rotateProgress.setVisibility(View.INVISIBLE);
            rotateLeftButton.setVisibility(View.VISIBLE);
            rotateRightButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            rotateLeftButton.setVisibility(View.INVISIBLE);
            rotateRightButton.setVisibility(View.INVISIBLE);
            rotateProgress.setVisibility(View.VISIBLE);
            // 0x77 (119 of 255) dims the photo to roughly half opacity while the rotation runs.
            photoView.setAlpha(0x77);
        }
    }


    /**
     * Requests the stored review image for `item.guid` from the "GetPhotoReview" endpoint. The
     * query carries an encoded location timestamp and the current time. Runs nothing when the guid
     * is empty.
     */
    private class PhotoReviewLoader implements Runnable {

        @Override
        public void run() {
            if (item != null && !TextUtils.isEmpty(item.guid)) {
                setProgressVisible(true);

                final LocationQuery.Timestamp timestamp = LocationQuery.createTimestamp();

                DriverHelper helper = new DriverHelper<Void>(AutoReviewActivity.this, Void.class);

                final CacheEntry entry = helper.request(
                        DriverHelper.getBaseUrl(),
                        "GetPhotoReview",
                                "r=" + helper.encode(timestamp)
                                    + "&t=" + DriverHelper.currentTime()
                                    + "&guid=" + item.guid + "&0",
                        null,
                        false
                );

                // Only a loaded entry with bytes updates the UI. The bitmap is decoded and set on
                // the UI thread via `UiThread.post`.
                if (entry.state.isLoaded && entry.payload != null) {
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (photoView != null) {
                                // The raw bytes are kept in `imageBytes` as well as shown; the
                                // check on `photoView` skips both if the activity has been
                                // destroyed.
                                item.imageBytes = entry.payload;
                                photoView.setImageBitmap(BitmapFactory.decodeByteArray(entry.payload, 0, entry.payload.length));
                                setProgressVisible(false);
                            }
                        }
                    });
                }
            }
        }
    }

    private com.markupartist.android.widget.ActionBar.Action deleteAction = new com.markupartist.android.widget.ActionBar.Action() {

        @Override
        public int getDrawable() {
            return R.drawable.ic_delete_white;
        }

        @Override
        public void performAction(View v) {
            // For a saved review it asks for confirmation and then deletes on the server.
            // `MessageHelper` reports the result, after which the activity finishes with result
            // code 109 so the list reloads. For an unsaved review the same button restarts capture
            // instead.
            if (item != null) {
                if (!item.isGuidEmpty()) {
                    Resources resources = getResources();
                    DialogParams params = new DialogParams();
                    params.negativeText = resources.getString(R.string.ConfirmAction);
                    params.neutralText = resources.getString(R.string.DeleteCaps);
                    params.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new MessageHelper(AutoReviewActivity.this) {
                                @Override
                                protected void onResult(String serverResponse, RequestState state) {
                                    super.onResult(serverResponse, state);
                                    setResult(109);
                                    AutoReviewActivity.this.finish();
                                }
                            }.deletePhotoReview(item.guid);
                        }
                    };
                    params.hint = resources.getString(R.string.Cancel).toUpperCase();
                    showItem(params);
                } else {
                    captureWithPermission();
                }
            }
        }
    };
}
