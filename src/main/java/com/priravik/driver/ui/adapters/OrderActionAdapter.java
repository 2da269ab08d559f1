/*
 * Shows a list of order actions as tappable rows in a RecyclerView. Each row displays the action's
 * title and passes clicks on its container to the action's own click listener. The list is stored
 * as given, not copied, and getItemCount reads its size directly, so it cannot be null.
 */
package com.priravik.driver.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.ui.utils.ActionItem;
import com.priravik.driver5.R;

import java.util.List;

public class OrderActionAdapter extends RecyclerView.Adapter<OrderActionAdapter.ActionViewHolder> {

    private final List<ActionItem> actions;

    public OrderActionAdapter(List<ActionItem> actions) {
        this.actions = actions;
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        ActionItem action = actions.get(position);
        holder.title.setText(action.getTitle());
        // Setting the listener on every bind ties the recycled container to the action now at this
        // position.
        holder.container.setOnClickListener(action.getListener());
        FontUtils.applyRegularFontScale(true, holder.title);
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_action, parent, false);
        return new ActionViewHolder(view);
    }

    public class ActionViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private final LinearLayout container;

        public ActionViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.container);
            title = (TextView) itemView.findViewById(R.id.title);
            FontUtils.applyRegularFontScale(true, title);
        }
    }
}
