/*
 * Searches addresses as the user types and returns the picked point to the route editor. A text
 * watcher drives search(): five or more characters search at once, shorter text waits one second,
 * and changes made while a request runs set searchPending so that one follow-up search runs when
 * it ends. CityToken holds the city that narrows searches. Picking a result either returns it,
 * narrows the search to a city, or, for a street, asks for a house number and geocodes it through
 * GeocodeRequest before returning. returnPoint either sets the activity result or starts
 * EditPointsActivity, depending on need_back.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.AddressPoint;
import com.priravik.driver.ui.adapters.SimpleAddressAdapter;
import com.priravik.driver.ui.utils.DialogButtons;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

import ru.priravik.tools.SimpleTextWatcher;
import ru.priravik.tools.StringUtils;
import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

public class EditPointsAutocompleteActivity extends BaseActivity {

	private EditText searchEdit;
	private CityToken cityToken;
	/**
	 * searching is true while one address request is outstanding, and searchPending records that
	 * the text changed meanwhile.
	 */
	private boolean searching, searchPending, needBack = true;
	/**
	 * Each short text change bumps searchVersion, so only the newest delayed SearchRunnable still
	 * matches; onDestroy bumps it as well. pointIndex is the route index being edited, or -1 when
	 * adding.
	 */
	private int searchVersion = 1, pointIndex = -1;
	private SimpleAddressAdapter<BaseActivity> resultsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setLayoutResource(R.layout.editpoints_autocomplete);

		if (!contentReady) return;

		cityToken = new CityToken();
		resultsAdapter = new SimpleAddressAdapter<BaseActivity>(this, null);

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(resultsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				AddressPoint point = (AddressPoint) parent.getItemAtPosition(position);

				if (point != null) {

					// Types 4, 0 and 1 are returned as they are, type 3 narrows the search to that
					// point's city, and type 2 first asks for a house number.
					if (point.pointType == 4 || point.pointType == 0 || point.pointType == 1) {

						returnPoint(point);

					} else if (point.pointType == 3) {

						cityToken.show(point);
						resultsAdapter.setItems(null, true);
						resultsAdapter.notifyDataSetChanged();
						// Clearing the text fires the watcher, which starts a delayed search
						// within the new city, or marks one pending if a search is running.
						searchEdit.setText("");

					} else if (point.pointType == 2) {

						dismissCurrentDialog();

						try {

							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EditPointsAutocompleteActivity.this).setTitle(point.mainAddress).setMessage(R.string.TypeHouseNumberCln).setCancelable(false);

							LayoutInflater inf = (LayoutInflater) dialogBuilder.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
							View inputView = inf.inflate(R.layout.input_house, null);

							final EditText input = (EditText) inputView.findViewById(R.id.input);
							// The same listener serves the OK button and the keyboard's send
							// action, so both paths geocode the typed number.
							final DialogInterface.OnClickListener listener = new HouseNumberListener(input, point);
							input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {

									if (actionId == EditorInfo.IME_ACTION_SEND) {
										// A send with empty input is consumed but does nothing, so
										// the keyboard path never geocodes an empty house number.
										if (EditPointsAutocompleteActivity.this.dialog != null && v.length() > 0) {
											listener.onClick(EditPointsAutocompleteActivity.this.dialog, DialogInterface.BUTTON_POSITIVE);
										}
										return true;
									}
									return false;
								}
							});

							input.setOnKeyListener(new View.OnKeyListener() {

								@Override
								public boolean onKey(View v, int keyCode, KeyEvent event) {

									// Enter, and numpad Enter from Honeycomb on, becomes the send
									// action on key down; the key up is consumed too, so it never
									// reaches the field.
									if (keyCode == KeyEvent.KEYCODE_ENTER || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

										if (event.getAction() == KeyEvent.ACTION_DOWN) {
											input.onEditorAction(EditorInfo.IME_ACTION_SEND);
										}
										return true;
									}
									return false;
								}
							});

							DialogButtons.setPositiveButton(dialogBuilder, "OK", listener);
							DialogButtons.setNegativeButton(dialogBuilder, R.string.CancelCaps, new RetryClickListener());

							AlertDialog houseDialog = dialogBuilder.setView(inputView).show();
							// Stored in the activity's dialog field so that the editor action can
							// pass it to the listener.
							EditPointsAutocompleteActivity.this.dialog = houseDialog;
							DialogHelper.applyDefaults(houseDialog);
							DialogHelper.applyHardwareAcceleration(houseDialog, AppSettings.hardwareAccelerated);

							// Posted so that focus and the soft keyboard are requested after the
							// dialog is shown.
							UiThread.post(new Runnable() {

								@Override
								public void run() {
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
									input.requestFocus();
								}
							});

						} catch (WindowManager.BadTokenException ignored) {
							// the window is already gone, nothing to show
						} catch (InflateException e) {
							finishWithError();
							showNextDialog();
						} catch (Throwable e) {
							showNextDialog();
						}
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Makes any pending delayed search a no-op and drops a queued follow-up search.
		searchVersion++;
		searchPending = false;
		searchEdit = null;
		resultsAdapter = null;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		if (!contentReady) return;

		int point = -1;
		String text = null;
		AddressPoint[] points = null;
		Parcelable[] extraPoints = null;
		Intent intent = getIntent();

		if (intent != null) {

			needBack = intent.getBooleanExtra("need_back", true);

			point = intent.getIntExtra("point", -1);
			text = intent.getStringExtra("text");

			extraPoints = intent.getParcelableArrayExtra("points_extra");
			// Without a point index this is an add. A preset list in points_extra is shown as the
			// results instead of searching; otherwise a search starts at once with an empty query
			// and city id 0, because searchEdit is not assigned yet.
			if (point == -1) {
				if (extraPoints != null) {
					
					List<AddressPoint> goodPoints = new ArrayList<AddressPoint>(extraPoints.length);
					for (Parcelable object: extraPoints) {
						// A null is kept only as a leading placeholder, and entries that are not
						// AddressPoint are dropped. For example, [null, null, A] becomes [null,
						// A], and [A, null] becomes [A].
						if (object == null) {
							if (goodPoints.isEmpty()) {
								goodPoints.add(null);
							}
						} else if (object instanceof AddressPoint) {
							goodPoints.add((AddressPoint) object);
						}
					}
					if (goodPoints.size() > 0) {
						points = new AddressPoint[goodPoints.size()];
						goodPoints.toArray(points);
						resultsAdapter.setItems(points, true);
					}
				} else {
					search();
				}
			}
		} else {
			// With no intent at all, a search starts and the screen edits index 0.
			search();
			point = 0;
		}

		pointIndex = point;
		setTitleResource(point >= 0 ? R.string.ChangeRoutePoint : R.string.AddRoutePoint);

		if (extraPoints != null && extraPoints.length > 0 && extraPoints[0] instanceof AddressPoint) {

			AddressPoint pointObj = (AddressPoint) extraPoints[0];

			// Point type 4, or type 5 with text supplied, starts with an empty search box instead
			// of its address.
			if (pointObj.pointType == 4 || (pointObj.pointType == 5 && text != null)) {
				text = "";
			}
			if (cityToken.isCityChanged(pointObj)) {
				cityToken.show(pointObj);
			}
		}

		searchEdit = (EditText) findViewById(R.id.search);
		FontUtils.applyRegularFontScale(true, new TextView[] { searchEdit });

		searchEdit.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// While a request runs, any change only sets searchPending. For example, typing
				// "a", "b", "c" quickly bumps the version three times, so only the runnable from
				// "c" still matches and one search runs a second after the last key.
				if (searching) {
					if (!searchPending) {
						searchPending = true;
					}
				} else if (s.length() >= 5) {
					search();
				} else {
					// search only if no other text change comes within a second
					searchVersion++;
					UiThread.postDelayed(new SearchRunnable(searchVersion), 1000);
				}
			}
		});

		searchEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Delete in an empty field removes the city filter instead of editing text.
				if (searchEdit.length() == 0 && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
					cityToken.hide();
					return true;
				}
				return false;
			}
		});

		if (text != null) {
			// Setting the text fires the watcher, which starts the first search for an edited
			// point.
			searchEdit.setText(text);
			searchEdit.setSelection(text.length());
		}

		if (actionBar != null) {

			// Without a preset list the action at index 0 is hidden. With one, the search action
			// is inserted at index 0, and the filter row and keyboard stay hidden until it is
			// tapped.
			if (points == null) {
				ViewUtils.setVisibility(actionBar.getActionAt(0), View.GONE);
			} else {

				actionBar.insertAction(new SearchAction(), 0);
				ViewUtils.setVisibility(findViewById(R.id.filter), View.GONE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		}
	}

	private class SearchAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_action_search;
		}

		@Override
		public void performAction(View view) {

			if (actionBar != null) {
				// Hides this action itself, because it was inserted at index 0.
				ViewUtils.setVisibility(actionBar.getActionAt(0), View.GONE);
			}

			setProgressVisible(false);

			if (searchEdit != null) {

				ViewUtils.setVisibility(findViewById(R.id.filter), View.VISIBLE);

				if (searchEdit.requestFocus()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
				}

				// If a search is already running, its progress shows again. Otherwise the text
				// already typed is searched.
				if (searching) {
					setProgressVisible(true);
				} else if (searchEdit.length() > 0) {
					search();
				}
			}
		}
	}

	private void returnPoint(AddressPoint point) {

		try {
			// hasPlaceName is set when the point's city differs from the saved one. For type 2 the
			// house number in note is joined onto mainAddress with a ", " separator.
			point.hasPlaceName = cityToken.isCityChanged(point);
			if (point.pointType == 2) {
				point.mainAddress = StringUtils.join(", ", point.mainAddress, point.note);
			}

			Intent intent = new Intent();
			intent.putExtra("result", point);
			intent.putExtra("point", pointIndex);

			// With need_back the result goes to the caller's onActivityResult. Otherwise
			// EditPointsActivity is started with the point in its intent and appends it after its
			// route loads.
			if (needBack) {
				setResult(RESULT_OK, intent);
			} else {
				intent.setClass(this, EditPointsActivity.class);
				startIntentSafely(intent);
			}
			finish();
			
		} catch (Throwable t) {
			// Any failure while building or delivering the result leaves this screen open and
			// shows a toast.
			ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
		}
	}

	/**
	 * cityId is the city that currently narrows searches, or 0 when there is none. savedCityId is
	 * read from the "cityid" preference and is what isCityChanged compares against.
	 */
	private class CityToken {

		private long cityId;
		private View cityView;
		private long savedCityId;
		private TextView cityNameView;

		private CityToken() {
			cityView = findViewById(R.id.city_token);
			cityNameView = (TextView) cityView.findViewById(R.id.city_name);
			cityId = 0L;
			savedCityId = Long.valueOf(getPreferences().getString("cityid", "0"));
		}

		private void hide() {
			ViewUtils.setVisibility(cityView, View.GONE);
			cityId = 0L;
		}

		private void show(AddressPoint point) {

			if (point != null) {
				// Updates the view only when the place differs from the current one, so showing
				// the same city twice changes nothing.
				if (point.placeId != cityId) {
					cityId = point.placeId;
					cityNameView.setText(TextUtils.isEmpty(point.placeName) ? "" : point.placeName);
					ViewUtils.setVisibility(cityView, View.VISIBLE);
				}
			}
		}

		private long getCityId() {
			return cityId;
		}

		private boolean isCityChanged(AddressPoint point) {
			return point != null && savedCityId != point.placeId && point.pointType != 1;
		}
	}

	private void search() {

		// Only one request runs at a time. A call made while searching is ignored, and the watcher
		// queues it through searchPending instead.
		if (!searching && !destroyed) {

			searching = true;
			setProgressVisible(true);

			DriverHelper helper = new DriverHelper<AddressPoint[]>(this, AddressPoint[].class) {

				@Override
				protected void onResult(AddressPoint[] result, RequestState state) {

					if (EditPointsAutocompleteActivity.this.destroyed) return;

					EditPointsAutocompleteActivity.this.detachHelper(this);

					// The result is dropped when the search field is gone or hidden.
					if (searchEdit == null || searchEdit.getVisibility() != View.VISIBLE) {
						return;
					}
					EditPointsAutocompleteActivity.this.setProgressVisible(false);

					if (state.isLoaded && resultsAdapter != null) {
						resultsAdapter.setItems(result, true);
						resultsAdapter.notifyDataSetChanged();
					}
					searching = false;

					// Runs one follow-up search with the latest text if it changed while this
					// request was outstanding.
					if (searchPending) {
						searchPending = false;
						EditPointsAutocompleteActivity.this.search();
					}
				}
			};
			attachHelper(helper);
			helper.searchAddresses(searchEdit == null ? "" : searchEdit.getText().toString().trim(), cityToken.getCityId());
		}
	}

	private class SearchRunnable implements Runnable {

		private final int version;

		private SearchRunnable(int version) {
			this.version = version;
		}

		@Override
		public void run() {
			// Stale runnables from earlier keystrokes do nothing.
			if (version == searchVersion) {
				search();
			}
		}
	}

	private class HouseNumberListener implements DialogInterface.OnClickListener {

		private final EditText input;
		private final AddressPoint point;

		private HouseNumberListener(EditText input, AddressPoint point) {
			this.point = point;
			this.input = input;
		}

		@Override
		public void onClick(DialogInterface arg0, int arg1) {

			// Stores the trimmed number in note, so that returnPoint later appends it to the
			// address, and geocodes it against the point's street id.
			point.note = input.getText().toString().trim();
			setProgressVisible(true);
			new GeocodeRequest(point).geocodeHouse(String.valueOf(point.streetId), point.note, null);
			showNextDialog();
		}
	}

	private class GeocodeRequest extends DriverHelper<String> {

		private final AddressPoint point;

		private GeocodeRequest(AddressPoint point) {
			super(EditPointsAutocompleteActivity.this, String.class);
			this.point = point;
			EditPointsAutocompleteActivity.this.attachHelper(this);
		}

		@Override
		protected void onResult(String result, RequestState state) {

			if (EditPointsAutocompleteActivity.this.destroyed) return;

			EditPointsAutocompleteActivity.this.detachHelper(this);
			EditPointsAutocompleteActivity.this.setProgressVisible(false);

			// On success the geocode result is stored in hardway and the point is returned. On
			// failure a toast is shown and the user stays on this screen.
			if (state.isLoaded) {
				point.hardway = result;
				EditPointsAutocompleteActivity.this.returnPoint(point);

			} else {
				ToastUtils.showToast(EditPointsAutocompleteActivity.this, R.string.ConnectionErrorText, false);
			}
		}
	}
}
