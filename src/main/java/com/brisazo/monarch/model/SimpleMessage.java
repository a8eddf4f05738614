package com.brisazo.monarch.model;

import serialization.JsonName;
import serialization.Persisted;

/**
 * Holds the single "message" field. It stays null unless serialization fills it.
 */
public class SimpleMessage {

    @Persisted
    @JsonName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
