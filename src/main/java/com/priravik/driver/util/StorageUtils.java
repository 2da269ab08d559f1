/*
 * Two storage tasks share this class. getDocumentFile maps a path under an external storage root
 * to a DocumentFile below the tree URI saved as "sdcard_uri" in the "Preferences" file, creating
 * any missing folders and the final file on the way. getStorageVolumes builds the writable volumes
 * from the EXTERNAL_STORAGE, SECONDARY_STORAGE and EMULATED_STORAGE_TARGET variables, or from
 * getExternalFilesDirs on API 23 and up when no emulated target is set, primary volumes first.
 * Each StorageVolume holds its root plus type 0 for primary or emulated storage and 1 for
 * removable or secondary storage.
 */
package com.priravik.driver.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.priravik.driver.app.DriverApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StorageUtils {
    private static final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile("/");

    @SuppressLint("ObsoleteSdkInt")
    public static DocumentFile getDocumentFile(String extStoragePath, File file, boolean isDirectory) {
        if (extStoragePath == null) {
            return null;
        }
        String fullPath;
        try {
            fullPath = file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }

        // The canonical path must start with extStoragePath: the prefix is cut by length only, and
        // a shorter path throws here, outside the try. Example: "/mnt/sd/" and "/mnt/sd/a/b.txt"
        // leave "a/b.txt", split into ["a", "b.txt"].
        String newPath = fullPath.substring(extStoragePath.length());

        SharedPreferences prefs = DriverApplication.getAppContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String root = prefs.getString("sdcard_uri", null);
        // Without a stored tree URI, or without a DocumentFile for it, nothing can be resolved and
        // null is returned.
        if (root == null) {
            return null;
        }

        DocumentFile documentFile = DocumentFile.fromTreeUri(DriverApplication.getAppContext(), Uri.parse(root));
        if (documentFile == null) {
            return null;
        }

        try {
            String[] parts = newPath.split("/");

            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = documentFile.findFile(parts[i]);

                if (nextDocument == null) {
                    // Every part but the last is a folder; the last is a folder only when
                    // isDirectory is set, else a file with no MIME type. A failed folder creation
                    // leaves null and the next findFile throws into the catch below, while a
                    // failed file creation is returned as null.
                    if ((i < parts.length - 1) || isDirectory) {
                        nextDocument = documentFile.createDirectory(parts[i]);
                    } else {
                        nextDocument = documentFile.createFile(null, parts[i]);
                    }
                }
                documentFile = nextDocument;
            }
        } catch (Exception e) {
            return null;
        }

        return documentFile;
    }

    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    public static List<StorageVolume> getStorageVolumes(Context context) {
        final List<StorageVolume> volumes = new ArrayList<>();
        // External storage (/storage/emulated/legacy, /storage/emulated/0, etc)
        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // A colon separated list of additional external storage volumes (/storage/extSdCard, sdcard/external_sd, etc)
        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
        // Emulated external storage target
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (Build.VERSION.SDK_INT >= 23) {
                final File[] externalFilesDirs = context.getExternalFilesDirs(null);

                for (File f : externalFilesDirs) {
                    if (f != null) {
                        final String path = f.getAbsolutePath();
                        final int index = path.indexOf("Android/data");

                        // Cuts each app files path at "Android/data" to get the volume root, e.g.
                        // "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0/";
                        // every path is assumed to contain that segment.
                        final File rootPathFile = new File(path.substring(0, index));
                        final StorageVolume storageVolume = new StorageVolume(rootPathFile);
                        storageVolume.removable = Environment.isExternalStorageRemovable(rootPathFile);
                        storageVolume.emulated = Environment.isExternalStorageEmulated(rootPathFile);
                        storageVolume.readOnly = Environment.getExternalStorageState(rootPathFile).equals(Environment.MEDIA_MOUNTED_READ_ONLY);

                        if (storageVolume.emulated) {
                            storageVolume.type = 0;
                        } else {
                            storageVolume.type = 1;
                        }

                        // Read-only volumes are never listed, on this and every other path.
                        if (!storageVolume.isReadOnly()) {
                            volumes.add(storageVolume);
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(rawExternalStorage)) {
                final File file = new File(rawExternalStorage);

                final StorageVolume storageVolume = new StorageVolume(file);
                storageVolume.removable = isRemovable(file);
                storageVolume.emulated = StorageUtils.isEmulated(file);
                // The read-only state comes from the primary storage, not from this path, and on
                // Lollipop and later the type is 0 whatever the emulation flag says.
                storageVolume.readOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    storageVolume.type = 0;
                } else {
                    if (storageVolume.emulated) {
                        storageVolume.type = 0;
                    } else {
                        storageVolume.type = 1;
                    }
                }

                if (!storageVolume.isReadOnly()) {
                    volumes.add(storageVolume);
                }
            }
        } else {
            String rawUserId;

            // The user id is the last folder of the external storage directory when it is a
            // number, e.g. "/storage/emulated/0" adds "/0" to the target; before JELLY_BEAN_MR1,
            // or for a name such as "legacy", the bare target is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rawUserId = "";
            } else {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = PATH_SEPARATOR_PATTERN.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }

            final File file;

            if (TextUtils.isEmpty(rawUserId)) {
                file = new File(rawEmulatedStorageTarget);
            } else {
                file = new File(rawEmulatedStorageTarget + File.separator + rawUserId);
            }

            final StorageVolume storageVolume = new StorageVolume(file);
            storageVolume.emulated = true;
            storageVolume.removable = false;
            // Only a writable target is kept; it is always typed 0, emulated and not removable.
            storageVolume.readOnly = !file.canWrite();

            storageVolume.type = 0;

            if (!storageVolume.isReadOnly()) {
                volumes.add(storageVolume);
            }
        }

        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
            // Entries are split on File.pathSeparator and each becomes a removable volume of type
            // 1, kept only if writable; they are added after the primary volumes without a
            // duplicate check.
            final String[] rawSecondaryStorages = rawSecondaryStorage.split(File.pathSeparator);

            for (String secondaryPath : rawSecondaryStorages) {
                final File file = new File(secondaryPath);

                final StorageVolume storageVolume = new StorageVolume(file);
                storageVolume.removable = true;
                storageVolume.emulated = false;
                storageVolume.readOnly = !file.canWrite();

                storageVolume.type = 1;

                if (!storageVolume.isReadOnly()) {
                    volumes.add(storageVolume);
                }
            }
        }

        return volumes;
    }

    public static boolean isRemovable(final File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the answer is for the primary storage, whatever file is passed.
            return Environment.isExternalStorageRemovable(file);
        }

        return Environment.isExternalStorageRemovable();
    }

    public static boolean isEmulated(final File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Environment.isExternalStorageEmulated(file);
        }

        // Below Honeycomb emulation is reported as false; between Honeycomb and Lollipop the
        // primary storage is asked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Environment.isExternalStorageEmulated();
    }

    /**
     * A storage root with its type and flags; the flags are set only by getStorageVolumes, and
     * only type and readOnly have getters.
     */
    public static class StorageVolume {
        public File file;
        private int type;
        private boolean emulated;
        private boolean removable;
        private boolean readOnly;

        StorageVolume(File file) {
            this.file = file;
        }

        public int getType() {
            return type;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        @Override
        public String toString() {
            // Example: an emulated writable primary volume prints as "/storage/emulated/0 rw 0 E
            // ".
            return file.getAbsolutePath()
                    + (readOnly ? " ro" : " rw")
                    + " " + type
                    + (removable ? " R " : "")
                    + (emulated ? " E " : "");
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }

            if (o == null) {
                return false;
            }

            // A volume is also reported equal to an object of its file's class when its file
            // equals that object.
            if ((file != null) && (file.getClass() == o.getClass())) {
                return file.equals(o);
            }

            if (getClass() != o.getClass()) {
                return false;
            }

            final StorageVolume other = (StorageVolume) o;

            if (file == null) {
                if (other.file != null) {
                    return false;
                }
            } else if (!file.equals(other.file)) {
                return false;
            }

            return true;
        }

        @SuppressWarnings("NonFinalFieldReferencedInHashCode")
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;

            // Only file feeds the hash, matching the field compared between volumes.
            result = prime * result + ((file == null) ? 0 : file.hashCode());

            return result;
        }
    }
}
