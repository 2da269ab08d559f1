/*
 * Shows a filterable list of cities and logs the driver in for the city they tap. The list comes
 * from TrackingStore.options when it was stored less than a minute ago; otherwise a DriverHelper
 * fetches it with requestCities. A tap starts requestLogin for that city. On success the login and
 * city are saved to preferences and the activity finishes with RESULT_OK, carrying the login. Each
 * helper is attached while its request is pending and detaches itself in onResult, which returns
 * at once if the activity was destroyed. All setup happens in onPostCreate and only when
 * contentReady is true.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.AddressItem;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.ui.adapters.FilterableListAdapter;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.Collections;

import ru.priravik.tools.SimpleTextWatcher;

public class CitySelectActivity extends BaseActivity {
    /**
     * Filter box whose text drives the adapter's filter; it is enabled only once a city list has
     * been put into the adapter.
     */
    private EditText filterInput;

    @Override
    protected void attachService(AppController service) {

    }

    @Override
    protected void detachService(AppController service) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResource(R.layout.actionbar_list);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (contentReady) {
            setRawTitleResource(R.string.CitySelect);

            // The one backing list shared by the adapter and both load paths; it is refilled in
            // place and then notifyDataSetChanged is called, so the adapter never needs replacing.
            final ArrayList<AddressItem> cities = new ArrayList<>();

            final FilterableListAdapter<CitySelectActivity> adapter = new FilterableListAdapter<>(this, cities);

            ListView lv = (ListView) findViewById(R.id.listview);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                    final AddressItem item = (AddressItem) parent.getItemAtPosition(position);
                    // A null item or a non-positive id starts no request and leaves the list
                    // enabled.
                    if (item == null)
                        return;

                    int cityId = item.id;
                    if (cityId <= 0)
                        return;

                    // The list stays disabled while the login is pending, so a second tap cannot
                    // start another request; only the failure branch enables it again.
                    parent.setEnabled(false);

                    final CitySelectActivity activity = CitySelectActivity.this;
                    // The progress shows while a request is pending and is hidden
                    // when it fails or the list loads.
                    activity.setProgressVisible(true);

                    DriverHelper<LoginInfo> helper = new DriverHelper<LoginInfo>(activity, LoginInfo.class) {

                        @Override
                        protected void onResult(final LoginInfo login, RequestState state) {
                            // Once destroyed, the result is dropped without touching views or
                            // preferences.
                            if (activity.destroyed)
                                return;

                            activity.detachHelper(this);

                            // Success needs a loaded state, a non-null login and a positive id;
                            // any other outcome shows the error, re-enables the list and hides the
                            // progress.
                            if (state.isLoaded && login != null && login.id > 0) {

                                SharedPreferences prefs = getPreferences();

                                // Tracking state is reset before the new login and city are
                                // written.
                                TrackingStore.resetState(prefs);

                                saveLogin(prefs, login, null, null);

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("cityid", String.valueOf(item.id));
                                editor.putString("cityname", item.name);
                                // The stored zones and orders entries are removed together with
                                // the city change, and commit writes everything synchronously
                                // before the activity can finish.
                                editor.remove("zones");
                                editor.remove("orders");
                                editor.commit();

                                TrackingStore.isSending = true;

                                // Short-circuit order means loadMapFile runs only when the map
                                // view is visible and online maps are off; when it returns false
                                // the dialog is shown instead of finishing.
                                if (!AppSettings.mapViewVisible || AppSettings.useOnlineMapsSource || CitySelectActivity.this.loadMapFile()) {
                                    Intent data = new Intent();
                                    data.putExtra("login", login);
                                    // Only this path sets force_update; the dialog path below
                                    // returns the login without it.
                                    data.putExtra("force_update", true);
                                    activity.setResult(RESULT_OK, data);
                                    activity.finish();
                                }
                                else {
                                    // The dialog text goes in negativeText, while confirming
                                    // through positiveListener finishes with RESULT_OK.
                                    DialogParams params = new DialogParams();
                                    params.negativeText = CitySelectActivity.this.getResources().getString(R.string.FileThisCityNotFound);
                                    params.positiveListener = new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent data = new Intent();
                                            data.putExtra("login", login);
                                            activity.setResult(RESULT_OK, data);
                                            activity.finish();
                                        }
                                    };
                                    CitySelectActivity.this.showItem(params);
                                }
                            } else {
                                showError(state);
                                parent.setEnabled(true);
                                activity.setProgressVisible(false);
                            }
                        }

                    };
                    activity.attachHelper(helper);

                    // The login request is keyed by the tapped city id; the third argument tags it
                    // as a manual city choice.
                    helper.requestLogin(cityId, null, "manual_city");
                }

            });

            findViewById(R.id.filter_layout).setVisibility(View.VISIBLE);
            filterInput = (EditText) findViewById(R.id.filter);
            filterInput.setHint(R.string.City);

            filterInput.addTextChangedListener(new SimpleTextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Filters on every text change, so the list narrows as the user types.
                    adapter.getFilter().filter(s);
                }

            });

            // The cache and the clock are read once, so the freshness check below compares a
            // single consistent snapshot.
            AddressItem[] options = TrackingStore.options;
            long lastUpdate = TrackingStore.lastUpdate;
            long currentTime = SystemClock.elapsedRealtime();

            // Built up front but attached and run only when the cache is stale.
            DriverHelper<AddressItem[]> helper = new DriverHelper<AddressItem[]>(this, AddressItem[].class) {

                @Override
                protected void onResult(AddressItem[] result, RequestState state) {
                    CitySelectActivity activity = CitySelectActivity.this;
                    if (activity.destroyed)
                        return;

                    activity.detachHelper(this);
                    activity.setProgressVisible(false);

                    if (state.isLoaded && result != null) {
                        // The timestamp uses elapsedRealtime, the same clock as the freshness
                        // check, so the next open within a minute reuses this result.
                        TrackingStore.options = result;
                        TrackingStore.lastUpdate = SystemClock.elapsedRealtime();

                        cities.clear();
                        Collections.addAll(cities, result);

                        adapter.notifyDataSetChanged();

                        filterInput.setEnabled(true);
                    }
                    else {
                        // On failure the list keeps its previous contents and the filter stays as
                        // it was.
                        showError(state);
                    }
                }

            };


            // The cached city list is used for up to one minute
            if (options == null || options.length == 0 || lastUpdate > currentTime || currentTime > lastUpdate + 60 * 1000) {

                // Example: lastUpdate 100000 and currentTime 130000 reuses the cache, while 160001
                // fetches again. A lastUpdate later than currentTime, or a null or empty cache,
                // also fetches.
                setProgressVisible(true);
                attachHelper(helper);
                helper.requestCities();

            }
            else {

                // Cache path: the list is filled at once, with no request and no progress
                // indicator.
                cities.clear();
                Collections.addAll(cities, options);

                adapter.notifyDataSetChanged();

                filterInput.setEnabled(true);
            }
        }
    }

}
