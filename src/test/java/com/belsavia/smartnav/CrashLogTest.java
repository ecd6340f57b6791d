/*
 * An exception that escapes a new thread should leave exactly one log under the cache's crashes
 * folder, holding the version, the device model and maker, and the full cause chain. The security
 * manager is set only while the thread runs and is always removed afterwards.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belsavia.smartnav.utils.IoUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** An uncaught exception leaves a crash log with the device's details and the trace. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    @Test
    @SuppressWarnings("removal")
    public void writesTheCrashLogUnderTheCache() throws Exception {
        // External storage is reported as mounted while the crash is handled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The handler ends the process with System.exit; the test's JVM stays.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The handler's System.exit fails here rather than ending the test's JVM.
                throw new SecurityException("the test JVM stays");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("stop failed", new IOException("disk full"));
            }, "worker");
            worker.start();
            // join returns once the thread has died, which is after its uncaught exception handler
            // has run, so the log exists when it is read.
            worker.join();
        } finally {
            System.setSecurityManager(null);
        }

        File[] logs = new File(IoUtil.getCacheDir(), "crashes").listFiles();
        assertEquals(1, logs.length);
        // The name is crash_ followed by a date and time, with hyphens in place of the time's
        // colons.
        assertTrue(logs[0].getName(), logs[0].getName().matches("crash_\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("versionName=1.0\nversionCode=1\n"));
        assertTrue(log, log.contains("\nMODEL=") && log.contains("\nMANUFACTURER="));
        assertTrue(log, log.contains("java.lang.IllegalStateException: stop failed"));
        // The cause's "Caused by" line shows that the whole chain was written, not just the top
        // exception.
        assertTrue(log, log.contains("Caused by: java.io.IOException: disk full"));
    }
}
