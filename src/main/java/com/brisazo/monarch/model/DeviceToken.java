package com.brisazo.monarch.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

/**
 * Payload describing this device and its token. Each field maps to the JSON key of the same name.
 */
public class DeviceToken {
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("deviceId")
    private String deviceId;
    /** A name telling everyone what device this is */
    @Expose
    @SerializedName("deviceModel")
    private String deviceModel;
    @Expose
    @SerializedName("deviceBrand")
    private String deviceBrand;
    @Expose
    @SerializedName("osVersion")
    private String osVersion;
    /** Version name of the Monarch App */
    @Expose
    @SerializedName("monarchVersion")
    private String monarchVersion;
}
