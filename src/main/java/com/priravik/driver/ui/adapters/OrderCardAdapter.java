/*
 * Feeds a RecyclerView of order cards from a list of Option items, each card showing colour
 * markers, price, organisation, dates and a condensed block of addresses. Binding copies an
 * Option's fields into an OrderViewHolder, which queues address lines through addAddress and draws
 * them in one bindAddresses call that then empties the queue. updateOrders diffs two lists given
 * by the caller, replaces the adapter's contents and sends the RecyclerView its range changes. It
 * also reports removed and inserted orders to an OrderChangeListener, while taps on a card go to
 * an OrderClickListener with the bound Option.
 */
package com.priravik.driver.ui.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.Option;
import com.priravik.driver.model.OrderAddress;
import com.priravik.driver.model.OrderDetails;
import com.priravik.driver.ui.utils.DiffCallback;
import com.priravik.driver5.R;
import ru.priravik.tools.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderCardAdapter extends RecyclerView.Adapter<OrderCardAdapter.OrderViewHolder> {
    /**
     * Filled in place by setOrders and updateOrders rather than replaced, so the adapter holds
     * copies of the callers' elements and never the callers' list objects.
     */
    private List<Option> orders = Collections.synchronizedList(new ArrayList<Option>());

    private OrderClickListener clickListener;
    private OrderChangeListener changeListener;

    public OrderCardAdapter(OrderClickListener clickListener, OrderChangeListener changeListener) {
        this.clickListener = clickListener;
        this.changeListener = changeListener;
    }

    @Override
    public int getItemCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOrderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        bindOrder(holder, position);
    }

    /**
     * Holders are recycled, so every setter called here writes both its shown and its hidden
     * state; skipping one would leave the previous order's value on the card.
     */
    public void bindOrder(OrderViewHolder holder, int position) {
        final Option order = orders.get(position);

        // Both branches of setCardHighlighted set a background: bgPanel when the id is in
        // TrackingStore.timestamps, cardNotVisited otherwise.
        holder.setCardHighlighted(TrackingStore.timestamps.contains(order.id));

        holder.setMarkerColor(holder.leftMarker, order.leftMarkerColor);
        holder.setMarkerColor(holder.rightMarker, order.rightMarkerColor);

        holder.bindPrice(order.priceInfo);

        holder.setOrganization(order.organizationName);
        holder.setDateStart(order.dateStartString);
        holder.setDateComplete(order.dateCompleteInfo);
        // Lines whose parts are all blank are dropped inside addAddress, so the card can show
        // fewer addresses than order.addresses holds. With a null list nothing is queued and
        // bindAddresses hides all three rows.
        if (order.addresses != null)
            for (OrderDetails.DetailLine line : order.addresses) {
                holder.addAddress(line.mainAddress, line.subAddress, line.remStart);
            }
        // Must follow every addAddress call for this order, because it reads the queued lines and
        // then clears them for the next bind.
        holder.bindAddresses();

        // A fresh listener each bind captures this order, replacing the one left from the holder's
        // previous order.
        holder.getCard().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onOrderClick(order);
            }
        });
    }

    /**
     * Copies the elements and redraws every row; unlike updateOrders it fires no
     * OrderChangeListener callbacks.
     */
    public void setOrders(List<Option> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
        notifyDataSetChanged();
    }

    /**
     * The diff runs between the two lists passed in, not against this adapter's current list. The
     * contents are replaced with newOrders before the updates are sent. Positions sent to the
     * forwarder count the old orders before them, so removed orders are read from oldOrders and
     * inserted ones are found in newOrders.
     */
    public void updateOrders(List<Option> oldOrders, List<Option> newOrders) {
        // With no list there is nothing to diff against, so the contents are simply replaced and
        // no change callbacks fire.
        if (this.orders == null) {
            setOrders(newOrders);
        } else {
            // The diff is computed before the contents change. For example, old [A, B, C] and new
            // [B, C, D] give a removal of A at 0 and an insertion of D.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallback(oldOrders, newOrders));
            orders.clear();
            orders.addAll(newOrders);
            // Removal callbacks to changeListener happen during this dispatch, inside
            // ListChangeForwarder.onRemoved; insertion callbacks come afterwards from the loop
            // below.
            diffResult.dispatchUpdatesTo(new ListChangeForwarder(oldOrders));
            // Inserted positions count the old orders before them, so new orders are found here.
            for (int i = 0; i < newOrders.size(); i++) {
                // NO_POSITION marks an item the diff treats as new. In [A, B, C] to [B, C, D], new
                // positions 0 and 1 map to old 1 and 2, and only position 2 (D) fires
                // onOrderInserted.
                if (diffResult.convertNewPositionToOld(i) == DiffUtil.DiffResult.NO_POSITION)
                    changeListener.onOrderInserted(newOrders.get(i));
            }
            // Sent after the range notifications, so every visible row is rebound anyway.
            notifyDataSetChanged();
        }
    }


    public OrderViewHolder createOrderViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the item view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_card_item, parent, false);
        return new OrderViewHolder(itemView);
    }

    /**
     * Holds the card's views, plus a queue of addresses that lives only between addAddress and
     * bindAddresses within one bind.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        private CardView card;

        private View content;
        private TextView organization;
        private TextView price;
        private TextView dateStart;
        private TextView dateComplete;
        private View leftMarker;
        private View rightMarker;
        private ImageView priceIcon;
        private View firstContainer;
        private View secondContainer;
        private View thirdContainer;

        /**
         * Filled by addAddress and emptied at the end of bindAddresses.
         */
        private ArrayList<OrderAddress> pendingAddresses = new ArrayList<>();
        /**
         * Makes the address labels get font scaling once per holder rather than on every bind.
         */
        private boolean addressesBound = false;

        OrderViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.order_card);
            content = itemView.findViewById(R.id.card_content);

            organization = (TextView) itemView.findViewById(R.id.organization);
            price = (TextView) itemView.findViewById(R.id.price);
            dateStart = (TextView) itemView.findViewById(R.id.date_start);
            dateComplete = (TextView) itemView.findViewById(R.id.date_complete);
            leftMarker = itemView.findViewById(R.id.left_marker);
            rightMarker = itemView.findViewById(R.id.right_marker);
            priceIcon = (ImageView) itemView.findViewById(R.id.ic_increased_price);

            firstContainer = itemView.findViewById(R.id.firstContainer);
            secondContainer = itemView.findViewById(R.id.secondContainer);
            thirdContainer = itemView.findViewById(R.id.thirdContainer);

            FontUtils.applyRegularFontScale(true, organization, dateStart, dateComplete, price);
        }

        void setMarkerColor(View markerView, String color) {
            if (!TextUtils.isEmpty(color)) {
                // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException on a string it cannot parse.
                markerView.setBackgroundColor(Color.parseColor(color));
                markerView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so the card layout does not
                // shift when a colour is missing.
                markerView.setVisibility(View.INVISIBLE);
            }
        }

        void bindPrice(OrderDetails.PriceInfo priceInfo) {
            // A non-empty prefix is joined to the price with one space, e.g. prefix "from" and
            // price "500" give "from 500"; otherwise the price string is used as it is.
            String priceText = ((priceInfo.pricePrefix != null) && (!TextUtils.isEmpty(priceInfo.pricePrefix))) ? String.format("%s %s", priceInfo.pricePrefix, priceInfo.priceString) : priceInfo.priceString;
            if (!TextUtils.isEmpty(priceInfo.priceColor)) {
                price.setTextColor(Color.parseColor(priceInfo.priceColor));
            } else {
                TypedValue typedValue = new TypedValue();
                // Falls back to the theme's orderTextColor; the resolved colour is read from
                // typedValue.data.
                price.getContext().getTheme().resolveAttribute(R.attr.orderTextColor,
                        typedValue, true);
                price.setTextColor(typedValue.data);
            }
            price.setText(priceText);


            // Only the value 1 shows the icon; any other value hides it with GONE.
            setPriceIconVisible(priceInfo.priceIconVisible == 1);

            // A highlighted price gets a coloured background and a slightly smaller text
            int priceBackground;
            if (!TextUtils.isEmpty(priceInfo.priceBackground)) {
                priceBackground = Color.parseColor(priceInfo.priceBackground);
                // setTextSize with a plain number uses scaled-pixel units, so the price is 22 sp
                // here and 24 sp below.
                price.setTextSize(22);
            } else {
                // Alpha 0, so the tinted background below becomes invisible when no highlight
                // colour is given.
                priceBackground = Color.parseColor("#00000000");
                price.setTextSize(24);
            }
            // Called after setTextSize so it acts on the 22 or 24 chosen above, which is set anew
            // on each bind.
            FontUtils.applyRegularFontScale(true, price);

            // SRC mode replaces the background drawable's colour entirely with priceBackground.
            price.getBackground().setColorFilter(priceBackground, PorterDuff.Mode.SRC);
        }

        void setOrganization(String organization) {
            this.organization.setText(organization);
        }

        // Blank parts are dropped; an address is kept only if some part is left
        void addAddress(String main, String sub, String third) {
            // Whitespace-only parts count as missing. For example ("  ", null, "x") becomes (null,
            // null, "x") and is still queued.
            if (main != null && main.trim().isEmpty())
                main = null;

            if (sub != null && sub.trim().isEmpty())
                sub = null;

            if (third != null && third.trim().isEmpty())
                third = null;

            // An address is queued only when at least one part survives; an all-blank line adds
            // nothing.
            if (main != null || sub != null || third != null) {
                OrderAddress ad = new OrderAddress();
                ad.setFirst(main);
                ad.setSecond(sub);
                ad.setThird(third);
                pendingAddresses.add(ad);
            }
        }

        void setDateStart(String dateStart) {
            if (dateStart != null && !TextUtils.isEmpty(dateStart)) {
                this.dateStart.setVisibility(View.VISIBLE);
                this.dateStart.setText(dateStart);
            } else {
                // GONE collapses the row, so the card shrinks when there is no start date.
                this.dateStart.setVisibility(View.GONE);
            }
        }

        void setPriceIconVisible(boolean priceIconVisible) {
            TypedValue typedValue = new TypedValue();
            priceIcon.getContext().getTheme().resolveAttribute(R.attr.orderTextColor,
                    typedValue, true);
            // SRC_IN tints the icon's opaque pixels with the theme's orderTextColor on each call.
            priceIcon.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);

            priceIcon.setVisibility(priceIconVisible ? View.VISIBLE : View.GONE);
        }

        public void setDateComplete(String dateComplete) {
            if (dateComplete != null && !TextUtils.isEmpty(dateComplete)) {
                this.dateComplete.setVisibility(View.VISIBLE);
                this.dateComplete.setText(dateComplete);
            } else {
                this.dateComplete.setVisibility(View.GONE);
            }
        }

        public void setCardHighlighted(boolean highlighted) {
            Resources.Theme theme = content.getContext().getTheme();
            // Both branches resolve a theme attribute and read the colour from value.data;
            // highlighted cards use bgPanel, others cardNotVisited.
            if (highlighted) {
                TypedValue value = new TypedValue();
                theme.resolveAttribute(R.attr.bgPanel, value, true);
                content.setBackgroundColor(value.data);
            } else {
                TypedValue value = new TypedValue();
                theme.resolveAttribute(R.attr.cardNotVisited, value, true);
                content.setBackgroundColor(value.data);
            }
        }

        // Shows the first and last address; anything between goes to the middle row
        void bindAddresses() {
            // Counts only the addresses that survived the blank check in addAddress.
            int size = pendingAddresses.size();
            TextView mainFirstAddressLabel = (TextView) firstContainer.findViewById(R.id.orderMainAddress);
            TextView subFirstAddressLabel = (TextView) firstContainer.findViewById(R.id.orderSubAddress);
            TextView middleMainAddressLabel = (TextView) secondContainer.findViewById(R.id.middleMainAddress);
            TextView mainThirdAddressLabel = (TextView) thirdContainer.findViewById(R.id.thirdMainAddress);

            // The labels belong to the holder and persist across binds, so scaling is applied on
            // the first bind only.
            if (!addressesBound) {
                addressesBound = true;
                FontUtils.applyRegularFontScale(true, mainFirstAddressLabel,
                        subFirstAddressLabel,
                        middleMainAddressLabel,
                        mainThirdAddressLabel);
            }

            // A single address uses only the first row, with its divider and the other two rows
            // hidden.
            if (size == 1) {
                firstContainer.findViewById(R.id.divider).setVisibility(View.GONE);

                firstContainer.setVisibility(View.VISIBLE);
                secondContainer.setVisibility(View.GONE);
                thirdContainer.setVisibility(View.GONE);

                OrderAddress order = pendingAddresses.get(0);
                mainFirstAddressLabel.setText(order.getMainAddress());
                if (!TextUtils.isEmpty(order.getSubAddress())) {
                    subFirstAddressLabel.setVisibility(View.VISIBLE);
                    subFirstAddressLabel.setText(order.getSubAddress());
                } else
                    subFirstAddressLabel.setVisibility(View.GONE);

            } else if (size == 2) {
                // Two addresses: first row with divider, then the third row holding the second
                // address; the middle row stays hidden.
                firstContainer.findViewById(R.id.divider).setVisibility(View.VISIBLE);

                firstContainer.setVisibility(View.VISIBLE);
                secondContainer.setVisibility(View.GONE);
                thirdContainer.setVisibility(View.VISIBLE);

                OrderAddress firstOrder = pendingAddresses.get(0);
                OrderAddress secondOrder = pendingAddresses.get(1);

                mainFirstAddressLabel.setText(firstOrder.getMainAddress());
                if (!TextUtils.isEmpty(firstOrder.getSubAddress())) {
                    subFirstAddressLabel.setVisibility(View.VISIBLE);
                    subFirstAddressLabel.setText(firstOrder.getSubAddress());
                } else
                    subFirstAddressLabel.setVisibility(View.GONE);
                mainThirdAddressLabel.setText(secondOrder.getMainAddress());

            } else if (size > 2) {
                firstContainer.findViewById(R.id.divider).setVisibility(View.VISIBLE);

                firstContainer.setVisibility(View.VISIBLE);
                secondContainer.setVisibility(View.VISIBLE);
                thirdContainer.setVisibility(View.VISIBLE);

                OrderAddress firstOrder = pendingAddresses.get(0);
                OrderAddress lastOrder = pendingAddresses.get(size - 1);

                mainFirstAddressLabel.setText(firstOrder.getMainAddress());
                if (!TextUtils.isEmpty(firstOrder.getSubAddress())) {
                    subFirstAddressLabel.setVisibility(View.VISIBLE);
                    subFirstAddressLabel.setText(firstOrder.getSubAddress());
                } else
                    subFirstAddressLabel.setVisibility(View.GONE);

                // With 4 or more addresses the middle row shows how many are skipped, e.g. 5
                // addresses give a count of 3. With exactly 3 it shows the second address itself.
                if (size > 3) {
                    // A format is picked from R.array.CountAdditionalOfAddresses by
                    // StringUtils.getPluralForm for the count, and String.format then puts the
                    // count into it.
                    String intermediateCount = String.format(StringUtils.getPluralForm((size - 2), secondContainer.getContext().getResources().getStringArray(R.array.CountAdditionalOfAddresses)), (size - 2));
                    middleMainAddressLabel.setText(intermediateCount);
                } else {
                    OrderAddress interOrder = pendingAddresses.get(1);
                    middleMainAddressLabel.setText(interOrder.getMainAddress());
                }

                mainThirdAddressLabel.setText(lastOrder.getMainAddress());
            } else {
                // Zero addresses hide all three rows.
                firstContainer.findViewById(R.id.divider).setVisibility(View.VISIBLE);

                firstContainer.setVisibility(View.GONE);
                secondContainer.setVisibility(View.GONE);
                thirdContainer.setVisibility(View.GONE);
            }


            // Emptied here so the next bind, possibly for another order, starts with no queued
            // addresses.
            pendingAddresses.clear();
        }

        public View getCard() {
            return card;
        }
    }

    /**
     * Passes the diff's changes to the RecyclerView and reports removed orders. Its positions are
     * read against the old list.
     */
    private class ListChangeForwarder implements ListUpdateCallback {
        private final List<Option> oldOrders;

        private ListChangeForwarder(List<Option> oldOrders) {
            this.oldOrders = oldOrders;
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            // Each position in the removed range is looked up in the old list; the bound check
            // skips any position past its end.
            for (int i = position; i < position + count; i++) {
                if (i < oldOrders.size())
                    changeListener.onOrderRemoved(oldOrders.get(i));
            }

            // Sent after the listener calls, so the listener has seen each removed order before
            // the rows go.
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            notifyItemRangeChanged(position, count, payload);
        }
    }

    /**
     * Receives the Option bound to a tapped card.
     */
    public interface OrderClickListener {
        void onOrderClick(final Option option);
    }

    /**
     * Told which orders updateOrders found removed and inserted. It is not called by setOrders.
     */
    public interface OrderChangeListener {
        void onOrderRemoved(final Option order);

        void onOrderInserted(final Option order);
    }
}
