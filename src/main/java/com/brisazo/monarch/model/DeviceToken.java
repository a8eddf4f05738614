package com.brisazo.monarch.model;

import serialization.JsonName;
import serialization.Persisted;

/**
 * Payload describing this device and its token. Each field maps to the JSON key of the same name.
 */
public class DeviceToken {
    @Persisted
    @JsonName("token")
    private String token;
    @Persisted
    @JsonName("deviceId")
    private String deviceId;
    /** A name telling everyone what device this is */
    @Persisted
    @JsonName("deviceModel")
    private String deviceModel;
    @Persisted
    @JsonName("deviceBrand")
    private String deviceBrand;
    @Persisted
    @JsonName("osVersion")
    private String osVersion;
    /** Version name of the Monarch App */
    @Persisted
    @JsonName("monarchVersion")
    private String monarchVersion;
}
