/*
 * Shows a vehicle's breadcrumbs for the selected date and keeps them current using two loaders and
 * a Retrofit vehicle request. The breadcrumb loader fetches breadcrumbs page by page for the
 * selected date, replaces the shared breadcrumbs list, sets inServiceCount and then fires the
 * vehicle request. The freshener loader is built only when the selected date is today, and it
 * repeats that request on an interval derived from the UPDATE_TIME preference. The vehicle
 * callback stores any new breadcrumbs in pendingBreadcrumbs, raises inServiceCount so the next
 * request sends the larger count, and broadcasts the outcome. Each entry point that starts a
 * loader first passes the online-state check of DownloadingActivity.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.network.ApiClient;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.loaders.CollectionLoader;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.loaders.NullLoader;
import com.brisazo.monarch.sugarModel.BreadCrumbResult;
import com.brisazo.monarch.sugarModel.Breadcrumb;
import com.brisazo.monarch.sugarModel.UpdatedVehicle;

import app.fleet.AppBroadcasts;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import app.fleet.ToastHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class DownloadingFragment extends VehicleDetailsFragment implements LoaderManager.LoaderCallbacks<Object> {

    private static final String TAG = DownloadingFragment.class.getName();

    // multiplied by the configured update time to get the freshener interval
    private float intervalFactor = 0.03846154F;


    /**
     * Breadcrumbs load only when getActivity() is non-null and the online-state check passes.
     */
    private void downloadIfAllowed() {
        if (getActivity() == null)
            return;

        if (!DownloadingActivity.updateOnlineState(getActivity()))
            return;

        startBreadcrumbLoader();
    }

    private void startBreadcrumbLoader(){
        // getCall and requestVehicleUpdate both read vehicle.getVehicleId(), so with no vehicle a
        // toast is shown and navigateBack runs instead of starting loader 4.
        if (vehicle == null) {
            ToastHelper.showToastInContext(requireContext(), R.string.vehicle_is_empty);
            navigateBack();
        } else
            getLoaderManager().initLoader(DownloadingLoader.BREADCRUMB_LOADER, null, this);
    }


    private void requestVehicleUpdate(){
        // The in-service count is sent only for today, so 12 loaded breadcrumbs on a past date
        // still send "0".
        int countToSend = MapUtils.isToday(selectedDate) ? inServiceCount : 0;

        String facilityId = resolveFacilityId();
        // When no facility id resolves, no request is made and the callback never runs, so no
        // VEHICLE broadcast or selection follows.
        if (facilityId != null) {
            Call<UpdatedVehicle> call = ApiClient.getMonarchApi()
                    .getVehicle(MonarchApplication.getToken().toString(),
                    facilityId, vehicle.getVehicleId() + "", countToSend + "");
            // enqueue runs the call asynchronously, and its result arrives in the callback from
            // createVehicleCallback rather than through any loader.
            call.enqueue(createVehicleCallback());
        }
    }

    @Override
    protected void reloadBreadcrumbs() {
        if (!DownloadingActivity.updateOnlineState(getActivity()))
            return;

        // initLoader reuses an existing loader with the same id, so the old breadcrumb loader is
        // destroyed first; this makes onCreateLoader build a new one that reads the current
        // selectedDate.
        getLoaderManager().destroyLoader(DownloadingLoader.BREADCRUMB_LOADER);

        startBreadcrumbLoader();
    }

    @Override
    protected void refreshVehicleData() {
        if (!DownloadingActivity.updateOnlineState(getActivity()))
            return;

        // Unlike reloadBreadcrumbs, nothing is destroyed here, so an existing freshener loader is
        // reused and keeps its schedule.
        getLoaderManager().initLoader(DownloadingLoader.BREADCRUMB_FRESHENER_LOADER, null, this);
    }

    @SuppressLint("StaticFieldLeak")
    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "[downloading] onCreateLoader");
        if (id == DownloadingLoader.BREADCRUMB_LOADER) {		//we need breadcrumbs
            Log.d(TAG, "[downloading] onCreateLoader BREADCRUMB_LOADER");
            setProgressVisibility(View.VISIBLE);

            return new CollectionLoader<BreadCrumbResult>(getActivity(), ItemSelectionListener.ItemKind.BREADCRUMB) {
                @Override
                protected void onDownloadEnd(List<Object> result) {
                    Log.d(TAG, "[downloading] onDownloadEnd BREADCRUMB_LOADER");
                    // The list is cleared and refilled under its own lock, so other code
                    // synchronizing on breadcrumbs never sees it half-filled.
                    synchronized (breadcrumbs) {
                        breadcrumbs.clear();
                        inServiceCount = 0;

                        if(result != null) {
                            for (Object obj : result) {
                                Breadcrumb breadcrumb = (Breadcrumb) obj;
                                breadcrumb.calculateTimestamp(selectedDate);
                                breadcrumbs.add(breadcrumb);
                            }
                            // inServiceCount becomes the number loaded, for example 12 breadcrumbs
                            // give 12, which requestVehicleUpdate then sends when the date is
                            // today.
                            inServiceCount = breadcrumbs.size();
                        } else if (previousDate != null) {
                            selectedDate = previousDate;
                            updateDateLabel();
                        }
                    }

                    // previousDate is cleared on every download end, so a later failed load does
                    // not roll back the date again.
                    previousDate = null;

                    onItemSelected(ItemSelectionListener.ItemKind.BREADCRUMB);
                    showNoBreadcrumbsSnackbar();
                    // This runs after inServiceCount is set, so the vehicle request carries the
                    // count just loaded.
                    requestVehicleUpdate();
                }

                @Override
                protected boolean saveInDB() {
                    return false;
                }

                @Override
                public Call<BreadCrumbResult> getCall(int offset, int limit) {
                    // offset and limit come from the loader's paging and are sent as strings, and
                    // the date is formatted with fullDateFormat.
                    return ApiClient.getMonarchApi()
                            .getBreadCrumbs(vehicle.getVehicleId(), fullDateFormat.format(selectedDate), offset + "", limit + "", MonarchApplication.getToken().toString());
                }
            };
        } else if(id == DownloadingLoader.BREADCRUMB_FRESHENER_LOADER) {
            // The freshener only runs for today; for any other date a NullLoader takes its id.
            if(!MapUtils.isToday(selectedDate)) {
                return new NullLoader<>(getActivity());
            }
            Log.d(TAG, "[downloading] onCreateLoader BREADCRUMB_FRESHENER_LOADER");
            return new DownloadingLoader(getActivity()) {

                @Override
                protected float getDownloadingContinuouslyInterval() {
                    // The interval is intervalFactor times the UPDATE_TIME preference, which
                    // defaults to 5 when unset.
                    return intervalFactor * MonarchApplication.getPreferences(getActivity()).getInt("UPDATE_TIME", 5);
                }

                @Override
                public Object loadInBackground() {
                    Log.d(TAG, "[downloading] loadInBackground BREADCRUMB_FRESHENER_LOADER");

                    // nothing loaded yet: restart the loaders on the main thread instead
                    if(MapUtils.isEmptyCollection(breadcrumbs)) {
                        new Handler(Looper.getMainLooper()).post(this::reloadIfNeeded);
                        return null;
                    }

                    // When breadcrumbs are present, each interval only enqueues the vehicle
                    // request; the null return goes nowhere because onLoadFinished does nothing.
                    requestVehicleUpdate();

                    return null;
                }

                private void reloadIfNeeded() {
                    // The posted runnable can run after the fragment is removed, and at that point
                    // it must not touch the loader manager.
                    if (!isAdded() || isDetached())
                        return;
                    // Both loaders are destroyed so that the initLoader call in downloadIfAllowed
                    // builds a fresh breadcrumb loader instead of reusing the one that produced
                    // nothing.
                    getLoaderManager().destroyLoader(DownloadingLoader.BREADCRUMB_FRESHENER_LOADER);
                    getLoaderManager().destroyLoader(DownloadingLoader.BREADCRUMB_LOADER);
                    downloadIfAllowed();
                }
            };
        }


        // Any id other than the two handled above gets a NullLoader.
        return new NullLoader<>(getActivity());
    }

    /**
     * Left empty because results reach the fragment through onDownloadEnd and the vehicle
     * callback, not through the loader's data.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {

    }

    public Callback<UpdatedVehicle> createVehicleCallback(){

        return new Callback<UpdatedVehicle>() {
            @Override
            public void onFailure(Call<UpdatedVehicle> call, Throwable t) {
                // A network failure broadcasts a VEHICLE failure and still calls onItemSelected,
                // as every response outcome does.
                AppBroadcasts.sendDownloadFailure(getActivity(), ItemSelectionListener.ItemKind.VEHICLE);
                onItemSelected(ItemSelectionListener.ItemKind.VEHICLE);
            }

            @Override
            public void onResponse(Call<UpdatedVehicle> call, Response<UpdatedVehicle> response) {
                Log.d(TAG, "[downloading] onResponse BREADCRUMB_FRESHENER_LOADER " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    UpdatedVehicle updatedVehicle = response.body();
                    // The vehicle is flagged with setToDB(true) on every successful response that
                    // has a body.
                    updatedVehicle.getVehicle().setToDB(true);
                    List<Breadcrumb> breadCrumbs = response.body().getBreadCrumbs();
                    // New breadcrumbs are kept only when the list is non-empty and the date is
                    // still today; otherwise only the vehicle part is used.
                    if(MapUtils.isEmptyCollection(breadCrumbs) || !MapUtils.isToday(selectedDate)) {
                        Log.d(TAG, "[downloading] we get only vehicle");
                    } else {
                        // pendingBreadcrumbs is replaced, not appended, and inServiceCount grows
                        // by the batch size: 12 plus 3 new gives 15, which the next request sends.
                        pendingBreadcrumbs.clear();
                        pendingBreadcrumbs.addAll(breadCrumbs);
                        inServiceCount += breadCrumbs.size();
                        Log.d(TAG, "[downloading] " + breadCrumbs.size() + " new breadcrumbs");
                    }
                    AppBroadcasts.sendDownloadSuccess(getActivity(), ItemSelectionListener.ItemKind.VEHICLE);
                } else if(response.code() == 401 || response.code() == 403){
                    AppBroadcasts.sendTokenExpired(getActivity(), false);
                } else{
                    AppBroadcasts.sendDownloadFailure(getActivity(), ItemSelectionListener.ItemKind.VEHICLE);
                }
                onItemSelected(ItemSelectionListener.ItemKind.VEHICLE);
            }
        };
    }

}
