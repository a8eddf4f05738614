/*
 * Persists a chat message through Sugar ORM and maps its fields to JSON. The timestamp is kept in
 * seconds and converted to milliseconds for display. getStatus derives a display code from
 * messageType, sent and priority. isEqual compares field by field, which is separate from
 * compareTo's ordering by the date text.
 */
package com.brisazo.monarch.sugarModel;

import android.annotation.SuppressLint;
import android.content.Context;

import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.orm.SugarRecord;
import app.fleet.MapUtils;

import java.util.Date;
import java.util.concurrent.Semaphore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message extends SugarRecord implements Comparable<Message> {

    /**
     * Each *_IMPORTANT code is the plain code plus four, for example WAITING 1 and
     * WAITING_IMPORTANT 5; NOT_SET shares the value 0 with NOT_MINE.
     */
    public static final int UNREAD = 2;
    public static final int READ = 3;
    public static final int WAITING = 1;
    public static final int NOT_MINE = 0;
    public static final int NOT_MINE_IMPORTANT = 4;
    public static final int UNREAD_IMPORTANT = 6;
    public static final int READ_IMPORTANT = 7;
    public static final int WAITING_IMPORTANT = 5;
    public static final int NOT_SET = 0;

    /**
     * A single permit, so only one thread at a time can hold it between acquire and release.
     */
    public static final Semaphore messageSemaphore = new Semaphore(1);
    public static final String ASSET = "Asset";
    public static final String DISPATCH = "Dispatch";

    public static final String NEW_MESSAGE_VEHICLE_ID = "NEW_MESSAGE_VEHICLE_ID";
    public static final String NEW_MESSAGE_DRIVER_ID = "NEW_MESSAGE_DRIVER_ID";

    public static final boolean READ_FEATURE = false;

    @Expose
    @SerializedName("timestamp")
    public long timestampInSeconds;

    @Expose
    @SerializedName("date")
    public String date;
    @Expose
    @SerializedName("driverId")
    public int userId;
    @Expose
    @SerializedName("message")
    public String message;
    @Expose
    @SerializedName("sent")
    public boolean sent;
    @Expose
    @SerializedName("token")
    public String token;
    @Expose
    @SerializedName("userName")
    public String userName;
    @Expose
    @SerializedName("messageId")
    public int messageId;
    @Expose
    @SerializedName("messageType")
    public String messageType;
    @Expose
    @SerializedName("vehicleName")
    public String vehicleName;

    @Expose
    @SerializedName("vehicleId")
    public int vehicleId;

    @Expose
    @SerializedName("priority")
    public boolean priority;

    @Expose
    @SerializedName("viewed")
    public boolean viewed;

    @Expose
    @SerializedName("owner")
    public String owner;

    public boolean isMine() {
        // True only when userName matches the currently signed-in account name exactly.
        return userName.equals(AccountAuthenticator.getCurrentUserName());
    }

    public long getTimestampInMillis() {
        return timestampInSeconds * 1000;
    }

    public void setTimestampInMillis(long timestamp) {
        // Integer division drops sub-second parts: 1500 ms is stored as 1 s and reads back as 1000
        // ms.
        this.timestampInSeconds = timestamp / 1000;
    }

    //* 0 - not mine, 1- waiting, 2- unread, 3- read
    @SuppressLint("SimpleDateFormat")
    public int getStatus() {
        // A null messageType yields WAITING even for priority messages; otherwise ASSET takes
        // precedence over sent, and sent takes precedence over the waiting states.
        if (messageType != null) {
            if (messageType.equals(ASSET)) {
                return priority ? NOT_MINE_IMPORTANT : NOT_MINE;
            } else if (sent) {
                return priority ? UNREAD_IMPORTANT : UNREAD;
            } else if (priority) {
                return WAITING_IMPORTANT;
            }
        }
        return WAITING;
    }

    /**
     * Compares every serialized field except timestampInSeconds, so two messages that differ only
     * in timestamp count as equal.
     */
    public boolean isEqual(Message message) {
        if (sent != message.sent) return false;
        if (vehicleId != message.vehicleId) return false;
        if (priority != message.priority) return false;
        if (userId != message.userId) return false;
        if (viewed != message.viewed) return false;
        if (messageId != message.messageId) return false;

        if (!equals(this.message, message.message)) return false;
        if (!equals(userName, message.userName)) return false;
        if (!equals(date, message.date)) return false;
        if (!equals(vehicleName, message.vehicleName)) return false;
        if (!equals(messageType, message.messageType)) return false;
        if (!equals(token, message.token)) return false;
        if (!equals(owner, message.owner)) return false;

        return true;
    }

    private static boolean equals(String str1, String str2) {
        // The XOR is true when exactly one side is null, which counts as unequal; two nulls count
        // as equal.
        if (str1 == null ^ str2 == null) return false;
        return str1 == null || str1.equals(str2);
    }

    public String getDateTimeFormatted(Context context) {
        return MapUtils.formatTimeDate(context, new Date(getTimestampInMillis()), "\n");
    }

    public void setCurrentDate() {
        // The seconds timestamp and the date text come from separate clock reads.
        setTimestampInMillis(System.currentTimeMillis());
        date = MapUtils.formatTimestamp(MapUtils.now());
    }

    @Override
    public int compareTo(Message item) {
        // Orders by the date text character by character, so the order is chronological only as
        // far as the date format sorts that way.
        return date.compareTo(item.date);
    }


}
