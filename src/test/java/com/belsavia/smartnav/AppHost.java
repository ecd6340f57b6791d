package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Spinner;

import com.belsavia.smartnav.providers.TileProvider;
import com.belsavia.smartnav.views.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/**
 * The app's host here: the stub services behind the platform's proxy setting, MainActivity
 * launched under Robolectric, and the main looper and clock run while the app works.
 */
final class AppHost {
    /** The colour of the placeholder drawn where a tile has not loaded yet. */
    private static final int PLACEHOLDER = 0xFFDDDDD5;
    private static StubServer sStubs;

    private AppHost() {
    }

    /**
     * Starts the stub services once per JVM, points the proxy setting at them and sets the
     * device's clock to the time of day, as the services' is.
     */
    static void startHost() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        if (sStubs != null)
            return;
        try {
            sStubs = StubServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sStubs.port()));
    }

    /** Points the proxy setting at a port where nothing listens, as when the services do not answer. */
    static void servicesDown() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /** Points the proxy setting back at the stub services. */
    static void servicesUp() {
        System.setProperty("http.proxyPort", String.valueOf(sStubs.port()));
    }

    /**
     * Runs the app until the tasks started so far have run, as tasks run one after another, and
     * then the main looper's work they posted.
     */
    static void runUntilTasksDone(String what) {
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute();
        runUntil(what, () -> after.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as its launcher does and runs it until the trip planner has loaded. */
    static MainActivity launch() {
        startHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner stops = find(activity, R.id.StopSpinner);
        Spinner times = find(activity, R.id.ScheduleSpinner);
        runUntil("the trip planner loaded", () -> stops.getCount() > 0 && times.getCount() > 0);
        return activity;
    }

    /** Runs the main looper, a frame at a time, while the app's threads work, until done. */
    static void runUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Picks the date in the trip planner's date dialog and waits for that day's routes. */
    static void pickDate(MainActivity activity, LocalDate date) {
        find(activity, R.id.user_custom_date_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner routes = find(activity, R.id.RouteSpinner);
        runUntil("the day's routes", () -> routes.getCount() > 0);
    }

    /** Shows the map and runs the app until its tiles are drawn. */
    static MapView showMap(MainActivity activity) {
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        runUntil("the map's tiles", AppHost::tilesShown);
        return SmartNav.getMapView();
    }

    /** Clicks a zoom button and waits for the map's work thread to finish zooming. */
    static void zoom(View button, TileProvider tiles, int zoom) {
        button.performClick();
        shadowOf(SmartNav.getWorkHandler().getLooper()).idle();
        assertEquals(zoom, tiles.mZoom);
    }

    /** A location fix from the device's GPS, as the location service reports it. */
    static void fix(Context context, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A finger down at the point, held for the time, then lifted. */
    static void press(View view, float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
    }

    /** A finger dragged from one point to another. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 500, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            items.add(String.valueOf(spinner.getItemAtPosition(i)));
        return items;
    }

    static Bitmap mapFrame() {
        ShadowMapSurface surface = Shadow.extract(SmartNav.getMapView());
        return surface.getFrame();
    }

    /** Whether the map's corners show tiles from the map source, not the placeholder. */
    static boolean tilesShown() {
        Bitmap frame = mapFrame();
        if (frame == null)
            return false;
        int right = frame.getWidth() - 2, bottom = frame.getHeight() - 2;
        return isTile(frame.getPixel(1, 1)) && isTile(frame.getPixel(right, 1)) && isTile(frame.getPixel(1, bottom))
                && isTile(frame.getPixel(right, bottom));
    }

    private static boolean isTile(int pixel) {
        return pixel != PLACEHOLDER && Color.alpha(pixel) == 0xFF;
    }

    static void save(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
