/*
 * Base for account-authenticator login screens: subclasses supply the WebView, username field and
 * back navigation, and onCreate prepares the account manager, wait dialog and prefilled name.
 * startDownloading, for subclasses, saves the session id and hands an intent aimed at
 * DownloadingActivity to finishLogin, which adds or updates the Android account, sets the
 * authenticator result and opens that activity. Static helpers log out and relaunch the login
 * screen, clearing the sessionToken, current account and cached groups that LoginHelper and
 * AccountAuthenticator also use.
 */
package login;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Objects;

import app.fleet.MapUtils;
import app.fleet.GroupCache;
import app.fleet.AssetGroupStore;
import app.network.ApiClient;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

public abstract class LoginActivityBase extends AccountAuthenticatorActivity {

    /**
     * Built from the runtime class, so logs show the concrete subclass name.
     */
    private final String tag = getClass().getSimpleName();

    private AccountManager accountManager;
    private MaterialDialog progressDialog;
    private View parentLayout;
    /**
     * Taken from the launching intent's KEY_AUTHENTICATOR_TYPES, else auth_token_type_full; used
     * both as the new account's type and as the token type in finishLogin.
     */
    private String accountType;
    private String errorCode = "409";

    protected abstract WebView getWebView();

    protected abstract EditText getUsernameField();

    protected abstract void navigateBack();

    static protected void resetSession() {
        MapUtils.clearCookies(MonarchApplication.getAppContext());
        MapUtils.clearSession(MonarchApplication.getAppContext());
    }

    /**
     * Expects the extras set by startDownloading or by a result intent. With IS_ADDING_ACCOUNT the
     * account is created with the AccessControl bundle and its token stored under
     * this.accountType; otherwise only the password is updated. The same intent then becomes the
     * navigation intent, and this activity finishes with a fade.
     */
    @SuppressLint("PrivateResource")
    private void finishLogin(Intent intent) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountPassword = intent.getStringExtra(AccountManager.KEY_PASSWORD);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        String accountToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

        final Account account = new Account(accountName, accountType);

        if (intent.getBooleanExtra("IS_ADDING_ACCOUNT", false)) {
            Log.d(tag, "finishLogin > addAccountExplicitly");
            // From startDownloading no password extra is set, so the account is added with a null
            // password.
            accountManager.addAccountExplicitly(account, accountPassword, AccessControl.toBundle());
            accountManager.setAuthToken(account, this.accountType, accountToken);
        } else {
            Log.d(tag, "finishLogin > setPassword");
            accountManager.setPassword(account, accountPassword);
        }

        // Runs the subclass hook while this activity is still current, before the result is set
        // and it finishes.
        onLoginComplete();
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

    }

    /**
     * Clears the stored token and password and removes the account only when AccountAuthenticator
     * has a current one; clearing the shared token and group caches and relaunching the login
     * screen happen in every case, and launchAuthenticator resets the session again and finishes
     * the calling activity.
     */
    static private void performLogout(Activity startActivity, MaterialDialog dialog, DialogAction which) {

        AccountManager accountManager = AccountManager.get(startActivity);

        if (AccountAuthenticator.currentAccount != null) {
            final String tokenType = startActivity.getString(R.string.auth_token_type_full);
            accountManager.setAuthToken(AccountAuthenticator.currentAccount, tokenType, "");
            accountManager.clearPassword(AccountAuthenticator.currentAccount);

            // With no callback this returns at once, so the steps below do not wait for the
            // removal to finish.
            accountManager.removeAccount(AccountAuthenticator.currentAccount, startActivity, null, null);

            resetSession();
        }

        LoginHelper.sessionToken = "";
        GroupCache.cachedGroups = null;
        AssetGroupStore.clear();
        launchAuthenticator(startActivity, false, false);
    }

   /**
    * Stored under jsessionid in the application preferences; apply writes asynchronously.
    */
   private void saveSessionId(String jsessionId) {
        SharedPreferences preferences = MonarchApplication.getPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("jsessionid", jsessionId);
        editor.apply();
    }

    /**
     * Clears the shared token and current account before opening the login activity class chosen
     * by AccountAuthenticator; the two flags travel as TOKEN_EXPIRED and SESSION_AZURE_EXPIRED
     * extras, and the caller is finished so the login screen replaces it.
     */
    public static void launchAuthenticator(Activity currentActivity, boolean isTokenExpired, boolean isSessionAzureExpired) {
        LoginHelper.sessionToken = "";

        AccountAuthenticator.currentAccount = null;
        resetSession();
        Intent intent = new Intent(currentActivity, AccountAuthenticator.getLoginActivityClass(currentActivity));
        intent.putExtra("TOKEN_EXPIRED", isTokenExpired);
        intent.putExtra("SESSION_AZURE_EXPIRED", isSessionAzureExpired);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(intent);
        currentActivity.finish();
        currentActivity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Yes runs performLogout on the given activity, while no only dismisses the dialog.
     */
    public static void showLogoutDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.logout)
                .content(R.string.logout_message)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog, which) -> performLogout(activity, dialog, which))
                .onNegative((dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    private static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    /**
     * Asks Play Services to update the security provider; a repairable failure requests an error
     * dialog for its status code, missing Play Services only logs, and onCreate continues either
     * way.
     */
    private void checkPlayServices() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            SentryLogcatAdapter.d("SecurityException", "Google Play Services not available.");
        }
    }

    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Saves the session id and sets currentAccount from the name and this.accountType, then passes
     * extras with IS_ADDING_ACCOUNT true so finishLogin creates the account rather than only
     * updating a password.
     */
    protected void startDownloading(String accountToken, String accountName, String jsessionId) {
        saveSessionId(jsessionId);
        Intent intent = new Intent(this, DownloadingActivity.class);
        AccountAuthenticator.currentAccount = new Account(accountName, accountType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, accountToken);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        setAccountAuthenticatorResult(intent.getExtras());
        finishLogin(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result is treated as a finished login, so its data intent must carry the account
        // extras finishLogin reads.
        if (resultCode == RESULT_OK) {
            finishLogin(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back in web history unless the previous page is the server's error URL; otherwise,
        // if the WebView can still go back, navigateBack decides, and failing both the screen is
        // cancelled. With history login, error, form at index 2, back calls navigateBack instead
        // of returning to the error page.
        WebBackForwardList history = getWebView().copyBackForwardList();
        if (history.getCurrentIndex() > 0 &&
                getWebView().canGoBack() &&
                !Objects.equals(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl(),
                        ApiClient.serverUrl(getString(R.string.okta_error_url)))
        ) {
            getWebView().goBack();
        } else if (getWebView().canGoBack()) {
            navigateBack();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = MapUtils.buildWaitDialog(this, R.string.authentication);
        accountManager = AccountManager.get(this);
        parentLayout = findViewById(R.id.parent_layout);

        // Shows the wait dialog again when onSaveInstanceState recorded that it was open.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("progressDialogIsShowing", false)) {
                progressDialog.show();
            }
        }

        checkPlayServices();

        accountType = getIntent().getStringExtra(AccountManager.KEY_AUTHENTICATOR_TYPES);
        if (accountType == null) {
            accountType = getString(R.string.auth_token_type_full);
        }

        String accountName = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

        // The username field is filled only when the intent carries a non-blank account name.
        if (MapUtils.isNotBlank(accountName)) {
            getUsernameField().setText(accountName);
        }

    }

    protected void onLoginComplete() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dismiss the progress dialog and remember that it was showing
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            outState.putBoolean("progressDialogIsShowing", true);
        }
    }
}
