/*
 * Describes one downloadable map file from the server list, plus local state such as download
 * progress, pause, lock, storage type and pending flags. getFileName builds the on-disk name from
 * id and fileName, copy and clone duplicate a record, and the Parcelable pair moves records
 * between components in one fixed field order. Equality and hashing look only at fileName, so
 * records for the same file match even when id, progress or flags differ.
 */
package com.priravik.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Описывает карту
 */
public class MapFileRecord implements Parcelable {
    /** Контрольная сумма */
    @SerializedName("MD5")
    public String md5;
    /**
     * Адрес в интернете
     */
    @SerializedName("Url")
    public String url;
    /**
     * Имя
     */
    @SerializedName("Name")
    public String name;
    /**
     * Размер файла
     */
    @SerializedName("Size")
    public long size;
    /** Каталог */
    @SerializedName("Directory")
    public String directory;
    /** имя файла */
    @SerializedName("FileName")
    public String fileName;

    /**
     * Приоритет
     */
    public int order;

    /**
     * Выбрана
     */
    public boolean selected = false;

    @SerializedName("progress")
    public long progress;

    @SerializedName("paused")
    public boolean paused;

    @SerializedName("locked")
    public boolean locked;

    public String tag;

    /** The file's MD5 (hex): on disk the file is "<id>.<fileName>", fileName being "<cityId>.mbtiles" */
    @SerializedName("Id")
    public String id;

    /** Адрес новой версии карты, пусто если её нет */
    @SerializedName("UpdateUrl")
    public String updateUrl;

    /** Новая версия карты, пусто если её нет */
    @SerializedName("NewVersion")
    public String newVersion;

    /** 0 internal storage, 1 removable (SD card through the storage access framework) */
    public int storageType;

    /** The id this file had before the server list renamed it */
    public String previousId;

    /** Waiting for a storage to be chosen / being verified after the download */
    public boolean pending;
    public boolean processing;

    /**
     * The file's name on disk: "<id>.<fileName>", or fileName alone for a record without an id.
     */
    public String getFileName() {
        // A null or empty id yields fileName alone; for example id "ab12" and fileName "7.mbtiles"
        // give "ab12.7.mbtiles".
        return id == null || id.length() == 0 ? fileName : id + "." + fileName;
    }

    /**
     * Делает имя ночной карты
     */
    public static String toNightFileName(String fileName) {
        // Uses the first ".mbtiles" and drops anything after it, so "7.mbtiles" becomes
        // "7.night.mbtiles"; a name without it returns null, which callers must handle.
        int pos = fileName.indexOf(".mbtiles");
        if (pos != -1) {
            return fileName.substring(0, pos) + ".night.mbtiles";
        }
        return null;
    }

    /**
     * Copies the fields listed below into a new record; url, selected, pending and processing are
     * not copied and keep their defaults (null or false).
     */
    public MapFileRecord copy() {
        MapFileRecord map = new MapFileRecord();
        map.md5 = md5;
        map.name = name;
        map.directory = directory;
        map.fileName = fileName;
        map.size = size;
        map.progress = progress;
        map.paused = paused;
        map.locked = locked;
        map.order = order;
        map.tag = tag;
        map.id = id;
        map.updateUrl = updateUrl;
        map.newVersion = newVersion;
        map.storageType = storageType;
        map.previousId = previousId;
        return map;
    }

    public String getFullName() {
        // Joins md5, not id, with fileName, so the result equals getFileName only when md5 and id
        // hold the same value.
        return md5 + "." + fileName;
    }

    @Override
    public Object clone() {
        // Returns copy() instead of calling Object.clone, so no Cloneable check applies and the
        // same fields are left out.
        return copy();
    }

    public MapFileRecord() {

    }

    /**
     * Reads in the same order writeToParcel writes; booleans travel as single bytes, any non-zero
     * byte reading as true. selected is not parcelled and comes back false.
     */
    protected MapFileRecord(Parcel in) {
        md5 = in.readString();
        name = in.readString();
        directory = in.readString();
        fileName = in.readString();
        url = in.readString();
        size = in.readLong();
        progress = in.readLong();
        paused = in.readByte() != 0;
        locked = in.readByte() != 0;
        order = in.readInt();
        tag = in.readString();
        id = in.readString();
        updateUrl = in.readString();
        newVersion = in.readString();
        storageType = in.readInt();
        previousId = in.readString();
        pending = in.readByte() != 0;
        processing = in.readByte() != 0;
    }

    public static final Creator<MapFileRecord> CREATOR = new Creator<MapFileRecord>() {
        @Override
        public MapFileRecord createFromParcel(Parcel in) {
            return new MapFileRecord(in);
        }

        @Override
        public MapFileRecord[] newArray(int size) {
            return new MapFileRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapFileRecord)) {
            return false;
        }
        MapFileRecord other = (MapFileRecord) o;
        // A null fileName equals only another null fileName; hashCode uses the same single field,
        // so the two stay consistent in hash-based collections.
        return fileName == null ? other.fileName == null : fileName.equals(other.fileName);
    }

    @Override
    public int hashCode() {
        return fileName == null ? 0 : fileName.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(md5);
        dest.writeString(name);
        dest.writeString(directory);
        dest.writeString(fileName);
        dest.writeString(url);
        dest.writeLong(size);
        dest.writeLong(progress);
        dest.writeByte((byte) (paused ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeInt(order);
        dest.writeString(tag);
        dest.writeString(id);
        dest.writeString(updateUrl);
        dest.writeString(newVersion);
        dest.writeInt(storageType);
        dest.writeString(previousId);
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeByte((byte) (processing ? 1 : 0));
    }
}
