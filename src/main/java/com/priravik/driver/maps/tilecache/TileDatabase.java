/*
 * SQLite cache of map tile images, reached through one lazily created shared instance. Each row is
 * keyed by map id, night flag, x, y and z, and holds an expiry time in milliseconds and the tile
 * bytes. readTile copies the row id and expiry into the TileInfo and attaches the tile only while
 * it is unexpired. writeTile passes that row id back so the replacing insert overwrites the same
 * row.
 */
package com.priravik.driver.maps.tilecache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.Tile;
import com.priravik.driver.ui.maps.TileInfo;

import ru.priravik.ipc.Logger;

public class TileDatabase extends SQLiteOpenHelper {

    private static TileDatabase instance;

    private TileDatabase(Context context) {
        // Raising the version number runs onUpgrade, which discards every cached tile.
        super(context, "tiles.db", null, 3);
    }

    /**
     * The synchronized lazy creation keeps a single helper for all callers.
     */
    public static synchronized TileDatabase getInstance(Context context){
        if(instance == null){
            instance = new TileDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE tiles (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "id_map" + " TEXT," +
                "night" + " INTEGER," +
                "x" + " INTEGER," +
                "y" + " INTEGER," +
                "z" + " INTEGER," +
                "expires" + " INTEGER," +
                "tile" + " BLOB" + " )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The table holds only cached data, so it is dropped and rebuilt rather than migrated.
        database.execSQL("DROP TABLE IF EXISTS tiles");
        onCreate(database);
    }

    TileInfo readTile(TileInfo info) {

        Cursor cursor = getReadableDatabase().query("tiles", new String [] { "_id", "expires", "tile" }, "id_map =? AND night =? AND x =? AND y =? AND z =?",
                new String [] { info.getKey(), String.valueOf(info.isLoaded() ? 1 : 0),
                String.valueOf(info.getTileX()), String.valueOf(info.getTileY()), String.valueOf(info.getTileSize()) }, null, null, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                // The row id is carried in the zoom field so a later writeTile can target the same
                // row.
                info.setZoom(cursor.getInt(cursor.getColumnIndex("_id")));

                info.setTimestamp(cursor.getLong(cursor.getColumnIndex("expires")));
                // An expired row still sets the timestamp but attaches no tile, so the caller
                // treats it as a miss.
                if (System.currentTimeMillis() > info.getTimestamp()) {
                    Logger.debug(null, "tile expired");
                }
                else {
                    byte[] result = cursor.getBlob(cursor.getColumnIndex("tile"));
                    info.setTile(new Tile(256, 256, result));
                }
            }
            cursor.close();
        }
        return info;
    }

    void writeTile(TileInfo info) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // When a row id is known it is included, so the CONFLICT_REPLACE insert replaces that row
        // on the primary key instead of adding a second one.
        if (info.getZoom() != -1) {
            values.put("_id", info.getZoom());
        }
        values.put("id_map", info.getKey());
        values.put("night", info.isLoaded() ? 1 : 0);
        values.put("x", info.getTileX());
        values.put("y", info.getTileY());
        values.put("z", info.getTileSize());
        values.put("expires", info.getTimestamp());
        values.put("tile", info.getTile().data);

        // insertWithOnConflict returns -1 on failure; the row is then updated by matching the five
        // key columns.
        if (db.insertWithOnConflict("tiles", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            db.update("tiles", values, "id_map =? AND night =? AND x =? AND y =? AND z =?",
                    new String [] { info.getKey(), String.valueOf(info.isLoaded() ? 1 : 0),
                            String.valueOf(info.getTileX()), String.valueOf(info.getTileY()), String.valueOf(info.getTileSize()) });
        }
    }
}
