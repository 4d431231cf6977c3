/*
 * Holds one stored asset record: its id, name, scope, version, free-form attributes, media type,
 * URL, storage path, storage type and creation time. The full constructor rebuilds a record from
 * existing values. The short constructor builds a new entry at download time and stamps it with
 * the current time, leaving the id at 0 and attributes and storage path null until the setters
 * fill them. equals and hashCode compare every field except storagePath and createdDate. They call
 * equals or hashCode directly on name, scopeId, version, mediaType and url, so those five must be
 * non-null; only attributes may be null.
 */
package com.amazon.assetsync.handler.infra.db.entity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

//Plain Old Java Object
public class Asset {


/**
 * Stays 0 for records made with the short constructor until setAssetId assigns the real id.
 */
private int assetId;

 private String name;

 private String scopeId;

 private String version;

 /**
  * The only string field that equals and hashCode treat as nullable.
  */
 private String attributes;

 private String mediaType;

private String url;

/**
 * Neither constructor guarantees a value here; set it through setStoragePath. It is left out of
 * equals and hashCode, so changing it never changes equality.
 */
private String storagePath;

private int storageType;

 /**
  * Left out of equals and hashCode, so two otherwise identical records made at different moments
  * compare equal.
  */
 private Date createdDate;

    /**
     * Copies every value as given, with no checks, so null strings are accepted here even though
     * equals and hashCode later need them.
     */
    public Asset(int assetId, String name, String scopeId, String version, String attributes, String mediaType, String url, String storagePath, int storageType, Date createdDate) {
        this.assetId = assetId;
        this.name = name;
        this.scopeId = scopeId;
        this.version = version;
        this.attributes = attributes;
        this.mediaType = mediaType;
        this.url = url;
        this.storagePath = storagePath;
        this.storageType = storageType;
        this.createdDate = createdDate;
    }

    /**
     * constructor used while saving an Asset entry into database during download.
     *
     * @param name            Asset Name
     * @param scopeId         Asset Scope
     * @param version         Asset version
     * @param mediaType       Asset media type
     * @param url             Asset URL
     * @param storageType     Asset storage type
     */
    public Asset(String name, String scopeId, String version,  String mediaType,
                 String url, int storageType) {
        this.name = name;
        this.scopeId = scopeId;
        this.version = version;
        this.mediaType = mediaType;
        this.url = url;
        this.storageType = storageType;
        // A Date holds an instant, so the default time zone passed to Calendar does not change the
        // stored value.
        this.createdDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getUrl() {
        return url;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the asset name, not storagePath.
     */
    public String filePath() {
        return getName();
    }

    public String getScopeId() {
        return scopeId;
    }

    @Override
    public String toString() {
        return "Asset{" +
                "assetId=" + assetId +
                ", name='" + name + '\'' +
                ", scopeId='" + scopeId + '\'' +
                ", version='" + version + '\'' +
                ", attributes='" + attributes + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", url='" + url + '\'' +
                ", storageType=" + storageType +
                ", createdDate=" + createdDate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Asset asset = (Asset) o;

        if (assetId != asset.assetId) return false;
        if (storageType != asset.storageType) return false;
        if (!name.equals(asset.name)) return false;
        if (!scopeId.equals(asset.scopeId)) return false;
        if (!version.equals(asset.version)) return false;
        if (attributes != null ? !attributes.equals(asset.attributes) : asset.attributes != null)
            return false;
        if (!mediaType.equals(asset.mediaType)) return false;
        return url.equals(asset.url);
    }

    /**
     * Combines exactly the fields equals compares, so equal assets always hash equally; a null
     * attributes field adds 0.
     */
    @Override
    public int hashCode() {
        int result = assetId;
        result = 31 * result + name.hashCode();
        result = 31 * result + scopeId.hashCode();
        result = 31 * result + version.hashCode();
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        result = 31 * result + mediaType.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + storageType;
        return result;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String downloadPath) {
        this.storagePath = downloadPath;
    }
}
