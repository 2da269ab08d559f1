/*
 * Shows a list of Attachment items as review rows with type, status, comment, date, a preview
 * image and a progress bar. bindReview fills a ReviewViewHolder from the attachment at a position.
 * When an attachment has a preview id but no bytes, a PhotoLoader thread fetches the file through
 * DriverHelper, stores the bytes on the attachment and posts a full refresh; the next bind then
 * decodes those bytes. Taps reach a ReviewClickListener only for attachments not marked selected.
 */
package com.priravik.driver.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.CacheEntry;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.Attachment;
import com.priravik.driver.ui.activities.AutoReviewsActivity;
import com.priravik.driver5.R;
import ru.priravik.tools.UiThread;

import java.util.List;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder> implements AppConstants {
    protected final LayoutInflater inflater;
    protected final AutoReviewsActivity activity;
    /**
     * Holds the list passed to the constructor by reference, so changes the caller makes to that
     * list show here.
     */
    public List<Attachment> reviews;

    private ReviewClickListener listener;

    public ReviewsAdapter(AutoReviewsActivity activity, List<Attachment> attachments) {
        super();

        this.activity = activity;
        reviews = attachments;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Clearing the text before hiding keeps a recycled row from carrying old text if it is made
     * visible later.
     */
    private void setTextOrHide(TextView view, String value) {
        if (view != null) {
            if (TextUtils.isEmpty(value)) {
                view.setText("");
                view.setVisibility(View.GONE);
            } else {
                view.setText(value);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the resource id the attribute points to, not its data, so the result can be passed
     * to ContextCompat.getDrawable.
     */
    private int resolveThemeResourceId(int attr) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(attr,
                typedValue, true);
        return typedValue.resourceId;
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReviewViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        bindReview(holder, position);
    }

    public void setListener(ReviewClickListener listener) {
        this.listener = listener;
    }

    public void bindReview(ReviewViewHolder holder, final int position) {
        final Attachment att = reviews.get(position);
        setTextOrHide(holder.typeText, att.typeName);
        setTextOrHide(holder.statusText, att.status);
        setTextOrHide(holder.commentText, att.fileComment);
        setTextOrHide(holder.dateText, att.date);

        // Selected attachments get a null listener, which also removes any listener left from the
        // holder's previous row.
        if (!att.selected.get()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onReviewClick(reviews.get(position));
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }

        // Without a preview show the placeholder icon; otherwise load it once in the background
        if (TextUtils.isEmpty(att.guidPreview) && att.extraBytes == null) {
            // No preview id and no bytes: the themed placeholder is capped to icon_size on both
            // sides.
            holder.preview.setImageDrawable(ContextCompat.getDrawable(activity, resolveThemeResourceId(R.attr.taximaximPhotoIconPreview)));
            holder.preview.setAdjustViewBounds(true);
            holder.preview.setMaxWidth((int) activity.getResources().getDimension(R.dimen.icon_size));
            holder.preview.setMaxHeight((int) activity.getResources().getDimension(R.dimen.icon_size));
        } else {
            // The id is known but the bytes are not yet loaded: show the placeholder and fetch the
            // file off the main thread.
            if (!TextUtils.isEmpty(att.guidPreview) && att.extraBytes == null) {
                holder.preview.setImageDrawable(ContextCompat.getDrawable(activity, resolveThemeResourceId(R.attr.taximaximPhotoIconPreview)));
                PhotoLoader photoLoad = new PhotoLoader(att);
                new Thread(photoLoad).start();
            }

            if (att.extraBytes != null) {
                // Loaded bytes are decoded on every bind of this row.
                final Bitmap bmp = BitmapFactory
                        .decodeByteArray(
                                att.extraBytes, 0,
                                att.extraBytes.length);

                holder.preview.setImageBitmap(bmp);
                // Photos turn adjustViewBounds off, unlike the placeholder branch, which turns it
                // on.
                holder.preview.setAdjustViewBounds(false);
            }

        }

        if (att.selected.get()) {
            holder.progressBar.setVisibility(View.VISIBLE);
            // A sortOrder of 0 shows an indeterminate bar. Otherwise progress is sortOrder * 100 /
            // rank with integer division, e.g. 3 and 12 give 25.
            if (att.sortOrder == 0) {
                holder.progressBar.setIndeterminate(true);
            } else {
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setProgress(att.sortOrder * 100 / att.rank);
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    public ReviewViewHolder createReviewViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.auto_review_item, parent, false);
        return new ReviewViewHolder(view);
    }

    private class PhotoLoader implements Runnable {
        private Attachment attachment;

        PhotoLoader(final Attachment attachment) {
            this.attachment = attachment;
        }

        @Override
        public void run() {
            // Stops early if the adapter no longer has a list.
            if (reviews == null) {
                return;
            }

            DriverHelper<Void> helper = new DriverHelper<>(activity, Void.class);

            // The file fetch runs on this worker thread.
            final CacheEntry logoEntry = helper.getFile(attachment.guidPreview);
            // On a missing entry or empty payload the row keeps its placeholder and no refresh is
            // posted.
            if (logoEntry == null || logoEntry.payload == null) return;

            // Stored on the shared Attachment, so the next bind takes the extraBytes branch and
            // starts no further fetch for it.
            attachment.extraBytes = logoEntry.payload;
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    // The refresh goes through UiThread.post instead of being sent from this
                    // worker thread.
                    notifyDataSetChanged();
                }
            });
        }
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView preview;
        private TextView typeText;
        private TextView statusText;
        private TextView commentText;
        private TextView dateText;
        private ProgressBar progressBar;

        ReviewViewHolder(View itemView) {
            super(itemView);

            preview = (ImageView) itemView.findViewById(R.id.image_preview);
            typeText = (TextView) itemView.findViewById(R.id.typePhoto);
            statusText = (TextView) itemView.findViewById(R.id.statusPhoto);
            commentText = (TextView) itemView.findViewById(R.id.commentPhoto);
            dateText = (TextView) itemView.findViewById(R.id.datePhoto);
            progressBar = (ProgressBar) itemView.findViewById(R.id.photoProgress);

            // Fonts are set once per holder, since these views are reused across binds.
            FontUtils.applyRegularDefault(typeText, statusText, commentText, dateText);


        }
    }

    public interface ReviewClickListener {
        void onReviewClick(final Attachment attachment);
    }
}
