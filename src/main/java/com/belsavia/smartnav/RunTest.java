/*
 * Holds default latitude, longitude and zoom values as package-visible statics; run has an empty
 * body.
 */
package com.belsavia.smartnav;

import com.belsavia.smartnav.constants.MainConstants;

public class RunTest implements MainConstants {
    // Default values
    static double mLat = 40.1876653076937;
    static double mLon = -97.86715803124952;
    static int mZoom = 14;

    private RunTest() {
    }

    public static void run() {
    }
}
