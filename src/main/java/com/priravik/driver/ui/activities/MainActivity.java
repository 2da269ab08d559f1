/*
 * Runs the main driver screen: four tab screens (order info, zones, orders, chat) share one
 * content container, and tab buttons switch between them. The screens are built lazily by
 * selectTab, which posts the build so only the latest selection takes effect. The order info panel
 * is added as a listener to the bound driver service, and menus, the action bar and badges are
 * driven by the static TrackingStore and DriverApplication state. onCreate starts the service and
 * builds the tab buttons, and onStart shows the current tab. shutdown, restartApplication and
 * onDestroy tear the screens down, and onActivityResult routes results from the child screens it
 * launched.
 */
package com.priravik.driver.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.popup.widget.session.PopupSession;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.ConfirmDialogBuilder;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.ListAdapterWrapper;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.RefreshMessageHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.service.DriverService;
import com.priravik.driver.ui.chat.AbstractScreenView;
import com.priravik.driver.ui.chat.ChatTab;
import com.priravik.driver.ui.chat.OrderInfoPanel;
import com.priravik.driver.ui.chat.ZonesView;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.ui.views.DriverView;
import com.priravik.driver.widgets.PadView;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.priravik.tools.CellUtils;
import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

public class MainActivity extends BaseActivity implements DriverView {

	/**
	 * Both fields stay null unless both reflective lookups succeed, and showMenu skips its popup
	 * widening when either is null.
	 */
	private static Field popupField, popupWindowField;

	// Reflective access to the PopupMenu's internal ListPopupWindow
	static {
		// Reads PopupMenu's field named mPopup, then a field of the same name on that field's
		// type. The second value is expected to be the ListPopupWindow that showMenu widens. Any
		// failure is swallowed and leaves both statics null.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )

			try {
				Field popupField = PopupMenu.class.getDeclaredField("mPopup");
				if ( popupField != null) {
					Field popupWindowField = popupField.getType().getDeclaredField("mPopup");
					popupField.setAccessible(true);
					popupWindowField.setAccessible(true);
					MainActivity.popupField = popupField;
					MainActivity.popupWindowField = popupWindowField;
				}
			} catch (Throwable ignore) {

			}
	}

	public MainActivity() {
		actionBarEnabled = false;
		// the order's money transfer opens through startMoneyTransfer, also after a restore
		MoneyTransferCliActivity.reset();
	}

	/**
	 * Slots by index: 0 order info panel, 1 zones, 2 orders, 3 chat, matching the getters below
	 * and the order of addTab in onCreate. A null slot means the screen has not been built yet or
	 * has been destroyed.
	 */
	private final AbstractScreenView[] tabScreens = new AbstractScreenView[4];

	private PadView topPad;
	private View rightPad, bottomPad;
	/**
	 * Last system window insets seen by PadInsetsHandler; toggleFullscreen hands them to the info
	 * tab when it hides the bars.
	 */
	private Rect insetsRect;


	/**
	 * Held weakly and set by onPrepareOptionsMenu; refreshMenu re-prepares it if it is still
	 * alive, and closing the menu or opening the popup menu clears it.
	 */
	private WeakReference<Menu> optionsMenu;
	private final ActionBar.Action menuAction = new DayNightAction(), autoAssignAction = new AutoAssignAction();

	/**
	 * 0 means not decided yet, 1 means the day/night action is shown at action bar index 0, and -1
	 * means it is not shown. It is saved across restores and shifts the auto-assign action index.
	 */
	private int switchThemeState;

	private PopupSession popupSession;
	private WeakReference<PopupMenu> popupMenu;
	private ViewGroup tabsContainer, tabsLandContainer;
	private ViewGroup contentContainer;

	private View rootView;

	/**
	 * Index into tabScreens; it is restored from the "tab" intent extra or from saved state.
	 */
	private int currentTab = 0;

	/**
	 * Order id waiting to be opened in the chat tab; selectTab consumes and clears it once the
	 * chat screen is shown.
	 */
	private String pendingOrderId;

	/**
	 * Only meaningful together with the fullscreen check in onBackPressed; toggleFullscreen resets
	 * it to 0.
	 */
	private int backPressCount = 1;
	/**
	 * Set by relaunchScreen so neither a second relaunch nor finishActivity runs while this
	 * instance is being replaced.
	 */
	private boolean leaving;

	/**
	 * Falls back to quitting straight away when the dialog cannot be built or shown, so a quit
	 * request is never dropped.
	 */
	private void showQuitDialog() {
		clearDialogs();
		try {
			ConfirmDialogBuilder b = new ConfirmDialogBuilder(this, R.string.Quit, R.string.MainQuitText, new QuitClickListener(), new RetryClickListener());
			b.setCancelable(false);
			AlertDialog alertDialog = b.tryToShow();
			if ( alertDialog == null )
				quitApp();
			else
				this.dialog = alertDialog;
		} catch (ConfirmDialogBuilder.DialogException e) {
			quitApp();
		}
	}

	/**
	 * Saves the tracking state before the quit shuts the screen and the service down.
	 */
	private void prepareQuit() {
		stayRegistered = false;
		TrackingStore.save(getPreferences());
	}

	/**
	 * The positive button quits; it restarts the app only when TrackingStore reports user mode.
	 */
	private class QuitClickListener implements DialogInterface.OnClickListener {

		@Override public void onClick(final DialogInterface dialogInterface, int i) {
			prepareQuit();
			shutdown(TrackingStore.isUserMode());
		}
	}

	@Override protected boolean isWindowThemed() {
		return true;
	}

	/**
	 * Teardown order matters: detach from the service and unbind before the screens are destroyed,
	 * then finish and reset the app state. With restart, isInternalStart makes any MainActivity
	 * started in the meantime finish at once in onCreate or onNewIntent.
	 */
	private void shutdown(final boolean restart) {
		if ( restart ) {
			DriverApplication.isInternalStart = true;
			// Executes one helper request whose result carries no data; the override only forwards
			// to the base handling.
			new DriverHelper<Void>(this, Void.class) {
				@Override protected void onResult(Void result, RequestState requestState) {
					super.onResult(result, requestState);
				}
			}.execute();
        }
		cancelHelpers();
		OrderInfoPanel infoTab = getInfoTab();
		AppController driver = driverService;
		if ( driver != null ) {
			driver.unregisterComponent(this);
			if ( infoTab != null )
				driver.removeListener(infoTab);
			driverService = null;
		}
		try {
			// Unbinding throws if the service was never bound; that case is swallowed.
			getApplicationContext().unbindService(this);
		} catch (Throwable ignore) {

		}

		AbstractScreenView[] tabScreens = this.tabScreens;
		if ( tabScreens != null )
			for (int i = tabScreens.length - 1; i >= 0; --i) {
				AbstractScreenView screen = tabScreens[i];
				if ( screen != null ) {
					screen.onHide();
					screen.destroy();
					tabScreens[i] = null;
				}
			}

		ViewGroup contentContainer = this.contentContainer;
		if ( contentContainer != null ) {
			contentContainer.removeAllViews();
		}

		finish();
		DriverApplication.resetState(this, restart);
    }

	private static void setMenuItemChecked(MenuItem item, boolean checked) {
		if ( item != null ) {
			item.setChecked(checked);
		}
	}

	private static void setMenuItemEnabled(MenuItem item, boolean enabled) {
		if ( item != null ) {
			item.setEnabled(enabled);
		}
	}

	private static void setMenuItemVisible(MenuItem item, boolean visible) {
		if ( item != null ) {
			item.setVisible(visible);
		}
	}

	/**
	 * Delivers a login passed with the starting intent to the driver, then removes the extra so a
	 * later service reconnect does not log in again.
	 */
	private static void passLoginExtra(AppController driver, Intent startedIntent) {
		LoginInfo info = startedIntent.getParcelableExtra("login");
		if ( info != null ) {
			driver.login(info);
			startedIntent.removeExtra("login");
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		// Three start paths: a restart in progress finishes this instance, an uninitialized app is
		// restarted on the next UI pass, and otherwise the screen is built normally.
		if ( DriverApplication.isInternalStart ) {
			super.onCreate(savedInstanceState);

			finish();
		} else if ( !DriverApplication.initialized ) {
			super.onCreate(savedInstanceState);

			UiThread.post(new Runnable() {
				@Override public void run() {
					restartApplication();
				}
			});
		} else {
			// The service is started at most once. isAppClosing is set only after startService
			// succeeds. If starting throws, quitApp shuts the screen down.
			if ( !DriverApplication.isAppClosing && !DriverApplication.stopped ) {
				try {
					startService(new Intent(this, DriverService.serviceClass));
					DriverApplication.isAppClosing = true;
				} catch (Throwable e) {
					quitApp();
				}
			}
			super.onCreate(savedInstanceState);
			// Cleared here and set again only while preferences are open (see openPreferences and
			// request 204).
			stayRegistered = false;

			boolean isLandscape = CellUtils.isLandscapeMode(getBaseContext());

			// The right-to-left layout is chosen when AppSettings.isRtl is set; contentReady
			// reports whether it could be set.
			setLayoutSafely(AppSettings.isRtl ? R.layout.main_rtl : R.layout.main, false);
			if ( contentReady ) {
				rootView = findViewById(R.id.main);
				// From API 20 insets come through the standard listener; below it the top PadView
				// reports them through its own listener interface.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
					rootView.setOnApplyWindowInsetsListener(new InsetsListener());
				contentContainer = (ViewGroup) rootView.findViewById(R.id.content);
				tabsContainer = (ViewGroup) rootView.findViewById(R.id.tabs);
				tabsLandContainer = (ViewGroup) rootView.findViewById(R.id.tabs_land);
				topPad = (PadView) rootView.findViewById(R.id.pad_top);
				rightPad = rootView.findViewById(R.id.pad_right);
				bottomPad = rootView.findViewById(R.id.pad_bottom);

				{
					PadInsetsHandler padHandler = new PadInsetsHandler();
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ) {
						topPad.setMyOnApplyWindowInsetsListener(padHandler);
					}
				}

				ViewGroup activeTabsContainer;
				// Only the container that matches the orientation gets the tab buttons; the other
				// one is hidden and stays empty.
				if ( isLandscape ) {
					activeTabsContainer = tabsLandContainer;
					tabsContainer.setVisibility(View.GONE);
				} else {
					activeTabsContainer = tabsContainer;
					tabsLandContainer.setVisibility(View.GONE);
				}

				// The add order fixes each tab's index and must match the tabScreens slots and
				// createTab's switch. The chat badge starts from TrackingStore.pendingCount.
				try {
					addTab(R.drawable.ic_tab_info, activeTabsContainer);
					addTab(R.drawable.ic_tab_zones, activeTabsContainer);
					addTab(R.drawable.ic_tab_orders, activeTabsContainer);
					addTab(R.drawable.ic_tab_chat, activeTabsContainer);
					setTabBadge(3, TrackingStore.pendingCount, activeTabsContainer);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					showOutOfMemoryError();
					contentReady = false;
				} catch (Throwable e) {
					e.printStackTrace();
					contentReady = false;
				}
			}
			if ( !contentReady ) {
				showStartFailureDialog();
			} else {
				// Preloads menu icons that are not cached yet. Index i links menuIcons,
				// menuDrawables and, in createMenu, menuItemIds. Running out of memory only skips
				// that icon and shows one toast.
				int[] menuIds = TrackingStore.menuIcons;
				Drawable[] menuDrawables = TrackingStore.menuDrawables;
				boolean outOfMemory = false;
				for (int i = 0; i < menuIds.length; i++) {
					if ( menuDrawables[i] == null ) try {
						menuDrawables[i] = ContextCompat.getDrawable(this, menuIds[i]);
					} catch (OutOfMemoryError e) {
						outOfMemory = true;
					} catch (Throwable ignore) {

					}
				}
				if ( outOfMemory ) {
					ToastUtils.showToast(this, R.string.OutOfMemory, false);
				}

				// On a fresh start the tab comes from the intent extra, which is removed so it
				// applies once. On a restore the tab, the theme action state and the tab bundles
				// come from saved state. The bundles are parked on the intent so createTab can
				// pick them up when it builds the info and chat screens.
				if ( savedInstanceState == null ) {
					Intent startedIntent = getIntent();
					if ( startedIntent != null ) {
						currentTab = startedIntent.getIntExtra("tab", 0);
						startedIntent.removeExtra("tab");
						setIntent(startedIntent);
					}
				} else {
					currentTab = savedInstanceState.getInt("tab", 0);
					switchThemeState = savedInstanceState.getInt("switch_theme_button", 0);

					Intent intent = getIntent();
					if ( intent != null ) {
						Bundle b = savedInstanceState.getBundle("info");
						if ( b != null ) intent.putExtra("info", b);
						b = savedInstanceState.getBundle("chat");
						if ( b != null ) intent.putExtra("chat", b);
					}
				}
			}
		}
	}

	@Override public void onMapLoaded() {
		// Clearing the flag means the checks in onStart and selectTab repeat setupMap only after
		// the flag has been set to true again.
		TrackingStore.isOnline = false;
		OrderInfoPanel infoTab = getInfoTab();
		if ( infoTab != null )
			infoTab.setupMap();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return createMenu(menu, false);
	}

	/**
	 * Returns false without inflating when memory is low. The quit item is added only when
	 * withQuit is set, which showMenu does on tab 0. Before API 11 the cached drawables are set as
	 * item icons, and inflation errors are swallowed with whatever was inflated kept.
	 */
	public boolean createMenu(Menu menu, boolean withQuit) {
		boolean created;
		if ( !hasEnoughMemory() ) {
			showOutOfMemoryError();
			created = false;
		} else {
			created = super.onCreateOptionsMenu(menu);
			try {
				MenuInflater menuInflater = getMenuInflater();
				menuInflater.inflate(R.menu.main, menu);
				if ( withQuit ) {
					menuInflater.inflate(R.menu.quit, menu);
				}
				created = true;
				FontUtils.applyRegularToMenu(menu);
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
					int[] menuItemIds = TrackingStore.menuItemIds;
					Drawable[] menuDrawables = TrackingStore.menuDrawables;
					for (int i = 0; i < menuItemIds.length; i++) {
						Drawable drawable = menuDrawables[i];
						if ( drawable != null ) {
							MenuItem item = menu.findItem(menuItemIds[i]);
							if ( item != null ) {
								item.setIcon(drawable);
							}
						}
					}
				}
			} catch (Throwable ignore) {

			}
		}
		return created;
	}

	private OrderInfoPanel getInfoTab() {
		return (OrderInfoPanel) tabScreens[0];
	}

	private ZonesView getZonesTab() {
		return (ZonesView) tabScreens[1];
	}

	private ZonesView getOrdersTab() {
		return (ZonesView) tabScreens[2];
	}

	private ChatTab getChatTab() {
		return (ChatTab) tabScreens[3];
	}

	/**
	 * Builds the screen for a slot. The info and chat screens take the saved bundle from the
	 * intent and remove it so it is restored only once. The info panel is registered with the
	 * service if one is already bound; an unknown position returns null.
	 */
	private AbstractScreenView createTab(int position, ViewGroup container) {
		AbstractScreenView screenView = null;
		Bundle data;
		Intent startedIntent;
		switch (position) {
			case 0:
				startedIntent = getIntent();
				data = null;
				if ( startedIntent != null ) {
					data = startedIntent.getBundleExtra("info");
					startedIntent.removeExtra("info");
				}

				OrderInfoPanel infoPanel = new OrderInfoPanel(this, container, data);
				if ( driverService != null )
					driverService.addListener(infoPanel);
				screenView = infoPanel;

				break;
			case 1:
				screenView = new ZonesView(this, container, null);
				break;
			case 2:
				screenView = new ZonesView(this, container, "orders");
				break;
			case 3:
				startedIntent = getIntent();
				data = null;
				if ( startedIntent != null ) {
					data = startedIntent.getBundleExtra("chat");
					startedIntent.removeExtra("chat");
				}

				ChatTab chatTab = new ChatTab(this, container, data);
				screenView = chatTab;

				break;
		}
		return screenView;
	}

	/**
	 * Shows the count on the tab's badge view or hides the badge when the count is 0 or less. For
	 * example, 5 shows "5" and 12 shows "9+".
	 */
	private void setTabBadge(int index, int count, ViewGroup tabsContainer) {
		if ( tabsContainer != null ) {
			int tabsCount = tabsContainer.getChildCount();
			if ( tabsCount != 0 && index <= tabsCount ) {
				View tab = tabsContainer.getChildAt(index);
				TextView newEventCountView = (TextView) tab.findViewById(R.id.tab_new_event);
				if ( newEventCountView != null ) {
					ViewUtils.setVisibility(newEventCountView, count > 0 ? View.VISIBLE : View.GONE);
					if ( count > 0 ) {
						newEventCountView.setText(count <= 9 ? String.valueOf(count) : "9+");
					}
				}
			}
		}
	}

	@Override protected void onStart() {
		super.onStart();
		if ( contentReady ) {
			// The first start builds the tab through selectTab; later starts show the existing
			// screen again and finish a pending map setup on the info tab.
			AbstractScreenView currentTabScreen = tabScreens[currentTab];
			if ( currentTabScreen == null ) {
				selectTab(currentTab);
			} else {
				if ( currentTab == 0 && TrackingStore.isOnline )
					onMapLoaded();
				currentTabScreen.onShow();
			}
			requestPermissions();
		}
	}

	/**
	 * Updates the selected state in both tab containers and hides every other screen at once. The
	 * screen itself is built and shown in a posted task, which does nothing if another selectTab
	 * has changed currentTab before it runs.
	 */
	private void selectTab(final int position) {
		currentTab = position;
		if ( tabsContainer != null ) {
			int childCount = tabsContainer.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View view = tabsContainer.getChildAt(i);
				if ( view != null )
					view.setSelected(i == position);
			}
		}
		if ( tabsLandContainer != null ) {
			int landChildCount = tabsLandContainer.getChildCount();
			for (int i = 0; i < landChildCount; ++i) {
				View view = tabsLandContainer.getChildAt(i);
				if ( view != null )
					view.setSelected(i == position);
			}
		}

		for (int i = 0; i < tabScreens.length; ++i) {
			if ( i != position ) {
				AbstractScreenView screen = tabScreens[i];
				if ( screen != null )
					screen.onHide();
			}
		}

		UiThread.post(new Runnable() {
			@Override public void run() {
				if ( position == currentTab ) {
					if ( contentContainer != null ) {
						AbstractScreenView screen = tabScreens[position];
						if ( screen == null )
							tabScreens[position] = screen = createTab(position, contentContainer);

						if ( screen != null ) {
							screen.onShow();

							if ( position == 0 && TrackingStore.isOnline )
								onMapLoaded();

							// A pending chat opens under a label chosen by the id's sign: an id
							// starting with "-" is labelled as the client and any other id as the
							// operator.
							if ( position == 3 && !TextUtils.isEmpty(pendingOrderId) ) {
								ChatItem item = new ChatItem(pendingOrderId, pendingOrderId.startsWith("-") ? getString(R.string.Client) : getString(R.string.Operator), null);
								((ChatTab) screen).openItem(item);
								pendingOrderId = null;
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The click listener keeps the index the view gets in this container, so tabs must be added in
	 * slot order.
	 */
	private void addTab(int iconId, ViewGroup tabsContainer) {
		int index = tabsContainer.getChildCount();
		View view = getLayoutInflater().inflate(R.layout.tab, tabsContainer, false);
		tabsContainer.addView(view);
		view.setFocusable(true);

		ImageView imageView = (ImageView) view.findViewById(R.id.tabImage);
		imageView.setImageResource(iconId);

		view.setOnClickListener(new TabClickListener(index));
	}

	private class TabClickListener implements View.OnClickListener, Runnable {
		private final int index;

		TabClickListener(int index) {
			this.index = index;
		}

		@Override public void onClick(View v) {
			UiThread.post(this);
		}

		@Override public void run() {
			// Tapping the current tab does nothing, except for the chat tab, which is selected
			// again so a pending order chat can open.
			if ( index != currentTab || index == 3 ) {
				selectTab(index);
			}
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("tab", currentTab);
		outState.putInt("switch_theme_button", switchThemeState);
		// Saved as true when there is no action bar or it is hidden; onPostCreate toggles
		// fullscreen again on restore.
		outState.putBoolean("fullscreen", actionBar == null || actionBar.getVisibility() == View.GONE);

		saveTabState(outState);
	}

	/**
	 * Only non-empty bundles are stored, under "info" and "chat", the same keys onCreate and
	 * createTab read back.
	 */
	private void saveTabState(Bundle outState) {
		OrderInfoPanel infoTab = getInfoTab();
		if ( infoTab != null ) {
			Bundle data = new Bundle();
			infoTab.saveMapState(data);
			if ( !data.isEmpty() ) {
				outState.putBundle("info", data);
			}
		}
		ChatTab chatTab = getChatTab();
		if ( chatTab != null ) {
			Bundle data = new Bundle();
			chatTab.saveState(data);
			if ( !data.isEmpty() ) {
				outState.putBundle("chat", data);
			}
		}
	}

	/**
	 * Back first closes an open popup session. On the info tab it goes to the panel, then leaves
	 * fullscreen, then asks to quit. The chat tab closes an open chat before going back to the
	 * info tab, and any other tab returns to the info tab.
	 */
	@Override public void onBackPressed() {
		if ( popupSession != null && popupSession.isShowing() ) {
			popupSession.dismiss();
			popupSession = null;
		} else if ( currentTab == 0 ) {
			OrderInfoPanel infoTab = getInfoTab();
			if ( infoTab == null || infoTab.handleBack() )
				return;

			// The count starts at 1 and toggleFullscreen resets it to 0. So in fullscreen a back
			// press restores the bars, and with the bars visible it shows the quit dialog.
			if ( backPressCount < 2 && actionBar != null && actionBar.getVisibility() != View.VISIBLE ) {
				++backPressCount;
				toggleFullscreen();
			} else {
				showQuitDialog();
			}
		} else if ( currentTab == 3 ) {
			if ( getChatTab().hasChat() ) {
				getChatTab().resetChat();
			} else {
				selectTab(0);
			}
		} else {
			selectTab(0);
		}
	}

	@Override protected void onStop() {
		super.onStop();
		if ( currentTab >= 0 ) {
			AbstractScreenView screen = tabScreens[currentTab];
			if ( screen != null )
				screen.onHide();
		}
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if ( savedInstanceState != null && savedInstanceState.getBoolean("fullscreen", false) )
			toggleFullscreen();
	}

	@Override protected void onDestroy() {
		AbstractScreenView[] screenViews = tabScreens;
		for (int i = 0; i < screenViews.length; ++i) {
			AbstractScreenView screen = screenViews[i];
			if ( screen != null ) {
				screen.destroy();
				screenViews[i] = null;
			}
		}
		if ( contentContainer != null ) {
			contentContainer.removeAllViews();
		}
		AppController driver = driverService;
		if ( driver != null ) {
			OrderInfoPanel infoTab = getInfoTab();
			if ( infoTab != null )
				driver.removeListener(infoTab);
		}
		rootView = null;
		contentContainer = null;
		tabsContainer = null;
		tabsLandContainer = null;
		topPad = null;
		rightPad = null;
		bottomPad = null;
		super.onDestroy();
	}

	/**
	 * Repeats onCreate's start paths for an instance that is already running; the service is
	 * started only while isAppClosing is still false.
	 */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if ( DriverApplication.isInternalStart ) {
			finish();
        } else if ( !DriverApplication.initialized ) {
			UiThread.post(new Runnable() {
				@Override public void run() {
					restartApplication();
				}
			});
		} else {
			if (!DriverApplication.isAppClosing) try {
				startService(new Intent(this, DriverService.serviceClass));
				DriverApplication.isAppClosing = true;
			} catch (Throwable e) {
				quitApp();
			}
		}
	}

	/**
	 * Once the content is ready, the info panel starts receiving service events and any login
	 * extra from the starting intent is passed on.
	 */
	@Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		super.onServiceConnected(componentName, iBinder);
		if ( contentReady ) {
			OrderInfoPanel infoTab = getInfoTab();
			if ( infoTab != null )
				driverService.addListener(infoTab);
			Intent startedIntent = getIntent();
			if ( startedIntent != null && startedIntent.hasExtra("login") )
				passLoginExtra(driverService, startedIntent);
		}
	}

	/**
	 * Same detach, unbind and screen teardown as shutdown, but without finishing; the base class
	 * then performs the restart.
	 */
	@Override public void restartApplication() {
		AppController driver = driverService;
		if ( driver != null ) {
			driver.unregisterComponent(this);
			OrderInfoPanel infoTab = getInfoTab();
			if ( infoTab != null )
				driver.removeListener(infoTab);
			driverService = null;
		}
		try {
			getApplicationContext().unbindService(this);
		} catch (Throwable ignore) {

		}
		AbstractScreenView[] screenViews = tabScreens;
		for (int i = screenViews.length - 1; i >= 0; --i) {
			AbstractScreenView screen = screenViews[i];
			if ( screen != null ) {
				screen.onHide();
				screen.destroy();
				screenViews[i] = null;
			}
		}
		if ( contentContainer != null ) {
			contentContainer.removeAllViews();
		}
		super.restartApplication();
	}

	/**
	 * Ignored while a relaunch is in progress. After shutting down, stopped keeps onCreate from
	 * starting the driver service again. The driver service is stopped and the registered services
	 * are stopped and started again.
	 */
	@Override public void finishActivity() {
		if ( !leaving ) {
			shutdown(false);
			DriverApplication.stopped = true;
			DriverApplication.stopDriverService(this);
			DriverApplication.stopRegisteredServices(this);
			DriverApplication.startRegisteredServices(this);
		}
	}

	/**
	 * Finishes and restarts this screen with the same intent, carrying the current tab and the tab
	 * state bundles. CLEAR_TOP makes the new instance replace existing ones above it in the task.
	 */
	@Override public void relaunchScreen() {
		if ( !leaving ) {
			leaving = true;

			finish();
			Intent intent = getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tab", currentTab);
			Bundle data = new Bundle(2);
			saveTabState(data);
			if ( !data.isEmpty() )
				intent.putExtras(data);

			startIntentSafely(intent);
		}
	}

	@Override public boolean isDriverOnline() {
		AppController driver = driverService;
		return driver != null && driver.isOnline();
	}

	/**
	 * Re-prepares a menu that is still held. From API 11 it invalidates the menu and dismisses the
	 * popup so it is rebuilt next time; before that an unheld menu is closed instead.
	 */
	@Override public void refreshMenu() {
		boolean prepared = false;
		if ( optionsMenu != null ) {
			Menu menu = optionsMenu.get();
			if ( menu != null ) {
				prepared = true;
				onPrepareOptionsMenu(menu);
			}
		}
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			invalidateOptionsMenu();
			if ( this.popupMenu != null ) {
				PopupMenu popupMenu = this.popupMenu.get();
				if ( popupMenu != null ) {
					popupMenu.dismiss();
				}
			}
		} else if ( !prepared ) {
			closeOptionsMenu();
		}
	}

	@Override public void loadCityMap() {
		TrackingStore.cityChanged = true;
		// Without a checked map and when loading the file fails, a dialog reports the missing city
		// file and relaunches on confirm; otherwise the screen is relaunched directly.
		if ( !TrackingStore.mapChecked && !loadMapFile() ) {
			DialogParams params = new DialogParams();
			params.negativeText = getResources().getString(R.string.FileThisCityNotFound);
			params.positiveListener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialogInterface, int i) {
					relaunchScreen();
				}
			};
			showItem(params);
		} else {
			relaunchScreen();
		}
	}

	/**
	 * Request codes match the launches in this class: 200 manage zones, 202 change zone, 204
	 * preferences and 207 the web view. The result codes are handled as each child screen returns
	 * them.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ChatItem subzone;
		switch ( requestCode ) {
			case 1:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			case 200:
				if ( resultCode == RESULT_OK )
					refreshZoneTabs();
				break;
			case 202:
				// A chosen subzone is sent through a DriverCallback that is attached before the
				// request. The driver leaves home from the IN_HOME state and changes zone
				// otherwise, and the zone lists reload when the "resort" extra is set.
				if ( resultCode == 100 && data != null ) {
					subzone = data.getParcelableExtra("subzone");
					setProgressVisible(true);
					DriverCallback callback = new DriverCallback();
					if ( driverService != null )
						driverService.setUpdating(true);
					attachHelper(callback);
					if ( "IN_HOME".equals(TrackingStore.stateText) ) {
						callback.leaveHome(subzone.id);
					} else {
						callback.changeZone(subzone.id);
					}
					if ( data.getBooleanExtra("resort", false) )
						refreshZoneTabs();
				} else if ( resultCode == 104 ) {
					refreshZoneTabs();
				}
				break;
			case 204:
				// Preferences have returned, so the flag set in openPreferences is cleared before
				// the result is handled.
				stayRegistered = false;

				switch ( resultCode ) {
					case 101:
						if ( driverService != null )
							driverService.reset();
						restartApplication();
						break;
					case 102:
						relaunchScreen();
						break;
					case 103:
						finishActivity();
						break;
				}
				break;
			case 207:
				switch ( resultCode ) {
					// 105 returns to tab 0; 108 shuts the screen down through quitApp.
					case 105:
						showEmpty();
						break;
					case 108:
						quitApp();
						break;
				}
				break;
			case 212:
				if ( resultCode == 110 && data != null ) {
					// This opens the chat for the returned order through openOrderChat.
					if ( data.hasExtra("order") )
						openOrderChat(data.getStringExtra("order"));
				}
				break;
			case 214:
				if ( resultCode == RESULT_OK )
					refreshOrdersTab();
				break;
		}
	}

	/**
	 * Reloads the zone lists of both the zones and the orders tabs, skipping any that have not
	 * been built yet.
	 */
	private void refreshZoneTabs() {
		ZonesView zonesTab = getZonesTab();
		if ( zonesTab != null )
			zonesTab.reloadZones();
		zonesTab = getOrdersTab();
		if ( zonesTab != null )
			zonesTab.reloadZones();
	}

	private void refreshOrdersTab() {
		ZonesView ordersTab = getOrdersTab();
		if ( ordersTab != null )
			ordersTab.reloadOrders();
	}

	private void startPanic() {
		OrderInfoPanel infoTab = getInfoTab();
		if ( infoTab != null )
			infoTab.showPreAlarm();
	}

	/**
	 * A new connection also registers the info panel with the driver service when the panel
	 * already exists.
	 */
	@Override protected boolean connectDriverService() {
		boolean connected = super.connectDriverService();
		if ( connected ) {
			AppController driver = driverService;
			if ( driver != null ) {
				OrderInfoPanel infoTab = getInfoTab();
				if ( infoTab != null ) {
					driver.addListener(infoTab);
				}
			}
		}
		return connected;
	}

	@Override public void showEmpty() {
		selectTab(0);
	}

	@Override public void quitApp() {
		// Shuts the screen down. It restarts only in user mode.
		shutdown(TrackingStore.isUserMode());
	}

	/**
	 * Location already granted triggers the location settings request; otherwise it is asked for.
	 * From API 16 storage and phone state are asked for too. Request code 0 is what
	 * onRequestPermissionsResult checks.
	 */
	public void requestPermissions() {
		List<String> permissions = new ArrayList<String>();
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
			DriverApplication.locationGranted = true;
			DriverApplication.requestLocationSettings(this);
		} else {
			DriverApplication.locationGranted = false;
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if ( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
				permissions.add(Manifest.permission.READ_PHONE_STATE);
			}
		}
		if ( permissions.size() > 0 ) {
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
		}
	}

	/**
	 * Adds the overflow menu action at the end of the action bar and widens it to the menu width
	 * dimension; a failed resize is ignored.
	 */
	@Override public void showMenuAction(boolean value) {
		PriravikActionBar actionBar = this.actionBar;
		if ( actionBar != null && shouldShowOverflowMenu(this) ) {
			if ( value ) {
				actionBar.addAction(new MenuAction());
				View actionView = actionBar.getActionAt(actionBar.getActionCount() - 1);
				if ( actionView != null ) {
					ViewGroup.LayoutParams layoutParams = actionView.getLayoutParams();
					if ( layoutParams != null ) {
						try {
							layoutParams.width = getResources().getDimensionPixelSize(R.dimen.actionbar_menu_width);
							actionView.setLayoutParams(layoutParams);
						} catch (Throwable ignore) {

						}
					}
				}
			}
		}
	}

	/**
	 * The badge goes on the chat tab in the container that matches the current orientation.
	 */
	@Override public void showMessage(int count) {
		ViewGroup tabsContainer;
		if ( CellUtils.isLandscapeMode(this) ) {
			tabsContainer = this.tabsLandContainer;
		} else {
			tabsContainer = this.tabsContainer;
		}
		if ( tabsContainer != null )
			setTabBadge(3, count, tabsContainer);
	}

	/**
	 * An empty id or "0" is rejected with a canceled-order toast. Otherwise the id is stored and
	 * the chat tab is selected, and selectTab opens it.
	 */
	@Override public boolean openOrderChat(String orderId) {
		if ( TextUtils.isEmpty(orderId) || orderId.equals("0") ) {
			ToastUtils.showToast(this, R.string.ThisOrderIsAlreadyCanceled, false);
			return false;
		}
		pendingOrderId = orderId;
		selectTab(3);
		return true;
	}

	/**
	 * Uses the info panel's drive data when the panel exists and falls back to the base behaviour
	 * without it.
	 */
	@Override public void driveOrder() {
		OrderInfoPanel infoTab = getInfoTab();
		if ( infoTab == null )
			super.driveOrder();
		else
			super.drive(infoTab.getDriveData());
	}

	@Override public void onFatalError() {
		if ( !errorShown ) {
			errorShown = true;
			showStartFailureDialog();
		}
	}

	@Override public void showAutoAssignAction() {
		PriravikActionBar actionBar = this.actionBar;
		if ( actionBar != null && !TrackingStore.isPaused ) {
			// The action goes at index 1 when showDayNightAction has put the theme action at index
			// 0. It starts hidden until updateAutoAssignAction runs, which uses the same index and
			// expects a FrameLayout whose first child is an ImageView.
			int index = switchThemeState > 0 ? 1 : 0;
			actionBar.addAction(autoAssignAction, index);
			ViewUtils.setVisibility(actionBar.getActionAt(index), View.GONE);
		}
	}

	@Override public void updateAutoAssignAction() {
		PriravikActionBar actionBar = this.actionBar;
		// Expects the layout showAutoAssignAction placed at this index. The icon follows pageSize
		// > 0, and the action is hidden while paused, with no state, or in the IN_HOME state.
		if ( actionBar != null ) {
			int index = switchThemeState > 0 ? 1 : 0;
			FrameLayout layout = (FrameLayout) actionBar.getActionAt(index);
			if ( layout != null ) {
				ImageView actionButton = (ImageView) layout.getChildAt(0);
				if ( actionButton != null ) {
					actionButton.setImageDrawable(ContextCompat.getDrawable(this, TrackingStore.pageSize > 0 ? R.drawable.ic_on_auto : R.drawable.ic_off_auto));
					ViewUtils.setVisibility(actionBar.getActionAt(index),
							TrackingStore.isPaused || TextUtils.isEmpty(TrackingStore.stateText) || "IN_HOME".equals(TrackingStore.stateText) ? View.GONE : View.VISIBLE);
				}
			}
		}
	}

	@Override public void openMap() {
		OrderInfoPanel infoTab = getInfoTab();
		if ( infoTab != null )
			infoTab.updateViews();
		ZonesView zonesTab = getZonesTab();
		if ( zonesTab != null )
			zonesTab.updateViews();
		zonesTab = getOrdersTab();
		if ( zonesTab != null )
			zonesTab.updateViews();
		ChatTab chatTab = getChatTab();
		if ( chatTab != null )
			chatTab.updateViews();
	}

	/**
	 * Sets stayRegistered only when the preferences screen actually started; request 204 clears it
	 * when it returns.
	 */
	public boolean openPreferences() {
		boolean started = true;
		try {
			startActivityForResult(new Intent(this, PreferencesActivity.activityClass), 204);
			stayRegistered = true;
		} catch (Throwable e) {
			ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
			started = false;
		}
		return started;
	}

	@Override public PriravikActionBar getActionBarView() {
		return actionBar;
	}

	@Override public boolean isConnected() {
		return true;
	}

	@Override public boolean isReady() {
		return false;
	}

	@Override public void openManageZones(String type) {
		startActivityForResult(new Intent(this, ManageZonesActivity.class).putExtra("type", type), 200);
	}

	@Override public void openChangeZone() {
		startActivityForResult(new Intent(this, ChangeZoneActivity.class), 202);
	}

	/**
	 * From API 20: turns the system window insets into a Rect for applyInsets and consumes them so
	 * children do not apply them again. Null insets clear the pads and return null.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private class InsetsListener extends PadInsetsHandler implements View.OnApplyWindowInsetsListener {

		@Override
		public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
			WindowInsets windowInsets = null;
			if ( insets == null ) {
				applyInsets(null);
			} else {
				applyInsets(new Rect(
						insets.getSystemWindowInsetLeft(),
						insets.getSystemWindowInsetTop(),
						insets.getSystemWindowInsetRight(),
						insets.getSystemWindowInsetBottom()
				));
				windowInsets = insets.consumeSystemWindowInsets();
			}
			return windowInsets;
		}
	}

	private class PadInsetsHandler implements PadView.WindowInsetsListener {

		/**
		 * Sizes the top, right and bottom pads to the insets, or to 0 when there are none. While
		 * the action bar is hidden the info panel gets the insets directly, since the pads are
		 * hidden then.
		 */
		@Override public void applyInsets(Rect insets) {
			insetsRect = insets;

			PadView topPad = MainActivity.this.topPad;
			View rightPad = MainActivity.this.rightPad;
			View bottomPad = MainActivity.this.bottomPad;

			if ( insets == null ) {
				if ( topPad != null ) ViewUtils.setHeight(topPad, 0);
				if ( rightPad != null ) ViewUtils.setWidth(rightPad, 0);
				if ( bottomPad != null ) ViewUtils.setHeight(bottomPad, 0);
			} else {
				if ( topPad != null ) ViewUtils.setHeight(topPad, insets.top);
				if ( rightPad != null ) ViewUtils.setWidth(rightPad, insets.right);
				if ( bottomPad != null ) ViewUtils.setHeight(bottomPad, insets.bottom);
			}

			if ( actionBar != null && actionBar.getVisibility() == View.GONE ) {
				OrderInfoPanel infoTab = getInfoTab();
				if ( infoTab != null )
					infoTab.setInsets(insets);
			}
		}
	}

	@Override public void refresh() {
		// Refreshes only the visible screen; screens not built yet are skipped.
		if ( currentTab >= 0 ) {
			AbstractScreenView screen = tabScreens[currentTab];
			if ( screen != null )
				screen.refresh();
		}
	}

	@Override public void showStatus() {
		super.showStatus();
		OrderInfoPanel infoTab = getInfoTab();
		if ( infoTab != null )
			infoTab.refreshLocationState();
	}

	@Override public void showRetry() {
		super.showRetry();
		OrderInfoPanel infoTab = getInfoTab();
		if ( infoTab != null )
			infoTab.restartAlarmPolling();
	}

	/**
	 * Does nothing without an action bar or root view. Hiding removes the bars, tabs and pads, and
	 * from API 19 switches to immersive mode with the stored insets given to the info panel.
	 * Showing brings back the tabs for the current orientation and clears the panel's insets.
	 */
	public void toggleFullscreen() {
		final PriravikActionBar actionBar = this.actionBar;
		final View rootView = this.rootView;
		if ( actionBar == null || rootView == null )
			return;

		backPressCount = 0;

		final PadView topPad = this.topPad;
		final View rightPad = this.rightPad, bottomPad = this.bottomPad;

		if ( actionBar.getVisibility() == View.VISIBLE ) {
			actionBar.setVisibility(View.GONE);
			if ( tabsContainer != null )
				tabsContainer.setVisibility(View.GONE);
			if ( tabsLandContainer != null )
				tabsLandContainer.setVisibility(View.GONE);

			if ( topPad != null )
				topPad.setVisibility(View.GONE);
			if ( rightPad != null )
				rightPad.setVisibility(View.GONE);
			if ( bottomPad != null )
				bottomPad.setVisibility(View.GONE);
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
				OrderInfoPanel infoTab = getInfoTab();
				if ( infoTab != null ) {
					infoTab.setInsets(insetsRect);
				}
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
			}

		} else {
			actionBar.setVisibility(View.VISIBLE);
			ViewGroup activeTabs, nonActiveTabs;
			if ( CellUtils.isLandscape(getResources().getConfiguration()) ) {
				activeTabs = tabsLandContainer;
				nonActiveTabs = tabsContainer;
			} else {
				activeTabs = tabsContainer;
				nonActiveTabs = tabsLandContainer;
			}
			if ( activeTabs != null )
				activeTabs.setVisibility(View.VISIBLE);
			if ( nonActiveTabs != null )
				nonActiveTabs.setVisibility(View.GONE);
			if ( topPad != null )
				topPad.setVisibility(View.VISIBLE);
			if ( rightPad != null )
				rightPad.setVisibility(View.VISIBLE);
			if ( bottomPad != null )
				bottomPad.setVisibility(View.VISIBLE);
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
				OrderInfoPanel infoTab = getInfoTab();
				if ( infoTab != null ) {
					infoTab.setInsets(null);
				}
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showMenu(final View actionView) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			try {
				// Dropping the held options menu stops refreshMenu from re-preparing a menu that
				// is no longer shown.
				optionsMenu = null;
				final PopupMenu popupMenu = new PopupMenu(this, actionView);
				Menu menu = popupMenu.getMenu();
				if ( createMenu(menu, currentTab == 0) && onPrepareOptionsMenu(menu) ) {

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override public boolean onMenuItemClick(MenuItem item) {
							return onOptionsItemSelected(item);
						}
					});
					this.popupMenu = new WeakReference<PopupMenu>(popupMenu);

					popupMenu.show();
					// After showing, the popup's list adapter is wrapped through the reflected
					// fields. When the font scale is above 1 the popup is widened on the next UI
					// pass.
					if ( popupWindowField != null && popupField != null ) {
						Object menuPopupHelper = popupField.get(popupMenu);
						if ( menuPopupHelper != null ) {
							Object popupWindow = popupWindowField.get(menuPopupHelper);
							if ( popupWindow instanceof ListPopupWindow ) {
								final ListPopupWindow listPopupWindow = (ListPopupWindow) popupWindow;
								final ListView listView = listPopupWindow.getListView();
								if ( listView != null ) {
									ListAdapter listAdapter = listView.getAdapter();
									if ( listAdapter != null ) {
										final ListAdapterWrapper adapter = new ListAdapterWrapper(this, listAdapter);
										adapter.setRecyclingEnabled(true);
										listView.setAdapter(adapter);

										final float f = AppSettings.fontScale;
										if ( f > 1 ) UiThread.post(new Runnable() {
											@Override public void run() {
												View rootView = listView.getRootView();
												ViewGroup contentContainer = MainActivity.this.contentContainer;
												// Skips the resize when the list shares the
												// activity's root view. Example: a 300 px list at
												// scale 1.2 becomes (int)(360 + .5) = 360 px. A 320
												// px popup root then becomes 360 - 300 + 320 = 380
												// px. A global layout is dispatched afterwards so
												// the popup relays itself out.
												if ( contentContainer != null && rootView != contentContainer.getRootView() ) {
													int listViewWidth = listView.getWidth();
													int itemWidth = (int) (listViewWidth * f + .5);
													listPopupWindow.setWidth(itemWidth);
													listPopupWindow.setContentWidth(itemWidth);
													itemWidth = itemWidth - listViewWidth + rootView.getWidth();
													rootView.setMinimumWidth(itemWidth);
													ViewGroup.LayoutParams lp = rootView.getLayoutParams();
													if ( lp != null ) {
														lp.width = itemWidth;
														rootView.setLayoutParams(lp);
													}
													UiThread.post(new Runnable() {
														@Override public void run() {
															actionView.getViewTreeObserver().dispatchOnGlobalLayout();
														}
													});
												}
											}
										});
									}
								}
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				showOutOfMemoryError();
			} catch (Throwable ignore) {

			}
		}
	}

	/**
	 * Returns false only for a null menu. The tariff item appears with its name only when both
	 * tariff name and code are set. Auto-assign is hidden in the IN_HOME state and disabled while
	 * paused, and stop shows only in EMPTY or PAUSED. Panic needs a state other than IN_HOME plus
	 * either the alarm button setting or driver mode.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = false;
		if ( menu != null ) {
			super.onPrepareOptionsMenu(menu);

			String state = TrackingStore.stateText;
			MenuItem autoAssignMenuItem = menu.findItem(R.id.menu_auto_assign);
			MenuItem stopMenuItem = menu.findItem(R.id.menu_stop);
			MenuItem panicMenuItem = menu.findItem(R.id.menu_panic);
			MenuItem tariffItem = menu.findItem(R.id.menu_web);

			if ( !TextUtils.isEmpty(TrackingStore.tariffName) && !TextUtils.isEmpty(TrackingStore.tariffCode) ) {
				tariffItem.setTitle(TrackingStore.tariffName);
				setMenuItemVisible(tariffItem, true);
			} else {
				setMenuItemVisible(tariffItem, false);
			}
			setMenuItemChecked(autoAssignMenuItem, TrackingStore.pageSize > 0);
			setMenuItemEnabled(autoAssignMenuItem, !TrackingStore.isPaused);
			setMenuItemChecked(panicMenuItem, TrackingStore.userMode > 0);
			setMenuItemVisible(autoAssignMenuItem, !"IN_HOME".equals(state));
			setMenuItemVisible(stopMenuItem, "EMPTY".equals(state) || "PAUSED".equals(state));
			setMenuItemVisible(panicMenuItem, !"IN_HOME".equals(state) && (AppSettings.alarmButton || TrackingStore.isDriverMode()));
			setMenuItemVisible(menu.findItem(R.id.menu_buy_shift), TrackingStore.isStopped);

			optionsMenu = new WeakReference<Menu>(menu);
			prepared = true;
		}
		return prepared;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if ( item != null ) {
			int id = item.getItemId();
			if ( id == R.id.menu_auto_assign ) {
				// The progress shows until a callback's onResult calls setProgressVisible(false).
				setProgressVisible(true);
				// Turns auto-assign off only when the item is checked and pageSize is positive; in
				// every other case it is turned on.
				if ( item.isChecked() && TrackingStore.pageSize > 0 ) {
					item.setChecked(false);
					new AutoAssignCallback().disableAutoAssign();
				} else {
					item.setChecked(true);
					new AutoAssignCallback().enableAutoAssign();
				}
				return true;
			} else if ( id == R.id.menu_stop ) {
				setProgressVisible(true);
				new AutoAssignCallback().stopWork();
				return true;
			} else if ( id == R.id.menu_panic ) {
				setProgressVisible(true);
				if ( item.isChecked() ) {
					item.setChecked(false);
				} else {
					item.setChecked(true);
				}
				// With userMode 0 the info tab is shown and the pre-alarm starts there. Otherwise
				// panic mode is reset locally and sent to the server as 0.
				if ( TrackingStore.userMode == 0 ) {
					if ( currentTab != 0 )
						selectTab(0);
					startPanic();
				} else {
					TrackingStore.userMode = 0;
					new AutoAssignCallback().setPanicMode(0);
				}
				return true;
			} else if ( id == R.id.menu_profile ) {
				startIntentSafely(new Intent(this, ProfileActivity.class));
				return true;
			} else if ( id == R.id.menu_preferences ) {
				openPreferences();
				return true;
			} else if ( id == R.id.menu_quit ) {
				showQuitDialog();
				return true;
			} else if ( id == R.id.menu_buy_shift ) {
				startIntentSafely(new Intent(this, ShiftPurchaseActivity.class));
				return true;
			} else if ( id == R.id.menu_transfer ) {
				startIntentSafely(new Intent(this, MoneyTransferActivity.class));
				return true;
			} else if ( id == R.id.menu_web ) {
				startActivityForResult(new Intent(this, WebViewActivity.class), 207);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		return false;
	}

	@Override public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		optionsMenu = null;
	}

	/**
	 * The choice is made once from AppSettings and kept in switchThemeState, so a restored screen
	 * reuses it. When shown, the action takes index 0 before the auto-assign action is added.
	 */
	@Override public void showDayNightAction() {
		PriravikActionBar actionBar = this.actionBar;
		if ( actionBar != null ) {
			if ( switchThemeState == 0 ) {
				switchThemeState = AppSettings.dayNightButton > 0 ? 1 : -1;
			}
			if ( switchThemeState > 0 )
				actionBar.addAction(menuAction);
		}
	}

	@Override protected void onResume() {
		super.onResume();

		// Up to API 21 the secure setting "mock_location" equal to "1" means mock locations are
		// allowed. A warning then offers to quit or to open the developer or application settings.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ) {
			String mockLocationsState = Settings.Secure.getString(getContentResolver(), "mock_location");
			if ( "1".equals(mockLocationsState) ) {
				DialogParams params = new DialogParams();
				Resources resources = getResources();
				params.positiveText = resources.getString(R.string.WarningExcl);
				params.negativeText = resources.getString(R.string.AllowMockLocations);
				params.neutralText = resources.getString(R.string.CloseCaps);

				params.positiveListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialogInterface, int i) {
						if ( DriverApplication.isAppClosing )
							quitApp();
						finish();
					}
				};

				params.message = resources.getString(R.string.AndroidSettings).toUpperCase();
				params.negativeListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialogInterface, int i) {
						if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 )
							startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 0);
						else
							startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), 0);
					}
				};
				showItem(params);
			}
		}

		// A pending agreement URL opens the web view with request 207; its results can return to
		// tab 0 or quit.
		if ( !TextUtils.isEmpty(TrackingStore.tariffInfo) ) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("web_url", TrackingStore.tariffInfo);
			intent.putExtra("web_tittle", getString(R.string.Agreement));
			intent.putExtra("web_accept_agreement", true);
			startActivityForResult(intent, 207);
		}
	}

	private class DriverCallback extends RefreshMessageHelper {

		DriverCallback() {
			super(MainActivity.this);
		}

		@Override protected void onResult(String s, RequestState state) {
			// Results after destroy are ignored. Driver info is stored before the base handling,
			// and the progress is hidden after it.
			if ( !destroyed ) {
				detachHelper(this);
				super.onResult(s, state);
				setProgressVisible(false);
			}
		}
	}

	private class AutoAssignCallback extends RefreshMessageHelper {

		AutoAssignCallback() {
			super(MainActivity.this);
			// The callback registers itself through attachHelper as soon as it is built.
			attachHelper(this);
		}

		/**
		 * If an alarm is active, the track JSON is rebuilt for it first. Then the callback
		 * detaches, runs the base handling, hides the progress and refreshes the auto-assign icon.
		 */
		@Override protected void onResult(String s, RequestState state) {
			if ( !destroyed ) {
				if ( !TextUtils.isEmpty(TrackingStore.alarmId) )
					TrackingStore.buildTrackJson(DriverHelper.getStorage(MainActivity.this), TrackingStore.alarmId);
				detachHelper(this);
				super.onResult(s, state);
				setProgressVisible(false);
				updateAutoAssignAction();
			}
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] strings, int[] result) {
		// An empty result, as on a cancelled request, is ignored. Only the location entry is checked.
		if ( result.length == 0 )
			return;
		switch (requestCode) {
			case 0:
				// The location entry is found by name because the request may also hold storage
				// and phone permissions in any order. An index outside the results is ignored.
				int index = Arrays.asList(strings).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
				if ( index < 0 || index >= result.length )
					break;
				if ( result[index] == PackageManager.PERMISSION_GRANTED ) {
					DriverApplication.locationGranted = true;
					DriverApplication.requestLocationSettings(this);
				} else {
					DriverApplication.locationGranted = false;
					showLocationAlert();
				}
				break;
		}
	}

	private class MenuAction implements ActionBar.Action {
		@Override public int getDrawable() {
			return R.drawable.ic_action_menu;
		}

		@Override public void performAction(View actionView) {
			showMenu(actionView);
		}
	}

	/**
	 * The icon and the toggle direction both follow TrackingStore.pageSize; a positive size means
	 * auto-assign is on.
	 */
	private class AutoAssignAction implements ActionBar.Action {

		@Override public int getDrawable() {
			return TrackingStore.pageSize > 0 ? R.drawable.ic_on_auto : R.drawable.ic_off_auto;
		}

		@Override public void performAction(View view) {
			setProgressVisible(true);
			if ( TrackingStore.pageSize > 0 ) {
				new AutoAssignCallback().disableAutoAssign();
			} else {
				new AutoAssignCallback().enableAutoAssign();
			}
		}
	}

}
