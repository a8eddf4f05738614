/*
 * Static helpers behind login: login hashes the password and calls the login API, loadStoredToken
 * searches device accounts for a token the server still accepts, and tryAutomaticLogin and
 * TokenRefreshTask run that search off the main thread. They share the public static sessionToken
 * as an in-memory cache: a non-empty value short-circuits loadStoredToken and TokenRefreshTask,
 * and LoginActivityBase sets it back to empty on logout. The Retrofit calls use blocking execute
 * and the account lookup blocks on getResult, so none of these may run on the main thread.
 */
package login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.model.SimpleMessage;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;

import app.network.ApiClient;
import app.network.SessionResponse;
import app.network.TokenResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.fleet.AppBroadcasts;
import app.fleet.MapUtils;

import retrofit2.Call;
import retrofit2.Response;

public abstract class LoginHelper {

    public static String sessionToken;
    private static final String TAG = LoginHelper.class.getName();

    /**
     * Returns the lowercase hex digest of the text's UTF-8 bytes under the named algorithm, or an
     * empty string when the algorithm is unknown.
     */
    private static synchronized String digest(String text, String hash) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(hash);
            digest.update(text.getBytes("UTF-8"));
            byte[] hashedByte = digest.digest();
            return toHex(hashedByte);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        // Signum 1 makes the bytes an unsigned magnitude, and the width of two digits per byte
        // keeps leading zeros: a 16-byte MD5 uses %032x, so a digest starting with byte 0 still
        // begins with 00.
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    public static class TokenRefreshTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            // A token already in memory means there is nothing to refresh.
            if (!MapUtils.isBlank(sessionToken)) {
                return null;
            }

            sessionToken = loadStoredToken(params[0]);

            if(MapUtils.isBlank(sessionToken)) {
                // An empty result sends the token-expired broadcast with its flag false.
                AppBroadcasts.sendTokenExpired(params[0], false);
            } else {
                Log.i(TAG, "token refreshed!");
            }

            return null;
        }
    }

    /**
     * Scans every account of the auth_token_type_full type, blocking on each getAuthToken future;
     * the first non-empty token that isTokenValid accepts becomes current, sets the username,
     * loads access controls from the account and is returned. A failure on one account is printed
     * and the scan moves on; with no match the result is empty.
     */
    public static String loadStoredToken(Context context) {
        if (sessionToken != null && !sessionToken.isEmpty()) {
            return sessionToken;
        }
        String sessionId = "";
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccounts()) {
            try {
                if (account.type.equals(context.getString(R.string.auth_token_type_full))) {
                    AccountManagerFuture<Bundle> future;

                    // An Activity lets the account manager show its own prompt over that activity;
                    // other contexts use the notifyAuthFailure form with true.
                    if (context instanceof Activity) {
                        future = accountManager.getAuthToken(account, context.getString(R.string.auth_token_type_full), null, (Activity) context, null, null);
                    } else {
                        future = accountManager.getAuthToken(account, context.getString(R.string.auth_token_type_full), null, true, null, null);
                    }
                    Bundle result = future.getResult();
                    sessionId = result.getString(AccountManager.KEY_AUTHTOKEN);

                    if (!TextUtils.isEmpty(sessionId) && isTokenValid(sessionId)) {
                        AccountAuthenticator.currentAccount = account;
                        MonarchApplication.setUsername(account.name);
                        AccessControl.load(account, AccountManager.get(context));
                        return sessionId;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Updates access controls only on a successful response with a body; HTTP failures and
     * IOException leave the current ones unchanged.
     */
    public static void applyAccessControl(String sessionId) {
        final Call<TokenResponse> apiCall = ApiClient.getMonarchApi().getProfile(sessionId);
        try {
            Response<TokenResponse> result = apiCall.execute();

            if (result.isSuccessful() && result.body() != null) {
                AccessControl.setAccessControls(result.body().getAccessControls());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public interface LoginCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Runs the stored-token lookup on a new thread and reports on the UI thread: an empty
     * sessionToken calls onFailure, anything else onSuccess, and a null callback is skipped.
     */
    public static void tryAutomaticLogin(final Activity activity, final LoginCallback callback) {

        Log.i(TAG, "tryAutomaticLogin");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sessionToken = loadStoredToken(activity);
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (TextUtils.isEmpty(sessionToken)) {
                                        Log.i(TAG, "tryAutomaticLogin failed");
                                        if (callback != null) callback.onFailure();
                                    } else {
                                        Log.i(TAG, "tryAutomaticLogin ok");
                                        if (callback != null) callback.onSuccess();
                                    }
                                }
                            }
                    );
                } catch (Exception ex) {
                    Log.i(TAG, "tryAutomaticLogin error");
                    tryAutomaticLogin(activity, callback);
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the uppercased username with the password's lowercase MD5 hex digest. On a successful
     * response with a body the token becomes sessionToken, access controls are replaced and the
     * token is returned; an IOException gives an empty string.
     */
    public static String login(String username, String password) {
        password = digest(password, "MD5");
        final Call<SessionResponse> apiCall = ApiClient.getMonarchApi().login(username.toUpperCase(), password);
        try {
            Response<SessionResponse> sesionResult = apiCall.execute();

            if (sesionResult.isSuccessful() && sesionResult.body() != null) {
                // The username field is set only for a non-empty token, while setUsername below
                // runs for any successful response.
                if (!sesionResult.body().getToken().isEmpty()) {
                    MonarchApplication.username = username;    // Save the username for the session
                }
                MonarchApplication.setUsername(username);

                sessionToken = sesionResult.body().getToken();

                AccessControl.setAccessControls(sesionResult.body().getAccessControls());

                return sesionResult.body().getToken();
            }
            // A refused login or a server error gives no token, so nothing is stored as one.
            return "";

        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Any successful HTTP status counts as valid and an unsuccessful one as invalid.
     */
    public static boolean isTokenValid(String sessionToken) {
        final Call<SimpleMessage> apiCall = ApiClient.getMonarchApi().getLoginToken(sessionToken);
        try {
            final Response<SimpleMessage> testResult = apiCall.execute();
            return testResult.isSuccessful();
        } catch (IOException e) {
            // Network errors are treated as a valid token
            e.printStackTrace();
        }
        return true;
    }


}
