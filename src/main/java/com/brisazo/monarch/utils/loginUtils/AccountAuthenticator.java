/*
 * Android account authenticator that answers AccountManager requests with either an auth token or
 * an intent that opens the login activity, whose class is read from manifest meta-data. The nested
 * service hands a fresh authenticator's binder to the system. getAuthToken reuses a cached token
 * while LoginHelper says it is valid, otherwise logs in again with the stored password. On success
 * it caches the token and records the account in the static currentAccount. On failure it wipes
 * the token, password, cookies and session and returns the login intent. fullAccessTokenType is
 * static and is filled in by the constructor.
 */
package com.brisazo.monarch.utils.loginUtils;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;

import app.fleet.MapUtils;

import login.LoginActivityBase;
import login.LoginHelper;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = AccountAuthenticator.class.getName();

    private Context context;

    /**
     * Set only after getAuthToken succeeds. Until then getCurrentUserName returns "unknown".
     */
    public static Account currentAccount;
    /**
     * Static, so every instance shares it. Each constructor reloads it from the
     * auth_token_type_full resource.
     */
    private static String fullAccessTokenType;

    public static String getCurrentUserName() {
        return currentAccount != null ? currentAccount.name : "unknown";
    }

    /**
     * Bound by the system for authenticator requests. Each bind builds a new authenticator, which
     * also refreshes fullAccessTokenType.
     */
    public static class ExampleAuthenticationService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            AccountAuthenticator authenticator = new AccountAuthenticator(this);
            return authenticator.getIBinder();
        }
    }

    /**
     * Reads the class name stored in the app's meta-data under the key named by
     * login_activity_tag. If the package or the class cannot be found, it logs the error and falls
     * back to LoginActivityBase.
     */
    public static Class getLoginActivityClass(Context context) {
        try {
            return Class.forName((String) context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get(context.getString(R.string.login_activity_tag)));
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return LoginActivityBase.class;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String tokenType, String[] requiredFeatures, Bundle options) {
        // The account is not created here. The returned KEY_INTENT lets AccountManager start the
        // login activity, and the response lets that activity report back.
        final Intent intent = new Intent(context, getLoginActivityClass(context));
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra("authenticator_types", tokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // Set only here and not in the re-prompt intent built by getAuthToken. This lets the login
        // activity tell a new account from a re-login.
        intent.putExtra("IS_ADDING_ACCOUNT", true);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if (fullAccessTokenType.equals(authTokenType))
            return "Full Access";
        else
            return authTokenType + " (Label)";
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // If the caller requested an authToken type we don't support, then
        // return an error
        if (!authTokenType.equals(fullAccessTokenType)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // Extract the username and password from the Account Manager, and ask
        // the server for an appropriate AuthToken.
        final AccountManager am = AccountManager.get(context);

        // Reads the cached token without contacting the server. It may be null or empty.
        String authToken = am.peekAuthToken(account, authTokenType);

        // An expired cached token is blanked in AccountManager and locally, so the next step falls
        // through to a fresh login.
        if (!TextUtils.isEmpty(authToken) && !LoginHelper.isTokenValid(authToken)) {
            am.setAuthToken(account, authTokenType, "");
            authToken = "";
        }

        // Lets give another try to authenticate the user
        if (TextUtils.isEmpty(authToken)) {
            String password = am.getPassword(account);
            if (password != null) {
                // A failed login yields null or empty. TextUtils.isEmpty below treats both the
                // same way.
                authToken = LoginHelper.login(account.name, password);
            }
        }

        // If we get an authToken - we return it
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            // Caching the token lets the next peekAuthToken return it without a login.
            am.setAuthToken(account, authTokenType, authToken);
            currentAccount = account;
            MonarchApplication.setUsername(account.name);
            return result;
        }

        // Only the full-access type gets this far, so this clears the same token type that was
        // requested. Clearing the password means the next request cannot retry a silent login and
        // goes straight to the login screen.
        am.setAuthToken(account, context.getString(R.string.auth_token_type_full), "");
        am.clearPassword(account);

        MapUtils.clearCookies(context);
        MapUtils.clearSession(context);

        //If we get here, then we couldn't access the user's password - so we
        //need to re-prompt them for their credentials. We do that by creating
        //an intent to display our login activity.
        final Intent intent = new Intent(context, getLoginActivityClass(context));
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        intent.putExtra("authenticator_types", authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    /**
     * Private, so instances come only from the nested service.
     */
    private AccountAuthenticator(Context context) {
        super(context);

        this.context = context;
        fullAccessTokenType = context.getString(R.string.auth_token_type_full);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
