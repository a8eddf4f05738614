/*
 * Hosts the login page in a WebView and turns a successful login into a saved session.
 * navigateBack loads the login URL with a 30 second timeout, adding the last stored user as
 * login_hint. As each page finishes loading, its cookies are checked for MTOKEN, MUID and
 * JSESSIONID; once all three are present the WebView is hidden and the values go to
 * startDownloading on a worker thread. Going offline, main-frame load errors and timeouts load the
 * error page and show a refresh button, which resets the session and calls navigateBack again.
 * While a page loads, the progress bar stands in for the WebView.
 */
package com.brisazo.monarch.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.fleet.AnimationUtils;
import app.fleet.MapUtils;
import app.fleet.ToastHelper;

import base.BaseActivity;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.utils.WebViewWithTimeout;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;

import fonts.FontConfig;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import login.LoginActivityBase;
import login.LoginHelper;

import app.network.ApiClient;

public class LoginActivity extends LoginActivityBase implements Serializable, BaseActivity {
    /**
     * Set true in onResume and false in onPause; isActivityResumed reports it.
     */
    private boolean resumed = false;

    /**
     * Shows the MESSAGE_STRING extra as a toast, but only when it is present and non-empty; any
     * other SHOW_TOAST intent is ignored.
     */
    private final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().getString("MESSAGE_STRING") != null && !intent.getExtras().getString("MESSAGE_STRING").isEmpty()) {
                ToastHelper.showText(LoginActivity.this, intent.getExtras().getString("MESSAGE_STRING"));
            }
        }
    };

    private void showVersion() {
        final TextView versionText = findViewById(R.id.version_label);
        versionText.setText(MapUtils.appVersionInfo(this));
    }

    /**
     * Resolves the error page resource string to a full address through ApiClient.serverUrl; it is
     * loaded by both showErrorPage and onLoadResource.
     */
    private Uri getErrorUrl() {
        return Uri.parse(ApiClient.serverUrl(getString(R.string.okta_error_url))).buildUpon().build();
    }

    /**
     * Adds the user name stored by onLoginComplete as a hint, e.g. stored "driver1" gives the
     * login URL plus ?login_hint=driver1; an empty stored value leaves the URL unchanged.
     */
    private Uri buildLoginUrl() {
        final Uri loginUri = Uri.parse(ApiClient.serverUrl(getString(R.string.okta_url))).buildUpon().build();
        final SharedPreferences preferences = MonarchApplication.getPreferences(this);
        final String user = preferences.getString("user_login", "");
        return !user.isEmpty() ? loginUri.buildUpon().appendQueryParameter("login_hint", user).build() : loginUri;

    }

    /**
     * Resets the base class session first, so the reload through navigateBack starts from a fresh
     * session.
     */
    private void onRefreshClick(View view) {
        LoginActivityBase.resetSession();
        navigateBack();
    }


    /**
     * The client is installed before navigateBack runs at the end, so its callbacks already cover
     * the first page load.
     */
    private void setupWebView() {
        getWebView().setWebViewClient(new WebViewClient() {

            // MTOKEN and MUID must each be followed by a semicolon, so they match only when
            // another cookie follows them; JSESSIONID needs no trailing separator. For
            // "MTOKEN=abc; MUID=u1; JSESSIONID=xyz" all three find() calls succeed.
            private boolean parseCookies(final String monarchCookie) {
                final Matcher mTokenMatcher = Pattern.compile(".*MTOKEN=(\\w+);.*").matcher(monarchCookie);
                final Matcher muidMatcher = Pattern.compile(".*MUID=([a-zA-Z0-9_@.]+);.*").matcher(monarchCookie);
                final Matcher sessionMatcher = Pattern.compile(".*JSESSIONID=([a-zA-Z0-9_@.]+).*").matcher(monarchCookie);

                // find() must succeed on all three before group() can be read. If any is missing
                // nothing happens, false is returned and the page stays in use. Hiding the WebView
                // brings up the progress bar while the session is saved.
                if (mTokenMatcher.find() && muidMatcher.find() && sessionMatcher.find()) {
                    setWebViewVisible(false);
                    // The matchers are passed along only after find() has succeeded, so group(1)
                    // returns the matched values on the worker thread.
                    new Thread(() -> saveSession(mTokenMatcher, muidMatcher, sessionMatcher)).start();
                    return true;
                }
                return false;
            }

            // Access control is applied with the token before startDownloading receives the token,
            // user id and session id.
            private void saveSession(Matcher mTokenMatcher, Matcher muidMatcher, Matcher sessionMatcher) {
                LoginHelper.applyAccessControl(mTokenMatcher.group(1));
                startDownloading(mTokenMatcher.group(1), muidMatcher.group(1), sessionMatcher.group(1));
            }

            @Override
            public void onLoadResource(final WebView view, final String url) {

                // Runs for every resource the page requests, so losing the network partway through
                // a load also switches to the error page.
                if (!MapUtils.hasNetworkConnection(LoginActivity.this)) {
                    view.loadUrl(getErrorUrl().toString());
                    setRefreshButtonVisible(true);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // The cast holds because getWebView returns the WebViewWithTimeout from the
                // layout. Cancelling the timeout here keeps reloadLoginPage from firing after the
                // page has finished.
                final WebViewWithTimeout webView = (WebViewWithTimeout) view;
                webView.cancelTimeout();

                super.onPageFinished(webView, url);

                // Reads the cookies for the URL that just finished. It is null when there are
                // none, and then no parsing happens. While the session is saved the page stays
                // hidden behind the progress bar.
                final String overallCookies = CookieManager.getInstance().getCookie(url);

                if (overallCookies != null && parseCookies(overallCookies)) {
                    return;
                }

                // Reached only when no full session was found. The page is shown again 100 ms
                // later.
                AnimationUtils.postDelayed(getWebView(), 100, this::showWebView);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                // Each page start hides the WebView behind the progress bar. onPageFinished shows
                // it again or, once a session is found, keeps it hidden.
                AnimationUtils.post(getWebView(), this::hideWebView);
            }

            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                // Only the page itself failing replaces it; a failed image or script leaves it.
                if (!request.isForMainFrame()) {
                    return;
                }

                final WebViewWithTimeout webView = (WebViewWithTimeout) view;

                // The error description is shown as a toast before the error page replaces the
                // failed page.
                ToastHelper.showText(LoginActivity.this, error.getDescription().toString());
                showErrorPage(webView);
            }

            @Override
            public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
                // As in onReceivedError, a failed image or script is no error of the page.
                if (!request.isForMainFrame()) {
                    return;
                }

                // For example, a 404 shows "Error: 404". Unlike onReceivedError, the failed page
                // stays loaded and only the refresh button appears.
                ToastHelper.showText(LoginActivity.this, "Error: " + errorResponse.getStatusCode());

                setRefreshButtonVisible(true);

                super.onReceivedHttpError(view, request, errorResponse);

            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                final String url = request.getUrl().toString();

                Log.d("urlLoading", "shouldOverrideUrlLoading: " + url);

                // Loads the login URL without login_hint, unlike buildLoginUrl. Returning true
                // cancels the original navigation.
                if (ApiClient.serverUrl("https://sso.example/").equals(url)) {// detect lost context on login
                    final String okta_url = ApiClient.serverUrl(LoginActivity.this.getResources().getString(R.string.okta_url));
                    SentryLogcatAdapter.d("urlLoading", "Lost of Context detected on login redirecting to:" + okta_url);
                    view.loadUrl(okta_url);
                    return true;
                }

                // Agreement and privacy links open in another app through ACTION_VIEW. If
                // startActivity throws, false lets the WebView load the link itself.
                if (isExternalUrl(url)) {
                    try {
                        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(i);
                        return true;
                    } catch (final Exception e) {
                        SentryLogcatAdapter.e("urlLoading", "tried to open url externally but failed: ", e);
                        return false;
                    }
                }

                return false;
            }

            private void showWebView() {
                setWebViewVisible(true);
            }

            private void hideWebView() {
                setWebViewVisible(false);
            }
        });

        navigateBack();
    }

    /**
     * JavaScript and script-opened windows are enabled, and LOAD_NO_CACHE makes each load come
     * from the network instead of the cache.
     */
    private void configureWebSettings(final WebSettings webSettings) {

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Shared by the offline, main-frame error and timeout paths. In each case the refresh button
     * becomes the way back to the login page.
     */
    private void showErrorPage(final WebViewWithTimeout webView) {
        webView.loadUrl(getErrorUrl().toString());
        setRefreshButtonVisible(true);
    }

    /**
     * The WebView and the progress bar always take opposite visibility, so exactly one of them is
     * shown.
     */
    private void setWebViewVisible(final Boolean visible) {
        getWebView().setVisibility(visible ? View.VISIBLE : View.GONE);
        getProgressBar().setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true on the first item found anywhere inside str; with no items it returns false.
     */
    private boolean containsAny(final String str, final String... items) {
        for (String item : items) {
            if (str.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so toasts are shown for the whole life
     * of the activity.
     */
    public void registerToastReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("SHOW_TOAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, filter);
    }

    @Override
    protected void onLoginComplete() {
        // Formats the current time with MapUtils, using " " as the separator.
        final String date = MapUtils.formatTimeDate(this, MapUtils.now(), " ");

        final SharedPreferences preferences = MonarchApplication.getPreferences(this);
        // The stored user_login is read back by buildLoginUrl as the next login_hint. apply()
        // writes in the background, without blocking.
        preferences.edit()
                .putString("login_date", date)
                .putString("user_login", AccountAuthenticator.getCurrentUserName())
                .apply();
        MonarchApplication.setUsername(AccountAuthenticator.getCurrentUserName());
    }

    /**
     * Order here: layout, toast receiver, session reset and fonts come before super.onCreate.
     * After it, an expiry dialog may show, and then the WebView is configured and starts loading.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        registerToastReceiver();

        LoginActivityBase.resetSession();

        final FontConfig fontBuilder = FontConfig.install(getApplicationContext());
        fontBuilder.setDefaultFont("OpenSans-Light.ttf");
        fontBuilder.setItalicFont("OpenSans-Italic.ttf");
        fontBuilder.apply();

        super.onCreate(savedInstanceState);
        hideKeyboard();

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final boolean TOKEN_EXPIRED = getIntent().getExtras().getBoolean("TOKEN_EXPIRED", false);
            final boolean SESSION_AZURE_EXPIRED = getIntent().getExtras().getBoolean("SESSION_AZURE_EXPIRED", false);

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.ok,
                            (dialog, id) -> cancelDialog(dialog, id)
                    );

            // When both flags are true, only the token-expired dialog is shown.
            if (TOKEN_EXPIRED) {
                alertDialogBuilder.setTitle(getString(R.string.token_expired_log_in))
                        .setMessage(getString(R.string.token_expired_log_in_to_continue))
                        .create()
                        .show();
            } else if (SESSION_AZURE_EXPIRED) {
                alertDialogBuilder.setTitle(getString(R.string.session_expired_log_in))
                        .setMessage(getString(R.string.session_expired_log_in_to_continue))
                        .create()
                        .show();
            }
        }

        getRefreshButton().setOnClickListener(this::onRefreshClick);

        showVersion();

        // Settings must be applied before setupWebView starts the first load through navigateBack.
        final WebSettings webSettings = getWebView().getSettings();
        configureWebSettings(webSettings);

        setupWebView();
        // Runs after the first load has started, so the progress bar shows until onPageFinished
        // makes the WebView visible.
        setWebViewVisible(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterToastReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void navigateBack() {
        // Online, it loads the login URL and hides the refresh button. If the 30000 ms (30 s)
        // timeout expires first, reloadLoginPage loads the error page. Offline, the error page
        // loads straight away.
        if (MapUtils.hasNetworkConnection(this)) {
            final Uri loginUri = buildLoginUrl();
            getWebView().loadUrlWithTimeout(loginUri.toString(), 30000, this::reloadLoginPage);
            setRefreshButtonVisible(false);
        } else {
            showErrorPage(getWebView());
        }
    }

    private static void cancelDialog(final DialogInterface dialogInterface, final int id) {
        dialogInterface.cancel();
    }

    private void reloadLoginPage() {
        showErrorPage(getWebView());
    }

    /**
     * Matches on substrings anywhere in the URL, e.g. ".../legal/privacystatement?lang=en" counts
     * as external.
     */
    private boolean isExternalUrl(final String url) {
        return containsAny(url, "servicesagreement", "privacystatement");
    }

    private void setRefreshButtonVisible(final Boolean visible) {
        getRefreshButton().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The view is looked up by id on each call instead of being kept in a field, as are the
     * refresh button and progress bar below.
     */
    @Override
    protected WebViewWithTimeout getWebView() {
        return findViewById(R.id.login_web_view);
    }

    protected CardView getRefreshButton() {
        return findViewById(R.id.refresh_button);
    }

    protected ProgressBar getProgressBar() {
        return findViewById(R.id.web_view_progress);
    }

    public void unregisterToastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
    }

    @Override
    protected EditText getUsernameField() {
        return findViewById(R.id.login_edit_text);
    }

    @Override
    public boolean isActivityResumed() {
        return resumed;
    }
}
