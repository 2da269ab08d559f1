/*
 * Lists surveys in the recycler view with the same loading flow as the message list, using
 * requestAdmSurveys. Tapping a survey opens its detail as a URL in WebViewActivity with its text
 * as the title, and no result is awaited.
 */
package com.priravik.driver.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.adapters.AdmListAdapter;

import java.util.ArrayList;

public class AdmSurveysActivity extends RecyclerActivity {

	private class SurveyClickListener implements AdmListAdapter.AdmSelectListener {
		@Override
		public void onSelect(ChatItem data) {
			Intent intent = new Intent(AdmSurveysActivity.this, WebViewActivity.class);
			intent.putExtra("web_url", data.detail);
			intent.putExtra("web_tittle", data.text);

			// Started without a request code, so finishing the web view does not reload the list.
			AdmSurveysActivity.this.startActivity(intent);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Created before loadItems so the reply has an adapter to fill.
		adapter = new AdmListAdapter<>(this, 
			new ArrayList<>(), new SurveyClickListener());
		recyclerView.setAdapter(adapter);
		
		loadItems();
	}
	
	@Override
	protected void loadItems() {
		super.loadItems();

		// The progress shows until the reply arrives, whatever its outcome.
		setProgressVisible(true);
		final DriverHelper<ChatItem[]> helper = new DriverHelper<ChatItem[]>(this, ChatItem[].class) {
			@Override
			protected void onResult(ChatItem[] value, RequestState state) {
				AdmSurveysActivity activity = AdmSurveysActivity.this;
				// A reply that arrives after destruction is ignored.
				if (!activity.destroyed) {
					activity.detachHelper(this);
					activity.setProgressVisible(false);

					if (state.isLoaded) {
						// Only a present adapter receives the reply; the whole list is replaced on
						// each successful load.
						if (AdmSurveysActivity.this.adapter != null) {
							AdmSurveysActivity.this.adapter.setItems(value, true);
						}
					} else {
						showError(state);
					}
				}
			}
		};
		attachHelper(helper);
		helper.requestAdmSurveys();
	}

}
