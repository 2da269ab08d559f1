/*
 * Tests the log-in screen and what follows it against the fake server that Session holds: a
 * successful log-in, a refused log-in, password restore, choosing another city, switching language
 * and the agreement page shown after log-in. setUp starts a session before each test and tearDown
 * stops it. The checks read what the server recorded (requests, password requests, per-driver
 * state) together with the intents, dialogs and toasts that Robolectric shadows capture.
 */
package com.priravik.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priravik.driver.activities.LoginActivity;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.ui.activities.CitySelectActivity;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.WebViewActivity;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        Session.start();
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    /**
     * Returns a LoginActivity that has been created, started and resumed, ready for input.
     */
    private static LoginActivity launcher() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void logInOpensTheMainScreenWithTheServersLogInInfo() {
        LoginActivity login = launcher();
        Session.submitLogIn(login, "101", "1111");
        Intent[] started = new Intent[1];
        // The one-element array lets the await lambda keep the intent it found.
        Session.await(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        // the intent crosses to the main screen in a parcel, as between processes on a device
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A LoginInfo extra that only worked as an in-memory reference would fail here; it must
        // survive Parcelable writing and reading.
        Intent sent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        LoginInfo info = sent.getParcelableExtra("login");
        assertNotNull(info);
        // The server recorded the callsign as parameter "l" of its first Login request.
        assertEquals("101", Session.server.state.requestsOf("Login").get(0).params.get("l"));
        // the map source keeps the server's tiles
        assertEquals(Session.server.rootUrl() + "/tiles/", info.map[0].tilesUrl);
        assertEquals("18", info.map[0].maxZoom);
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        LoginActivity login = launcher();
        Session.submitLogIn(login, "101", "0000");
        Session.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // texts() lowercases everything, so the match with "пароль" ignores case. The refused
        // log-in must start no screen and must leave the log-in button enabled for another try.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("пароль"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.loginbutton).isEnabled());
    }

    @Test
    public void restoringThePasswordAsksTheServerToCall() {
        LoginActivity login = launcher();
        // With an empty callsign the first click only shows the EnterCallsign toast.
        login.findViewById(R.id.restorepasswordbutton).performClick();
        Session.await(() -> login.getString(R.string.EnterCallsign).equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) login.findViewById(R.id.callsign)).setText("102");
        login.findViewById(R.id.restorepasswordbutton).performClick();
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the mode list is chosen, and the server records the request as callsign and
        // mode, here "102:CALL".
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        Session.await(() -> !Session.server.state.passwordRequests.isEmpty());
        assertEquals("102:CALL", Session.server.state.passwordRequests.get(0));
    }

    @Test
    public void choosingAnotherCityLogsInThere() {
        LoginActivity login = launcher();
        Session.submitLogIn(login, "101", "1111");
        // The log-in must finish first, so that the city list is loaded for this driver.
        Session.await(() -> shadowOf(login).getNextStartedActivity() != null);

        CitySelectActivity select = Robolectric.buildActivity(CitySelectActivity.class).setup().get();
        ListView cities = select.findViewById(R.id.listview);
        // The server offers two cities, and the filter text "Sample" leaves one of them.
        Session.await(() -> cities.getAdapter().getCount() == 2);
        ((EditText) select.findViewById(R.id.filter)).setText("Sample");
        Session.await(() -> cities.getAdapter().getCount() == 1);
        cities.performItemClick(cities.getAdapter().getView(0, null, cities), 0, 0);

        Session.await(select::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The pick goes to the server, which moves driver 101 to city 2.
        assertEquals(2, Session.server.state.driver("101").cityId);
    }

    @Test
    public void choosingTheOtherLanguageRestartsTheScreenInItAndLogsInWithIt() {
        LoginActivity login = launcher();
        android.widget.RadioGroup languages = login.findViewById(R.id.languages);
        // Picks whichever of the two radio buttons is not checked; button ids are taken as 0 and
        // 1, matching the child positions, with 0 as English and 1 as Russian.
        int other = languages.getCheckedRadioButtonId() == 1 ? 0 : 1;
        String code = other == 0 ? "en" : "ru";
        languages.getChildAt(other).performClick();
        Intent[] restart = new Intent[1];
        Session.await(() -> (restart[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertTrue(login.isFinishing());
        // The restart intent rebuilds the screen, whose locale must be the chosen language, and
        // the later Login request carries it as "lang".
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, restart[0]).setup().get();
        assertEquals(code, again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Session.submitLogIn(again, "101", "1111");
        Session.await(() -> !Session.server.state.requestsOf("Login").isEmpty());
        assertEquals(code, Session.server.state.requestsOf("Login").get(0).params.get("lang"));
    }

    @Test
    public void theAgreementOpensAfterLogInUntilItIsAccepted() throws Exception {
        MainActivity main = Session.logIn("103", "3333");
        Intent page;
        // Skips earlier started activities until one carries the agreement extra; the loop needs
        // such an intent queued, or page turns null.
        do page = shadowOf(main).getNextStartedActivity(); while (!page.hasExtra("web_accept_agreement")); // after the permission request
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // the page's accept link, as the web view hands it to the app
        String html = new String(new URL(page.getStringExtra("web_url")).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Because of the leading greedy .*, the capture is the last app:send link in the page;
        // with no match, replaceAll returns the whole page unchanged.
        String accept = html.replaceAll("(?s).*href=\"(app:send[^\"]*)\".*", "$1");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The web view client must claim the app: link itself instead of loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, accept));
        // Accepting marks driver 103 as agreed on the server; the test also waits until
        // TrackingStore.tariffInfo is empty.
        Session.await(() -> Session.server.state.driver("103").agreed && TextUtils.isEmpty(TrackingStore.tariffInfo));
        web.onBackPressed(); // back from the accepted page closes it, without the result that shuts the app down
        assertTrue(web.isFinishing());
        assertNotEquals(108, shadowOf(web).getResultCode());

        // Reset so that the second log-in runs as a fresh start of the app.
        DriverApplication.isAppClosing = false; // the app is started again, and logs in through the form
        MainActivity again = Session.logIn("103", "3333");
        // Drains every activity started after the second log-in; none may ask for the agreement
        // again.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; )
            assertFalse(next.hasExtra("web_accept_agreement"));
    }

    /**
     * Collects, depth first, the text of every TextView under the view, one per line, and
     * lowercases it so checks can ignore case; buttons count because they are TextViews.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString().toLowerCase();
    }
}
