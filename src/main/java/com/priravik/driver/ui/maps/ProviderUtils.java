/*
 * Picks an entry from the shared TrackingStore.ordersArray, either to build a network tile
 * provider or to look up an endpoint by name. Both methods read the array fresh on each call and
 * return null when it is null.
 */
package com.priravik.driver.ui.maps;

import android.text.TextUtils;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.maps.tilecache.BoundedTileProvider;
import com.priravik.driver.maps.tilecache.NetworkTileProvider;

public abstract class ProviderUtils {
	public static BoundedTileProvider createProvider(boolean applyNightMod) {
        ChatItem[] orderList = TrackingStore.ordersArray;
        if (orderList != null && orderList.length > 0) {
            for (ChatItem order : orderList) {
                // Entries with an empty name never match, even if the configured source is empty
                // too.
                if (!TextUtils.isEmpty(order.name) && order.name.equals(AppSettings.onlineMapsSource)) {
                    return new NetworkTileProvider(order, null, applyNightMod);
                }
            }
            // provider with such name not found - return first
            return new NetworkTileProvider(orderList[0], null, applyNightMod);
        } else {
            // Reached when the array is null or empty, so callers must handle a missing provider.
            return null;
        }
	}

    /**
     * Returns the endpoint of the first entry whose name equals the given one; a null or empty
     * name means the first entry's name, and no match gives null.
     */
    public static String findEndpointByName(String name) {
        ChatItem[] orderList = TrackingStore.ordersArray;
        if (orderList != null) {
            if (TextUtils.isEmpty(name) && orderList.length > 0) {
                name = orderList[0].name;
            }
            for (ChatItem order : orderList) {
                if (order.name.equals(name)) {
                    return order.endpoint;
                }
            }
        }

        return null;
    }
}
