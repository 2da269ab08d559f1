package com.priravik.driver.maps.tilecache;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileProvider;

import java.io.Closeable;

/**
 * Интерфейс ограниченного провайдера тайлов
 */
public interface BoundedTileProvider extends TileProvider, Closeable {

    boolean isEmpty();

    /** True when tiles can be served (an offline file opened and read) */
    boolean isValid();

    /** Минимальный поддерживаемый zoom */
    int getMinZoom();

    /** Максимальный поддерживаемый zoom */
    int getMaxZoom();

    /** Ограничивающий прямоугольник */
    LatLngBounds getBounds();

    /**
     * Narrows close() to throw no checked exception, so callers need no try/catch around it.
     */
    @Override
    void close();
}
