/*
 * Compound view for typing and sending dispatch messages. XML attributes optionally turn on
 * canned-message chips and a preview of a vehicle's last message. init reads the attributes,
 * inflates the layout and wires the buttons. sendMessage builds a local Message with a negative
 * id, saves it as unsent and posts it to the API, reporting first a queued event and then a result
 * through a listener. Receivers registered on attach keep the send button alpha, chip visibility
 * and last-message preview in step with network, soft-keyboard and new-message broadcasts.
 * setVehicleID sets the target vehicle; with the default 0 the message carries no vehicle.
 */
package com.brisazo.monarch.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.ChipAdapter;
import com.brisazo.monarch.conntections.NewMessageWorker;
import com.brisazo.monarch.model.SimpleMessage;
import com.brisazo.monarch.model.UserMessage;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Message;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;

import app.network.ApiClient;
import app.network.NetworkUtils;

import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.MapUtils;
import app.fleet.ScreenType;

import login.LoginHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageSendBox extends RelativeLayout {

    private EditText messageEditText;
    private ImageView sendButton, importantButton;
    private boolean important;
    private boolean showCannedMessages;
    private boolean showLastMessage;
    /**
     * Static and rewritten by every init as 8 dp in pixels, so all instances share one value.
     */
    public static int spacingPx = 0;
    private View lastMessageView;
    private RecyclerView cannedMessagesList;
    /**
     * Becomes true once openMessaging slides the box away on a small screen. It is read through
     * getTranslated.
     */
    private boolean translated = false;
    /**
     * Stays 0 until setVehicleID is called. sendMessage only attaches a vehicle when the id is
     * positive.
     */
    private int vehicleId = 0;

    public ChipAdapter cannedMessagesAdapter;
    /**
     * At most one watcher is attached at a time. Each chip selection replaces it.
     */
    private TextWatcher textWatcher;
    private MessageSendingListener messageSendingListener;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSendButtonState();
        }
    };

    /**
     * The chip list is hidden while the extra reports VISIBLE and shown otherwise. A missing extra
     * counts as false and shows the list. The early return is needed because cannedMessagesList is
     * only looked up when showCannedMessages is set.
     */
    private BroadcastReceiver cannedVisibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!showCannedMessages) {
                return;
            }
            if (intent.getBooleanExtra("VISIBLE", false)) {
                cannedMessagesList.setVisibility(GONE);
            } else {
                cannedMessagesList.setVisibility(VISIBLE);
            }
        }
    };

    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!showLastMessage) {
                return;
            }
            // Re-running setVehicleID with the current id reloads the preview from the database.
            setVehicleID(vehicleId);
        }
    };

    public MessageSendBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void getCannedMessages() {
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch the
        // views directly. A failed request or an empty list hides the chip row.
        ApiClient.getMonarchApi().getCannedMessages(LoginHelper.sessionToken).enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                if (!response.isSuccessful() || MapUtils.isEmptyCollection(response.body())) {
                    cannedMessagesList.setVisibility(GONE);
                    return;
                }

                cannedMessagesAdapter = new ChipAdapter(response.body());
                cannedMessagesList.setAdapter(cannedMessagesAdapter);
                cannedMessagesAdapter.setOnChipSelectListener(new ChipAdapter.ChipSelectListener() {
                    @Override
                    public void onChipSelected(int position, String message) {
                        // The old watcher is removed before setText so the programmatic text
                        // change cannot clear the selection just made.
                        if (textWatcher != null) {
                            messageEditText.removeTextChangedListener(textWatcher);
                        }
                        messageEditText.setText(message);
                        // Added only after setText, so it fires on the user's next edit. It then
                        // clears the chip highlight and removes itself, acting once.
                        textWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                messageEditText.removeTextChangedListener(textWatcher);
                                cannedMessagesAdapter.clearSelection();
                            }
                        };

                        messageEditText.addTextChangedListener(textWatcher);
                    }
                });
            }

            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
                cannedMessagesList.setVisibility(GONE);
            }
        });
    }

    private void init(Context context, AttributeSet attrs) {
        spacingPx = MapUtils.dpToPx(context, 8);
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.messageSendBoxAttrs, 0, 0);
        try {
            // Both features default to off when the attribute is absent.
            showCannedMessages = typedArray.getBoolean(R.styleable.messageSendBoxAttrs_showCannedMessages, false);
            showLastMessage = typedArray.getBoolean(R.styleable.messageSendBoxAttrs_showLastMessage, false);
        } finally {
            typedArray.recycle();
        }
        inflate(context, R.layout.message_send_layout, this);
        messageEditText = findViewById(R.id.message_edit_text);
        sendButton = findViewById(R.id.send_image_view);
        importantButton = findViewById(R.id.important_image_view);
        lastMessageView = findViewById(R.id.last_message);

        // important starts false, so the grey icon is shown first.
        updateImportantIcon();

        importantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                important = !important;
                updateImportantIcon();
            }
        });

        setClipChildren(false);
        setClipToPadding(false);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent and the text is kept when updateOnlineState returns false.
                if (!DownloadingActivity.updateOnlineState(getContext())) {
                    return;
                }

                String message = messageEditText.getText().toString();

                // The wrapper clears the input only once the message is queued, and forwards both
                // events to the outer listener when one has been set.
                sendMessage(getContext(), message, vehicleId, important, new MessageSendingListener() {
                    @Override
                    public void onMessageQueued(Message m) {
                        if (messageSendingListener != null) {
                            messageSendingListener.onMessageQueued(m);
                        }
                        messageEditText.setText("");
                    }

                    @Override
                    public void onSendResult(Message m, boolean success) {
                        if (messageSendingListener != null) {
                            messageSendingListener.onSendResult(m, success);
                        }
                    }
                });
            }
        });

        // The chip row is made visible before the fetch completes. getCannedMessages hides it
        // again if nothing comes back.
        if (showCannedMessages) {
            cannedMessagesList = findViewById(R.id.canned_messages_container);
            cannedMessagesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            getCannedMessages();
            cannedMessagesList.setVisibility(VISIBLE);
        }
        if (showLastMessage) {
            lastMessageView.setVisibility(VISIBLE);
            lastMessageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMessaging();
                }
            });
        }

    }

    private void updateSendButtonState() {
        if (NetworkUtils.isConnected(getContext())) {
            sendButton.setAlpha(1.0f);
        } else {
            // Offline only dims the button to 0.6. Clicks are still handled by the online check
            // above.
            sendButton.setAlpha(.6f);
        }
    }

    private void openMessaging() {
        // On large screens the messaging fragment is opened without any animation.
        if (NavigationActivity.isLargeScreen) {
            Bundle bundle = new Bundle();
            bundle.putInt("VEHICLE_ID", vehicleId);
            NavigationActivity.changeFragment(getContext(), ScreenType.MESSAGING, bundle);
            return;
        }
        translated = true;
        AnimationUtils.animateHeight(lastMessageView, lastMessageView.getHeight(), 0, null, false);
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        int top = location[1];
        // Target on-screen top for the box is screen height minus box height plus card_spacing
        // minus canned_messages_height, and the box moves by the gap from its current top. For
        // example, screen 1920, box 300, spacing 16, canned 48 gives a target of 1588; from a top
        // of 1000 it slides 588 px down. The context must be an Activity for the cast.
        int move = (int) (MapUtils.screenHeight((Activity) getContext()) -
                MessageSendBox.this.getHeight() + getContext().getResources().getDimension(R.dimen.card_spacing)
                - getContext().getResources().getDimension(R.dimen.canned_messages_height));
        MessageSendBox.this
                .animate().setDuration(300)
                .translationYBy(move - top);

        Bundle bundle = new Bundle();
        bundle.putInt("VEHICLE_ID", vehicleId);
        bundle.putBoolean("MOVED_FROM_VEHICLE_DETAILS", true);
        NavigationActivity.changeFragment(getContext(), ScreenType.MESSAGING, bundle);

    }

    private void updateImportantIcon() {
        if (important) {
            importantButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_red_32dp));
        } else {
            importantButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_exclamation_grey_32dp));
        }
    }

    /**
     * Static so it can be used without a view. Blank text returns without calling either listener
     * method. The listener is called without a null check, so it must not be null.
     */
    public static void sendMessage(final Context context, String message, int vehicleId, boolean important, final MessageSendingListener messageSendingListener) {
        if (MapUtils.isBlank(message)) {
            return;
        }
        final Message newMessage = new Message();
        if (vehicleId > 0) {
            Vehicle vehicle = DAO.getVehicleById(vehicleId);
            newMessage.vehicleId = vehicleId;
            newMessage.vehicleName = vehicle.getVehicleName();
        }
        newMessage.userName = AccountAuthenticator.getCurrentUserName();
        newMessage.message = message;

        // The stored counter is decremented so each local message gets a new negative id. With
        // nothing stored, the default -1 gives -2, then -3, and so on. The new value is written
        // back right away.
        int lastMessageId = MonarchApplication.getPreferences(context).getInt("LAST_MY_MESSAGE_ID", -1);
        lastMessageId--;
        newMessage.messageId = lastMessageId;
        MonarchApplication.getPreferences(context).edit().putInt("LAST_MY_MESSAGE_ID", lastMessageId).apply();

        newMessage.setCurrentDate();
        newMessage.priority = important;
        newMessage.viewed = false;
        newMessage.sent = false;
        newMessage.messageType = "Dispatch";

        final UserMessage userMessage = new UserMessage(newMessage);

        // The response is posted to the main thread, so when this runs on the main thread
        // onMessageQueued below fires before onSendResult.
        final Call<SimpleMessage> call = ApiClient.getMonarchApi().sendMessage(userMessage, LoginHelper.sessionToken);
        call.enqueue(new Callback<SimpleMessage>() {
            @Override
            public void onResponse(Call<SimpleMessage> call, Response<SimpleMessage> response) {
                // A reply whose message is "0" counts as a failure. On success the message is
                // saved again with sent set to true.
                if (response.isSuccessful() && response.body() != null && !response.body().getMessage().equals("0")) {

                    newMessage.sent = true;
                    NewMessageWorker.saveMessage(newMessage, true);
                    messageSendingListener.onSendResult(newMessage, true);
                } else {
                    messageSendingListener.onSendResult(newMessage, false);
                }
            }

            @Override
            public void onFailure(Call<SimpleMessage> call, Throwable t) {
                messageSendingListener.onSendResult(newMessage, false);
            }
        });
        // The local unsent copy is saved straight after the request is enqueued, whatever the
        // request's outcome.
        NewMessageWorker.saveMessage(newMessage, false);
        messageSendingListener.onMessageQueued(newMessage);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The network receiver is always registered. The other two are registered only when their
        // feature is on.
        AppBroadcasts.registerInternetStatusReceiver(getContext(), networkReceiver);
        if (showCannedMessages) {
            AppBroadcasts.registerSoftKeyboardReceiver(getContext(), cannedVisibilityReceiver);
        }
        if (showLastMessage) {
            AppBroadcasts.registerNewMessageReceiver(getContext(), newMessageReceiver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // All three receivers are passed to unregister, including any that were never registered.
        AppBroadcasts.unregisterReceiver(getContext(), networkReceiver);
        AppBroadcasts.unregisterReceiver(getContext(), cannedVisibilityReceiver);
        AppBroadcasts.unregisterReceiver(getContext(), newMessageReceiver);
        super.onDetachedFromWindow();
    }

    public void setVehicleID(int vehicleId) {
        this.vehicleId = vehicleId;
        if (showLastMessage) {
            // The last element of the returned list is treated as the latest message.
            List<Message> messages = DAO.getMessagesByVehicleID(vehicleId);

            TextView lastMessageTitle = findViewById(R.id.last_message_title);
            String lastMessageTitleString = "<b>" + getContext().getString(R.string.conversation) + "</b>";

            if (!MapUtils.isEmptyCollection(messages)) {
                Message lastMessage = messages.get(messages.size() - 1);
                String messageText = lastMessage.message;

                // For the user's own message, the bold title is kept and the text follows on a new
                // line after an accent-coloured "You:" label. For someone else's message, the
                // title is replaced by the bare text and the input hint becomes the reply label.
                // With no messages, only the bold title is shown.
                if (lastMessage.isMine()) {
                    String whoSent = getContext().getResources().getString(R.string.you) + ": ";
                    whoSent = MapUtils.wrapAccentColor(getContext(), whoSent);
                    lastMessageTitleString += "<br>" + whoSent + messageText;
                } else {
                    lastMessageTitleString = messageText;
                    messageEditText.setHint(R.string.reply_label);
                }
            }

            // The string is parsed as HTML, so the bold, line-break and accent markup take effect.
            lastMessageTitle.setText(Html.fromHtml(lastMessageTitleString));
        }
    }

    public boolean getTranslated() {
        return translated;
    }

    /**
     * An abstract class rather than an interface, so callers only need to implement onSendResult.
     * onMessageQueued defaults to doing nothing.
     */
    public abstract static class MessageSendingListener {
        public void onMessageQueued(Message m) {
        }

        public abstract void onSendResult(Message m, boolean result);
    }

    public void setMessageSendingListener(MessageSendingListener messageSendingListener) {
        this.messageSendingListener = messageSendingListener;
    }
}
