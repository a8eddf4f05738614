/*
 * Icon record stored through Sugar ORM. Gson fills the name, both download strings, the company
 * id, the truck type id and rotate from JSON. imagePath carries no Gson annotations and is set
 * through its setter. Every field has a plain getter and setter, and none of them adds any logic.
 */
package com.brisazo.monarch.sugarModel;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class CustomIcon extends com.orm.SugarRecord {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("altDownload")
    private String altDownload;
    @Expose
    @SerializedName("companyId")
    private String companyId;
    /**
     * Icons are looked up by truck type id.
     */
    @Expose
    @SerializedName("truckTypeId")
    private int truckTypeId;
    @Expose
    @SerializedName("download")
    private String download;
    @Expose
    @SerializedName("rotate")
    private int rotate;
    private String imagePath;

    public String getAltDownload() {
        return altDownload;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getDownload() {
        return download;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getName() {
        return name;
    }

    public int getRotate() {
        return rotate;
    }

    public int getTruckTypeId() {
        return truckTypeId;
    }

    public void setAltDownload(String altDownload) {
        this.altDownload = altDownload;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setTruckTypeId(int truckTypeId) {
        this.truckTypeId = truckTypeId;
    }
}
