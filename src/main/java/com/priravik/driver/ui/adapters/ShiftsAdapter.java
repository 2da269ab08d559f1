/*
 * Shows shift entries in a RecyclerView. Each row's title joins the item's value and code, and an
 * optional description appears below it. Taps go to an ItemSelectListener unless the item's extra
 * is "1". Every holder is created as a ShiftViewHolder whatever the view type, which is what lets
 * onBindViewHolder cast it.
 */
package com.priravik.driver.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;
import ru.priravik.tools.ViewUtils;

import java.util.ArrayList;

public class ShiftsAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    BaseRecyclerAdapter.ItemSelectListener listener;
    public ShiftsAdapter(BaseRecyclerAdapter.ItemSelectListener listener){
        items = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null item list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored; each row uses the same layout.
        return createShiftViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindShift((ShiftViewHolder) holder, position);
    }

    public void bindShift(ShiftViewHolder viewHolder, int position) {
        final ChatItem item = items.get(position);

        viewHolder.titleView.setText(item.value);

        // For example, value "Day" with code "12" gives the title "Day 12"; with no code, the
        // title is just "Day".
        if (!TextUtils.isEmpty(item.code)) {
            viewHolder.titleView.append(" ");
            viewHolder.titleView.append(item.code);
        }

        // Text is set only when a description exists; otherwise the subtitle is hidden, so stale
        // text left in a recycled holder is never seen.
        if (!TextUtils.isEmpty(item.description)) {
            viewHolder.subtitleView.setText(item.description);
        }
        ViewUtils.setVisibility(viewHolder.subtitleView, !TextUtils.isEmpty(item.description) ? View.VISIBLE : View.GONE);

        // A new listener is set on every bind, capturing the item for this position.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items flagged with "1" cannot be selected
                if (listener != null && !"1".equals(item.extra)){
                    listener.onSelect(item);
                }
            }
        });
    }

    public ShiftViewHolder createShiftViewHolder(ViewGroup parent, int viewType) {
        return new ShiftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shifts_item, parent, false));
    }

    class ShiftViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;

        ShiftViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            FontUtils.applyRegularFontScale(true, new TextView[]{titleView, subtitleView});
        }
    }
}
