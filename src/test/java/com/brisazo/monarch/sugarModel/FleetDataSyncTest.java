/*
 * Checks how vehicles, drivers, messages and location groups are written to the Sugar database and
 * kept in step with the server: rows are stored per owner, a new download replaces only that
 * owner's rows, opening a conversation reports its read messages, and paged loads shrink their
 * page size on SSL faults. Some tests go through the full start; others set
 * LoginHelper.sessionToken and AccountAuthenticator.currentAccount directly and call the model or
 * loader code. requests strips a path prefix so the remaining segments can be compared.
 */
package com.brisazo.monarch.sugarModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.adapters.MessageListAdapter;
import com.brisazo.monarch.conntections.NewMessageWorker;
import com.brisazo.monarch.loaders.CollectionLoader;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

import app.fleet.AppBroadcasts;
import app.fleet.ItemSelectionListener;
import app.network.ApiClient;
import login.LoginHelper;
import retrofit2.Call;
import standin.host.Host;
import standin.server.FleetServer;

/**
 * The fleet data the app keeps in its database: vehicles downloaded and merged per owner, stored
 * messages marked read on the server, and collections downloaded in pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FleetDataSyncTest {

    /** A new install: nobody signed in yet, no settings kept. */
    @Before
    public void freshProcess() {
        MonarchApplication.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Preferences are cleared first, then Host starts the new process.
        Host.newProcess();
    }

    /**
     * Returns the paths of all logged requests that start with the prefix, in order, with the
     * prefix cut off; callers take a size before an action to see only later requests.
     */
    private static List<String> requests(FleetServer server, String prefix) {
        List<String> paths = new ArrayList<>();
        for (FleetServer.Seen seen : server.requests()) {
            if (seen.path().startsWith(prefix)) {
                paths.add(seen.path().substring(prefix.length()));
            }
        }
        return paths;
    }

    /**
     * The group's vehicles come down in one request sized above the group's count and are stored
     * under the signed-in user; the next download (refresh timer, pull to refresh) replaces
     * changed rows, drops vehicles the server no longer has and leaves another user's rows alone.
     */
    @Test
    public void vehiclesAreStoredPerOwnerAndReplacedByTheNextDownload() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        FleetServer server = Host.server();
        // Waits until all ten vehicles of the group are stored.
        assertTrue(Host.runUntil(() -> Vehicle.getAll().size() == 10, 10000));
        Vehicle truck = Vehicle.getById(1);
        assertEquals("admin", truck.owner);
        assertEquals("Truck 101", truck.getVehicleName());
        assertEquals("North Depot", truck.getFacility());

        // Three local changes the next download must handle: an edited row, a vehicle the server
        // does not have, and another user's copy of vehicle 1.
        truck.setVehicleName("Renamed here");
        truck.save();
        Vehicle gone = new Vehicle();
        gone.setVehicleId(99);
        gone.owner = "admin";
        gone.save();
        Vehicle others = new Vehicle();
        others.setVehicleId(1);
        others.setVehicleName("Dispatch copy");
        others.owner = "dispatch";
        others.save();

        // Taken before the download; a later rise shows the download reached the icon step.
        int icons = requests(server, "/api/v1/data/icons").size();
        main.startDownload();
        // The wait holds until the rename is undone, vehicle 99 is gone and icons were requested
        // again.
        assertTrue(Host.runUntil(() -> Vehicle.getById(99) == null && Vehicle.getById(1) != null
                && "Truck 101".equals(Vehicle.getById(1).getVehicleName())
                && requests(server, "/api/v1/data/icons").size() > icons, 10000));
        assertEquals(10, Vehicle.getAll().size());
        // One admin row for vehicle 1, so the download replaced the row rather than adding
        // another.
        assertEquals(1, Vehicle.find(Vehicle.class, "vehicle_id = ? AND owner = ?", "1", "admin").size());
        // The dispatch copy keeps its local name, because only admin's rows are replaced.
        assertEquals("Dispatch copy", Vehicle.find(Vehicle.class, "vehicle_id = ? AND owner = ?", "1", "dispatch").get(0).getVehicleName());
        for (String page : requests(server, "/api/v1/data/vehicles/")) {
            String[] parts = page.split("/");
            // The first two segments must read 100/0 in every vehicle page request.
            assertEquals("100/0", parts[0] + "/" + parts[1]);
            // The third segment must be at least 10, the group's vehicle count, so one request
            // covers the group.
            assertTrue(Integer.parseInt(parts[2]) >= 10);
        }
    }

    /** Vehicles alike in facility, name and driver come in the order of their ids. */
    @Test
    public void alikeVehiclesSortByTheirIds() {
        // getAll is read with admin as the current account.
        AccountAuthenticator.currentAccount = new Account("admin", "com.brisazo.monarch.full");
        // Saved as 2 then 1, so insertion order alone cannot put 1 first.
        for (int id : new int[]{2, 1}) {
            Vehicle spare = new Vehicle();
            spare.setVehicleId(id);
            spare.setVehicleName("Spare");
            spare.owner = "admin";
            spare.save();
        }
        assertEquals(1, Vehicle.getAll().get(0).getVehicleId());
    }

    /** A driver stored on a full disk. */
    public static class FullDiskDriver extends DriverSugar {
        @Override
        public long save() {
            throw new SQLiteFullException("database or disk is full");
        }
    }

    /** A driver or message write that fails, here on a full disk, does not hold up the next one. */
    @Test
    public void aFailedWriteDoesNotBlockTheNext() throws Exception {
        AccountAuthenticator.currentAccount = new Account("admin", "com.brisazo.monarch.full");
        try {
            // The catch lets the test go on whether or not setToDB passes the exception on; only
            // the writes that follow matter.
            new FullDiskDriver().setToDB(false);
        } catch (SQLiteFullException expected) {
        }
        try {
            NewMessageWorker.saveMessage(new FullDiskMessage(), false);
        } catch (SQLiteFullException expected) {
        }
        // Runs the next driver and message writes on another thread, so a write left blocked by
        // the failed ones shows as a thread still alive.
        Thread next = new Thread(() -> {
            new DriverSugar().setToDB(false);
            NewMessageWorker.saveMessage(new Message(), false);
        });
        // A daemon thread, so a blocked write cannot keep the JVM running after the test.
        next.setDaemon(true);
        next.start();
        // Waits at most 5 seconds; isAlive then shows whether both writes returned.
        next.join(5000);
        assertFalse(next.isAlive());
    }

    /** A message stored on a full disk. */
    public static class FullDiskMessage extends Message {
        @Override
        public long save() {
            throw new SQLiteFullException("database or disk is full");
        }
    }

    /**
     * Opening a conversation marks its stored unread incoming messages read, here and on the
     * server, in one request; opening it again sends nothing.
     */
    @Test
    public void storedUnreadMessagesAreMarkedReadOnTheServer() throws Exception {
        Host.start("admin", "admin123");
        FleetServer server = Host.server();
        // Waits until both stored messages for vehicle 1 are in the database.
        assertTrue(Host.runUntil(() -> DAO.getMessagesByVehicleID(1).size() == 2, 20000));
        // Taken before the conversation opens, so only the requests it sends are compared.
        int marked = server.markedRead().size();

        // Only creating the adapter, with no view, is enough to send the read request.
        new MessageListAdapter(DAO.getMessagesByVehicleID(1));
        assertTrue(Host.runUntil(() -> server.markedRead().size() > marked, 10000));
        // Messages 2 and 3, in that order, are reported.
        assertEquals(Arrays.asList("2", "3"), server.markedRead().subList(marked, server.markedRead().size()));
        for (Message message : DAO.getMessagesByVehicleID(1)) {
            assertTrue(message.viewed);
        }

        new MessageListAdapter(DAO.getMessagesByVehicleID(1));
        // Gives a second request time to arrive before the count is checked.
        Host.run(1500);
        // Still two more than before: the already-read messages are not reported again.
        assertEquals(marked + 2, server.markedRead().size());
    }

    private void signIn() throws Exception {
        Host.server();
        Host.setOnline(true);
        // Signs in through LoginHelper directly, without the login page or an activity.
        LoginHelper.sessionToken = LoginHelper.login("admin", "admin123");
        AccountAuthenticator.currentAccount = new Account("admin", "com.brisazo.monarch.full");
    }

    /**
     * With a small stored page size (as left by earlier halvings) the location groups come in
     * pages; each group is stored once under the user and a group the server no longer has goes.
     */
    @Test
    public void groupsComeInPagesAndAreStoredOnce() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        FleetServer server = Host.server();
        // A stored page size of 1 under the per-kind key, so every group comes in its own request.
        MonarchApplication.getPreferences(app).edit().putInt("DATA_PORTION_FOR" + ItemSelectionListener.ItemKind.LOCATION_GROUP_CONTENER.name(), 1).apply();
        // A group kept locally under admin that the server does not have, so the load must remove
        // it.
        GroupLocation old = new GroupLocation();
        old.setName("Closed Depot");
        old.owner = "admin";
        old.save();
        int before = requests(server, "/api/v1/data/groups/").size();

        CollectionLoader loader = GroupLocationContener.getLoader(app);
        loader.startLoading();
        assertTrue(Host.runUntil(() -> GroupLocation.find(GroupLocation.class, "name = ?", "Closed Depot").isEmpty()
                && GroupLocation.find(GroupLocation.class, "name = ? AND owner = ?", "Fuel Stations", "admin").size() == 1, 10000));
        Host.run(500);
        // Stops the loader after the wait and the extra run, so no load is left running.
        loader.reset();

        List<String> pages = requests(server, "/api/v1/data/groups/");
        pages = pages.subList(before, pages.size());
        // Pages run as skip/take: 0/1 then 1/1.
        assertTrue(pages.contains("0/1") && pages.contains("1/1"));
        for (String page : pages) {
            // Every page used the stored size of 1.
            assertTrue(page.endsWith("/1"));
        }
        // getAll returns the groups in name order.
        assertEquals("Customers", GroupLocation.getAll().get(0).getName());
        assertEquals("Fuel Stations", GroupLocation.getAll().get(1).getName());
        // Two rows in all: the old group is gone and no page stored a group twice.
        assertEquals(2, SugarRecord.count(GroupLocation.class));
    }

    /**
     * An SSL protocol error halves the page size, remembered per data type, until a page goes
     * through; when even a page of one fails the size goes back to the default and the failure
     * is broadcast.
     */
    @Test
    public void sslErrorsHalveThePageSizeOrGiveUp() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        String key = "DATA_PORTION_FOR" + ItemSelectionListener.ItemKind.LOCATION_GROUP_CONTENER.name();
        List<Integer> tried = new ArrayList<>();
        // An array so the loader below can read the limit and the test can change it later.
        int[] largestThatWorks = {3};
        List<Intent> failures = new ArrayList<>();
        AppBroadcasts.registerDownloadFailureReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent);
            }
        });
        // Each call records its page size; sizes up to the limit get the real call, larger ones a
        // call that fails with an SSL protocol fault.
        CollectionLoader<GroupLocationContener> loader = new CollectionLoader<GroupLocationContener>(app, ItemSelectionListener.ItemKind.LOCATION_GROUP_CONTENER) {
            @Override
            public Call<GroupLocationContener> getCall(int skip, int take) {
                tried.add(take);
                Call<GroupLocationContener> call = ApiClient.getMonarchApi().getGroups(skip, take, MonarchApplication.getAccessToken());
                return take <= largestThatWorks[0] ? call : failing(call);
            }
        };

        // Runs the load on the test thread, so all attempts are made when it returns.
        loader.loadInBackground();
        // With no stored size the first try is 10024, halved with integer division: 1253/2 gives
        // 626 and 9/2 gives 4; 2 is the first size at or under the limit of 3.
        assertEquals(Arrays.asList(10024, 5012, 2506, 1253, 626, 313, 156, 78, 39, 19, 9, 4, 2), tried);
        // The size that worked is remembered for the next load.
        assertEquals(2, MonarchApplication.getPreferences(app).getInt(key, 0));
        assertEquals(2, GroupLocation.getAll().size());

        // From now on every page size fails.
        largestThatWorks[0] = 0;
        tried.clear();
        loader.loadInBackground();
        // The next load starts at the stored 2, halves to 1, and stops when even 1 fails.
        assertEquals(Arrays.asList(2, 1), tried);
        // After giving up, the stored size goes back to 10024.
        assertEquals(10024, MonarchApplication.getPreferences(app).getInt(key, 0));
        assertTrue(Host.runUntil(() -> failures.size() == 1, 5000));
        // The failure broadcast names the data kind that failed.
        assertEquals(ItemSelectionListener.ItemKind.LOCATION_GROUP_CONTENER, failures.get(0).getSerializableExtra("DATA_TYPE"));
    }

    /** The call as a connection with an SSL protocol fault answers it. */
    @SuppressWarnings("unchecked")
    private static <T> Call<T> failing(Call<T> call) {
        // Only execute throws; every other method goes to the real call, so the loader sees the
        // fault only when it runs the request.
        return (Call<T>) Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[]{Call.class}, (proxy, method, args) -> {
            if (method.getName().equals("execute")) {
                throw new SSLProtocolException("bad record");
            }
            return method.invoke(call, args);
        });
    }
}
