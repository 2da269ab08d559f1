/*
 * Stand-in for Google Play services' TileOverlay (com.google.android.gms.maps.model): images from a
 * TileProvider laid over the map. The stand-in map asks the provider, on background threads as the
 * real map does, for every tile covering the current viewport and keeps the answers (getTiles()).
 * Written for this project from its callers; loadTiles/getTiles/awaitTiles are the stand-in's own.
 */
package com.google.android.gms.maps.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class TileOverlay {
    private final MapObjectHost host;
    private final TileProvider tileProvider;
    private final Executor executor;
    private volatile boolean removed;
    /** "zoom/x/y" of the tiles the viewport needs now. */
    private volatile Set<String> wanted = Collections.emptySet();
    private final Map<String, Tile> tiles = new ConcurrentHashMap<String, Tile>();
    private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Object lock = new Object();

    /** Made by GoogleMap.addTileOverlay (stand-in). */
    public TileOverlay(TileOverlayOptions options, MapObjectHost host, Executor executor) {
        if (options.tileProvider == null)
            throw new IllegalArgumentException("no tile provider in TileOverlayOptions");
        this.host = host;
        this.tileProvider = options.tileProvider;
        this.executor = executor;
    }

    public static String key(int zoom, int x, int y) {
        return zoom + "/" + x + "/" + y;
    }

    /**
     * Stand-in: the viewport now covers tiles minX..maxX (wrapped around the world) by minY..maxY
     * at zoom; asks the provider for each tile not held yet and forgets tiles out of view.
     */
    public void loadTiles(int zoom, int minX, int maxX, int minY, int maxY) {
        if (removed)
            return;
        int n = 1 << zoom;
        Set<String> keys = new HashSet<String>();
        for (int x = minX; x <= maxX && keys.size() < 4096; x++) {
            int wx = ((x % n) + n) % n;
            for (int y = Math.max(0, minY); y <= Math.min(n - 1, maxY); y++)
                keys.add(key(zoom, wx, y));
        }
        wanted = keys;
        tiles.keySet().retainAll(keys);
        for (String k : keys) {
            if (!tiles.containsKey(k) && pending.add(k))
                fetch(k);
        }
    }

    private void fetch(final String k) {
        final String[] parts = k.split("/");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (removed || !wanted.contains(k))
                        return;
                    Tile tile = tileProvider.getTile(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                            Integer.parseInt(parts[0]));
                    if (tile != null && wanted.contains(k) && !removed) {
                        tiles.put(k, tile);
                        host.onChanged();
                    }
                } catch (Throwable ignored) {
                    // A failing provider leaves the tile empty, as on the real map.
                } finally {
                    pending.remove(k);
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        });
    }

    /** Stand-in: the tiles got so far for the current viewport, by "zoom/x/y" (NO_TILE included). */
    public Map<String, Tile> getTiles() {
        return new LinkedHashMap<String, Tile>(tiles);
    }

    /** Stand-in: waits until every tile asked for has been answered; false on timeout. */
    public boolean awaitTiles(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (!pending.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                lock.wait(Math.min(left, 50));
            }
        }
        return true;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            tiles.clear();
            host.onRemoved(this);
        }
    }
}
