/*
 * Gson target for a reply whose only field is message; the value comes solely from
 * deserialization.
 */
package com.brisazo.monarch.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class SimpleMessage {

    @Expose
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
