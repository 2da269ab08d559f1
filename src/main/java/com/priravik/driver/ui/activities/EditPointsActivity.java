/*
 * Lets the user view and edit the address points of the active order's route, then send the
 * changed route to the server. onPostCreate loads the order's points through a DriverHelper, keeps
 * them as originalPoints, fills the EditPointsAdapter and then adds the plus and check actions to
 * the action bar. Tapping a point or the plus action opens EditPointsAutocompleteActivity with
 * request code 1, and onActivityResult writes the returned point back into the adapter. saveRoute
 * sends the adapter's route string through RouteRequest, which closes the screen once the request
 * loads. onBackPressed compares the adapter's points with originalPoints to decide whether to ask
 * before leaving.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.priravik.driver.drag.AutoScrollDragListener;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.RefreshMessageHelper;
import com.priravik.driver.model.AddressPoint;
import com.priravik.driver.ui.adapters.EditPointsAdapter;
import com.priravik.driver.ui.dialogs.AudioPanel;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;
import ru.priravik.tools.ViewUtils;

import java.util.Arrays;

public class EditPointsActivity extends BaseActivity {

	/**
	 * Created only while an order is active; onDestroy releases it only if audioReady says the
	 * panel is connected.
	 */
	private AudioPanel audioPlayer;
	/**
	 * Points exactly as loaded from the server; while this is null, onBackPressed reports no
	 * change.
	 */
	private AddressPoint[] originalPoints;
	private EditPointsAdapter<BaseActivity> pointsAdapter;
	private View deleteRightView, routeContentView;
	/**
	 * Set and cleared by AudioPlayerCallback on connect and disconnect.
	 */
	private boolean audioReady;

	@Override
	public void showDragError() {

		// A drag error puts the adapter into compact mode; onRefresh switches it back and applies
		// the drag mode again.
		if (pointsAdapter != null) pointsAdapter.setCompact(true);
	}
	
	@Override
	public void onRefresh() {
		
		if (pointsAdapter != null) pointsAdapter.setCompact(false);
		updateDragMode();
	}
	
	/**
	 * Picks between reordering and the side delete area from the drag setting, API level and
	 * screen shape. It runs on create, refresh and configuration change, so rotating the device
	 * re-evaluates the layout.
	 */
	private void updateDragMode() {

		if (!AppSettings.dragNDrop || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb or with drag-and-drop off, reordering is off and the delete area is
			// gone.
			if (pointsAdapter != null) pointsAdapter.setReorderEnabled(false);
			ViewUtils.setVisibility(deleteRightView, View.GONE);
		} else {
			// the delete area is hidden unless the screen is wide and not high
			boolean hideDeleteArea = isHighScreen(this) || !isWideScreen(this);
			// Reordering is enabled exactly when the delete area is hidden.
			if (pointsAdapter != null) pointsAdapter.setReorderEnabled(hideDeleteArea);
			ViewUtils.setVisibility(deleteRightView, hideDeleteArea ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK && pointsAdapter != null) {

			// The autocomplete screen returns the chosen point as "result" and the edited index as
			// "point", which is -1 when a point is being added.
			AddressPoint point = data.getParcelableExtra("result");
			int index = data.getIntExtra("point", -1);
			// An index above 0 replaces that point, and index 0 replaces the first point only when
			// highlightFirst marks it editable; anything else is appended. For example, index -1
			// from the plus action always appends.
			if ((index == 0 && pointsAdapter.highlightFirst) || index > 0) {
				pointsAdapter.setPoint(index, point);
			} else {
				pointsAdapter.addPoint(point);
			}
			// Marks the route dirty so that onBackPressed may ask before leaving.
			pointsAdapter.setChanged(true);
			pointsAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onBackPressed() {

		boolean pointsChanged = false;

		if (pointsAdapter != null) {
			// The array is sized to the adapter so that Arrays.equals compares it element by
			// element with the loaded points, using AddressPoint.equals.
			AddressPoint[] newPoints = new AddressPoint[pointsAdapter.getCount()];
			pointsAdapter.getPoints().toArray(newPoints);
			pointsChanged = (originalPoints != null) && !Arrays.equals(originalPoints, newPoints);
		}

		// A prompt needs both the changed flag and a real difference from originalPoints;
		// otherwise the screen closes at once.
		if (pointsAdapter == null || !pointsAdapter.isChanged() || !pointsChanged) {
			super.onBackPressed();
		} else {

			DialogParams params = new DialogParams();
			params.positiveText = getString(R.string.WarningExcl);
			params.negativeText = getString(R.string.RouteChanged);
			params.neutralText = getString(R.string.Yes);
			// The positive button saves the route, and the negative button leaves without saving.
			params.positiveListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					saveRoute();
				}
			};
			params.message = getString(R.string.No).toUpperCase();
			params.negativeListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Calls the superclass directly; calling onBackPressed here would run the
					// comparison and show this dialog again.
					EditPointsActivity.super.onBackPressed();
				}
			};
			showItem(params);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// The views exist only after the content was set up.
		if (contentReady) updateDragMode();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setLayoutResource(R.layout.editpoints);
		
		// If the layout could not be set up, no views or adapter are created, and later steps
		// guarded by contentReady or a null adapter are skipped.
		if (!contentReady) return;
		
		routeContentView = findViewById(R.id.route_content);
		ListView listView = (ListView) findViewById(R.id.listview);
		
		// The drag listener and the delete target use the drag API, which exists from Honeycomb;
		// older versions get an adapter without a delete view.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			deleteRightView = findViewById(R.id.delete_right);
			ViewUtils.setBackground(deleteRightView, null);
			pointsAdapter = new EditPointsAdapter<BaseActivity>(this, TrackingStore.isLocked, deleteRightView.findViewById(R.id.delete));
			listView.setOnDragListener(new AutoScrollDragListener(pointsAdapter, EditPointsAdapter.POINT_MIME_TYPE, true, true));
		} else {
			pointsAdapter = new EditPointsAdapter<BaseActivity>(this, TrackingStore.isLocked);	
		}
		
		listView.setAdapter(pointsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				AddressPoint point = pointsAdapter.getPoint(position);

				// Only non-null points open the editor, and the first point only when
				// highlightFirst is set. The position is passed so that onActivityResult replaces
				// that point instead of appending.
				if (point != null && (position > 0 || pointsAdapter.highlightFirst)) {

					// Commas are removed from the address before it becomes the initial search
					// text.
					String text = point.mainAddress == null? "": point.mainAddress.replace(",", "");
					Intent intent = new Intent(EditPointsActivity.this, EditPointsAutocompleteActivity.class);
					intent.putExtra("point", position);
					intent.putExtra("text", text);
					intent.putExtra("need_back", true);
					// With a point index set, the autocomplete screen uses this one-element array
					// only to choose its starting text and city token.
					intent.putExtra("points_extra", new AddressPoint[] { point });
					startActivityForResult(intent, 1);
				}
			}
		});

		updateDragMode();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Nulling these after super.onDestroy makes the null checks in pending callbacks skip
		// their work.
		routeContentView = null;
		pointsAdapter = null;
		deleteRightView = null;
		originalPoints = null;

		if (audioPlayer != null && audioReady) {
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		if (!contentReady) return;

		setTitleResource(R.string.Route);
		// Stays visible until the load callback hides it.
		setProgressVisible(true);

		if (TrackingStore.orderActive) {

			final String url = DriverHelper.getServerUrl() + "GetOrderAudio?t=" + DriverHelper.getToken() + '&' + "id=" + TrackingStore.orderId;
			// The audio panel is placed inside the route content, and its URL carries the token
			// and the order id.
			audioPlayer = new AudioPanel(this, routeContentView, url, new AudioPlayerCallback());
		}

		final EditPointsActivity activity = this;
		DriverHelper helper = new DriverHelper<AddressPoint[]>(activity, AddressPoint[].class) {

			@Override
			protected void onResult(AddressPoint[] result, RequestState state) {

				// Returns before touching any views if the activity was destroyed while the
				// request ran.
				if (activity.destroyed) return;

				activity.detachHelper(this);

				// A failed load, a null list or an empty list all show the error and close the
				// screen, because there is no route to edit.
				if (state.isLoaded && result != null && result.length > 0) {

					originalPoints = result;

					if (pointsAdapter != null) {

						// highlightFirst makes the first point editable when it is missing or has
						// pointType 5.
						pointsAdapter.highlightFirst = (result[0] == null || result[0].pointType == 5);
						pointsAdapter.setPoints(result, true);

						Intent intent = EditPointsActivity.this.getIntent();
						if (intent != null) {

							// A point handed to this activity in its own intent under "result"
							// (sent by autocomplete when need_back is false) is appended on top of
							// the loaded route as an edit.
							AddressPoint newPoint = intent.getParcelableExtra("result");
							if (newPoint != null) {
								pointsAdapter.addPoint(newPoint);
								pointsAdapter.setChanged(true);
							}
						}
						pointsAdapter.notifyDataSetChanged();
					}
					
					// The add and save actions are added only after a successful load.
					if (activity.actionBar != null) {
						
						activity.actionBar.addAction(new ActionBar.Action() {
	
							@Override
							public int getDrawable() {
								return R.drawable.ic_action_plus;
							}
	
							@Override
							public void performAction(View view) {
								Intent intent = new Intent(activity, EditPointsAutocompleteActivity.class);
								intent.putExtra("need_back", true);
								activity.startActivityForResult(intent, 1);
							}
						});
	
						activity.actionBar.addAction(new ActionBar.Action() {
	
							@Override
							public int getDrawable() {
								return R.drawable.ic_check;
							}
	
							@Override
							public void performAction(View view) {
								EditPointsActivity.this.saveRoute();
							}
						});
					}
				} else {
					showError(state);
					activity.finish();
				}
				// Hides the progress shown in onPostCreate, whatever the outcome of the load.
				activity.setProgressVisible(false);
			}
		};
		attachHelper(helper);
		helper.loadOrderPoints(TrackingStore.orderId);
	}

	/**
	 * Attaches itself when created and detaches when the result arrives. The superclass handles
	 * the result, then the progress shown by saveRoute is hidden and the screen closes only if the
	 * request loaded.
	 */
	private class RouteRequest extends RefreshMessageHelper {

		RouteRequest() {
			super(EditPointsActivity.this);
			EditPointsActivity.this.attachHelper(this);
		}

		@Override
		protected void onResult(String result, RequestState state) {

			if (EditPointsActivity.this.destroyed) return;

			EditPointsActivity.this.detachHelper(this);
			super.onResult(result, state);
			EditPointsActivity.this.setProgressVisible(false);
			if (state.isLoaded) EditPointsActivity.this.finish();
		}
	}

	public void saveRoute() {

		String routeParams = pointsAdapter.buildRouteString();
		// When the adapter builds an empty route string, a toast is shown and nothing is sent.
		if (TextUtils.isEmpty(routeParams)) {
			ToastUtils.showToast(this, R.string.SpecifySourcePointAndDestination, false);
		} else {
			setProgressVisible(true);
			new RouteRequest().changeRoute(TrackingStore.orderId, routeParams);
		}
	}

	/**
	 * Keeps audioReady in step with the panel's connection, which onDestroy checks before
	 * releasing, and copies the waiting state into TrackingStore.isWaiting.
	 */
	private class AudioPlayerCallback implements AudioPanel.PlayerListener {

		@Override
		public void onConnected() {
			audioReady = true;
		}

		@Override
		public void onPlayingChanged(boolean isWaiting) {
			TrackingStore.isWaiting = isWaiting;
		}

		@Override
		public void onDisconnected() {
			audioReady = false;
		}
	}

}
