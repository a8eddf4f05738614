/*
 * Runs as a WorkManager worker that, on each run, registers a receiver, starts one message
 * download, and resends stored unsent messages. The download path goes through syncMessages, then
 * MessageDownloader.load, which builds the request from stored preferences, then the callback from
 * createDownloadCallback, which marks the messages not viewed and records the last ids. The
 * callback then calls finish, which runs SentMessagesTask to save the messages and broadcast the
 * newest one. The static downloadInProgress flag keeps runs from overlapping downloads, and
 * Message.messageSemaphore plus the synchronized saveMessage serialize database writes. doWork
 * returns before any network callback completes.
 */
package com.brisazo.monarch.conntections;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.model.SimpleMessage;
import com.brisazo.monarch.model.UserMessage;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Message;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.orm.SugarRecord;

import app.fleet.AppBroadcasts;
import app.fleet.MapUtils;
import app.network.ApiClient;
import login.LoginHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("Instantiatable")
public class NewMessageWorker extends Worker {
    private final static String TAG = NewMessageWorker.class.getName();

    /**
     * Shared by all worker instances: set true in syncMessages before load and cleared only in
     * MessageDownloader.finish, which every callback outcome calls, so a later run skips
     * downloading while a request is pending.
     */
    static boolean downloadInProgress = false;

    /**
     * With justInDatabase true, rows with the same messageId and current owner are compared. An
     * equal row ends the method with NO_CHANGE, and any differing rows met before it stay deleted.
     * Otherwise every differing row is deleted and m is saved, giving NEW if none existed or
     * CHANGE if some did. With justInDatabase false, m is saved without lookup and NO_DATA is
     * returned. If interrupted while waiting, the method returns null.
     */
    public static synchronized SaveResult saveMessage(final Message m, final boolean justInDatabase) {
        final String currentUser = AccountAuthenticator.getCurrentUserName();
        try {
            Message.messageSemaphore.acquire();
            if (justInDatabase) {
                List<Message> ml = SugarRecord.find(Message.class, "message_id = ? AND owner = ?", Integer.toString(m.messageId), currentUser);
                if (MapUtils.isEmptyCollection(ml)) {
                    Log.d(TAG, "messages are new id=" + m.messageId + " => new in database");
                } else {
                    for (Message m2 : ml) {
                        if (m2.isEqual(m)) {
                            Log.d(TAG, "messages are equal id=" + m2.messageId + " => no changes in database");
                            // Each return path releases the semaphore itself, so any new early
                            // return needs its own release; a thrown error is released below.
                            Message.messageSemaphore.release();
                            return SaveResult.NO_CHANGE;
                        } else {
                            Log.d(TAG, "messages are not equal id=" + m2.messageId + " => swap in database");
                            m2.delete();
                        }
                    }
                }
                // Owner is set to the current user so the owner filter above matches this row on
                // the next save of the same message.
                m.owner = currentUser;
                m.save();
                if (MapUtils.isEmptyCollection(ml)) {
                    Message.messageSemaphore.release();
                    return SaveResult.NEW;
                } else {
                    Message.messageSemaphore.release();
                    return SaveResult.CHANGE;
                }
            } else {
                m.owner = currentUser;
                m.save();
                Message.messageSemaphore.release();
                return SaveResult.NO_DATA;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // A failed database write still lets the next save in.
            Message.messageSemaphore.release();
            throw e;
        }
        return null;
    }

    public enum SaveResult {NO_CHANGE, NEW, NO_DATA, CHANGE}

    /**
     * Inner class tied to the worker instance: the download callback fills messagesToProcess, and
     * SentMessagesTask copies each message it counts as new into newMessages.
     */
    abstract class MessageSync {
        ArrayList<Message> messagesToProcess = new ArrayList<>();
        ArrayList<Message> newMessages = new ArrayList<>();

        abstract void load(int userid);

        abstract void finish(boolean downloaded);

        /**
         * Saves with justInDatabase false, so each save that is not interrupted returns NO_DATA
         * and counts as new; for example, 3 downloaded messages give a result of 3.
         */
        class SentMessagesTask extends AsyncTask<Void, Void, Integer> {
            @Override
            protected final Integer doInBackground(Void... voids) {
                int newMessagesCount = 0;
                if (messagesToProcess != null) {
                    for (Message m : messagesToProcess) {
                        m.sent = true;
                        SaveResult saveResult = saveMessage(m, false);
                        if (saveResult == SaveResult.NEW || saveResult == SaveResult.NO_DATA) {
                            ++newMessagesCount;
                            newMessages.add(m);
                        }
                    }
                }
                return newMessagesCount;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A result above zero means newMessages has at least one entry, so the size - 1
                // index exists; with 3 new messages, index 2's vehicle and user ids are broadcast,
                // and only while the navigation screen is resumed.
                if (result > 0 && NavigationActivity.isNavigationResumed()) {
                    AppBroadcasts.sendNewMessage(getApplicationContext(), newMessages.get(newMessages.size() - 1).vehicleId, newMessages.get(newMessages.size() - 1).userId);
                }
            }
        }
    }


    class MessageDownloader extends MessageSync {
        final NewMessageWorker worker;

        @Override
        public void load(int userid) {
            // syncMessages always passes 0, so each download starts from an empty batch.
            if (userid == 0) this.messagesToProcess.clear();
            long lastTime = MonarchApplication.getPreferences(worker.getApplicationContext()).getLong("LAST_MESSAGE_DOWNLOAD_TIME", -1);
            int lastMessageIDAsset = MonarchApplication.getPreferences(worker.getApplicationContext()).getInt("LAST_MESSAGE_ASSET", -1);
            int lastMessageIDDispatch = MonarchApplication.getPreferences(worker.getApplicationContext()).getInt("LAST_MESSAGE_DISPATCH", -1);
            long currentTime = System.currentTimeMillis();
            // Seconds to look back: 172800 when no download time is stored, otherwise the elapsed
            // seconds plus one, for example 90,500 ms since the last download gives 90 + 1 = 91.
            Integer timeDifference = lastTime < 0 ? 172800 /*download last 2 days on first download*/ : (int) ((currentTime - lastTime) / 1000) + 1;
            // A missing stored id is seeded from the database's latest id and saved, so later runs
            // read it from preferences.
            if (lastMessageIDAsset < 0) {
                lastMessageIDAsset = DAO.getLastMessageIDWithAsset();
                MonarchApplication.getPreferences(worker.getApplicationContext()).edit().putInt("LAST_MESSAGE_ASSET", lastMessageIDAsset).apply();
            }
            if (lastMessageIDDispatch < 0) {
                lastMessageIDDispatch = DAO.getLastMessageIDWithDispatch();
                MonarchApplication.getPreferences(worker.getApplicationContext()).edit().putInt("LAST_MESSAGE_DISPATCH", lastMessageIDDispatch).apply();
            }
            // currentTime goes to the callback so the stored download time is when this request
            // was built, not when its response arrived.
            ApiClient.getMonarchApi().getNewMessages(timeDifference, lastMessageIDAsset, lastMessageIDDispatch, MonarchApplication.getAccessToken()).enqueue(worker.createDownloadCallback(this, currentTime));
        }

        @Override
        public void finish(boolean notify) {
            // notify is false on every failure path, so messages are only saved after a
            // successful, non-empty download.
            if (notify && !MapUtils.isEmptyCollection(this.messagesToProcess)) {
                (new SentMessagesTask()).execute();
            }
            // Cleared as soon as finish runs, while SentMessagesTask may still be saving, so a new
            // download can start during that save.
            NewMessageWorker.downloadInProgress = false;
        }

        MessageDownloader(NewMessageWorker worker) {
            this.worker = worker;
        }
    }

    /**
     * Sends each unsent message with its own request; only a successful response with a body marks
     * it sent and replaces the stored row through saveMessage with justInDatabase true. On failure
     * nothing is changed, so the message stays unsent here.
     */
    private void sendUnsentMessages() {
        for (final Message unsent : DAO.getAllUnsentMessages()) {
            Log.i(TAG, "try to send message " + unsent.message);
            final UserMessage userMessage = new UserMessage(unsent);
            ApiClient.getMonarchApi().sendMessage(userMessage, LoginHelper.sessionToken).enqueue(new Callback<SimpleMessage>() {
                @Override
                public void onResponse(Call<SimpleMessage> call, Response<SimpleMessage> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        unsent.sent = true;
                        saveMessage(unsent, true);
                        if (NavigationActivity.isNavigationResumed()) {
                            AppBroadcasts.sendNewMessage(getApplicationContext(), unsent.vehicleId, unsent.userId);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleMessage> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Sorts the response list in place, in Message's compareTo order; each message overwrites the
     * key for its type, so each key ends holding the id of the last message of that type in that
     * order. Types other than ASSET and DISPATCH are skipped.
     */
    private void saveLastMessageIds(List<Message> messages) {
        Collections.sort(messages);
        for (Message message : messages) {
            if (message.messageType.equals(Message.ASSET)) {
                MonarchApplication.getPreferences(getApplicationContext()).edit().putInt("LAST_MESSAGE_ASSET", message.messageId).apply();
            } else if (message.messageType.equals(Message.DISPATCH)) {
                MonarchApplication.getPreferences(getApplicationContext()).edit().putInt("LAST_MESSAGE_DISPATCH", message.messageId).apply();
            }
        }
    }

    private void syncMessages() {
        // With no access token, only a token refresh is started and no download happens this run.
        if (MapUtils.isBlank(MonarchApplication.getAccessToken())) {
            (new LoginHelper.TokenRefreshTask()).execute(getApplicationContext());
        } else {
            Log.i(TAG, "message Service #conn " + downloadInProgress);
            if (!downloadInProgress) {
                downloadInProgress = true;
                (new MessageDownloader(this)).load(0);
            }
        }
    }

    /**
     * A successful but empty body falls into the last branch, so finish(false) runs and the
     * download time is not updated, widening the next time window. A 401 or 403 response finishes
     * first, then broadcasts token expiry.
     */
    final Callback<List<Message>> createDownloadCallback(final MessageSync myself, final long currentTime) {
        return new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> apiResponse) {
                if (apiResponse.isSuccessful() && !MapUtils.isEmptyCollection(apiResponse.body())) {
                    markAsNotViewed(apiResponse.body());
                    myself.messagesToProcess.addAll(apiResponse.body());
                    saveLastMessageIds(apiResponse.body());
                    myself.finish(true);
                    MonarchApplication.getPreferences(getApplicationContext()).edit().putLong("LAST_MESSAGE_DOWNLOAD_TIME", currentTime).apply();
                } else if (apiResponse.code() == 401 || apiResponse.code() == 403) {
                    myself.finish(false);
                    AppBroadcasts.sendTokenExpired(getApplicationContext(), false);
                } else {
                    myself.finish(false);
                }
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                myself.finish(false);
            }
        };
    }

    private void markAsNotViewed(List<Message> messages) {
        for (Message m : messages) {
            m.viewed = false;
        }
    }

    /**
     * One static instance is shared by every worker instance and registered on each doWork call.
     */
    private static final BroadcastReceiver connectionReceiver =new ConnectionReceiver();

    public NewMessageWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.v(TAG, "Starts doing work");
        AppBroadcasts.registerTokenExpiredReceiver(getApplicationContext(), connectionReceiver);
        syncMessages();
        sendUnsentMessages();
        // Success is reported immediately; downloads and sends complete later in their callbacks.
        return ListenableWorker.Result.success();
    }
}
