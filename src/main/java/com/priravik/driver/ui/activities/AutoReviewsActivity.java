/*
 * Shows the photo-review slots for the code passed in "photo_review_code", loaded from the server
 * into a `RecyclerView`. Tapping a slot opens `AutoReviewActivity` with request code 211. Its
 * returned item, or the upload-progress callbacks from `ContextProvider`, update matching rows in
 * place. A deletion (result 109) or the end of all uploads reloads the whole list.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.Attachment;
import com.priravik.driver.ui.adapters.ReviewsAdapter;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.Collections;

public class AutoReviewsActivity extends BaseActivity implements ContextProvider {
    private RecyclerView listView;
    private ReviewsAdapter adapter;
    private String reviewCode;

    /**
     * Finds the first row whose `typeId` equals the item's and stops there. The row is swapped for
     * the item only when the item's guid is empty, so a just-captured photo can replace its slot.
     * Rows with an empty `typeId` never match.
     */
    private void replaceReview(Attachment item) {
        for (int i = 0; i < adapter.reviews.size(); i++) {
            Attachment review = adapter.reviews.get(i);
            if (!TextUtils.isEmpty(review.typeId) && review.typeId.equals(item.typeId)) {
                if (TextUtils.isEmpty(item.guid)) {
                    adapter.reviews.set(i, item);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    private void reloadReviews() {
        setProgressVisible(true);
        // `reviewCode` stays null when the starting intent has no "photo_review_code" extra; the
        // loader is still run with it.
        new ReviewsLoader(this, Attachment[].class).execute(reviewCode);
    }

    // region ContextProvider

    @Override
    public void onPhotoUploadProgress(Attachment item) {
        if (item != null && adapter != null) {
            replaceReview(item);
        }
    }

    @Override
    public void onPhotoUploadsFinished() {
        reloadReviews();
    }

    // endregion ContextProvider





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 211:
                if (resultCode == RESULT_OK && data != null) {
                    Attachment item = data.getParcelableExtra("item");
                    if (item != null) {
                        replaceReview(item);
                    }
                }
                // 109 is the code `AutoReviewActivity` sets after deleting a review on the server,
                // so the list is fetched again.
                if (resultCode == 109) {
                    reloadReviews();
                }
                break;
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResource(R.layout.auto_reviews_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        listView = null;
        adapter = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Views are set up and the list is loaded only when `contentReady` is set.
        if (contentReady) {
            setTitleResource(R.string.AutoReview);
            if (getIntent() != null && getIntent().hasExtra("photo_review_code")) {
                reviewCode = getIntent().getStringExtra("photo_review_code");
            }

            listView = (RecyclerView) findViewById(R.id.listCards);
            listView.setLayoutManager(new LinearLayoutManager(this));

            adapter = new ReviewsAdapter(this, new ArrayList<Attachment>());
            adapter.setListener(new OpenReviewListener());
            listView.setAdapter(adapter);

            reloadReviews();
        }
    }



    private class OpenReviewListener implements ReviewsAdapter.ReviewClickListener {

        @Override
        public void onReviewClick(Attachment review) {
            AutoReviewsActivity activity = AutoReviewsActivity.this;
            Intent intent = new Intent(activity, AutoReviewActivity.class);
            intent.putExtra("item", review);
            activity.startActivityForResult(intent, 211);
        }
    }

    /**
     * Attaches itself when created and detaches when the response arrives. On a loaded, non-null
     * payload it replaces the adapter's whole list in server order and hides the progress
     * indicator.
     */
    private class ReviewsLoader extends DriverHelper<Attachment[]> {

        ReviewsLoader(ContextProvider contextProvider, Class<Attachment[]> type) {
            super(contextProvider, type);
            attachHelper(this);
        }

        @Override
        protected void onResponse(Attachment[] payload, RequestState state) {
            detachHelper(this);

            if (payload != null && state.isLoaded) {
                if (adapter != null) {
                    if (adapter.reviews != null) {
                        adapter.reviews.clear();
                        Collections.addAll(adapter.reviews, payload);
                        adapter.notifyDataSetChanged();

                        setProgressVisible(false);
                    }
                }
            }
        }
    }
}
