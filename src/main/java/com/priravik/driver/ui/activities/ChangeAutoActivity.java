/*
 * Lets the driver pick a car from a server-loaded list and submits the choice. onPostCreate wires
 * the RecyclerView, adapter and Save button, then starts the list request through AutoLoader. The
 * adapter's select callback records the tapped item in selectedAuto. Save sends that item's id
 * through a DriverHelper, and finishes with RESULT_OK only when the server reports success.
 */
package com.priravik.driver.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.ResultMessage;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.ui.adapters.AutoListAdapter;
import com.priravik.driver.ui.utils.DividerItemDecoration;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

public class ChangeAutoActivity extends BaseActivity implements ContextProvider {

	private AutoListAdapter autoAdapter;
	/**
	 * Stays null until the user taps a row; until then Save clicks do nothing.
	 */
	private ChatItem selectedAuto;
	private Button saveButton;
	private RecyclerView autoList;

	private class AutoLoader extends DriverHelper<ChatItem[]> {

		/**
		 * Registers itself with the activity on construction; onResponse detaches it first, so a
		 * loader stays attached only while its request is pending.
		 */
		AutoLoader(ContextProvider a, Class<ChatItem[]> type) {
			super(a, type);
			attachHelper(this);
		}

		/**
		 * setProgressVisible(true) runs before each request and setProgressVisible(false) in its response.
		 * Save stays disabled until a non-null list has arrived.
		 */
		@Override
		protected void onResponse(ChatItem[] value, RequestState state) {
			detachHelper(this);
			setProgressVisible(false);
			if (value != null) {
				autoAdapter.setItems(value, true);
				saveButton.setEnabled(true);
			} else {
				handleError(state);
			}
		}

	}

	private void loadAutoList() {
		setProgressVisible(true);
		// The response lands in AutoLoader.onResponse, which fills the adapter and enables Save.
		new AutoLoader(this, ChatItem[].class).loadAutos();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutResource(R.layout.change_auto_activity);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// When contentReady is false, no views are wired and no request starts.
		if (!contentReady) return;
		setRawTitleResource(R.string.SelectAuto);

		autoList = (RecyclerView) findViewById(R.id.list_auto);
		autoList.setLayoutManager(new LinearLayoutManager(this));
		autoList.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_flat, 1));

		autoAdapter = new AutoListAdapter(new AutoListAdapter.AutoSelectListener() {
			@Override
			public void onSelect(ChatItem item) {
				selectedAuto = item;
			}
		});

		((SimpleItemAnimator) autoList.getItemAnimator()).setSupportsChangeAnimations(false);
		autoList.setAdapter(autoAdapter);

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedAuto != null) {
					setProgressVisible(true);
					new DriverHelper<ResultMessage>(ChangeAutoActivity.this, ResultMessage.class) {

						@Override
						protected void onResponse(ResultMessage value, RequestState state) {
							// A response that arrives after the activity is destroyed is dropped,
							// so no views are touched and finish is not called.
							if (destroyed) return;
							setProgressVisible(false);
							if (state.isLoaded && value != null) {
								// The server message is shown whether or not success is set;
								// without success the screen stays open with progress hidden.
								if (!TextUtils.isEmpty(value.message)) ToastUtils.showToast(ChangeAutoActivity.this, value.message, false);
								if (value.success) {
									setResult(RESULT_OK);
									finish();
								}
							} else {
								handleError(state);
							}
						}

					}.changeAuto(selectedAuto.id);
				}
			}
		});

		// The load starts last so the adapter and saveButton exist by the time
		// AutoLoader.onResponse uses them.
		loadAutoList();
	}
}
