/*
 * Holds an immutable description of an update: version code and name, minimum and target SDK,
 * checksum, file path, file size and last-modified text. It can be built from values, from a
 * Bundle of parsed data, or from a Parcel. isValid tells whether enough fields are set for the
 * entry to be used.
 */
package ru.priravik.update;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class UpdateInfo implements Parcelable {
	
	public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {

		@Override
		public UpdateInfo createFromParcel(Parcel in) {
			return new UpdateInfo(in);
		}

		@Override
		public UpdateInfo[] newArray(int size) {
			return new UpdateInfo[size];
		}
	};
	
    public final int versionCode;
    public final String versionName;
    public final int minSdkVersion;
    public final int targetSdkVersion;
    public final String checksum;
    public final String filePath;
    public final long fileSize;
    public final String lastModified;

    public UpdateInfo() {
        // Everything zero or null, which isValid rejects.
        this(0, null, 0, 0, null, null, 0l, null);
    }

    public UpdateInfo(int versionCode,
                      String versionName,
                      int minSdkVersion,
                      int targetSdkVersion,
                      String checksum,
                      String filePath,
                      long fileSize,
                      String lastModified) {

        super();
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSdkVersion = minSdkVersion;
        this.targetSdkVersion = targetSdkVersion;
        this.checksum = checksum;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
    }

    public UpdateInfo(Bundle data) {
        // Numbers are read with getLong, which returns 0 when the key is missing or holds another
        // type such as a double. The int casts keep the low 32 bits, so 4294967297 gives 1, and
        // missing strings come back null. A null Bundle throws NullPointerException.
        this((int)data.getLong("VersionCode"),
                  data.getString("VersionName"),
             (int)data.getLong("MinSdkVersion"),
             (int)data.getLong("TargetSdkVersion"),
                  data.getString("Checksum"),
                  data.getString("FilePath"),
                       data.getLong("FileSize"),
                  data.getString("LastModified")
        );
    }

    public UpdateInfo(Parcel source) {
        // Reads fields in exactly the order writeToParcel writes them; changing one order without
        // the other shifts every later field.
        this(source.readInt(),
             source.readString(),
             source.readInt(),
             source.readInt(),
             source.readString(),
             source.readString(),
             source.readLong(),
             source.readString()
        );
    }

    public boolean isValid() {
    	// For example, versionCode 3 with an empty checksum is invalid, as is any entry whose
    	// fileSize is 0.
    	return versionCode != 0
            && checksum != null && checksum.length() > 0 
             && filePath != null && filePath.length() > 0
             && fileSize > 0;        
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public boolean equals(Object object) {

        if (object == null) return false;
        if (!(object instanceof UpdateInfo)) return false;

        UpdateInfo updateInfo = (UpdateInfo) object;

        // Only checksum and lastModified count, and null matches null, so two entries for the same
        // file and stamp are equal even when their version fields differ.
        return (checksum == updateInfo.checksum || checksum != null && checksum.equals(updateInfo.checksum))
            && (lastModified == updateInfo.lastModified || lastModified != null && lastModified.equals(updateInfo.lastModified));
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same two fields equals compares, treating null as 0, so equal
        // objects get equal hashes.
        return (checksum == null ? 0 : checksum.hashCode()) + (lastModified == null ? 0 : lastModified.hashCode());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(minSdkVersion);
        dest.writeInt(targetSdkVersion);
        dest.writeString(checksum);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeString(lastModified);
    }
}
