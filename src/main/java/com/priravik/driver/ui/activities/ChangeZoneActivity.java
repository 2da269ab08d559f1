/*
 * Shows the zone list a driver picks from to start a shift or relocate, and returns the chosen
 * subzone. Zones come from TrackingStore.zoneSelection, else from the cached "zones" JSON in
 * preferences, else from a loadZones request whose response text is cached under that key. Tapping
 * the History row or a zone opens SubzonesActivity; tapping id "-2" opens a nested zones-only
 * instance. Both use request 205, so a result of 100 from any depth is passed up and closes each
 * screen in turn. Zone edits via ManageZonesActivity set resortNeeded and result 104. That flag
 * survives recreation and rides along as the "resort" extra.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.markupartist.android.widget.ActionBar;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.TariffSet;
import com.priravik.driver.model.Zone;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.util.OrderSorter;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.ui.adapters.SubzoneAdapter;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChangeZoneActivity extends BaseActivity {

	/**
	 * Holds both special rows (empty id or id starting with '-' or '0') and the zone rows appended
	 * by showZones. It is null before onPostCreate and after onDestroy.
	 */
	private SubzoneAdapter<BaseActivity> zoneAdapter;

	/**
	 * Set when zones were edited here or a child screen reported a resort. It is saved across
	 * recreation and added to the result 100 intent.
	 */
	private boolean resortNeeded;

	private final ActionBar.Action editAction = new ActionBar.Action() {

		@Override
		public int getDrawable() {
			return R.drawable.ic_action_edit;
		}

		@Override
		public void performAction(View view) {
			final ChangeZoneActivity a = ChangeZoneActivity.this;
			try {
				// The result comes back in onActivityResult under request code 200.
				a.startActivityForResult(new Intent(a, ManageZonesActivity.class), 200);
			} catch (Throwable e) {
				ToastUtils.showToast(a, R.string.ErrorTryAgain, false);
			}
		}
	};

	private void refillZones() {
		if (zoneAdapter != null) {
			// keep only entries with an empty id or one starting with '-' or '0', then re-add the zones
			final List<ChatItem> list = new ArrayList<ChatItem>();
			// Example: ids "-1", "12", "0a", "" keep "-1", "0a" and "", and drop "12", which
			// showZones adds back in sorted order.
			for (ChatItem item : zoneAdapter.items) {
				final String str = item.id;
				if (!TextUtils.isEmpty(str)) {
					final char ch = str.charAt(0);
					if (ch != '-' && ch != '0') continue;
				}
				list.add(item);
			}
			zoneAdapter.items.clear();
			zoneAdapter.items.addAll(list);
			// Only the in-memory selection is used here. If it is empty, just the special rows
			// remain.
			final TariffSet zoneSelection = TrackingStore.zoneSelection;
			if (zoneSelection != null && zoneSelection.items != null && zoneSelection.items.length > 0) {
				showZones(zoneSelection);
			} else {
				zoneAdapter.notifyDataSetChanged();
			}
		}
	}

	// history is stored as "id#name" entries separated by '|', the last entry being the city
	public static void saveZoneHistory(SharedPreferences editor, String cityid, String cityname, ChatItem zon) {
		// Example: history "5#A|3#B|7#[ City ]", cityid "7", zone "3#B". The last entry's id "7"
		// matches, so the loop keeps "5#A" and skips the old "3#B", giving "3#B|5#A|7#[ City ]". A
		// different city discards the old history.
		final boolean cityNull = TextUtils.isEmpty(cityid);
		try {
			String strHist = editor.getString("zoneshist", "");
			StringBuilder builder = new StringBuilder(zon.id + '#' + zon.name);
			if (strHist.length() > 0) {
				String[] array = strHist.split("\\|");
				if (array.length > 0 && (cityNull || cityid.equals(array[array.length - 1].split("#")[0]))) {
					// With a city the last entry is the old city marker, so it is excluded. z caps
					// the kept older entries at 20, so the newest zone plus at most 20 others are
					// stored.
					for (int i = 0, z = 0; i < (array.length - (cityNull ? 0 : 1)) && z < 20; i++) {
						if (!array[i].startsWith(zon.id + '#')) {
							builder.append('|').append(array[i]);
							z++;
						}
					}
				}
			}
			// The city marker goes last so the next call can check whether the history belongs to
			// the current city.
			if (!cityNull) builder.append('|').append(cityid).append("#[ ").append(cityname).append(" ]");
			editor.edit().putString("zoneshist", builder.toString()).apply();
		} catch (Throwable e) {
		}
	}

	private void showZones(TariffSet ts) {
		final SubzoneAdapter<BaseActivity> zoneAdapter = this.zoneAdapter;
		if (zoneAdapter != null) {
			// The copy keeps the sort from reordering the caller's array, which may be the shared
			// TrackingStore.zoneSelection.
			Zone[] ary = Arrays.copyOf(ts.items, ts.items.length);
			OrderSorter.sortArray(null, ary, getPreferences(), 1);
			for (Zone zon : ary) {
				String str = TextUtils.isEmpty(zon.id) ? "" : zon.id.trim();
				// This is the complement of the rows refillZones keeps. Rows are appended, never
				// cleared, so callers must remove old zone rows first.
				if (str.length() > 0 && str.charAt(0) != '-' && str.charAt(0) != '0') {
					zoneAdapter.items.add(new ChatItem(zon.id, zon.name, "zone"));
				}
			}
			zoneAdapter.notifyDataSetChanged();
		}
	}

	private void addEditAction() {
		PriravikActionBar bar = actionBar;
		// actionBar may be null, in which case the edit action is not shown.
		if (bar != null) bar.addAction(editAction);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 205) {
			// && binds tighter than ||, so either a "resort" extra or result 104 marks the resort.
			// Setting 104 passes it on to the parent screen.
			if (data != null && data.getBooleanExtra("resort", false) || resultCode == 104) {
				resortNeeded = true;
				setResult(104);
			}
			// 100 means a subzone was chosen deeper down. It is forwarded with the resort flag
			// added, and this screen closes too.
			if (resultCode == 100) {
				if (resortNeeded) {
					if (data == null) data = new Intent();
					data.putExtra("resort", true);
				}
				setResult(resultCode, data);
				finish();
			}
		} else if (requestCode == 200 && resultCode == RESULT_OK) {
			// Zones were edited, so the list is rebuilt from TrackingStore and the caller is told
			// to resort.
			resortNeeded = true;
			refillZones();
			setResult(104);
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// stateCode above 1 closes the screen before any layout is set; onResume repeats this
		// check.
		if (TrackingStore.stateCode > 1) {
			finish();
		} else {
			setLayoutResource(R.layout.actionbar_list);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// A null adapter turns showZones and refillZones into no-ops after destroy.
		zoneAdapter = null;
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!contentReady) return;

		if (savedInstanceState != null) {
			resortNeeded = savedInstanceState.getBoolean("resort");
		}

		final String cityid = getPreferences().getString("cityid", null);
		final String cityname = getPreferences().getString("cityname", null);

		// Extras are read from the intent below, so without one there is nothing to show.
		if (getIntent() == null) {
			finish();
			return;
		}

		// Set only for the nested instance started from the "-2" row. It skips the History row and
		// the driver-state check.
		final boolean zonesOnly = getIntent().hasExtra("zonesonly");
		if (zonesOnly) {
			setRawTitleResource(R.string.AllZones);
		} else {
			String stateText = TrackingStore.stateText;
			if ("IN_HOME".equals(stateText)) {
				setRawTitleResource(R.string.StartShift);
			} else if ("EMPTY".equals(stateText) || "PAUSED".equals(stateText)) {
				setRawTitleResource(R.string.Relocate);
			} else {
				// Any other state closes the screen, and contentReady is cleared so the remaining
				// setup is skipped.
				contentReady = false;
				finish();
				return;
			}
		}

		// Stays -1 when AppSettings.zoneHeight is 3 or any unlisted value, or when the resource
		// lookup throws; the adapter receives it unchanged.
		int zoneHeight = -1;
		try {
			Resources resources = getResources();
			switch (AppSettings.zoneHeight) {
				case 0: zoneHeight = 0; break;
				case 1: zoneHeight = resources.getDimensionPixelSize(R.dimen.zone_height_small); break;
				case 2: zoneHeight = resources.getDimensionPixelSize(R.dimen.zone_height_medium); break;
				case 4: zoneHeight = resources.getDimensionPixelSize(R.dimen.zone_height_large); break;
			}
		} catch (Throwable e) {
		}
		zoneAdapter = new SubzoneAdapter<BaseActivity>(this, zoneHeight);

		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(zoneAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ChatItem zon = (ChatItem) parent.getItemAtPosition(position);
				if (zon != null) {
					final ChangeZoneActivity a = ChangeZoneActivity.this;
					// "-1" is the History row added below, which opens SubzonesActivity just like
					// a real zone.
					if ("-1".equals(zon.id) || "zone".equals(zon.type)) {
						final Intent subzonesIntent = new Intent(a, SubzonesActivity.class);
						Zone zoneinfo = new Zone();
						zoneinfo.id = zon.id;
						zoneinfo.name = zon.name;
						subzonesIntent.putExtra("zone", zoneinfo);
						a.startActivityForResult(subzonesIntent, 205);
					} else if ("-2".equals(zon.id)) {
						Intent allzonesIntent = new Intent(a, ChangeZoneActivity.class);
						allzonesIntent.putExtra("zonesonly", 1);
						a.startActivityForResult(allzonesIntent, 205);
					} else if ("subzone".equals(zon.type)) {
						// History is written before the result so the next visit lists this
						// subzone first.
						saveZoneHistory(a.getPreferences(), cityid, cityname, zon);
						Intent result = new Intent();
						result.putExtra("subzone", zon);
						if (a.resortNeeded) result.putExtra("resort", true);
						a.setResult(100, result);
						a.finish();
					}
				}
			}
		});

		if (!zonesOnly) {
			// Its id starts with '-', so refillZones keeps it at the top while zones are rebuilt
			// below it.
			zoneAdapter.items.add(new ChatItem("-1", getString(R.string.History), "zone"));
			zoneAdapter.notifyDataSetChanged();
		}

		boolean request = false;
		TariffSet zs = TrackingStore.zoneSelection;
		if (zs != null && zs.items != null && zs.items.length > 0) {
			showZones(zs);
		} else {
			String zonesStr = getPreferences().getString("zones", "");
			if (!TextUtils.isEmpty(zonesStr)) {
				try {
					TariffSet saved = new Gson().fromJson(zonesStr, TariffSet.class);
					if (saved != null) {
						// Fills the shared selection with the cached items so a later refillZones
						// can reuse them.
						if (zs != null) zs.items = saved.items;
						if (saved.items != null && saved.items.length > 0) {
							showZones(saved);
						} else {
							request = true;
						}
					} else {
						request = true;
					}
				} catch (Throwable e) {
					request = true;
				}
			} else {
				request = true;
			}
		}

		if (request) {
			setProgressVisible(true);
			DriverHelper<TariffSet> driverHelper = new DriverHelper<TariffSet>(this, TariffSet.class) {

				@Override
				protected void onResponse(TariffSet value, RequestState state) {
					final ChangeZoneActivity a = ChangeZoneActivity.this;
					if (!a.destroyed) {
						a.detachHelper(this);
						a.setProgressVisible(false);
						a.addEditAction();
						if (state.isLoaded && value != null) {
							String oldValue = a.getPreferences().getString("zones", "");
							// The response text is what the Gson branch above parses on the next
							// visit; it is written only when it differs from the stored copy.
							if (!state.message.equals(oldValue)) getSettings().edit().putString("zones", state.message).apply();
							if (value.items != null && value.items.length > 0) {
								a.showZones(value);
							}
						} else {
							handleError(state);
						}
					}
				}

			};
			// The helper is attached before the request starts and detached in onResponse, which
			// also adds the edit action.
			attachHelper(driverHelper);
			driverHelper.loadZones();
		} else {
			// Zones came from memory or cache, so the edit action is added at once.
			addEditAction();
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// Covers state changes that happen while the screen is in the background.
		if (TrackingStore.stateCode > 1) finish();
	}

	@Override protected void onSaveInstanceState(Bundle subject) {
		super.onSaveInstanceState(subject);
		// Restored in onPostCreate so a recreated screen still reports the pending resort.
		subject.putBoolean("resort", resortNeeded);
	}
}
