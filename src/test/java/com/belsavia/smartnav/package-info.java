/** The map's SurfaceView draws on a real bitmap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.belsavia.smartnav;

import org.robolectric.annotation.GraphicsMode;
