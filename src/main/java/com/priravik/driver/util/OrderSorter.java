/*
 * Reorders Sortable items by a per-city key order cached in TrackingStore, using orderOrderCache
 * for the key "orders" and zoneOrderCache for any other key. Items whose key is found in the
 * cached order move to the front in that order, and the rest follow in their original order. The
 * list overloads sort a copied array and write it back; the SharedPreferences overloads pass the
 * stored "cityid" string.
 */
package com.priravik.driver.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.Sortable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OrderSorter implements AppConstants {

	public static <T extends Sortable> void sortList(String key, List<T> list, SharedPreferences pref, int cityId) {
		sortList(key, list, pref.getString("cityid", ""), cityId);
	}
	
	public static <T extends Sortable> void sortList(String key, List<T> list, String cityIdSort, int cityId) {
		if (null != list && !list.isEmpty()) {
			// noinspection unchecked
			T[] array = (T[]) list.toArray(new Sortable[list.size()]);
	
			sortArray(key, array, cityIdSort, cityId);
			
			// The list is cleared and refilled, so it must be mutable.
			list.clear();
			
			Collections.addAll(list, array);
		}
	}
	
	public static <T extends Sortable> void sortArray(String key, T[] array, SharedPreferences pref, int cityId) {
		sortArray(key, array, pref.getString("cityid", ""), cityId);
	}

	public static <T extends Sortable> void sortArray(String key, T[] array, String cityIdSort, int cityId) {
		if (null != array && array.length > 0) {
			String[] cache;
	
			SparseArray<String[]> cacheList;
			if ("orders".equals(key)) {
				cacheList = TrackingStore.orderOrderCache;
			} else {
				cacheList = TrackingStore.zoneOrderCache;
			}
	
			// With no cache for this city, or an empty one, the array is left as is.
			if (null != cacheList && (cache = cacheList.get(cityId)) != null && cache.length > 0) {
				final List<T> unlisted = new ArrayList<>(0);
	
				final SparseArray<T> listed = new SparseArray<>(0);
				
				distributeByOrder(array, cityIdSort, cache, listed, unlisted);
	
				final int size = listed.size();
	
				// SparseArray iterates keys in ascending order, so inserting at i puts the listed
				// items first. Example: cache ["7","b","a"], cityIdSort "7", items [a, x, b] give
				// order [b, a] and the result [b, a, x].
				for (int i = 0; i < size; i++)
					unlisted.add(i, listed.valueAt(i));
	
				// Items with null or empty keys and later items sharing a cached key stay with the
				// rest, so every slot of the array is filled again.
				unlisted.toArray(array);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Sortable> void distributeByOrder(T[] array, String cityIdSort, String[] cache, SparseArray<T> listed, List<T> unlisted) {
		
		List<String> order = null;
		
		if (null != cache && cache.length > 0) {
			
			boolean what = TextUtils.isEmpty(cityIdSort);
			
			if (what || cityIdSort.equals(cache[0])) {
				
				order = Arrays.asList(cache);
				
				// A non-empty cityIdSort must equal cache[0], which is then dropped from the
				// order; if it differs, order stays null and nothing is moved.
				if (!what) {
					// shift
					order = order.subList(1, cache.length);
				}
			}
		}

		for (T item : array) {

			if (null == item) {
				continue;
			}

			String id = item.getKey();

			if (TextUtils.isEmpty(id)) {

				unlisted.add(item);
				continue;
			}

			if (null != order) {
				
				int index = order.indexOf(id);
	
				if (index >= 0 && listed.get(index) == null) {
	
					listed.put(index, item);
	
					continue;
				}
			}
			
			unlisted.add(item);
		}
	}
}
