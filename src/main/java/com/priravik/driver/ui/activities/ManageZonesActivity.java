/*
 * Lets the driver reorder the selected zones, or the selected order lists when the intent's "type"
 * extra is "orders", and save that order. The boolean resource zones_orders_grid picks which of
 * two views is visible: a one-column list or a multi-column grid. Each view has its own
 * ZoneAdapter and data list, but both adapters share filterSet. On start, a posted runnable fills
 * originalZones from the TrackingStore selection or the saved state, copies it into both lists and
 * sorts each with OrderSorter, and the adapters are attached 100 ms later. The save button writes
 * each changed order to SharedPreferences and the TrackingStore cache; for zones outside IN_HOME
 * it also sends the checked filter to the server.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.ConfirmDialogBuilder;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ResultMessage;
import com.priravik.driver.model.Zone;
import com.priravik.driver.ui.adapters.ZoneAdapter;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.OrderSorter;
import com.priravik.driver.drag.AutoScrollDragListener;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;
import ru.priravik.tools.UiThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @see com.priravik.driver.ui.adapters.ZoneAdapter
 */
public class ManageZonesActivity extends BaseActivity {

    /**
     * Returns filterSet as an array only when the filter check box exists and is checked, and null
     * otherwise. It is also null for the orders type, where filterBox is never assigned. The array
     * order follows HashSet iteration, not insertion order.
     */
    private String[] checkedFilter()
    {
        final boolean isChecked;
        final CheckBox filter = this.filterBox;
        if (filter != null && filter.isChecked()) {
            isChecked = true;
        } else {
            isChecked = false;
        }
        final String[] result = isChecked
                ? filterSet.toArray(new String[filterSet.size()])
                : null;
        return result;
    }

    /**
     * True for any tracking state other than "IN_HOME", including a null stateText, since equals
     * is called on the literal.
     */
    private static boolean isNotInHome()
    {
        return !"IN_HOME".equals(TrackingStore.stateText);
    }

    /**
     * Re-enables the button one second later unless another call or onDestroy has bumped
     * clickToken in the meantime. Example: a save click takes token 3 and a second click within
     * the second takes 4, so the first runnable sees 3 != 4 and does nothing; only the second one
     * re-enables the button.
     */
    private void enableAfterDelay(final View button)
    {
        int token = ++clickToken;
        UiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token == clickToken) button.setEnabled(true);
            }
        }, 1000L);
    }

    /**
     * The button is disabled at the start of every click and re-enabled through enableAfterDelay.
     * That is scheduled at once when no request is sent, or after the server's reply.
     */
    private class SaveClickListener implements View.OnClickListener {
        private final View button;

        private SaveClickListener(View button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            final ManageZonesActivity screen = ManageZonesActivity.this;
            final String city = cityId;
            final boolean noCity = TextUtils.isEmpty(city);
            final boolean changed;
            final View btn = button;
            btn.setEnabled(false);
            final boolean forOrders = "orders".equals(type);
            // A server request is sent only for the zones type while the state is not IN_HOME.
            // Otherwise changed stays false, which later lets the "unchanged" toast appear if
            // nothing was saved either.
            if (forOrders || !isNotInHome()) {
                changed = false;
                screen.enableAfterDelay(btn);
            } else {
                changed = true;
                screen.setProgressVisible(true);
                // The helper is attached while it runs and detaches itself in onResult. If the
                // activity is already destroyed it returns before touching any view.
                final DriverHelper<ResultMessage> r = new DriverHelper<ResultMessage>(screen, ResultMessage.class) {
                    @Override
                    protected void onResult(ResultMessage result, RequestState state) {
                        if (screen.destroyed) return;
                        screen.detachHelper(this);
                        screen.setProgressVisible(false);
                        screen.enableAfterDelay(btn);
                        // On a loaded reply the server's message is shown, or ServerFaultText when
                        // that message is empty; any other state goes to handleError.
                        if (state.isLoaded && result != null) {
                            ToastUtils.showToast(screen, TextUtils.isEmpty(result.message) ? screen.getString(R.string.ServerFaultText) : result.message,
                                    false);
                        } else handleError(state);
                        final AppController d = screen.driverService;
                        if (d != null) d.isActive();
                    }
                }; screen.attachHelper(r);
                // Sends the filter set when the box is checked, and null when it is unchecked or
                // absent.
                r.execute(checkedFilter());
            }
            final SharedPreferences prefs = getPreferences();
            boolean saved = false;
            // The type selects both the preference key and the TrackingStore cache. Cache index 1
            // holds the one-column list order and index listColumns holds the grid order.
            final String order_param = forOrders ? "orders_order" : "zones_order";
            SparseArray<String[]> cache=forOrders?TrackingStore.orderOrderCache:TrackingStore.zoneOrderCache;
            final List<Zone> data = screen.zonesData;
            final List<Zone> orig = screen.originalZones;
            // The list order is stored only when it is non-empty and differs from the selection as
            // loaded. A list back in its original order instead clears any stored order.
            if (!data.isEmpty() && !data.equals(orig)) {
                // Builds "city\nzone\nzone": city "12" with zones A and B gives "12\nA\nB" and the
                // cached array {"12","A","B"}. Without a city id, the first line is the first zone
                // name. Null zones and empty names are skipped.
                final StringBuilder sb = new StringBuilder();
                final List<String> list = new ArrayList<>(data.size()+1);
                if (!noCity) {
                    sb.append(city);
                    list.add(city);
                }
                for (Zone zone : data) {
                    if (zone != null && !TextUtils.isEmpty(zone.name)) {
                        if (sb.length() > 0) sb.append('\n');
                        sb.append(zone.name);
                        list.add(zone.name);
                    }
                }
                // Preferences are written only when the text differs, so saving the same order
                // twice does not count as saved. The cache entry is refreshed either way.
                if (!sb.toString().equals(prefs.getString(order_param, ""))) {
                    saved = true;
                    prefs.edit().putString(order_param, sb.toString()).commit();
                }
                // The cache is created on first use and published back to the TrackingStore field
                // for this type.
                if(cache==null)
                {
                    cache=new SparseArray<>(1);
                    if(forOrders)
                        TrackingStore.orderOrderCache=cache;
                    else
                        TrackingStore.zoneOrderCache=cache;
                }
                cache.put(1, list.toArray(new String[list.size()]));
            } else if (prefs.contains(order_param)) {
                if(cache!=null)
                {
                    cache.remove(1);
                }
                prefs.edit().remove(order_param).commit();
                saved = true;
            }
            final int listColumns=screen.listColumns;
            // The grid key appends the column count, so "zones_order" with 3 columns becomes
            // "zones_order3" and each column count keeps its own order.
            final String order_paramGrid = order_param  + listColumns;
            final List<Zone> data2 = screen.zonesDataGrid;
            // Same steps as for the list, applied to zonesDataGrid under the grid key and cache
            // index listColumns.
            if (!data2.isEmpty() && !data2.equals(orig)) {
                final StringBuilder sb = new StringBuilder();
                final List<String> list = new ArrayList<>(data.size()+1);
                if (!noCity) {
                    sb.append(city);
                    list.add(city);
                }
                for (Zone zone : data2) {
                    if (zone != null && !TextUtils.isEmpty(zone.name)) {
                        if (sb.length() > 0) sb.append('\n');
                        sb.append(zone.name);
                        list.add(zone.name);
                    }
                }
                if (!sb.toString().equals(prefs.getString(order_paramGrid, ""))) {
                    saved = true;
                    prefs.edit().putString(order_paramGrid, sb.toString()).commit();
                }
                if(cache==null)
                {
                    cache=new SparseArray<>(1);
                    if(forOrders)
                        TrackingStore.orderOrderCache=cache;
                    else
                        TrackingStore.zoneOrderCache=cache;
                }
                cache.put(listColumns, list.toArray(new String[list.size()]));
            } else {
                // A stored grid order is removed only if one exists; otherwise nothing changes and
                // saved is not set.
                if(prefs.contains(order_paramGrid)) {
                    saved = true;
                    if(cache!=null)
                    {
                        cache.remove(listColumns);
                    }
                    prefs.edit().remove(order_paramGrid).commit();
                }
            }
            // When something was saved, OrderIsSaved is shown and RESULT_OK is returned to the
            // caller. When nothing was saved and no request was sent, OrderIsUnchanged is shown.
            // When a request was sent, its reply gives the only toast.
            if (saved) {
                ToastUtils.showToast(screen, R.string.OrderIsSaved, false);
                screen.setResult(RESULT_OK);
            } else if (!changed) {
                ToastUtils.showToast(screen, R.string.OrderIsUnchanged, false);
            }
        }
    }

    /**
     * Registers itself via attachHelper when constructed. On success it replaces filterSet with the
     * non-empty strings from the reply.
     */
    private class FilterRequestHelper extends DriverHelper<String[]>
    {
        public FilterRequestHelper() {
            super(ManageZonesActivity.this, String[].class);
            attachHelper(this);
        }

        @Override
        protected void onResult(String[] data, RequestState state) {
            // Returns without detaching or hiding progress when the activity is already destroyed.
            if (destroyed) return;
            detachHelper(this);
            if (state.isLoaded && data != null) {
                final Set<String> set = filterSet;
                final String[] news = data;
                set.clear();
                for (int i = 0; i < news.length; i++) {
                    if (!TextUtils.isEmpty(news[i])) set.add(news[i]);
                }
                final CheckBox filter = filterBox;
                // A non-empty filter from the server checks the box, and the box's listener then
                // shows the filter controls in both adapters. An empty reply leaves the box as it
                // is.
                if (filter != null && set.size() > 0 && !filter.isChecked()) {
                    filter.setChecked(true);
                }
            } else handleError(state);
            // Runs after success and failure alike. refresh() set filterInitialized before
            // starting this request, so this call only updates the adapters and does not start
            // another request; the progress shown there is then hidden.
            refresh();
            setProgressVisible(false);
        }
    }

    /**
     * Adds the lock toggle at action index 0. Its icon reads lockZones when drawn, so each tap
     * removes the action and adds a fresh one to redraw it; while locked it shows the unlock icon.
     * Locking hides the adapters' controls in both views.
     */
    private void setupLockAction(final PriravikActionBar b) {
        b.addAction(new ActionBar.Action() {

            @Override
            public int getDrawable() {
                return lockZones ? R.drawable.ic_action_unlock : R.drawable.ic_action_lock;
            }

            @Override
            public void performAction(View v) {
                final ManageZonesActivity a = ManageZonesActivity.this;
                final boolean locked = a.lockZones = !a.lockZones;
                b.removeActionAt(0);
                a.setupLockAction(b);

                final ZoneAdapter<ManageZonesActivity> adapter = a.listAdapter;
                if (adapter != null) adapter.setControlsHidden(locked);
                final ZoneAdapter<ManageZonesActivity> adapter2 = a.gridAdapter;
                if (adapter2 != null) adapter2.setControlsHidden(locked);
            }
        }, 0);
    }

    /**
     * filterBox and filterDescription stay null for the orders type, and every use checks for
     * null.
     */
    private CheckBox filterBox;
    private TextView filterDescription;

    private ListView listView;
    private ZoneAdapter<ManageZonesActivity> listAdapter;
    /**
     * Order shown in the one-column list; saved under cache index 1 and the plain preference key.
     */
    private final List<Zone> zonesData = new ArrayList<>(0);

    private GridView gridView;
    private View gridSplitter;
    private ZoneAdapter<ManageZonesActivity> gridAdapter;
    /**
     * Order shown in the grid; saved under cache index listColumns and the key suffixed with that
     * count.
     */
    private final List<Zone> zonesDataGrid = new ArrayList<>(0);

    /**
     * Column count taken from getListColumns once in onCreate. It sets the grid adapter's columns,
     * the grid sort and the grid preference key.
     */
    private int listColumns;

    /**
     * Selection as first loaded, before sorting. Save compares both lists against it to decide
     * between storing and clearing an order.
     */
    private final List<Zone> originalZones = new ArrayList<Zone>(0);

    private Button saveButton;

    /**
     * Set on the first refresh outside IN_HOME, so the filter is requested from the server only
     * once per activity instance.
     */
    private boolean filterInitialized;
    /**
     * Shared by reference with both adapters, sent to the server on save, and kept across
     * recreation through the saved state.
     */
    private final Set<String> filterSet = new HashSet<String>(0);

    /**
     * Read from the "cityid" preference on a fresh start or from the saved state, and written
     * first in each stored order.
     */
    private String cityId;
    private String type;

    /**
     * Starts true only for a fresh zones screen outside IN_HOME; otherwise it comes from the saved
     * state. Only the lock action toggles it.
     */
    private boolean lockZones;
    /* Всегда увеличиваем при нажатии на кнопку "Сохранить",
     * а затем сбрасываем на незаблокированное состояние через 1 сек.
     */
    private int clickToken = 1;

    /**
     * A failed drag turns on the placeholder in both adapters; onRefresh turns it off again.
     */
    @Override
    public void showDragError() {
        if(listAdapter!=null)
            listAdapter.setPlaceholder(true);
        if(gridAdapter!=null)
            gridAdapter.setPlaceholder(true);
    }

    @Override
    public void onRefresh()
    {
        if(listAdapter!=null)
            listAdapter.setPlaceholder(false);
        if(gridAdapter!=null)
            gridAdapter.setPlaceholder(false);
    }

    /**
     * Repeats onCreate's layout choice for the new configuration; a missing or unreadable
     * zones_orders_grid resource means list mode. Both adapters are notified so they redraw.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        boolean two;
        try
        {
            two=getResources().getBoolean(R.bool.zones_orders_grid);
        }
        catch(Throwable e)
        {
            two=false;
        }
        if(listView!=null)
        listView.setVisibility(two ? View.GONE : View.VISIBLE);
        if(gridView!=null)
        gridView.setVisibility(two ? View.VISIBLE : View.GONE);
        if(gridSplitter!=null)
            gridSplitter.setVisibility(two ? View.VISIBLE : View.GONE);
        if(listAdapter!=null)
            listAdapter.notifyDataSetChanged();
        if(gridAdapter!=null)
            gridAdapter.notifyDataSetChanged();
        if (filterDescription != null) filterDescription.setGravity((two ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int fcolumns;
        // The column count is read once; fcolumns is the final copy the posted runnable sorts
        // with.
        final int columns=fcolumns=getListColumns();
        listColumns = columns;
        final boolean notInHome = isNotInHome();
        final boolean lockZones, initial;
        // A fresh start takes type from the intent. Only the zones screen (no type) opened outside
        // IN_HOME starts locked; opened in IN_HOME it starts unlocked.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            final String type = intent != null ? intent.getStringExtra("type") : null;
            initial = type == null;
            this.type = type;
            this.lockZones = lockZones = initial && notInHome;
        } else {
            final String type = savedInstanceState.getString("type");
            this.type = type;
            this.lockZones = lockZones = savedInstanceState.getBoolean("lock_zones");
            initial = type == null;
        }
        setLayoutResource(R.layout.manage_zones);
        // Stops when the layout could not be set; onPostCreate checks the same flag.
        if(!contentReady)
        {
            return;
        }
        {
            if(listView!=null) listView.setAdapter(new ArrayAdapter(this,0));
            if(gridView!=null) gridView.setAdapter(new ArrayAdapter(this,0));
        }
        final ManageZonesActivity screen = this;
        final ListView listView = (ListView) findViewById(R.id.listview);
        final GridView gvList = (GridView) findViewById(R.id.gridview);
        this.listView = listView;
        this.gridView = gvList;
        // Both adapters share filterSet. The list adapter always uses one column and the grid uses
        // listColumns.
        final ZoneAdapter<ManageZonesActivity> listAdapter = new ZoneAdapter<ManageZonesActivity>(screen, zonesData, filterSet, 1, false);
        final ZoneAdapter<ManageZonesActivity> gridAdapter = new ZoneAdapter<ManageZonesActivity>(screen, zonesDataGrid, filterSet, columns, com.priravik.driver.app.AppSettings.zonesTwoColumnsOrder!=0);
        this.listAdapter = listAdapter;
        this.gridAdapter = gridAdapter;
        // View drag-and-drop listeners exist only from API 11, so older devices get no drag
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            listView.setOnDragListener(new AutoScrollDragListener(listAdapter, ZoneAdapter.MIME_TYPE, true, false));
            gvList.setOnDragListener(new AutoScrollDragListener(gridAdapter, ZoneAdapter.MIME_TYPE, true, false));
        }
        // Only the zones screen, the one that has the lock action, applies the lock state to the
        // adapters here.
        if (initial) {
            listAdapter.setControlsHidden(lockZones);
            gridAdapter.setControlsHidden(lockZones);
        }
        View sp=findViewById(R.id.grid_splitter);
        this.gridSplitter =sp;
        // Posted so it runs after onCreate returns. It clears all four collections first and
        // rebuilds them from the selection or from the saved state.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                final List<Zone> data = zonesData;
                final List<Zone> datag = zonesDataGrid;
                final List<Zone> orig = originalZones;
                final Set<String> set = filterSet;
                cityId = null;
                data.clear();
                datag.clear();
                orig.clear();
                set.clear();
                Bundle b=savedInstanceState;
                if (b == null) {
                    // Selected zones
                    (("orders".equals(type))?TrackingStore.orderSelection:TrackingStore.zoneSelection).fillCollection(orig);
                    // With an empty selection there is nothing to order, so the screen closes
                    // right away.
                    if (orig.isEmpty()) {
                        // Ничего не выбрано
                        ToastUtils.showToast(screen, R.string.ListIsEmpty, false);
                        finish();
                        return;
                    }
                    data.addAll(orig);
                    datag.addAll(orig);
                    // Restore zones order
                    final SharedPreferences sharedPreferences = getPreferences();
                    cityId = sharedPreferences.getString("cityid", null);
                    // Each copy is sorted for its own column count, so the list and the grid may
                    // show different orders.
                    OrderSorter.sortList(type, data, cityId, 1);
                    OrderSorter.sortList(type, datag, cityId, fcolumns);
                } else {
                    // Restore filter
                    final String[] filter = b.getStringArray("filter");
                    if (filter != null && filter.length > 0) Collections.addAll(set, filter);
                    // Restore checked and order
                    restoreList(b, "original", orig);
                    restoreList(b, "data", data);
                    restoreList(b, "dataGrid", datag);
                    // Restore loaded data
                    cityId = b.getString("cityid");
                }
                // Adapters are attached 100 ms later, and only if the activity is not destroyed
                // and onDestroy has not cleared the view fields.
                UiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!destroyed&&screen.listView!=null&&listAdapter!=null)
                            screen.listView.setAdapter(listAdapter);
                        if(!destroyed&&gridView!=null&&gridAdapter!=null)
                            gridView.setAdapter(gridAdapter);
                    }
                }, 100L);
            }
        });
        // Same layout choice as onConfigurationChanged, here applied directly to the freshly found
        // views.
        Resources r=getResources();
        boolean two;
        try
        {
            two=r.getBoolean(R.bool.zones_orders_grid);
        }
        catch(Throwable e)
        {
            two=false;
        }
        if(two)
        {
            listView.setVisibility(View.GONE);
            gvList.setVisibility(View.VISIBLE);
            sp.setVisibility(View.VISIBLE);
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            gvList.setVisibility(View.GONE);
            sp.setVisibility(View.GONE);
        }
        // The orders type hides the filter UI and leaves filterBox and filterDescription null.
        if ("orders".equals(type)) {
            findViewById(R.id.filter).setVisibility(View.GONE);
            findViewById(R.id.filter_desc).setVisibility(View.GONE);
        } else {
            final CheckBox fb = (CheckBox) findViewById(R.id.filter);
            final TextView desc = (TextView) findViewById(R.id.filter_desc);
            filterBox = fb;
            filterDescription = desc;
            // Toggling the box only shows or hides the filter controls in the adapters; filterSet
            // itself is unchanged.
            fb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    if (screen.listAdapter != null) screen.listAdapter.setFilterVisible(checked);
                    if (screen.gridAdapter != null) screen.gridAdapter.setFilterVisible(checked);
                }
            });
            // The box and the description are shown in opposite states: the box outside IN_HOME,
            // the explanatory text in IN_HOME. refresh() applies the same rule.
            fb.setVisibility(notInHome ? View.VISIBLE : View.INVISIBLE);
            // The format string is chosen by state; both versions get the DestinationWhitelist
            // label as their argument.
            desc.setText(r.getString("IN_HOME".equals(TrackingStore.stateText)
                    ? R.string.DestinationWhitelistDescFmt1 : R.string.DestinationWhitelistDescFmt2,
                    r.getString(R.string.DestinationWhitelist)));
            desc.setVisibility(notInHome ? View.INVISIBLE : View.VISIBLE);
            desc.setGravity((two ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL);
            FontUtils.applyRegularFontScale(true, new TextView[] { fb });
            FontUtils.applyScaledTypeface(false, true, new TextView[] { desc });
        }
        final Button b = (Button) findViewById(R.id.save);
        this.saveButton = b;
        b.setOnClickListener(new SaveClickListener(b));
        FontUtils.applyBold(new TextView[] { b });
    }

    @Override
    protected void onDestroy()
    {
        // Clearing the view and adapter references makes posted runnables and the reset action
        // skip them. Bumping clickToken cancels any pending button re-enable.
        super.onDestroy();
        this.listView = null;
        this.gridView = null;
        this.gridSplitter = null;
        this.listAdapter = null;
        this.gridAdapter = null;
        clickToken++;
    }

    /**
     * Appends only Zone entries. A missing key or empty array leaves the list untouched, which
     * matches onSaveInstanceState leaving out empty lists.
     */
    private static void restoreList(Bundle bundle, String key, List<Zone> danger) {
        final Parcelable[] list = bundle.getParcelableArray(key);
        if (list != null && list.length > 0) {
            for (int k = 0; k < list.length; k++) {
                if (list[k] instanceof Zone) danger.add((Zone) list[k]);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(!contentReady) return;
        // The lock action exists only for the zones screen (type null) and sits at index 0, ahead
        // of the reset action.
        setRawTitleResource("orders".equals(type)
                ? R.string.OrdersLists : R.string.ZonesList);
        final PriravikActionBar b=this.actionBar;
        if(b!=null)
        {
            if (type == null) setupLockAction(b);
            b.addAction(new ActionBar.Action() {

                @Override
                public int getDrawable() {
                    return R.drawable.ic_action_reset;
                }

                @Override
                public void performAction(View v) {
                    final ManageZonesActivity a = ManageZonesActivity.this;
                    // Closes any dialog currently shown before the confirmation is built.
                    a.dismissCurrentDialog();
                    final DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface iface, int which) {
                            final ManageZonesActivity a2 = a;
                            boolean two;
                            try
                            {
                                two=a2.getResources().getBoolean(R.bool.zones_orders_grid);
                            }
                            catch(Throwable e)
                            {
                                two=false;
                            }
                            final List<Zone> target=two?zonesDataGrid:zonesData;
                            (("orders".equals(a2.type))?TrackingStore.orderSelection:TrackingStore.zoneSelection).fillCollection(target);
                            if(two)
                            {
                                ZoneAdapter<ManageZonesActivity> old = a2.gridAdapter;
                                if (old != null) {
                                    ZoneAdapter<ManageZonesActivity> a2_listAdapter = new ZoneAdapter<ManageZonesActivity>(old, target);
                                    a2.gridAdapter = a2_listAdapter;
                                    GridView lv = a2.gridView;
                                    if(lv!=null)
                                    {
                                        lv.setAdapter(a2_listAdapter);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) lv.setOnDragListener(new AutoScrollDragListener(a2_listAdapter, ZoneAdapter.MIME_TYPE, true, false));
                                    }
                                }
                            }
                            else if (a2.listAdapter != null) {
                                ZoneAdapter<ManageZonesActivity> a2_listAdapter = new ZoneAdapter<ManageZonesActivity>(a.listAdapter, target);
                                a2.listAdapter = a2_listAdapter;
                                ListView lv = a2.listView;
                                if(lv!=null)
                                {
                                    lv.setAdapter(a2_listAdapter);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) lv.setOnDragListener(new AutoScrollDragListener(a2_listAdapter, ZoneAdapter.MIME_TYPE, true, false));
                                }
                            }
                            // Called after the reset so the next queued dialog, if any, can
                            // appear.
                            a2.showNextDialog();
                        }
                    }; final ConfirmDialogBuilder b = new ConfirmDialogBuilder(a, 0, R.string.RestoreOrderQst, callback, new RetryClickListener());
                    try {
                        final android.support.v7.app.AlertDialog dialog = b.tryToShow();
                        // A null dialog means none was shown, so progress is restored right away.
                        // If the builder throws DialogException, progress is restored as well.
                        if (dialog == null) a.showNextDialog();
                        else {
                            DialogHelper.setupDialog(dialog);
                            // The shown dialog is kept in the dialog field, where
                            // dismissCurrentDialog finds it on the next reset tap.
                            a.dialog = dialog;
                        }
                    } catch (ConfirmDialogBuilder.DialogException ignored) {
                        a.showNextDialog();
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        // Empty collections are left out; restoreList and the filter restore treat a missing key
        // as empty. type, lock state and city id are always written, null included.
        super.onSaveInstanceState(b);
        final Set<String> filter = filterSet;
        if (!filter.isEmpty()) {
            b.putStringArray("filter", filter.toArray(new String[filter.size()]));
        }
        final List<Zone> orig = originalZones;
        if (!orig.isEmpty()) {
            b.putParcelableArray("original", orig.toArray(new Zone[orig.size()]));
        }
        final List<Zone> data = zonesData;
        if (!data.isEmpty()) {
            b.putParcelableArray("data", data.toArray(new Zone[data.size()]));
        }
        final List<Zone> datag = zonesDataGrid;
        if (!datag.isEmpty()) {
            b.putParcelableArray("dataGrid", datag.toArray(new Zone[datag.size()]));
        }
        b.putString("type", type);
        b.putBoolean("lock_zones", lockZones);
        b.putString("cityid", cityId);
    }

    @Override
    public void refresh() {
        super.refresh();
        boolean enabled = false;
        final CheckBox filterBox = this.filterBox;
        final TextView filterDesc = this.filterDescription;
        // Outside IN_HOME the box is usable, and the filter shows in the adapters only while it is
        // checked. For the orders type filterBox is null, so enabled stays false.
        if (isNotInHome()) {
            // Show the check box
            if (filterBox != null) {
                filterBox.setEnabled(true);
                filterBox.setVisibility(View.VISIBLE);
                enabled = filterBox.isChecked();
            }
            if (filterDesc != null) filterDesc.setVisibility(View.INVISIBLE);
            // The first call requests the filter instead of updating the adapters. The helper's
            // own refresh() call then takes this branch.
            if (filterInitialized) {
                // List
                final ZoneAdapter<ManageZonesActivity> listAdapter = this.listAdapter;
                if (listAdapter != null) {
                    listAdapter.setFilterVisible(enabled);
                    listAdapter.setFilterEnabled(true);
                }
                // Grid
                final ZoneAdapter<ManageZonesActivity> gridAdapter = this.gridAdapter;
                if (gridAdapter != null) {
                    gridAdapter.setFilterVisible(enabled);
                    gridAdapter.setFilterEnabled(true);
                }
            } else {
                filterInitialized = true;
                // The progress shows until FilterRequestHelper gets a result.
                setProgressVisible(true);
                new FilterRequestHelper().start();
            }
        } else {
            // Hide the check box
            if (filterBox != null) {
                filterBox.setEnabled(false);
                filterBox.setVisibility(View.INVISIBLE);
            }
            if (filterDesc != null) filterDesc.setVisibility(View.VISIBLE);
            // List
            final ZoneAdapter<ManageZonesActivity> listAdapter = this.listAdapter;
            if (listAdapter != null) listAdapter.setFilterVisible(false);
            // Grid
            final ZoneAdapter<ManageZonesActivity> gridAdapter = this.gridAdapter;
            if (gridAdapter != null) gridAdapter.setFilterVisible(false);
        }
    }
}
