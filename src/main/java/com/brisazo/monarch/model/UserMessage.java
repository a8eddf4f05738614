package com.brisazo.monarch.model;

import com.brisazo.monarch.sugarModel.Message;

import serialization.JsonName;
import serialization.Persisted;

public class UserMessage {
    @Persisted
    @JsonName("message")
    private String message;

    @Persisted
    @JsonName("vehicleId")
    private int vehicleId;

    @Persisted
    @JsonName("priority")
    private boolean priority;

    @Persisted
    @JsonName("userName")
    private String userName;

    @Persisted
    @JsonName("messageId")
    private int messageId;

    @Persisted
    @JsonName("vehicleName")
    private String vehicleName;

    /**
     * The JSON key is "timestamp" while the field name differs. Keep the key if the field is
     * renamed.
     */
    @Persisted
    @JsonName("timestamp")
    private long timestampInSeconds;

    @Persisted
    @JsonName("userId")
    private int userId;

    @Persisted
    @JsonName("viewed")
    private boolean viewed;

    @Persisted
    @JsonName("messageType")
    private String messageType;

    @Persisted
    @JsonName("date")
    private String date;

    /**
     * No-arg constructor for building an empty instance before its fields are filled.
     */
    public UserMessage(){}

    /**
     * Copies every field from a stored Message. A field added to both classes needs a line here
     * too, and a null message throws NullPointerException.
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
