/*
 * Robolectric tests of the order-editing screens run against the Session test server as driver
 * 102, whose current order is 5004: cancelling with a reason, completing with a fixed price or
 * with taximeter distances, order params, delays, add prices, route editing and rating the client.
 * setUp clears the TrackingStore statics and keeps the server's State, which tests change before
 * log-in under its lock and read afterwards to see what the app sent. Most screens are built
 * directly with Robolectric.buildActivity after logIn has waited for 5004 to become current. The
 * local await advances the main looper's clock between polls, so delayed posts and toasts run
 * while a condition is awaited.
 */
package com.priravik.driver;

import android.content.ClipDescription;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.activities.CancelOrderActivity;
import com.priravik.driver.ui.activities.CompleteOrderActivity;
import com.priravik.driver.ui.activities.EditAddPricesActivity;
import com.priravik.driver.ui.activities.EditDelayActivity;
import com.priravik.driver.ui.activities.EditPointsActivity;
import com.priravik.driver.ui.activities.EditPointsAutocompleteActivity;
import com.priravik.driver.ui.activities.MainActivity;
import com.markupartist.android.widget.ActionBar;
import com.priravik.driver.ui.activities.RateClientActivity;
import com.priravik.driver.ui.adapters.EditPointsAdapter;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import dispatchserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderEditTest {
    /**
     * The server state of the running Session: orders, recorded requests, tracks and call
     * requests, read to check what the app sent.
     */
    private State state;

    @Before
    public void setUp() {
        // TrackingStore keeps static fields that outlive a test in the same JVM; clearing
        // driverCode lets logIn wait for the new poll to set 5004.
        TrackingStore.driverCode = "";
        // A null add-prices mode lets each test's order decide it afresh.
        TrackingStore.addPricesMode = null;
        // The state is taken from the Session just started, so it is the one this test's server
        // uses.
        state = Session.start().state;
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    /** Like Session.await, but lets the main looper's clock run, so posted-with-delay work runs too. */
    private static void await(BooleanSupplier condition) {
        // The limit is 10 s of wall-clock time; when it passes, the test fails with a message.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in 10 s");
            // Advancing the looper's clock by 50 ms per round runs work posted with a delay, not
            // only work that is due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives the server and network threads time to answer between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks and lets the posted work (toasts) run. */
    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted, such as a toast, so the test can read it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the action-bar action that shows the given drawable. */
    private static void pressAction(android.app.Activity activity, int drawable) {
        ActionBar bar = activity.findViewById(R.id.actionbar);
        for (int i = 0; i < bar.getActionCount(); i++) {
            View view = bar.getActionAt(i);
            // Each action view's tag holds its ActionBar.Action, and the action is matched by its
            // drawable resource id.
            if (((ActionBar.Action) view.getTag()).getDrawable() == drawable) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // When no action shows that drawable, the test fails.
        fail("no such action");
    }

    private State.Order order() {
        // Order 5004 is read from the state on each call, so tests always see the server's latest
        // copy.
        return state.order("5004");
    }

    private boolean called(String method) {
        // True when the server has recorded at least one request of that method.
        return !state.requestsOf(method).isEmpty();
    }

    /** Driver 102 logs in; the state poll makes 5004 the current order. */
    private MainActivity logIn() {
        MainActivity main = Session.logIn("102", "2222");
        // 5004 in TrackingStore.driverCode shows the app has taken in the state poll; screens
        // built before that would have no current order.
        await(() -> "5004".equals(TrackingStore.driverCode));
        return main;
    }

    @Test
    public void cancelWithReasonNeedsTheRequiredComment() {
        logIn();
        CancelOrderActivity cancel = Robolectric.buildActivity(CancelOrderActivity.class).setup().get();
        ListView reasons = cancel.findViewById(R.id.reasons);
        // Three reasons are expected; the third, at index 2, is the one that needs a comment.
        await(() -> reasons.getChildCount() == 3);
        ((RadioButton) reasons.getChildAt(2).findViewById(R.id.Select)).setChecked(true);  // "Other": comment required
        // The comment field shows only after that reason is checked.
        await(() -> reasons.getChildAt(2).findViewById(R.id.Comment).isShown());

        // Without a comment the click is refused with a toast and no request goes out.
        click(cancel, R.id.Cancel);
        assertEquals(cancel.getString(R.string.EnterComment), ShadowToast.getTextOfLatestToast());
        assertFalse(called("CancelOrder"));

        ((EditText) reasons.getChildAt(2).findViewById(R.id.Comment)).setText("client is rude");
        click(cancel, R.id.Cancel);
        // The cancellation is accepted once the comment is there; the state records the third
        // reason as "3".
        await(() -> "CANCELLED".equals(order().state));
        assertEquals("3", order().cancelReason);
        assertEquals("client is rude", order().cancelComment);
        // the server's answer is shown; its OK closes the screen
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = answer.findViewById(android.R.id.message);
        assertEquals("Заказ отменён", message == null ? null : message.getText().toString());
        // The OK button's side is not fixed, so both the positive and the negative buttons are
        // checked by their text.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if ("OK".contentEquals(answer.getButton(which).getText())) answer.getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is finishing after OK.
        assertTrue(cancel.isFinishing());
    }

    @Test
    public void aCancelThatFailsLeavesTheCancelButtonForAnotherTry() {
        logIn();
        CancelOrderActivity cancel = Robolectric.buildActivity(CancelOrderActivity.class).setup().get();
        ListView reasons = cancel.findViewById(R.id.reasons);
        await(() -> reasons.getChildCount() == 3);  // the first reason is checked at once
        // Stopping the server makes the cancel request fail without an answer.
        Session.server.stop();  // the server is out of reach: the request fails
        click(cancel, R.id.Cancel);
        await(() -> cancel.getString(R.string.ServerFaultText).equals(ShadowToast.getTextOfLatestToast()));
        // The button is enabled again after the failure, so the driver can retry.
        assertTrue(cancel.findViewById(R.id.Cancel).isEnabled());
    }

    @Test
    public void aReasonWithTheCallButtonCallsTheClient() {
        synchronized (state) {
            // The first reason's call button is turned on before log-in so the app loads the
            // reasons with it.
            state.cancelReasons.get(0).showCallButton = true;  // "Client did not come out"
        }
        logIn();
        CancelOrderActivity cancel = Robolectric.buildActivity(CancelOrderActivity.class).setup().get();
        ListView reasons = cancel.findViewById(R.id.reasons);
        View call = cancel.findViewById(R.id.call2client);
        // The call button shows because the first reason is checked as soon as the list is built.
        await(() -> reasons.getChildCount() == 3 && call.isShown());  // the first reason is checked at once
        click(cancel, R.id.call2client);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The Yes button is found by its text on either side.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (cancel.getString(R.string.Yes).contentEquals(question.getButton(which).getText())) question.getButton(which).performClick();
        }
        // The server records the call as "client:5004".
        await(() -> state.callRequests.contains("client:5004"));

        ((RadioButton) reasons.getChildAt(1).findViewById(R.id.Select)).setChecked(true);
        // Checking the second reason, which has no call button, hides the button.
        assertFalse(call.isShown());
    }

    @Test
    public void completeFixedPriceSendsPriceAndTrack() {
        logIn();
        DriverApplication app = (DriverApplication) RuntimeEnvironment.getApplication();
        // Three locations 0.001 degrees apart heading south, starting at 55.79, build the track
        // sent with the completion.
        for (int i = 0; i < 3; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(55.79 - i * 0.001);
            fix.setLongitude(37.61);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            app.onLocationChanged(fix);
            // A second of looper time between locations lets time-based handling take in each one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        CompleteOrderActivity complete = Robolectric.buildActivity(CompleteOrderActivity.class).setup().get();
        EditText price = complete.findViewById(R.id.Price);
        // The loaded price "300" shows the order's data has arrived; the test waits for it before
        // editing.
        await(() -> "300".equals(price.getText().toString()));
        price.setText("350");
        click(complete, R.id.Complete);
        await(() -> "COMPLETED".equals(order().state) && !state.tracks.isEmpty());
        assertEquals(350, order().finalPrice);
        // The sent track is JSON whose "lat" array starts with the first location, 55.79.
        assertTrue(state.tracks.get(0).contains("\"lat\":[55.79"));
    }

    @Test
    public void orderParamsAreLoadedAndAnEditedLengthUpdatesTheOrder() {
        synchronized (state) {
            // Type "1" orders need their length and time entered on completion, so loading them
            // goes through SendOrderParams.
            order().type = "1";  // the order's length and time are entered on completion
            order().length = "12";
            order().time = "20";
        }
        logIn();
        CompleteOrderActivity complete = Robolectric.buildActivity(CompleteOrderActivity.class).setup().get();
        EditText length = complete.findViewById(R.id.Length);
        EditText time = complete.findViewById(R.id.OrderTime);
        await(() -> "12".equals(length.getText().toString()) && called("SendOrderParams"));
        Button button = complete.findViewById(R.id.Complete);
        // an edit counts once the answer to SendOrderParams has ended the loading
        await(() -> {
            time.setText("");
            return complete.getString(R.string.DoUpdateCaps).contentEquals(button.getText());
        });
        click(complete, R.id.Complete);
        // An empty time is refused with a toast.
        assertEquals(complete.getString(R.string.SpecifyOrderTime), ShadowToast.getTextOfLatestToast());

        time.setText("25");
        length.setText("15");
        // With both fields filled, the click sends the new length and time; afterwards the button
        // goes back to the complete label.
        click(complete, R.id.Complete);
        await(() -> "15".equals(order().length) && complete.getString(R.string.CompleteCaps).contentEquals(button.getText()));
        assertEquals("25", order().time);
    }

    @Test
    public void completeTaximeterOrderWithUpdatedDistances() {
        synchronized (state) {
            order().type = "TAXIMETER";
            // With a fixed price, the price returned by the server is locked.
            order().fixedPrice = true;
        }
        logIn();
        ChatItem prices = new ChatItem();
        prices.price = "420";
        // Price and params modes "0" are passed in the ChatItem, together with the price 420 the
        // screen shows first.
        prices.priceMode = "0";
        prices.paramsMode = "0";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompleteOrderActivity.class)
                .putExtra("get_tax_prices", prices).putExtra("urban_extra", 3.5f)
                .putExtra("interurban_extra", 0f).putExtra("idle_extra", 2L);
        CompleteOrderActivity complete = Robolectric.buildActivity(CompleteOrderActivity.class, intent).setup().get();
        EditText price = complete.findViewById(R.id.Price);
        assertEquals("420", price.getText().toString());

        ((EditText) complete.findViewById(R.id.urban_length)).setText("10");
        click(complete, R.id.Complete);  // now "Update": asks the server for the price
        // The server has taken 10 km of urban length and sent back a price different from 420.
        await(() -> order().taxUrbanKm == 10f && !"420".equals(price.getText().toString()));
        assertFalse(price.isEnabled());  // the server's price of a fixed-price order is not to be changed
        String serverPrice = price.getText().toString();
        // The second click completes the order with the price the server sent.
        click(complete, R.id.Complete);
        await(() -> "COMPLETED".equals(order().state));
        assertEquals(Long.parseLong(serverPrice), order().finalPrice);
        assertEquals(10f, order().taxUrbanKm, 0.001);
        // The idle extra passed in the intent is sent to the server unchanged.
        assertEquals(2, order().taxIdle);
    }

    @Test
    public void aRotatedCompletionStillPassesTheIgnoredWarning() {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompleteOrderActivity.class)
                .putExtra("ignored_warning", true);
        ActivityController<CompleteOrderActivity> screen = Robolectric.buildActivity(CompleteOrderActivity.class, intent).setup();
        EditText loaded = screen.get().findViewById(R.id.Price);
        // The loaded price shows the first instance is ready before it is recreated.
        await(() -> "300".equals(loaded.getText().toString()));
        // recreate plays a rotation; the new instance must keep the intent's flag.
        CompleteOrderActivity complete = screen.recreate().get();
        click(complete, R.id.Complete);
        await(() -> called("CompleteOrder"));
        // The flag reaches the server as ignore="1".
        assertEquals("1", state.requestsOf("CompleteOrder").get(0).params.get("ignore"));
    }

    @Test
    public void aRotatedTaximeterCompletionThatFailsStoresTheTripForLater() {
        synchronized (state) {
            order().type = "TAXIMETER";
        }
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompleteOrderActivity.class)
                .putExtra("get_tax_prices", new ChatItem()).putExtra("urban_extra", 3.5f)
                .putExtra("interurban_extra", 1.25f).putExtra("idle_extra", 2L);
        // The screen is recreated before any input, so the taximeter extras must survive the
        // rotation.
        CompleteOrderActivity complete = Robolectric.buildActivity(CompleteOrderActivity.class, intent).setup().recreate().get();
        ((EditText) complete.findViewById(R.id.Price)).setText("420");
        // Stopping the server makes the completion fail, which brings up the offer to store the
        // trip.
        Session.server.stop();  // no connection: the driver is offered to store the trip
        click(complete, R.id.Complete);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // -3, -2 and -1 are BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE, so every button
        // is checked for the label.
        for (int which = -3; which <= -1; which++) {  // the buttons' sides follow a setting
            if ("Завершить".contentEquals(offer.getButton(which).getText())) offer.getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The stored request is rebuilt from TrackingStore to show the trip was saved.
        String stored = TrackingStore.buildRequestParams(complete);
        // The stored request keeps the order id and the three extras from the intent: urban 3.5,
        // interurban 1.25 and idle 2.
        assertTrue(stored, stored.startsWith("newPrice=&order=5004&urban=3.5&iurban=1.25&idle=2"));
    }

    @Test
    public void routeGetsANewHouseAsLastPointAndIsConfirmed() {
        // DRIVING is set before log-in, so the route can be edited.
        state.setOrderState(order(), "DRIVING");
        MainActivity main = logIn();
        EditPointsActivity edit = Robolectric.buildActivity(EditPointsActivity.class).setup().get();
        ListView points = edit.findViewById(R.id.listview);
        // The route starts with two points.
        await(() -> points.getAdapter().getCount() == 2);

        pressAction(edit, R.drawable.ic_action_plus);
        // The plus action opens the address search for a result; the intent is kept so the result
        // can be delivered back to it.
        Intent add = shadowOf(edit).getNextStartedActivityForResult().intent;
        EditPointsAutocompleteActivity search = Robolectric.buildActivity(EditPointsAutocompleteActivity.class, add).setup().get();
        ((EditText) search.findViewById(R.id.search)).setText("Lenina");
        ListView found = search.findViewById(R.id.list);
        // The wait lasts until the single match is both in the adapter and laid out as a row, so
        // getChildAt(0) is not null.
        await(() -> found.getAdapter().getCount() == 1 && found.getChildCount() == 1);
        found.performItemClick(found.getChildAt(0), 0, 0);  // a street: asks for the house number
        shadowOf(Looper.getMainLooper()).idle();
        Dialog house = ShadowDialog.getLatestDialog();
        EditText number = house.findViewById(R.id.input);
        number.setText("7");
        // The house number is sent from the keyboard's send action instead of a button.
        number.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(search::isFinishing);

        // The search screen's result is handed back to the route editor, since Robolectric does
        // not do this by itself.
        shadowOf(edit).receiveResult(add, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The new point is added, giving three.
        assertEquals(3, points.getAdapter().getCount());
        pressAction(edit, R.drawable.ic_check);
        await(edit::isFinishing);
        assertEquals(3, order().addresses.size());
        // The added point is last and is expected as "Lenina st, 7", street plus house.
        assertEquals("Lenina st, 7", order().addresses.get(2).main);
        // the saved route is confirmed: COMPLETE opens the completion without the warning
        Button complete = main.findViewById(R.id.info_action_button);
        // Saving sets routeConfirmed, and the main screen's button is expected to show the
        // complete label.
        await(() -> TrackingStore.routeConfirmed && main.getString(R.string.CompleteCaps).contentEquals(complete.getText()));
        complete.performClick();
        // COMPLETE leads straight to the completion screen.
        assertEquals(CompleteOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A drag event of a route point at the list's y, sent through the list as the window sends it. */
    private static void drag(ListView list, int action, float y) {
        // The clip description carries the route point MIME type, which the list's drag handling
        // checks.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(10).setY(y).setResult(true)
                .setClipDescription(new ClipDescription("Route point", new String[] {EditPointsAdapter.POINT_MIME_TYPE})).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the row's drag handle, moves to the target row's top edge and drops there. */
    private static void dragRow(ListView list, int row, int target) {
        View handle = list.getChildAt(row).findViewById(R.id.container);
        // A touch down on the handle at 1,1 starts the drag.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, DragEvent.ACTION_DRAG_STARTED, 0);
        // One pixel below the target row's top edge lands inside that row.
        float y = list.getChildAt(target).getTop() + 1;
        drag(list, DragEvent.ACTION_DRAG_LOCATION, y);
        drag(list, DragEvent.ACTION_DROP, y);
        // The drag ends after the drop, as the system would send it.
        drag(list, DragEvent.ACTION_DRAG_ENDED, y);
    }

    @Test
    public void routePointsAreReorderedAndDeletedByDragAndDrop() {
        synchronized (state) {
            // Two more points are added after the order's own two, giving four rows.
            for (String main : new String[] {"Mira ave, 3", "Central station"}) {
                State.Address a = new State.Address();
                a.main = main;
                a.lat = 55.7;
                a.lon = 37.6;
                order().addresses.add(a);
            }
        }
        logIn();
        EditPointsActivity edit = Robolectric.buildActivity(EditPointsActivity.class).setup().get();
        ListView points = edit.findViewById(R.id.listview);
        await(() -> points.getChildCount() == 4);
        // After this drag the order is: first point, "Central station", second original point,
        // "Mira ave, 3".
        dragRow(points, 3, 1);  // "Central station" becomes the second point
        assertEquals(4, points.getChildCount());
        // Row 2 now holds the second original point; dropping it on row 4 removes it.
        dragRow(points, 2, 4);  // "Theatre square" onto the delete row that the drag shows below the points
        assertEquals(3, points.getAdapter().getCount());

        pressAction(edit, R.drawable.ic_check);
        await(edit::isFinishing);
        assertEquals(3, order().addresses.size());
        assertEquals("Central station", order().addresses.get(1).main);
        // Three points stay: the first one, "Central station" and "Mira ave, 3".
        assertEquals("Mira ave, 3", order().addresses.get(2).main);
    }

    @Test
    public void delayIsSentAndEmptyDelayIsRefused() {
        logIn();
        EditDelayActivity delay = Robolectric.buildActivity(EditDelayActivity.class).setup().get();
        EditText minutes = delay.findViewById(R.id.delay);
        // An empty delay is refused with a toast and sends nothing.
        minutes.setText("");
        click(delay, R.id.extend);
        assertEquals(delay.getString(R.string.SpecifyTime), ShadowToast.getTextOfLatestToast());

        minutes.setText("7");
        click(delay, R.id.extend);
        // After the delay is sent, the screen finishes.
        await(delay::isFinishing);
        assertEquals(7, order().delay);
    }

    @Test
    public void addPricesAreLoadedAndSent() {
        synchronized (state) {
            // Luggage 50 is set before log-in, so the screen loads it.
            order().addLuggage = 50;
        }
        logIn();
        EditAddPricesActivity add = Robolectric.buildActivity(EditAddPricesActivity.class).setup().get();
        EditText luggage = add.findViewById(R.id.luggage);
        // The field is enabled only once loading has ended.
        await(() -> luggage.isEnabled());
        assertEquals("50", luggage.getText().toString());
        ((EditText) add.findViewById(R.id.wait)).setText("15");
        click(add, R.id.update);
        await(() -> order().addWait == 15);
        // The luggage value the screen loaded is sent back unchanged along with the new wait.
        assertEquals(50, order().addLuggage);
    }

    @Test
    public void theOrderTimeIsPickedAsHoursAndMinutes() {
        synchronized (state) {
            order().addPricesMode = "1";  // the order's add prices have a length and an order time
            // 90 minutes opens the picker at 1 hour 30.
            order().addTime = 90;  // the picker opens at 1:30
        }
        logIn();
        EditAddPricesActivity add = Robolectric.buildActivity(EditAddPricesActivity.class).setup().get();
        assertEquals(View.VISIBLE, add.findViewById(R.id.length).getVisibility());
        EditText time = add.findViewById(R.id.orderTime);
        // The time field shows minutes, here "90".
        await(() -> "90".equals(time.getText().toString()));
        click(add, R.id.ChangeOrderTime);
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, shadowOf(picker).getHourOfDay());
        assertEquals(30, shadowOf(picker).getMinute());
        // The picked 2:15 is turned back into minutes: 2 * 60 + 15 = 135.
        picker.updateTime(2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("135", time.getText().toString());
        // The minutes are sent to the server as addTime.
        click(add, R.id.update);
        await(() -> order().addTime == 135);
    }

    @Test
    public void rateClientNeedsARating() {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateClientActivity.class).putExtra("order", 5004L);
        RateClientActivity rate = Robolectric.buildActivity(RateClientActivity.class, intent).setup().get();
        // Without a rating the send is refused with a toast.
        click(rate, R.id.send);
        assertEquals(rate.getString(R.string.SpecifyRating), ShadowToast.getTextOfLatestToast());

        ((RadioButton) rate.findViewById(R.id.Good)).setChecked(true);
        ((EditText) rate.findViewById(R.id.comment_rate)).setText("polite");
        click(rate, R.id.send);
        await(rate::isFinishing);
        // "Good" is recorded as rating 1, with the comment.
        assertEquals(1, order().rating);
        assertEquals("polite", order().ratingComment);
        // The screen finishes with result code 106.
        assertEquals(106, shadowOf(rate).getResultCode());
    }

    @Test
    public void aCriterionThatNeedsACommentIsRefusedWithoutOne() {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateClientActivity.class).putExtra("order", 5004L);
        RateClientActivity rate = Robolectric.buildActivity(RateClientActivity.class, intent).setup().get();
        ((RadioButton) rate.findViewById(R.id.Bad)).setChecked(true);
        // Idling lets the negative criteria appear once Bad is checked.
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox rude = (CheckBox) ((ViewGroup) rate.findViewById(R.id.NegativeCheckBoxes)).getChildAt(0);
        // The first criterion, "Rude", comes from log-in and requires a comment.
        assertEquals("Rude", rude.getText().toString());  // the log-in's criterion that requires a comment
        rude.setChecked(true);
        click(rate, R.id.send);
        assertEquals(rate.getString(R.string.EnterComment), ShadowToast.getTextOfLatestToast());
        // Without a comment, no SendClientRating request goes out.
        assertFalse(called("SendClientRating"));

        ((EditText) rate.findViewById(R.id.comment_rate)).setText("shouted");
        click(rate, R.id.send);
        await(rate::isFinishing);
        // The checked criterion reaches the server as "2".
        assertEquals("2", order().ratingReasons);
        assertEquals("shouted", order().ratingComment);
    }
}
