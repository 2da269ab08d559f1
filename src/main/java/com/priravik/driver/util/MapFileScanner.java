/*
 * Finds offline map files (.mbtiles) in the maps folder on every storage volume and turns each
 * into a MapFileRecord. loadMapFiles scans the volumes, then collapses records that equals()
 * treats as the same map, keeping the most recently modified file. mergeMaps uses that result to
 * update matching entries in a caller's list in place. A file counts as locked when a lock file
 * for it lacks this app's package name.
 */
package com.priravik.driver.util;

import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.model.MapFileRecord;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans PriravikDriver/maps on every storage volume for .mbtiles files.
 */
public class MapFileScanner {

    private static class LockFileFilter implements FilenameFilter {
        private final String prefix;

        LockFileFilter(String namePrefix) {
            this.prefix = namePrefix;
        }

        @Override
        public boolean accept(File dir, String filename) {
            // A lock file matches when its name starts with the map file's name and ends in
            // ".lock".
            return filename != null && filename.startsWith(prefix) && filename.endsWith(".lock");
        }
    }

    private static class MbtilesFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            return filename != null && filename.endsWith(".mbtiles");
        }

    }

    /**
     * What counts as the same map is decided by MapFileRecord.equals; returns the first match or
     * null.
     */
    private MapFileRecord findMatching(List<MapFileRecord> items, MapFileRecord searchItem) {
        for (MapFileRecord record : items) {
            if (record.equals(searchItem)) return record;
        }
        return null;
    }

    /**
     * With package "p" and map file "a1.x.mbtiles", the lock file "a1.x.mbtiles-p-1.lock" is ours,
     * but "a1.x.mbtiles-q-1.lock" makes the map locked. The break leaves only the inner loop, and
     * once true the result stays true across later volumes.
     */
    public static boolean hasForeignLock(String fileName) {
        String fileNameEnd = "-" + DriverApplication.getAppContext().getPackageName() + "-";
        boolean locked = false;
        for (StorageUtils.StorageVolume volume : StorageUtils.getStorageVolumes(DriverApplication.getAppContext())) {
            File[] files = new File(volume.file, "PriravikDriver/maps").listFiles(new LockFileFilter(fileName));
            if (files != null) {
                for (File file : files) {
                    if (!file.getName().contains(fileNameEnd)) {
                        locked = true;
                        break;
                    }
                }
            }
        }
        return locked;
    }

    private List<MapFileRecord> scanMapFiles() {
        // A name must be a hex id, a dot, then the rest. "A1F.city.mbtiles" gives id "a1f" after
        // lower-casing and name "city.mbtiles"; files without that form are skipped.
        final Pattern nameRegexp = Pattern.compile("^([a-f\\d]+)\\.(.+)$", Pattern.CASE_INSENSITIVE);
        final List<StorageUtils.StorageVolume> volumes = StorageUtils.getStorageVolumes(DriverApplication.getAppContext());
        List<MapFileRecord> result = new ArrayList<>();
        for (StorageUtils.StorageVolume volume : volumes) {
            File db = new File(volume.file, "PriravikDriver/maps");
            File[] files = db.listFiles(new MbtilesFilter());
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    Matcher matcher = nameRegexp.matcher(fileName);
                    if (matcher.find()) {
                        String id = matcher.group(1).toLowerCase();
                        String name = matcher.group(2);
                        MapFileRecord record = new MapFileRecord();
                        record.fileName = name;
                        record.id = id;
                        // A file found on disk is treated as complete, so progress and size both
                        // equal its byte length.
                        record.progress = record.size = file.length();
                        record.name = name;
                        record.locked = hasForeignLock(fileName);
                        record.paused = false;
                        record.directory = db.toString();
                        record.storageType = volume.getType();
                        result.add(record);
                    }
                }
            }

        }
        return result;
    }

    public List<MapFileRecord> loadMapFiles() {
        List<MapFileRecord> items = scanMapFiles();
        return removeDuplicates(items);
    }

    /**
     * Entries in mapList with no file on disk stay untouched. A matched entry takes its id,
     * location, progress, lock and storage type from disk.
     */
    public void mergeMaps(List<MapFileRecord> mapList) {
        if (mapList == null) return;
        List<MapFileRecord> items = loadMapFiles();
        for (MapFileRecord item : items) {
            MapFileRecord found = findMatching(mapList, item);
            if (found != null) {
                // Keeps the former id when the file on disk uses a different one.
                if (!found.id.equals(item.id)) found.previousId = found.id;
                found.id = item.id;
                found.directory = item.directory;
                found.progress = item.progress;
                found.locked = item.locked;
                found.storageType = item.storageType;
                // A stored size larger than the bytes on disk means an unfinished download; size
                // 100 against 60 bytes marks the map paused.
                if (found.size > item.progress) found.paused = true;
            }
        }
    }

    /**
     * When modification times are equal, the later item wins. The first copy seen of a map is
     * marked paused, while a later copy that replaces it keeps its own paused value.
     */
    public List<MapFileRecord> removeDuplicates(List<MapFileRecord> items) {
        List<MapFileRecord> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MapFileRecord item = items.get(i);
            MapFileRecord found = findMatching(result, item);
            if (found != null) {
                // keep the most recently modified copy
                File file1 = new File(item.directory, item.getFileName());
                File file2 = new File(found.directory, found.getFileName());
                if (file1.lastModified() >= file2.lastModified()) {
                    result.remove(found);
                    result.add(item);
                }
            } else {
                item.paused = true;
                result.add(item);
            }
        }
        return result;
    }

}
