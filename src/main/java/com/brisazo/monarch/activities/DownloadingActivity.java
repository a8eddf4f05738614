/*
 * Keeps the locally stored fleet data in step with the server while this screen is shown, and
 * reflects connectivity in the side menu. After automatic login succeeds, a background thread
 * fetches the preferred asset group, which may clear cached vehicles and drivers, requests
 * vehicles for it and caches the nested group list; views are then built on the UI thread. From
 * onResume a timer repeatedly calls startDownload, which fetches facilities and then vehicles. A
 * non-empty vehicle list is saved to the database, custom icons are refreshed, and the current
 * fragment is told that vehicles changed. onPause stops the timer and unregisters the receivers
 * that onResume registers.
 */
package com.brisazo.monarch.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.model.VehicleGroup;
import com.brisazo.monarch.sugarModel.Breadcrumb;
import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.DriverSugar;
import com.brisazo.monarch.sugarModel.Facility;
import com.brisazo.monarch.sugarModel.SugarRecordComparable;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.orm.SugarRecord;

import app.fragments.MessageGroupFragment;
import app.fragments.VehicleListFragment;
import app.fragments.VehicleMessagesFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import icons.CustomIconStore;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import login.LoginActivityBase;
import login.LoginHelper;

import com.google.android.gms.maps.MapsInitializer;

import app.network.ApiClient;
import app.network.MonarchApi;
import app.network.NetworkUtils;

import app.fleet.AppBroadcasts;
import app.fleet.AssetGroupStore;
import app.fleet.GroupCache;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;

public class DownloadingActivity extends LocationActivity implements Serializable {

    private static final String TAG = DownloadingActivity.class.getName();

    /**
     * Static, so it outlives this instance; showProgress sets it, hideProgress clears it, and the
     * login callback in onCreate reads it to restore the progress bar.
     */
    static boolean isDownloading = false;
    static boolean isResumed2 = false;
    /**
     * Last result of updateOnlineState, shared by all instances and written to the saved state in
     * onSaveInstanceState.
     */
    private static boolean isOnline = true;
    /**
     * Multiplier on the UPDATE_TIME preference in startUpdateTimer; at 1 the preference counts as
     * minutes.
     */
    private final float scale = 1;
    /**
     * Bound to the constructing thread's looper, the main thread for an activity; timer tasks post
     * through it so startDownload runs there and not on the Timer thread.
     */
    private final transient Handler handler = new Handler();
    public ArrayList<Breadcrumb> breadcrumbs = new ArrayList<>();
    private transient Timer updateTimer;
    private transient TimerTask updateTimerTask;
    /**
     * Guards against overlapping passes: startDownload only starts one while this is false, and
     * the facility failure path and both vehicle callbacks set it back.
     */
    private boolean downloadInProgress;
    private int vehiclesPortion = 10024;
    /**
     * Re-checks connectivity on each internet-status broadcast; while offline this hides progress
     * and shows the no-connection message.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateOnlineState(DownloadingActivity.this);
        }
    };

    private final BroadcastReceiver unreadMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The unread total is not refreshed while a message group or vehicle message fragment
            // is current.
            if (!(currentFragment instanceof MessageGroupFragment) && !(currentFragment instanceof VehicleMessagesFragment)) {
                if (sideMenu != null) {
                    sideMenu.setMessageCount(DAO.getAllUnreadMessagesCount());
                }
            }
        }
    };

    /**
     * One download pass: facilities first, then vehicles for the effective asset group;
     * startDownload creates a new instance for each pass.
     */
    private class VehicleDownloader {
        ArrayList<Vehicle> vehicles = new ArrayList<>();
        int facilityCount = 0;

        void start() {
            // When offline, updateOnlineState has already hidden progress and shown the
            // no-connection message.
            if (!updateOnlineState(DownloadingActivity.this)) {
                return;
            }
            Log.d(TAG, "downloading -> vehicles -> start");
            ApiClient.getMonarchApi()
                    .getFacilities(MonarchApplication.getToken().getValue())
                    .enqueue(facilityCallback(VehicleDownloader.this));
        }

        void onFacilitiesReceived(boolean isSuccess, List<Facility> facilities) {
            if (isSuccess && !MapUtils.isEmptyCollection(facilities)) {
                this.facilityCount = facilities.size();
                Log.d(TAG, "downloading -> we have " + this.facilityCount + " facilities");
                // On Android, Retrofit runs enqueue callbacks on the main thread, where this
                // method also runs, so the vehicle response cannot be handled before this loop has
                // stored each facility.
                DownloadingActivity.this.fetchVehicles(String.valueOf(AssetGroupStore.getEffectiveGroupId()), AssetGroupStore.getVehiclesId());
                for (Facility f : facilities) {
                    Log.d(TAG, "downloading -> facility with " + f.vehicleCount + " vehicles");
                    Facility.setFacility(f);
                }
                return;
            }
            // Reached on a failed request or a null or empty list; ending the pass here lets the
            // next timer tick start another.
            DownloadingActivity.this.downloadInProgress = false;
            DownloadingActivity.this.hideProgress();
        }

        private Callback<List<Facility>> facilityCallback(VehicleDownloader vehicleDownloader) {
            return new Callback<List<Facility>>() {
                @Override
                public void onFailure(@NonNull Call<List<Facility>> rawCall, @NonNull Throwable t) {
                    SentryLogcatAdapter.d(TAG, t.getLocalizedMessage());
                    t.printStackTrace();
                    vehicleDownloader.onFacilitiesReceived(false, null);
                }

                @Override
                public void onResponse(@NonNull Call<List<Facility>> rawCall, @NonNull Response<List<Facility>> rawResponse) {
                    // A null or empty body is treated as a failure unless handleError takes over.
                    if (rawResponse.isSuccessful() && !MapUtils.isEmptyCollection(rawResponse.body())) {
                        vehicleDownloader.onFacilitiesReceived(true, rawResponse.body());

                    } else {
                        // When handleError returns true the pass stops here without calling
                        // onFacilitiesReceived.
                        if (handleError(rawResponse)) {

                        } else {
                            SentryLogcatAdapter.d(TAG, "downloading -> No Facility found");
                            vehicleDownloader.onFacilitiesReceived(false, null);
                        }
                    }
                }
            };
        }
    }

    /**
     * A null vehicleCount throws NullPointerException on unboxing; the second argument is the
     * count plus 200, so 50 becomes 250.
     */
    private void fetchVehicles(String group, Integer vehicleCount) {
        ApiClient.getMonarchApi().getVehicles("0",vehicleCount + 200, group, MonarchApplication.getAccessToken()).enqueue(new Callback<List<Vehicle>>() {
            @Override
            public void onFailure(@NonNull Call<List<Vehicle>> apiCall, @NonNull Throwable t) {
                downloadInProgress = false;
                hideProgress();
            }

            @Override
            public void onResponse(@NonNull Call<List<Vehicle>> apiCall, @NonNull Response<List<Vehicle>> apiResponse) {
                // Both tasks use AsyncTask's default serial executor, so the bitmap pass over
                // DAO.getAllVehicles() finishes before SaveVehiclesTask writes the new list.
                if (apiResponse.isSuccessful()){
                    List<Vehicle> vehicles = apiResponse.body();
                    if (vehicles == null || vehicles.isEmpty()) {
                        //does not have data
                    } else {
                        Log.d(TAG, "onResponse vehicles: " + vehicles.size());
                        BitmapPreloadTask bitmapPreloadTask = new BitmapPreloadTask();
                        bitmapPreloadTask.execute();
                        SaveVehiclesTask saveVehiclesTask = new SaveVehiclesTask();
                        saveVehiclesTask.execute(vehicles);
                    }
                }
                // Progress is hidden as soon as any response arrives, while the database save and
                // icon fetch may still be running.
                downloadInProgress = false;
                hideProgress();
            }
        });
    }

    /**
     * Also clears the static isDownloading flag; the list fragment stops its own refresh
     * indicator, and other screens fall back to the swipeContainer view if it is present.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (currentFragment instanceof VehicleListFragment) {
            ((VehicleListFragment) currentFragment).stopRefreshing();
        } else {
            SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeContainer);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        isDownloading = false;
    }

    /**
     * Returns false without touching isOnline for a null context or one that is not a
     * DownloadingActivity. Otherwise it stores the connectivity result, updates the side-menu
     * alert and, when offline, hides progress and shows the no-connection message. Callers use the
     * return value to decide whether to download.
     */
    public static boolean updateOnlineState(Context context) {
        if (context == null) {
            return false;
        } else if (!(context instanceof DownloadingActivity)) {
            return false;
        }

        DownloadingActivity currentActivity = (DownloadingActivity) context;
        isOnline = NetworkUtils.isConnected(context);
        setOnlineState(context, !isOnline);
        if (!isOnline) {
            currentActivity.hideProgress();
            MapUtils.showNoConnection(currentActivity);
        }
        return isOnline;
    }

    /**
     * Makes a blocking request, so it must stay off the main thread; the login callback in
     * onCreate calls it from a new Thread.
     */
    private void fetchAssetGroups() {
        MonarchApi client = ApiClient.getMonarchApi();
        String token = MonarchApplication.getToken().getValue();
        Call<List<VehicleGroup>> assetGroupCall = client.getPreferredAssetGroups(token);
        try {
            Response<List<VehicleGroup>> assetGroupResponse = assetGroupCall.execute();

            if (assetGroupResponse.isSuccessful() && assetGroupResponse.body() != null) {
                List<VehicleGroup> defaultGroupList = assetGroupResponse.body();
                if (!defaultGroupList.isEmpty()) {
                    VehicleGroup defaultAssetGroup = defaultGroupList.get(0);
                    // A different default group invalidates the cached vehicles and drivers
                    if (AssetGroupStore.getGroupId().intValue() != defaultAssetGroup.id) {
                        List<Vehicle> vehicles = Vehicle.getAll();
                        if (vehicles != null && !vehicles.isEmpty()) {
                            SugarRecord.deleteInTx(vehicles);
                        }

                        List<DriverSugar> drivers = DriverSugar.getAll();
                        if (drivers != null && !drivers.isEmpty()) {
                            SugarRecord.deleteInTx(drivers);
                        }
                    }
                    AssetGroupStore.save(defaultAssetGroup.id, defaultAssetGroup.name, defaultAssetGroup.drivers, defaultAssetGroup.trucks);
                    // trucks is raised by 200 here and again inside fetchVehicles, so 50 trucks
                    // sends 450 as the count argument.
                    this.fetchVehicles(String.valueOf(defaultAssetGroup.id), defaultAssetGroup.trucks + 200);
                } else {
                    SentryLogcatAdapter.d(TAG, "getPreferredAssetGroupCallback onResponse: defaultGroupList is empty");
                }
            } else {
                SentryLogcatAdapter.d(TAG, "getPreferredAssetGroupCallback onResponse: failed");
            }
        } catch (IOException e) {
            SentryLogcatAdapter.e(TAG, "getPreferredAssetGroupCallback onResponse: failed", e);
        }
        // Runs whatever happened above, including after an IOException; it is enqueued, so the
        // group list arrives later through createGroupCallback.
        ApiClient.getMonarchApi().getAssetGroups(MonarchApplication.getAccessToken(), "nested").enqueue(this.createGroupCallback());
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        isDownloading = true;
    }

    /**
     * Casts without checking the type, so callers must pass a DownloadingActivity; alert 2 is
     * shown when offline and alert 3 otherwise.
     */
    private static void setOnlineState(Context context, boolean showOffline) {
        DownloadingActivity currentActivity = (DownloadingActivity) context;
        if (showOffline) {
            if (currentActivity.sideMenu != null) {
                currentActivity.sideMenu.showAlert(2);
            }
        } else {
            if (currentActivity.sideMenu != null) {
                currentActivity.sideMenu.showAlert(3);
            }
        }
    }

    /**
     * While offline it only resets the flag and progress. When online and no pass is running, it
     * marks one as running, shows progress and starts the facility request. A call during a
     * running pass does nothing.
     */
    public void startDownload() {
        if (!updateOnlineState(this)) {
            downloadInProgress = false;
            hideProgress();
        } else if (!downloadInProgress) {
            downloadInProgress = true;
            showProgress();
            DownloadingActivity.VehicleDownloader downloader = new DownloadingActivity.VehicleDownloader();
            downloader.start();
        }
    }

    /**
     * UPDATE_TIME defaults to 5, giving 5 × 60 × 1000 = 300000 ms for both the first delay and the
     * period. A value of 0 or less leaves any running timer as it is. The old timer is cancelled
     * first so this instance has only one repeating.
     */
    public void startUpdateTimer() {
        SharedPreferences preferences = MonarchApplication.getPreferences(this);
        float updateTime = preferences.getInt("UPDATE_TIME", 5) * scale;
        if (updateTime > 0.0f) {
            stopUpdateTimer();
            updateTimer = new Timer();
            // A fresh TimerTask is needed each time because a TimerTask cannot be scheduled twice.
            createUpdateTask();
            updateTimer.schedule(updateTimerTask, (int) (updateTime * 60 * 1000), (int) (updateTime * 60 * 1000));
        }
    }

    public void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        SharedPreferences preferences = MonarchApplication.getPreferences(this);
        vehiclesPortion = preferences.getInt("VEHICLES_DATA_PORTION", 64);
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On success, the network work runs on a new thread because fetchAssetGroups blocks; the
        // progress bar follows the static isDownloading flag.
        LoginHelper.tryAutomaticLogin(this, new LoginHelper.LoginCallback() {

            @Override
            public void onSuccess() {
                new Thread(() -> runInBackground(savedInstanceState)).start();
                if (isDownloading) {
                    showProgress();
                } else {
                    hideProgress();
                }
            }

            @Override
            public void onFailure() {
                // The second argument is true when a non-empty session token already exists.
                LoginActivityBase.launchAuthenticator(DownloadingActivity.this, LoginHelper.sessionToken != null && !LoginHelper.sessionToken.isEmpty(), false);
            }

            private void runInBackground(Bundle savedInstanceState) {
                fetchAssetGroups();

                // initViews waits until the preferred-group request has finished or failed, and is
                // posted back because views may only be touched on the UI thread.
                runOnUiThread(() -> initViewsOnUiThread(savedInstanceState));
            }

            private void initViewsOnUiThread(Bundle savedInstanceState) {
                initViews(savedInstanceState);
            }
        });
        isResumed2 = true;
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up, the timer and both receivers, so no download starts while
        // paused.
        stopUpdateTimer();
        AppBroadcasts.unregisterReceiver(this, unreadMessagesReceiver);
        AppBroadcasts.unregisterReceiver(this, connectivityReceiver);
        isResumed2 = false;
        MapUtils.dismissNoConnectionDialog(this);
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        boolean state = savedInstanceState.getBoolean("IS_ONLINE", true);
        setOnlineState(this, !DownloadingActivity.isOnline);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first timed download comes only after one full period, since the timer's first delay
        // equals its period.
        startUpdateTimer();
        AppBroadcasts.registerNewMessageReceiver(this, unreadMessagesReceiver);
        AppBroadcasts.registerInternetStatusReceiver(this, connectivityReceiver);
        if (sideMenu != null) {
            sideMenu.updateUnreadCount();
        }
        // Checks connectivity at once instead of waiting for the first broadcast or timer tick.
        updateOnlineState(this);
        isResumed2 = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("IS_ONLINE", DownloadingActivity.isOnline);
        super.onSaveInstanceState(outState);
    }

    /**
     * A null body keeps the previous GroupCache.cachedGroups.
     */
    private Callback<List<VehicleGroup>> createGroupCallback() {
        return new Callback<List<VehicleGroup>>() {
            @Override
            public void onResponse(@NonNull Call<List<VehicleGroup>> call, Response<List<VehicleGroup>> response) {
                if (response.body() == null) {
                    SentryLogcatAdapter.d(TAG, "response body is empty");
                    return;
                }
                // Replaces the whole cached list with the nested groups from the server.
                GroupCache.cachedGroups = response.body();
            }

            @Override
            public void onFailure(@NonNull Call<List<VehicleGroup>> call, Throwable t) {
                SentryLogcatAdapter.e(TAG, t.getMessage(), t);
            }
        };
    }

    private void createUpdateTask() {
        updateTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        startDownload();
                    }
                });
            }
        };
    }

    private void setupViews() {
    }

    /**
     * Takes the downloaded list as its single argument, runs the save and the custom-icon fetch on
     * a background thread, then notifies the current fragment on the UI thread.
     */
    public class SaveVehiclesTask extends AsyncTask<List<Vehicle>, Void, Void> {

        @SafeVarargs
        @Override
        protected final Void doInBackground(final List<Vehicle>... params) {
            final List<Vehicle> savedVehicles = Vehicle.getAll();
            final List<Vehicle> vehicles = params[0];
            if (MapUtils.isEmptyCollection(savedVehicles)) {
                Log.i(TAG, "downloading -> saving vehicles " + vehicles.size());
            } else {
                Log.i(TAG, "downloading -> saving vehicles from " + savedVehicles.size() + " to " + vehicles.size());
            }
            SugarRecordComparable.setToDB(true, savedVehicles, vehicles);
            // A blocking network call, allowed here because doInBackground runs off the main
            // thread; onPostExecute runs only after it returns.
            fetchCustomIcons();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (currentFragment != null && currentFragment instanceof ItemSelectionListener) {
                ((ItemSelectionListener) currentFragment).onItemSelected(ItemSelectionListener.ItemKind.VEHICLES);
            }
        }
    }

    private void fetchCustomIcons() {
        SharedPreferences preferences = MonarchApplication.getPreferences(this);

        // -1 marks that icons were never fetched; below it becomes null instead of a time.
        long lastTimeIconsFetched = preferences.getLong("LAST_CUSTOM_ICONS_FETCH_SP_KEY", -1);
        // Read before the request is sent, so the next since value does not skip icons changed
        // while this request was in flight.
        long currentTime = System.currentTimeMillis();

        // Milliseconds to whole seconds by integer division; for example, 90500 ms becomes 90.
        Long lastTimeIconsFetchedSeconds = lastTimeIconsFetched == -1 ? null : lastTimeIconsFetched / 1000;
        String token = MonarchApplication.getAccessToken();

        Call<List<CustomIcon>> call = ApiClient.getMonarchApi().getIcons(token, lastTimeIconsFetchedSeconds);

        try {
            Response<List<CustomIcon>> response = call.execute();

            if (response.isSuccessful() && MapUtils.isNotEmptyCollection(response.body())) {
                List<CustomIcon> iconsFromServer = response.body();
                List<CustomIcon> existingIcons = CustomIconStore.getAll();

                existingIcons.retainAll(iconsFromServer);
                iconsFromServer.addAll(existingIcons);

                CustomIconStore.save(iconsFromServer, getApplicationContext());
                // The stored time only advances when the server returned at least one icon, so
                // after an empty or failed answer the same since value is sent next time.
                preferences.edit().putLong("LAST_CUSTOM_ICONS_FETCH_SP_KEY", currentTime).apply();
            }
        } catch (java.io.IOException e) {
            SentryLogcatAdapter.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Any exception ends the loop and is only printed, so the remaining vehicles are not checked.
     */
    private class BitmapPreloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (Vehicle vehicle : DAO.getAllVehicles()) {
                    vehicle.checkBitmapDescriptor(DownloadingActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
