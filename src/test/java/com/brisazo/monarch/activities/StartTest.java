/*
 * Drives the app from a cold start through the WebView sign-in into the main activity, then checks
 * what the sign-in left behind: the stored account and its token, the downloaded vehicles, groups
 * and icons, and the server's request log. Each test begins in freshInstall, so no session or
 * preference from an earlier test carries over. The helpers count requests by path and token,
 * collect a dialog's texts, and reduce lists to sorted name sets so assertions ignore order.
 * Request counts are cumulative, so each check takes a count before an action and compares it with
 * the count after.
 */
package com.brisazo.monarch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.fleet.AssetGroupStore;
import app.fleet.GroupCache;
import app.fragments.VehicleListFragment;
import icons.CustomIconStore;
import login.LoginHelper;
import standin.host.Host;
import standin.server.FleetServer;

/**
 * Start, sign-in and the fleet download (J1, J2, J4), and an account added from the system's
 * account settings (J21), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartTest {

    /**
     * Used both as the account type and as the auth token type; the last test passes it to
     * addAccount in both places.
     */
    private static final String TYPE = "com.brisazo.monarch.full";

    /**
     * Taken from Host for each test; its request log and session map are what the assertions read.
     */
    private FleetServer server;
    private AccountManager accounts;

    /** Each test is a fresh install: the app's process-wide state and its preferences start unset. */
    @Before
    public void freshInstall() throws Exception {
        server = Host.server();
        accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Host.newProcess();
        // commit writes synchronously, so the preferences are already empty when the test body
        // starts the app.
        MonarchApplication.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** How many API requests with the token the server has seen on paths that start with the given one. */
    private long requests(String path, String token) {
        // Counts every request the server has logged, so a caller must take a count before an
        // action and compare after it. The path matches by prefix under /api/v1/, so
        // "data/vehicles/" counts every page request. Calling equals on the given token means a
        // logged request without a token never matches, and the token passed in must not be null.
        return server.requests().stream()
                .filter(seen -> seen.path().startsWith("/api/v1/" + path) && token.equals(seen.query().get("token"))).count();
    }

    /** Signs in and waits until the downloads that follow (the list may start a pass of its own) end. */
    private DownloadingActivity signIn(WebView page, String user, String password) throws Exception {
        Host.signIn(page, user, password);
        DownloadingActivity main = (DownloadingActivity) Host.next(10000);
        // All three conditions must hold together, because the icons, the groups and the download
        // flag can finish in any order; checking only one could return while the others are still
        // running.
        assertTrue(Host.runUntil(() -> CustomIconStore.getAll().size() == 2 && GroupCache.cachedGroups != null
                && !DownloadingActivity.isDownloading, 10000));
        // Lets any further pass that the first screen starts run to its end, with a longer limit,
        // before the caller asserts.
        assertTrue(Host.settle(30000));
        return main;
    }

    /**
     * Walks the dialog's whole view tree, so a text is found however deeply the layout nests it.
     */
    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first in child order; subclasses of TextView such as Button are collected as well.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * A TreeSet sorts and drops duplicates. Vehicles are named by getVehicleName, any other item
     * by String.valueOf, so facilities are compared by what their toString returns.
     */
    private static Set<String> names(List<?> items) {
        Set<String> names = new TreeSet<>();
        for (Object item : items) {
            names.add(item instanceof Vehicle ? ((Vehicle) item).getVehicleName() : String.valueOf(item));
        }
        return names;
    }

    @Test
    public void signInStoresTheAccountDownloadsTheFleetAndTheNextStartLogsInByItself() throws Exception {
        // No credentials are given, so the first screen must be the login page.
        Activity login = Host.start(null, null);
        assertTrue(login instanceof LoginActivity);
        WebView page = login.findViewById(R.id.login_web_view);
        assertEquals(server.url() + "/login", shadowOf(page).getLastLoadedUrl());

        DownloadingActivity main = signIn(page, "admin", "admin123");

        TextView userName = main.navigationView.getHeaderView(0).findViewById(R.id.drawer_user_name);
        assertEquals("admin", userName.getText().toString());
        Account account = new Account("admin", TYPE);
        // Exactly one account, under the signed-in name and TYPE.
        assertEquals(List.of(account), List.of(accounts.getAccounts()));
        String token = accounts.peekAuthToken(account, TYPE);
        // The token stored in AccountManager must be a live session on the server for admin.
        assertEquals("admin", server.sessions().get(token));
        assertEquals(Set.of("Truck 101", "Truck 102", "Pickup 7", "Van 12", "Van 14", "Bus 3", "Car 21", "Tow 5", "Shear 2", "Forklift 4"),
                names(Vehicle.getAll()));
        assertEquals(100, AssetGroupStore.getGroupId().intValue());
        assertEquals("All Vehicles", AssetGroupStore.getGroupName());
        assertEquals(100, GroupCache.cachedGroups.get(0).id);
        for (CustomIcon icon : CustomIconStore.getAll()) {
            // Each icon must have a non-empty image file on disk, not just a database row.
            assertTrue(new File(icon.getImagePath()).length() > 0);
        }

        // Taken before the pull so that only the refresh's own requests are compared afterwards.
        long facilityRequests = requests("data/facilities", token);
        long vehicleRequests = requests("data/vehicles/", token);
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeContainer);
        Host.pullToRefresh(main, refresh);
        // The spinner must already show as the pull ends, before any response arrives.
        assertTrue(refresh.isRefreshing());
        Host.elapse(1000);
        // Waits for the spinner to stop and for all three facilities to be stored.
        assertTrue(Host.runUntil(() -> !refresh.isRefreshing() && DAO.getAllFacilities().size() == 3, 10000));
        // Exactly one more request each: the refresh fetches facilities and vehicles once, not
        // once per page or per retry.
        assertEquals(facilityRequests + 1, requests("data/facilities", token));
        assertEquals(vehicleRequests + 1, requests("data/vehicles/", token));
        assertEquals(Set.of("City Services", "North Depot", "South Yard"), names(DAO.getAllFacilities()));

        // The next start, in a new process: the stored account signs in without the login page.
        main.finish();
        // A new process resets the app's static state, while AccountManager keeps the stored
        // account and token.
        Host.newProcess();
        long tokenChecks = requests("login/token", token);
        Activity again = Host.start(null, null);
        // The start goes straight to the vehicle list, without the login page.
        assertTrue(((DownloadingActivity) again).currentFragment instanceof VehicleListFragment);
        // The restart checks the stored token with the server exactly once.
        assertEquals(tokenChecks + 1, requests("login/token", token));
        assertEquals(token, LoginHelper.sessionToken);
        assertEquals("admin", AccountAuthenticator.getCurrentUserName());
        // The access rights are restored with the account, without a fresh sign-in.
        assertTrue(AccessControl.hasAccessControl(AccessControl.Locations));
    }

    /**
     * Losing the connection shows the toolbar's offline alert and the no-connection dialog, and a
     * pull to refresh then downloads nothing; with the connection back both go away.
     */
    @Test
    public void withoutAConnectionTheOfflineStateShowsAndNothingIsDownloaded() throws Exception {
        DownloadingActivity main = signIn(Host.start(null, null).findViewById(R.id.login_web_view), "admin", "admin123");
        View alert = main.findViewById(R.id.toolbar_info_text_alert);
        // Hidden while online, so the later VISIBLE check shows a change.
        assertEquals(View.GONE, alert.getVisibility());
        // Read from LoginHelper, which holds the token the session uses.
        String token = LoginHelper.sessionToken;
        long facilityRequests = requests("data/facilities", token);

        Host.setOnline(false);
        // Gives the app half a second to notice the lost connection before the checks.
        Host.run(500);
        // The latest dialog is taken to be the one the lost connection opened; its texts confirm
        // it.
        Dialog noConnection = ShadowDialog.getLatestDialog();
        assertTrue(noConnection.isShowing());
        assertTrue(texts(noConnection).contains("No connection"));
        assertEquals(View.VISIBLE, alert.getVisibility());
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeContainer);
        Host.pullToRefresh(main, refresh);
        // The pull still starts the spinner offline; the checks after it show that it stops
        // without a request.
        assertTrue(refresh.isRefreshing());
        Host.elapse(1000);
        Host.run(500);
        assertFalse(refresh.isRefreshing());
        // Unchanged count: nothing was fetched while offline.
        assertEquals(facilityRequests, requests("data/facilities", token));

        Host.setOnline(true);
        Host.run(500);
        // The same dialog object must be dismissed, not replaced.
        assertFalse(noConnection.isShowing());
        assertEquals(View.GONE, alert.getVisibility());
    }

    /**
     * A stored account whose token the server no longer knows: the device's AccountManager hands
     * the stored token out as it is, the check at login/token refuses it and the start opens the
     * login page, without the expired-token notice.
     */
    @Test
    public void aStoredTokenTheServerRefusesOpensTheLoginPage() throws Exception {
        Account account = new Account("admin", TYPE);
        // Stores the account with the current access rights as its user data, as an earlier
        // sign-in would.
        accounts.addAccountExplicitly(account, null, AccessControl.toBundle());
        accounts.setAuthToken(account, TYPE, "unknown-token");

        Activity login = Host.start(null, null);

        assertTrue(login instanceof LoginActivity);
        // The default is true, so this passes only if the intent carries the extra and it is
        // false.
        assertFalse(login.getIntent().getBooleanExtra("TOKEN_EXPIRED", true));
        // No dialog at all, so no expired-token notice appears.
        assertNull(ShadowDialog.getLatestDialog());
        // The stored token is checked exactly once, and no data request is made with it.
        assertEquals(1, requests("login/token", "unknown-token"));
        assertEquals(0, requests("data/", "unknown-token"));
    }

    /** What the WebView reports when a resource of the sign-in page, or the page itself, fails to load. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest answers as for a plain GET with no
        // headers or redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** An image of the sign-in page that fails to load leaves the page in place; the page itself failing shows the error page. */
    @Test
    public void onlyTheSignInPageItselfFailingShowsTheErrorPage() throws Exception {
        Activity login = Host.start(null, null);
        WebView page = login.findViewById(R.id.login_web_view);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A connection error, passed to both calls so that only the main-frame flag differs.
        WebResourceError failed = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };

        // A failed image, not in the main frame: the page stays on /login and the refresh button
        // stays hidden.
        client.onReceivedError(page, request(server.url() + "/logo.png", false), failed);
        assertEquals(server.url() + "/login", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, login.findViewById(R.id.refresh_button).getVisibility());

        // The page itself failing loads another URL in the WebView and shows the refresh button.
        client.onReceivedError(page, request(server.url() + "/login", true), failed);
        assertFalse((server.url() + "/login").equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.refresh_button).getVisibility());
    }

    /**
     * Settings > Accounts > Add account: the system asks the app's authenticator service, starts
     * the login page it returns, and the sign-in there adds the account and answers the system.
     */
    @Test
    public void addingAnAccountFromTheSystemOpensTheLoginPage() throws Exception {
        // Grants ACCOUNT_MANAGER to the app before the authenticator is called through its binder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Binds the authenticator service with the system's authenticator intent and wraps its
        // binder, as the system does.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AccountAuthenticator.ExampleAuthenticationService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // Slot 0 receives the answer to addAccount, slot 1 the result after the sign-in.
        Bundle[] answers = new Bundle[2];
        IAccountAuthenticatorResponse system = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                // The first result goes into slot 0 and every later one into slot 1, so a third
                // would overwrite the second.
                answers[answers[0] == null ? 0 : 1] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Any error from the authenticator fails the test.
                throw new AssertionError(message);
            }
        };
        // TYPE is passed as both account type and token type, with no required features and empty
        // options.
        authenticator.addAccount(system, TYPE, TYPE, null, new Bundle());
        Intent intent = answers[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // addAccount only returns the login intent; no account exists until the sign-in.
        assertEquals(0, accounts.getAccounts().length);

        Host.setOnline(true);
        // Launches the intent the authenticator returned, so whatever it carries reaches the login
        // activity.
        LoginActivity login = Host.launch(LoginActivity.class, intent);
        Host.signIn(login.getWebView(), "dispatch", "dispatch123");
        Activity main = Host.next(10000);

        assertTrue(main instanceof DownloadingActivity);
        assertEquals(List.of(new Account("dispatch", TYPE)), List.of(accounts.getAccounts()));
        // The second answer to the system names the new account.
        assertEquals("dispatch", answers[1].getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
