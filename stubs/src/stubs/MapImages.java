/*
 * Draws every map image through one routine that takes three colours (background, lines and stops)
 * and a projection from latitude and longitude to pixels; tiles use Web Mercator at a zoom, and
 * areas scale linearly around a centre.
 */
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import stubs.StubData.Route;
import stubs.StubData.Stop;

/**
 * Stand-in for the map imagery servers (Google's and OpenStreetMap's tiles, the map server's
 * GetMapImg.aspx) and the stop photo files: 256x256 PNGs drawn from StubData, the background, the
 * routes' lines and the stops, each source in its own colours.
 */
final class MapImages {
    static final Color[] GOOGLE = { new Color(0xF2, 0xEF, 0xE9), new Color(0x42, 0x85, 0xF4), new Color(0xDB, 0x44, 0x37) };
    static final Color[] OSM = { new Color(0xE8, 0xF0, 0xD8), new Color(0xE0, 0x8E, 0x2B), new Color(0x6A, 0x1B, 0x9A) };
    static final Color[] MAP_SERVER = { new Color(0xE3, 0xEE, 0xF7), new Color(0x2E, 0x7D, 0x32), new Color(0x00, 0x00, 0x00) };
    private static final int SIZE = 256;
    private static final double METRES_PER_MILE = 1609.344;

    /** Converts a point to a pixel of the image. */
    private interface Projection {
        double[] pixel(double lat, double lon);
    }

    private MapImages() {
    }

    /** The Web Mercator tile x, y at zoom z. */
    static byte[] tile(Color[] colours, int z, int x, int y) {
        double worldSize = SIZE * Math.pow(2, z);
        // Unlike the real Google and OpenStreetMap tile servers, a tile shows no streets or land,
        // only the background and StubData's routes.
        return draw(colours, (lat, lon) -> {
            double sin = Math.sin(Math.toRadians(lat));
            return new double[] { (lon + 180) / 360 * worldSize - x * SIZE,
                    (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize - y * SIZE };
        });
    }

    /** The area centred on the point, the given miles wide. */
    static byte[] area(double centerLat, double centerLon, double widthMiles) {
        double metresPerPixel = widthMiles * METRES_PER_MILE / SIZE;
        double metresPerDegree = 111320;
        return draw(MAP_SERVER, (lat, lon) -> new double[] {
                SIZE / 2 + (lon - centerLon) * metresPerDegree * Math.cos(Math.toRadians(centerLat)) / metresPerPixel,
                SIZE / 2 - (lat - centerLat) * metresPerDegree / metresPerPixel });
    }

    /** A stop's photo: its name on a plain card. */
    static byte[] photo(String stopName) {
        BufferedImage image = new BufferedImage(SIZE, SIZE / 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x37, 0x47, 0x4F));
        g.fillRect(0, 0, SIZE, SIZE / 2);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(stopName, 12, SIZE / 4 + 8);
        g.dispose();
        return png(image);
    }

    private static byte[] draw(Color[] colours, Projection projection) {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colours[0]);
        g.fillRect(0, 0, SIZE, SIZE);
        g.setStroke(new BasicStroke(3));
        for (Route route : StubData.ROUTES) {
            g.setColor(colours[1]);
            double[] previous = null;
            for (Stop stop : route.stops) {
                double[] point = projection.pixel(stop.lat, stop.lon);
                if (previous != null)
                    g.drawLine((int) previous[0], (int) previous[1], (int) point[0], (int) point[1]);
                previous = point;
            }
            g.setColor(colours[2]);
            for (Stop stop : route.stops) {
                double[] point = projection.pixel(stop.lat, stop.lon);
                g.fillOval((int) point[0] - 4, (int) point[1] - 4, 8, 8);
            }
        }
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
