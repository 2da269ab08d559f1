/*
 * Feeds a RecyclerView of map sources in one of two modes: mode 0 lists online sources from the
 * shared TrackingStore.ordersArray as radio rows, and mode 1 lists map file records from its own
 * list as download rows with size, path, status and progress. The mode field decides the item
 * count, the view type, the layout createHolder inflates and how bindHolder casts and fills a
 * holder. A mode change through setOnlineMode therefore needs a full rebind, or bindHolder would
 * cast a holder built for the other mode. Taps go to the listener as either the online item or the
 * file record.
 */
package com.priravik.driver.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.MapFileRecord;
import com.priravik.driver.util.SizeFormatter;
import com.priravik.driver5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends RecyclerView.Adapter {
    /**
     * 0 selects the online radio list and 1 the downloadable file list; it changes only through
     * setOnlineMode.
     */
    private int mode = 0;
    Context context;
    /**
     * Held by reference, not copied; the constructor replaces a null list with an empty one, while
     * setItems stores whatever it is given.
     */
    private List<MapFileRecord> items;
    /**
     * May be null; each click handler checks it before calling.
     */
    private ItemSelectListener listener;

    /**
     * Receives taps: onItemSelected for file rows in mode 1, onOnlineItemSelected for online rows
     * in mode 0.
     */
    public interface ItemSelectListener {
        void onItemSelected(MapFileRecord item);
        void onOnlineItemSelected(ChatItem item);
    }

    public CityAdapter(Context context, List<MapFileRecord> items, ItemSelectListener listener) {
        this.context = context;
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // In mode 0 the count comes from the shared online-source array, and a null array gives an
        // empty list; in mode 1 it is the size of the file list.
        return mode == 0 ? (TrackingStore.ordersArray == null ? 0 : TrackingStore.ordersArray.length) : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows in a mode share one type, so the type changes with the mode and RecyclerView
        // does not reuse holders from the other mode.
        return mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // createHolder picks the layout from the mode field rather than from viewType.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder) holder, position);
    }

    /**
     * The holder must have been built in the current mode, since it is cast to RadioHolder or
     * DownloadHolder without a check.
     */
    public void bindHolder(BaseHolder holder, int position) {
        if (mode == 0) {
            final RadioHolder radioHolder = (RadioHolder) holder;
            // Guards against a position past the end of the shared array, for example when the
            // array shrank after the count was taken; such a row is cleared instead.
            if (position < TrackingStore.ordersArray.length) {
                final ChatItem item = TrackingStore.ordersArray[position];
                // A row is checked when its id matches the selected online source; when no source
                // is selected (null), only row 0 is checked as the default. Example: with the
                // source null, position 0 is checked and positions 1 and up are not.
                boolean isOnlineItemCurrent = item.id.equals(AppSettings.onlineMapsSource);
                boolean isOnlineCurrent = AppSettings.onlineMapsSource == null;
                boolean isCurrent = !isOnlineItemCurrent ? position == 0 && isOnlineCurrent : true;
                radioHolder.radioButton.setChecked(isCurrent);
                radioHolder.nameText.setText(item.name);
                radioHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onOnlineItemSelected(item);
                        }
                    }
                });
            } else {
                // Resets the recycled view so it keeps no leftover name, check mark or click
                // handler.
                radioHolder.radioButton.setChecked(false);
                radioHolder.nameText.setText("");
                radioHolder.itemView.setOnClickListener(null);
            }
        } else {
            final DownloadHolder downloadHolder = (DownloadHolder) holder;
            final MapFileRecord file = items.get(position);
            // The handler reports the record bound to this row, not one looked up by position at
            // click time.
            downloadHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(file);
                    }
                }
            });
            downloadHolder.nameText.setText(file.name);
            downloadHolder.sizeText.setText(SizeFormatter.formatSize(file.size));
            // A record with no directory shows only name and size; path, status and progress are
            // hidden.
            if (TextUtils.isEmpty(file.directory)) {
                downloadHolder.pathText.setText("");
                downloadHolder.pathText.setVisibility(View.GONE);
                downloadHolder.progressContainer.setVisibility(View.GONE);
                downloadHolder.statusText.setVisibility(View.GONE);
            } else {
                // Shows the full local path built from the directory and the record's file name.
                downloadHolder.pathText.setText(new File(file.directory, file.getFileName()).getAbsolutePath());
                downloadHolder.pathText.setVisibility(View.VISIBLE);
                // A pending new version takes priority over download progress, and a lock adds a
                // second phrase to the status.
                if (!TextUtils.isEmpty(file.newVersion)) {
                    if (file.locked) {
                        downloadHolder.statusText.setText(context.getString(R.string.NewVersionIsAvailable) + ", " +
                                context.getString(R.string.LockedByOtherApplication));
                    } else {
                        downloadHolder.statusText.setText(R.string.NewVersionIsAvailable);
                    }
                    downloadHolder.statusText.setVisibility(View.VISIBLE);
                    downloadHolder.progressContainer.setVisibility(View.GONE);
                } else {
                    long downloadSize = file.progress;
                    long fileSize = file.size;
                    // Progress at or above the size counts as fully downloaded; with a size of
                    // zero and non-negative progress this branch is taken, so the percentage below
                    // is computed only for progress under the size.
                    if (downloadSize >= fileSize) {
                        // Marked as used when the file name matches either the day or the night
                        // offline map source.
                        if (AppSettings.offlineMapsSource != null && AppSettings.offlineMapsSource.equals(file.getFileName()) ||
                                AppSettings.offlineMapsSourceNight != null && AppSettings.offlineMapsSourceNight.equals(file.getFileName())) {
                            downloadHolder.statusText.setText(context.getString(R.string.Downloaded) + ", " +
                                    context.getString(R.string.Used));
                        } else {
                            downloadHolder.statusText.setText(R.string.Downloaded);
                        }
                        downloadHolder.statusText.setVisibility(View.VISIBLE);
                        // While a downloaded file is still being processed, the progress row shows
                        // 100% with an indeterminate bar.
                        if (file.processing) {
                            downloadHolder.progressContainer.setVisibility(View.VISIBLE);
                            downloadHolder.percentText.setText(new StringBuilder(3).append(100).append('%'));
                            downloadHolder.progressBar.setIndeterminate(true);
                        } else {
                            downloadHolder.progressContainer.setVisibility(View.GONE);
                        }
                    } else {
                        // A lock on an unfinished download replaces the progress display.
                        if (file.locked) {
                            downloadHolder.statusText.setText(R.string.LockedByOtherApplication);
                            downloadHolder.statusText.setVisibility(View.VISIBLE);
                            downloadHolder.progressContainer.setVisibility(View.GONE);
                        } else {
                            downloadHolder.statusText.setText(file.paused ? R.string.DownloadingIsPaused : R.string.Downloading);
                            downloadHolder.statusText.setVisibility(View.VISIBLE);
                            downloadHolder.progressContainer.setVisibility(View.VISIBLE);
                            // Multiplying by 100.0 makes the division floating point, so the
                            // fraction is not truncated to zero first. Example: 512 of 2048 bytes
                            // gives 25, shown as 25%.
                            int progress = (int) (100.0 * downloadSize / fileSize);
                            downloadHolder.percentText.setText(new StringBuilder(3).append(progress).append('%'));
                            downloadHolder.progressBar.setIndeterminate(false);
                            downloadHolder.progressBar.setProgress(progress);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the list by reference without notifying, so rows change only after the caller
     * triggers a refresh.
     */
    public void setItems(List<MapFileRecord> items) {
        this.items = items;
    }

    /**
     * true selects mode 0 and false mode 1; no notification is sent here.
     */
    public void setOnlineMode(boolean online) {
        this.mode = online ? 0 : 1;
    }

    /**
     * Inflates the radio layout in mode 0 and the download layout otherwise, keyed on the mode
     * field.
     */
    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        BaseHolder holder = null;
        if (mode == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cities_maps_online_item, parent, false);
            holder = new RadioHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cities_maps_item, parent, false);
            holder = new DownloadHolder(v);
        }
        return holder;
    }

    /**
     * Holds the name view that both row layouts provide under the same id.
     */
    class BaseHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        BaseHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.name);
        }
    }

    private class RadioHolder extends BaseHolder {
        final RadioButton radioButton;

        RadioHolder(View view) {
            super(view);
            radioButton = (RadioButton) view.findViewById(R.id.check);
        }
    }

    /**
     * The percent and progress views are looked up inside the progress container, so showing or
     * hiding that container toggles both.
     */
    private class DownloadHolder extends BaseHolder {
        private final TextView sizeText;
        private final TextView statusText;
        private final TextView pathText;
        private final View progressContainer;
        private final TextView percentText;
        private final ProgressBar progressBar;

        DownloadHolder(View view) {
            super(view);
            sizeText = (TextView) view.findViewById(R.id.size);
            statusText = (TextView) view.findViewById(R.id.status);
            pathText = (TextView) view.findViewById(R.id.path);
            progressContainer = view.findViewById(R.id.progress_container);
            percentText = (TextView) progressContainer.findViewById(R.id.percent);
            progressBar = (ProgressBar) progressContainer.findViewById(R.id.progress);
        }
    }
}
