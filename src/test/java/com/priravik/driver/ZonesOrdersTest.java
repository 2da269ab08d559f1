/*
 * Robolectric tests that drive the driver app's zone, order, filter and dialog screens against the
 * server state kept in Session.server.state. Each test logs in through LoginActivity and builds
 * MainActivity from the intent the log-in started. Any further screen is built by hand from an
 * intent a previous screen started, and its result goes back with receiveResult. Tests can change
 * the server state before or after logging in. Assertions check both the texts shown and the
 * requests the server state recorded, looked up by name with requestsOf.
 */
package com.priravik.driver;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priravik.driver.activities.LoginActivity;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.ui.activities.ChangeZoneActivity;
import com.priravik.driver.ui.activities.FilterActivity;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.ManageZonesActivity;
import com.priravik.driver.ui.activities.OrderActivity;
import com.priravik.driver.ui.activities.OrderListActivity;
import com.priravik.driver.ui.activities.RateClientActivity;
import com.priravik.driver.ui.activities.SubzonesActivity;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dispatchserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZonesOrdersTest {
    @Before
    public void setUp() {
        // Paired with Session.stop in tearDown; JUnit runs the @After method even when a test
        // fails, so every started session is stopped.
        Session.start();
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    /** Session.logIn, but opening the main screen on the given tab. */
    private static MainActivity logIn(int tab) {
        // setup() takes the activity through create, start and resume, so the log-in form exists
        // before submitLogIn fills it; "101" is the driver id the tests later look up with
        // driver("101").
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Session.submitLogIn(login, "101", "1111");
        // A one-element array because a lambda can only capture effectively final locals; the
        // awaited condition stores the intent as a side effect.
        Intent[] main = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so the condition keeps
        // the first non-null one it sees.
        Session.await(() -> (main[0] = shadowOf(login).getNextStartedActivity()) != null);
        // The tests pass 1 for the zones list and 2 for the orders list.
        return Robolectric.buildActivity(MainActivity.class, main[0].putExtra("tab", tab)).setup().get();
    }

    /**
     * Set by openTab and by the relocation test, so a test can read the intents MainActivity
     * started.
     */
    private MainActivity main;

    private ListView openTab(int tab) {
        main = logIn(tab);
        ListView[] list = new ListView[1];
        // Three rows match the three zones asserted below (Center, North, Airport); the state text
        // must also have arrived before the list is used.
        Session.await(() -> (list[0] = main.findViewById(R.id.listview)) != null && list[0].getCount() == 3
                && !TrackingStore.stateText.isEmpty());
        // Measures and lays the list out at a fixed 480x800, so its rows exist as children;
        // zoneFilterIsSavedAndReadBack passes getChildAt(0) to the long-click listener.
        list[0].measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list[0].layout(0, 0, 480, 800);
        return list[0];
    }

    private static String row(ListView list, int i) {
        // Builds row i through the adapter with no convertView, so the result does not depend on
        // which rows are on screen.
        View v = list.getAdapter().getView(i, null, list);
        // Joins name, drivers and orders with "|", as in "North|1|1".
        return ((TextView) v.findViewById(R.id.name)).getText() + "|" + ((TextView) v.findViewById(R.id.drivers)).getText()
                + "|" + ((TextView) v.findViewById(R.id.orders)).getText();
    }

    @Test
    public void zonesTabListsZonesWithCounts() {
        ListView list = openTab(1);
        assertEquals("Center|0|2", row(list, 0));
        assertEquals("North|1|1", row(list, 1));
        assertEquals("Airport|0|2", row(list, 2));
    }

    @Test
    public void pickingASubzoneAtHomeLeavesHomeOnTheServer() {
        ListView list = openTab(1);
        // Position 1 is North; a null view is passed, and the expected outcome is a
        // SubzonesActivity started for result.
        list.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SubzonesActivity.class.getName(), pick.intent.getComponent().getClassName());
        SubzonesActivity subzones = Robolectric.buildActivity(SubzonesActivity.class, pick.intent).setup().get();
        ListView sublist = subzones.findViewById(R.id.listview);
        Session.await(() -> sublist.getCount() == 1);
        assertEquals("North market", ((TextView) sublist.getAdapter().getView(0, null, sublist)).getText().toString());
        sublist.performItemClick(null, 0, 0);
        // Robolectric does not pass results between activities built by hand, so the subzone
        // screen's result code and intent are handed to MainActivity as the system would after the
        // pick.
        shadowOf(main).receiveResult(pick.intent, shadowOf(subzones).getResultCode(), shadowOf(subzones).getResultIntent());
        State.Driver d = Session.server.state.driver("101");
        // Zone "2" is North, and "201" the one subzone listed for it ("North market").
        Session.await(() -> "2".equals(d.zone));
        assertEquals("201", d.subzone);
        assertEquals("EMPTY", d.state);
    }

    @Test
    public void zoneFilterIsSavedAndReadBack() {
        // Set before logging in, so the app sees the EMPTY state from its first load.
        Session.server.state.driver("101").state = "EMPTY";
        ListView list = openTab(1);
        // Calls row 0's long-click listener directly; the intent it starts is kept to build the
        // zone screen twice.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ManageZonesActivity manage = Robolectric.buildActivity(ManageZonesActivity.class, intent).setup().get();
        CheckBox filter = manage.findViewById(R.id.filter);
        ListView zones = manage.findViewById(R.id.listview);
        // Runs main-looper tasks posted with delays of up to 200 ms before the screen's list and
        // its GetZoneFilter request are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Session.await(() -> zones.getAdapter() != null && zones.getCount() == 3 && !Session.server.state.requestsOf("GetZoneFilter").isEmpty());
        filter.setChecked(true);
        // Row 1 is North; the save below then holds exactly "2", so checking this freshly built
        // row's box reaches the data the save sends.
        CheckBox north = zones.getAdapter().getView(1, null, zones).findViewById(R.id.filter);
        north.setChecked(true);
        manage.findViewById(R.id.save).performClick();
        Session.await(() -> Session.server.state.driver("101").zoneFilter.contains("2"));
        // Only North saved: Center (row 0) and Airport were left unchecked.
        assertEquals(1, Session.server.state.driver("101").zoneFilter.size());

        // A second instance from the same intent, to read the saved filter back from the server.
        ManageZonesActivity again = Robolectric.buildActivity(ManageZonesActivity.class, intent).setup().get();
        CheckBox filter2 = again.findViewById(R.id.filter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Session.await(filter2::isChecked);
        ListView zones2 = again.findViewById(R.id.listview);
        Session.await(() -> zones2.getAdapter() != null && zones2.getCount() == 3);
        assertTrue(((CheckBox) zones2.getAdapter().getView(1, null, zones2).findViewById(R.id.filter)).isChecked());
        assertFalse(((CheckBox) zones2.getAdapter().getView(0, null, zones2).findViewById(R.id.filter)).isChecked());
    }

    /** The texts of the shown TextViews under a view, in order, joined by "|". */
    private static String texts(View view) {
        // A view that is not VISIBLE adds nothing, nor do its children; a TextView (Buttons and
        // CheckBoxes included) adds its text and "|" without looking further.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds "".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void ordersTabOpensAZonesOrderCards() {
        ListView list = openTab(2);
        // Position 0 is Center, whose row counts two orders, matching the two cards awaited below.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
        RecyclerView cards = orders.findViewById(R.id.order_list);
        Session.await(() -> cards.getAdapter().getItemCount() == 2);
        // A 2000-pixel height gives both cards room, so getChildAt(0) and getChildAt(1) return
        // them.
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 2000);
        assertEquals("Test Taxi|350 ₽|01.06.2026 10:00|01.06.2026 10:00|Lenina st, 1|Entrance 2|Mira ave, 10|", texts(cards.getChildAt(0)));
        assertEquals("Test Taxi|520 ₽|01.06.2026 10:15|01.06.2026 10:15|Central station|Airport, terminal B|", texts(cards.getChildAt(1)));
        cards.getChildAt(1).performClick();
        // The second card opens the order page with its id, 5002, as a long extra.
        assertEquals(5002L, shadowOf(orders).getNextStartedActivity().getLongExtra("order", 0));
    }

    @Test
    public void orderPageShowsDetailsAndItsRequestReachesTheServer() {
        Session.server.state.driver("101").state = "EMPTY";
        logIn(1);
        // Built directly with the order id after logIn, so the page loads it under the logged-in
        // session.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("order", 5001L)).setup().get();
        Session.await(() -> order.findViewById(R.id.requestOrder).getVisibility() == View.VISIBLE);
        String page = texts(order.getWindow().getDecorView());
        // contains, not equals, because the page shows other texts too; the "|" at each end
        // anchors whole texts, so "|2.8 km|" would not match "12.8 km|".
        for (String shown : new String[] {"Econom|", "|Lenina st, 1|Entrance 2|Mira ave, 10|", "|350 ₽|cash|", "|2.8 km|"}) {
            assertTrue(page, page.contains(shown));
        }
        order.findViewById(R.id.requestOrder).performClick();
        // The page finishes itself after the request; waiting for that orders the check against
        // the server's record after it.
        Session.await(order::isFinishing);
        assertEquals("5001", Session.server.state.requestsOf("SendRequest").get(0).params.get("id"));
        assertEquals("101", Session.server.state.order("5001").driver);
    }

    @Test
    public void rotatedOrderPageLoadsTheOrderAgainAndItsRequestWorks() {
        Session.server.state.driver("101").state = "EMPTY";
        logIn(1);
        // The controller is kept so the same page can be recreated.
        ActivityController<OrderActivity> page = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("order", 5001L)).setup();
        Session.await(() -> texts(page.get().getWindow().getDecorView()).startsWith("Econom|"));
        page.recreate(); // a rotation: the manifest leaves configuration changes to a new instance
        OrderActivity order = page.get();
        Session.await(() -> texts(order.getWindow().getDecorView()).startsWith("Econom|01.06.2026 10:00"));
        // Index 1 is the second GetOrder request: the first came from the page before recreate, so
        // this shows the new instance asked again.
        assertEquals("5001", Session.server.state.requestsOf("GetOrder").get(1).params.get("id"));
        order.findViewById(R.id.requestOrder).performClick();
        Session.await(order::isFinishing);
        assertEquals("5001", Session.server.state.requestsOf("SendRequest").get(0).params.get("id"));
    }

    @Test
    public void offerDialogAcceptedSendsTheRequest() {
        Session.server.state.driver("101").state = "EMPTY";
        // The offer exists on the server before logging in, so its dialog is expected to open
        // after the log-in.
        Session.server.state.offer("5003", "101");
        logIn(1);
        Session.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("North market"));
        // the app puts "request" on the negative or positive button by its compatDialogsButtons setting
        Button request = offer.getButton(DialogInterface.BUTTON_POSITIVE);
        // Takes the positive button when its text is DoRequestCaps, otherwise the negative one.
        if (!request.getText().toString().equals(offer.getContext().getString(R.string.DoRequestCaps))) {
            request = offer.getButton(DialogInterface.BUTTON_NEGATIVE);
        }
        request.performClick();
        Session.await(() -> !Session.server.state.requestsOf("SendRequest").isEmpty());
        assertEquals("5003", Session.server.state.requestsOf("SendRequest").get(0).params.get("id"));
        assertFalse(offer.isShowing());
    }

    @Test
    public void afterFiveRequestsForAnOrderNoMoreAreSent() {
        logIn(1);
        // A count of 5 for order 5002, set before the page opens; it is removed at the end so
        // later tests start without it.
        TrackingStore.counters.put("5002", 5);
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("order", 5002L)).setup().get();
        Session.await(() -> order.findViewById(R.id.requestOrder).getVisibility() == View.VISIBLE);
        order.findViewById(R.id.requestOrder).performClick();
        // Idles the main looper for 600 ms instead of awaiting a request, since no request should
        // be sent; the toast and finish are expected in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(order.getString(R.string.OrderRequestLimitWarning), ShadowToast.getTextOfLatestToast());
        assertTrue(order.isFinishing());
        assertTrue(Session.server.state.requestsOf("SendRequest").isEmpty());
        TrackingStore.counters.remove("5002");
    }

    /** The driver's own assigned order, declined from its page, is free again on the server. */
    @Test
    public void ownOrderDeclinedFromItsPageIsFreeAgain() {
        logIn(1);
        State.Order o = Session.server.state.order("5001");
        // Both fields change while holding the state's lock, so code that reads them under the
        // same lock sees them changed together.
        synchronized (Session.server.state) {
            o.driver = "101";
            o.state = "ASSIGNED";
        }
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("order", 5001L)).setup().get();
        Session.await(() -> order.findViewById(R.id.actions_order).getVisibility() == View.VISIBLE);
        // The last item of the actions sheet is expected to be the decline action.
        View decline = lastAction(order, R.id.actions);
        assertEquals(order.getString(R.string.DeclineOrderCaps), texts(decline).replace("|", ""));
        decline.findViewById(R.id.container).performClick();
        Session.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Button yes = confirm.getButton(DialogInterface.BUTTON_POSITIVE);
        (order.getString(R.string.Yes).contentEquals(yes.getText()) ? yes : confirm.getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
        Session.await(() -> "FREE".equals(o.state) && order.isFinishing());
        assertEquals("5001", Session.server.state.requestsOf("DeclineOrder").get(0).params.get("id"));
    }

    /** Opens the order page's actions sheet with the button; returns the sheet's last item. */
    private static View lastAction(OrderActivity order, int button) {
        // The button opens a sheet fragment tagged "actions", which is awaited before its list is
        // read.
        order.findViewById(button).performClick();
        Session.await(() -> order.getSupportFragmentManager().findFragmentByTag("actions") != null);
        RecyclerView list = ((com.priravik.driver.ui.sheet.SlideMenuSheet) order.getSupportFragmentManager().findFragmentByTag("actions")).panelList;
        // Lays the sheet's list out so findViewHolderForAdapterPosition finds the last item;
        // RecyclerView gives null for positions not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
    }

    @Test
    public void ownClosedOrderInItsZonesListOffersRateClient() {
        ListView list = openTab(2);
        // Airport's row counts two orders, but its list has three cards; the third, at position 2,
        // is the driver's own closed order 5007.
        list.performItemClick(null, 2, 0);  // Airport
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView cards = orders.findViewById(R.id.order_list);
        Session.await(() -> cards.getAdapter().getItemCount() == 3);
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 2000);
        cards.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = shadowOf(orders).getNextStartedActivity();
        assertEquals(5007L, open.getLongExtra("order", 0));
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, open).setup().get();
        // For this order the request button reads ActionsCaps and opens the actions sheet.
        Session.await(() -> order.getString(R.string.ActionsCaps).contentEquals(((Button) order.findViewById(R.id.requestOrder)).getText()));
        View rate = lastAction(order, R.id.requestOrder);
        assertEquals(order.getString(R.string.DoRateClient), texts(rate).replace("|", ""));
        rate.findViewById(R.id.container).performClick();
        assertEquals(RateClientActivity.class.getName(), shadowOf(order).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void declinedAssignmentGoesBackToFree() {
        logIn(0);
        Session.server.state.assign("5001", "101");
        Session.await(() -> {
            // Each check idles the main looper for a second so posted work runs; the assignment
            // dialog is told apart by its time1 view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.time1) != null;
        });
        AlertDialog assign = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button declines: the order must become FREE with no driver and a
        // DeclineOrder request recorded.
        assign.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        State.Order order = Session.server.state.order("5001");
        Session.await(() -> "FREE".equals(order.state));
        assertEquals("5001", Session.server.state.requestsOf("DeclineOrder").get(0).params.get("id"));
        assertEquals(null, order.driver);
        assertFalse(assign.isShowing());
    }

    @Test
    public void relocatingThroughTheZoneListChangesTheZone() {
        Session.server.state.driver("101").state = "EMPTY";
        main = logIn(0);
        Button relocate = main.findViewById(R.id.info_action_button);
        // the log-in cleared the state text; the screen needs it back from a state poll
        Session.await(() -> "EMPTY".equals(TrackingStore.stateText) && main.getString(R.string.RelocateCaps).contentEquals(relocate.getText()));
        relocate.performClick();
        ShadowActivity.IntentForResult change = shadowOf(main).getNextStartedActivityForResult();
        // 202 is the request code MainActivity uses for the zone change.
        assertEquals(202, change.requestCode);
        ChangeZoneActivity zones = Robolectric.buildActivity(ChangeZoneActivity.class, change.intent).setup().get();
        ListView list = zones.findViewById(R.id.listview);
        Session.await(() -> list.getCount() == 4);
        int north = 0;
        while (!((com.priravik.driver.model.ChatItem) list.getItemAtPosition(north)).name.startsWith("North")) north++;
        list.performItemClick(null, north, 0);
        ShadowActivity.IntentForResult pick = shadowOf(zones).getNextStartedActivityForResult();
        assertEquals("North", ((com.priravik.driver.model.Zone) pick.intent.getParcelableExtra("zone")).name);
        SubzonesActivity subzones = Robolectric.buildActivity(SubzonesActivity.class, pick.intent).setup().get();
        ListView sublist = subzones.findViewById(R.id.listview);
        Session.await(() -> sublist.getCount() == 1);
        sublist.performItemClick(null, 0, 0);
        // Results go back in two steps: the subzone result to the zone list, which then finishes,
        // and its result to MainActivity.
        shadowOf(zones).receiveResult(pick.intent, shadowOf(subzones).getResultCode(), shadowOf(subzones).getResultIntent());
        assertTrue(zones.isFinishing());
        shadowOf(main).receiveResult(change.intent, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
        State.Driver d = Session.server.state.driver("101");
        Session.await(() -> "2".equals(d.zone));
        assertEquals("201", d.subzone);
        // Exactly one ChangeZone request for the whole relocation.
        assertEquals(1, Session.server.state.requestsOf("ChangeZone").size());
    }

    /** The tariff boxes of a filter screen once its list loaded and laid out, as "Econom=true|...". */
    private static String tariffBoxes(FilterActivity filter) {
        RecyclerView list = filter.findViewById(R.id.listview);
        // Waits for the two tariffs, then lays the list out at 480x800 so both rows exist as
        // children.
        Session.await(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.check);
            // Each box adds its text, "=", its checked state and "|", as in "Econom=true|".
            sb.append(box.getText()).append('=').append(box.isChecked()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void tariffFilterIsSavedAndReadBack() {
        logIn(0);
        // nothing in the app opens the tariff filter: started as its manifest entry allows
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // Both tariffs start checked.
        assertEquals("Econom=true|Comfort=true|", tariffBoxes(filter));
        ((CheckBox) ((RecyclerView) filter.findViewById(R.id.listview)).getChildAt(1).findViewById(R.id.check)).performClick();
        filter.findViewById(R.id.save).performClick();
        Session.await(filter::isFinishing);
        // After Comfort's box is clicked and saved, the request's tariffs value is "Comfort"; a
        // new screen below then shows Econom=true|Comfort=false|.
        assertEquals("Comfort", Session.server.state.requestsOf("SetTariffFilter").get(0).params.get("tariffs"));
        assertEquals("Econom=true|Comfort=false|", tariffBoxes(Robolectric.buildActivity(FilterActivity.class).setup().get()));
    }
}
