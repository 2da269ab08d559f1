/*
 * Serves map tiles for one map source, first from the shared SQLite cache and otherwise from its
 * tile server. getTile looks the tile up in TileDatabase and returns it if an unexpired copy
 * exists; otherwise downloadTile fetches it, re-encodes it as PNG and stamps an expiry, and the
 * result is written back to the cache. The day or night variant is chosen once in the constructor
 * and is also part of the cache key, so day and night tiles are stored separately.
 */
package com.priravik.driver.maps.tilecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.util.ParseFormat;
import com.priravik.driver.ui.maps.HttpDates;
import com.priravik.driver.ui.maps.TileInfo;

import ru.priravik.ipc.Logger;
import ru.priravik.update.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class NetworkTileProvider extends BaseTileProvider {

    private static final String logTag = NetworkTileProvider.class.getName();

    private String urlFormat = "%d/%d/%d.png";

    private TileDatabase database;
    private String baseUrl;
    private boolean nightMode;
    private ChatItem source;

    public NetworkTileProvider(ChatItem map, String format, boolean night) {
        super();
        // Any failure here is only logged, so fields assigned after the failing step keep their
        // defaults.
        try {
            database = TileDatabase.getInstance(DriverApplication.getAppContext());
            source = map;
            nightMode = night;

            // The night URL is used only when night mode is requested and the map actually has a
            // non-empty night URL; otherwise it falls back to the day URL.
            baseUrl = (night && !TextUtils.isEmpty(map.nightTilesUrl) ? map.nightTilesUrl : map.tilesUrl);
            if (!TextUtils.isEmpty(format)) {
                urlFormat = format;
            }

            // Passes 20 as the default for when the map's maxZoom string cannot be used.
            setMaxZoom(ParseFormat.parseIntOrDefault(map.maxZoom, 20));
        }
        catch (Exception e) {
            Logger.error(e, e.toString());
        }
    }

    @Override
    public void close() {
        super.close();
        database.close();
    }

    private TileInfo downloadTile(TileInfo tileInfo) {

        // The format arguments are zoom, x, y in that order; with the default format, zoom 12, x
        // 2345, y 1234 gives "12/2345/1234.png", appended to baseUrl.
        Logger.debug(logTag, String.format(Locale.ENGLISH, baseUrl + urlFormat,
                tileInfo.getTileSize(), tileInfo.getTileX(), tileInfo.getTileY()));
        // срок жизни по умолчанию - 28 дней, если сервер не пришлёт Expires
        tileInfo.setTimestamp(System.currentTimeMillis() + 2419200000L);
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(String.format(Locale.ENGLISH, baseUrl + urlFormat,
                    tileInfo.getTileSize(), tileInfo.getTileX(), tileInfo.getTileY()));

            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            // A parsable Expires header overrides the 28-day default; if it cannot be parsed, the
            // default expiry stays.
            String expires = connection.getHeaderField("Expires");
            if (expires != null && expires.length() > 0) {
                try {
                    tileInfo.setTimestamp(HttpDates.HTTP_DATE_FORMAT.parse(expires).getTime());
                }
                catch (Exception e) {
                    Logger.error(null, "Ошибка при парсе времени жизни тайла");
                }
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input = connection.getInputStream();
            // Decoding and re-compressing as PNG at quality 100 makes the cached bytes PNG
            // whatever format the server sent.
            Bitmap bmp = BitmapFactory.decodeStream(input);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            byte[] data = output.toByteArray();
            if (data != null) {
                tileInfo.setTile(new Tile(256, 256, data));
            }
        } catch (IOException e) {
            Logger.debug(logTag, "exception get tile from server" + e.toString());
        } finally {
            Utils.closeQuietly(input);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return tileInfo;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {

        TileInfo tileInfo = new TileInfo();

        try {
            tileInfo.setKey(source.id);
            // The night flag travels in the loaded field, which TileDatabase maps to its night
            // column; the zoom travels in the tile-size field and becomes the z column.
            tileInfo.setLoaded(nightMode);
            tileInfo.setTileX(x);
            tileInfo.setTileY(y);
            tileInfo.setTileSize(zoom);

            tileInfo = database.readTile(tileInfo);
            // A cache hit returns without touching the network; readTile attaches no tile to
            // expired rows, so they fall through to a download.
            if (tileInfo.getTile() != NO_TILE) {
                return tileInfo.getTile();
            }

            tileInfo = downloadTile(tileInfo);
            // Only a downloaded tile is written back, which reuses the row id readTile found so an
            // expired row is replaced.
            if (tileInfo.getTile() != NO_TILE) {
                database.writeTile(tileInfo);
            }

        }
        catch (Exception e) {
            Logger.error(e, e.toString());
        }

        // On any failure this returns whatever tile TileInfo holds at that point.
        return tileInfo.getTile();
    }
}
