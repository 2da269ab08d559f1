/*
 * Shows one main-screen tab as a list of zones whose data lives in a shared TrackingStore
 * selection, so other screens that read it see the same items. The constructor wires the adapter
 * and publishes it to TrackingStore through a weak reference. showView starts a periodic task
 * whose ticks hop to the UI thread and call load. load runs one zone request at a time, copies a
 * good result into the selection and reloads the adapter. hideView and markDetached cancel the
 * task, and the detached flag makes late callbacks do nothing.
 */
package com.priravik.driver.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.TariffSet;
import com.priravik.driver.model.Zone;
import com.priravik.driver.ui.activities.OrderListActivity;
import com.priravik.driver.ui.activities.SubzonesActivity;
import com.priravik.driver.ui.adapters.ZonesAdapter;
import com.priravik.driver.ui.views.DriverView;
import com.priravik.driver.util.ThrottledTask;
import com.priravik.driver.util.TimerUtils;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

import ru.priravik.tools.UiThread;

/**
 * Tabs 1 and 2 of the main screen: the city's zones with their driver and order counts
 * (type null), or the zones with their orders (type "orders"). The zones come from LoadZones and
 * are kept in TrackingStore.zoneSelection / orderSelection, which the manage-zones screen sorts
 * and filters. Tapping a zone opens its orders, or, while free (IN_HOME, EMPTY, PAUSED) on the
 * zones tab, its subzones to change zone; a long tap opens the zone management.
 */
public class ZonesView<T extends Activity & DriverView> extends AbstractScreenView<T, ViewGroup> {
    /**
     * Null for the zones tab and "orders" for the orders tab; it is also the progress and
     * action-bar tag, with null written as "zones".
     */
    private final String type;
    private final boolean orders;
    /**
     * Shared with TrackingStore; each successful load replaces its items in place rather than
     * keeping a private copy.
     */
    private final TariffSet selection;
    private ListView listView;
    private ZonesAdapter<T> adapter;
    /**
     * True from the start of load until its result arrives, so timer ticks and reloads in between
     * do not send a second request.
     */
    private boolean loading;
    /**
     * The current periodic task; showView replaces it, hideView and markDetached clear it, and
     * each tick compares itself with it.
     */
    private TimerTask refreshTask;

    public ZonesView(T activity, ViewGroup container, String type) {
        super(activity, container);
        this.type = type;
        this.orders = "orders".equals(type);
        this.selection = orders ? TrackingStore.orderSelection : TrackingStore.zoneSelection;
        // Without a root view, listView and adapter stay null, which is why the methods below test
        // adapter before use.
        if (rootView == null) return;

        noConnectionView = rootView.findViewById(R.id.noconnection);
        serverFaultView = rootView.findViewById(R.id.serverfault);
        listView = (ListView) rootView.findViewById(R.id.listview);

        adapter = new ZonesAdapter<T>(activity, type, selection, 1, false, -1);
        // the orders tab shows the order counts only
        adapter.setHideDrivers(orders);
        adapter.setShowZeroCounters(true);
        listView.setAdapter(adapter);
        // A weak reference, so the store by itself does not keep the adapter alive after this view
        // drops it.
        WeakReference<BaseAdapter> ref = new WeakReference<BaseAdapter>(adapter);
        if (orders) {
            TrackingStore.ordersAdapter = ref;
        } else {
            TrackingStore.zonesAdapter = ref;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openZone(adapter.getZone(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ZonesView.this.activity.openManageZones(ZonesView.this.type);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.zones;
    }

    private void openZone(Zone zone) {
        // A position with no zone gives null here, and the tap is ignored.
        if (zone == null) return;
        String state = TrackingStore.stateText;
        // With a null or any other state text, free is false and the order list opens, even on the
        // zones tab.
        boolean free = "IN_HOME".equals(state) || "EMPTY".equals(state) || "PAUSED".equals(state);
        Intent intent;
        if (!orders && free) {
            // the subzone picked there comes back to MainActivity as request 202, result 100
            intent = new Intent(activity, SubzonesActivity.class);
            intent.putExtra("zone", zone);
            activity.startActivityForResult(intent, 202);
        } else {
            // an order taken there comes back as request 212, result 110
            intent = new Intent(activity, OrderListActivity.class);
            intent.putExtra("zone", zone);
            intent.putExtra("orders", orders);
            activity.startActivityForResult(intent, 212);
        }
    }

    /**
     * The adapter first redraws from the current selection, then load asks the server for fresh
     * data; after detach nothing happens.
     */
    public void reloadZones() {
        if (detached) return;
        if (adapter != null) {
            adapter.reload();
        }
        load();
    }

    public void reloadOrders() {
        reloadZones();
    }

    @Override
    public void updateViews() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        showTitle();
    }

    private void load() {
        // Skips while a request is pending, after detach, or when the layout never inflated.
        if (loading || detached || rootView == null) return;
        loading = true;
        showProgress(true, type == null ? "zones" : type);
        new DriverHelper<TariffSet>(this, TariffSet.class) {
            {
                runHelper(this);
            }

            @Override
            protected void onResult(TariffSet result, RequestState state) {
                // A result that arrives after detach is dropped, and the adapter is left
                // untouched.
                if (detached) return;
                cancelHelper(this);
                loading = false;
                showProgress(false, type == null ? "zones" : type);
                updateConnectionState(!state.isLoaded, state.isCancelled);
                // Only a loaded result with items replaces the selection; a failed or empty answer
                // keeps the previous list on screen.
                if (state.isLoaded && result != null && result.items != null) {
                    selection.items = result.items;
                    selection.hasMyTariff = result.hasMyTariff;
                    if (adapter != null) {
                        adapter.reload();
                    }
                }
            }
        }.loadZones();
    }

    private void showTitle() {
        // A hidden tab leaves the action bar to whichever tab is showing.
        if (rootView == null || rootView.getVisibility() != View.VISIBLE) return;
        PriravikActionBar actionBar = activity.getActionBarView();
        if (actionBar != null) {
            String tag = type == null ? "zones" : type;
            actionBar.setShowStatus(true);
            String[] names = getResources().getStringArray(R.array.tabs_name);
            // The orders tab takes name index 2, the zones tab index 1.
            actionBar.setTitleWithStatus(names[orders ? 2 : 1]);
            // The actions are rebuilt only when the bar last belonged to another tag, so repeated
            // refreshes on the same tab keep its progress and menu as they are.
            if (!tag.equals(actionBar.getTag())) {
                actionBar.setTag(tag);
                actionBar.setProgressVisibility(loading);
                actionBar.removeAllActions();
                actionBar.clearHomeAction();
                activity.showMenuAction(AppSettings.menuEverywhere);
            }
        }
    }

    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
            TimerUtils.purge();
        }
    }

    @Override
    public void showView() {
        super.showView();
        showTitle();
        if (adapter != null) {
            adapter.reload();
        }
        // The old task is cancelled first, so calling showView twice does not leave two timers
        // running.
        cancelRefresh();
        // The period is the read timeout with a floor of one second: 500 ms gives 1000 ms, and
        // 15000 ms stays 15000 ms.
        final long interval = Math.max(1000L, TrackingStore.getReadTimeout());
        refreshTask = new ThrottledTask(interval) {
            @Override
            public void onTick() {
                final TimerTask task = this;
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted just before its task was cancelled or replaced finds
                        // refreshTask changed and does not load.
                        if (refreshTask == task) {
                            load();
                        }
                    }
                });
            }
        };
        TimerUtils.schedule(refreshTask, 1, interval);
    }

    @Override
    public void hideView() {
        super.hideView();
        cancelRefresh();
    }

    @Override
    public void markDetached() {
        super.markDetached();
        cancelRefresh();
        if (listView != null) {
            // Unhooking the adapter and dropping both fields lets them be released; later calls
            // then see a null adapter and skip their work.
            listView.setAdapter(null);
        }
        listView = null;
        adapter = null;
    }
}
