package com.brisazo.monarch.model;

import serialization.JsonName;
import serialization.Persisted;

/**
 * Request body whose only field is serialized as "assetGroupId".
 */
public class AssetGroupBody {
    @Persisted
    @JsonName("assetGroupId")
    private Integer assetGroupId;

    public AssetGroupBody(Integer assetGroupId) {
        this.assetGroupId = assetGroupId;
    }

}
