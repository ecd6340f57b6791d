/*
 * Runs the settings screen: it shows the cache directory's size, lets the user pick a map source
 * from a spinner, and empties cached folders on demand. The chosen spinner position is saved in
 * the default shared preferences under a string-resource key. When SmartNav has a map view
 * registered, the position is also written straight into that view's tile provider. Both the
 * cache-size label and the map-source write-through depend on static state held by SmartNav and
 * IoUtil.
 */
package com.belsavia.smartnav;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.views.MapView;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends ActionBarActivity {
    private TextView mCacheSize = null;
    private Spinner mMapSrcSpinner = null;
    private SharedPreferences mSharedPref = null;
    /**
     * Becomes true after the first onItemSelected call, so the selection restored in onCreate is
     * neither saved again nor pushed into the tile provider.
     */
    private boolean mInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get cache folder size
        mCacheSize = (TextView) findViewById(R.id.cacheSize);
        // formatSize returns an array whose index 0 is shown before index 1, with a space between
        // them in the label.
        String[] size = IoUtil.formatSize(IoUtil.getFolderSize(new File(IoUtil.getCacheDir())), 2);
        mCacheSize.setText(getString(R.string.cache_size) + size[0] + " " + size[1]);

        // Listen for map source selection
        mMapSrcSpinner = (Spinner) findViewById(R.id.mapSrcSpinner);
        mMapSrcSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());

        // Select last selected spinner. The preferences are the ones the main activity stores,
        // read here too when the system recreates this screen before the main activity.
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int spinnerIndex = mSharedPref.getInt(getString(R.string.selected_map_source), 0);
        // The default index 0 is used when nothing has been saved yet, so the first spinner entry
        // is preselected on a fresh install.
        mMapSrcSpinner.setSelection(spinnerIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            // app icon in action bar clicked; goto parent activity.
            NavUtils.navigateUpFromSameTask(this);
            // navigateUpFromSameTask finds the parent activity from its manifest declaration.
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void clearCache(View view) {
        String cacheDir = IoUtil.getCacheDir();

        // An IOException from any deletion skips every step after it, including the tile clearing,
        // but the size label below is still refreshed.
        try {
            // Delete crashes, routes, images, buses
            IoUtil.deleteContents(new File(cacheDir + "/crashes"));
            IoUtil.deleteContents(new File(cacheDir + "/routes"));
            IoUtil.deleteContents(new File(cacheDir + "/images"));
            IoUtil.deleteContents(new File(cacheDir + "/buses"));

            // Delete all tiles
            if (SmartNav.getMapView() != null)
                SmartNav.getMapView().mTileProvider.clearCache();
            else {
                // Reached only when no map view is registered; otherwise the tile provider's own
                // clearCache handles the tiles.
                IoUtil.deleteContents(new File(cacheDir + "/tiles"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Measured again after the deletions so the label shows what is left, not the size read in
        // onCreate.
        String[] size = IoUtil.formatSize(IoUtil.getFolderSize(new File(cacheDir)), 2);
        mCacheSize.setText(getString(R.string.cache_size) + size[0] + " " + size[1]);
    }

    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // The first call comes from the initial selection and is skipped
            if (mInit) {
                // Save the selection
                SharedPreferences.Editor editor = mSharedPref.edit();
                // Uses the same key that onCreate reads, so the saved position is restored the
                // next time this screen opens.
                editor.putInt(getString(R.string.selected_map_source), position);
                // commit writes synchronously on the UI thread; its boolean result is not checked.
                editor.commit();

                // Also switch the map tiles source directly
                MapView mapView = SmartNav.getMapView();
                if (mapView != null) {
                    // The spinner position is used directly as the source index, so the spinner's
                    // entry order must match the tile provider's source numbering.
                    mapView.mTileProvider.mMapSrcIndex = position;
                    // Runs only when a map view exists; without one, the saved preference is the
                    // only record of the new choice.
                    mapView.mTileProvider.clearMemoryCache();
                }
            }

            // Set on every call, and the first call is the one triggered by the selection restored
            // in onCreate.
            mInit = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }
}
