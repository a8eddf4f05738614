/*
 * Shows a vehicle's cameras in a list, shows their power state, and lets the user wake sleeping
 * cameras. The vehicle and a player flag come from the fragment arguments in onCreate. The camera
 * statuses are cached on the vehicle and fetched only when that cache is empty. Pulling to refresh
 * always fetches them again. Waking the cameras sends one request; if the reply is SENT, a
 * single-thread scheduler polls the first camera's state every 30 seconds until it reports NORMAL
 * or the attempt limit passes. On failure an error dialog leaves the screen.
 */
package app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.adapters.CameraListAdapter;
import com.brisazo.monarch.adapters.SectionedListAdapter;
import com.brisazo.monarch.model.CamStatus;
import com.brisazo.monarch.model.SimpleMessage;
import com.brisazo.monarch.sugarModel.Vehicle;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.MapUtils;
import app.fleet.PowerState;
import app.fleet.SendStatus;

import app.network.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CamerasFragment extends BaseListFragment {
    private static final String TAG = CamerasFragment.class.getSimpleName();

    /**
     * Set from the "VEHICLE" argument in onCreate; onCreateView reads it without a null check, so
     * the fragment must be created with that argument.
     */
    private Vehicle vehicle;

    /**
     * Passed to CameraListAdapter on every showCameras call; stays false when no arguments were
     * given.
     */
    private boolean usesExoPlayer;

    /**
     * Upper bound on status polls; polling stops on the call that pushes wakeUpAttempts past it.
     */
    private final int maxWakeUpAttempts = 10;

    /**
     * Counts polls issued, not answers received, because wakeUpVehicle raises it right after
     * enqueuing each request.
     */
    private int wakeUpAttempts = 0;

    // null safety taken care of in onCreateView
    private ProgressBar progressBar;

    // null safety taken care of in onCreateView
    private TextView noCamerasText;

    // null safety taken care of in onCreateView
    private RecyclerView camerasList;

    /**
     * Pull-to-refresh container; both loadCameraStatuses callbacks stop its spinner.
     */
    private SwipeRefreshLayout refreshLayout;

    // null safety taken care of in onCreateView
    private LinearLayout offlineLayout;

    // null safety taken care of in onCreateView
    private LinearLayout sleepLayout;

    // null safety taken care of in onCreateView
    private LinearLayout wakingUpLayout;

    // null safety taken care of in runAfterHide
    private LinearLayout container;

    /**
     * Builds a fresh adapter on every call from the statuses, the vehicle's current power state
     * and the player flag; reload runs only after setAdapter has attached it.
     */
    private void showCameras(List<CamStatus> camStatuses) {
        SectionedListAdapter adapter = new CameraListAdapter(camStatuses, vehicle.getCamStatus(), usesExoPlayer);
        camerasList.setAdapter(adapter);
        adapter.reload();
    }

    /**
     * NORMAL hides both status layouts, OFF and UNKNOWN show the offline layout, and SLEEP shows
     * the sleep layout; a state not listed leaves both as they were.
     */
    private void updateCamStatusViews(PowerState status) {
        switch (status) {
            case NORMAL -> {
                offlineLayout.setVisibility(View.GONE);
                sleepLayout.setVisibility(View.GONE);
            }
            case OFF, UNKNOWN -> {
                offlineLayout.setVisibility(View.VISIBLE);
                sleepLayout.setVisibility(View.GONE);
            }
            case SLEEP -> {
                offlineLayout.setVisibility(View.GONE);
                sleepLayout.setVisibility(View.VISIBLE);
            }
        }
        // Hidden in every case, so any call here ends the waking-up display that wakeUpCameras
        // started.
        wakingUpLayout.setVisibility(View.GONE);
    }

    /**
     * Uses the statuses cached on the vehicle unless MapUtils.isEmptyCollection reports them
     * empty, so after one successful load this shows the list without a request.
     */
    private void refreshCameraList() {
        if (MapUtils.isEmptyCollection(vehicle.getCamStatuses())) {
            loadCameraStatuses(vehicle);
        } else {
            showCameras(vehicle.getCamStatuses());
        }
    }

    /**
     * Shown when the wake-up request fails, the send status is not SENT, or the polls run out; its
     * only button leads to onErrorDialogOk.
     */
    private void showWakeUpError() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.camera_cant_be_reached)
                .setMessage(R.string.command_cant_be_sent)
                .setPositiveButton(R.string.ok, (dialog, which) -> onErrorDialogOk(dialog, which))
                .create()
                .show();
    }

    /**
     * Closes the dialog, then sends a back press to the host activity so the user leaves this
     * screen.
     */
    private void onErrorDialogOk(DialogInterface dialog, int which) {
        dialog.cancel();
        requireActivity().onBackPressed();
    }

    /**
     * Runs on the executor thread at each 30-second tick; each call enqueues one status request
     * for the first cached camera and counts it, whatever that request later returns.
     */
    private void wakeUpVehicle(final ScheduledExecutorService service) {
        ApiClient.getMonarchApi()
                .getCameraStatus(vehicle.getCamStatuses().get(0).getCameraId(), MonarchApplication.getAccessToken())
                .enqueue(new Callback<>() {
                    @Override
                    public void onResponse(Call<SimpleMessage> call, Response<SimpleMessage> response) {
                        // A failed or empty reply is only logged; the executor keeps running and
                        // the next tick polls again.
                        if (!response.isSuccessful() || response.body() == null) {
                            SentryLogcatAdapter.d(TAG, "getCameraStatus: response.body() is empty");
                        } else {
                            // The message text must hold an integer power-state code;
                            // Integer.parseInt throws NumberFormatException on anything else.
                            PowerState newStatus = PowerState.fromCode(Integer.parseInt(response.body().getMessage()));
                            if (newStatus == PowerState.NORMAL) {
                                // stop polling
                                service.shutdownNow();
                                // save new state
                                vehicle.setCamStatus(PowerState.NORMAL);
                                // With the state now NORMAL, this hides the waking-up layout and
                                // both status layouts.
                                updateCamStatusViews(vehicle.getCamStatus());
                                saveVehicle(vehicle);
                                // The cached statuses are non-empty here, since the request used
                                // the first one, so this rebuilds the adapter with the NORMAL
                                // state and sends no new request.
                                refreshCameraList();
                            }
                            // otherwise naturally wait 30 seconds and poll again
                            SentryLogcatAdapter.d(TAG, "wakeUpVehicle success");
                        }
                    }

                    @Override
                    public void onFailure(Call<SimpleMessage> call, Throwable t) {
                        // A transport failure is only logged, but it still counts as an attempt.
                        SentryLogcatAdapter.d(TAG, "wakeUpVehicle " + t.getMessage());
                    }
                });
        // Example: calls 1 to 10 leave the count at 10 or less. The 11th call, 300 seconds after
        // the first, enqueues its request, raises the count to 11, stops the executor and shows
        // the error.
        wakeUpAttempts++;
        if (wakeUpAttempts > maxWakeUpAttempts) {
            service.shutdownNow();
            // This runs on the polling thread; the dialog must be shown on the UI thread.
            requireActivity().runOnUiThread(this::showWakeUpError);
        }
    }

    private void pollWakeUp(ScheduledExecutorService service) {
        wakeUpVehicle(service);
    }

    private void startWakeUpPolling() {
        // A new single-thread executor for each wake-up; the task lambda holds the only other
        // reference to it, so only shutdownNow in wakeUpVehicle stops it.
        final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 polls at once, then every 30 seconds; with one thread, ticks never
        // overlap.
        service.scheduleAtFixedRate(() -> pollWakeUp(service), 0L, 30, TimeUnit.SECONDS);
    }

    /**
     * Reached from the wake-up button. It swaps the status layouts for the waking-up layout before
     * sending; with a null vehicle nothing is sent and that layout stays shown.
     */
    public void wakeUpCameras() {
        offlineLayout.setVisibility(View.GONE);
        sleepLayout.setVisibility(View.GONE);
        wakingUpLayout.setVisibility(View.VISIBLE);

        if (vehicle != null) {
            ApiClient.getMonarchApi()
                    .wakeUpVehicle(vehicle.getVehicleId(), MonarchApplication.getAccessToken())
                    .enqueue(new Callback<>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if (!response.isSuccessful() || response.body() == null) {
                                SentryLogcatAdapter.d(TAG, "wakeUpVehicle - got response but not successful or empty body");
                                // A 401 or 403 also broadcasts an expired token, and the error
                                // dialog is still shown after it.
                                if (response.code() == 401 || response.code() == 403) {
                                    AppBroadcasts.sendTokenExpired(getActivity(), false);
                                }
                                showWakeUpError();
                            } else {
                                // The body is an integer send-status code: SENT starts polling,
                                // the three listed failures show the error, and any other status
                                // leaves the waking-up layout shown.
                                SendStatus status = SendStatus.fromCode(response.body());
                                switch (status) {
                                    case SENT -> startWakeUpPolling();
                                    case NO_ACCESS, ERROR, NOT_SENT -> showWakeUpError();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {
                            SentryLogcatAdapter.d(TAG, "wakeUpVehicle " + t.getMessage());
                            showWakeUpError();
                        }
                    });
        }
    }

    // ============================================================= life cycle =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, vehicle stays null and usesExoPlayer stays false.
        if (getArguments() != null) {
            vehicle = (Vehicle) getArguments().getSerializable("VEHICLE");
            usesExoPlayer = getArguments().getBoolean("EXO_PLAYER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cameras, container, false);

        // Uses this.container to reach the field, because the container parameter is the parent
        // view group passed to onCreateView.
        this.container = v.findViewById(R.id.container);
        noCamerasText = v.findViewById(R.id.no_cameras);
        offlineLayout = v.findViewById(R.id.cameras_are_offline);
        sleepLayout = v.findViewById(R.id.cameras_sleep);
        wakingUpLayout = v.findViewById(R.id.waking_up_cameras);

        v.findViewById(R.id.wake_up_button).setOnClickListener(this::onWakeUpClicked);
        // The status layouts must be looked up first, since this sets their visibility.
        updateCamStatusViews(vehicle.getCamStatus());

        progressBar = v.findViewById(R.id.progress_bar);
        camerasList = v.findViewById(R.id.recycler_view);
        // The layout manager is set before refreshCameraList, which may attach an adapter at once
        // from the cached statuses.
        camerasList.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshCameraList();

        // Runs after refreshCameraList; the network callbacks that use refreshLayout are delivered
        // only after this method has returned.
        setupRefreshLayout(v);

        TextView breadcrumbTextView = v.findViewById(R.id.breadcrumb_name);
        breadcrumbTextView.setText(R.string.available_cameras);

        return v;
    }

    @Override
    public void runAfterHide(AnimationUtils.AnimationEndListener2 listener) {
        // With animations off, the listener is called at once. Otherwise the container slides out
        // over 450 ms before runCallback notifies it, and without a container the listener is
        // called directly.
        if (!AnimationUtils.animationsEnabled) {
            if (listener != null) {
                listener.onAnimationEnd();
            }
        } else if (container != null) {
            AnimationUtils.animateOut(container, 0, "", 450, () -> runCallback(listener));
        } else {
            listener.onAnimationEnd();
        }
    }


    private static void runCallback(AnimationUtils.AnimationEndListener2 listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    private void onWakeUpClicked(View v) {
        wakeUpCameras();
    }

    /**
     * The parameter shadows the field. With a null vehicle, only the progress bar is shown and no
     * request is sent.
     */
    private void loadCameraStatuses(final Vehicle vehicle) {
        progressBar.setVisibility(View.VISIBLE);
        if (vehicle != null) {
            ApiClient.getMonarchApi().getCameras(vehicle.getVehicleId(), MonarchApplication.getAccessToken()).enqueue(new Callback<>() {
                @Override
                public void onResponse(Call<List<CamStatus>> call, Response<List<CamStatus>> response) {
                    // Any answer, even an unsuccessful one, stops both spinners and shows the list
                    // area; only a successful non-null body replaces the cache and redraws.
                    refreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    camerasList.setVisibility(View.VISIBLE);
                    noCamerasText.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null) {
                        // Kept on the vehicle: waking it polls the status of its first camera.
                        vehicle.setCamStatuses(response.body());
                        showCameras(response.body());
                    }
                }

                @Override
                public void onFailure(Call<List<CamStatus>> call, Throwable t) {
                    // A transport failure replaces the list with the no-cameras text.
                    SentryLogcatAdapter.d(TAG, "getCamerasStatus " + t.getMessage());
                    refreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    camerasList.setVisibility(View.GONE);
                    noCamerasText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void saveVehicle(final Vehicle vehicle) {
        if (vehicle == null) {
            return;
        }
        // The save runs on its own thread so it stays off the calling thread.
        new Thread(vehicle::save).start();
    }

    private void setupRefreshLayout(View v) {
        refreshLayout = v.findViewById(R.id.swipeContainer);
        if (refreshLayout != null) {
            // A pull waits one second, then reloads from the network.
            refreshLayout.setOnRefreshListener(this::scheduleReload);
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent),
                    getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryLight));
        } else {
            SentryLogcatAdapter.d(TAG, "no pull to refresh layout");
        }
    }

    private void reloadCameras() {
        // Unlike refreshCameraList, this always requests the list and ignores the cached statuses.
        loadCameraStatuses(vehicle);
    }

    private void scheduleReload() {
        // The Handler binds to the looper of the calling thread, here the main thread from the
        // refresh listener, so the reload runs there after 1000 ms.
        Handler handler = new Handler();
        handler.postDelayed(this::reloadCameras, 1000);
    }
}
