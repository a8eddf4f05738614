/*
 * Shows a conversation's messages as chat bubbles in a RecyclerView, with each bubble's side,
 * colours and progress indicator chosen from the message status. Creating the adapter copies the
 * initial messages and starts a background task. That task marks unseen incoming messages as
 * viewed, saves them and reports their ids to the server. setMessages later replaces the initial
 * batch and sorts the whole list by time, while addMessage appends single messages at the end. The
 * RecyclerView stored on attachment is used only to animate visible rows in updateVisibleItems.
 */
package com.brisazo.monarch.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fleet.AnimationUtils;
import app.fleet.ListItemAnimator;
import app.fleet.MapUtils;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.conntections.NewMessageWorker;
import com.brisazo.monarch.model.SimpleMessage;
import com.brisazo.monarch.sugarModel.Message;

import app.network.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private static final String TAG = MessageListAdapter.class.getName();

    /**
     * Displayed messages in display order. setMessages leaves them sorted oldest first, while
     * addMessage appends without sorting.
     */
    private List<Message> messages = new ArrayList<>();
    private RecyclerView recyclerView;
    private ListItemAnimator reverseHelper = new ListItemAnimator("REVERSED");
    /**
     * The list passed to the constructor, kept so setMessages can remove exactly those entries. It
     * is never reassigned, so each setMessages call removes the same ones.
     */
    private List<Message> initialMessages;

    public MessageListAdapter(List<Message> initialMessages) {
        this.initialMessages = initialMessages;
        this.messages.addAll(initialMessages);
        // Marking runs once, on the initial batch only; messages from setMessages or addMessage
        // are not marked here.
        new MarkAsReadTask().execute(initialMessages);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView dateView;
        private final TextView bodyView;
        private final TextView senderView;

        private final RelativeLayout backgroundLayout;
        private View progressBar;

        /**
         * Expansion state belongs to the holder and flips on each tap: the date line grows from 0
         * to 14dp, or collapses back.
         */
        private boolean expanded = false;

        @Override
        public void onClick(View v) {
            if (!expanded) {
                AnimationUtils.expand(dateView, 0, MapUtils.dpToPx(dateView.getContext(), 14));
            } else {
                AnimationUtils.collapse(dateView);
            }
            expanded = !expanded;
        }

        MessageViewHolder(View item) {
            super(item);
            item.setOnClickListener(this);
            dateView = item.findViewById(R.id.message_date);
            this.bodyView = (TextView) item.findViewById(R.id.message_body);
            senderView = item.findViewById(R.id.message_sender);
            backgroundLayout = item.findViewById(R.id.message_background);
            progressBar = item.findViewById(R.id.message_progress_bar);

        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new MessageViewHolder(inflater.inflate(R.layout.message_list_item, parent, false));
    }


    /**
     * Dispatch messages get an end-aligned, upper-case sender line. Every other type, including a
     * null type, gets a start-aligned line in normal case.
     */
    private void bindSender(MessageViewHolder viewHolder, Message message) {
        if (message.messageType != null && message.messageType.equals(Message.DISPATCH)) {
            viewHolder.senderView.setGravity(Gravity.END);
            viewHolder.senderView.setAllCaps(true);
        } else {
            viewHolder.senderView.setGravity(Gravity.START);
            viewHolder.senderView.setAllCaps(false);
        }
        viewHolder.senderView.setText(message.userName);
    }

    /**
     * add element
     */
    public void addMessage(Message message) {
        // Appends at the end without re-sorting and notifies only the inserted row.
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder viewHolder, int position) {
        Message message = messages.get(position);

        // Each branch sets the background and both text colours, since a recycled holder keeps
        // whatever a previous message set. Incoming statuses get the left bubble with black text.
        // WAITING, UNREAD, READ and any unknown status get the right bubble with white text. The
        // important variants use their own drawables.
        switch (message.getStatus()) {
            case Message.NOT_MINE:
                viewHolder.backgroundLayout.setBackgroundResource(R.drawable.message_left_background);
                viewHolder.dateView.setTextColor(Color.BLACK);
                viewHolder.bodyView.setTextColor(Color.BLACK);
                break;
            case Message.WAITING:
            case Message.UNREAD:
            case Message.READ:
                viewHolder.backgroundLayout.setBackgroundResource(R.drawable.message_right_background);
                viewHolder.dateView.setTextColor(Color.WHITE);
                viewHolder.bodyView.setTextColor(Color.WHITE);
                break;
            case Message.NOT_MINE_IMPORTANT:
                viewHolder.backgroundLayout.setBackgroundResource(R.drawable.message_left_background_important);
                viewHolder.dateView.setTextColor(Color.BLACK);
                viewHolder.bodyView.setTextColor(Color.BLACK);
                break;
            case Message.WAITING_IMPORTANT:
            case Message.UNREAD_IMPORTANT:
            case Message.READ_IMPORTANT:
                viewHolder.backgroundLayout.setBackgroundResource(R.drawable.message_right_background_important);
                viewHolder.dateView.setTextColor(Color.WHITE);
                viewHolder.bodyView.setTextColor(Color.WHITE);
                break;
            default:
                viewHolder.backgroundLayout.setBackgroundResource(R.drawable.message_right_background);
                viewHolder.dateView.setTextColor(Color.WHITE);
                viewHolder.bodyView.setTextColor(Color.WHITE);
        }
        // Copies the body colours just set by the switch, so this line must stay after it.
        viewHolder.senderView.setTextColor(viewHolder.bodyView.getTextColors());

        viewHolder.dateView.setText(message.getDateTimeFormatted(viewHolder.bodyView.getContext()));
        // The progress indicator shows only for the two WAITING statuses.
        if (message.getStatus() == Message.WAITING || message.getStatus() == Message.WAITING_IMPORTANT) {
            AnimationUtils.show(viewHolder.progressBar);
        } else {
            AnimationUtils.hide(viewHolder.progressBar, true);
        }
        viewHolder.bodyView.setText(message.message);
        MapUtils.setCardMargins(viewHolder, true, getItemCount());
        bindSender(viewHolder, message);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Replaces the initial messages with the given ones and sorts all by time.
     */
    public void setMessages(List<Message> messages) {
        // Drops the constructor's messages, then any entry equal to an incoming one by
        // Message.equals, and only then adds the incoming list. A message present in both lists
        // therefore appears once. Messages added through addMessage that are absent from the new
        // list remain.
        this.messages.removeAll(initialMessages);
        this.messages.removeAll(messages);
        this.messages.addAll(messages);
        Collections.sort(this.messages, (message1, message2) -> compareByTimestamp(message1, message2));
        notifyDataSetChanged();
    }

    /**
     * Orders oldest first: timestamps 1000 and 1060 give -60, which puts the first message ahead.
     * The difference is cast to int before being returned.
     */
    private static int compareByTimestamp(Message message1, Message message2) {
        return (int) (message1.timestampInSeconds - message2.timestampInSeconds);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Runs on a background thread via AsyncTask. The Message objects it updates are the same ones
     * held in the adapter's list.
     */
    private class MarkAsReadTask extends AsyncTask<List<Message>, Void, Void> {
        @SafeVarargs
        @Override
        protected final Void doInBackground(List<Message>... params) {
            if (params[0] == null) {
                return null;
            }
            List<String> ids = new ArrayList<>();
            for (Message m : params[0]) {
                // Only incoming messages not yet viewed are collected. Each is flagged as viewed
                // and saved locally before the server is told.
                if (m.viewed == false && (m.getStatus() == Message.NOT_MINE || m.getStatus() == Message.NOT_MINE_IMPORTANT)) {
                    ids.add("" + m.messageId);
                    m.viewed = true;
                    NewMessageWorker.saveMessage(m, true);
                }
            }
            // With nothing to mark, no request is sent.
            if (ids.isEmpty()) {
                return null;
            }
            // The request is queued asynchronously and its outcome is only logged; a failure does
            // not undo the local viewed flags.
            ApiClient.getMonarchApi().markMessagesRead(ids, MonarchApplication
                    .getAccessToken()).enqueue(new Callback<SimpleMessage>() {
                @Override
                public void onResponse(Call<SimpleMessage> call, Response<SimpleMessage> response) {
                    if (response.isSuccessful()) {
                        Log.i(TAG, "Marking as read success");
                    } else {
                        SentryLogcatAdapter.d(TAG, "Marking as read failure");
                    }
                }

                @Override
                public void onFailure(Call<SimpleMessage> call, Throwable t) {
                    SentryLogcatAdapter.d(TAG, "Marking as read failure");
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Plays the reversed exit animation on each visible child, indexed by its place among the
     * visible children.
     */
    public void updateVisibleItems() {
        if (recyclerView != null && recyclerView.getChildCount() > 0) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                reverseHelper.animateExit(recyclerView.getChildAt(i), i);
            }
        }
    }

}
