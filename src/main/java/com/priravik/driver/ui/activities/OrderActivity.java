package com.priravik.driver.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.ConfirmDialogBuilder;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.util.MapFileScanner;
import com.priravik.driver.ui.maps.ProviderUtils;
import com.priravik.driver.maps.tilecache.BoundedTileProvider;
import com.priravik.driver.maps.tilecache.BoundedTileSource;
import com.priravik.driver.model.MapFileRecord;
import com.priravik.driver.model.OrderDetails;
import com.priravik.driver.ui.adapters.OrderActionAdapter;
import com.priravik.driver.ui.dialogs.AudioPanel;
import com.priravik.driver.ui.sheet.OrderFragment;
import com.priravik.driver.ui.sheet.OrderMapFragment;
import com.priravik.driver.ui.sheet.SlideMenuSheet;
import com.priravik.driver.ui.utils.ActionItem;
import com.priravik.driver.ui.utils.CustomViewPager;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;
import ru.priravik.tools.UiThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActivity {

    private static final String TAG = OrderActivity.class.getName();

    private long orderId;

    private CustomViewPager pager;
    private PagerAdapter pagerAdapter;
    private ImageButton swipeButtonRight, swipeButtonLeft;

    private OrderFragment infoFragment;
    private OrderMapFragment trackFragment;
    private int pageCount;

    private OrderState orderState;

    private View infoContainer;
    private AudioPanel audioPlayer;
    private boolean audioPlaying;

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setLayoutResource(R.layout.order_activity);
        if (!contentReady) {
            return;
        }

        if (savedBundle == null) {
            Intent intent = getIntent();
            if (intent == null || (orderId = intent.getLongExtra("order", 0)) == 0) {
                finish();
                return;
            }
        } else {
            orderId = savedBundle.getLong("order");
        }

        pager = (CustomViewPager) findViewById(R.id.pager);
        pager.setPagingEnabled(false);

        infoFragment = new OrderFragment();
        pageCount = 1;

        BoundedTileProvider tileSource = loadTileProvider();
        if (AppSettings.mapViewVisible && DriverApplication.isPlayServicesAvailable() && tileSource != null) {
            trackFragment = new OrderMapFragment();
            DriverApplication.trackingRecorder.addListener(trackFragment);
            trackFragment.setTileSource(tileSource);
            pageCount = 2;
        }

        pagerAdapter = new OrderPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);

        infoContainer = findViewById(R.id.info_container);

        if (pageCount == 2) {
            SwipeButtonClickListener buttonsListener = new SwipeButtonClickListener();
            SwipeTouchListener listener = new SwipeTouchListener(this);

            swipeButtonRight = (ImageButton) findViewById(R.id.swipeButtonRight);
            swipeButtonRight.setOnTouchListener(listener);
            swipeButtonRight.setOnClickListener(buttonsListener);

            swipeButtonLeft = (ImageButton) findViewById(R.id.swipeButtonLeft);
            swipeButtonLeft.setOnTouchListener(listener);
            swipeButtonLeft.setOnClickListener(buttonsListener);
        }

        if (!isOrderIdMissing()) {
            OrderLoader loader = new OrderLoader();
            loader.loadOrder(orderId);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        PriravikActionBar actionBar = this.actionBar;
        setProgressVisible(true);
        if (actionBar != null) {
            actionBar.setShowStatus(true);
        }
        setRawTitleResource(R.string.CurrentOrder);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("order", orderId);
    }

    @Override
    protected void onDestroy() {
        if (trackFragment != null) {
            DriverApplication.trackingRecorder.removeListener(trackFragment);
        }

        pager = null;
        pagerAdapter = null;
        swipeButtonRight = null;
        swipeButtonLeft = null;
        infoFragment = null;
        trackFragment = null;
        orderState = null;
        infoContainer = null;

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 1) {
            showFirstPage();
            return;
        }
        super.onBackPressed();
    }

    public BoundedTileProvider loadTileProvider() {
        BoundedTileProvider provider;

        boolean isNightMode = AppSettings.theme == R.string.abc_activitychooserview_choose_application;

        if (AppSettings.useOnlineMapsSource || AppSettings.offlineMapsSource == null) {
            provider = ProviderUtils.createProvider(isNightMode);
        } else {
            List<MapFileRecord> list = new MapFileScanner().loadMapFiles();
            provider = null;
            if (list != null) {
                boolean fileExists = false;
                String mapName = isNightMode ? AppSettings.offlineMapsSourceNight : AppSettings.offlineMapsSource;
                for (MapFileRecord record : list) {
                    if (!record.getFileName().equals(mapName)) continue;
                    File file = new File(record.directory);
                    file = new File(file, record.getFileName());
                    provider = new BoundedTileSource(file);
                    if (provider.isValid()) {
                        fileExists = true;
                    }
                    break;
                }

                if (!fileExists) {
                    provider = null;
                }
            }
        }
        return provider;
    }

    @Override
    public boolean openOrderChat(String orderId) {
        setResult(110, new Intent().putExtra("order", orderId));
        finish();
        return true;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 1: the user has started dragging the pager
            if (state == 1) {
                if (trackFragment != null) {
                    trackFragment.updateMap();
                }
            }
        }
    };

    public class SwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector detector;

        public SwipeTouchListener(Context ctx) {
            detector = new GestureDetector(ctx, new FlingGestureListener());
        }

        private final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
                boolean result = false;

                try {
                    float diffY = upEvent.getY() - downEvent.getY();
                    float diffX = upEvent.getX() - downEvent.getX();

                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                previousPage();
                            } else {
                                nextPage();
                            }
                        }
                    } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }
        }

        public void onSwipeUp() {
        }

        public void onSwipeDown() {
        }

        public void previousPage() {
            showFirstPage();
        }

        public void nextPage() {
            showSecondPage();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return detector.onTouchEvent(event);
        }
    }

    private final class OrderPagerAdapter extends FragmentPagerAdapter {

        public OrderPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = infoFragment;
                    break;
                case 1:
                    fragment = trackFragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    public class OrderLoader extends DriverHelper<OrderDetails> {

        public OrderLoader() {
            super(OrderActivity.this, OrderDetails.class);
            OrderActivity.this.attachHelper(this);
        }

        @Override
        protected void onResult(OrderDetails details, RequestState state) {
            if (destroyed) {
                return;
            }
            detachHelper(this);

            if (!state.isLoaded) {
                handleError(state);
                finish();
                return;
            }

            if (details != null && details.info != null && details.localeInfo != null) {
                orderState = OrderState.fromCode(details.info.zoneType);

                String title = orderState == OrderState.UNFORMED
                        ? getString(R.string.UnformedOrder) :
                        !TextUtils.isEmpty(details.localeInfo.tariffTypeName)
                                ? details.localeInfo.tariffTypeName :
                                details.info.organizationName == null || details.info.organizationName.trim().isEmpty()
                                        ? getString(R.string.CurrentOrder) : details.info.organizationName;
                if (!TextUtils.isEmpty(title)) {
                    setRawTitleText(title);
                }

                String subTitle = details.info.dateStartString == null || details.info.dateStartString.trim().isEmpty()
                        ? details.localeInfo.dateCompleteInfo : String.format("%s, %s", details.info.dateStartString, details.localeInfo.dateCompleteInfo);
                setSubTitleText(subTitle);

                infoFragment.setLengthOutInfo(details.localeInfo.lengthOutInfo);
                infoFragment.setLengthInfo(details.localeInfo.lengthInfo);
                infoFragment.setOptions(details.localeInfo.options);
                infoFragment.setSubInfo(details.localeInfo.subInfo);

                int pointsAdded = 0;
                if (details.localeInfo.addresses != null) {
                    pointsAdded = details.localeInfo.addresses.length;
                    infoFragment.addAddresses(details.localeInfo.addresses);
                    if (trackFragment != null) {
                        trackFragment.setRoutePoints(details.localeInfo.addresses);
                    }
                }

                infoFragment.setOrderInfo(details.localeInfo.priceInfo);

                // The pager makes the fragment's view on its first layout. An answer that comes sooner
                // is bound by OrderFragment.onCreateView: waiting for it here would hang the main thread.

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoFragment.updateViews();
                    }
                });

                if (trackFragment != null) {
                    trackFragment.drawRoute(details.info.routes);
                    if (trackFragment.getPointCount() < pointsAdded) {
                        swipeButtonRight.setVisibility(View.GONE);
                    } else if (orderState != OrderState.MY_CLOSED && orderState != OrderState.UNFORMED) {
                        if (swipeButtonRight != null) {
                            swipeButtonRight.setVisibility(View.VISIBLE);
                        }
                    }
                }

                applyOrderState(true, details);
            } else {
                ToastUtils.showToast(context, R.string.OrderNotFound, true);
                finish();
            }
        }

        public void loadOrder(Long orderId) {
            applyOrderState(false, null);
            super.load(orderId.longValue());
        }

    }

    private class AudioCallback implements AudioPanel.PlayerListener {

        @Override
        public void onConnected() {
            audioPlaying = true;
        }

        @Override
        public void onPlayingChanged(boolean isPlaying) {
            TrackingStore.isWaiting = isPlaying;
        }

        @Override
        public void onDisconnected() {
            audioPlaying = false;
        }
    }

    private enum OrderState {
        MY_ADVANCE, MY_CLOSED, ADVANCE, CURRENT, UNFORMED;

        public static OrderState fromCode(int code) {
            return code == 0 ? CURRENT :
                    code == 1 ? ADVANCE :
                            code == 2 ? MY_CLOSED :
                                    code == 3 ? MY_ADVANCE :
                                            code == 4 ? UNFORMED :
                                                    null;
        }
    }

    private class SwipeButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.swipeButtonRight) {
                showSecondPage();
            } else {
                showFirstPage();
            }
        }

    }

    private boolean isOrderIdMissing() {
        return orderId == 0;
    }

    private void requestOrder() {
        if (isOrderIdMissing()) {
            ToastUtils.showToast(this, R.string.InvalidOrderTryOpeningItAgain, false);
        } else {
            sendOrderRequest();
        }
    }

    private void sendOrderRequest() {
        setProgressVisible(true);
        PriravikActionBar actionBar = this.actionBar;
        if (actionBar != null) {
            actionBar.setShowStatus(false);
        }

        Integer count = TrackingStore.counters.get(String.valueOf(orderId));

        if (count == null || count.intValue() < 5) {
            RateOrderRequest request = new RateOrderRequest(orderId, count);
            request.sendRequest(String.valueOf(orderId));
        } else {
            UiThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(OrderActivity.this, R.string.OrderRequestLimitWarning, false);
                    finish();
                }
            }, 500);
        }
    }

    private void declineOrder() {
        if (isOrderIdMissing() || orderState != OrderState.MY_ADVANCE) {
            ToastUtils.showToast(this, R.string.InvalidOrderTryOpeningItAgain, false);
            return;
        }

        dismissCurrentDialog();
        try {
            final ConfirmDialogBuilder dialogBuilder = new ConfirmDialogBuilder(this, R.string.Order, R.string.DeclineOrderQst, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setProgressVisible(true);
                    PriravikActionBar actionBar = OrderActivity.this.actionBar;
                    if (actionBar != null) {
                        actionBar.setShowStatus(false);
                    }

                    final OrderActionRequest request = new OrderActionRequest(true);
                    request.declineOrder(String.valueOf(orderId));
                    showNextDialog();
                }
            }, new RetryClickListener());
            dialogBuilder.setCancelable(false);
            android.support.v7.app.AlertDialog alertDialog = dialogBuilder.tryToShow();
            if (alertDialog == null) {
                showNextDialog();
            } else {
                this.dialog = alertDialog;
            }
        } catch (ConfirmDialogBuilder.DialogException e) {
            showNextDialog();
        }
    }

    private void openMoneyTransfer() {
        startMoneyTransfer(String.valueOf(orderId), null);
    }

    private void rateClient() {
        Intent intent = new Intent(this, RateClientActivity.class);
        intent.putExtra("order", orderId);
        startActivityForResult(intent, 208);
    }

    private void startOrder() {
        if (isOrderIdMissing() || orderState != OrderState.MY_ADVANCE) {
            ToastUtils.showToast(this, R.string.InvalidOrderTryOpeningItAgain, false);
            return;
        }

        dismissCurrentDialog();
        try {
            final ConfirmDialogBuilder dialogBuilder = new ConfirmDialogBuilder(this, R.string.Order, R.string.StartOrderQst, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setProgressVisible(true);
                    PriravikActionBar actionBar = OrderActivity.this.actionBar;
                    if (actionBar != null) {
                        actionBar.setShowStatus(false);
                    }

                    final OrderActionRequest request = new OrderActionRequest();
                    request.startOrder(String.valueOf(orderId));
                    showNextDialog();
                }
            }, new RetryClickListener());
            dialogBuilder.setCancelable(false);
            android.support.v7.app.AlertDialog alertDialog = dialogBuilder.tryToShow();
            if (alertDialog == null) {
                showNextDialog();
            } else {
                this.dialog = alertDialog;
            }
        } catch (ConfirmDialogBuilder.DialogException e) {
            showNextDialog();
        }
    }

    private void showSecondPage() {
        if (pager.getCurrentItem() == 0) {
            swipeButtonRight.setVisibility(View.GONE);
            swipeButtonLeft.setVisibility(View.VISIBLE);
            // the button's scroll settles without a drag, so onPageScrollStateChanged(1) never fills the map
            trackFragment.updateMap();
            pager.setCurrentItem(1, true);
        }
    }

    private void showFirstPage() {
        if (pager.getCurrentItem() == 1) {
            swipeButtonLeft.setVisibility(View.GONE);
            swipeButtonRight.setVisibility(View.VISIBLE);
            pager.setCurrentItem(0, true);
        }
    }

    private class OrderActionRequest extends MessageHelper {

        private final boolean closeOnSuccess;

        public OrderActionRequest() {
            this(false);
        }

        public OrderActionRequest(boolean closeOnSuccess) {
            super(OrderActivity.this);
            this.closeOnSuccess = closeOnSuccess;
            attachHelper(this);
        }

        @Override
        protected void onResult(String value, RequestState state) {
            if (!destroyed) {
                detachHelper(this);
                super.onResult(value, state);
                setProgressVisible(false);
                if (closeOnSuccess && state.isLoaded) {
                    finish();
                }
            }
        }

    }

    private class RateOrderRequest extends MessageHelper {

        private final String orderIdText;
        private final Integer count;

        public RateOrderRequest(long orderId, Integer count) {
            super(OrderActivity.this);
            this.orderIdText = String.valueOf(orderId);
            this.count = count;
        }

        @Override
        protected void onResult(String value, RequestState state) {
            super.onResult(value, state);
            setProgressVisible(false);
            if (!state.isLoaded || TextUtils.isEmpty(value)) {
                return;
            }

            Integer originCount = TrackingStore.counters.get(orderIdText);
            if ((originCount != null && originCount.equals(count)) || (originCount == null && count == null)) {
                TrackingStore.counters.put(orderIdText, count == null ? 1 : (count.intValue() + 1));
            }
            finish();
        }
    }

    private class ActionsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            DialogFragment actions = (DialogFragment) getSupportFragmentManager().findFragmentByTag("actions");
            if (actions != null) {
                actions.dismiss();
            }
        }
    }

    private class RequestOrderClickListener extends ActionsClickListener {
        @Override
        public void onClick(View view) {
            super.onClick(view);
            requestOrder();
        }
    }

    private class DeclineOrderClickListener extends ActionsClickListener {

        @Override
        public void onClick(View view) {
            super.onClick(view);
            declineOrder();
        }
    }

    private class MoneyTransferClickListener extends ActionsClickListener {

        @Override
        public void onClick(View view) {
            super.onClick(view);
            openMoneyTransfer();
        }
    }

    private class RateClientClickListener extends ActionsClickListener {

        @Override
        public void onClick(View view) {
            super.onClick(view);
            rateClient();
        }
    }

    private class StartOrderClickListener extends ActionsClickListener {

        @Override
        public void onClick(View view) {
            super.onClick(view);
            startOrder();
        }
    }

    private class ChatClientClickListener extends ActionsClickListener {

        @Override
        public void onClick(View view) {
            super.onClick(view);
            if (isOrderIdMissing()) {
                ToastUtils.showToast(OrderActivity.this, R.string.InvalidOrderTryOpeningItAgain, false);
            } else {
                openOrderChat('-' + String.valueOf(orderId));
            }
        }
    }

    private class ChatOperatorClickListener extends ActionsClickListener {

        @Override
        public void onClick(View view) {
            super.onClick(view);
            if (isOrderIdMissing()) {
                ToastUtils.showToast(OrderActivity.this, R.string.InvalidOrderTryOpeningItAgain, false);
            } else {
                openOrderChat(String.valueOf(orderId));
            }
        }
    }

    private class CallClientClickListener extends ActionsClickListener {

        final boolean confirm;

        private CallClientClickListener() {
            this(false);
        }

        private CallClientClickListener(boolean confirm) {
            this.confirm = confirm;
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            requestCall(confirm);
        }
    }

    private void applyOrderState(boolean applyEnabled, OrderDetails order) {
        setProgressVisible(!applyEnabled);
        if (!applyEnabled || order == null || order.localeInfo == null || order.info == null) {
            return;
        }

        infoContainer.setVisibility(View.VISIBLE);

        if (orderState == OrderState.CURRENT || orderState == OrderState.ADVANCE
                || orderState == OrderState.UNFORMED) {
            Button button = (Button) findViewById(R.id.requestOrder);
            button.setOnClickListener(new RequestOrderClickListener());
            button.setVisibility(View.VISIBLE);
            FontUtils.applyRegularFontScale(true, new TextView[]{button});
        } else if (orderState == OrderState.MY_CLOSED) {
            Button button = (Button) findViewById(R.id.requestOrder);
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.ActionsCaps);

            List<ActionItem> actionItems = new ArrayList<ActionItem>();
            if ("1".equals(order.info.callSupport)) {
                actionItems.add(new ActionItem(getString(R.string.CallClient), new CallClientClickListener(true)));
            }
            if ("1".equals(order.info.clientChatSupport)) {
                actionItems.add(new ActionItem(getString(R.string.ChatToClient), new ChatClientClickListener()));
            }
            if ("1".equals(order.info.operChatSupport)) {
                actionItems.add(new ActionItem(getString(R.string.ChatToOperator), new ChatOperatorClickListener()));
            }
            if ("1".equals(order.info.moneyTransferSupport)) {
                actionItems.add(new ActionItem(getString(R.string.MoneyTransferCli), new MoneyTransferClickListener()));
            }
            if ("1".equals(order.info.reviewSupport)) {
                actionItems.add(new ActionItem(getString(R.string.DoRateClient), new RateClientClickListener()));
            }
            final SlideMenuSheet sheet = new SlideMenuSheet();
            sheet.setAdapter(new OrderActionAdapter(actionItems));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(sheet);
                }
            });
            FontUtils.applyRegularFontScale(true, new TextView[]{button});
        } else {
            findViewById(R.id.actions_order).setVisibility(View.VISIBLE);

            List<ActionItem> actionItems = new ArrayList<ActionItem>();
            if ("1".equals(order.info.callSupport)) {
                actionItems.add(new ActionItem(getString(R.string.CallClient), new CallClientClickListener()));
            }
            if ("1".equals(order.info.clientChatSupport)) {
                actionItems.add(new ActionItem(getString(R.string.ChatToClient), new ChatClientClickListener()));
            }
            if ("1".equals(order.info.operChatSupport)) {
                actionItems.add(new ActionItem(getString(R.string.ChatToOperator), new ChatOperatorClickListener()));
            }
            if ("1".equals(order.info.moneyTransferSupport)) {
                actionItems.add(new ActionItem(getString(R.string.MoneyTransferCli), new MoneyTransferClickListener()));
            }

            Button main = (Button) findViewById(R.id.main_action);
            actionItems.add(new ActionItem(getString(R.string.DeclineOrderCaps), new DeclineOrderClickListener()));

            main.setText(R.string.StartOrderCaps);
            main.setOnClickListener(new StartOrderClickListener());

            Button actions = (Button) findViewById(R.id.actions);
            final SlideMenuSheet sheet = new SlideMenuSheet();
            sheet.setAdapter(new OrderActionAdapter(actionItems));
            actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(sheet);
                }
            });

            FontUtils.applyRegularFontScale(true, new TextView[]{actions, main});
        }

        if ("1".equals(order.info.playerSupport) && !audioPlaying) {

            StringBuilder builder = new StringBuilder();
            builder.append(DriverHelper.getBaseUrl());
            builder.append("GetOrderAudio");
            builder.append("?t=");
            builder.append(DriverHelper.getSessionToken());
            builder.append("&id=");
            builder.append(orderId);

            String url = builder.toString();
            audioPlayer = new AudioPanel(this, infoContainer, url, new AudioCallback());
        }
    }

    private void showFragment(DialogFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragment, "actions");
        ft.commit();
    }

    private void requestCall(boolean confirm) {
        if (isOrderIdMissing()) {
            ToastUtils.showToast(this, R.string.InvalidOrderTryOpeningItAgain, false);
        } else {
            final MessageHelper request = new MessageHelper(this);
            request.sendMessage(String.valueOf(orderId), confirm);
        }
    }

}
