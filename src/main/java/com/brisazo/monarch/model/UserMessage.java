/*
 * JSON form of a user message, filled either by Gson or by copying every field from a stored
 * Message record. Either way, the stored record and a deserialized message serialize to the same
 * JSON keys.
 */
package com.brisazo.monarch.model;

import com.brisazo.monarch.sugarModel.Message;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class UserMessage {
    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("vehicleId")
    private int vehicleId;

    @Expose
    @SerializedName("priority")
    private boolean priority;

    @Expose
    @SerializedName("userName")
    private String userName;

    @Expose
    @SerializedName("messageId")
    private int messageId;

    @Expose
    @SerializedName("vehicleName")
    private String vehicleName;

    /**
     * Named timestampInSeconds in Java but mapped to the JSON key timestamp.
     */
    @Expose
    @SerializedName("timestamp")
    private long timestampInSeconds;

    @Expose
    @SerializedName("userId")
    private int userId;

    @Expose
    @SerializedName("viewed")
    private boolean viewed;

    @Expose
    @SerializedName("messageType")
    private String messageType;

    @Expose
    @SerializedName("date")
    private String date;

    /**
     * No-argument constructor, which Gson uses when it builds instances from JSON.
     */
    public UserMessage(){}

    /**
     * Copies all eleven fields one to one; a null message throws NullPointerException on the first
     * read.
     */
    public UserMessage(Message message){
        this.message = message.message;
        this.vehicleId = message.vehicleId;
        this.priority = message.priority;
        this.userName = message.userName;
        this.messageId = message.messageId;
        this.vehicleName = message.vehicleName;
        this.userId = message.userId;
        this.viewed = message.viewed;
        this.messageType = message.messageType;
        this.date = message.date;
        this.timestampInSeconds = message.timestampInSeconds;
    }

}
