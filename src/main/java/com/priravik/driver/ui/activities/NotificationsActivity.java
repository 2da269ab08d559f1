/*
 * Loads every stored push into a list and builds one ChatItem per push, using the push's index in
 * that list as the item's id, so a tap can map back to its PushMessage. The item array is filled
 * in reverse, so the last stored push is shown first. The tap handler reads the current list, so
 * the list must match the items last given to the adapter.
 */
package com.priravik.driver.ui.activities;

import android.os.Bundle;

import com.priravik.driver.model.ChatItem;
import com.priravik.driver.push.PushMessage;
import com.priravik.driver.ui.adapters.AdmListAdapter;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.util.AppDatabase;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored push messages (AppDatabase's push table), newest first, one row each with its date
 * and text. Opened from ChatTab's "messages" entry. A tap shows the whole message again as a
 * plain message dialog ("no_start_intent": no action of the push is run from here).
 */
public class NotificationsActivity extends RecyclerActivity {

    /**
     * Indexed by ChatItem.id; replaced on each load and never null.
     */
    private List<PushMessage> pushes = new ArrayList<>();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (contentReady) {
            setRawTitleResource(R.string.Messages);

            adapter = new AdmListAdapter<>(this, new ArrayList<ChatItem>(), new AdmListAdapter.AdmSelectListener() {
                @Override
                public void onSelect(ChatItem item) {
                    // The id holds the list index, for example "2" maps to pushes.get(2); the
                    // bounds check skips an id that no longer fits after the list shrank.
                    final int index = Integer.parseInt(item.id);
                    if (index >= 0 && index < pushes.size()) {
                        final PushMessage push = pushes.get(index);
                        final DialogParams params = new DialogParams();
                        params.positiveText = push.getFormattedTime();
                        params.negativeText = push.getText();
                        params.showClose = true;
                        showItem(params);
                    }
                }
            });
            recyclerView.setAdapter(adapter);

            // Runs after the adapter exists; loadItems also skips the adapter update while it is
            // null.
            loadItems();
        }
    }

    @Override
    protected void loadItems() {
        super.loadItems();

        final List<PushMessage> list = AppDatabase.getInstance(this).getAllPushes();
        // A null result from the database is treated as an empty list.
        pushes = list == null ? new ArrayList<PushMessage>() : list;

        final int count = pushes.size();
        final ChatItem[] items = new ChatItem[count];
        for (int i = 0; i < count; i++) {
            final PushMessage push = pushes.get(i);
            final ChatItem item = new ChatItem();
            // With 3 pushes, push 0 goes to slot 2 and push 2 to slot 0, but each item's id keeps
            // the push's original index.
            item.id = String.valueOf(i);
            item.name = push.getFormattedTime() + "\n" + push.getText();
            // newest first
            items[count - 1 - i] = item;
        }
        if (adapter != null) {
            adapter.setItems(items, true);
        }
    }
}
