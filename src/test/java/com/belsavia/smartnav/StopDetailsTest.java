/*
 * Opens the schedule tab for the Hospital stop, taps its row and reads the dialog that opens. It
 * then closes the dialog and taps the row again after replacing the cached photo. The two image
 * widths tell where each photo came from: 256 from the stub service's photo card and 16 from the
 * file the test wrote.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsavia.smartnav.utils.IoUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A stop row's dialog, with its estimates and times and its photo, downloaded then cached. */
@RunWith(RobolectricTestRunner.class)
public class StopDetailsTest {
    @Test
    public void showsTheStopsTimesAndItsPhotoFromTheServiceThenFromTheCache() {
        MainActivity activity = AppHost.launch();
        // Position 5 is the sixth stop, Hospital, whose id in StubData is S1106.
        AppHost.<Spinner>find(activity, R.id.StopSpinner).setSelection(5);
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        ListView stops = AppHost.find(activity, R.id.stopsList);
        AppHost.runUntil("the stops listed", () -> stops.getChildCount() == 6);

        Dialog dialog = tap(stops, 5);
        assertEquals("6. Hospital", text(dialog, R.id.DialogTitle));
        assertTrue(text(dialog, R.id.DialogInfo), text(dialog, R.id.DialogInfo).matches("(?s)On the way: .*min.*"));
        File cached = new File(IoUtil.getCacheDir(), "images/S1106.png");
        AppHost.runUntil("the photo", () -> image(dialog) != null && cached.isFile());
        assertEquals(256, image(dialog).getWidth());
        dialog.findViewById(R.id.Dialog_CloseBtn).performClick();

        // Shown again, the photo comes from the cache.
        AppHost.save(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888), cached);
        Dialog again = tap(stops, 5);
        assertEquals(16, image(again).getWidth());
    }

    private static Dialog tap(ListView list, int position) {
        // The earlier dialog is kept, so the wait ends on a new one with its title shown and not
        // on the one from the last tap.
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppHost.runUntil("the stop's dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.DialogTitle).isShown());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Bitmap image(Dialog dialog) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.DialogImg)).getDrawable();
        // This is null until the photo arrives, which the wait above checks before the width is
        // read.
        return drawable == null ? null : drawable.getBitmap();
    }
}
