/*
 * Drives the driver login screen: it builds a callsign and password form, fills it from a restart
 * stash, saved instance state or stored preferences, and either waits for input or signs in
 * straight away. A login request reports its progress in segments, which fill a progress bar from
 * a one-second timer. On success it opens MainActivity and finishes; on failure it shows the form
 * again with an error. A restore-password dialog, a row of language radio buttons that relaunch
 * the screen in the new locale, and a shared counter that gates the restore-password link complete
 * the flow. The static callsign and password survive only from relaunchScreen to the next
 * onPostCreate.
 */
package com.priravik.driver.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priravik.driver.app.AppController;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.data.MessageHelper;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.LocaleUtils;
import com.priravik.driver.util.ThrottledTask;
import com.priravik.driver.util.TimerUtils;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.util.Locale;
import java.util.TimerTask;

import ru.priravik.tools.SimpleTextWatcher;
import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

public abstract class LoginActivity2 extends BaseActivity {
    /**
     * View handles are filled in onPostCreate, only when content is ready; before that they are
     * null, so the code that uses them either checks for null or catches the failure.
     */
    private View           loginRootView;
    private EditText       callsignField;
    private EditText       passwordField;
    private Button         loginButton;
    private TextView       restorePasswordButton;
    private ProgressBar    progressBar;
    private RadioGroup     languageGroup;
    private LinearLayout   loginLayout;

    /**
     * The timer currently allowed to update the progress bar; a ProgressTimer whose tick finds
     * another value here cancels itself.
     */
    private TimerTask progressTask;

    /**
     * Static so they outlive the finished instance: relaunchScreen writes the field texts here,
     * the next onPostCreate reads them back, and every exit path sets them to null again.
     */
    private static CharSequence savedCallsign;
    private static CharSequence savedPassword;

    public LoginActivity2() {
        super();
        actionBarEnabled = false;
        mustRelaunch = false;
        MoneyTransferCliActivity.reset();
    }

    @Override
    public AppController getController() {
        return null;
    }

    @Override
    protected boolean isWindowThemed() {
        return false;
    }

    @Override
    protected void handleLaunchExtra(Intent intent) {
    }

    // Progress

    private void cancelProgressTask() {
        // Reads the field once into a local, so a concurrent reset cannot make the cancel run on
        // null.
        TimerTask task = progressTask;
        if (task != null) {
            task.cancel();
            // Purging after the cancel drops the cancelled task from the shared timer queue
            // instead of leaving it there until its next due time.
            TimerUtils.purge();
            progressTask = null;
        }
    }

    private void stopProgress() {
        cancelProgressTask();

        ProgressBar bar = progressBar;
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the bar through one segment of a multi-segment request. The bar holds segmentCount *
     * totalDuration units, so each segment fills totalDuration of them, one unit per elapsed
     * millisecond.
     */
    private class ProgressTimer extends ThrottledTask {
        private final int segmentIndex;
        private final int segmentCount;
        private final int totalDuration;
        private final long startTime;

        public ProgressTimer(int segmentIndex, int segmentCount, int totalDuration) {
            super(1000);

            this.segmentIndex = segmentIndex;
            this.segmentCount = segmentCount;
            this.totalDuration = totalDuration;
            this.startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onTick() {
            // Round the current time to the nearest second
            long ms = SystemClock.elapsedRealtime();
            // Rounds to the nearest whole second. For example, 12340 ms has rem 340, so it becomes
            // 12000; 12760 ms has rem 760, so 240 is added, giving 13000. startTime is not
            // rounded, so the measured duration can differ from real time by up to half a second,
            // and the clamp below keeps it within range.
            long rem = ms % 1000;
            if (rem > 0) {
                if (rem <= 500) {
                    ms -= rem;
                } else {
                    ms += 1000 - rem;
                }
            }
            final long finalMs = ms;

            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because it touches the ProgressBar; while the activity
                    // is paused the tick is dropped, but the timer keeps running.
                    if (!LoginActivity2.this.paused) {
                        // A newer startProgress or a cancelProgressTask has replaced or cleared
                        // progressTask, so this stale timer stops itself. Failures during the
                        // cancel are ignored.
                        if (progressTask != ProgressTimer.this) {
                            try {
                                ProgressTimer.this.cancel();
                                TimerUtils.purge();
                            } catch (Throwable e) {
                            }
                        } else {
                            ProgressBar bar = progressBar;
                            int total = totalDuration;

                            if (bar != null && total > 0) {
                                int max = bar.getMax();
                                long value = finalMs;

                                // Elapsed time is clamped to [0, total], so a clock step or a late
                                // tick can never push the bar past the end of this segment.
                                long duration = Math.min(Math.max(0, value - startTime), total);
                                int count = segmentCount;
                                int index = segmentIndex;

                                if (duration == total) {
                                    bar.setProgress((index + 1) * max / count);
                                }

                                // This equals index * total + duration in bar units. For example,
                                // with index 1, count 3 and total 5000, max is 15000, and after
                                // 2000 ms the position is 15000 * (1 + 0.4) / 3 = 7000, which is
                                // 5000 for the finished segment plus 2000.
                                int position = (int) (max * (index + (double) duration / total) / count);
                                bar.setProgress(position);
                            }
                        }
                    }
                }
            });
        }
    }

    private void startProgress(int segmentIndex, int segmentCount, int totalDuration) {
        // An index past the last segment, or a non-positive duration, has nothing to animate, so
        // the bar is hidden instead; this also prevents a division by zero in the timer.
        if (segmentIndex >= segmentCount || totalDuration <= 0) {
            stopProgress();
        } else {
            // Cancels any earlier timer before the new one is stored, so only one timer ever
            // drives the bar.
            cancelProgressTask();

            ProgressBar bar = progressBar;
            if (bar != null) {
                bar.setVisibility(View.VISIBLE);
                bar.setMax(segmentCount * totalDuration);
                // Starts at the end of the completed segments, so the bar jumps to the segment
                // start before the first tick.
                bar.setProgress(segmentIndex * totalDuration);

                // Assigning progressTask inside the call makes the new timer the current one
                // before it can tick; it is scheduled with a one-second delay and period.
                TimerUtils.schedule(progressTask = new ProgressTimer(segmentIndex, segmentCount, totalDuration), 1000, 1000);
            }
        }
    }

    // Enabling/disabling UI

    private int requestCounter = 1;

    private void scheduleRestoreButtonEnable() {
        // For example, if this captures 5 and the user then empties the callsign field (which
        // increments the counter to 6 and disables the link), then after 5 s the check 6 == 5
        // fails and the link stays disabled.
        final int counterId = ++requestCounter;

        UiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (requestCounter == counterId) {
                    TextView btn = restorePasswordButton;
                    if (btn != null) {
                        // Incrementing again makes this enable the newest state change, so any
                        // still-pending runnable with an older id does nothing.
                        requestCounter++;
                        btn.setEnabled(true);
                    }
                }
            }
        }, 5000);
    }

    /**
     * Sends the restore-password request; whatever the outcome, it hides the progress, restores
     * the title listener and gives the form back to the user.
     */
    private class RestorePasswordRequest extends MessageHelper {
        public RestorePasswordRequest() {
            super(LoginActivity2.this);
        }

        @Override
        protected void onResult(String message, RequestState state) {
            super.onResult(message, state);

            final LoginActivity2 activity = LoginActivity2.this;
            activity.setProgressVisible(false);
            activity.listenToTitleClicks();
            activity.setInputEnabled(true);
        }
    }

    private class RestorePasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final LoginActivity2 activity = LoginActivity2.this;
            final EditText callsign = callsignField;

            if (callsign != null) {
                activity.setInputEnabled(false);
                activity.dismissCurrentDialog();
                try {
                    final String login = callsign.getText().toString();
                    // An empty callsign cannot be sent, so the user gets a toast and the form is
                    // unlocked again without opening a dialog.
                    if (TextUtils.isEmpty(login)) {
                        ToastUtils.showToast(activity, R.string.EnterCallsign, false);
                        activity.setInputEnabled(true);
                    } else {
                        // Single-element array so the anonymous listeners can set and read a
                        // shared flag. It tells the dismiss listener that a request is running, so
                        // that input stays disabled until RestorePasswordRequest.onResult.
                        final boolean[] requested = new boolean[1];
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getDialogContext());
                        builder.setCancelable(false);
                        builder.setTitle(activity.getString(R.string.RestorePasswordQst, login));
                        builder.setItems(R.array.SendPassModes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requested[0] = true;
                                activity.setInputEnabled(false);
                                activity.setProgressVisible(true);

                                // Item index 1 in SendPassModes selects "CALL"; every other index,
                                // including 0, selects "SMS".
                                new RestorePasswordRequest().requestPassword(login, which == 1 ? "CALL" : "SMS");

                                activity.showNextDialog();
                            }
                        });
                        builder.setNeutralButton(R.string.CancelCaps, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.setInputEnabled(true);
                                activity.showNextDialog();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.setInputEnabled(true);
                                activity.showNextDialog();
                            }
                        });

                        AlertDialog alertDialog = builder.show();
                        // Stored in the activity's dialog field so dismissCurrentDialog can close
                        // it later.
                        LoginActivity2.this.dialog = alertDialog;
                        DialogHelper.applyDefaults(alertDialog);
                        DialogHelper.applyHardwareAcceleration(alertDialog, AppSettings.hardwareAccelerated);

                        // Attached after show(), so it covers every way the dialog closes; it
                        // re-enables input only when no request was started, and always moves on
                        // to the next queued dialog.
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!requested[0]) {
                                    activity.setInputEnabled(true);
                                }
                                activity.showNextDialog();
                            }
                        });
                    }
                } catch (Throwable e) {
                    // Any failure while building or showing the dialog must not leave the form
                    // locked.
                    activity.setInputEnabled(true);
                }
            }
        }
    }

    /**
     * Installs the title tap handler that hides the keyboard. It is called on the normal path and
     * again after each request ends, because setProgressVisible(true) removes it.
     */
    private void listenToTitleClicks() {
        final PriravikActionBar bar = actionBar;
        if (bar != null) {
            bar.setOnTitleClickListener(new ActionBarListener());
        }
    }

    /**
     * Set by listenToTitleClicks() while no request runs; setProgressVisible(true) removes it again.
     */
    private class ActionBarListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            hideKeyboard();
        }
    }

    /**
     * Locks or unlocks the callsign, password, login button and language buttons together. The
     * whole body is in a try block, so a call made before onPostCreate has filled the view fields
     * fails silently instead of crashing.
     */
    private void setFormEnabled(boolean enabled, boolean loggingIn) {
        try {
            final EditText callsign = callsignField;
            final EditText password = passwordField;
            final Button button = loginButton;

            callsign.setEnabled(enabled);
            password.setEnabled(enabled);
            button.setEnabled(enabled);

            if (enabled) {
                // The restore link is not enabled straight away: it comes back 5 s after the form
                // is unlocked, unless another state change bumps requestCounter first.
                scheduleRestoreButtonEnable();
                // Focus goes to the first field still needing input: the password, with the cursor
                // at its end, when a callsign is present, otherwise the callsign.
                if (callsign.length() > 0) {
                    password.requestFocus();
                    password.setSelection(password.length());
                } else {
                    callsign.requestFocus();
                }

                button.setText(R.string.LogIn);
                // The soft keyboard is requested a second later, after the focus change and layout
                // have settled; each call only takes effect on the view that has focus.
                UiThread.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(callsign, InputMethodManager.SHOW_IMPLICIT);
                            imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
                        }

                    }
                }, 1000);
            } else {
                // Invalidates any pending delayed enable, so the restore link cannot come back on
                // while a request runs.
                requestCounter++;

                TextView link = restorePasswordButton;
                if (link != null) {
                    link.setEnabled(false);
                }

                // Only a real login changes the caption; setInputEnabled(false) (for example
                // around the restore dialog) leaves the button text as it is.
                if (loggingIn) {
                    button.setText(R.string.LoggingIn);
                }
            }

            RadioGroup languages = languageGroup;
            if (languages != null) {
                // Language buttons follow the form state, so the locale cannot change, and the
                // screen relaunch, while a request is running.
                for (int i = languages.getChildCount() - 1; i >= 0; i--) {
                    View child = languages.getChildAt(i);
                    if (child != null) {
                        child.setEnabled(enabled);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Lock or unlock without the "logging in" caption; used around the restore-password flow and
     * whenever the form is handed back.
     */
    private void setInputEnabled(boolean enabled) {
        setFormEnabled(enabled, false);
    }

    // Messages

    private void showErrorResource(int resource) {
        showMessage(getString(resource));
    }

    private void showMessage(String text) {
        DialogParams params = new DialogParams();

        // The error title string goes into positiveText and the actual message into negativeText,
        // with a close control; showItem presents it through the base activity.
        params.positiveText = getString(R.string.ErrorExcl);
        params.negativeText = text;
        params.showClose = true;

        showItem(params);
    }

    // Requests

    private class LoginRequest extends DriverHelper<LoginInfo> {
        private final boolean rememberLogin;
        private final String callsign;
        private final String password;
        private final int requestMode;

        public LoginRequest(boolean rememberLogin, String callsign, String password, int requestMode) {
            super(LoginActivity2.this, LoginInfo.class);

            this.rememberLogin = rememberLogin;
            this.callsign = callsign;
            this.password = password;
            this.requestMode = requestMode;

            // Enables the onProgress callbacks that drive the segmented progress bar.
            setReportProgress(true);
            LoginActivity2.this.attachHelper(this);
        }

        @Override
        protected void onProgress(int segmentIndex, int segmentCount, int totalDuration) {
            LoginActivity2.this.startProgress(segmentIndex, segmentCount, totalDuration);
        }

        @Override
        protected void onResult(LoginInfo info, final RequestState state) {
            final LoginActivity2 activity = LoginActivity2.this;

            // A result that arrives after the activity was destroyed is dropped entirely,
            // including the detach and the progress reset.
            if (!activity.destroyed) {
                activity.detachHelper(this);

                activity.stopProgress();

                // Success needs all three: a loaded response, a body, and a positive status.
                // Anything else goes to the error branch.
                if (state.isLoaded && info != null && info.status > 0) {
                    SharedPreferences preferences = getSettings();

                    // Stored preferences are wiped before saving when the callsign is new to this
                    // device or the server returns status 2, so values tied to an earlier account
                    // are not carried over.
                    if (rememberLogin || info.status == 2) {
                        DriverApplication.clearPreferences(preferences);
                    }

                    saveLogin(preferences, info, callsign, password);
                    DriverApplication.initialized = true;

                    Intent startIntent = new Intent(activity, MainActivity.class);
                    startIntent.putExtra("login", info);
                    // NEW_TASK plus, from Honeycomb on, TASK_ON_HOME puts MainActivity in a task
                    // that returns to the home screen instead of this login screen.
                    int flags = startIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        flags |= Intent.FLAG_ACTIVITY_TASK_ON_HOME;
                    }
                    startIntent.setFlags(flags);

                    // The login screen finishes only when MainActivity actually started; otherwise
                    // the form is unlocked so the user can retry.
                    if (activity.startIntentSafely(startIntent)) {
                        activity.finish();

                        savedCallsign = null;
                        savedPassword = null;
                    } else {
                        activity.setInputEnabled(true);
                    }
                } else {
                    // The form may have been hidden for an automatic login, so it is shown again
                    // before the error appears.
                    ViewUtils.setVisibility(loginLayout, View.VISIBLE);

                    activity.setInputEnabled(true);

                    if (info != null && !TextUtils.isEmpty(info.message)) {
                        activity.showMessage(info.message);
                    } else {
                        // Without a server message, a cancelled state is reported as a server
                        // fault and any other failure as a connection error.
                        activity.showErrorResource(state.isCancelled ? R.string.ServerFaultText : R.string.ConnectionErrorText);
                    }
                    activity.listenToTitleClicks();

                    if (shouldReportError()) {
                        reportError(callsign, state, info, getReportData());
                    }
                }
                // Runs on both the success and the failure branch, after the title listener has
                // been restored on failure.
                activity.setProgressVisible(false);
            }
        }

        public void sendLoginRequest() {
            login(callsign, password, requestMode, null);
        }
    }

    /**
     * Opens MainActivity directly, used when the app is closing. A "launch" extra on this screen's
     * intent is moved to the new intent and removed here, so it is forwarded at most once.
     */
    private void launchMainActivity() {
        DriverApplication.initialized = true;
        Intent startIntent = new Intent(this, MainActivity.class);

        Intent source = getIntent();
        if (source != null && source.hasExtra("launch")) {
            startIntent.putExtra("launch", source.getSerializableExtra("launch"));
            source.removeExtra("launch");
        }

        int flags = startIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        // API level 11 is Honeycomb, the first level with FLAG_ACTIVITY_TASK_ON_HOME.
        if (Build.VERSION.SDK_INT >= 11) {
            flags |= Intent.FLAG_ACTIVITY_TASK_ON_HOME;
        }
        startIntent.setFlags(flags);

        startIntentSafely(startIntent);
    }

    // Automatic login

    private void loginAutomatically() {
        try {
            onLoginButtonClicked(loginButton);
        } catch (Throwable e) {
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        super.setProgressVisible(visible);

        // While progress shows, title taps do nothing; the listener is only reinstalled by
        // listenToTitleClicks when a request ends.
        if (visible) {
            if (actionBar != null) {
                actionBar.setOnTitleClickListener(null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same two early exits as onCreate, for when the activity is delivered a new intent
        // instead of being recreated.
        if (DriverApplication.isInternalStart) {
            finish();

            savedCallsign = null;
            savedPassword = null;
        } else if (DriverApplication.isAppClosing) {
            // Posted, so the launch and finish run after onNewIntent returns rather than inside
            // the lifecycle callback.
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    launchMainActivity();
                    finish();
                }
            });

            savedCallsign = null;
            savedPassword = null;
        }
    }

    @Override
    public void onBackPressed() {
        quitApp();
    }

    @Override
    public void quitApp() {
        // Clears the relaunch stash, so a later start of this screen uses stored preferences
        // instead of stale input.
        finish();

        savedCallsign = null;
        savedPassword = null;

        // Outside driver mode the state reset is called with true, and a DriverHelper with no
        // result type is executed as well.
        if (TrackingStore.isDriverMode()) {
            DriverApplication.resetState(this, false);
        } else {
            DriverApplication.resetState(this, true);

            new DriverHelper<Void>(this, Void.class) {
                @Override
                protected void onResult(Void data, RequestState state) {
                    super.onResult(data, state);
                }
            }.execute();
        }
    }

    /**
     * Restarts this screen on the same intent, for example after a locale change, keeping the
     * typed text in the static stash and marking the intent with "restart" so onPostCreate
     * restores it rather than logging in automatically.
     */
    @Override
    public void relaunchScreen() {
        finish();

        EditText callsign = callsignField;
        EditText password = passwordField;

        // The Editable objects themselves are stored, not copies; the old views are finishing, so
        // their text stays as it was.
        savedCallsign = callsign == null ? null : callsign.getText();
        savedPassword = password == null ? null : password.getText();

        // If the restart cannot be started, the stash is cleared and the app state reset, because
        // no new instance will read it.
        if (!startIntentSafely(getIntent().putExtra("restart", true))) {
            savedCallsign = null;
            savedPassword = null;

            if (TrackingStore.isDriverMode()) {
                DriverApplication.resetState(this, false);
            } else {
                DriverApplication.resetState(this, true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Context context;
        // From API 24, a context built from newConfig is used so the splash drawable resolves for
        // the new configuration; older levels use the activity itself.
        if (Build.VERSION.SDK_INT >= 24) {
            context = createConfigurationContext(newConfig);
        } else {
            context = this;
        }

        context.setTheme(R.style.TaximaximThemeLoading);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.splash));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both early branches call the base initialize(..., false) instead of super.onCreate and
        // return before any layout is set, so onPostCreate finds no content and skips setting up
        // the form.
        if (DriverApplication.isInternalStart) {
            super.initialize(savedInstanceState, false);
            finish();

            savedCallsign = null;
            savedPassword = null;
            return;
        } else if (DriverApplication.isAppClosing) {
            super.initialize(savedInstanceState, false);

            savedCallsign = null;
            savedPassword = null;

            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    launchMainActivity();
                    finish();
                }
            });
            return;
        }

        // The loading theme and splash background are applied before super.onCreate, so the window
        // shows the splash while the layout loads.
        final Context context = getAppContext();
        context.setTheme(R.style.TaximaximThemeLoading);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.splash));

        super.onCreate(savedInstanceState);

        // If the layout fails to load, a start-failure dialog is shown; contentReady then decides
        // in onPostCreate whether the form is set up.
        if (!setLayoutSafely(R.layout.login, false)) {
            showStartFailureDialog();
        }

        // Search for the initial root view
        loginRootView = findViewById(R.id.login_root);
    }

    /**
     * Saves the typed text so a system recreation restores it through the savedInstanceState
     * branch of onPostCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        EditText callsign = callsignField;
        if (callsign != null) {
            savedInstanceState.putCharSequence("callsign", callsign.getText());
        }

        EditText password = passwordField;
        if (password != null) {
            savedInstanceState.putCharSequence("password", password.getText());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // All form setup requires the layout from onCreate; without it the view fields stay null.
        if (contentReady) {
            final LinearLayout layout             = (LinearLayout) findViewById(R.id.login_layout);
            final EditText callsign               = (EditText) findViewById(R.id.callsign);
            final EditText password               = (EditText) findViewById(R.id.password);
            final TextView restorePasswordButton  = (TextView) findViewById(R.id.restorepasswordbutton);
            final Button button                   = (Button) findViewById(R.id.loginbutton);
            final ProgressBar progressBar         = (ProgressBar) findViewById(R.id.progress);
            final TextView languagesText          = (TextView) findViewById(R.id.language);
            final RadioGroup languages            = (RadioGroup) findViewById(R.id.languages);

            this.loginLayout = layout;
            this.callsignField = callsign;
            this.passwordField = password;
            this.restorePasswordButton = restorePasswordButton;
            this.loginButton = button;
            this.progressBar = progressBar;
            this.languageGroup = languages;

            listenToTitleClicks();

            setTitleResource(R.string.LoginTitle);

            // The keyboard's Next action on the callsign moves to the password with the cursor at
            // its end; other actions are left to the default handling.
            callsign.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean caught = false;

                    switch (actionId) {
                        case EditorInfo.IME_ACTION_NEXT:
                            password.requestFocus();
                            password.setSelection(password.length());
                            caught = true;
                            break;
                    }

                    return caught;
                }
            });

            // The keyboard's Send action on the password submits the form.
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean caught = false;

                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEND:
                            onLoginButtonClicked(button);
                            caught = true;
                            break;
                    }

                    return caught;
                }
            });

            callsign.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // KEYCODE_ENTER is 66 and KEYCODE_NUMPAD_ENTER is 160, so this accepts
                            // either Enter key. The numeric keypad key counts only from API 11.
                            if ((Build.VERSION.SDK_INT >= 11 && keyCode == 160) ||
                                (keyCode == 66)) {

                            // Acts only on key down but reports both down and up as handled, so
                            // one press moves focus once, and only when a callsign has been typed.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (callsign == null || callsign.length() > 0) {
                                    password.requestFocus();
                                    password.setSelection(password.length());
                                }
                            }

                            handled = true;
                            }
                            break;
                    }

                    return handled;
                }
            });

            password.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            if ((Build.VERSION.SDK_INT >= 11 && keyCode == 160) ||
                                (keyCode == 66)) {

                            // Submits on key down only; the matching key up is still consumed, so
                            // the press is not handled twice.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                onLoginButtonClicked(button);
                            }

                            handled = true;
                            }

                            break;
                    }

                    return handled;
                }
            });

            restorePasswordButton.setOnClickListener(new RestorePasswordClickListener());

            // A layout without the language group also hides its caption; the same happens if
            // building the buttons fails below.
            if (languages == null) {
                if (languagesText != null) {
                    languagesText.setVisibility(View.GONE);
                }
            } else {
                try {
                    final Resources resources = getResources();

                    float textSize = resources.getDimension(R.dimen.names_text);
                    int padding = resources.getDimensionPixelSize(R.dimen.padding);

                    final String[] languageNames = resources.getStringArray(R.array.languages);
                    final String[] languageCodes = resources.getStringArray(R.array.language_codes);

                    if (languageNames != null && languageCodes != null && languageNames.length > 0 && languageCodes.length > 0) {
                        // Names and codes are paired by index, so only the shorter array's length
                        // is used, and a pair with an empty name or code is skipped.
                        final int count = Math.min(languageNames.length, languageCodes.length);
                        for (int i = 0; i < count; ++i) {
                            if (!TextUtils.isEmpty(languageNames[i]) && !TextUtils.isEmpty(languageCodes[i])) {
                                final RadioButton languageButton = new RadioButton(this);

                                languageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                FontUtils.applyRegularFontScale(true, new TextView[]{languageButton});

                                // The button id is the array index, which LanguageSelectListener
                                // uses as the index into languageCodes. Skipped pairs leave gaps
                                // in the ids, but each id still points at its own code.
                                languageButton.setId(i);
                                languageButton.setText(languageNames[i]);
                                languageButton.setSingleLine();
                                languageButton.setEllipsize(TextUtils.TruncateAt.END);

                                // Prefix match, so a code such as "en-US" is checked when the
                                // current language setting is "en".
                                if (languageCodes[i].startsWith(AppSettings.language)) {
                                    languageButton.setChecked(true);
                                }

                                languages.addView(languageButton);

                                // Layout params exist only after addView, which is why the margins
                                // are set after the button is added.
                                ViewGroup.LayoutParams layoutParams = languageButton.getLayoutParams();
                                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                                    ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, padding, padding, 0);
                                    languageButton.setLayoutParams(layoutParams);
                                }
                            }
                        }
                    }

                    FontUtils.applyRegularFontScale(true, new TextView[]{languagesText});
                    // The change listener is installed only after the initial check state is in
                    // place, and posted, so building the list cannot itself trigger a locale
                    // change and a relaunch.
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (languages != null) {
                                languages.setOnCheckedChangeListener(new LanguageSelectListener(languageCodes));
                            }
                        }
                    });
                } catch (Throwable e) {
                    if (languagesText != null) {
                        languagesText.setVisibility(View.GONE);
                    }
                    languages.setVisibility(View.GONE);
                }
            }

            Intent intent = getIntent();
            // The "restart" extra marks a relaunch from relaunchScreen. It is removed at once, so
            // a later recreation on the same intent is not taken for a restart.
            boolean triedBefore = intent == null ? false : intent.hasExtra("restart");

            if (intent != null) {
                intent.removeExtra("restart");
            }

            // Fonts
            FontUtils.applyRegularFontScale(true, new TextView[]{callsign, password});
            FontUtils.applyBold(new TextView[]{restorePasswordButton, button});

            if (savedInstanceState == null) {
                CharSequence userCallsign = savedCallsign;
                CharSequence userPassword = savedPassword;

                // After a relaunch with stashed text, the form is shown with what the user had
                // typed, even when only one of the two values is stored.
                if (triedBefore && (userCallsign != null || userPassword != null)) {
                    // Restarted with the values entered before, restore them
                    ViewUtils.setVisibility(layout, View.VISIBLE);

                    callsign.setText(userCallsign == null ? "" : userCallsign);
                    password.setText(userPassword == null ? "" : userPassword);

                    setInputEnabled(true);
                } else {
                    final SharedPreferences preferences = getPreferences();
                    // Both keys must be present for stored credentials. A normal start then hides
                    // the form and logs in automatically; after a restart the form is shown filled
                    // in instead.
                    if (preferences.contains("callsign") && preferences.contains("password")) {
                        callsign.setText(preferences.getString("callsign", ""));
                        password.setText(preferences.getString("password", ""));

                        if (triedBefore) {
                            // Restarted: show the form instead of logging in automatically
                            ViewUtils.setVisibility(layout, View.VISIBLE);
                            setInputEnabled(true);
                        } else {
                            ViewUtils.setVisibility(layout, View.GONE);

                            callsign.setSelection(callsign.length());
                            password.setSelection(password.length());

                            loginAutomatically();
                        }
                    } else {
                        ViewUtils.setVisibility(layout, View.VISIBLE);
                        setInputEnabled(true);
                    }
                }
            } else {
                // After a system recreation the bundle text wins over both the stash and the
                // preferences, and the form is always shown.
                ViewUtils.setVisibility(layout, View.VISIBLE);

                callsign.setText(savedInstanceState.getCharSequence("callsign"));
                password.setText(savedInstanceState.getCharSequence("password"));

                callsign.setSelection(callsign.length());
                password.setSelection(password.length());

                setInputEnabled(true);
            }

            // Keeps the restore link enabled only while the callsign has text. Each toggle bumps
            // requestCounter, so a pending delayed enable cannot override it.
            callsign.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    TextView btn = restorePasswordButton;
                    if (btn != null) {
                        int length = s.length();
                        if (btn.isEnabled()) {
                            if (length <= 0) {
                                requestCounter++;
                                btn.setEnabled(false);
                            }
                        } else {
                            if (length > 0) {
                                requestCounter++;
                                btn.setEnabled(true);
                            }
                        }
                    }
                }
            });

            // The stash is read by this creation only; clearing it here means a later creation
            // does not restore old input.
            savedCallsign = null;
            savedPassword = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the progress timer so it does not keep ticking after the activity is gone.
        stopProgress();
    }

    @Override
    public void refresh() {
    }

    /**
     * Applies the chosen language by saving the locale and relaunching the screen, which keeps the
     * typed text through the static stash.
     */
    private class LanguageSelectListener implements RadioGroup.OnCheckedChangeListener {
        private final String[] languageCodes;

        public LanguageSelectListener(String[] languageCodes) {
            this.languageCodes = languageCodes;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Locale locale = null;

            try {
                // checkedId is the button's array index set in onPostCreate; a parse failure or an
                // out-of-range index leaves locale null and shows a retry toast.
                locale = LocaleUtils.parseLocale(languageCodes[checkedId]);
            } catch (Throwable e) {
            }

            final LoginActivity2 activity = LoginActivity2.this;
            if (locale == null) {
                ToastUtils.showToast(activity, R.string.ErrorTryAgain, false);
            } else {
                AppSettings.setLocale(activity, locale);
                // The relaunch is posted so the radio group finishes its check-change dispatch
                // before this activity finishes.
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.relaunchScreen();
                    }
                });
            }
        }
    }

    /**
     * Also called by the keyboard actions and the automatic login. Both fields are trimmed, and an
     * empty value after trimming blocks the request.
     */
    public void onLoginButtonClicked(View view) {
        final String callsign = callsignField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();

        if (callsign.length() > 0 && password.length() > 0) {
            // rememberLogin is true when the callsign differs from the stored one, or none is
            // stored, and it selects mode 0; the same callsign gives mode -1. For example, with
            // "A12" stored, typing "A12" gives false and -1, while "B7" gives true and 0, and on
            // success the preferences are cleared before saving.
            boolean rememberLogin = !callsign.equals(getPreferences().getString("callsign", null));
            int requestMode = rememberLogin ? 0 : -1;

            // Start request
            setFormEnabled(false, true);
            // The title click listener is removed here, and LoginRequest.onResult restores it on
            // failure.
            setProgressVisible(true);

            new LoginRequest(rememberLogin, callsign, password, requestMode).sendLoginRequest();
        } else {
            showErrorResource(R.string.EnterCallsignAndPassword);
        }
    }
}
