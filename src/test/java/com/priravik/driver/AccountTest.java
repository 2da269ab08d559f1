/*
 * Robolectric tests that drive the driver app's account screens (profile, top-up, card bindings,
 * shifts, car change, photo reviews, money transfer and a web page) against the server that
 * Session starts, then check both the views and the server's State. setUp takes the state of the
 * session started for each test, and tearDown stops that session. Most helpers log in as driver
 * 101, open a screen from the main menu or from a profile row, and wait with Session.await,
 * because replies arrive asynchronously. A screen opened by another screen is found through that
 * screen's next started intent and then built with Robolectric.
 */
package com.priravik.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.ui.activities.AddFundsActivity;
import com.priravik.driver.ui.activities.AutoReviewActivity;
import com.priravik.driver.ui.activities.AutoReviewsActivity;
import com.priravik.driver.ui.activities.ChangeAutoActivity;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.MoneyTransferActivity;
import com.priravik.driver.ui.activities.ProfileActivity;
import com.priravik.driver.ui.activities.ShiftPurchaseActivity;
import com.priravik.driver.ui.activities.WebViewActivity;
import com.priravik.driver.ui.adapters.ReviewsAdapter;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.imageio.ImageIO;

import dispatchserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The server state of the session started in setUp; it is replaced before every test.
     */
    private State state;

    @Before
    public void setUp() {
        state = Session.start().state;
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    /**
     * Counts the requests the server recorded for one method name, holding the state's monitor as
     * the other reads and writes of state in these tests do. For example, opening the profile and
     * saving an e-mail brings calls("RequestProfile") to 2.
     */
    private int calls(String method) {
        synchronized (state) {
            return state.requestsOf(method).size();
        }
    }

    /** The next screen `from` started, past the permission requests. */
    private static Intent started(Activity from) {
        // Permission prompts are recorded as started intents that have no component and whose
        // action ends with REQUEST_PERMISSIONS, so the loop skips them and stops at the first
        // other intent, or at null once nothing is queued.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    /** The activity that `from` started, built and shown. */
    private static <A extends Activity> ActivityController<A> next(Activity from, Class<A> type) {
        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] intent = new Intent[1];
        // The screen is often started only after a server reply, so the check is repeated until an
        // intent appears.
        Session.await(() -> (intent[0] = started(from)) != null);
        // Fails on the wrong screen class before trying to build it.
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist when the
        // controller is returned.
        return Robolectric.buildActivity(type, intent[0]).setup();
    }

    private static <A extends Activity> A fromMenu(int menuId, Class<A> type) {
        // Every menu-based test logs in as driver 101 with password 1111.
        MainActivity main = Session.logIn("101", "1111");
        shadowOf(main).clickMenuItem(menuId);
        return next(main, type).get();
    }

    private static void toast(String text) {
        // Passes only once the latest toast has exactly this text; an earlier toast with other
        // text does not count.
        Session.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the button of the latest dialog whose label is `label`. */
    private static void press(String label) {
        // Waits until the latest dialog is actually showing, because dialogs often open after a
        // server reply.
        Session.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the positive, negative and neutral buttons in that order and clicks the first one
        // whose text matches the label, ignoring case.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && label.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The navigate button of the profile row titled `title`. */
    private static View rowButton(ProfileActivity profile, String title) {
        // Each row is built fresh from the adapter with no convertView, so this works without
        // laying out the list; the row whose text1 equals the title gives its navigate view.
        ListView list = profile.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                return row.findViewById(R.id.navigate);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The shown row of a RecyclerView (laid out first). */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates view holders only when it is measured and laid out, so an exact
        // 480 by 1600 size is forced first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // findViewHolderForAdapterPosition returns null for a position that was not laid out, so
        // the position must fit within that height.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ProfileActivity profile() {
        ProfileActivity profile = fromMenu(R.id.menu_profile, ProfileActivity.class);
        // Callsign 101 in csValue shows that the profile has come back from the server.
        Session.await(() -> "101".contentEquals(((TextView) profile.findViewById(R.id.csValue)).getText()));
        return profile;
    }

    private static void openEmailDialog(ProfileActivity profile, String email) {
        // GET_ACCOUNTS is granted first, so the click opens the dialog at once and it is the
        // latest dialog on the next line.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        rowButton(profile, "E-mail").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(email);
        press(profile.getString(R.string.Save));
    }

    @Test
    public void profileShowsRowsAndSavesEmail() {
        ProfileActivity profile = profile();
        // 500 ₽ is driver 101's starting balance; the shift and transfer tests below start from it
        // too.
        assertEquals("500 ₽", ((TextView) profile.findViewById(R.id.balanceValue)).getText().toString());
        assertEquals("101", ((TextView) profile.findViewById(R.id.accountValue)).getText().toString());
        openEmailDialog(profile, "driver@mail.ru");
        // Saving sets the e-mail on the server, and the profile is then requested a second time.
        Session.await(() -> "driver@mail.ru".equals(state.driver("101").email));
        Session.await(() -> calls("RequestProfile") == 2);
    }

    @Test
    public void malformedEmailIsNotSent() {
        ProfileActivity profile = profile();
        openEmailDialog(profile, "driver-at-mail");
        // A malformed address only produces a toast: no SaveEmail request is made, and the dialog
        // stays open for correction.
        toast(profile.getString(R.string.IncorrectEmail));
        assertEquals(0, calls("SaveEmail"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void phoneRowOpensTheDriversNumberForEditing() {
        ProfileActivity profile = profile();
        // the server's phone row carries the number alone, without a "prefix|length" spec
        rowButton(profile, "Телефон").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The edit box comes filled with the number exactly as the row carries it.
        assertEquals("+70000000101", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
    }

    private static AddFundsActivity addFunds() {
        ProfileActivity profile = profile();
        profile.findViewById(R.id.fab_addfunds).performClick();
        AddFundsActivity funds = next(profile, AddFundsActivity.class).get();
        ListView bindings = funds.findViewById(R.id.bindings);
        // The top-up screen is ready once both card bindings have come from the server.
        Session.await(() -> bindings.getAdapter().getCount() == 2);
        return funds;
    }

    @Test
    public void topUpOpensThePaymentPageWithItsParameters() {
        AddFundsActivity funds = addFunds();
        ((EditText) funds.findViewById(R.id.sum)).setText("300");
        funds.findViewById(R.id.buttonAddFunds).performClick();
        Intent[] page = new Intent[1];
        // The payment page opens only after the server has created the payment, hence the wait.
        Session.await(() -> (page[0] = started(funds)) != null);
        // The page's parameters must name the id of the payment the server has just recorded, here
        // the first and only one.
        State.Payment payment = state.payments.get(0);
        assertEquals(WebViewActivity.class.getName(), page[0].getComponent().getClassName());
        assertEquals(Session.server.rootUrl() + "/pages/pay", page[0].getStringExtra("web_url"));
        // The post body carries that id and the entered sum: payment=<id>&sum=300.
        assertEquals("payment=" + payment.id + "&sum=300", page[0].getStringExtra("web_post_params"));
        // Building the page checks that WebViewActivity starts with these extras.
        Robolectric.buildActivity(WebViewActivity.class, page[0]).setup();
    }

    @Test
    public void emptyOrZeroSumIsRefused() {
        AddFundsActivity funds = addFunds();
        // With the sum field empty, the only result is a toast, and no AddFunds request is made.
        funds.findViewById(R.id.buttonAddFunds).performClick();
        toast(funds.getString(R.string.SpecifySumm));
        assertEquals(0, calls("AddFunds"));
        ((EditText) funds.findViewById(R.id.sum)).setText("0");
        funds.findViewById(R.id.buttonAddFunds).performClick();
        // A sum of 0 is below the 100 ₽ minimum and is refused with a toast.
        toast("Минимальная сумма 100 ₽");
        // started() skips permission prompts, so null here means no payment page was opened and no
        // payment was recorded.
        assertEquals(null, started(funds));
        assertTrue(state.payments.isEmpty());
    }

    @Test
    public void bindingIsDeleted() {
        AddFundsActivity funds = addFunds();
        ListView bindings = funds.findViewById(R.id.bindings);
        // The first binding's delete button must be visible before it is clicked; deleting needs a
        // confirmation.
        View delete = bindings.getAdapter().getView(0, null, bindings).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        press(funds.getString(R.string.DeleteCaps));
        // After the delete, one binding is left on screen, and the server still holds card 302.
        Session.await(() -> bindings.getAdapter().getCount() == 1);
        assertEquals(1, state.cards.size());
        assertEquals("302", state.cards.get(0).id);
    }

    private static void buyShift(ShiftPurchaseActivity shifts, int position) {
        RecyclerView list = shifts.findViewById(R.id.listview);
        // Two shift offers are expected: position 0 is 12 hours for 300 ₽ and position 1 is 24
        // hours for 500 ₽.
        Session.await(() -> list.getAdapter().getItemCount() == 2);
        View row = row(list, position);
        assertEquals(position == 0 ? "12 hours 300 ₽" : "24 hours 500 ₽", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        press(shifts.getString(R.string.Yes));
    }

    @Test
    public void shiftIsBoughtFromTheBalance() {
        buyShift(fromMenu(R.id.menu_buy_shift, ShiftPurchaseActivity.class), 0);
        Session.await(() -> "1".equals(state.driver("101").shift));
        // The 12-hour shift costs 300 ₽, so 500 − 300 leaves 200, and the server records shift
        // "1".
        assertEquals(200, state.driver("101").balance);
        toast("Смена куплена: 12 hours");
    }

    @Test
    public void shiftIsRefusedWhenTheBalanceIsShort() {
        // The balance is cut to 100 ₽ under the monitor before the app loads, so the 500 ₽ 24-hour
        // shift cannot be paid.
        synchronized (state) {
            state.driver("101").balance = 100;
        }
        buyShift(fromMenu(R.id.menu_buy_shift, ShiftPurchaseActivity.class), 1);
        // The request is still sent; the refusal comes back as a toast starting with "Недостаточно
        // средств".
        Session.await(() -> calls("BuyShift") == 1 && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Недостаточно средств"));
        // A refused purchase leaves the driver with no shift and the balance unchanged.
        assertEquals(null, state.driver("101").shift);
        assertEquals(100, state.driver("101").balance);
    }

    @Test
    public void carIsChanged() {
        ProfileActivity profile = profile();
        rowButton(profile, "Автомобиль").performClick();
        ChangeAutoActivity change = next(profile, ChangeAutoActivity.class).get();
        RecyclerView list = change.findViewById(R.id.list_auto);
        Session.await(() -> list.getAdapter().getItemCount() == 2);
        // Picks the second car's radio button and saves, so the server's car becomes "12".
        row(list, 1).findViewById(R.id.radio_button).performClick();
        change.findViewById(R.id.save).performClick();
        Session.await(() -> "12".equals(state.driver("101").car) && change.isFinishing());
        // The change screen finishes with RESULT_OK, so the profile can reload.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    /** A deletable photo review shows the dispatcher's comment; deleted from its screen it leaves the server and the list. */
    @Test
    public void photoReviewIsDeletedAndGoneFromTheList() {
        // The first server review is made deletable and given a dispatcher comment before any
        // screen loads it.
        synchronized (state) {
            state.reviews.get(0).deletable = true;
            state.reviews.get(0).fileComment = "Bumper scratched";
        }
        ActivityController<AutoReviewsActivity> reviews = openPhotoReviews();
        RecyclerView list = reviews.get().findViewById(R.id.listCards);
        ReviewsAdapter adapter = (ReviewsAdapter) list.getAdapter();
        // Chooses the first row whose review has a guid: row 1 if the adapter's first review has
        // an empty guid, otherwise row 0.
        row(list, adapter.reviews.get(0).isGuidEmpty() ? 1 : 0).performClick();
        AutoReviewActivity review = next(reviews.get(), AutoReviewActivity.class).get();
        TextView answer = review.findViewById(R.id.fileComment);
        assertEquals("Bumper scratched", answer.getText().toString());
        assertTrue(answer.isShown());
        com.priravik.driver.widgets.PriravikActionBar bar = review.findViewById(R.id.actionbar);
        // The last action in the review's action bar is clicked, and the delete is then confirmed.
        bar.getActionAt(bar.getActionCount() - 1).performClick();
        press(review.getString(R.string.DeleteCaps));
        Session.await(review::isFinishing);
        assertTrue(state.reviews.isEmpty());
        // The two activities were built separately, so the review screen's result code is handed
        // to the list by hand.
        shadowOf(reviews.get()).receiveResult(new Intent(reviews.get(), AutoReviewActivity.class),
                shadowOf(review).getResultCode(), null);
        // After the reload, the list still has two rows, but every review has an empty guid.
        Session.await(() -> adapter.getItemCount() == 2 && adapter.reviews.stream().allMatch(r -> r.isGuidEmpty()));
    }

    /** Profile → photo reviews, on a phone with a camera, once the list has loaded. */
    private ActivityController<AutoReviewsActivity> openPhotoReviews() {
        Application app = RuntimeEnvironment.getApplication();
        // A camera feature and a granted CAMERA permission make the photo-review screens available
        // without a permission prompt.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ProfileActivity profile = profile();
        rowButton(profile, "Фотоосмотр").performClick();
        ActivityController<AutoReviewsActivity> reviews = next(profile, AutoReviewsActivity.class);
        // Two entries in listCards mean the review list has come from the server.
        Session.await(() -> reviews.get().<RecyclerView>findViewById(R.id.listCards).getAdapter().getItemCount() == 2);
        return reviews;
    }

    @Test
    public void photoIsUploadedInChunksAndListed() throws Exception {
        ActivityController<AutoReviewsActivity> reviews = openPhotoReviews();
        RecyclerView list = reviews.get().findViewById(R.id.listCards);
        ReviewsAdapter adapter = (ReviewsAdapter) list.getAdapter();
        assertEquals("Interior", adapter.reviews.get(0).typeName);
        row(list, 0).performClick();
        // The list screen is paused, as it would be behind the review screen, so it can be resumed
        // below.
        reviews.pause();

        ActivityController<AutoReviewActivity> review = next(reviews.get(), AutoReviewActivity.class);
        // Opening an entry starts image capture straight away.
        Intent capture = shadowOf(review.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Exactly one file is expected in the photo directory: the target the capture intent was
        // given.
        File[] shots = DriverApplication.getPhotoDirectory().listFiles();
        assertEquals(1, shots.length);
        // A 400 by 300 PNG of random colours from a fixed seed is large and the same on every run,
        // so its upload needs more than one UploadPhotoReview request, as checked below.
        BufferedImage shot = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int i = 0; i < 400 * 300; i++) shot.setRGB(i % 400, i / 400, random.nextInt(0x1000000));
        ImageIO.write(shot, "png", shots[0]);
        shadowOf(review.get()).receiveResult(capture, Activity.RESULT_OK, null);
        // The state's monitor is held across sending, resuming the list and delivering the result,
        // so server code that synchronizes on state cannot finish the upload before the list
        // screen is back.
        synchronized (state) {
            // the server holds the upload until the list screen is back in front
            review.get().findViewById(R.id.sendPhoto).performClick();
            assertTrue(review.get().isFinishing());
            review.pause();
            reviews.resume();
            shadowOf(reviews.get()).receiveResult(new Intent(reviews.get(), AutoReviewActivity.class), Activity.RESULT_OK,
                    shadowOf(review.get()).getResultIntent());
            review.stop().destroy();
        }

        // The list shows the uploaded review as a second entry that has a guid and type "2".
        Session.await(() -> adapter.reviews.size() == 2 && !adapter.reviews.get(1).isGuidEmpty()
                && "2".equals(adapter.reviews.get(1).typeId));
        assertTrue(calls("UploadPhotoReview") > 1);
        synchronized (state) {
            State.Review uploaded = state.reviews.get(1);
            // The server stored the upload under code "interior" with the image's width of 400.
            assertEquals("interior", uploaded.code);
            assertEquals(400, uploaded.width);
        }
    }

    @Test
    public void moneyGoesToAnotherDriverUnlessTheBalanceIsShort() {
        MoneyTransferActivity transfer = fromMenu(R.id.menu_transfer, MoneyTransferActivity.class);
        ((EditText) transfer.findViewById(R.id.recipient)).setText("103");
        ((EditText) transfer.findViewById(R.id.amount)).setText("600");
        transfer.findViewById(R.id.send).performClick();
        // 600 is more than the 500 ₽ balance, so the transfer is refused with a toast.
        toast("Недостаточно средств: на счёте 500 ₽");
        // A new transfer screen is built for the second attempt.
        transfer = Robolectric.buildActivity(MoneyTransferActivity.class).setup().get();
        ((EditText) transfer.findViewById(R.id.recipient)).setText("103");
        ((EditText) transfer.findViewById(R.id.amount)).setText("200");
        transfer.findViewById(R.id.send).performClick();
        // 200 is moved: 101 goes from 500 to 300, and 103 ends at 1400, so 103 had 1200 before.
        Session.await(() -> state.driver("101").balance == 300);
        assertEquals(1400, state.driver("103").balance);
        toast(RuntimeEnvironment.getApplication().getString(R.string.SuccessfullRequest));
    }

    @Test
    public void webPageSendCommandReachesTheServer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("web_url", Session.server.rootUrl() + "/pages/agreement");
        Session.logIn("101", "1111");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        android.webkit.WebView view = web.findViewById(R.id.webview);
        assertEquals(Session.server.rootUrl() + "/pages/agreement", shadowOf(view).getLastLoadedUrl());
        // The page is loaded with a non-empty Token header.
        assertFalse(shadowOf(view).getLastAdditionalHttpHeaders().get("Token").isEmpty());
        // An app: URL with send(...) is taken over by the WebViewClient (it returns true) and
        // becomes a SaveEmail request; %40 arrives as @.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app:send('SaveEmail?email=web%40mail.ru')"));
        Session.await(() -> "web@mail.ru".equals(state.driver("101").email));
        toast("E-mail сохранён");
    }
}
