/*
 * Gson request body that carries a single group id, set once in the constructor and sent as
 * assetGroupId.
 */
package com.brisazo.monarch.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class AssetGroupBody {
    @Expose
    @SerializedName("assetGroupId")
    private Integer assetGroupId;

    public AssetGroupBody(Integer assetGroupId) {
        this.assetGroupId = assetGroupId;
    }

}
