/*
 * Shows the orders of one zone as a grid of cards and keeps them current with a repeating timer
 * task. onResume schedules that task and onPause cancels it. A tick either reuses a fresh cached
 * list from TrackingStore.optionCache or starts a server load through a DriverHelper, whose result
 * replaces the cache entry and updates the adapter. Tapping a card opens OrderActivity for a
 * result, and an order id coming back with result code 110 is passed up to this screen's caller
 * before it finishes.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.Option;
import com.priravik.driver.model.Zone;
import com.priravik.driver.ui.adapters.OrderCardAdapter;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.CollectionUtils;
import com.priravik.driver.util.ThrottledTask;
import com.priravik.driver.util.TimerUtils;
import com.priravik.driver5.R;

import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class OrderListActivity extends BaseActivity {

    private Zone zone;
    /**
     * True when the zone code is found in TrackingStore.routeNames; only then may the first tick
     * reuse cached orders.
     */
    private boolean zoneListed;
    private RecyclerView orderList;
    private OrderCardAdapter adapter;
    private View noConnectionView;
    private View serverFaultView;
    /**
     * Set while a server load is in flight so that overlapping refreshes start no second request;
     * cleared in the load's result callback.
     */
    private boolean loading;

    /**
     * The one live refresh task; a tick from any other task cancels itself, so replacing this
     * field retires the old task.
     */
    private TimerTask refreshTask;
    /**
     * True only until the first tick after scheduling, which alone may serve orders from the
     * cache; later ticks always load from the server.
     */
    private boolean autoRefresh = true;

    /**
     * Keeps quick repeated taps from opening two orders; set on click and cleared in onResume when
     * this screen returns.
     */
    public AtomicBoolean opening = new AtomicBoolean(false);
    /**
     * Holds the earliest elapsed-realtime moment at which the next order sound may play, not the
     * time of the last sound.
     */
    private AtomicLong lastOpenTime = new AtomicLong();

    /**
     * Cancels the current task and purges the shared timer queue so the cancelled task does not
     * stay queued; does nothing when no task is set.
     */
    private void cancelRefresh() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
            TimerUtils.purge();
        }
    }

    private void loadOrders() {
        final DriverHelper<Option[]> loader = new DriverHelper<Option[]>(this, Option[].class) {
            @Override
            protected void onResult(Option[] result, RequestState state) {
                // A result arriving after the activity is destroyed is dropped entirely, leaving
                // the cache and the loading flag as they were.
                if (!destroyed) {
                    detachHelper(this);
                    if (adapter != null && state.isLoaded) {
                        List<Option> prevOptions = null;
                        // The previous list for this zone, if cached, lets the adapter compare old
                        // and new orders instead of replacing every card.
                        if (!TrackingStore.optionCache.isEmpty())
                            if (TrackingStore.optionCache.get(zone.getKey()) != null)
                              prevOptions = TrackingStore.optionCache.get(zone.getKey()).second;
                        // The entry is stamped with elapsedRealtime so isCacheFresh can later
                        // judge its age against the read timeout.
                        Pair<Long, List<Option>> newOptions = Pair.create(SystemClock.elapsedRealtime(), Arrays.asList(result));
                        TrackingStore.optionCache.remove(zone.getKey());
                        TrackingStore.optionCache.put(zone.getKey(), newOptions);
                        if (prevOptions != null) {
                            adapter.updateOrders(prevOptions, newOptions.second);
                        } else adapter.setOrders(newOptions.second);
                    }
                    // The progress shows while a load is running and is hidden once it ends,
                    // whatever the outcome.
                    setProgressVisible(false);
                    loading = false;
                    // Passes whether the load failed and whether it was cancelled, along with the
                    // two error texts, to the base class, which shows or hides the no-connection
                    // and server-fault views.
                    setViewsVisible(
                            OrderListActivity.this,
                            noConnectionView,
                            serverFaultView,
                            !state.isLoaded,
                            state.isCancelled,
                            R.string.ConnectionErrorText,
                            R.string.ServerFaultIndicatorText
                    );
                }
            }
        };
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a call that finds no load running sends a request; a call made during a
                // running load just shows the progress and drops its helper unused.
                boolean firstLoad = !loading;
                loading = true;
                setProgressVisible(true);
                if (firstLoad && (zone != null)) {
                    attachHelper(loader);
                    loader.requestOrders(zone.getKey());
                }
            }
        });
    }

    private void scheduleRefresh(long delay) {
        // The read timeout serves both as the repeat period of the task and as the age limit used
        // by isCacheFresh.
        final long timeout = TrackingStore.getReadTimeout();
        autoRefresh = true;
        refreshTask = createRefreshTask(timeout);
        TimerUtils.schedule(refreshTask, delay, timeout);
    }

    /**
     * Fresh means the data exists and was stamped no later than now and less than one read timeout
     * ago. With a 30000 ms timeout, an entry stamped at 10000 is fresh for now from 10000 up to
     * 39999. A zero stamp always counts as stale.
     */
    private boolean isCacheFresh(long timestamp, List<Option> data) {
        long now = SystemClock.elapsedRealtime();
        return data != null && timestamp != 0 && now >= timestamp && now < (timestamp + TrackingStore.getReadTimeout());
    }

    private TimerTask createRefreshTask(long delay) {
        return new ThrottledTask(delay) {
            @Override
            public void onTick() {
                // A tick from a task that is no longer the current refreshTask, such as one
                // replaced in onResume, stops itself instead of loading.
                if (refreshTask != this) {
                    cancel();
                    TimerUtils.purge();
                } else {
                    List<Option> data = null;
                    if (autoRefresh && zoneListed) {
                        Pair<Long, List<Option>> cache = TrackingStore.optionCache.get(zone.code);
                        // A cached list is used only when its timestamp is set and isCacheFresh
                        // accepts it; otherwise data stays null and a server load follows.
                        if ((cache != null) && (cache.first != null) && isCacheFresh(cache.first, cache.second))
                            data = cache.second;
                    }
                    if (data == null) {
                        loadOrders();
                    } else {
                        final List<Option> list = data;
                        // Cached orders reach the adapter through runOnUiThread, as in loadOrders,
                        // and are skipped if the adapter is gone.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.setOrders(list);
                                }
                            }
                        });
                    }
                    // Clearing the flag after the first tick means every later tick goes to the
                    // server.
                    if (autoRefresh)
                        autoRefresh = false;
                }
            }
        };
    }

    private int columnCount() {
        final Resources res = getResources();
        final boolean gridFlag = res.getBoolean(R.bool.zones_orders_grid);
        final int gridColumns = res.getInteger(R.integer.lists_grid_view_columns);
        // Two columns need both the user setting and the layout's grid flag; if either is false
        // the list has one column.
        return (AppSettings.cardsTwoColumns && gridFlag) ? gridColumns : 1;
    }

    @Override
    public boolean openOrderChat(String orderId) {
        // Result code 110 with the order id tells the caller to open that order's chat; this
        // screen then closes at once.
        setResult(110, (new Intent()).putExtra("order", orderId));
        finish();
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 213 is the request code used when opening an order; a 110 result carrying an order
            // id is forwarded unchanged to this screen's caller.
            case 213:
                if ((resultCode == 110) && (data != null) && data.hasExtra("order")) {
                    setResult(resultCode, (new Intent()).putExtra("order", data.getStringExtra("order")));
                    finish();
                }
                // falls through
            case 1:
                // Both 213, after the fall-through, and 1 are handed to the base class; any other
                // request code is not.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean goToOrders = false;
        // After recreation the zone comes from saved state, but the orders flag is always read
        // from the launching intent.
        if (savedInstanceState == null) {
            zone = getIntent().getParcelableExtra("zone");
            goToOrders = getIntent().getBooleanExtra("orders", false);
        } else {
            zone = savedInstanceState.getParcelable("zone");
            goToOrders = getIntent().getBooleanExtra("orders", false);
        }
        // Without a zone code there is nothing to load, so the screen closes with a toast before
        // any view is set up.
        if ((zone == null) || TextUtils.isEmpty(zone.code)) {
            ToastUtils.showToast(this, R.string.InvalidZoneTryAgain, false);
            finish();
        } else {
            if (goToOrders)
                DriverApplication.analyticsTracker.trackTab(zone.name);
            if (TextUtils.isEmpty(zone.name))
                zone.name = getString(R.string.na);
            zoneListed = (CollectionUtils.indexOfItem(TrackingStore.routeNames, zone.code) >= 0);
            if (setLayoutResource(R.layout.orders_list_activity)) {
                noConnectionView = findViewById(R.id.noconnection);
                serverFaultView = findViewById(R.id.serverfault);
                orderList = (RecyclerView) findViewById(R.id.order_list);
                orderList.setLayoutManager(new GridLayoutManager(this, columnCount()) {
                    // Exceptions thrown while laying out children are only logged
                    @Override
                    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                        try {
                            super.onLayoutChildren(recycler, state);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                adapter = new OrderCardAdapter(new OrderOpenListener(), new OrderEventListener());
                orderList.setItemViewCacheSize(6);
                orderList.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contentReady)
            cancelRefresh();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (contentReady) {
            if (actionBar != null)
                actionBar.setShowStatus(true);
            if ((zone == null) || TextUtils.isEmpty(zone.name))
                setTitleResource(R.string.Orders);
            else
                setTitleText(zone.name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the open guard so a card can be tapped again after returning from OrderActivity.
        opening.set(false);
        if (contentReady) {
            if (orderList != null) {
                adapter.notifyDataSetChanged();
            }
            // The old task is cancelled before a new one is scheduled, so only one refresh task is
            // current; its first tick comes after 100 ms.
            cancelRefresh();
            scheduleRefresh(100);
            // Shows the progress again for a load that may still be running.
            setProgressVisible(loading);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putParcelable("zone", zone);
        super.onSaveInstanceState(out);
    }

    private class OrderEventListener implements OrderCardAdapter.OrderChangeListener {

        @Override
        public void onOrderRemoved(Option value) {
            long now = SystemClock.elapsedRealtime();
            // Plays the new-order sound at most once per 2000 ms: a removal at 5000 sets the next
            // allowed time to 7000, so one at 6000 stays silent and one at 7001 plays.
            if ((driverService != null) && (lastOpenTime.get() < now)) {
                lastOpenTime.set(now + 2000);
                driverService.playSound(SoundEvent.EVENT_ORDER_NEW, false);
            }
        }

        @Override
        public void onOrderInserted(Option value) {
            // Removes the order's id from TrackingStore.timestamps, the collection onOrderClick
            // adds to.
            TrackingStore.timestamps.remove(value.id);
        }
    }

    private class OrderOpenListener implements OrderCardAdapter.OrderClickListener {

        @Override
        public void onOrderClick(Option value) {
            if (!opening.get()) {
                // Records the opened order's id in TrackingStore.timestamps; a later insertion of
                // the same order removes it again.
                TrackingStore.timestamps.add(value.id);
                opening.set(true);
                Intent intent = new Intent(OrderListActivity.this, OrderActivity.class);
                intent.putExtra("order", value.id);
                startActivityForResult(intent, 213);
            }
        }
    }
}
