/*
 * Lists messages in the recycler view and opens each tapped one in AdmMessageActivity under
 * request code 210, passing it as the "item" extra. Each loadItems shows the progress, requests
 * the message list and, when the reply arrives, hides the progress and either replaces the
 * adapter's items with the reply or shows the error.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.ui.adapters.AdmListAdapter;

import java.util.ArrayList;

public class AdmMessagesActivity extends RecyclerActivity {

	private class ItemClickListener implements AdmListAdapter.AdmSelectListener {
		@Override
		public void onSelect(ChatItem data) {
			Intent intent = new Intent(AdmMessagesActivity.this, AdmMessageActivity.class);
			intent.putExtra("item", data);
			
			AdmMessagesActivity.this.startActivityForResult(intent, 210);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// The adapter must exist before loadItems, since the result is written into it.
		adapter = new AdmListAdapter<>(this, new ArrayList<>(), new ItemClickListener());
		recyclerView.setAdapter(adapter);
		
		loadItems();
	}
	
	@Override
	protected void loadItems() {
		super.loadItems();

		setProgressVisible(true);
		final DriverHelper<ChatItem[]> helper = new DriverHelper<ChatItem[]>(this, ChatItem[].class) {
			@Override
			protected void onResult(ChatItem[] value, RequestState state) {
				AdmMessagesActivity activity = AdmMessagesActivity.this;
				// Replies after destruction are dropped, so neither the progress nor the adapter
				// is touched.
				if (!activity.destroyed) {
					activity.detachHelper(this);
					activity.setProgressVisible(false);

					if (state.isLoaded) {
						// The adapter is set in onPostCreate; this check only skips the update
						// when it is missing.
						if (AdmMessagesActivity.this.adapter != null) {
							AdmMessagesActivity.this.adapter.setItems(value, true);
						}
					} else {
						showError(state);
					}
				}
			}
		};
		attachHelper(helper);
		helper.requestAdmMessages();
	}

}
