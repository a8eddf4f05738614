package com.brisazo.monarch.sugarModel;

import schema.Indexed;

import serialization.JsonName;
import serialization.Persisted;

/**
 * Icon record stored through Sugar ORM, with most fields read from JSON.
 */
public class CustomIcon extends com.orm.SugarRecord {

    @Persisted
    @JsonName("name")
    private String name;
    @Persisted
    @JsonName("altDownload")
    private String altDownload;
    @Persisted
    @JsonName("companyId")
    private String companyId;
    /**
     * Indexed because icons are looked up by truck type id.
     */
    @Indexed
    @Persisted
    @JsonName("truckTypeId")
    private int truckTypeId;
    @Persisted
    @JsonName("download")
    private String download;
    @Persisted
    @JsonName("rotate")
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
