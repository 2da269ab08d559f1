/*
 * Robolectric tests for the driver app's chat, administrative messages, surveys, push
 * notifications, token refresh and alarms, each run against a server from Session.start, with the
 * app's local database tables dropped first. Chat tests press the main screen's fourth tab, wait
 * for five channels, and then open a channel by position and work through its message list and
 * input row. Push tests call the FCM service directly with built RemoteMessages while the app's
 * process is reported as cached, then check the local database, the notification and the statuses
 * the server received. Static AppSettings and TrackingStore values that a test changes are reset
 * in finally blocks.
 */
package com.priravik.driver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.ChatChannel;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.ChatMessage;
import com.priravik.driver.push.CancelNotificationReceiver;
import com.priravik.driver.push.MyFcmListenerService;
import com.priravik.driver.push.MyInstanceIDListenerService;
import com.priravik.driver.push.PushMessage;
import com.priravik.driver.ui.activities.AdmMessageActivity;
import com.priravik.driver.ui.activities.AdmMessagesActivity;
import com.priravik.driver.ui.activities.AdmSurveysActivity;
import com.priravik.driver.ui.activities.MainActivity;
import com.priravik.driver.ui.activities.NotificationsActivity;
import com.priravik.driver.ui.adapters.ChatChannelAdapter;
import com.priravik.driver.ui.adapters.ChatMessageAdapter;
import com.priravik.driver.util.AppDatabase;
import com.priravik.driver5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import dispatchserver.DispatchServer;
import dispatchserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The server started for the current test; tests read and seed its state.
     */
    private DispatchServer server;
    private Application app;

    @Before
    public void setUp() {
        server = Session.start();
        app = RuntimeEnvironment.getApplication();
        // Dropping the tables keeps pushes stored by an earlier test out of the getAllPushes
        // counts below.
        AppDatabase.getInstance(app).dropTables();
    }

    @After
    public void tearDown() {
        Session.stop();
    }

    /** Logs in, presses the chat tab and waits for the channel list from the server. */
    private ListView openChatTab(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(3).performClick();
        // The channel list may only appear after the tab is shown, so the lambda looks it up again
        // on each try; five channels mean the server's list has arrived.
        ListView[] channels = new ListView[1];
        Session.await(() -> (channels[0] = main.findViewById(R.id.channels)) != null
                && channels[0].getAdapter() != null && channels[0].getAdapter().getCount() == 5);
        return channels[0];
    }

    private static ChatMessageAdapter<?> messagesOf(MainActivity main) {
        ListView list = main.findViewById(R.id.list);
        // Null until a chat's message list is on screen.
        return list == null ? null : (ChatMessageAdapter<?>) list.getAdapter();
    }

    /** The chat's messages oldest first (the adapter's last row is its footer). */
    private static int messageCount(MainActivity main) {
        ChatMessageAdapter<?> adapter = messagesOf(main);
        // Leaves out the footer row and gives 0 for an empty adapter rather than −1; for example,
        // an adapter count of 3 means 2 messages.
        return adapter == null || adapter.getCount() == 0 ? 0 : adapter.getCount() - 1;
    }

    private static View chat(MainActivity main) {
        // The chat panel is the parent of the channel list, and the searches below are limited to
        // it.
        return (View) main.findViewById(R.id.channels).getParent();
    }

    private static EditText input(MainActivity main) {
        // the input row holds the send button; message rows have views with id text too
        return ((View) chat(main).findViewById(R.id.send).getParent()).findViewById(R.id.text);
    }

    private void send(MainActivity main, String text) {
        input(main).setText(text);
        chat(main).findViewById(R.id.send).performClick();
    }

    private State.Message lastMessage() {
        // The message the server recorded most recently.
        synchronized (server.state) {
            return server.state.messages.get(server.state.messages.size() - 1);
        }
    }

    @Test
    public void chatTabShowsChannelsAndMessagesAndSendsOne() {
        MainActivity main = Session.logIn("101", "1111");
        ListView channels = openChatTab(main);
        // The first two adapter positions are the "messages" and "admmessages" channels; the
        // server's "Common" channel comes third, with 2 unread.
        ChatChannelAdapter<?> adapter = (ChatChannelAdapter<?>) channels.getAdapter();
        assertEquals("messages", adapter.getChannel(0).id);
        assertEquals("admmessages", adapter.getChannel(1).id);
        ChatChannel common = adapter.channels.get(2);
        assertEquals("Common", common.title);
        assertEquals("2", common.unreadCount);

        // Opening position 2 loads the Common channel's two messages, oldest first.
        channels.performItemClick(null, 2, 2);
        Session.await(() -> messageCount(main) == 2);
        assertEquals("Good morning, everyone!", messagesOf(main).getMessage(0).text);
        assertEquals("Roadworks on Mira ave today.", messagesOf(main).getMessage(1).text);

        send(main, "Hello from 101");
        Session.await(() -> "Hello from 101".equals(lastMessage().text));
        // The sent message goes to channel "1" under callsign 101 and then appears as the chat's
        // third message.
        assertEquals("1", lastMessage().channel);
        assertEquals("101", lastMessage().callsign);
        Session.await(() -> messageCount(main) == 3);
        ChatMessage mine = messagesOf(main).getMessage(2);
        assertEquals("Hello from 101", mine.text);
        assertEquals("101", messagesOf(main).userName);
        // After a successful send, the input is cleared.
        assertEquals("", input(main).getText().toString());
    }

    @Test
    public void tapOnAMessageRepliesToItsSender() {
        MainActivity main = Session.logIn("101", "1111");
        openChatTab(main).performItemClick(null, 2, 2);
        Session.await(() -> messageCount(main) == 2);
        ListView list = main.findViewById(R.id.list);
        // Tapping a message opens a dialog with two options; the second fills the input with the
        // sender's callsign and a comma.
        list.performItemClick(null, 0, 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ViewGroup group = dialog.findViewById(R.id.group);
        assertEquals(2, group.getChildCount());
        group.getChildAt(1).performClick(); // the callsign option
        assertEquals("102, ", input(main).getText().toString());

        send(main, "102, see you there");
        Session.await(() -> "102, see you there".equals(lastMessage().text));
        // A message started that way is recorded with the reply set to 102.
        assertEquals("102", lastMessage().reply);
    }

    @Test
    public void copiedTextLosesPhonesForALongCallsign() {
        // A new driver 1004 and a message containing a phone number are added to channel "1"
        // before logging in.
        State.Driver driver = new State.Driver();
        driver.callsign = "1004";
        driver.password = "4444";
        driver.name = "Oleg";
        driver.zone = "1";
        synchronized (server.state) {
            server.state.drivers.add(driver);
            server.state.addMessage("1", "102", "Call me at +7 900 123-45-67 please");
        }
        // Copying chat text is turned on only for this test and turned off again in finally.
        AppSettings.copyChatText = true;
        try {
            MainActivity main = Session.logIn("1004", "4444");
            openChatTab(main).performItemClick(null, 2, 2);
            Session.await(() -> messageCount(main) == 3);
            ListView list = main.findViewById(R.id.list);
            // Long-pressing position 2, the added message, opens a dialog with its text in an edit
            // box.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
            EditText copy = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.text);
            // The copied text keeps the channel, sender and words, but has the phone number
            // removed, leaving two spaces.
            assertEquals("[102] 102: \nCall me at  please", copy.getText().toString());
        } finally {
            AppSettings.copyChatText = false;
        }
    }

    @Test
    public void bannedDriverGetsTheServersNotice() {
        MainActivity main = Session.logIn("103", "3333");
        openChatTab(main).performItemClick(null, 2, 2);
        Session.await(() -> messageCount(main) == 2);
        int before = server.state.messages.size();
        send(main, "Hello");
        // The server refuses driver 103's message, and the app shows the server's text as a toast.
        Session.await(() -> "Вам запрещено писать в чат".equals(ShadowToast.getTextOfLatestToast()));
        // No message is recorded, and the input stays enabled.
        assertEquals(before, server.state.messages.size());
        assertTrue(input(main).isEnabled());
    }

    @Test
    public void admMessagesAreListedAndOneOpens() {
        MainActivity main = Session.logIn("101", "1111");
        // Position 1 is the admmessages channel, and clicking it starts a separate screen.
        openChatTab(main).performItemClick(null, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AdmMessagesActivity.class.getName(), started.getComponent().getClassName());

        AdmMessagesActivity list = Robolectric.buildActivity(AdmMessagesActivity.class, started).setup().get();
        RecyclerView recycler = list.findViewById(R.id.listview);
        Session.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 2);
        // The RecyclerView has no children until it is measured and laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        View first = recycler.getChildAt(0);
        assertEquals("New tariffs", ((TextView) first.findViewById(R.id.text)).getText().toString());
        first.performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(AdmMessageActivity.class.getName(), open.getComponent().getClassName());
        AdmMessageActivity message = Robolectric.buildActivity(AdmMessageActivity.class, open).setup().get();
        TextView text = message.findViewById(R.id.text);
        // The message text arrives from the server after the screen opens.
        Session.await(() -> text.getText().length() > 0);
        assertEquals("From June 1st the Comfort tariff costs 28 per km.", text.getText().toString());
        // Opening a message marks it read on the server.
        assertTrue(server.state.admMessages.get(0).read);
    }

    private static RemoteMessage push(String id, String type, String text, String params) {
        // A data-only message; the type and params keys are added only when they are given, so
        // null leaves them out.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("driver").addData("messageid", id).addData("message", text);
        if (type != null) builder.addData("messagetype", type);
        if (params != null) builder.addData("params", params);
        return builder.build();
    }

    private MyFcmListenerService fcmInBackground() {
        // The app's single process is reported as cached, so the app is not in the foreground when
        // the service receives a message.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        return Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    @Test
    public void pushIsStoredNotifiedReportedAndListed() {
        // The params ask for a delivery report (dr 1) carrying the data value d1.
        fcmInBackground().onMessageReceived(push("p1", null, "Car wash is free today", "{\"dr\":1,\"data\":\"d1\"}"));

        List<PushMessage> stored = AppDatabase.getInstance(app).getAllPushes();
        assertEquals(1, stored.size());
        assertEquals("Car wash is free today", stored.get(0).getText());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push is shown as a notification with id 0 and the message as its content text.
        Notification notification = shadowOf(nm).getNotification(0);
        assertNotNull(notification);
        assertEquals("Car wash is free today", shadowOf(notification).getContentText().toString());
        Session.await(() -> {
            synchronized (server.state) {
                // Each status entry holds the message id at index 1, the data at index 2 and the
                // status at index 3.
                for (String[] s : server.state.messageStatuses)
                    if ("p1".equals(s[1]) && "d1".equals(s[2]) && "Delivered".equals(s[3])) return true;
                return false;
            }
        });

        // The notifications screen lists the stored push in a row that ends with a line break and
        // the push text.
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.listview);
        assertEquals(1, recycler.getAdapter().getItemCount());
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        String row = ((TextView) recycler.getChildAt(0).findViewById(R.id.text)).getText().toString();
        assertTrue(row, row.endsWith("\nCar wash is free today"));
    }

    @Test
    public void deletePushRemovesTheStoredOneAndDismissConfirmsTheRest() {
        MyFcmListenerService fcm = fcmInBackground();
        fcm.onMessageReceived(push("p1", "INFO", "First", null));
        fcm.onMessageReceived(push("p2", "INFO", "Second", null));
        // A DELETE push names p1, so the stored p1 is removed and only p2 is left.
        fcm.onMessageReceived(push("p1", "DELETE", "delete", null));
        List<PushMessage> stored = AppDatabase.getInstance(app).getAllPushes();
        assertEquals(1, stored.size());
        assertEquals("p2", stored.get(0).getMessageId());

        // Dismissing with an empty intent leaves no unconfirmed pushes.
        new CancelNotificationReceiver().onReceive(app, new Intent());
        assertTrue(AppDatabase.getInstance(app).getUnconfirmed().isEmpty());
    }

    @Test
    public void expiredDriverActionPushIsReportedAndPurged() {
        MyFcmListenerService fcm = fcmInBackground();
        // This push has a one-second ttl and asks for a report with data x.
        fcm.onMessageReceived(push("old", null, "Expired offer", "{\"ttl\":1,\"dr\":1,\"data\":\"x\"}"));
        try {
            Thread.sleep(1100); // PushMessage times by the wall clock; ttl 1 s
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The next push to arrive purges the expired one, so only "new" is stored, and the server
        // receives an Expired status for "old".
        fcm.onMessageReceived(push("new", null, "Fresh", null));
        List<PushMessage> stored = AppDatabase.getInstance(app).getAllPushes();
        assertEquals(1, stored.size());
        assertEquals("new", stored.get(0).getMessageId());
        Session.await(() -> {
            synchronized (server.state) {
                for (String[] s : server.state.messageStatuses)
                    if ("old".equals(s[1]) && "Expired".equals(s[3])) return true;
                return false;
            }
        });
    }

    @Test
    public void refreshedTokenReachesTheServer() {
        Session.logIn("101", "1111");
        // Refreshing the token after logging in sends it to the server, where driver 101's
        // pushToken must match it.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        Session.await(() -> token.equals(server.state.driver("101").pushToken));
    }

    @Test
    public void surveysChannelListsTheSurveysAndOneOpensItsPage() {
        MainActivity main = Session.logIn("101", "1111");
        openChatTab(main).performItemClick(null, 4, 4); // the server's channel "3"
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AdmSurveysActivity.class.getName(), started.getComponent().getClassName());
        AdmSurveysActivity list = Robolectric.buildActivity(AdmSurveysActivity.class, started).setup().get();
        RecyclerView recycler = list.findViewById(R.id.listview);
        // The server offers a single survey.
        Session.await(() -> recycler.getAdapter().getItemCount() == 1);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        View first = recycler.getChildAt(0);
        assertEquals("How do you like the app?", ((TextView) first.findViewById(R.id.text)).getText().toString());
        first.performClick();
        // Clicking it opens a web page for survey 3 at the server's root URL.
        assertEquals(server.rootUrl() + "/pages/survey/3", shadowOf(list).getNextStartedActivity().getStringExtra("web_url"));
    }

    /** Picks the item with the label in the latest list dialog. */
    private static void pick(MainActivity main, int label) {
        // Scans the items by their text until one matches the label's string, then clicks it.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!main.getString(label).equals(items.getItemAtPosition(i).toString())) i++;
        items.performItemClick(null, i, i);
    }

    @Test
    public void messageToTheOperatorFromTheOrderPanelOpensTheOrdersChat() {
        // A dispatcher message is put in channel 5004 before driver 102 logs in.
        server.state.addMessage("5004", "dispatcher", "The client waits at entrance 2");
        MainActivity main = Session.logIn("102", "2222");
        TextView actions = main.findViewById(R.id.info_action2_button);
        // The actions button counts as ready once it is shown with the ActionsCaps text.
        Session.await(() -> actions.isShown() && main.getString(R.string.ActionsCaps).contentEquals(actions.getText()));
        actions.performClick();
        // Two list dialogs are answered in turn: first the operator request, then Message.
        pick(main, R.string.OperRequest);
        pick(main, R.string.Message);
        // The chat tab is selected and shows channel 5004's single message.
        Session.await(() -> messageCount(main) == 1);
        assertTrue(((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(3).isSelected());
        assertEquals("The client waits at entrance 2", messagesOf(main).getMessage(0).text);
    }

    @Test
    public void anotherDriversAlarmIsShownUntilItEnds() {
        // An active alarm of driver 103 at 55.75, 37.61 is seeded.
        State.Alarm alarm = new State.Alarm();
        alarm.id = "77";
        alarm.callsign = "103";
        alarm.text = "SOS 103: Mira ave 5";
        alarm.lat = 55.75;
        alarm.lon = 37.61;
        synchronized (server.state) {
            // Driver 101 is set to EMPTY, and the poll interval is cut to 1 second, so the alarm
            // is picked up quickly.
            server.state.driver("101").state = "EMPTY";
            server.state.pollSeconds = 1;
            server.state.alarms.add(alarm);
        }
        MainActivity main = Session.logIn("101", "1111");
        TextView text = main.findViewById(R.id.info_order);
        // The app loads the alarm by id 77 and shows its text in info_order.
        Session.await(() -> !server.state.requestsOf("LoadAlarm").isEmpty() && alarm.text.contentEquals(text.getText()));
        assertEquals("77", server.state.requestsOf("LoadAlarm").get(0).params.get("id"));
        assertEquals(55.75, TrackingStore.alarmLocation.latitude, 1e-6);
        assertEquals(37.61, TrackingStore.alarmLocation.longitude, 1e-6);
        // Once the alarm is no longer active, the app shows AlarmIsCanceled, clears alarmId and
        // hides the text.
        alarm.active = false;
        Session.await(() -> main.getString(R.string.AlarmIsCanceled).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TrackingStore.alarmId == null && text.getVisibility() == View.GONE);
    }

    @Test
    public void ownAlarmIsTurnedOffFromTheMenu() {
        server.state.driver("101").state = "EMPTY";
        AppSettings.alarmButton = true; // the preference that offers the panic item during an alarm
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20; // Robolectric reports none; the menu needs some
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        try {
            MainActivity main = Session.logIn("101", "1111");
            // Choosing the panic item asks for confirmation, shown as the EnableCaps button.
            main.onOptionsItemSelected(panicItem(main));
            TextView enable = main.findViewById(R.id.info_operation_ok);
            Session.await(() -> main.getString(R.string.EnableCaps).contentEquals(enable.getText()));
            // A fixed location of 55.71, 37.55 is set as the last fix before confirming.
            android.location.Location fix = new android.location.Location("gps");
            fix.setLatitude(55.71);
            fix.setLongitude(37.55);
            DriverApplication.lastLocation = fix;
            enable.performClick();
            State.Driver driver = server.state.driver("101");
            // After enabling, the server has panic 1, and the menu item is checked.
            Session.await(() -> driver.panic == 1 && panicItem(main).isChecked());
            assertEquals(55.71, server.state.alarms.get(0).lat, 1e-6);  // the fix sent with the alarm
            // Choosing the item again turns the alarm off: panic returns to 0, alarmId is cleared
            // and the alarm becomes inactive.
            main.onOptionsItemSelected(panicItem(main));
            Session.await(() -> driver.panic == 0 && driver.alarmId == null);
            assertFalse(server.state.alarms.get(0).active);
        } finally {
            AppSettings.alarmButton = false;
            // userMode is reset along with the preference, so later tests start with the static
            // value at 0.
            TrackingStore.userMode = 0;
        }
    }

    /** The panic item of the menu as the user opens it (it must be visible). */
    private static android.view.MenuItem panicItem(MainActivity main) {
        // Fills a fresh RoboMenu the way the activity does when the menu opens: create first, then
        // prepare, so the item's visibility and checked state match the current state.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        android.view.MenuItem item = menu.findItem(R.id.menu_panic);
        // Fails if the panic item is hidden.
        assertTrue(item.isVisible());
        return item;
    }
}
