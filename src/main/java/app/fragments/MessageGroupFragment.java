/*
 * Lists message groups, one row per vehicle or per driver, and opens the conversation for a tapped
 * row. onResume registers for new-message broadcasts and starts a load, and each broadcast asks
 * for another. A load runs the database queries on a worker thread, then posts back to the UI
 * thread to hide the progress view and bind a new adapter. loadTask is shared by the UI thread and
 * the worker: while it is non-null, further load requests are dropped, and onPause or runAfterHide
 * cancel it so that a load whose queries are still running discards its result.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.MessageGroupAdapter;
import com.brisazo.monarch.model.MessageGroup;
import com.brisazo.monarch.sugarModel.DAO;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.MapUtils;
import app.fleet.ScreenType;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageGroupFragment extends BaseListFragment
{
    private static final String    TAG             = MessageGroupFragment.class.getName();
    /**
     * Message groups can be represented either by vehicles or by drivers.
     * Corresponding fragment instances can be constructed through {@link #newInstance(int) newInstance()}
     */
    public static int              TYPE_VEHICLES   = 0;
    /**
     * TYPE_TRIP and TYPE_DRIVERS behave alike here: any type other than TYPE_VEHICLES queries
     * drivers and opens conversations by driver id only.
     */
    public static int              TYPE_TRIP       = 1;
    public static int              TYPE_DRIVERS    = 2;
    /**
     * Made visible by PairOfMessagesListsThread.start and hidden again in updateUi just before the
     * groups are bound.
     */
    View                           progressView;
    private View                   emptyView;
    RecyclerView                   recyclerView;
    int                            dataType;
    MessageGroupAdapter            adapter;
    /**
     * Non-null while a load is pending; loadGroups starts nothing new until the worker or cancel
     * sets it back to null.
     */
    private PairOfMessagesListsThread loadTask        = null;
    private BroadcastReceiver      newMessageReceiver = new BroadcastReceiver()
                                                      {
                                                          @Override
                                                          public void onReceive(final Context context,
                                                                                final Intent intent)
                                                          {
                                                              Log.i(TAG, "received new message broadcast in MessageGroupFragment");
                                                              // If a load is already running, this request is
                                                              // dropped rather than queued.
                                                              loadGroups();
                                                          }
                                                      };

    /**
     * Runs on the UI thread with a finished loader and replaces any previous adapter rather than
     * updating it. The empty view shows only when both lists are empty; for example, three groups
     * with messages and none without hides it.
     */
    private void bindGroups(PairOfMessagesListsThread msgLists)
    {
        // toggles the empty view
        if (MapUtils.isEmptyCollection(msgLists.vehiclesWithMessages)
                && MapUtils.isEmptyCollection(msgLists.vehiclesWithoutMessages))
        {
            AnimationUtils.setVisible(emptyView, true);
        }
        else
        {
            AnimationUtils.hide(emptyView);
        }
        // setup adapter
        adapter = new MessageGroupAdapter(msgLists.vehiclesWithMessages, msgLists.vehiclesWithoutMessages, dataType);
        recyclerView.setAdapter(adapter);
        // sets action listener
        if (dataType == TYPE_VEHICLES)
        {
            // Vehicle rows pass both ids to the messaging screen, which reads them back as
            // VEHICLE_ID and DRIVER.
            adapter.setGroupActionListener(new MessageGroupAdapter.GroupActionListener()
            {
                @Override
                public void onVehicleGroupClicked(int position, int vehicleID, int driverID)
                {
                    Bundle b = new Bundle();
                    b.putInt("VEHICLE_ID", vehicleID);
                    b.putInt("DRIVER", driverID);
                    NavigationActivity.changeFragment(MessageGroupFragment.this.getActivity(), ScreenType.MESSAGING, b);
                }
            });
        }
        else
        {
            // Driver rows, used for every non-vehicle type, pass only the driver id.
            adapter.setGroupActionListener(new MessageGroupAdapter.GroupActionListener()
            {
                @Override
                public void onGroupClicked(int position, int driverID)
                {
                    Bundle b = new Bundle();
                    b.putInt("DRIVER", driverID);
                    NavigationActivity.changeFragment(MessageGroupFragment.this.getActivity(), ScreenType.MESSAGING, b);
                }
            });
        }
    }

    /**
     * Stores the type in the arguments so onCreate can read it back, including after the system
     * recreates the fragment.
     */
    public static Fragment newInstance(final int type)
    {
        Fragment fragment = new MessageGroupFragment();
        Bundle args = new Bundle();
        args.putInt("dataType", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing dataType argument falls back to vehicle groups.
        dataType = getArguments().getInt("dataType", TYPE_VEHICLES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        progressView = rootView.findViewById(R.id.progressView);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        emptyView = rootView.findViewById(R.id.emptyview_contener);

        return rootView;

    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppBroadcasts.unregisterReceiver(getActivity(), newMessageReceiver);
        // cancel also clears loadTask, so the next onResume starts a fresh load.
        if (loadTask != null)
        {
            loadTask.cancel();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause limits broadcasts to the visible period,
        // and the load on every resume refreshes the groups when the screen is shown again.
        AppBroadcasts.registerNewMessageReceiver(getActivity(), newMessageReceiver);
        loadGroups();
    }

    @Override
    public void runAfterHide(final AnimationUtils.AnimationEndListener2 listener)
    {

        // Stopping the pending load first means a load whose queries are still running discards
        // its result instead of rebinding the list being hidden.
        if (loadTask != null)
        {
            loadTask.cancel();
        }

        // Each branch below calls the listener exactly once: immediately, after a fixed 550 ms
        // delay once the visible rows are updated, or when the empty view's hide animation ends.
        if (!AnimationUtils.animationsEnabled)
        {
            listener.onAnimationEnd();
            return;
        }

        if (adapter != null && adapter.getItemCount() > 0)
        {
            adapter.updateVisibleItems();
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    listener.onAnimationEnd();
                }
            }, 550);
        }
        else if (emptyView != null)
        {
            AnimationUtils.hideAnimated(emptyView, new AnimationUtils.AnimationEndListener2()
            {
                @Override
                public void onAnimationEnd()
                {
                    listener.onAnimationEnd();
                }
            });
        }
        else
        {
            listener.onAnimationEnd();
        }
    }

    public void loadGroups()
    {
        if (loadTask == null)
        {
            loadTask = new PairOfMessagesListsThread(dataType);
            loadTask.start();
        }
    }

    @Override
    public String getTitle(final Context context)
    {
        return context.getResources().getString(R.string.messages);
    }

    /**
     * Holds both query results and runs the queries on its own thread; bindGroups reads the two
     * list fields only after run has assigned them and posted to the UI thread.
     */
    private class PairOfMessagesListsThread implements Runnable
    {
        List<MessageGroup> vehiclesWithMessages;
        List<MessageGroup> vehiclesWithoutMessages;
        private Thread     thread;
        private final int  type;
        /**
         * Set by start and cancel and read by the worker after its queries, so an AtomicBoolean
         * carries the flag between threads.
         */
        private AtomicBoolean running = new AtomicBoolean(false);

        PairOfMessagesListsThread(final int type)
        {
            this.type = type;
        }

        private void updateUi()
        {
            progressView.setVisibility(View.GONE);
            bindGroups(this);
        }

        public void cancel()
        {
            running.set(false);
            thread.interrupt();
            // allows a later load to start again
            loadTask = null;
        }

        public void start()
        {
            progressView.setVisibility(View.VISIBLE);
            // Set here, not in run(), so a cancel before the worker starts is not undone.
            running.set(true);
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run()
        {
            if (type == TYPE_VEHICLES)
            {
                vehiclesWithMessages = DAO.getAllVehiclesWithMessages();
                vehiclesWithoutMessages = DAO.getAllVehiclesWithoutMessages(vehiclesWithMessages);
            }
            else
            {
                vehiclesWithMessages = DAO.getAllDriversWithMessages();
                vehiclesWithoutMessages = DAO.getAllDriversWithoutMessages(vehiclesWithMessages);
            }

            // cancel does not stop the queries themselves; this check alone decides whether their
            // result is used.
            if (running.get())
            {
                // Cleared before posting, so a broadcast that arrives while the UI update is still
                // queued can already start the next load.
                loadTask = null;
                try
                {
                    // requireActivity throws IllegalStateException when the fragment is no longer
                    // attached; that case is logged and the result is dropped.
                    requireActivity().runOnUiThread(() -> updateUi());
                }
                catch (IllegalStateException e)
                {
                    SentryLogcatAdapter.e(TAG, "MassageGroup PairOfMessagesListsThread ", e);
                }
            }
        }
    }

}
