/*
 * Runs the message poll, the resend of unsent messages, the boot start and the connection service
 * under Robolectric, with Host providing the server and the network state. freshProcess stops
 * ConnectionHelper and clears the preferences and the worker's downloadInProgress flag before
 * Host.newProcess, so no scheduled poll or flag from an earlier test carries over. The tests read
 * WorkManager's state for the unique poll work, the server's request log and the Sugar database to
 * see what the worker did.
 */
package com.brisazo.monarch.conntections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.sugarModel.Message;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.bottomsheet.CounterBadge;
import app.fleet.AppBroadcasts;
import app.network.ConnectionHelper;
import login.LoginHelper;
import standin.host.Host;
import standin.server.FleetServer;
import startup.StartupHelper;

/**
 * Background messaging (J12): the poll worker that WorkManager runs for ConnectionHelper fetches
 * new messages into the DB and the toolbar badge, resends the unsent queue, starts at boot, and
 * stops polling when the server rejects the token; the connection service and receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMessagingTest {

    /**
     * The unique work name the poll is looked up under.
     */
    private static final String POLL = "NEW_MESSAGE_WORKER_JOB_ID";

    private FleetServer server;
    private Application app;

    /** A new process: nothing scheduled, no stored preferences, no session. */
    @Before
    public void freshProcess() throws Exception {
        server = Host.server();
        Host.setOnline(true);
        Host.defaultProcess();
        app = RuntimeEnvironment.getApplication();
        // Stops any poll an earlier test left scheduled before the new process begins.
        ConnectionHelper.stop();
        MonarchApplication.getPreferences(app).edit().clear().commit();
        // Static flag; a run interrupted in an earlier test could leave it set.
        NewMessageWorker.downloadInProgress = false;
        Host.newProcess();
    }

    /**
     * Returns the text of the first visible CounterBadge among the icon's children, or an empty
     * string when no badge shows.
     */
    private static String badge(View icon) {
        for (int i = 0; i < ((ViewGroup) icon).getChildCount(); i++) {
            View child = ((ViewGroup) icon).getChildAt(i);
            if (child instanceof CounterBadge && child.getVisibility() == View.VISIBLE) {
                return ((CounterBadge) child).getText().toString();
            }
        }
        return "";
    }

    private WorkInfo poll() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(POLL).get();
        // The last entry for the unique name is taken as the current work; null when the poll was
        // never enqueued.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    private boolean seen(String path, String token) {
        // True if any logged request's path starts with the given full path and carries the token.
        return server.requests().stream().anyMatch(r -> r.path().startsWith(path) && token.equals(r.query().get("token")));
    }

    @Test
    public void messagesTheServerHoldsArriveThroughTheWorkerAndRaiseTheBadge() throws Exception {
        // With credentials the start signs in directly and opens the main activity.
        NavigationActivity main = (NavigationActivity) Host.start("admin", "admin123");

        // Waits until the toolbar badge counts the four messages the worker fetched.
        assertTrue(Host.runUntil(() -> badge(main.findViewById(R.id.toolbar_messages)).equals("4"), 10000));
        assertTrue(seen("/api/v1/communication/get-new/172800/0/0", LoginHelper.sessionToken));
        List<Message> stored = SugarRecord.find(Message.class, "message = ?", "Flat tire on route 9");
        assertEquals(1, stored.size());
        // Stored under the signed-in user and not yet viewed.
        assertEquals("admin", stored.get(0).owner);
        assertFalse(stored.get(0).viewed);
    }

    @Test
    public void aMessageLeftUnsentIsResentWhenTheWorkerRuns() throws Exception {
        // A message saved before the app starts and never sent to the server.
        Message queued = new Message();
        queued.vehicleId = 1;
        queued.vehicleName = "Truck 101";
        queued.userName = "admin";
        queued.owner = "admin";
        queued.message = "Running late";
        queued.messageId = -2;
        queued.messageType = "Dispatch";
        queued.setCurrentDate();
        queued.save();

        Host.start("admin", "admin123");

        // The server must receive the queued text for vehicle 1.
        assertTrue(Host.runUntil(() -> server.sentMessages().stream()
                .anyMatch(m -> m.get("message").getAsString().equals("Running late") && m.get("vehicleId").getAsInt() == 1), 10000));
        // The stored row is then marked sent.
        assertTrue(Host.runUntil(() -> SugarRecord.find(Message.class, "message = ? AND sent = ?", "Running late", "1").size() == 1, 5000));
        // Still one row with that text, so the resend updated it rather than storing a copy.
        assertEquals(1, SugarRecord.find(Message.class, "message = ?", "Running late").size());
    }

    /** The device keeps the account an earlier sign-in stored (its token and rights) across a reboot. */
    @Test
    public void bootStartsPollingAndTheFirstRunRestoresTheStoredSession() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("admin", app.getString(R.string.auth_token_type_full));
        AccessControl.setAccessControls(null);
        // Stores the account with its password, its token below, and access rights as user data,
        // as an earlier sign-in would.
        accounts.addAccountExplicitly(account, "admin123", AccessControl.toBundle());
        // A token the server accepts, so the restored session passes the token check.
        String token = server.newSession("admin");
        accounts.setAuthToken(account, account.type, token);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the boot receiver handles the broadcast before the wait.
        shadowOf(Looper.getMainLooper()).idle();

        // The first run takes the session token from the stored account.
        assertTrue(Host.runUntil(() -> token.equals(LoginHelper.sessionToken), 10000));
        assertTrue(seen("/api/v1/login/token", token));
        // After the restore, the poll is still scheduled for its next run.
        assertEquals(WorkInfo.State.ENQUEUED, poll().getState());
    }

    @Test
    public void restartKeepsThePollAndARejectedTokenStopsIt() throws Exception {
        // A token the server has no session for, so the poll's request is refused.
        LoginHelper.sessionToken = "revoked";

        ConnectionHelper.start();
        WorkInfo first = poll();
        ConnectionHelper.start();
        // A second start keeps the existing unique work rather than replacing it.
        assertEquals(first.getId(), poll().getId());
        assertEquals(WorkInfo.State.ENQUEUED, first.getState());

        // The condition cannot throw the checked exceptions of the WorkManager future, so they are
        // rethrown unchecked.
        assertTrue(Host.runUntil(() -> {
            try {
                return poll().getState() == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
        // The poll did send the refused token before it was cancelled.
        assertTrue(seen("/api/v1/communication/get-new/", "revoked"));
        assertFalse(NewMessageWorker.downloadInProgress);
        // Nothing was stored from the refused request.
        assertEquals(0, SugarRecord.count(Message.class));
    }

    @Test
    public void theConnectionServiceWatchesTheNetworkUntilTheTokenExpires() throws Exception {
        StartupHelper.init(app);
        // Initialisation must start the connection status service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionChangeReceiver.ConnectionStatusService.class.getName(), started.getComponent().getClassName());
        // Built with the intent that was started and given one start command, as the system would.
        ConnectionChangeReceiver.ConnectionStatusService service = Robolectric
                .buildService(ConnectionChangeReceiver.ConnectionStatusService.class, started).create().startCommand(0, 1).get();
        Notification running = shadowOf(service).getLastForegroundNotification();
        // Running as a foreground service with the running notice.
        assertEquals(app.getString(R.string.connection_service_running), shadowOf(running).getContentText());

        Host.setOnline(false);
        assertFalse(ConnectionChangeReceiver.isConnected(app));
        Host.setOnline(true);
        // isConnected follows the network state Host sets.
        assertTrue(ConnectionChangeReceiver.isConnected(app));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        // After the no-connectivity broadcast isConnected reports false, although Host last set
        // the network online.
        assertFalse(ConnectionChangeReceiver.isConnected(app));

        // A token-expired broadcast must stop the connection service.
        AppBroadcasts.sendTokenExpired(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionChangeReceiver.ConnectionStatusService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
