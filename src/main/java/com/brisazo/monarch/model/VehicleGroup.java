package com.brisazo.monarch.model;

import java.util.List;

import serialization.JsonName;
import serialization.Persisted;

public class VehicleGroup {

    /**
     * Appends children, so printing a group also prints its entire subtree through their toString.
     * Fields added to the class must be added here by hand.
     */
    @Override
    public String toString() {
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

    @Persisted
    @JsonName("path")
    public String path;
    @Persisted
    @JsonName("folders")
    public int folders;
    /**
     * Nested groups of the same type form a tree, linked upward by parentId.
     */
    @Persisted
    @JsonName("children")
    public List<VehicleGroup> children;
    @Persisted
    @JsonName("pref")
    public int pref;
    @Persisted
    @JsonName("name")
    public String name;
    @Persisted
    @JsonName("warehouses")
    public int warehouses;
    @Persisted
    @JsonName("readOnly")
    public int readOnly;
    @Persisted
    @JsonName("permission")
    public int permission;
    @Persisted
    @JsonName("id")
    public int id;
    @Persisted
    @JsonName("trucks")
    public int trucks;
    @Persisted
    @JsonName("drivers")
    public int drivers;
    /**
     * Boxed, so a missing parent stays null; the int fields default to 0 instead.
     */
    @Persisted
    @JsonName("parentId")
    public Integer parentId;
    @Persisted
    @JsonName("type")
    public String type;
}
