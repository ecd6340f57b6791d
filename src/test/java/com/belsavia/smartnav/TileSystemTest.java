package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;

import com.belsavia.smartnav.utils.TileSystem;

import org.junit.Test;

/** The Web Mercator rules the map's tiles, icons and gestures rest on. */
public class TileSystemTest {
    @Test
    public void tileIndexAndOffset() {
        assertEquals(2, TileSystem.lon2TileIdx(2, 0));
        assertEquals(13723, TileSystem.lon2TileIdx(14, 121.54213));
        assertEquals(1, TileSystem.lat2TileIdy(1, 0));
        assertEquals(7071, TileSystem.lat2TileIdy(14, 23.89714));
        // Column 2.25 at zoom 2 starts a quarter tile to the left.
        assertEquals(-64, TileSystem.tileOffsetX(2, 22.5, 256));
        assertEquals(0, TileSystem.tileOffsetY(1, 0, 256));
        assertEquals(85.0511, TileSystem.tileIdy2Lat(3, 0), 1e-4);
        assertEquals(-90, TileSystem.tileCenterLon(1, 0), 1e-9);
    }

    @Test
    public void screenPointsToLatLonAndBack() {
        int zoom = 14, tile = 256;
        double top = 23.91, left = 121.52;
        double lon = TileSystem.screenX2Lon(zoom, 300, left, tile);
        double lat = TileSystem.screenY2Lat(zoom, 200, top, tile);
        assertEquals(300, TileSystem.lon2ScreenX(zoom, lon + 1e-9, left, tile));
        assertEquals(200, TileSystem.lat2ScreenY(zoom, lat - 1e-9, top, tile));
        assertEquals(121.52 + 300.0 / tile / (1 << zoom) * 360, lon, 1e-12);
        // South of the top edge is below it; west of the left edge rounds down.
        assertEquals(true, lat < top);
        assertEquals(-1, TileSystem.lon2ScreenX(zoom, left - 1e-7, left, tile));
    }
}
