/*
 * Base screen for a vertical list. onCreate picks the shared list layout, and onPostCreate sets
 * the title and configures the RecyclerView with a linear layout and a divider, but only once the
 * base class reports contentReady. A child activity that returns RESULT_OK for request code 210
 * makes it call loadItems again.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.priravik.driver.ui.adapters.AdmListAdapter;
import com.priravik.driver.ui.utils.DividerItemDecoration;
import com.priravik.driver5.R;

public abstract class RecyclerActivity extends BaseActivity {

    protected RecyclerView recyclerView;
    protected AdmListAdapter adapter;

    /**
     * Does nothing here; subclasses override it to fill the list, and onActivityResult calls it
     * after a successful return for request 210.
     */
    protected void loadItems() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 210: {
                    loadItems();
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResource(R.layout.actionbar_recyclerview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Views are looked up and configured only when contentReady is set, so nothing here runs
        // against a layout the base class did not finish.
        if (contentReady) {
            setRawTitleResource(R.string.AdministrationAnnouncements);

            recyclerView = (RecyclerView) findViewById(R.id.listview);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_flat, 1));
        }
    }

}
