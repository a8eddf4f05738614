/*
 * Shows one conversation: a header card for the vehicle, its message history in a reversed list,
 * and a send box for new messages. History has two sources: refreshHeader builds the adapter from
 * locally stored messages on the first resume, and loadMessages fetches pages of 20 from the API,
 * starting in onViewCreated and continuing on each swipe-to-refresh. A new-message broadcast
 * refreshes the header and, when the message belongs to another conversation, updates the unread
 * count in the side menu. runWhenLoaded and runAfterHide animate the header, list and send box in
 * and out and report completion through the given listener.
 */
package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.MessageListAdapter;
import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Message;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.MessageSendBox;
import com.brisazo.monarch.views.StripedLeftRelativeLayout;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.MapUtils;
import app.fleet.ScreenType;
import icons.IconCache;
import app.network.ApiClient;

import io.sentry.android.core.SentryLogcatAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class VehicleMessagesFragment extends BaseListFragment
{
    public static final String             TAG              = VehicleMessagesFragment.class.getSimpleName();
    /**
     * Conversation keys read from the arguments in onCreateView; 0 means absent, and refreshHeader
     * treats only positive values as set.
     */
    private int                            vehicleId        = 0;
    private int                            driverId         = 0;
    private StripedLeftRelativeLayout      vehicleCard;
    private TextView                       vehicleNameView;
    private TextView                       driverNameView;
    private ImageView                      vehicleTypeImage;
    private MessageSendBox                 sendBox;
    private SwipeRefreshLayout             swipeRefresh;
    /**
     * Defaults to -1; refreshHeader creates an empty adapter only for a positive value.
     */
    private int                            dataType         = -1;
    /**
     * Read from the arguments; it skips the send box entry animation and enables the landscape
     * send box layout.
     */
    private boolean                        movedFromVehicleDetails;
    /**
     * Number of 20-message pages received so far, which sets the offset of the next request.
     */
    private int                            page             = 0;
    RecyclerView                           recyclerView;
    MessageListAdapter                     adapter;
    private View                           receiverContainer;
    // network
    private Call<List<Message>>            messagesCall;
    private BroadcastReceiver              newMessageReceiver = new BroadcastReceiver()
                                                              {
                                                                  @Override
                                                                  public void onReceive(final Context context,
                                                                                        final Intent intent)
                                                                  {
                                                                      refreshHeader();
                                                                      int currentVehicleId = intent
                                                                                                   .getIntExtra("NEW_MESSAGE_VEHICLE_ID",
                                                                                                                0);
                                                                      int currentDriverId = intent
                                                                                                  .getIntExtra("NEW_MESSAGE_DRIVER_ID", 0);
                                                                      // Either id differing counts as another
                                                                      // conversation, so only the side menu badge is
                                                                      // updated, with a fresh count from the database; for
                                                                      // example, the same vehicle with driver 5 instead of
                                                                      // 3 updates the badge.
                                                                      if ((vehicleId != currentVehicleId || driverId != currentDriverId) && getActivity() != null)
                                                                      {
                                                                          int unreadMessages = DAO.getAllUnreadMessagesCount();
                                                                          ((NavigationActivity) getActivity()).sideMenu.setMessageCount(unreadMessages);
                                                                      }
                                                                  }
                                                              };

    private void handleMessagesResponse(final Response<List<Message>> response, final boolean scrollToNewest)
    {
        if (response.body() != null)
        {
            // Only a page that arrived moves on to the next one.
            page += 1;
            adapter.setMessages(response.body());

            // The count check keeps the scroll target from becoming -1 on an empty list. The flag
            // is true only for the first load from onViewCreated, which scrolls to the newest
            // item; a swipe reload does not.
            if (scrollToNewest && adapter.getItemCount() > 0)
            {
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        }
        else
        {
            // Retrofit leaves the body null for unsuccessful HTTP responses; page stays the same,
            // so the next swipe asks for the same offset again.
            Log.d(TAG, "There is no message history for vehicle: " + vehicleId);
        }
    }

    private void adjustSendBoxLayout()
    {
        // Applies only when opened from vehicle details in landscape. For a screen 1920 pixels
        // wide, both calls receive 960 as the offset, and the second also receives the full 1920.
        if (movedFromVehicleDetails)
        {
            if (MapUtils.isLandscape(getActivity()))
            {
                int screenWidth = MapUtils.screenWidth((Activity) getContext());
                AnimationUtils.setLeftOffset(sendBox, screenWidth / 2);
                AnimationUtils.setOffsetsAndWidth(sendBox, screenWidth / 2, screenWidth);
            }
        }
    }

    private void loadMessages(final boolean scrollToNewest)
    {
        // Requests 20 messages starting at page * 20 for this vehicle; after two pages have
        // arrived, page is 2 and the offset is 40. driverId is not sent.
        messagesCall = ApiClient.getMonarchApi().getMessages(20, page * 20, MonarchApplication.getAccessToken(),
                                                                    vehicleId);
        // Each call replaces messagesCall, so onDestroyView can cancel only the latest request.
        messagesCall.enqueue(createMessagesCallback(scrollToNewest));
    }

    /**
     * Both outcomes stop the refresh spinner before anything else.
     */
    private Callback<List<Message>> createMessagesCallback(final boolean scrollToNewest)
    {
        return new Callback<List<Message>>()
        {
            @Override
            public void onFailure(final Call<List<Message>> call,
                                  final Throwable t)
            {
                onPageLoadFinished();
                // page is left unchanged on failure, so a retry asks for the same offset.
                SentryLogcatAdapter.e(TAG, t.getMessage(), t);
            }

            @Override
            public void onResponse(final Call<List<Message>> call,
                                   final Response<List<Message>> response)
            {
                onPageLoadFinished();
                handleMessagesResponse(response, scrollToNewest);
            }
        };
    }

    /**
     * page is not reset here, so each swipe requests the page after the last one that arrived.
     */
    private void reloadMessages()
    {
        loadMessages(false);
    }

    /**
     * The clicked view is unused; navigation happens only when the vehicle exists in the local
     * database, and otherwise the tap does nothing.
     */
    private void openVehicleDetails(final View v)
    {
        Vehicle vehicle = DAO.getVehicleById(vehicleId);
        if (vehicle != null)
        {
            Bundle b = new Bundle();
            b.putInt("VEHICLE_ID", vehicle.getVehicleId());
            NavigationActivity.changeFragment(getActivity(), ScreenType.VEHICLE, b);
        }
    }

    /**
     * Runs after success and failure alike.
     */
    private void onPageLoadFinished()
    {
        swipeRefresh.setRefreshing(false);
    }

    private void updateVehicleIcon(final Vehicle vehicle)
    {
        // Picks the image in this order: the built-in drawable for the vehicle type when no custom
        // icon is stored, else the cached bitmap keyed by the icon's truck type id, else a Glide
        // download from the icon's download address into the view.
        CustomIcon icon = DAO.getIcon(vehicle.getVehicleType());
        if (icon == null)
        {
            Drawable drawable = Vehicle.getCarDrawable(getContext(), vehicle.getVehicleType());
            vehicleTypeImage.setImageDrawable(drawable);
        }
        else
        {
            Bitmap bitmap = IconCache.loadBitmap(Integer.toString(icon.getTruckTypeId()), icon.getImagePath());
            if (bitmap == null)
            {
                Glide.with(vehicleTypeImage).load(icon.getDownload()).into(vehicleTypeImage);
            }
            else
            {
                vehicleTypeImage.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dataType = getArguments().getInt("dataType", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_messaging, container, false);

        // This fragment's own argument keeps the value, while the activity's flag of the same name
        // is reset to false right after reading.
        movedFromVehicleDetails = getArguments().getBoolean("MOVED_FROM_VEHICLE_DETAILS", false);
        getDownloadingActivity().putFlag("MOVED_FROM_VEHICLE_DETAILS", false);
        vehicleId = getArguments().getInt("VEHICLE_ID", 0);
        driverId = getArguments().getInt("DRIVER", 0);

        receiverContainer = rootView.findViewById(R.id.message_receiver_contener);

        vehicleCard = (StripedLeftRelativeLayout) rootView.findViewById(R.id.message_receiver_background);
        driverNameView = (TextView) vehicleCard.findViewById(R.id.driver_name_text_view);
        vehicleNameView = (TextView) vehicleCard.findViewById(R.id.vehicle_name_text_view);
        vehicleTypeImage = (ImageView) vehicleCard.findViewById(R.id.vehicle_type_image_view);
        sendBox = (MessageSendBox) rootView.findViewById((R.id.message_send_box));
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

        receiverContainer
                         .findViewById(R.id.separator)
                         .setVisibility(View.GONE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // Reverse layout puts adapter position 0 at the bottom of the screen and fills upward.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);

        receiverContainer.setOnClickListener(view -> openVehicleDetails(view));

        sendBox.setMessageSendingListener(new MessageSendBox.MessageSendingListener()
        {
            @Override
            public void onMessageQueued(final Message message)
            {
                // adapter is null until refreshHeader first runs in onResume, and stays null when
                // no positive id or dataType is set; in that case a queued message is not shown.
                if (adapter != null)
                {
                    adapter.addMessage(message);
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
            }

            @Override
            public void onSendResult(final Message message,
                                     final boolean success)
            {
                if (success)
                {
                    // Only a confirmed send refreshes the header; the adapter already holds the
                    // queued message and is not rebuilt.
                    refreshHeader();
                }
            }
        });
        // configures the send box for the current vehicle
        sendBox.setVehicleID(vehicleId);

        // On large screens the vehicle card is hidden, though refreshHeader still fills its views.
        if (NavigationActivity.isLargeScreen)
        {
            vehicleCard.setVisibility(View.GONE);
        }
        else
        {
            vehicleCard.setVisibility(View.VISIBLE);
        }

        swipeRefresh.setOnRefreshListener(() -> reloadMessages());

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        if (messagesCall != null)
        {
            messagesCall.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered at most once at a time.
        AppBroadcasts.unregisterReceiver(getActivity(), newMessageReceiver);
    }

    @Override
    public String getTitle(final Context context)
    {
        // Returns null when there is no context, no vehicle id or no stored vehicle. Otherwise it
        // builds the messages string, then ": " and the accent-wrapped vehicle name if that is not
        // blank, then " (driver)" if the driver name is not blank; for example, vehicle V1 with a
        // blank driver gives the messages string followed by ": " and the wrapped V1.
        if (context == null)
        {
            return null;
        }

        String title = null;
        if (vehicleId != 0)
        {
            Vehicle vehicle = DAO.getVehicleById(vehicleId);
            if (vehicle != null)
            {
                String drivername = vehicle.getDriverName();
                String vehiclename = vehicle.getVehicleName();

                title = context.getString(R.string.messages);
                if (!MapUtils.isBlank(vehiclename))
                {
                    title += ": " + MapUtils.wrapAccentColor(context, vehiclename);
                }
                if (!MapUtils.isBlank(drivername))
                {
                    title += " (" + drivername + ")";
                }
            }
        }

        return title;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppBroadcasts.registerNewMessageReceiver(getActivity(), newMessageReceiver);
        // On the first resume, refreshHeader also creates the adapter from stored messages; API
        // pages are later passed to it through setMessages.
        refreshHeader();
    }

    @Override
    public void runWhenLoaded(final AnimationUtils.AnimationEndListener2 listener)
    {
        // Without animations the listener runs at once. With animations it runs when the header's
        // entry animation ends, while the list and send box animations run alongside without being
        // awaited.
        if (!AnimationUtils.animationsEnabled)
        {
            if (listener != null)
            {
                listener.onAnimationEnd();
            }
            return;
        }
        // receiver (vehicle)
        AnimationUtils.animateIn(receiverContainer, 0, 450, "UP", new AnimationUtils.AnimationEndListener2()
        {
            @Override
            public void onAnimationEnd()
            {
                if (listener != null)
                {
                    listener.onAnimationEnd();
                }
            }
        });
        // message list and send box
        AnimationUtils.animateRotation(recyclerView,
                                       135,
                                       315,
                                       "UP");
        // When opened from vehicle details, the send box keeps its place and gets the landscape
        // layout below instead.
        if (!movedFromVehicleDetails)
        {
            AnimationUtils.animateRotation(sendBox,
                                           270,
                                           179,
                                           "UP");
        }
        adjustSendBoxLayout();
    }

    @Override
    public void runAfterHide(final AnimationUtils.AnimationEndListener2 listener)
    {

        // Unlike the entry, exit completion waits on no animation: the listener fires after a
        // fixed 550 ms delay while the header and send box animate out.
        if (!AnimationUtils.animationsEnabled)
        {
            if (listener != null)
            {
                listener.onAnimationEnd();
            }
            return;
        }

        // The item count check skips updating visible rows when the list is empty or the adapter
        // was never created.
        if (adapter != null && adapter.getItemCount() > 0)
        {
            adapter.updateVisibleItems();
        }

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                if (listener != null)
                {
                    listener.onAnimationEnd();
                }
            }
        }, 550);

        // receiver
        AnimationUtils.animateOut(receiverContainer, 0, "UP", 450);

        // send box
        AnimationUtils.animateOut(sendBox, 270, "UP",
                                  179);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // First page load; passing true makes the response scroll to the newest message.
        loadMessages(true);
    }

    public void refreshHeader()
    {
        // Builds the adapter once, preferring the vehicle's stored messages, then the driver's,
        // then an empty list for a positive dataType; with none of these, the RecyclerView gets a
        // null adapter and adapter stays null.
        if (adapter == null)
        {
            if (vehicleId > 0)
            {
                adapter = new MessageListAdapter(DAO.getMessagesByVehicleID(vehicleId));
            }
            else if (driverId > 0)
            {
                adapter = new MessageListAdapter(DAO.getMessagesByDriverID(driverId));
            }
            else if (dataType > 0)
            {
                adapter = new MessageListAdapter(new ArrayList<>());
            }
            recyclerView.setAdapter(adapter);
        }

        // Only vehicle conversations update the header; a driver-only conversation leaves it as
        // inflated.
        if (vehicleId > 0)
        {
            // Only the fallback branch below uses this list.
            List<Message> messages = DAO.getMessagesByVehicleID(vehicleId);
            Vehicle vehicle = DAO.getVehicleById(vehicleId); // can be null
            if (vehicle != null && getActivity() != null)
            {
                getDownloadingActivity().setTitle(getTitle(getActivity()));
                // driverNameView receives the vehicle name and vehicleNameView receives the driver
                // name, and vehicleNameView is hidden when the driver name is blank.
                driverNameView.setText(vehicle.getVehicleName());
                vehicleCard.setCardBackgroundColor(vehicle.getMonarchColor(getContext()));
                updateVehicleIcon(vehicle);
                if (!MapUtils.isBlank(vehicle.getDriverName()))
                {
                    vehicleNameView.setText(vehicle.getDriverName());
                    vehicleNameView.setVisibility(View.VISIBLE);
                }
                else
                {
                    vehicleNameView.setVisibility(View.GONE);
                }
            }
            else if (messages.size() > 0)
            {
                // Without a stored vehicle or an attached activity, the header falls back to the
                // vehicle name carried by the first stored message, when that name is not blank.
                Message msg = messages.get(0);
                if (!MapUtils.isBlank(msg.vehicleName))
                {
                    driverNameView.setText(msg.vehicleName);
                }
            }
        }
    }
}
