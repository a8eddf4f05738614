/*
 * Base for list screens that download their data through a Loader and refresh themselves on
 * broadcasts. Subclasses supply the adapter, the loader, the loader id and the item kind.
 * onCreateView attaches the adapter, shows what it already holds and calls refreshAll, which
 * starts the loader only when online; a pull-to-refresh waits one second and restarts the loader
 * instead. onLoadFinished does nothing with the result: the list reloads when a download-success
 * broadcast for the same item kind arrives. The receivers listen only between onResume and
 * onPause.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.adapters.SectionedListAdapter;
import com.brisazo.monarch.loaders.DownloadingLoader;

import io.sentry.android.core.SentryLogcatAdapter;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.ItemSelectionListener;

public abstract class RecyclerRefreshFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Object> {
    private static final String TAG = RecyclerRefreshFragment.class.getName();

    // null safety taken care of in onCreateView
    private SectionedListAdapter adapter;

    /**
     * Stays null when the layout has no swipe container; the success and failure receivers check
     * for that.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Fires on internet-status broadcasts and retries the download through refreshAll.
     */
    private final BroadcastReceiver refreshReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshAll();
                }
            };

    private final BroadcastReceiver failureReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Compared by identity with this fragment's kind, so broadcasts about other
                    // kinds of data are ignored.
                    Object type = intent.getSerializableExtra("DATA_TYPE");
                    if (type == getDataType()) {
                        Log.d(TAG, "[downloading] broadcastFailure");
                        adapter.hideProgress();
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            };

    /**
     * Only a success reloads the adapter; a failure just clears the progress indicators.
     */
    private final BroadcastReceiver successReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Object type = intent.getSerializableExtra("DATA_TYPE");
                    if (type == getDataType()) {
                        Log.d(TAG, "[downloading] broadcastSuccess");

                        adapter.reload();
                        adapter.hideProgress();
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            };

    /**
     * Used on first display and on connectivity changes. initLoader reuses a loader already
     * registered under the id instead of creating one. When offline, it only clears the progress
     * indicators.
     */
    private void refreshAll() {
        if (!DownloadingActivity.updateOnlineState(getActivity())) {
            adapter.hideProgress();
            swipeRefresh.setRefreshing(false);
        } else {
            Log.d(TAG, "[downloading] downloadAll");
            adapter.showProgress();
            startLoader();
        }
    }

    /**
     * Pull-to-refresh path. restartLoader discards any loader under the id and creates a new one,
     * so data is fetched again even after an earlier load.
     */
    private void reDownloadAll() {
        if (!DownloadingActivity.updateOnlineState(getActivity())) {
            adapter.hideProgress();
            swipeRefresh.setRefreshing(false);
        } else {
            Log.d(TAG, "[downloading] downloadAgainAll");
            adapter.showProgress();
            restartLoader();
        }
    }

    private void setupRefreshLayout(View v) {
        swipeRefresh = v.findViewById(R.id.swipeContainer);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Created on the thread running the refresh listener, so reDownloadAll
                            // runs on that thread's looper one second after the pull.
                            Handler handler = new Handler();
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            reDownloadAll();
                                        }
                                    },
                                    1000);

                        }
                    });
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent),
                    getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryLight));
        } else {
            SentryLogcatAdapter.d(TAG, "no pull to refresh layout");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_recycler_with_swipe_refresh_view, container, false);

        RecyclerView listView = view.findViewById(R.id.recycler_view);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter and the swipe layout must both exist before refreshAll, which uses them
        // directly.
        adapter = createAdapter();
        listView.setAdapter(adapter);

        setupRefreshLayout(view);
        // Shows whatever the adapter already holds before the download starts.
        adapter.reload();
        refreshAll();


        return view;
    }

    @Override
    public void onPause() {
        // Unregistered here and registered again in onResume, so broadcasts sent while paused are
        // not received by this fragment.
        AppBroadcasts.unregisterReceiver(getActivity(), refreshReceiver);
        AppBroadcasts.unregisterReceiver(getActivity(), successReceiver);
        AppBroadcasts.unregisterReceiver(getActivity(), failureReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppBroadcasts.registerInternetStatusReceiver(getActivity(), refreshReceiver);
        AppBroadcasts.registerDownloadSuccessReceiver(getActivity(), successReceiver);
        AppBroadcasts.registerDownloadFailureReceiver(getActivity(), failureReceiver);
    }

    @Override
    public void runAfterHide(final AnimationUtils.AnimationEndListener2 listener) {
        // With animations on and items present, animateItems runs and the listener is notified
        // after a 550 ms Handler delay; with animations off, no adapter or an empty list, it is
        // notified at once.
        if (!AnimationUtils.animationsEnabled) {
            if (listener != null) {
                listener.onAnimationEnd();
            }
        } else if (adapter != null && adapter.getItemCount() > 0) {
            adapter.animateItems();
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onAnimationEnd();
                            }
                        }
                    },
                    550);
        } else if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    /**
     * Kind carried in the DATA_TYPE extra of the download broadcasts this fragment reacts to.
     */
    protected abstract ItemSelectionListener.ItemKind getDataType();

    protected abstract SectionedListAdapter createAdapter();

    protected abstract DownloadingLoader createLoader(Bundle args);

    /**
     * startLoader and restartLoader use the same id, so both act on one loader in this fragment's
     * LoaderManager.
     */
    protected abstract int getLoaderId();

    protected void startLoader() {
        // Passes null args, so createLoader receives null from both loader paths.
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    protected void restartLoader() {
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        adapter.showProgress();
        return createLoader(args);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
