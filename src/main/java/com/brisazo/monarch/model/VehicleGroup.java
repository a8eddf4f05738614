/*
 * Gson model of a group tree. Each node carries a name, path, type, ids, counts and flags, and
 * children holds nested VehicleGroup nodes of the same shape, so a whole hierarchy deserializes in
 * one pass. The fields are public and are written directly by Gson. toString prints every field
 * and recurses into the children.
 */
package com.brisazo.monarch.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class VehicleGroup {

    @Override
    public String toString() {
        // Appending children calls List.toString, which calls toString on each child, so a deep
        // tree prints in full and the resulting string can grow large.
        return new StringBuilder()
                .append("VehicleGroup{")
                .append("path = '").append(path).append('\'')
                .append(",folders = '").append(folders).append('\'')
                .append(",children = '").append(children).append('\'')
                .append(",pref = '").append(pref).append('\'')
                .append(",name = '").append(name).append('\'')
                .append(",warehouses = '").append(warehouses).append('\'')
                .append(",readOnly = '").append(readOnly).append('\'')
                .append(",permission = '").append(permission).append('\'')
                .append(",id = '").append(id).append('\'')
                .append(",trucks = '").append(trucks).append('\'')
                .append(",drivers = '").append(drivers).append('\'')
                .append(",parentId = '").append(parentId).append('\'')
                .append(",type = '").append(type).append('\'')
                .append("}")
                .toString();
    }

    @Expose
    @SerializedName("path")
    public String path;
    @Expose
    @SerializedName("folders")
    public int folders;
    /**
     * Null when the JSON omits the key, because Gson leaves absent fields at their defaults.
     */
    @Expose
    @SerializedName("children")
    public List<VehicleGroup> children;
    @Expose
    @SerializedName("pref")
    public int pref;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("warehouses")
    public int warehouses;
    @Expose
    @SerializedName("readOnly")
    public int readOnly;
    @Expose
    @SerializedName("permission")
    public int permission;
    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("trucks")
    public int trucks;
    @Expose
    @SerializedName("drivers")
    public int drivers;
    /**
     * An Integer rather than an int, so an absent or null parentId stays null instead of turning
     * into 0.
     */
    @Expose
    @SerializedName("parentId")
    public Integer parentId;
    @Expose
    @SerializedName("type")
    public String type;
}
