/*
 * Renders the stops of an order as a list of address rows in a RecyclerView. The adapter keeps its
 * own copy of the addresses. On each bind it writes the row's position flags (first, last) and the
 * shared showAll flag onto the OrderAddress, hands the address to the holder and asks the holder
 * to refresh. The holder starts with every optional view hidden, and updateViews shows only the
 * text lines and the start, intermediate or end marker that the address's flags call for.
 */
package com.priravik.driver.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.model.OrderAddress;
import com.priravik.driver5.R;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

    private ArrayList<OrderAddress> addresses;
    private boolean showAll = false;

    @Override
    public int getItemCount() {
        // Before setAddresses is called with data the list is null, so zero rows are reported and
        // binding never runs.
        return addresses != null ? addresses.size() : 0;
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        // The flags are written onto the model object at bind time, so they follow the current
        // list order. For example, with three addresses, position 0 gets first=true, position 2
        // gets last=true, and position 1 gets neither.
        OrderAddress address = addresses.get(position);
        address.setFirst(position == 0);
        address.setLast(position == addresses.size() - 1);
        address.setShowAll(showAll);

        holder.setItem(address);
        holder.updateViews();
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the old list is cleared and
     * replaced by a new copy, so later edits to the caller's list reach the adapter only through
     * another call. The whole list is then redrawn.
     */
    public void setAddresses(ArrayList<OrderAddress> addresses) {
        if (addresses != null) {
            if (this.addresses != null) {
                this.addresses.clear();
            }
            this.addresses = new ArrayList<>(addresses);
            notifyDataSetChanged();
        }
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_item_address, parent, false);
        return new AddressViewHolder(view);
    }

    static class AddressViewHolder extends RecyclerView.ViewHolder {

        private final TextView mainAddressView;
        private final TextView subAddressView;
        private final TextView placeView;

        private View endAddressView;
        private View startAddressView;
        private View additionalAddressView;
        private View divider;

        private OrderAddress item;

        public AddressViewHolder(View itemView) {
            super(itemView);

            startAddressView = itemView.findViewById(R.id.startAddress);
            additionalAddressView = itemView.findViewById(R.id.additionalAddress);
            endAddressView = itemView.findViewById(R.id.endAddress);
            divider = itemView.findViewById(R.id.divider);

            // Optional views start hidden, and updateViews turns on only what the bound address
            // needs.
            startAddressView.setVisibility(View.GONE);
            additionalAddressView.setVisibility(View.GONE);
            endAddressView.setVisibility(View.GONE);

            mainAddressView = (TextView) itemView.findViewById(R.id.orderMainAddress);
            subAddressView = (TextView) itemView.findViewById(R.id.orderSubAddress);
            placeView = (TextView) itemView.findViewById(R.id.orderPlace);

            mainAddressView.setVisibility(View.GONE);
            subAddressView.setVisibility(View.GONE);
            placeView.setVisibility(View.GONE);

            FontUtils.applyRegularFontScale(true, mainAddressView, subAddressView, placeView);
        }

        public void setItem(OrderAddress item) {
            this.item = item;
        }

        public void updateViews() {
            // Each text line is either filled and shown or explicitly hidden, because a recycled
            // holder keeps the visibility from its previous address.
            if (item.getMainAddress() != null) {
                mainAddressView.setText(item.getMainAddress());
                mainAddressView.setVisibility(View.VISIBLE);

                // In single-line mode the main address is cut to one line with a trailing
                // ellipsis. Start and end stops take the theme's textAddress1 colour, and
                // intermediate stops are grey. In multi-line mode neither max lines nor colour is
                // set here.
                if (item.isSingleLine()) {
                    mainAddressView.setMaxLines(1);
                    mainAddressView.setEllipsize(TextUtils.TruncateAt.END);

                    if (item.isStart() || item.isEnd()) {
                        TypedValue typedValue = new TypedValue();
                        mainAddressView.getContext().getTheme().resolveAttribute(R.attr.textAddress1, typedValue, true);
                        mainAddressView.setTextColor(typedValue.data);
                    }
                    else {
                        mainAddressView.setTextColor(0xff888888); //Color.GRAY
                    }
                }

                FontUtils.applyRegularFontScale(true, mainAddressView);
            } else {
                mainAddressView.setVisibility(View.GONE);
            }

            // The sub-address appears in multi-line mode, and in single-line mode only for the
            // start stop.
            if (item.getSubAddress() != null && (!item.isSingleLine() || item.isStart())) {
                subAddressView.setText(item.getSubAddress());
                subAddressView.setVisibility(View.VISIBLE);
                if (item.isSingleLine()) {
                    subAddressView.setMaxLines(1);
                    subAddressView.setEllipsize(TextUtils.TruncateAt.END);
                }

                FontUtils.applyRegularFontScale(true, subAddressView);
            } else {
                subAddressView.setVisibility(View.GONE);
            }

            // The place name is shown only in multi-line mode.
            if (item.getPlaceName() != null && !item.isSingleLine()) {
                placeView.setText(item.getPlaceName());
                placeView.setVisibility(View.VISIBLE);

                FontUtils.applyRegularFontScale(true, placeView);
            } else {
                placeView.setVisibility(View.GONE);
            }

            // Exactly one of the three markers is shown. The divider is hidden for any end stop,
            // including a row that is both start and end, and is shown for all other rows.
            if (item.isStart()) {
                startAddressView.setVisibility(View.VISIBLE);
                additionalAddressView.setVisibility(View.GONE);
                endAddressView.setVisibility(View.GONE);
                if (item.isEnd()) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            } else if (item.isEnd()) {
                divider.setVisibility(View.GONE);
                additionalAddressView.setVisibility(View.GONE);
                startAddressView.setVisibility(View.GONE);
                endAddressView.setVisibility(View.VISIBLE);
            } else {
                startAddressView.setVisibility(View.GONE);
                additionalAddressView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                endAddressView.setVisibility(View.GONE);
            }
        }
    }
}
