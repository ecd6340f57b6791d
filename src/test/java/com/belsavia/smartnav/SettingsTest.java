/*
 * Drives the settings screen over a launched app whose map is already shown, so each setting's
 * effect can be checked on live objects. It clicks the first view found with the text Clear cache,
 * then checks the cache folders and the size label. Next it picks the second map source and waits
 * for the saved preference, the map's tile provider and a pixel of the map's frame. Up, and a
 * settings screen rebuilt with the prefs object set to null, come last.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.views.MapView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The cache size and clearing it, the map source choice, and up to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The background of the stub's OpenStreetMap tiles. */
    private static final int OSM_LAND = 0xFFE8F0D8;

    @Test
    public void clearsTheCacheSwitchesTheMapSourceAndGoesUp() {
        MapView map = AppHost.showMap(AppHost.launch());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppHost.runUntil("the settings", () -> true);
        TextView size = AppHost.find(settings, R.id.cacheSize);
        String before = size.getText().toString();
        // The label needs two decimals and a unit, as in Cache size: 1.25 MB; the value is kept so
        // it can be compared after clearing.
        assertTrue(before, before.matches("Cache size: \\d+\\.\\d\\d (KB|MB)"));

        ArrayList<View> clear = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(clear, "Clear cache", View.FIND_VIEWS_WITH_TEXT);
        clear.get(0).performClick();
        for (String folder : new String[] { "crashes", "routes", "images", "buses" })
            assertArrayEquals(folder, new String[0], new File(IoUtil.getCacheDir(), folder).list());
        // The tiles folder is checked apart because, unlike the four above, it must keep one entry
        // after clearing, its journal.
        assertArrayEquals(new String[] { "journal" }, new File(IoUtil.getCacheDir(), "tiles").list());
        assertNotEquals(before, size.getText().toString());
        assertTrue(size.getText().toString().matches("Cache size: \\d+\\.\\d\\d (B|KB)"));

        AppHost.<Spinner>find(settings, R.id.mapSrcSpinner).setSelection(1);
        AppHost.runUntil("the choice saved", () -> SmartNav.getSharedPrefs().getInt("selected_map_source", 0) == 1);
        assertEquals(1, map.mTileProvider.mMapSrcIndex);
        // OSM_LAND has the RGB of MapImages.OSM's first colour, the tile background, with full
        // alpha, so this pixel shows that OSM tiles have been drawn.
        AppHost.runUntil("OpenStreetMap's tiles", () -> AppHost.mapFrame().getPixel(1, 1) == OSM_LAND);

        // Up goes to the parent the manifest names (the host does not carry out navigateUpTo).
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());

        // Recreated by the system before the main activity has run, it shows the saved choice.
        SmartNav.setSharedPrefs(null);
        // With the prefs object nulled, the expected position 1 has to come from the stored
        // selected_map_source value.
        SettingsActivity recreated = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(1, AppHost.<Spinner>find(recreated, R.id.mapSrcSpinner).getSelectedItemPosition());
    }
}
