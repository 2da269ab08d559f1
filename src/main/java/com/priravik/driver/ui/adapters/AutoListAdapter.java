/*
 * Presents chat items as a single-choice radio list in a RecyclerView and stores the choice in
 * each item's state field ("1" for chosen, "0" for not). Binding records the position of the row
 * marked "1" in selectedPosition. When the user checks another button, the check listener moves
 * the "1" mark, redraws the previously chosen row so its button clears, and reports the new item
 * to the listener. The list starts empty and is filled through the inherited setItems.
 */
package com.priravik.driver.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;

import java.util.ArrayList;

public class AutoListAdapter extends BaseRecyclerAdapter<AutoListAdapter.RadioViewHolder> {

    /**
     * Position of the currently chosen row. It starts at 0 and is updated when a "1" row is bound
     * and on each new check.
     */
    private int selectedPosition;
    private AutoSelectListener listener;

    public AutoListAdapter(AutoSelectListener listener) {
        this.items = new ArrayList<>();
        this.listener = listener;
    }

    public interface AutoSelectListener {
        void onSelect(ChatItem item);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    private class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {

        ChatItem item;
        int position;

        RadioCheckListener(ChatItem item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking is ignored, so only the newly checked button acts. Example: with row 2
            // chosen and row 4 tapped, row 2 becomes "0", row 4 becomes "1", row 2 is redrawn and
            // selectedPosition becomes 4.
            if (isChecked) {
                items.get(selectedPosition).state = "0";
                items.get(position).state = "1";
                notifyItemChanged(selectedPosition);
                selectedPosition = position;

                listener.onSelect(items.get(position));
            }
        }
    }

    @Override
    public void onBindViewHolder(RadioViewHolder holder, int position) {
        ChatItem item = items.get(holder.getAdapterPosition());
        holder.radioButton.setText(item.name);
        // The previous listener is removed before setChecked, so restoring a recycled button's
        // state does not fire a selection.
        holder.radioButton.setOnCheckedChangeListener(null);
        if ("1".equals(item.state)) {
            selectedPosition = holder.getAdapterPosition();
            holder.radioButton.setChecked(true);
        }else {
            holder.radioButton.setChecked(false);
        }
        holder.radioButton.setOnCheckedChangeListener(new RadioCheckListener(item, holder.getAdapterPosition()));
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_list_item, parent, false);
        return new RadioViewHolder(view);
    }


    class RadioViewHolder extends RecyclerView.ViewHolder {

        private RadioButton radioButton;

        RadioViewHolder(View itemView) {
            super(itemView);

            radioButton = (RadioButton) itemView.findViewById(R.id.radio_button);

            FontUtils.applyRegularFontScale(true, radioButton);
        }
    }
}
