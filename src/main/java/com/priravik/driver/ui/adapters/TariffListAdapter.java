/*
 * Lists ChatItem tariffs as checkboxes and reports each checkbox change to a SelectionListener,
 * together with the row's item. A box is checked when the item's selected field is "1". The items
 * list belongs to BaseRecyclerAdapter and starts empty here.
 */
package com.priravik.driver.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;

import java.util.ArrayList;

public class TariffListAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    SelectionListener listener;

    public interface SelectionListener {
        void onTariffChecked(ChatItem chatItem, boolean checked);
    }

    public TariffListAdapter(SelectionListener selectionListener) {
        items = new ArrayList<>();
        listener = selectionListener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTariffHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createTariffHolder, so the cast holds; viewType is not used.
        bindTariff((TariffViewHolder) holder, position);
    }

    public void bindTariff(TariffViewHolder holder, int position) {
        ChatItem chatItem = items.get(position);
        holder.checkBox.setText(chatItem.title);
        // The listener for this row's item is attached before setChecked. A state change made
        // while binding a recycled box is therefore also reported, for this item.
        holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(chatItem));
        holder.checkBox.setChecked("1".equals(chatItem.selected));
    }

    public TariffViewHolder createTariffHolder(ViewGroup parent, int viewType) {
        View viewItem =   LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tariff_list_item, parent, false);
        return new TariffViewHolder(viewItem);
    }

    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        ChatItem tariff;

        public CheckedChangeListener(ChatItem tariff) {
            this.tariff = tariff;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With no listener, changes are dropped.
            if (listener != null) {
                listener.onTariffChecked(tariff, isChecked);
            }
        }
    }

    public class TariffViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;

        public TariffViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.check);
            FontUtils.applyRegularFontScale(true, checkBox);
        }
    }


}
