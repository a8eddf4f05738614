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

import api.ApiClient;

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

import ob.b_2;
import ob.d_2;
import ob.s_2;

public abstract class DownloadingFragment extends VehicleDetailsFragment implements LoaderManager.LoaderCallbacks<Object> {

    private static final String TAG = DownloadingFragment.class.getName();

    // multiplied by the configured update time to get the freshener interval
    private float intervalFactor = 0.03846154F;


    /**
     * Breadcrumbs load only when u() is non-null and the online-state check passes.
     */
    private void downloadIfAllowed() {
        if (u() == null)
            return;

        if (!DownloadingActivity.updateOnlineState(u()))
            return;

        startBreadcrumbLoader();
    }

    private void startBreadcrumbLoader(){
        // getCall and requestVehicleUpdate both read vehicle.getVehicleId(), so with no vehicle a
        // toast is shown and onVehicleMissing runs instead of starting loader 4.
        if (vehicle == null) {
            ToastHelper.showToastInContext(C1(), R.string.vehicle_is_empty);
            onVehicleMissing();
        } else
            M().d(4, null, this);
    }


    private void requestVehicleUpdate(){
        // The in-service count is sent only when the selected date is today; any other date sends
        // 0.
        int countUni = MapUtils.isToday(selectedDate) ? inServiceCount : 0;

        String facilityId = getFacilityId();
        // With no facility id no request is made, so the vehicle callback and its
        // onItemSelected(VEHICLE) never run.
        if (facilityId != null) {
            b_2<UpdatedVehicle> call = ApiClient.getService()
                    .getUpdatedVehicle(MonarchApplication.getToken().toString(),
                    facilityId, vehicle.getVehicleId() + "", countUni + "");
            call.C(createVehicleCallback());
        }
    }

    @Override
    protected void reloadBreadcrumbs() {
        if (!DownloadingActivity.updateOnlineState(u()))
            return;

        M().a(4);

        startBreadcrumbLoader();
    }

    @Override
    protected void refreshVehicleData() {
        if (!DownloadingActivity.updateOnlineState(u()))
            return;

        M().d(5, null, this);
    }

    @SuppressLint("StaticFieldLeak")
    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "[downloading] onCreateLoader");
        if (id == 4) {		//we need breadcrumbs
            Log.d(TAG, "[downloading] onCreateLoader BREADCRUMB_LOADER");
            setProgressVisibility(View.VISIBLE);

            return new CollectionLoader<BreadCrumbResult>(u(), ItemSelectionListener.ItemKind.BREADCRUMB) {
                @Override
                protected void onDownloadEnd(List<Object> result) {
                    Log.d(TAG, "[downloading] onDownloadEnd BREADCRUMB_LOADER");
                    // The freshener reads breadcrumbs on a background thread, so clearing,
                    // refilling and recounting happen together under this lock.
                    synchronized (breadcrumbs) {
                        breadcrumbs.clear();
                        inServiceCount = 0;

                        // A null result leaves the list empty and the count 0, and moves
                        // selectedDate back to previousDate if one was set.
                        if(result != null) {
                            for (Object obj : result) {
                                Breadcrumb breadcrumb = (Breadcrumb) obj;
                                // Each breadcrumb's timestamp is computed against the selected
                                // date before it is added.
                                breadcrumb.calculateTimestamp(selectedDate);
                                breadcrumbs.add(breadcrumb);
                            }
                            inServiceCount = breadcrumbs.size();
                        } else if (previousDate != null) {
                            selectedDate = previousDate;
                            updateDateLabel();
                        }
                    }

                    // Cleared after every load, so a date is restored at most once.
                    previousDate = null;

                    onItemSelected(ItemSelectionListener.ItemKind.BREADCRUMB);
                    showNoBreadcrumbsSnackbar();
                    // Must come after inServiceCount is set, since the request sends that count.
                    requestVehicleUpdate();
                }

                @Override
                protected boolean saveInDB() {
                    return false;
                }

                @Override
                public b_2<BreadCrumbResult> getCall(int offset, int limit) {
                    b_2<BreadCrumbResult> call = ApiClient.getService()
                            .getBreadcrumbs(vehicle.getVehicleId(), fullDateFormat.format(selectedDate), offset + "", limit + "", MonarchApplication.getToken().toString());
                    return call;
                }
            };
        } else if(id == 5) {
            // The freshener runs only for today; other dates get a loader that does nothing.
            if(!MapUtils.isToday(selectedDate)) {
                return new NullLoader<>(u());
            }
            Log.d(TAG, "[downloading] onCreateLoader BREADCRUMB_FRESHENER_LOADER");
            return new DownloadingLoader(u()) {

                @Override
                protected float getDownloadingContinuouslyInterval() {
                    // With the default UPDATE_TIME of 5 this gives 5 * 0.03846154, about 0.19.
                    return intervalFactor * MonarchApplication.getPreferences(u()).getInt("UPDATE_TIME", 5);
                }

                @Override
                public Object loadInBackground() {
                    Log.d(TAG, "[downloading] loadInBackground BREADCRUMB_FRESHENER_LOADER");

                    // nothing loaded yet: restart the loaders on the main thread instead
                    if(MapUtils.isEmptyCollection(breadcrumbs)) {
                        new Handler(Looper.getMainLooper()).post(this::reloadIfNeeded);
                        // No vehicle update is requested while nothing has loaded.
                        return null;
                    }

                    requestVehicleUpdate();

                    return null;
                }

                private void reloadIfNeeded() {
                    if (!k0() || l0())
                        return;
                    M().a(5);
                    M().a(4);
                    downloadIfAllowed();
                }
            };
        }


        // Ids other than 4 and 5 get a NullLoader, so a loader is always returned.
        return new NullLoader<>(u());
    }

    /**
     * Results are handled in onDownloadEnd and the vehicle callback, not here.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {

    }

    public d_2<UpdatedVehicle> createVehicleCallback(){

        return new d_2<UpdatedVehicle>() {
            @Override
            public void onFailure(b_2<UpdatedVehicle> call, Throwable t) {
                AppBroadcasts.sendDownloadFailure(u(), ItemSelectionListener.ItemKind.VEHICLE);
                onItemSelected(ItemSelectionListener.ItemKind.VEHICLE);
            }

            @Override
            public void onResponse(b_2<UpdatedVehicle> call, s_2<UpdatedVehicle> response) {
                Log.d(TAG, "[downloading] onResponse BREADCRUMB_FRESHENER_LOADER " + response.b());
                if (response.d() && response.a() != null) {
                    UpdatedVehicle updatedVehicle = response.a();
                    updatedVehicle.getVehicle().setToDB(true);
                    List<Breadcrumb> breadCrumbs = response.a().getBreadCrumbs();
                    // New breadcrumbs are kept only when some arrived and the selected date is
                    // still today; otherwise only the vehicle is taken.
                    if(MapUtils.isEmptyCollection(breadCrumbs) || !MapUtils.isToday(selectedDate)) {
                        Log.d(TAG, "[downloading] we get only vehicle");
                    } else {
                        // Pending breadcrumbs are replaced by this batch, not appended to.
                        pendingBreadcrumbs.clear();
                        pendingBreadcrumbs.addAll(breadCrumbs);
                        // The count grows by the batch size, e.g. 120 loaded plus 3 new gives 123,
                        // sent on the next request.
                        inServiceCount += breadCrumbs.size();
                        Log.d(TAG, "[downloading] " + breadCrumbs.size() + " new breadcrumbs");
                    }
                    AppBroadcasts.sendDownloadSuccess(u(), ItemSelectionListener.ItemKind.VEHICLE);
                } else if(response.b() == 401 || response.b() == 403){
                    AppBroadcasts.sendTokenExpired(u(), false);
                } else{
                    AppBroadcasts.sendDownloadFailure(u(), ItemSelectionListener.ItemKind.VEHICLE);
                }
                // Runs for every response outcome, as onFailure also does.
                onItemSelected(ItemSelectionListener.ItemKind.VEHICLE);
            }
        };
    }

}
