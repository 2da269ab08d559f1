/*
 * Screen that lists tariffs from a load request and sends the chosen names back as one
 * comma-joined string. onCreate sets the layout and an empty name list; onPostCreate, once content
 * is ready, wires the save button and list and starts TariffLoader. The loader fills the shared
 * selectedTariffs list and the adapter, the adapter's checkbox events edit that list, and the save
 * request sends it before returning RESULT_OK and closing.
 */
package com.priravik.driver.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.DriverRequestHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.adapters.TariffListAdapter;
import com.priravik.driver.ui.utils.DividerItemDecoration;
import ru.priravik.tools.StringUtils;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends BaseActivity {
    RecyclerView recyclerView;
    Button saveButton;
    TariffListAdapter adapter;
    List<String> selectedTariffs;

    private TariffListAdapter.SelectionListener tariffListener = new TariffListAdapter.SelectionListener() {
        @Override
        public void onTariffChecked(ChatItem item, boolean isChecked) {
            // A name is added only when its item is unchecked and not already listed, so it never
            // appears twice; every other event removes it.
            if ( !selectedTariffs.contains(item.name) && !isChecked ) {
                selectedTariffs.add(item.name);
            } else {
                selectedTariffs.remove(item.name);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayoutResource(R.layout.filter_tariff);

        // The list exists before any listener or loader touches it, because both run only after
        // onPostCreate.
        selectedTariffs = new ArrayList<>();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Views are looked up and the load starts only when the base class reports the layout
        // ready.
        if (contentReady) {

            setRawTitleResource(R.string.filter_tariffs);

            saveButton = (Button) findViewById(R.id.save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress shows only while the save request is pending; onResult hides
                    // it.
                    setProgressVisible(true);
                    if (selectedTariffs != null)
                        new DriverRequestHelper(FilterActivity.this) {
                            @Override
                            protected void onResult(String text, RequestState state) {
                                super.onResult(text, state);
                                FilterActivity.this.setProgressVisible(false);
                                TrackingStore.routeNames = null;
                                getPreferences().edit().remove("orders").apply();
                                FilterActivity.this.setResult(Activity.RESULT_OK);
                                FilterActivity.this.finish();
                            }
                        }.send(StringUtils.joinItems(",", selectedTariffs).toString());
                }
            });

            recyclerView = (RecyclerView) findViewById(R.id.listview);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_flat, 1));
            recyclerView.setAdapter(adapter = new TariffListAdapter(tariffListener));
            new TariffLoader(this).loadTariffs();

        }
    }

    private class TariffLoader extends DriverHelper<ChatItem[]> {

        TariffLoader(ContextProvider provider) {
            super(provider, ChatItem[].class);
            // Registering with the activity pairs with detachHelper in onResult.
            FilterActivity.this.attachHelper(this);
        }

        public void loadTariffs() {
            load();
        }

        @Override
        protected void onResult(ChatItem[] result, RequestState state) {
            super.onResult(result, state);
            FilterActivity activity = FilterActivity.this;
            // Results that arrive after the activity is destroyed are dropped, so no views are
            // touched.
            if (!activity.destroyed) {
                activity.detachHelper(this);
                activity.setProgressVisible(false);
                if (state.isLoaded && result != null) {
                    // Clearing first replaces any earlier names instead of appending; a result of
                    // A and B leaves the list as exactly A, B.
                    selectedTariffs.clear();
                    for (ChatItem item : result) {
                        selectedTariffs.add(item.name);
                    }

                    if (adapter != null)
                        adapter.setItems(result, true);
                } else
                    handleError(state);
            }
        }
    }
}
