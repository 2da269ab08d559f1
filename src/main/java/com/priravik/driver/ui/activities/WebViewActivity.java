/*
 * Shows a web page in a WebView. The start URL comes from TrackingStore or from intent extras, and
 * the page is loaded with extra headers or sent as a POST. Each navigation and each finished page
 * is scanned by showMessage for commands embedded in the URL. handleUrlAction turns these into
 * closing with a result code, opening the profile, navigating, showing a dialog or toast, or
 * sending a request. ChromeClient swaps the page for a full-screen landscape custom view and swaps
 * it back on hide, back or stop. When acceptAgreement is set and TrackingStore.tariffInfo is
 * non-empty, leaving by back or by the home action finishes with result 108.
 */
package com.priravik.driver.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.widgets.PriravikActionBar;
import com.priravik.driver5.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.priravik.tools.CellUtils;
import ru.priravik.tools.ViewUtils;
import ru.priravik.tools.web.UrlSchemeWebViewClient;

public class WebViewActivity extends BaseActivity implements AppConstants {

    private View webContent;
    private WebView webView;
    private FrameLayout customViewContainer;
    /**
     * Non-null only while a full-screen custom view is shown; back, stop and a second show request
     * all test it.
     */
    private View customView;
    private ChromeClient chromeClient;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Back navigation stops at this URL. A nav command to a URL on the same host replaces it.
     */
    private String startUrl;
    private String defaultTitle;
    /**
     * Set when the intent merely contains web_accept_agreement. Together with a non-empty
     * tariffInfo it makes leaving report 108, and a successful send command then empties
     * tariffInfo.
     */
    private boolean acceptAgreement;

    private void setupHomeAction(PriravikActionBar actionBar) {
        actionBar.setHomeAction(new com.markupartist.android.widget.ActionBar.Action() {

            @Override
            public int getDrawable() {
                return R.drawable.ic_action_cancel;
            }

            @Override
            public void performAction(View view) {
                // The home action reports 108 only in the agreement case; otherwise it finishes
                // without setting a result.
                if (!TextUtils.isEmpty(TrackingStore.tariffInfo) && acceptAgreement) {
                    setResult(108);
                }
                finish();
            }

        });
    }

    /**
     * Runs one matched command, where group 1 is the action and group 3 is the text inside
     * ('...'). Returning true tells the WebView not to load the URL. False is returned for nav
     * with a URL, for toast, for unknown actions, and for msg, toast2 or send without text.
     */
    private boolean handleUrlAction(Matcher matcher) {
        boolean result = true;
        final String action = matcher.group(1);
        if (!TextUtils.isEmpty(action)) {
            if ("closeapp".equals(action)) {
                setResult(108);
                finish();
            } else if ("closebrowser".equals(action)) {
                finish();
            } else if ("driverinfo".equals(action)) {
                startIntentSafely(new Intent(this, ProfileActivity.class));
                finish();
            } else if ("nav".equals(action)) {
                final String navUrl = matcher.group(3);
                if (!TextUtils.isEmpty(navUrl)) {
                    // A URL on the start host goes through loadUrl, so the token and device
                    // headers are sent and startUrl moves, which also moves where back stops. A
                    // URL on another host is loaded without those headers.
                    if (startUrl != null && TextUtils.equals(Uri.parse(navUrl).getHost(), Uri.parse(startUrl).getHost())) {
                        startUrl = navUrl;
                        loadUrl(startUrl);
                    } else {
                        webView.loadUrl(navUrl);
                        setProgressVisible(true);
                    }
                    result = false;
                }
            } else if ("tabinfo".equals(action)) {
                setResult(105);
                finish();
            } else if ("msg".equals(action)) {
                final String encodedMessage = matcher.group(3);
                if (!TextUtils.isEmpty(encodedMessage)) {

                    // positiveText gets the Message string and negativeText gets the decoded text.
                    // Confirming finishes with result 107.
                    final DialogParams params = new DialogParams();
                    params.positiveText = getString(R.string.Message);
                    params.negativeText = Uri.decode(encodedMessage);
                    params.positiveListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(107);
                            finish();
                        }

                    };

                    showItem(params);

                } else {
                    result = false;
                }
            } else if ("toast".equals(action)) {
                final String encodedMessage = matcher.group(3);
                if (!TextUtils.isEmpty(encodedMessage)) {
                    // finish does not end the activity at once, so this context can still show the
                    // toast afterwards.
                    setResult(107);
                    finish();
                    ToastUtils.showToast(this, Uri.decode(encodedMessage), true);
                }
                result = false;
            } else if ("toast2".equals(action)) {
                final String encodedMessage = matcher.group(3);
                if (!TextUtils.isEmpty(encodedMessage)) {
                    ToastUtils.showToast(this, Uri.decode(encodedMessage), true);
                } else {
                    result = false;
                }
            } else if ("send".equals(action)) {
                final String request = matcher.group(3);
                if (!TextUtils.isEmpty(request)) {
                    // Passes the argument to DriverHelper as it is. A loaded, non-empty reply is
                    // shown as a toast and, in the agreement case, empties tariffInfo so that
                    // leaving no longer reports 108.
                    new DriverHelper<String>(this, String.class) {

                        @Override
                        protected void onResult(String result, RequestState state) {
                            if (state.isLoaded && !TextUtils.isEmpty(result)) {
                                if (acceptAgreement) {
                                    TrackingStore.tariffInfo = "";
                                }
                                ToastUtils.showToast(WebViewActivity.this, result, true);
                            }
                        }

                    }.execute(request);
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Loads with headers: the stored token, or an empty string when none is stored; Night=1 only
     * when AppSettings.theme equals the compared resource id; the URL-encoded device ids; and the
     * font scale. The progress indicator stays on until onPageFinished hides it.
     */
    private void loadUrl(String url) {
        Map<String, String> extraHeaders = new HashMap<String, String>();

        final String token = getPreferences().getString("token", "");
        extraHeaders.put("Token", token);

        if (AppSettings.theme == R.string.abc_activitychooserview_choose_application) {
            extraHeaders.put("Night", "1");
        }

        String udid = Uri.encode(CellUtils.getUdid(this));
        // Empty ids are left out rather than sent as blank headers.
        if (!TextUtils.isEmpty(udid)) {
            extraHeaders.put("Udid", udid);
        }

        String imei = Uri.encode(CellUtils.getImei(this));
        if (!TextUtils.isEmpty(imei)) {
            extraHeaders.put("Imei", imei);
        }

        extraHeaders.put("FontScale", String.valueOf(AppSettings.fontScale));

        webView.loadUrl(url, extraHeaders);
        setProgressVisible(true);
    }

    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    /**
     * Group 1 is the action and group 3 is the argument without its quotes. For example,
     * app:toast2('Hi%20there') gives action toast2 and argument Hi%20there, which is decoded later
     * to "Hi there". A URL with no command never enters the loop and returns false.
     */
    protected boolean showMessage(String url) {
        boolean result = false;

        // Commands embedded in the URL, e.g. app:msg('text'); the last one decides the result
        Matcher matcher = Pattern.compile("(?:taxseedriver|app):([A-Za-z0-9]+)(\\('(.*?)'\\))?").matcher(url);
        while (matcher.find()) {
            result = handleUrlAction(matcher);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Outside the agreement case, back first closes a custom view, then steps back in WebView
        // history unless the current page is startUrl, and only then leaves. In the agreement case
        // it finishes with 108.
        if (TextUtils.isEmpty(TrackingStore.tariffInfo) || !acceptAgreement) {
            if (isShowingCustomView()) {
                hideCustomView();
                return;
            }
            if (customView == null) {
                if (webView.canGoBack()) {
                    // Reaching startUrl ends the history walk even if older pages exist, such as
                    // pages visited before a nav command moved startUrl.
                    if (!startUrl.equals(webView.getUrl())) {
                        webView.goBack();
                        return;
                    }
                }
            }
            super.onBackPressed();
        } else {
            setResult(108);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResource(R.layout.webview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null)
            webView.destroy();
        webView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The home action is installed before the contentReady check, so the close button is set
        // even when the web content is not.
        setupHomeAction(actionBar);

        if (contentReady) {
            webContent = findViewById(R.id.web_content);
            customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
            webView = (WebView) webContent.findViewById(R.id.webview);
            webView.setWebViewClient(new WebClient());

            // History, form data and cache are wiped on each creation. With LOAD_NO_CACHE and the
            // cache clearing after every page, pages are not served from the cache.
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);

            chromeClient = new ChromeClient();
            webView.setWebChromeClient(chromeClient);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setDomStorageEnabled(true);

            // The TrackingStore values are defaults that intent extras override one key at a time.
            // For web_accept_agreement only the presence of the extra counts, not its value.
            startUrl = TrackingStore.tariffCode;
            defaultTitle = TrackingStore.tariffName;

            String postParams = null;

            final Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra("web_url")) {
                    startUrl = intent.getStringExtra("web_url");
                }
                if (intent.hasExtra("web_tittle")) {
                    defaultTitle = intent.getStringExtra("web_tittle");
                }
                if (intent.hasExtra("web_accept_agreement")) {
                    acceptAgreement = true;
                }
                if (intent.hasExtra("web_post_params")) {
                    postParams = intent.getStringExtra("web_post_params");
                }
            }

            if (!TextUtils.isEmpty(startUrl)) {
                // With post params, the body is the string's bytes in the platform default
                // charset, and none of loadUrl's headers are sent. An empty startUrl loads
                // nothing.
                if (TextUtils.isEmpty(postParams)) {
                    loadUrl(startUrl);
                } else {
                    webView.postUrl(startUrl, postParams.getBytes());
                    setProgressVisible(true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground closes any full-screen view, so the fullscreen flag and the
        // orientation are restored.
        if (isShowingCustomView()) {
            hideCustomView();
        }
    }

    public boolean isShowingCustomView() {
        return customView != null;
    }

    @Override
    protected boolean connectDriverService() {
        return false;
    }

    private class ChromeClient extends WebChromeClient {

        /**
         * Inflated once on first use and reused for every later video load.
         */
        private View videoProgressView;
        /**
         * The orientation requested before entering full screen, put back when the view is hidden.
         */
        private int originalOrientation;

        @Override
        public View getVideoLoadingProgressView() {
            if (videoProgressView == null) {
                final LayoutInflater inflater = LayoutInflater.from(WebViewActivity.this);
                videoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return videoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Does nothing when no view is shown, so back, stop and the WebView can all ask to
            // hide. customView is cleared last, so isShowingCustomView stays true until the
            // cleanup is done.
            if (customView != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(originalOrientation);

                ViewUtils.setVisibility(webContent, View.VISIBLE);
                ViewUtils.setVisibility(customViewContainer, View.GONE);
                ViewUtils.setVisibility(customView, View.GONE);
                customViewContainer.removeView(customView);
                customViewCallback.onCustomViewHidden();

                customView = null;
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one is active is refused at once by telling its callback
            // that the view is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // The current orientation is saved before landscape is forced, so onHideCustomView can
            // restore it.
            originalOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            customView = view;

            ViewUtils.setVisibility(webContent, View.GONE);
            ViewUtils.setVisibility(customViewContainer, View.VISIBLE);

            view.setBackgroundColor(ContextCompat.getColor(WebViewActivity.this, android.R.color.black));
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

    }

    private class WebClient extends UrlSchemeWebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setProgressVisible(false);

            // Falls back to defaultTitle when the page has no title of its own.
            String title = view.getTitle();
            setRawTitleText(TextUtils.isEmpty(title) ? defaultTitle : title);

            view.clearCache(true);
            // shouldOverrideUrlLoading is not called for loads started from code, such as
            // startUrl, so commands in those URLs are caught here once the page has loaded.
            showMessage(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A command that returns true stops the load without calling the base client;
            // otherwise the base UrlSchemeWebViewClient decides.
            return showMessage(url) || super.shouldOverrideUrlLoading(view, url);
        }

    }

}
