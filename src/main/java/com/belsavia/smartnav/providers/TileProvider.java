package com.belsavia.smartnav.providers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.TileSystem;
import com.belsavia.smartnav.views.MapView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import com.jakewharton.disklrucache.DiskLruCache;

/*
 * - Tile map provider, responsible for map tile drawing
 * - has drawTile() and placeHolder() to draw tiles (lookup, download, etc.)
 * - retrieves map tile images from the tile map server
 * - loads tile images from the memory cache and the disk cache
 * - map drawing is called back to mapView.reDrawMapView() once a tile image is loaded
 * - zoom function is handed over to the tile provider for map tile redrawing
 * - interacts with mMapView (map tile drawing) through the public update functions:
 * 	updateTiles(canvas, zoom, lat, lon),
 *  updateTiles(canvas, lat, lon),
 *  updateTiles(canvas)
 */

public class TileProvider implements MainConstants {

	/*
	 * image tile fetching
	 */
	private final File mDiskCacheDir;

	private final MapView mMapView;
	private final Resources mResources;

	private final BitmapDrawable mPlaceHolder;

	// cache and queue
	private LruCache<String, BitmapDrawable> mTileCache;
	private DiskLruCache mDiskLruCache;
	private ConcurrentHashMap<String, LoadTile> mTileOnLoad = new ConcurrentHashMap<String, LoadTile>();

	// misc
	public int mTileSize = TILE_SIZE; // display size of the map tile image
	private int mZoomChange = 0; // not in zoom action (+1 in zoom in,
									// -1 in zoom out), allows place
									// holders with different size for zoom in
									// and out
	public int mMapSrcIndex; // default to google map

	/*
	 * below are the variables recording map tile parameters
	 */
	public int mTileZoom; // provider defined tile zoom level
	public double mScreenLat; // provider defined start lat at top left corner
								// of screen
	public double mScreenLon;
	private int mStartIdx; // provider defined start idx and idy
	private int mStartIdy;
	private int mStartTileOffsetX; // provider defined tile offset to fill first
									// draw tile at horizontal direction (pixel)
	private int mStartTileOffsetY;
	private int mNumberTileX; // provider defined tile number
	private int mNumberTileY;
	public int mZoom; // provider defined zoom level
	private int mMainWidth; // provider defined screen width
	private int mMainHeight;

	public TileProvider(MapView mapView) {
		Log.d("nav", "TileProvider onConstructor");

		mMapView = mapView;
		mResources = mMapView.getContext().getResources();
		mPlaceHolder = (BitmapDrawable) mResources.getDrawable(R.drawable.placeholder);
		mMapSrcIndex = SmartNav.getSharedPrefs().getInt(mMapView.getContext().getString(R.string.selected_map_source), 0);

		// cache capacity in tiles, derived from the heap size
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = (int) ((memClass / 256) * MemoryCacheSize);
		mTileCache = new LruCache<String, BitmapDrawable>(cacheSize);

		mDiskCacheDir = new File(IoUtil.getCacheDir() + "/tiles");
		(new InitDiskCacheTask()).execute(mDiskCacheDir);
	}

	/**
	 * Update tile functions; mTileZoom and the display size are updated here.
	 */
	public void updateTiles(Canvas canvas, int zoom, double latitudeInputDegree, double longitudeInputDegree) {
		Log.d("nav", "TileProvider updateTiles: Initialization");
		// tile calculation in provider zoom
		mZoom = zoom;
		mTileZoom = Math.round(mZoom / 5.0F);
		double discrepency = mZoom / 5.0 - mTileZoom;
		mTileSize = (int) (TILE_SIZE * Math.pow(2, discrepency));

		// update main screen size
		mMainWidth = SmartNav.mMainWidth;
		mMainHeight = SmartNav.mMainHeight;

		// update tile parameter
		updateTileParams(latitudeInputDegree, longitudeInputDegree);
		// draw tile
		drawLoopTiles(canvas);
	}

	public void updateTiles(Canvas canvas, double latitudeInputDegree, double longitudeInputDegree) {
		updateTileParams(latitudeInputDegree, longitudeInputDegree);
		// draw tile
		drawLoopTiles(canvas);
	}

	public void updateTiles(Canvas canvas) {
		Log.d("nav", "TileProvider updateTiles: For rotation/recovery");
		// fetch the current screen center
		double latitudeInputDegree = TileSystem.screenY2Lat(mTileZoom, mMainHeight / 2, mScreenLat, mTileSize);
		double longitudeInputDegree = TileSystem.screenX2Lon(mTileZoom, mMainWidth / 2, mScreenLon, mTileSize);
		// re-check dimensions
		mMainWidth = SmartNav.mMainWidth;
		mMainHeight = SmartNav.mMainHeight;

		// update tile parameter
		updateTileParams(latitudeInputDegree, longitudeInputDegree);

		// draw tile
		drawLoopTiles(canvas);
	}

	private void updateTileParams(double latitude, double longitude) {
		mScreenLon = TileSystem.screenX2Lon(mTileZoom, -mMainWidth / 2, longitude, mTileSize);
		mScreenLat = TileSystem.screenY2Lat(mTileZoom, -mMainHeight / 2, latitude, mTileSize);
		mStartIdx = TileSystem.lon2TileIdx(mTileZoom, mScreenLon);
		mStartIdy = TileSystem.lat2TileIdy(mTileZoom, mScreenLat);
		mStartTileOffsetX = TileSystem.tileOffsetX(mTileZoom, mScreenLon, mTileSize);
		mStartTileOffsetY = TileSystem.tileOffsetY(mTileZoom, mScreenLat, mTileSize);
		mNumberTileX = (mMainWidth - mStartTileOffsetX - 1) / mTileSize + 1;
		mNumberTileY = (mMainHeight - mStartTileOffsetY - 1) / mTileSize + 1;
	}

	public void shiftTiles(Canvas canvas, int screenX, int screenY) {// accepts
																		// screen
																		// pixel shift
		// shift to new range
		mScreenLon = TileSystem.screenX2Lon(mTileZoom, screenX, mScreenLon, mTileSize);
		mScreenLat = TileSystem.screenY2Lat(mTileZoom, screenY, mScreenLat, mTileSize);

		// shift to new tile index and offset
		int offsetX = screenX - mStartTileOffsetX;
		int offsetY = screenY - mStartTileOffsetY;

		mStartIdx = mStartIdx + (int) Math.floor((double) offsetX / mTileSize);
		mStartIdy = mStartIdy + (int) Math.floor((double) offsetY / mTileSize);
		mStartTileOffsetX = -offsetX % mTileSize;
		if (mStartTileOffsetX > 0)
			mStartTileOffsetX -= mTileSize;
		mStartTileOffsetY = -offsetY % mTileSize;
		if (mStartTileOffsetY > 0)
			mStartTileOffsetY -= mTileSize;
		mNumberTileX = (mMainWidth - mStartTileOffsetX - 1) / mTileSize + 1;
		mNumberTileY = (mMainHeight - mStartTileOffsetY - 1) / mTileSize + 1;

		// redraw
		drawLoopTiles(canvas);
	}

	/**
	 * Draws all visible tiles; drawTile() falls back to placeHolder() for tiles
	 * not in the memory cache.
	 */
	public void drawLoopTiles(Canvas canvas) {
		int idx = 0;
		int idy = 0;

		int x = 0;
		int y = 0;
		for (int i = 0; i < mNumberTileX; i++) {
			for (int j = 0; j < mNumberTileY; j++) {
				idx = mStartIdx + i;
				idy = mStartIdy + j;

				x = mStartTileOffsetX + mTileSize * i;
				y = mStartTileOffsetY + mTileSize * j;

				drawTile(canvas, x, y, idx, idy);
			}
		}
	}

	private void drawTile(Canvas canvas, int x, int y, int idx, int idy) {

		// lookup on cache memory
		String tilesKey = getTileKey(mTileZoom, idx, idy);
		BitmapDrawable bitmapDrawable = mTileCache.get(tilesKey);
		if (bitmapDrawable != null) {// tile found in memory cache
			bitmapDrawable.setBounds(x, y, x + mTileSize, y + mTileSize);
			bitmapDrawable.draw(canvas);
		} else {
			placeHolder(canvas, x, y, idx, idy);
			// Not found in memory, start loading
			try {
				if (!mTileOnLoad.containsKey(tilesKey)) {
					LoadTile task = new LoadTile(mTileZoom, idx, idy);
					task.execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * place holders for loading tiles
	 */
	private void placeHolder(Canvas canvas, int x, int y, int idx, int idy) {
		Rect dst = new Rect(x, y, x + mTileSize, y + mTileSize);
		int srcx;
		int srcy;

		// if mZoomChange > 0, meaning in zoom in change, retrieve zoom in-1
		// tiles
		if (mZoomChange > 0) {
			// zoom in-1 Tiles
			int IdX = idx / 2;
			int IdY = idy / 2;
			// lookup zoom in-1
			String tileKey = getTileKey(mTileZoom - 1, IdX, IdY);
			BitmapDrawable bitmapDrawable = mTileCache.get(tileKey);
			if (bitmapDrawable != null) {// found the lower zoom tile
				// locate the tile location
				srcx = (idx % 2) * 128;
				srcy = (idy % 2) * 128;
				Rect src = new Rect(srcx, srcy, srcx + 128, srcy + 128);
				canvas.drawBitmap(bitmapDrawable.getBitmap(), src, dst, null);
			} else {
				mPlaceHolder.setBounds(dst);
				mPlaceHolder.draw(canvas);
			}

			// else Zoom Out
		} else {
			// draw place holder map
			mPlaceHolder.setBounds(dst);
			mPlaceHolder.draw(canvas);

			if (mZoomChange < 0) {
				// zoom out+1 tile
				int IdX = idx * 2;
				int IdY = idy * 2;

				int TileSizeS = mTileSize / 2;

				BitmapDrawable bitmapDrawable;
				String tileKey;

				// loop all zoom+1 tiles
				for (int j = 0; j < 2; j++) {
					for (int k = 0; k < 2; k++) {
						tileKey = getTileKey(mTileZoom + 1, IdX + j, IdY + k);
						bitmapDrawable = mTileCache.get(tileKey);
						if (bitmapDrawable != null) {
							bitmapDrawable.setBounds(x + j * TileSizeS, y + k * TileSizeS, x + (j + 1) * TileSizeS, y + (k + 1) * TileSizeS);
							bitmapDrawable.draw(canvas);
						}
					}
				}
			}
		}
	}

	public void zoomTiles(Canvas canvas, int newZoom, int focusX, int focusY, boolean tileChange) {

		// zoom, shift center to the new zoom, recalculate offset and screenlon
		// for the new zoom
		double factor = 1 - Math.pow(2, (double) (mZoom - newZoom) / 5.0);

		mScreenLon = TileSystem.screenX2Lon(mTileZoom, factor * focusX, mScreenLon, mTileSize);
		mScreenLat = TileSystem.screenY2Lat(mTileZoom, factor * focusY, mScreenLat, mTileSize);
		mZoom = newZoom;

		if (tileChange) {
			// set flag of zoom in (+1) and out (-1), used to place feature tile
			mZoomChange = factor > 0 ? 1 : -1;

			// update Zoom change
			mTileZoom = Math.round(mZoom / 5.0F);
		}

		double discrepency = mZoom / 5.0 - mTileZoom;
		mTileSize = (int) (TILE_SIZE * Math.pow(2, discrepency));

		mStartIdx = TileSystem.lon2TileIdx(mTileZoom, mScreenLon);
		mStartIdy = TileSystem.lat2TileIdy(mTileZoom, mScreenLat);
		mStartTileOffsetX = TileSystem.tileOffsetX(mTileZoom, mScreenLon, mTileSize);
		mStartTileOffsetY = TileSystem.tileOffsetY(mTileZoom, mScreenLat, mTileSize);
		mNumberTileX = (mMainWidth - mStartTileOffsetX - 1) / mTileSize + 1;
		mNumberTileY = (mMainHeight - mStartTileOffsetY - 1) / mTileSize + 1;

		// redraw this time all
		drawLoopTiles(canvas);
	}

	/**
	 * Checks to see if a specific tile is currently being displayed. This is
	 * used to see if a tile retrieval call can find it, if not it does not
	 * redraw the screen.
	 * 
	 * @param z
	 *            Zoom value
	 * @param idx
	 *            tile index
	 * @param idy
	 *            tile index
	 */
	private boolean tileShown(int z, int idx, int idy) {
		return (z == mTileZoom && idx >= mStartIdx && idx < mStartIdx + mNumberTileX && idy >= mStartIdy && idy < mStartIdy + mNumberTileY);
	}

	/**
	 * Generate a unique key for the bitmap cache, prefixed by the map source.
	 * 
	 * @param z
	 *            Zoom value
	 * @param idx
	 *            tile index
	 * @param idy
	 *            tile index
	 */
	private String getTileKey(int z, int idx, int idy) {
		String pref = "_px";
		switch (mMapSrcIndex) {
			case 0 :
				pref = "_gx"; // google map source
				break;
			case 1 :
				pref = "_ox"; // open street map source
				break;
			default :
				pref = "_px";
				break;
		}
		return pref + idx + "y" + idy + "z" + z;
	}

	/**
	 * Generate a map tile source URL.
	 * 
	 * @param x
	 *            tile index
	 * @param y
	 *            tile index
	 * @param z
	 *            Zoom value
	 */
	private String getMapSrcUrl(int x, int y, int z) {
		String url = null;
		switch (mMapSrcIndex) {
			case 0 : {// google
				url = GoogleMapUrl + "x=" + x + "&y=" + y + "&z=" + z;
				break;
			}
			case 1 : { // open street map
				url = OpenStMapUrl + z + "/" + x + "/" + y + ".png";
				break;
			}
			default : {// default tile server
				double centerLat = TileSystem.tileCenterLat(z, y);
				double centerLon = TileSystem.tileCenterLon(z, x);
				url = "http://203.0.113.10:8080/MapServer/services/GetMapImg.aspx?userName=YOUR_USER_NAME&password=YOUR_PASSWORD&canvasWidth=256&canvasHeight=256&centerLat="
						+ centerLat + "&centerLon=" + centerLon + "&mapWidthInMiles="
						+ TileSystem.tileResolution(z, centerLat);
			}
		}
		return url;
	}

	/**
	 * Load a tile image from the disk cache, or null if absent or unreadable.
	 */
	private BitmapDrawable getBitmapDrawableFromDiskCache(String tileKey) {
		InputStream in = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskLruCache.get(tileKey);
			if (snapshot != null) {
				in = snapshot.getInputStream(0);
				if (in != null) {
					final BufferedInputStream buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE);
					return new BitmapDrawable(mResources, buffIn);
				}
			}
		} catch (Throwable e) {
			Log.d("nav", "getBitmapDrawableFromDiskCache decode error");
			e.printStackTrace();
		} finally {
			// the drawable is decoded by now; closing releases the entry's file
			if (snapshot != null)
				snapshot.close();
		}
		return null;
	}

	/**
	 * Save a tile image to the disk cache under the given key.
	 */
	private void saveBitmapDrawableToDisk(String tileKey, BitmapDrawable bitmapDrawable) {
		DiskLruCache.Editor editor = null;
		// the disk cache opens in the background and may not be open yet, or may have failed to
		if (mDiskLruCache == null)
			return;
		try {
			// Open a new editor with our key to write the value.
			editor = mDiskLruCache.edit(tileKey);
			if (editor == null) {
				return;
			}
			if (writeBitmapDrawableToFile(bitmapDrawable, editor)) {
				editor.commit();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			try {
				if (editor != null)
					editor.abort();
			} catch (IOException e2) { /* no op */
			}
		}
	}

	// write bitmap to disk as PNG
	private boolean writeBitmapDrawableToFile(BitmapDrawable bitmapDrawable, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
		OutputStream out = null;

		try {
			out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
			return bitmapDrawable.getBitmap().compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, out);

		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.d("nav", "ERROR on: saving bitmap to disk cache");
		} finally {
			if (null != out) {
				out.close();
			}
		}
		return false;
	}

	/**
	 * delete memory cache
	 */
	public void clearMemoryCache() {
		mTileCache.evictAll();
	}

	/**
	 * delete disk cache and reopen it empty
	 */
	public void clearCache() {
		try {
			if (mDiskLruCache != null)
				mDiskLruCache.delete();
			mDiskLruCache = DiskLruCache.open(mDiskCacheDir, 1, 1, DISK_CACHE_SIZE); // reinitialize
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * cancel running load tasks and flush the disk cache
	 */
	public void flushCache() {
		// clear tile on line, cancel asynctask
		for (LoadTile lt : mTileOnLoad.values()) {
			lt.cancel(true);
		}
		// flush written drawable to disk, once the cache is open
		try {
			if (mDiskLruCache != null)
				mDiskLruCache.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * opens the disk cache in the background, started by the constructor.
	 */
	private class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
		@Override
		protected Void doInBackground(File... params) {
			Log.d("nav", "InitDiskCache ...");
			try {
				mDiskLruCache = DiskLruCache.open(params[0], 1, 1, DISK_CACHE_SIZE);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// stateful instance inner class Async task
	private class LoadTile extends AsyncTask<Void, Void, BitmapDrawable> {
		// task instance
		public final int mTaskZoom;
		public final int mTaskIdx;
		public final int mTaskIdy;
		private final String mTaskTileKey; // cache key of the tile
		private boolean mTaskGet = false;

		public LoadTile(int z, int idx, int idy) {
			mTaskTileKey = getTileKey(z, idx, idy);

			// mark tile on line
			mTileOnLoad.put(mTaskTileKey, this);

			// attributes for tile
			mTaskZoom = z;
			mTaskIdx = idx;
			mTaskIdy = idy;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			BitmapDrawable outdrawable = null;
			if (tileShown(mTaskZoom, mTaskIdx, mTaskIdy) && !isCancelled()) {
				// Load from disk cache; an entry that decodes to no bitmap is downloaded again
				outdrawable = getBitmapDrawableFromDiskCache(mTaskTileKey);

				if (outdrawable == null || outdrawable.getBitmap() == null) {
					outdrawable = null;
					// not found in file, begin map source download
					mTaskGet = true;

					// small time interval to avoid frequent http visit
					try {
						Thread.sleep(LOAD_TILE_SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (tileShown(mTaskZoom, mTaskIdx, mTaskIdy)) {

						// download map from web
						InputStream in = IoUtil.getFromWeb(getMapSrcUrl(mTaskIdx, mTaskIdy, mTaskZoom));
						if (in != null) {
							// read bitmap drawable
							try {
								outdrawable = new BitmapDrawable(mResources, in);

							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								Log.d("nav", "getBitmap OutOfMemoryError");
							}

							// close input
							try {
								in.close();
								in = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			return outdrawable;

		}

		@Override
		protected void onPostExecute(BitmapDrawable retdrawable) {
			// a body that decodes to no bitmap is not cached, so the tile loads again when drawn
			if (retdrawable != null && retdrawable.getBitmap() != null) {
				// put memory cache
				mTileCache.put(mTaskTileKey, retdrawable);

				if (tileShown(mTaskZoom, mTaskIdx, mTaskIdy)) {
					mMapView.reDrawMapView();
				}

				// save to disk
				if (mTaskGet)
					saveBitmapDrawableToDisk(mTaskTileKey, retdrawable);
			}

			// delete task, decrease hash map
			mTileOnLoad.remove(mTaskTileKey);
			if (mTileOnLoad.isEmpty()) {
				mZoomChange = 0;
			}
		}

		@Override
		protected void onCancelled() {
			mTileOnLoad.remove(mTaskTileKey);
			if (mTileOnLoad.isEmpty()) {
				mZoomChange = 0;
			}
		}
	} // end of class async loading bitmap

	public double getScreenCenterLat() {
		return TileSystem.screenY2Lat(mTileZoom, mMainHeight / 2, mScreenLat, mTileSize);
	}

	public double getScreenCenterLon() {
		return TileSystem.screenX2Lon(mTileZoom, mMainWidth / 2, mScreenLon, mTileSize);
	}
}
