/*
 * Lets the driver pick a subzone inside the zone passed in the Intent. A zone id of "-1" instead
 * lists previously picked subzones from the stored history. Real zones load their subzones from
 * the server, while history rows are parsed from the "zoneshist" preference string, and both fill
 * the same adapter. Tapping a row saves it to history through ChangeZoneActivity.saveZoneHistory
 * and returns it under "subzone" with result code 100. The zone is kept in the saved instance
 * state, so a recreated screen reopens the same zone.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.Zone;
import com.priravik.driver.ui.adapters.SubzoneAdapter;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import java.util.ArrayList;

public class SubzonesActivity extends BaseActivity {
    /**
     * Set to null in onDestroy. The server callback checks it before updating rows.
     */
    private SubzoneAdapter<BaseActivity> zoneAdapter;
    /**
     * Read from saved state first and from the Intent otherwise, and written back in
     * onSaveInstanceState.
     */
    private Zone zone;

    /**
     * Adds the clear-history action. Answering through neutralListener calls addClearHistoryAction again, so the
     * action is added once more.
     */
    private void addClearHistoryAction() {
        if (actionBar != null) {
            // Tapping the action removes every action before the dialog opens, so the button
            // cannot be pressed again while the question is showing.
            actionBar.addAction(new ActionBar.Action() {
                @Override
                public int getDrawable() {
                    return R.drawable.ic_action_cancel;
                }

                @Override
                public void performAction(View view) {
                    if (actionBar != null) {
                        actionBar.removeAllActions();
                    }

                    final DialogParams item = new DialogParams();
                    item.negativeText = getString(R.string.ClearZonesHistoryQst);
                    item.neutralText = getString(R.string.Yes);
                    item.hint = getString(R.string.No);
                    item.positiveListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen closes first, and the zoneshist key is removed on a
                            // separate thread.
                            finish();
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Drops the whole history string, including the trailing
                                    // city-id entry.
                                    getPreferences().edit().remove("zoneshist").apply();
                                }
                            }).start();
                        }
                    };
                    item.neutralListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addClearHistoryAction();
                        }
                    };
                    showItem(item);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the layout is set here. Everything else waits for onPostCreate and contentReady.
        setLayoutResource(R.layout.actionbar_list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        zoneAdapter = null;
        zone = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (contentReady) {
            final SharedPreferences preferences = getPreferences();
            // Read once and captured by the click listener. cityId also decides which history
            // entries are shown.
            final String cityId = preferences.getString("cityid", null);
            final String cityName = preferences.getString("cityname", null);

            // Saved state takes priority over the Intent, so recreation keeps the zone it had.
            if (savedInstanceState != null) {
                zone = savedInstanceState.getParcelable("zone");
            } else {
                zone = getIntent().getParcelableExtra("zone");
            }

            // With no zone or no id, the screen shows a toast and closes before any adapter or
            // listener is set.
            if (zone == null || TextUtils.isEmpty(zone.id)) {
                ToastUtils.showToast(this, R.string.InvalidZoneTryAgain, false);
                finish();
                return;
            }

            if (TextUtils.isEmpty(zone.name)) {
                zone.name = getString(R.string.na);
            }

            // An id of "-1" selects history mode, which reads local preferences and makes no
            // server request.
            final boolean zonesHistory = "-1".equals(zone.id);

            if (zonesHistory) {
                setRawTitleResource(R.string.History);
            } else {
                setRawTitleText(getString(R.string.SubzonesInFmt, zone.name));
            }

            // AppSettings.zoneHeight 0 gives 0, and 1, 2 and 4 map to the small, medium and large
            // dimensions. Any other value, or a failed resource lookup, leaves -1.
            int zoneHeight = -1;
            try {
                final Resources resources = getResources();
                switch (AppSettings.zoneHeight) {
                    case 0:
                        zoneHeight = 0;
                        break;
                    case 1:
                        zoneHeight = resources.getDimensionPixelSize(R.dimen.zone_height_small);
                        break;
                    case 2:
                        zoneHeight = resources.getDimensionPixelSize(R.dimen.zone_height_medium);
                        break;
                    case 4:
                        zoneHeight = resources.getDimensionPixelSize(R.dimen.zone_height_large);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
            }

            zoneAdapter = new SubzoneAdapter<BaseActivity>(SubzonesActivity.this, zoneHeight);

            if (zonesHistory) {
                final String history = preferences.getString("zoneshist", "");
                if (history.length() > 0) {
                    // With no stored city id, every entry is listed and the city is not checked.
                    // Otherwise, the id before '#' in the last entry must equal cityId, and that
                    // entry is left out of the list.
                    final boolean allowEmptyCityId = TextUtils.isEmpty(cityId);

                    try {
                        // Entries are "id#name" separated by '|'; the last entry carries the city id
                        final String[] zones = history.split("\\|");
                        // Example: with history "12#North|15#Port|7#Town" and cityId "7", the last
                        // id matches and rows 12 North and 15 Port are listed. With cityId "9",
                        // nothing is listed.
                        if (zones.length > 0 && (allowEmptyCityId || cityId
                                .equals(zones[zones.length - 1].split("#")[0]))) {
                            final ArrayList<ChatItem> data = new ArrayList<>();

                            // The upper bound stops one short when a city id is set, which skips
                            // the city entry. Empty pieces between separators are skipped.
                            for (int i = 0; i < zones.length - (allowEmptyCityId ? 0 : 1); i++) {
                                if (!TextUtils.isEmpty(zones[i])) {
                                    // An entry without '#' makes z[1] throw. The catch then skips
                                    // setItems, so no history rows appear.
                                    final String z[] = zones[i].split("#");
                                    final ChatItem zone = new ChatItem();
                                    zone.id = z[0];
                                    zone.name = z[1];
                                    data.add(zone);
                                }
                            }

                            zoneAdapter.setItems(data.toArray(new ChatItem[data.size()]), true);
                        }
                    } catch (Throwable e) {
                    }

                    // The clear action is added whenever stored history is non-empty, even if the
                    // city check hid every entry.
                    addClearHistoryAction();
                }
            } else {
                // The progress shows until the subzone request returns.
                setProgressVisible(true);
                // Loads the subzones of zone.id. On failure, handleError runs and the list stays
                // empty.
                new DriverHelper<ChatItem[]>(SubzonesActivity.this, ChatItem[].class) {
                    {
                        attachHelper(this);
                    }

                    @Override
                    protected void onResult(ChatItem[] result, RequestState state) {
                        if (!destroyed) {
                            detachHelper(this);
                            setProgressVisible(false);
                            if (!state.isLoaded || result == null) {
                                handleError(state);
                                return;
                            } else {
                                if (zoneAdapter != null) {
                                    zoneAdapter.setItems(result, true);
                                    zoneAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }.loadSubzones(zone.id);
            }

            ListView listView = (ListView) findViewById(R.id.listview);
            // The adapter is attached right away. History rows are already in it, and server rows
            // arrive later through notifyDataSetChanged.
            listView.setAdapter(zoneAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final ChatItem subzone = (ChatItem) parent.getItemAtPosition(position);

                    // The picked subzone is added to history under the current city before the
                    // screen returns it.
                    ChangeZoneActivity.saveZoneHistory(preferences, cityId, cityName, subzone);

                    Intent intent = new Intent();
                    intent.putExtra("subzone", subzone);
                    // The caller gets result code 100, with the picked ChatItem under "subzone".
                    setResult(100, intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // After onDestroy, zone is null, and then nothing is written.
        if (zone != null) {
            outState.putParcelable("zone", zone);
        }
    }
}
