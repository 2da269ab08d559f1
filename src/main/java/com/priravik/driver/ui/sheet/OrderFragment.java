/*
 * Builds the order sheet: callers hand it price details, addresses, options and several text lines
 * through the setters and add methods, and updateViews() binds whatever has been stored into the
 * inflated layout. onCreateView() inflates the layout and binds at once when price details are
 * already present. Before that, updateViews() does nothing, and hasRootView() lets callers tell
 * which case applies. Addresses are shown in a RecyclerView through a new adapter. Options become
 * tappable icon tiles in a FlexboxLayout, each opening a tooltip with the option's name, and only
 * one tooltip is held at a time.
 */
package com.priravik.driver.ui.sheet;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.model.OrderAddress;
import com.priravik.driver.model.OrderDetails;
import com.priravik.driver.ui.adapters.AddressAdapter;
import com.priravik.driver5.R;

import java.util.ArrayList;

public class OrderFragment extends Fragment {
    private View rootView;
    /**
     * Grows with each accepted addAddress() call and nothing here empties it; updateViews() hands
     * the whole list to a new adapter each time.
     */
    private ArrayList<OrderAddress> addresses = new ArrayList<>();
    private OrderDetails.PriceInfo orderInfo;
    private OrderDetails.OptionInfo[] options;
    private SimpleTooltip tooltip;
    private String subInfo;
    private String lengthInfo;
    private String lengthOutInfo;

    /**
     * Multiplies by the display density and rounds, so 40 dp at density 2.625 gives 105 px.
     * Negative inputs come back unchanged, which keeps layout constants such as -1 (MATCH_PARENT)
     * intact. The fragment must be attached, since getContext() supplies the resources.
     */
    public int dpToPx(int dpValue) {
        final Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (dpValue >= 0) { //Only convert non-negative values
            return Math.round(dpValue * metrics.density);
        } else {
            return dpValue;
        }
    }

    /**
     * Inflates one option tile without a parent, ready for FlexboxLayout.addView(). Any dataType
     * other than BOOLEAN (ignoring case), null included, counts as a counted option: its count is
     * shown centred and the tile is 70 dp wide instead of 40. Tapping the tile shows the option
     * name in a non-modal tooltip above it, which closes on any touch inside or outside.
     */
    private View createOptionView(final OrderDetails.OptionInfo optionItem) {
        View optionView = LayoutInflater.from(getContext()).inflate(R.layout.item_option_order, null, false);
        final TextView countOption = (TextView) optionView.findViewById(R.id.countOption);
        ImageView iconOption = (ImageView) optionView.findViewById(R.id.iconOption);
        final LinearLayout containerOption = (LinearLayout) optionView.findViewById(R.id.containerOption);
        FlexboxLayout.LayoutParams params;
        boolean isCounted = !"BOOLEAN".equalsIgnoreCase(optionItem.dataType);
        if (isCounted) {
            countOption.setText(String.format("%d", optionItem.count));
            countOption.setVisibility(View.VISIBLE);
            countOption.setGravity(Gravity.CENTER);
            params = createOptionLayoutParams(true);
        } else {
            params = createOptionLayoutParams(false);
        }
        iconOption.setImageResource(getOptionIcon(optionItem.optionType));
        containerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one tooltip is kept, so on every tap the previous one goes through dismiss()
                // before the field is replaced.
                if (tooltip != null) {
                    tooltip.dismiss();
                }
                // A fresh TextView gets the tooltip colours and the app's regular font scale
                // before the builder takes it as the content view.
                TextView tv = new TextView(getContext());
                int backgroundColor = SimpleTooltipUtils.getColor(getContext(), R.color.simpletooltip_background);
                int textColor = SimpleTooltipUtils.getColor(getContext(), R.color.simpletooltip_text);
                SimpleTooltipUtils.setTextAppearance(tv, R.style.simpletooltip_default);
                tv.setBackgroundColor(backgroundColor);
                tv.setTextColor(textColor);
                FontUtils.applyRegularFontScale(true, new TextView[]{tv});
                tooltip = new SimpleTooltip.Builder(getContext()).anchorView(containerOption)
                        .contentView(tv)
                        .text(optionItem.name)
                        .gravity(Gravity.TOP)
                        .modal(false)
                        .dismissOnOutsideTouch(true)
                        .dismissOnInsideTouch(true)
                        .build();
                tooltip.show();
            }
        });
        optionView.setLayoutParams(params);
        FontUtils.applyBold(new TextView[]{countOption});
        return optionView;
    }

    /**
     * Tiles are 70×40 dp when counted and 40×40 dp otherwise, with 5 dp margins on every side.
     * Grow 0 and shrink 1 let a tile narrow but never widen, and a basis percent of -1 leaves the
     * basis unset, so the width above applies.
     */
    private FlexboxLayout.LayoutParams createOptionLayoutParams(boolean isCounted) {
        int width	= (isCounted) ? dpToPx(70) : dpToPx(40);
        int height	= dpToPx(40);
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(width, height);
        params.setOrder(1);
        params.setFlexGrow(0.0F);
        params.setFlexShrink(1.0F);
        params.setFlexBasisPercent(-1.0F);
        params.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        return params;
    }

    /**
     * Matches the option type code exactly and case-sensitively. Unlisted codes, null and DOP.
     * USLUGI all keep the additional-services icon. BUKSIROVKA and DERNUT share the towing icon,
     * and the two PROBEG codes share the mileage icon.
     */
    private int getOptionIcon(String category) {
        int iconResource = R.drawable.ic_additional_services;
        if ("OGIDANIE".equals(category)) {
            iconResource = R.drawable.ic_waiting;
        } else if ("SROCHNOST".equals(category)) {
            iconResource = R.drawable.ic_urgency;
        } else if ("BAGAG".equals(category)) {
            iconResource = R.drawable.ic_baggage;
        } else if ("REBENOK".equals(category)) {
            iconResource = R.drawable.ic_child;
        } else if ("GIVOTNIE".equals(category)) {
            iconResource = R.drawable.ic_animals;
        } else if ("DOP. USLUGI".equals(category)) {
            // keeps the default icon
        } else if ("PRIKURIT".equals(category)) {
            iconResource = R.drawable.ic_battery;
        } else if ("BUKSIROVKA".equals(category)) {
            iconResource = R.drawable.ic_towing;
        } else if ("DERNUT".equals(category)) {
            iconResource = R.drawable.ic_towing;
        } else if ("VSTRECHA/PROV".equals(category)) {
            iconResource = R.drawable.ic_meet;
        } else if ("PROBEG GOROD".equals(category)) {
            iconResource = R.drawable.ic_mileage;
        } else if ("PROBEG MEGGOROD".equals(category)) {
            iconResource = R.drawable.ic_mileage;
        } else if ("KONDER".equals(category)) {
            iconResource = R.drawable.ic_conditioner;
        } else if ("CASHBACK".equals(category)) {
            iconResource = R.drawable.ic_cashback;
        } else if ("CHANGE".equals(category)) {
            iconResource = R.drawable.ic_change;
        }
        return iconResource;
    }

    public void setOrderInfo(OrderDetails.PriceInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setLengthOutInfo(String lengthOutInfo) {
        this.lengthOutInfo = lengthOutInfo;
    }

    /**
     * Parts that are blank after trimming become null first, and the entry is dropped only when
     * all three end up null. For example, ("  ", null, "Gate 2") is kept with first and second
     * null. Stored entries reach the screen on the next updateViews() run.
     */
    public void addAddress(String one, String two, String three) {
        if (one != null && one.trim().isEmpty()) one = null;
        if (two != null && two.trim().isEmpty()) two = null;
        if (three != null && three.trim().isEmpty()) three = null;
        if (one != null || two != null || three != null) {
            OrderAddress address = new OrderAddress();
            address.setFirst(one);
            address.setSecond(two);
            address.setThird(three);
            addresses.add(address);
        }
    }

    /**
     * Passes each line's mainAddress, subAddress and remStart to addAddress() as the first, second
     * and third part, in array order. The array itself must not be null.
     */
    public void addAddresses(OrderDetails.DetailLine[] addresses) {
        for (OrderDetails.DetailLine line : addresses) {
            addAddress(line.mainAddress, line.subAddress, line.remStart);
        }
    }

    public void setOptions(OrderDetails.OptionInfo[] options) {
        this.options = options;
    }

    public boolean hasRootView() {
        return rootView != null;
    }

    /**
     * Does nothing until onCreateView() has set rootView. Once a view exists, orderInfo must
     * already be set, since its fields are read without a null check. Each call installs a new
     * adapter and appends one tile per option to optionsList.
     */
    public void updateViews() {
        if (rootView != null) {
            RecyclerView addressList = (RecyclerView) rootView.findViewById(R.id.listAddress);
            addressList.setLayoutManager(new LinearLayoutManager(getContext()));
            AddressAdapter adapter = new AddressAdapter();
            addressList.setAdapter(adapter);
            adapter.setAddresses(addresses);
            final TextView price = (TextView) rootView.findViewById(R.id.price);
            final View dividerPrice = rootView.findViewById(R.id.dividerPrice);
            // This local TextView shadows the subInfo field, so the string is read below as
            // this.subInfo.
            final TextView subInfo = (TextView) rootView.findViewById(R.id.subInfo);
            final TextView methodPrice = (TextView) rootView.findViewById(R.id.methodPrice);
            final TextView method1 = (TextView) rootView.findViewById(R.id.method1);
            final TextView method2 = (TextView) rootView.findViewById(R.id.method2);
            final TextView prefixPrice = (TextView) rootView.findViewById(R.id.prefixPrice);
            FontUtils.applyRegularFontScale(true, new TextView[]{subInfo, methodPrice, method1, method2, prefixPrice});
            price.setText(orderInfo.priceString);
            // A non-empty priceColor must be a string Color.parseColor accepts, such as #RRGGBB,
            // or parsing throws. When it is empty, the theme's orderTextColor attribute supplies
            // the colour.
            if (!TextUtils.isEmpty(orderInfo.priceColor)){
                int color = Color.parseColor(orderInfo.priceColor);
                price.setTextColor(color);
            } else {
                TypedValue textColor = new TypedValue();
                price.getContext().getTheme().resolveAttribute(R.attr.orderTextColor, textColor, true);
                price.setTextColor(textColor.data);
            }
            final int priceBackgroundColor;
            // A price background also shrinks the text from 30 to 28 sp; without one, the
            // background colour is fully transparent.
            if (!TextUtils.isEmpty(orderInfo.priceBackground)){
                priceBackgroundColor = Color.parseColor(orderInfo.priceBackground);
                price.setTextSize(28.0F);
            } else {
                priceBackgroundColor = Color.parseColor("#00000000");
                price.setTextSize(30.0F);
            }
            FontUtils.applyRegularFontScale(true, new TextView[]{price});
            //Повторный вызов после изменения размера текста
            price.getBackground().setColorFilter(priceBackgroundColor, PorterDuff.Mode.SRC);
            // Without a prefix, exactly one method goes in methodPrice, and exactly two fill
            // method1 and method2 with the divider between them; zero, or three or more, show
            // nothing. With a prefix, the prefix is shown, and only the first method, if any, goes
            // in methodPrice.
            if (orderInfo.paymentMethods != null) {
                if (TextUtils.isEmpty(orderInfo.pricePrefix)) {
                    if (orderInfo.paymentMethods.length == 1) {
                        methodPrice.setVisibility(View.VISIBLE);
                        methodPrice.setText(orderInfo.paymentMethods[0]);
                    } else if (orderInfo.paymentMethods.length == 2) {
                        dividerPrice.setVisibility(View.VISIBLE);
                        method1.setVisibility(View.VISIBLE);
                        method2.setVisibility(View.VISIBLE);
                        method1.setText(orderInfo.paymentMethods[0]);
                        method2.setText(orderInfo.paymentMethods[1]);
                    }
                } else {
                    prefixPrice.setVisibility(View.VISIBLE);
                    prefixPrice.setText(orderInfo.pricePrefix);
                    if (orderInfo.paymentMethods.length > 0) {
                        methodPrice.setVisibility(View.VISIBLE);
                        methodPrice.setText(orderInfo.paymentMethods[0]);
                    }
                }
            }
            if (this.options != null && this.options.length > 0) {
                rootView.findViewById(R.id.optionsContainer).setVisibility(View.VISIBLE);
                FlexboxLayout optionsList = (FlexboxLayout) rootView.findViewById(R.id.optionsList);
                for (OrderDetails.OptionInfo option : this.options) {
                    optionsList.addView(createOptionView(option));
                }
            }

            // Sub info is parsed as HTML, with the compact mode flag on Android N and later and
            // the one-argument call before. A blank string leaves the container as the layout set
            // it.
            if (this.subInfo != null && !this.subInfo.trim().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    subInfo.setText(Html.fromHtml(this.subInfo, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    subInfo.setText(Html.fromHtml(this.subInfo));
                }

                rootView.findViewById(R.id.subInfoContainer).setVisibility(View.VISIBLE);
            }

            TextView tvLengthOut = (TextView) rootView.findViewById(R.id.length_out_info);
            FontUtils.applyRegularFontScale(true, new TextView[]{tvLengthOut});
            // When the text is empty, only the TextView is hidden. container_length_out is made
            // visible only in the non-empty branch and otherwise stays as the layout set it.
            if (!TextUtils.isEmpty(lengthOutInfo)) {
                tvLengthOut.setText(lengthOutInfo);
                View out = rootView.findViewById(R.id.container_length_out);
                out.setVisibility(View.VISIBLE);
            } else tvLengthOut.setVisibility(View.GONE);

            TextView tvLengthTrip = (TextView) rootView.findViewById(R.id.length_info);
            FontUtils.applyRegularFontScale(true, new TextView[]{tvLengthTrip});
            if (!TextUtils.isEmpty(lengthInfo)){
                tvLengthTrip.setText(lengthInfo);
                tvLengthTrip.setVisibility(View.VISIBLE);
            } else tvLengthTrip.setVisibility(View.GONE);
        }
    }

    public void setSubInfo(String subInfo) {
        this.subInfo = subInfo;
    }

    public void setLengthInfo(String lengthInfo) {
        this.lengthInfo = lengthInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_fragment, container, false);
        // the order may have been loaded before the view existed
        if (orderInfo != null) updateViews();
        return rootView;
    }
}
