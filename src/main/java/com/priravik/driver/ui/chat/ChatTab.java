/*
 * Runs the chat tab, which first shows a channel list and, once a channel is opened, a message
 * list with an input field, a send button and an optional location toggle. A repeating
 * RefreshTask, created by scheduleRefresh and tracked in refreshTask, loads the channel list while
 * chatId is null and otherwise loads new message batches, doing each pass on the UI thread.
 * openItem either starts another activity for special or URL entries or sets chatId and calls
 * openChat, and resetChat goes back to the channel list; both restart the refresh. The loading and
 * sending flags are combined into the action bar progress state, and each request result checks
 * detached, because markDetached nulls the views.
 */
package com.priravik.driver.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.LocationFilter;
import com.priravik.driver.app.MainView;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatChannel;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.ChatMessage;
import com.priravik.driver.ui.activities.AdmMessagesActivity;
import com.priravik.driver.ui.activities.AdmSurveysActivity;
import com.priravik.driver.ui.activities.NotificationsActivity;
import com.priravik.driver.ui.activities.WebViewActivity;
import com.priravik.driver.ui.adapters.ChatChannelAdapter;
import com.priravik.driver.ui.adapters.ChatMessageAdapter;
import com.priravik.driver.ui.views.DriverView;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.PhoneUtils;
import com.priravik.driver.util.ThrottledTask;
import com.priravik.driver.util.TimerUtils;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

public class ChatTab<T extends Activity & DriverView> extends AbstractScreenView<T, ViewGroup> {
    /**
     * Null while the channel list is shown and the id of the open chat otherwise; openChat, the
     * refresh pass and the send path all branch on it, and it is saved under "id".
     */
    private String chatId;
    private String chatTitle;
    /**
     * Message limit handed to ChatMessageAdapter; -1 when there is no saved state or the channel's
     * limit does not parse as an integer.
     */
    private int limitCount = -1;
    /**
     * locationAvailable comes from a channel's locationFlag being "1"; locationAttached is flipped
     * by the icon in the input field and cleared after a successful send, and sendMessage needs
     * both before it adds coordinates.
     */
    private boolean locationAvailable = false, locationAttached = false;
    /**
     * Last TrackingStore.serverTimeElapsed value seen with cityId; the refresh pass re-reads
     * "cityid" only when this stamp changes.
     */
    private long cityStamp;
    private String cityId;

    private ListView channelList;
    private ListView messageList;
    private TextView banText;
    private ImageView banConfirm;
    private EditText inputField;
    private ImageButton sendButton;
    /**
     * True from sendMessage until SendTask.onResult, and ORed with the loading flags to decide
     * whether the action bar keeps its progress shown.
     */
    private boolean sending;

    /**
     * Chosen once in the constructor from AppSettings.addressInChat, and replaced when the user
     * ticks remember in the address dialog.
     */
    private AddressMode nameMode;

    private ChatChannelAdapter<T> channelAdapter;
    private ChatMessageAdapter<T> chatAdapter;

    /**
     * Each flag is true while its request is in flight, so a later tick does not start a second
     * request of the same kind before onResult clears it.
     */
    private boolean loadingChannels, loadingMessages;
    /**
     * The one task that is allowed to run; a RefreshTask that finds it is no longer this field
     * cancels itself on its next tick.
     */
    private TimerTask refreshTask;
    /**
     * Set when channels arrive after a chat has already been opened, so the immediate reschedule
     * happens once; the next message pass clears it.
     */
    private boolean pendingSelect;
    /**
     * The prefix put into the input by prepareReply and the callsign it belongs to; sendMessage
     * sends the callsign as the reply target only while the typed text still starts with the
     * prefix.
     */
    private String replyPrefix, replyNick;
    private View notificationView;
    /**
     * Set by hideView and cleared by showView, so onResumeChat does not start refreshing a hidden
     * tab.
     */
    private boolean inBackground;

    /**
     * Home action placed in the action bar while a chat is open; it calls resetChat, which goes
     * back to the channel list or reopens the only channel.
     */
    private final com.markupartist.android.widget.ActionBar.Action backAction = new com.markupartist.android.widget.ActionBar.Action() {
        @Override
        public int getDrawable() {
            return R.drawable.ic_action_back_button;
        }

        @Override
        public void performAction(View view) {
            resetChat();
        }
    };

    /**
     * Hides the new-messages banner 2000 ms after it is shown when the compatibility animation is
     * off; the null check covers a run after markDetached.
     */
    private final Runnable hideNotification = new Runnable() {
        @Override
        public void run() {
            if (notificationView != null) {
                notificationView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Posted 100 ms after prepareReply focuses the field, so the soft keyboard is asked for after
     * the focus change has been handled.
     */
    private final Runnable showKeyboard = new Runnable() {
        @Override
        public void run() {
            if (inputField != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    };

    /**
     * Re-enables the input that openChat first disabled; the detached check stops it from touching
     * a field of a screen that has gone away by the time it runs.
     */
    private final Runnable enableInput = new Runnable() {
        @Override
        public void run() {
            if (!detached && inputField != null) {
                inputField.setEnabled(true);
                inputField.setFocusable(true);
                inputField.setFocusableInTouchMode(true);
            }
        }
    };

    @SuppressWarnings("unchecked")
    public ChatTab(T activity, ViewGroup tag, Bundle state) {
        super(activity, tag);
        // The base class leaves rootView null when it has no view to work with, and then every
        // other field stays at its default.
        if (rootView == null) return;
        // cityStamp and cityId are captured now so the first refresh pass only resets the chat if
        // the city actually changes later.
        cityStamp = TrackingStore.serverTimeElapsed;
        cityId = getPreferences().getString("cityid", null);
        final String addressInChat = AppSettings.addressInChat;
        // For example, "disable" gives DISABLE, "nickname" or any value that starts with it gives
        // NICKNAME, any other non-empty value such as "callsign" gives CALLSIGN, and null or ""
        // gives DEFAULT, which asks the user through a dialog.
        if (TextUtils.isEmpty(addressInChat)) {
            nameMode = AddressMode.DEFAULT;
        } else if (addressInChat.equals("disable")) {
            nameMode = AddressMode.DISABLE;
        } else if (addressInChat.startsWith("nickname")) {
            nameMode = AddressMode.NICKNAME;
        } else {
            nameMode = AddressMode.CALLSIGN;
        }

        notificationView = rootView.findViewById(R.id.notification);
        // The banner fades in and out with alpha animations, so on API 11 and above it gets its
        // own hardware layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notificationView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // The keys match saveState; if a bundle lacks "limit_count", Bundle.getInt returns 0, not
        // -1.
        if (state == null) {
            chatId = null;
            chatTitle = null;
            limitCount = -1;
        } else {
            chatId = state.getString("id");
            chatTitle = state.getString("item");
            limitCount = state.getInt("limit_count");
        }
        channelList = (ListView) rootView.findViewById(R.id.channels);
        messageList = (ListView) rootView.findViewById(R.id.list);
        channelList.setOnItemClickListener(new ChannelClickListener());
        // The long-press copy dialog is only offered when the copyChatText setting is on.
        if (AppSettings.copyChatText) {
            messageList.setOnItemLongClickListener(new ItemLongClickListener());
        }

        // When tracking is ready, the ban notice is wired up unless this callsign has already
        // confirmed it, and taps on messages do nothing; when it is not ready, taps open the reply
        // or alarm handling instead.
        if (TrackingStore.ready) {
            String callsign = DriverHelper.getCallsign(activity);
            boolean needsBanConfirm;
            // A null callsign never matches, so it always needs confirmation; banText and
            // banConfirm stay null when no confirmation is needed, which openChat and resetChat
            // check for.
            if (callsign != null && callsign.equals(AppSettings.chatBanConfirmed)) {
                needsBanConfirm = false;
            } else {
                needsBanConfirm = true;
            }
            if (needsBanConfirm) {
                banText = (TextView) rootView.findViewById(R.id.chat_ban);
                banConfirm = (ImageView) rootView.findViewById(R.id.chat_ban_confirm);
                banConfirm.setOnClickListener(new BanConfirmListener(banText, banConfirm, callsign));
                FontUtils.applyRegularFontScale(true, new TextView[]{banText});
            }
        } else {
            // ItemClickListener is only attached on this path, and it also reads chatAdapter,
            // which is set once a chat is open.
            messageList.setOnItemClickListener(new ItemClickListener());
        }

        inputField = (EditText)rootView.findViewById(R.id.text);
        // Puts back unsent text from saved state and moves the caret to its end.
        if (state != null) {
            CharSequence text = state.getCharSequence("text");
            if (!TextUtils.isEmpty(text)) {
                inputField.setText(text);
                inputField.setSelection(inputField.length());
            }
        }
        sendButton = (ImageButton) rootView.findViewById(R.id.send);
        sendButton.setOnClickListener(new SendClickListener());

        FontUtils.applyRegularFontScale(true, new TextView[]{inputField});

        // The adapter shows TrackingStore.recentList directly, so the refresh pass fills that list
        // and then calls notifyDataSetChanged.
        channelList.setAdapter(channelAdapter =
                new ChatChannelAdapter<T>(activity, TrackingStore.recentList));
        // Publishes the adapter through a weak reference, so TrackingStore can reach it without
        // keeping this screen alive.
        TrackingStore.channelsRef = new WeakReference<>(channelAdapter);

        // A restored chat id skips the channel list and opens the chat at once.
        if (chatId == null) {
            channelList.setVisibility(View.VISIBLE);
        } else {
            openChat(chatId, limitCount);
        }
    }

    /**
     * Each call makes a new RefreshTask with TrackingStore.getReadTimeout() as both its period and
     * its throttle interval, first running after delay ms; callers call cancelRefresh first, so
     * only one task stays current.
     */
    private void scheduleRefresh(long delay) {
        final long interval = TrackingStore.getReadTimeout();
        TimerUtils.schedule(refreshTask = new RefreshTask(interval), delay, interval);
    }

    /**
     * Shows either the input controls or the ban notice, and in both cases binds a new message
     * adapter to TrackingStore.getStateList(id) and scrolls to its last row.
     */
    private void openChat(String id, int limit) {
        // The input is shown when tracking is not ready or the id is longer than one character;
        // for example, with tracking ready, "12" shows the input and "7" shows the ban views.
        if (!TrackingStore.ready || id.length() > 1) {
            if (inputField != null) {
                inputField.setEnabled(false);
                inputField.setFocusable(false);
                inputField.setFocusableInTouchMode(false);
                // The right-hand drawable shows the current locationAttached state, and a touch
                // listener is installed only for channels that allow location.
                if (locationAvailable) {
                    inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().
                            getDrawable(resolveThemeAttr(locationAttached ? R.attr.taximaximChatBoxLocationOn : R.attr.taximaximChatBoxLocationOff)), null);
                    inputField.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // a touch on the right drawable toggles the attached location
                                if (event.getRawX() >= (inputField.getRight() - inputField.getCompoundDrawables()[2].getBounds().width())) {
                                    {
                                        inputField.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                                getResources().getDrawable(resolveThemeAttr(locationAttached
                                                        ? R.attr.taximaximChatBoxLocationOff : R.attr.taximaximChatBoxLocationOn)),
                                                null);
                                        // The icon is swapped from the old value before it is
                                        // flipped, so the new icon matches the new state;
                                        // returning true consumes the touch so the field does not
                                        // handle it.
                                        locationAttached = !locationAttached;
                                        if (locationAttached)
                                            ToastUtils.showToast(activity, R.string.LocationAttachedToTheMessage, false);
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    });
                } else {
                    // A channel without location loses both the icon and the touch listener set
                    // for an earlier channel.
                    inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    inputField.setOnTouchListener(null);
                }
                inputField.setVisibility(View.VISIBLE);
            }
            if (sendButton != null) {
                sendButton.setVisibility(View.VISIBLE);
            }
            // Enabling happens in a later UI-thread pass, and enableInput skips it if the screen
            // was detached in the meantime.
            UiThread.post(enableInput);
        } else {
            // Only reached with tracking ready and a one-character id; the ban views exist only
            // when the constructor found no confirmation for this callsign.
            if (banText != null) {
                banText.setVisibility(View.VISIBLE);
            }
            if (banConfirm != null) {
                banConfirm.setVisibility(View.VISIBLE);
            }
        }
        if (messageList != null) {
            // The cached callsign both marks the driver's own messages and, through keepsPhones,
            // decides whether phone numbers are kept in the list.
            final String callsign = TrackingStore.callsignCache;
            messageList.setAdapter(chatAdapter = new ChatMessageAdapter<T>(activity, TrackingStore.getStateList(id),
                    callsign, keepsPhones(callsign), false, limit));
            messageList.setVisibility(View.VISIBLE);
            // Scrolls to the newest loaded message, which is the last row.
            messageList.setSelection(chatAdapter.getCount() - 1);
        }
    }

    /**
     * Fills the input with prefix and remembers nick, so sendMessage can send nick as the reply
     * target while the text still starts with prefix.
     */
    private void prepareReply(String prefix, String nick) {
        if (inputField != null) {
            replyNick = nick;
            replyPrefix = prefix;
            inputField.setText(prefix);
            inputField.setSelection(inputField.length());
            inputField.requestFocus();
            // showKeyboard runs 100 ms later and does nothing if the field has been nulled by
            // then.
            UiThread.postDelayed(showKeyboard, 100);
        }
    }

    /**
     * Resolves a theme attribute to the resource id it points at; if it does not resolve, the
     * TypedValue keeps resourceId 0.
     */
    private int resolveThemeAttr(int attr) {
        final TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(attr, tv, true);
        return tv.resourceId;
    }

    /**
     * True when any non-null message in the batch has the driver's cached callsign; false for a
     * null array or an empty cached callsign. The message pass uses this to scroll to the bottom
     * after the driver's own message arrives.
     */
    private static boolean containsCallsign(ChatMessage[] messages) {
        if (messages != null) {
            String callsign = TrackingStore.callsignCache;
            if (!TextUtils.isEmpty(callsign)) {
                for (ChatMessage msg : messages) {
                    if (msg != null && callsign.equals(msg.callsign)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Phone numbers are kept when TrackingStore.synced is set or the callsign has one to three
     * characters; for example "K12" keeps them and "K123" does not, unless synced.
     */
    private static boolean keepsPhones(String callsign) {
        return TrackingStore.synced
                || !TextUtils.isEmpty(callsign) && callsign.length() <= 3;
    }

    /**
     * Does nothing unless a chat is open and its views exist; an empty trimmed text only shows a
     * toast, and otherwise the controls are locked and the text is handed to SendTask.
     */
    private void sendMessage() {
        if (inputField != null && sendButton != null && chatId != null) {
            String text = inputField.getText().toString().trim();
            if (text.length() <= 0) {
                ToastUtils.showToast(activity, R.string.InputMessageText, false);
            } else {
                String reply;
                // Compares the first min(text length, prefix length) characters with the prefix.
                // With prefix "K12, ", the text "K12, hi" matches and sends the reply nick, while
                // a bare "K12," (4 characters after trimming) does not.
                if (replyNick != null && replyPrefix != null
                        && (text.substring(0, text.length() <= replyPrefix.length()
                            ? text.length() : replyPrefix.length())).equals(replyPrefix)) {
                    reply = replyNick;
                } else {
                    reply = null;
                }

                // The input and send button stay disabled, and the icon half transparent, until
                // SendTask.onResult turns them back on.
                inputField.setEnabled(false);
                sendButton.setEnabled(false);
                Drawable drawable = sendButton.getDrawable();
                if (drawable != null) {
                    // mutate gives this button its own drawable state, so the alpha change does
                    // not affect other views that share the same drawable.
                    drawable.mutate().setAlpha(127);
                }
                sending = true;
                updateActionBarState(true, "chat");

                String lat = null, lon = null;
                Location loc = DriverApplication.lastLocation;
                // Coordinates are sent only when the channel allows location, the user attached
                // it, a last fix exists and LocationFilter accepts it as accurate; otherwise both
                // stay null.
                if (locationAvailable && locationAttached && loc != null && LocationFilter.isAccurate(loc)) {
                    lat = String.valueOf(loc.getLatitude());
                    lon = String.valueOf(loc.getLongitude());
                }

                // The SendTask constructor already calls runHelper, so the request is registered
                // before sendChatMessage starts it.
                new SendTask().sendChatMessage(text, reply, chatId, lat, lon);
            }
        }
    }

    /**
     * Periodic tick that does each pass on the UI thread: it resets the chat when the city
     * changes, then loads the channel list while no chat is open, or the next message batch after
     * the adapter's last id.
     */
    private class RefreshTask extends ThrottledTask {
        /**
         * Belongs to this task instance, so every scheduleRefresh starts again with firstLoad true
         * and the first batch it merges is scrolled to the bottom.
         */
        private boolean firstLoad = true;

        public RefreshTask(final long interval) {
            super(interval);
        }

        @Override
        public void onTick() {
            // A task replaced by a newer scheduleRefresh, or cleared by cancelRefresh, stops
            // itself here, and purge drops it from the timer queue.
            if (refreshTask != this) {
                cancel();
                TimerUtils.purge();
                return;
            }
            // The tick runs on the timer thread, while views, adapters and the shared flags are
            // only touched on the UI thread.
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    // A changed server-time stamp is the only trigger for re-reading "cityid"; if
                    // the city changed, including to or from null, the chat is reset to the
                    // channel list.
                    if (cityStamp != TrackingStore.serverTimeElapsed) {
                        cityStamp = TrackingStore.serverTimeElapsed;
                        final String id = getPreferences().getString("cityid", null);
                        if ((id == null && cityId != null) || (id != null && !id.equals(cityId))) {
                            cityId = id;
                            resetChat();
                        }
                    }
                    // With no open chat, the pass loads channels; start is only true when no
                    // channel request is already running, but progress is shown either way.
                    if (chatId == null) {
                        boolean start = !loadingChannels;
                        loadingChannels = true;
                        updateActionBarState(true, "chat");
                        if (start) {
                            // The instance initializer registers the helper before
                            // loadChatChannels runs; onResult cancels the registration again.
                            new DriverHelper<ChatChannel[]>(ChatTab.this, ChatChannel[].class) {
                                {
                                    runHelper(this);
                                }

                                @Override
                                protected void onResult(ChatChannel[] results, RequestState state) {
                                    // The progress stays on if a message load or send is still
                                    // running.
                                    if (!detached) {
                                        cancelHelper(this);
                                        loadingChannels = false;
                                        updateActionBarState(loadingMessages || sending, "chat");
                                        if (state.isLoaded) {
                                            TrackingStore.needsRefresh = false;
                                            // A loaded answer replaces the whole list; an empty
                                            // answer leaves it empty, without the two fixed
                                            // entries.
                                            TrackingStore.recentList.clear();
                                            if (results != null && results.length > 0) {
                                                String title = ChatTab.this.getString(R.string.Messages);
                                                // Two fixed entries, "messages" and "admmessages",
                                                // are put before the server's channels; the second
                                                // one carries TrackingStore.pendingCount, and
                                                // openItem routes both ids to their own activities.
                                                ChatChannel messages = new ChatChannel("messages", title, "");
                                                TrackingStore.recentList.add(messages);
                                                title = ChatTab.this.getString(R.string.Announcements);
                                                String count = String.valueOf(TrackingStore.pendingCount);
                                                ChatChannel announcements = new ChatChannel("admmessages", title, "", count);
                                                TrackingStore.recentList.add(announcements);

                                                Collections.addAll(TrackingStore.recentList, results);
                                                // A single server channel is renamed to the generic
                                                // chat title and opened at once, even though the
                                                // list now holds three entries.
                                                if (results.length == 1 && results[0] != null) {
                                                    results[0].title = ChatTab.this.getString(R.string.Chat);
                                                    openItem(results[0]);
                                                } else if (chatId != null) {
                                                    if (!pendingSelect) {
                                                        pendingSelect = true;
                                                        cancelRefresh();
                                                        scheduleRefresh(1);
                                                    }
                                                }
                                            }
                                        } else {
                                            // A failed load flags TrackingStore.needsRefresh and
                                            // leaves the old list in place.
                                            TrackingStore.needsRefresh = true;
                                        }
                                        if (channelAdapter != null) {
                                            channelAdapter.notifyDataSetChanged();
                                        }
                                        // The request's own status goes to the action bar only if
                                        // the list is still on screen, that is, no chat was opened
                                        // meanwhile.
                                        if (chatId == null) {
                                            updateActionBarState(!state.isLoaded, state.message);
                                        }
                                    }
                                }
                            }.loadChatChannels();
                        }
                    } else if (chatAdapter != null) {
                        // A message pass has begun, so a later channel answer may schedule the
                        // immediate refresh again.
                        pendingSelect = false;
                        if (messageList != null) {
                            boolean start = !loadingMessages;
                            loadingMessages = true;
                            updateActionBarState(true, "chat");
                            if (start) {
                                // The chat id and the adapter's last id are captured now, so the
                                // answer can be matched against whatever chat and adapter are
                                // current when it arrives.
                                final String chatIdNow = chatId;
                                final int lastId = chatAdapter.getLastId();
                                new DriverHelper<ChatMessage[]>(ChatTab.this, ChatMessage[].class) {
                                    {
                                        runHelper(this);
                                    }

                                    @Override
                                    protected void onResult(ChatMessage[] results, RequestState state) {
                                        if (!detached) {
                                            // ignore results that belong to a chat which is no longer open
                                            if (chatId != null && chatId.equals(chatIdNow)) {
                                                // Only the request for the still-open chat clears
                                                // the flag here; results for a closed chat go to the
                                                // else branch and are dropped.
                                                cancelHelper(this);
                                                loadingMessages = false;
                                                updateActionBarState(sending || loadingChannels, "chat");
                                                if (chatId != null) {
                                                    // chatId is non-null on this path, so the load
                                                    // status always replaces the progress state set on
                                                    // the line before.
                                                    updateActionBarState(!state.isLoaded || results == null, state.message);
                                                }
                                                if (results != null && results.length > 0
                                                        && chatAdapter != null && messageList != null) {
                                                    // If the adapter's last id moved while the request
                                                    // was running, for example because the chat was
                                                    // reopened with a fresh adapter, the batch is
                                                    // dropped rather than merged.
                                                    if (chatAdapter.getLastId() == lastId) {
                                                        // The list jumps to the bottom on the first batch of
                                                        // this task, when the batch holds the driver's own
                                                        // message, or when the last row was already visible;
                                                        // otherwise the banner is shown.
                                                        boolean tail = firstLoad || containsCallsign(results);
                                                        if (!tail) {
                                                            tail = messageList.getLastVisiblePosition() == chatAdapter.getCount() - 1;
                                                        }
                                                        // Whether the batch is marked outgoing is taken from
                                                        // the type of its first message only.
                                                        boolean outgoing = results[0].type == 1;
                                                        chatAdapter.addMessages(results, true, outgoing);
                                                        if (tail) {
                                                            messageList.setSelectionFromTop(chatAdapter.getCount() - 1, 0);
                                                        } else if (notificationView != null && notificationView.getVisibility() != View.VISIBLE) {
                                                            ViewUtils.prepareFade(notificationView);
                                                            notificationView.setVisibility(View.VISIBLE);
                                                            // The compatibility path fades in and out with
                                                            // NotificationAnimation; the other path shows the
                                                            // banner at once and hides it through
                                                            // hideNotification after 2000 ms.
                                                            if (AppSettings.compatAnimation) {
                                                                notificationView.startAnimation(new NotificationAnimation());
                                                            } else {
                                                                ViewUtils.cancelFade(notificationView);
                                                                UiThread.postDelayed(hideNotification, 2000);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Cleared after the first answer for this chat, even
                                                // when it held no messages.
                                                if (firstLoad) {
                                                    firstLoad = false;
                                                }
                                            } else {
                                                // The answer belongs to a chat that is no longer
                                                // open, so only the loading flag and the progress
                                                // are cleared.
                                                cancelHelper(this);
                                                loadingMessages = false;
                                                updateActionBarState((loadingChannels || sending), "chat");
                                            }
                                        }
                                    }
                                }.loadChatMessages(chatId, lastId);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Cancels the current task and clears the field, so that task also stops itself on any later
     * tick; it is safe to call when nothing is scheduled.
     */
    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
            TimerUtils.purge();
        }
    }

    /**
     * Writes the keys the constructor reads back; the text is stored only when the field is not
     * empty.
     */
    public void saveState(Bundle outState) {
        outState.putString("id", chatId);
        outState.putString("item", chatTitle);
        outState.putInt("limit_count", limitCount);
        if (inputField != null && inputField.length() > 0) {
            outState.putCharSequence("text", inputField.getText());
        }
    }

    /**
     * The checks run in order: a network URL opens the web view, "messages", "admmessages" and "3"
     * open their own activities, and any other id is opened as a chat in this tab.
     */
    public void openItem(ChatItem item) {
        String chatId = item.id;
        // The URL test comes before the fixed ids, so an id that is a URL always opens in the web
        // view.
        if (!TextUtils.isEmpty(item.id) && URLUtil.isNetworkUrl(item.id)) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("web_url", item.id);
            intent.putExtra("web_tittle", item.title);
            startActivitySafely(intent);
        } else if (chatId != null && chatId.equals("messages")) {
            Intent intent = new Intent(activity, NotificationsActivity.class);
            intent.putExtra("no_start_intent", true);
            startActivitySafely(intent);
        } else if (chatId != null &&
                chatId.equals("admmessages")) {
            startActivityOf(AdmMessagesActivity.class);
        } else if (chatId != null &&
                chatId.equals("3")) {
            startActivityOf(AdmSurveysActivity.class);
        } else {
            this.chatId = item.id;
            chatTitle = item.title;
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a
            // missing limit becomes -1.
            try {
                this.limitCount = Integer.parseInt(item.limit);
            } catch (NumberFormatException ex) {
                limitCount = -1;
            }
            // Decides whether openChat shows the location toggle; the toggle's on or off state is
            // kept from before.
            locationAvailable = "1".equals(item.locationFlag);
            if (channelList != null) {
                channelList.setVisibility(View.GONE);
            }
            openChat(this.chatId, limitCount);

            // The action bar is only changed while this tab is on screen; in that case the refresh
            // is also restarted, at 1 ms, so the messages load at once.
            if (rootView != null && ((ViewGroup) rootView).getVisibility() == View.VISIBLE) {
                PriravikActionBar actionBar = ((DriverView) activity).getActionBarView();
                if (actionBar != null) {
                    actionBar.setShowStatus(false);
                    if (chatTitle == null) {
                        actionBar.setTitle(R.string.Chat);
                    } else {
                        actionBar.setTitle(chatTitle);
                    }
                    // The back action is only offered when there is more than one entry to go back
                    // to; with a single entry resetChat would reopen it anyway.
                    if (TrackingStore.recentList.size() > 1) {
                        actionBar.setHomeAction(backAction);
                    } else {
                        actionBar.clearHomeAction();
                    }
                    cancelRefresh();
                    scheduleRefresh(1);
                }
            }
        }
    }

    @SuppressWarnings("all")
    @Override
    protected int getLayoutId() {
        return R.layout.chat;
    }

    @Override
    public void markDetached() {
        super.markDetached();
        cancelRefresh();
        messageList = null;
        channelList = null;
        inputField = null;
        sendButton = null;
        chatAdapter = null;
        notificationView = null;
    }

    @Override
    public void hideView() {
        super.hideView();
        inBackground = true;
        cancelRefresh();
    }

    @Override
    public void showView() {
        super.showView();
        inBackground = false;
        PriravikActionBar actionBar = ((DriverView) activity).getActionBarView();
        if (actionBar != null) {
            actionBar.setShowStatus(false);
            if (chatTitle == null) {
                actionBar.setTitle(R.string.Chat);
                // With no chat open, the fourth entry of the tabs_name array is reported as the
                // tab name; otherwise the chat title is.
                DriverApplication.analyticsTracker.trackTab(getResources().getStringArray(R.array.tabs_name)[3]);
            } else {
                actionBar.setTitle(chatTitle);
                DriverApplication.analyticsTracker.trackTab(chatTitle);
            }
            // The tag marks an action bar already set up for this tab, so the actions, home button
            // and menu are only rebuilt after another screen changed it.
            if (actionBar.getTag() != "chat") {
                actionBar.setTag("chat");
                actionBar.setProgressVisibility(loadingMessages || loadingChannels || sending);
                actionBar.removeAllActions();
                if (chatId == null) {
                    actionBar.clearHomeAction();
                } else {
                    actionBar.setHomeAction(backAction);
                }

                ((DriverView) activity).showMenuAction(AppSettings.menuEverywhere);
            }
        }
        // The refresh restarts only while messageList is set, which markDetached clears.
        cancelRefresh();
        if (messageList != null) {
            scheduleRefresh(100);
        }
    }

    /**
     * Goes back to the channel list, unless the list holds a single entry, in which case that
     * entry is reopened instead.
     */
    public void resetChat() {
        if (TrackingStore.recentList.size() == 1) {
            ChatItem channel = TrackingStore.recentList.get(0);
            if (channel != null) {
                openItem(channel);
                return;
            }
        }
        // Clearing chatId makes the next refresh pass load channels instead of messages.
        chatId = null;
        chatTitle = null;
        limitCount = -1;
        locationAvailable = false;
        if (rootView != null && ((ViewGroup) rootView).getVisibility() == View.VISIBLE) {
            PriravikActionBar actionBar = ((DriverView) activity).getActionBarView();
            if (actionBar != null) {
                actionBar.setShowStatus(false);
                actionBar.setTitle(R.string.Chat);
                actionBar.clearHomeAction();
            }
        }
        if (channelList != null) {
            channelList.setVisibility(View.VISIBLE);
        }
        if (messageList != null) {
            messageList.setVisibility(View.GONE);
        }
        if (inputField != null) {
            inputField.setVisibility(View.GONE);
            // Any unsent text is discarded along with the chat.
            inputField.setText("");
        }
        if (sendButton != null) {
            sendButton.setVisibility(View.GONE);
        }
        if (banText != null) {
            banText.setVisibility(View.GONE);
        }
        if (banConfirm != null) {
            banConfirm.setVisibility(View.GONE);
        }
        // Restarting at 1 ms loads the channel list at once.
        cancelRefresh();
        scheduleRefresh(1);
    }

    /**
     * Restarts the refresh after 1000 ms, unless the tab is hidden or has no view.
     */
    public void onResumeChat() {
        cancelRefresh();
        if (rootView != null && !inBackground) {
            scheduleRefresh(1000);
        }
    }

    /**
     * True while a chat is open, judged by either its id or its title being set.
     */
    public boolean hasChat() {
        return chatId != null || chatTitle != null;
    }

    @Override
    public void refresh() {
        if (rootView != null && ((ViewGroup) rootView).getVisibility() == View.VISIBLE) {
            PriravikActionBar actionBar = ((DriverView) activity).getActionBarView();
            if (actionBar != null) {
                actionBar.setShowStatus(false);
                if (chatTitle == null) {
                    actionBar.setTitle(R.string.Chat);
                } else {
                    actionBar.setTitle(chatTitle);
                }
            }
        }
    }

    private class ChannelClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The row index is checked against recentList, the list the channel adapter shows, so
            // a click during a reload cannot read past its end.
            if (i >= 0 && i < TrackingStore.recentList.size()) {
                ChatItem channel = TrackingStore.recentList.get(i);
                if (channel != null) {
                    openItem(channel);
                }
            }
        }
    }


    /**
     * Only attached while tracking is not ready; a tap either starts a reply to the sender or, for
     * an alarm message, tracks that alarm.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            ChatMessage message = chatAdapter.getMessage(i);
            // Only chats with no id or a one-character id react to taps, and a null message is
            // skipped.
            if ((chatId == null || chatId.length() <= 1) && message != null) {
                if (TextUtils.isEmpty(message.alarmId)) {
                    // NICKNAME and CALLSIGN start the reply at once, DISABLE ignores the tap, and
                    // DEFAULT asks through a dialog which name to use.
                    switch (nameMode) {
                        case NICKNAME:
                            if (!TextUtils.isEmpty(message.nickname)) {
                                prepareReply(message.nickname + ", ", message.callsign);
                            }
                            break;
                        case CALLSIGN:
                            if (!TextUtils.isEmpty(message.callsign)) {
                                prepareReply(message.callsign + ", ", message.callsign);
                            }
                            break;
                        case DISABLE:
                            break;
                        // The dialog offers the sender's nickname and callsign as buttons; with
                        // neither present, nothing is shown.
                        default: {
                            try {
                                Context theme;
                                // On API 11 and above the dialog uses the theme's alertDialogTheme
                                // when it resolves to a non-zero id, and falls back to
                                // TaximaximDialog otherwise.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    Resources.Theme systemTheme = getTheme();
                                    TypedValue themeResId = new TypedValue();
                                    if (systemTheme.resolveAttribute(android.R.attr.alertDialogTheme, themeResId, true) && themeResId.resourceId != 0) {
                                        theme = new ContextThemeWrapper(activity, themeResId.resourceId);
                                    } else {
                                        theme = new ContextThemeWrapper(activity, R.style.TaximaximDialog);
                                    }
                                } else {
                                    theme = new ContextThemeWrapper(activity, R.style.TaximaximDialog);
                                }
                                LayoutInflater inflater = (LayoutInflater) theme.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View addressView = inflater.inflate(R.layout.address_in_chat_dialog, null);
                                ViewGroup group = (ViewGroup) addressView.findViewById(R.id.group);
                                CheckBox remember = (CheckBox) addressView.findViewById(R.id.remember);
                                FontUtils.applyRegularFontScale(AppSettings.fontScaleDialogs, new TextView[]{remember});
                                FontUtils.tagView(addressView);

                                // Both entries keep the callsign as the reply target; only the
                                // label and the remembered mode differ.
                                List<AddressItem> addressList = new ArrayList<AddressItem>(5);
                                if (!TextUtils.isEmpty(message.nickname)) {
                                    addressList.add(new AddressItem(message.callsign, message.nickname, AddressMode.NICKNAME));
                                }
                                if (!TextUtils.isEmpty(message.callsign)) {
                                    addressList.add(new AddressItem(message.callsign, message.callsign, AddressMode.CALLSIGN));
                                }
                                int length = addressList.size();
                                if (length > 0) {
                                    // Walks the list backwards and inserts each view at index 0,
                                    // so they keep list order at the top of the group: for
                                    // [nickname, callsign], the callsign goes in first and the
                                    // nickname is then put in front of it.
                                    for (int j = length - 1; j >= 0; j--) {
                                        AddressItem address = addressList.get(j);
                                        TextView addressItem = (TextView) inflater.inflate(R.layout.address_in_chat_item, group, false);
                                        addressItem.setText(address.label);
                                        addressItem.setGravity(Gravity.CENTER);
                                        addressItem.setOnClickListener(new AddressClickListener(address, remember));
                                        group.addView(addressItem, 0);
                                        FontUtils.applyRegularFontScale(AppSettings.fontScaleDialogs, new TextView[]{addressItem});
                                    }

                                    AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setView(addressView)
                                            .setOnCancelListener(new DialogCancelListener())
                                            .setNeutralButton(R.string.CancelCaps, new CloseButtonListener())
                                            .setTitle(R.string.AddressInChatTitle)
                                            .setCancelable(true)
                                            .show();
                                    // Registered through showDialog and then styled; a
                                    // BadTokenException, when the window can no longer show
                                    // dialogs, is ignored.
                                    showDialog(dialog);
                                    DialogHelper.applyDefaults(dialog);
                                    DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);
                                }
                            } catch (WindowManager.BadTokenException ignored) {
                            } catch (Throwable ex) {
                                // Any other failure while building the dialog calls onRetry and
                                // shows a try-again toast.
                                onRetry();
                                ToastUtils.showToast(activity, R.string.ErrorTryAgain, false);
                            }
                            break;
                        }
                    }
                } else {
                    // An alarm can only be tracked while the state is EMPTY or PAUSED; IN_HOME has
                    // its own message, and every other state gets the on-order message.
                    final String status = TrackingStore.stateText;
                    if ("IN_HOME".equals(status)) {
                        ToastUtils.showToast(activity, R.string.CanNotTrackAlarmInHomeMsg, false);
                        return;
                    }
                    if (!"EMPTY".equals(status) && !"PAUSED".equals(status)) {
                        ToastUtils.showToast(activity, R.string.CanNotTrackAlarmOnOrderMsg, false);
                        return;
                    }
                    // The alarm is only saved when it differs from the current one, and the empty
                    // screen is shown in both cases.
                    if (!message.alarmId.equals(TrackingStore.alarmId)) {
                        TrackingStore.saveAlarm(((PrefsProvider) activity).getPreferences(), message.alarmId);
                    }
                    ((MainView) activity).showEmpty();
                }
            }
        }
    }

    /**
     * One choice in the address dialog: label is the text shown and put in front of the reply,
     * callsign is sent as the reply target, and mode is what remember stores.
     */
    private static class AddressItem {
        private final String callsign;
        private final String label;
        private final AddressMode mode;

        private AddressItem(String callsign, String label, AddressMode mode) {
            this.callsign = callsign;
            this.label = label;
            this.mode = mode;
        }
    }

    /**
     * Handles a tap on one address choice; with remember ticked, the choice becomes the default so
     * later taps skip the dialog.
     */
    private class AddressClickListener implements View.OnClickListener {
        private final AddressItem item;
        private final CheckBox remember;


        public AddressClickListener(AddressItem item, CheckBox remember) {
            this.item = item;
            this.remember = remember;
        }

        @Override
        public void onClick(View view) {
            if (item != null && !TextUtils.isEmpty(item.label)) {
                // The values saved, "nickname" and "callsign", parse back in the constructor to
                // NICKNAME and CALLSIGN.
                if (remember.isChecked()) {
                    nameMode = item.mode;
                    String value;
                    switch (item.mode) {
                        case NICKNAME:
                            value = "nickname";
                            break;
                        default:
                            value = "callsign";
                            break;
                    }
                    AppSettings.setAddressInChat(activity, value);
                }
                refresh();
                // The reply is prepared with the chosen label and onRetry is called in both
                // branches.
                prepareReply(item.label + ", ", item.callsign);
                onRetry();
            } else {
                onRetry();
            }
        }
    }

    /**
     * DEFAULT asks each time, DISABLE ignores taps, and NICKNAME or CALLSIGN reply with that name
     * directly.
     */
    private static enum AddressMode {
        DEFAULT, DISABLE, NICKNAME, CALLSIGN
    }

    private class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sendMessage();
        }
    }

    /**
     * Opens a dialog holding the message text ready for copying; alarm messages are skipped.
     */
    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (chatId != null && chatAdapter != null) {
                ChatMessage message = chatAdapter.getMessage(i);
                if (message != null && TextUtils.isEmpty(message.alarmId)) {
                    refresh();
                    try {
                        final EditText copyText = (EditText) activity.getLayoutInflater().inflate(R.layout.copy_chat_text, null);
                        // Builds a header such as "[K12] Max (admin): \n" from the callsign,
                        // nickname and role parts that are present; the role is only shown after a
                        // nickname.
                        final StringBuilder prefix = new StringBuilder();
                        if (!TextUtils.isEmpty(message.callsign)) {
                            prefix.append('[').append(message.callsign).append(']');
                        }
                        if (!TextUtils.isEmpty(message.nickname)) {
                            if (prefix.length() > 0) {
                                prefix.append(' ');
                            }
                            prefix.append(message.nickname);
                            if (!TextUtils.isEmpty(message.role)) {
                                prefix.append(" (").append(message.role).append(')');
                            }
                        }
                        if (prefix.length() > 0) {
                            prefix.append(": \n");
                        }
                        final String chatText = prefix.toString();
                        final String messageText;
                        if (TextUtils.isEmpty(message.text)) {
                            messageText = "";
                        } else {
                            messageText = message.text.trim();
                        }
                        // Phone numbers are removed from the copy unless the text is empty, this
                        // driver may keep phones, or the message has phonesVisible; the phone
                        // pattern runs first, then the digits pattern, then the result is trimmed.
                        if (messageText.length() == 0 || keepsPhones(TrackingStore.callsignCache) || message.phonesVisible) {
                            copyText.setText(chatText + messageText);
                        } else {
                            copyText.setText(chatText +
                                    PhoneUtils.phoneDigitsPattern().matcher(
                                            PhoneUtils.phonePattern().matcher(messageText).replaceAll("")
                                    ).replaceAll("").trim());
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setView(copyText);
                        builder.setNeutralButton(R.string.CloseCaps, new CloseButtonListener());
                        builder.setTitle(R.string.MessageText);
                        builder.setCancelable(true);
                        builder.setOnCancelListener(new DialogCancelListener());
                        final AlertDialog dialog = builder.show();
                        showDialog(dialog);
                        DialogHelper.applyDefaults(dialog);
                        DialogHelper.applyHardwareAcceleration(dialog, AppSettings.hardwareAccelerated);

                        // On API 9 and above, selection waits 100 ms for the dialog to be laid
                        // out; older versions set it at once.
                        if (messageText.length() > 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                UiThread.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) {
                                            // a synthetic double tap puts the field into text selection mode
                                            final long time = SystemClock.uptimeMillis();
                                            // The tap lands just inside the padding, halfway into
                                            // the first text line, with four events 1 ms apart
                                            // that form a double tap.
                                            final float x = copyText.getPaddingLeft() + 1;
                                            final float y = copyText.getPaddingTop() + copyText.getTextSize() * 1.5f;
                                            copyText.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
                                            copyText.dispatchTouchEvent(MotionEvent.obtain(time + 1, time + 1, MotionEvent.ACTION_UP, x, y, 0));
                                            copyText.dispatchTouchEvent(MotionEvent.obtain(time + 2, time + 2, MotionEvent.ACTION_DOWN, x, y, 0));
                                            copyText.dispatchTouchEvent(MotionEvent.obtain(time + 3, time + 3, MotionEvent.ACTION_UP, x, y, 0));
                                            UiThread.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (dialog.isShowing()) {
                                                        // Selects only the message body, from the end of the
                                                        // header to the end of the text, so the header is
                                                        // not copied.
                                                        copyText.setSelection(chatText.length(), copyText.length());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }, 100);
                            } else {
                                copyText.setSelection(chatText.length(), copyText.length());
                            }
                        }
                    } catch (WindowManager.BadTokenException ignored) {
                    } catch (Throwable ex) {
                        onRetry();
                    }
                }
            }
            // Returns false in every case, so the long press is never reported as handled.
            return false;
        }
    }

    /**
     * Hides the ban notice and remembers the callsign as confirmed, so the constructor skips the
     * notice for the same callsign next time.
     */
    private class BanConfirmListener implements View.OnClickListener {
        private final TextView banLabel;
        private final View confirmView;
        private final String callsign;

        public BanConfirmListener(TextView banLabel, View confirmView, String callsign) {
            this.banLabel = banLabel;
            this.confirmView = confirmView;
            this.callsign = callsign;
        }

        @Override
        public void onClick(View view) {
            AppSettings.setChatBanConfirmed(activity, callsign);
            banLabel.setVisibility(View.GONE);
            confirmView.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the banner in and back out, then leaves it invisible.
     */
    @SuppressWarnings("all")
    private class NotificationAnimation extends AlphaAnimation implements Animation.AnimationListener {

        /**
         * One 1000 ms rise from 0 to 1 and one reversed repeat give a 2000 ms cycle, the same span
         * as the hideNotification delay.
         */
        public NotificationAnimation() {
            super(0, 1);
            setInterpolator(new LinearInterpolator());
            setDuration(1000);
            setRepeatCount(1);
            setRepeatMode(REVERSE);
            setAnimationListener(this);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        /**
         * Hides the banner when the fade ends, unless it is already invisible.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            if (notificationView != null) {
                if (notificationView.getVisibility() == View.INVISIBLE)
                    return;
                notificationView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Sends one message and, on the UI thread, undoes the locking that sendMessage did.
     */
    private class SendTask extends DriverHelper<String> {
        /**
         * The constructor registers the helper with runHelper, so the send can start right after
         * construction.
         */
        public SendTask() {
            super((ContextProvider) activity, String.class);
            runHelper(this);
        }

        @Override
        protected void onResult(String results, RequestState state) {
            // A detached screen ignores the result, so its views stay as they were.
            if (!detached) {
                sending = false;
                cancelHelper(this);
                updateActionBarState(loadingChannels || loadingMessages, "chat");
                // On success, any server text is shown as a toast, the location toggle goes back
                // to off, the input is cleared and messages are reloaded after 500 ms so the sent
                // one appears.
                if (state.isLoaded) {
                    if (!TextUtils.isEmpty(results)) {
                        ToastUtils.showToast(context, results, false);
                    }
                    if (locationAttached) {
                        locationAttached = false;
                        if (inputField != null) {
                            inputField.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    ContextCompat.getDrawable(context, resolveThemeAttr(R.attr.taximaximChatBoxLocationOff)), null);
                        }
                    }
                    if (inputField != null) {
                        inputField.setText("");
                    }
                    cancelRefresh();
                    scheduleRefresh(500);
                } else {
                    // On failure handleError takes the status and the typed text is kept, so the
                    // user can send it again.
                    handleError(state);
                }
                // the field is re-enabled after both success and failure
                if (inputField != null) {
                    inputField.setEnabled(true);
                }
                if (sendButton != null) {
                    sendButton.setEnabled(true);
                    Drawable drawable = sendButton.getDrawable();
                    if (drawable != null) {
                        drawable.mutate().setAlpha(255);
                    }
                }
            }
        }
    }
}
