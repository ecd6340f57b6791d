/*
 * Fills the tile disk cache with entries that cannot be decoded, then launches the map and checks
 * that most of the frame shows the stub's land colour and that tiles were stored again. It then
 * steps the zoom buttons to the top and the bottom, checking that each button is disabled at its
 * bound. Finally it zooms one step with a double tap and pans with a drag, reading both results
 * from the map's TileProvider.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.belsavia.smartnav.providers.TileProvider;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.TileSystem;
import com.belsavia.smartnav.views.MapView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import com.jakewharton.disklrucache.DiskLruCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map's tiles from the chosen source, zoomed by its buttons within bounds and by a double tap, panned by a drag. */
@RunWith(RobolectricTestRunner.class)
public class MapTilesTest {
    /** The background of the stub's Google tiles. */
    static final int GOOGLE_LAND = 0xFFF2EFE9;

    @Test
    public void drawsTheSourcesTilesZoomsWithinBoundsAndPans() throws IOException {
        // Cached tiles around the start that do not decode are downloaded again.
        DiskLruCache cache = DiskLruCache.open(new File(IoUtil.getCacheDir(), "tiles"), 1, 1, 1 << 20);
        // Tile indices at zoom 14 of the start point; the block from idx-3 to idx+3 and idy-3 to
        // idy+3 gets 7 × 7 = 49 corrupt entries.
        int idx = TileSystem.lon2TileIdx(14, 121.54213), idy = TileSystem.lat2TileIdy(14, 23.89714);
        for (int x = idx - 3; x <= idx + 3; x++)
            for (int y = idy - 3; y <= idy + 3; y++) {
                // Keys use the _gx<x>y<y>z14 form, and the later check on file names starting with
                // _gx relies on that prefix.
                DiskLruCache.Editor editor = cache.edit("_gx" + x + "y" + y + "z14");
                editor.set(0, "not an image");
                editor.commit();
            }
        cache.close();

        MainActivity activity = AppHost.launch();
        MapView map = AppHost.showMap(activity);
        TileProvider tiles = map.mTileProvider;
        assertTrue(share(AppHost.mapFrame(), GOOGLE_LAND) > 0.5);
        String[] cached = new File(IoUtil.getCacheDir(), "tiles").list((folder, name) -> name.startsWith("_gx"));
        assertTrue(cached.length > 0);

        ImageButton in = AppHost.find(activity, R.id.btn_zoomin);
        ImageButton out = AppHost.find(activity, R.id.btn_zoomout);
        // Four presses, expecting 75, 80, 85 and 90; at 90 the zoom-in button must be disabled.
        for (int zoom = 75; zoom <= 90; zoom += 5)
            AppHost.zoom(in, tiles, zoom);
        assertFalse(in.isEnabled());
        for (int zoom = 85; zoom >= 45; zoom -= 5)
            AppHost.zoom(out, tiles, zoom);
        assertFalse(out.isEnabled());
        assertTrue(in.isEnabled());
        assertEquals(9, tiles.mTileZoom);

        // A double tap zooms in a step.
        long down = SystemClock.uptimeMillis();
        // Runs twice, at down and down + 150 ms; each tap lifts 50 ms after it lands at the same
        // point, and the main looper advances 150 ms after each tap.
        for (long tap = down; tap <= down + 150; tap += 150) {
            map.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 160, 160, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 160, 160, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        // Idling the work handler's looper as well lets work posted there finish before mZoom is
        // read; one step above 45 gives 50.
        shadowOf(SmartNav.getWorkHandler().getLooper()).idle();
        assertEquals(50, tiles.mZoom);
        assertTrue(out.isEnabled());

        double west = tiles.mScreenLon;
        AppHost.drag(map, 100, 100, 160, 100);
        // Dragging 60 pixels to the right moves the view west, so the screen's longitude drops.
        assertTrue(tiles.mScreenLon < west);
    }

    /**
     * Samples every eighth pixel in each direction, so a 320 by 320 frame gives 40 × 40 = 1600
     * samples; an empty frame gives 0/0, which is NaN and fails any > comparison.
     */
    private static double share(Bitmap frame, int colour) {
        int count = 0, total = 0;
        for (int x = 0; x < frame.getWidth(); x += 8)
            for (int y = 0; y < frame.getHeight(); y += 8, total++)
                if (frame.getPixel(x, y) == colour)
                    count++;
        return (double) count / total;
    }
}
