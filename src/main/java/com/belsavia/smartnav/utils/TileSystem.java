/*
 * Converts between longitude/latitude and Web-Mercator tile indices, pixel offsets and screen
 * pixels, at a zoom where the world is 1 << zoom tiles wide. Longitude maps linearly and latitude
 * maps through ln(tan φ + sec φ). The inverse conversions go back through atan(sinh n). The screen
 * conversions measure from a reference longitude or latitude that is taken as pixel 0.
 */
package com.belsavia.smartnav.utils;

import com.belsavia.smartnav.constants.MainConstants;

public final class TileSystem implements MainConstants {
    /**
     * Degrees to radians, π/180.
     */
    static final double DEG2RAD = 0.017453292519943295;

    private TileSystem() {
    }

    /**
     * Truncation acts as floor for longitudes in [-180, 180); e.g. zoom 2, longitude 0: 180/360 ×
     * 4 = 2.
     */
    public static int lon2TileIdx(int zoom, double longitude) {
        return (int) (((longitude + 180.0) / 360.0) * (1 << zoom));
    }

    /**
     * Row 0 is at the top and rows grow southward; latitude 0 lands at half the tile count, e.g. 2
     * at zoom 2.
     */
    public static int lat2TileIdy(int zoom, double latitude) {
        return (int) ((1.0 - Math.log(Math.tan(DEG2RAD * latitude) + 1.0 / Math.cos(DEG2RAD * latitude)) / Math.PI) / 2.0 * (1 << zoom));
    }

    public static double tileIdx2Lon(int zoom, double _idx) {
        return (_idx / (1 << zoom) * 360.0) - 180.0;
    }

    /**
     * Inverse of lat2TileIdy: 0.5(e^n − e^−n) is sinh n, and atan(sinh n) gives the latitude; an
     * _idy of half the tile count gives n = 0, so 0°.
     */
    public static double tileIdy2Lat(int zoom, double _idy) {
        double n = Math.PI - 2.0 * Math.PI * _idy / (1 << zoom);
        // radians to degrees
        return 57.29577951308232 * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
    }

    /**
     * The negated fractional part of the tile index in pixels, so the result lies in (-tileSize,
     * 0]; e.g. zoom 1, longitude 90 gives index 1.5, so the offset is -128 for 256-pixel tiles.
     */
    public static int tileOffsetX(int zoom, double longitude, int tileSize) {
        double _idx = (longitude + 180.0) / 360.0 * (1 << zoom);
        return (int) ((Math.floor(_idx) - _idx) * tileSize);
    }

    public static int tileOffsetY(int zoom, double latitude, int tileSize) {
        double _idy = (1.0 - Math.log(Math.tan(DEG2RAD * latitude) + 1.0 / Math.cos(DEG2RAD * latitude)) / Math.PI) / 2.0 * (1 << zoom);
        return (int) ((Math.floor(_idy) - _idy) * tileSize);
    }

    // ground size of a tile in miles (WGS84 equatorial radius in meters)
    public static double tileResolution(int zoom, double latitude) {
        return Math.cos(DEG2RAD * latitude) * 2.0 * Math.PI * EarthRadius / (1 << zoom) / MileMeter;
    }

    /**
     * screenLon is the longitude at x = 0; x / tileSize is a distance in tiles, each spanning 360
     * / 2^zoom degrees.
     */
    public static double screenX2Lon(int zoom, double x, double screenLon, int tileSize) {
        return ((x / tileSize) / (1 << zoom) * 360.0) + screenLon;
    }

    /**
     * Latitude is not linear in y, so the reference latitude becomes a fractional row, y is added
     * in tiles, and the sum is converted back.
     */
    public static double screenY2Lat(int zoom, double y, double screenLat, int tileSize) {
        double _topIdy = (1.0 - Math.log(Math.tan(DEG2RAD * screenLat) + 1.0 / Math.cos(DEG2RAD * screenLat)) / Math.PI) / 2.0 * (1 << zoom);
        double _idy = (y / tileSize) + _topIdy;
        return tileIdy2Lat(zoom, _idy);
    }

    public static int lon2ScreenX(int zoom, double longitude, double screenLon, int tileSize) {
        double screenX = ((longitude - screenLon) / 360.0 * (1 << zoom) * tileSize);
        return (int) Math.floor(screenX);
    }

    /**
     * Difference of two Mercator values, so the result is positive for latitudes south of
     * screenLat.
     */
    public static int lat2ScreenY(int zoom, double latitude, double screenLat, int tileSize) {
        double screenY = ((Math.log(Math.tan(DEG2RAD * screenLat) + 1.0 / Math.cos(DEG2RAD * screenLat)) - Math.log(Math.tan(DEG2RAD * latitude) + 1.0 / Math.cos(DEG2RAD * latitude))) / Math.PI / 2.0 * (1 << zoom) * tileSize);
        return (int) Math.floor(screenY);
    }

    /**
     * The centre of tile idx at zoom z is the left edge of tile 2·idx+1 at zoom z+1; e.g. zoom 1,
     * idx 0: tileIdx2Lon(2, 1) = -90.
     */
    public static double tileCenterLon(int zoom, double longitude) {
        int idx = lon2TileIdx(zoom, longitude);
        return tileIdx2Lon(zoom + 1, idx * 2 + 1);
    }

    public static double tileCenterLon(int zoom, int idx) {
        return tileIdx2Lon(zoom + 1, idx * 2 + 1);
    }

    public static double tileCenterLat(int zoom, double latitude) {
        int idy = lat2TileIdy(zoom, latitude);
        return tileIdy2Lat(zoom + 1, idy * 2 + 1);
    }

    public static double tileCenterLat(int zoom, int idy) {
        return tileIdy2Lat(zoom + 1, idy * 2 + 1);
    }
}
