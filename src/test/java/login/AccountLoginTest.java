package login;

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
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.brisazo.monarch.activities.LoginActivity;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.fleet.AppBroadcasts;
import app.fleet.ScreenType;
import app.network.ApiClient;
import retrofit2.Response;
import standin.host.Host;
import standin.server.FleetServer;

/**
 * Login with user and password through the account authenticator, the access rights it brings,
 * their round trip through the Android account, the screens they open, and the session rules of
 * the network client.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    private static final String TYPE = "com.brisazo.monarch.full";

    private FleetServer server;
    private Application app;
    private AccountManager accounts;

    @Before
    public void freshProcess() throws Exception {
        server = Host.server();
        Host.setOnline(true);
        app = RuntimeEnvironment.getApplication();
        accounts = AccountManager.get(app);
        Host.newProcess();
    }

    /**
     * The system's part of AccountManager.getAuthToken: binds the app's authenticator service and
     * asks it for a token on a binder thread.
     */
    private Bundle authenticate(Account account) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IBinder binder = Robolectric.buildService(AccountAuthenticator.ExampleAuthenticationService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result[0] = bundle;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                result[0] = new Bundle();
                result[0].putString(AccountManager.KEY_ERROR_MESSAGE, message);
            }
        };
        new Thread(() -> {
            try {
                IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(response, account, TYPE, new Bundle());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        assertTrue(Host.runUntil(() -> result[0] != null, 20000));
        return result[0];
    }

    @Test
    public void storedPasswordLogsInAgainWithTokenAndRights() {
        Account account = new Account("admin", TYPE);
        accounts.addAccountExplicitly(account, "admin123", null);
        accounts.setAuthToken(account, TYPE, "expired-token");

        Bundle result = authenticate(account);

        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals("admin", server.sessions().get(token));
        assertEquals(token, accounts.peekAuthToken(account, TYPE));
        assertEquals(token, LoginHelper.sessionToken);
        assertEquals(account, AccountAuthenticator.currentAccount);
        assertTrue(AccessControl.hasAccessControl(AccessControl.Drivers));
        assertTrue(AccessControl.hasAccessControl(AccessControl.Locations));
        assertTrue(AccessControl.hasAccessControl(AccessControl.Live_Stream));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsStored() {
        Account account = new Account("admin", TYPE);
        accounts.addAccountExplicitly(account, "admin124", null);
        int sessions = server.sessions().size();

        Bundle result = authenticate(account);

        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        Intent login = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(TextUtils.isEmpty(accounts.peekAuthToken(account, TYPE)));
        assertNull(accounts.getPassword(account));
        assertTrue(TextUtils.isEmpty(LoginHelper.sessionToken));
        assertNull(AccountAuthenticator.currentAccount);
        assertFalse(AccessControl.hasAccessControl(AccessControl.Vehicles));
        assertEquals(sessions, server.sessions().size());
    }

    /**
     * Rights stored with the account as the login screen stores them come back on the next start
     * in place of whatever was loaded before, and each screen the rights allow gets its own
     * toolbar position among the buttons shown (drivers and locations only with their rights).
     */
    @Test
    public void rightsComeBackFromTheAccountAndGateTheScreens() {
        String token = LoginHelper.login("dispatch", "dispatch123");
        Account account = new Account("dispatch", TYPE);
        accounts.addAccountExplicitly(account, "dispatch123", AccessControl.toBundle());
        accounts.setAuthToken(account, TYPE, token);

        LoginHelper.sessionToken = null;
        AccessControl.setAccessControls(new HashSet<>(Arrays.asList(AccessControl.Driver_Score_Card, AccessControl.Locations)));
        assertEquals(Arrays.asList(0, 1, 2, 3, 5), levels());
        AccessControl.setAccessControls(new HashSet<>(Arrays.asList(AccessControl.Driver_Score_Card)));
        assertEquals(Arrays.asList(0, 1, -1, 2, 4), levels());
        AccessControl.setAccessControls(new HashSet<>(Arrays.asList(AccessControl.Locations)));
        assertEquals(Arrays.asList(0, -1, 1, 2, 4), levels());

        assertEquals(token, LoginHelper.loadStoredToken(app));

        assertTrue(AccessControl.hasAccessControl(AccessControl.Vehicles));
        assertFalse(AccessControl.hasAccessControl(AccessControl.Driver_Score_Card));
        assertFalse(AccessControl.hasAccessControl(AccessControl.Locations));
        assertEquals(Arrays.asList(0, -1, -1, 1, 3), levels());
    }

    /** Toolbar positions of Vehicles, Drivers, Locations, Map and Settings (-1: not offered). */
    private static List<Integer> levels() {
        List<Integer> levels = new ArrayList<>();
        for (ScreenType screen : new ScreenType[]{ScreenType.VEHICLES, ScreenType.DRIVERS,
                ScreenType.LOCATIONS_GROUPS_LIST, ScreenType.MAP, ScreenType.SETTINGS}) {
            levels.add(screen.getAccessLevel());
        }
        return levels;
    }

    /**
     * An expired session (440) is broadcast as such and still handed to the caller; an unknown
     * token (401) is left to the caller.
     */
    @Test
    public void expiredSessionIsBroadcastUnknownTokenIsNot() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        AppBroadcasts.registerTokenExpiredReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });

        Response<?> unknown = ApiClient.getMonarchApi().getFacilities("no-such-token").execute();
        Host.run(200);
        assertEquals(401, unknown.code());
        assertTrue(broadcasts.isEmpty());

        String token = LoginHelper.login("admin", "admin123");
        server.expireSessions();
        Response<?> expired = ApiClient.getMonarchApi().getFacilities(token).execute();
        assertTrue(Host.runUntil(() -> !broadcasts.isEmpty(), 5000));
        assertEquals(440, expired.code());
        assertTrue(broadcasts.get(0).getBooleanExtra("SESSION_AZURE_EXPIRED", false));
    }
}
