/*
 * Serves offline map tiles from a read-only MBTiles SQLite file through the BaseTileProvider
 * machinery. The constructor opens the file and reads its metadata to set the zoom range and
 * bounds. getTile then looks up each tile's blob, flipping y from Google's top-origin numbering to
 * the file's bottom-origin rows. A file that is missing or fails to open leaves database null, so
 * isEmpty reports true and tile requests return NO_TILE. close and getTile are both synchronized
 * on this object, so a lookup cannot interleave with closing the database.
 */
package com.priravik.driver.maps.tilecache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;

import java.io.File;

import ru.priravik.ipc.Logger;

/**
 * Offline tiles from an MBTiles file (SQLite): the zoom range and bounds come from its metadata
 * table, the tiles from its tiles table, whose rows are numbered the TMS way (row 0 at the
 * south), so the Google y is flipped.
 */
public class BoundedTileSource extends BaseTileProvider {

    private SQLiteDatabase database;

    public BoundedTileSource(File file) {
        super();
        try {
            if (file != null && file.isFile()) {
                database = SQLiteDatabase.openDatabase(file.getPath(), null,
                        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                readMetadata();
            }
        } catch (Exception e) {
            Logger.error(e, "can not open " + file + ": " + e);
            // A failure partway through readMetadata, such as an unparsable zoom or bound, closes
            // the database again, so a half-read file counts as empty instead of serving tiles.
            close();
        }
    }

    private void readMetadata() {
        Cursor cursor = database.query("metadata", new String[] { "name", "value" }, null, null, null, null, null);
        // These sentinels mark a zoom not found; e.g. metadata with only minzoom=10 keeps maxZoom
        // at MIN_VALUE and sends it to the tiles-table query below.
        int minZoom = Integer.MAX_VALUE, maxZoom = Integer.MIN_VALUE;
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0), value = cursor.getString(1);
                if (value == null)
                    continue;
                if ("minzoom".equals(name)) {
                    minZoom = Integer.parseInt(value.trim());
                } else if ("maxzoom".equals(name)) {
                    maxZoom = Integer.parseInt(value.trim());
                } else if ("bounds".equals(name)) {
                    // "left,bottom,right,top" in degrees (longitude, latitude).
                    String[] parts = value.split(",");
                    if (parts.length == 4) {
                        // Longitude comes first in each pair, so parts[1],parts[0] make the
                        // south-west corner and parts[3],parts[2] the north-east one.
                        setBounds(new LatLngBounds(
                                new LatLng(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim())),
                                new LatLng(Double.parseDouble(parts[3].trim()), Double.parseDouble(parts[2].trim()))));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        // Without both zooms in the metadata, they are read from the tiles themselves.
        if (minZoom == Integer.MAX_VALUE || maxZoom == Integer.MIN_VALUE) {
            Cursor zooms = database.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null);
            try {
                // An empty tiles table yields NULL aggregates; the zooms then stay unset and
                // setMinZoom/setMaxZoom are skipped.
                if (zooms.moveToFirst() && !zooms.isNull(0)) {
                    if (minZoom == Integer.MAX_VALUE) minZoom = zooms.getInt(0);
                    if (maxZoom == Integer.MIN_VALUE) maxZoom = zooms.getInt(1);
                }
            } finally {
                zooms.close();
            }
        }
        if (minZoom != Integer.MAX_VALUE) setMinZoom(minZoom);
        if (maxZoom != Integer.MIN_VALUE) setMaxZoom(maxZoom);
    }

    @Override
    public boolean isEmpty() {
        return database == null;
    }

    @Override
    public synchronized void close() {
        super.close();
        if (database != null) {
            try {
                database.close();
            } catch (Exception ignored) {
            }
            database = null;
        }
    }

    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        if (database == null || !isZoomValid(zoom))
            return NO_TILE;
        Tile tile = NO_TILE;
        // At zoom 2 there are 4 rows, so Google y 0 (the northern row) becomes tile_row 3, and y 3
        // becomes row 0.
        int row = (1 << zoom) - 1 - y;
        Cursor cursor = null;
        try {
            cursor = database.query("tiles", new String[] { "tile_data" },
                    "zoom_level = ? AND tile_column = ? AND tile_row = ?",
                    new String[] { String.valueOf(zoom), String.valueOf(x), String.valueOf(row) }, null, null, null);
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                // The stored bytes are handed over unchanged as a 256x256 tile; a row whose blob
                // is null stays NO_TILE.
                if (data != null)
                    tile = new Tile(256, 256, data);
            }
        } catch (Exception e) {
            // A failed query is only logged; the caller still gets NO_TILE.
            Logger.error(e, e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tile;
    }
}
