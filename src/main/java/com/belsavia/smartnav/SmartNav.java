/*
 * Acts as a process-wide registry: static fields hold the main activity, map view, fragments,
 * shared preferences and a background Handler. Components register themselves through the setters
 * and read one another through the getters, and every field stays null until set. onCreate starts
 * a HandlerThread backing the work handler, initializes the cache, and installs CrashHandler as
 * the default uncaught-exception handler. On a crash, CrashHandler shows a toast from a new looper
 * thread and gathers the app version and Build fields. It writes these with the stack trace to a
 * timestamped file in the cache's crashes folder when external storage is mounted, then kills the
 * process.
 */
package com.belsavia.smartnav;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.belsavia.smartnav.fragments.ButtonFragment;
import com.belsavia.smartnav.fragments.ScheduleFragment;
import com.belsavia.smartnav.fragments.TextFragment;
import com.belsavia.smartnav.fragments.UserCustomFragment;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.views.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SmartNav extends Application {
    public static int mMainWidth;
    public static int mMainHeight;

    private static Activity mActivity = null;
    /**
     * Package-visible so CrashHandler can use it for the toast and the package lookup; it is null
     * until onCreate runs.
     */
    static Context mContext = null;
    private static MapView mMapView = null;
    private static TextFragment mMapViewTextFragment = null;
    private static ButtonFragment mMapViewButtonFragment = null;
    private static ScheduleFragment mScheduleFragment = null;
    private static UserCustomFragment mUserCustomFragment = null;
    /**
     * Tasks posted here run one at a time on the background HandlerThread, off the main thread;
     * the thread is never quit.
     */
    private static Handler mWorkHandler = null;
    private static SharedPreferences mSharedPref = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("nav", "@SmartNav onCreate");

        mContext = this;

        HandlerThread handlerThread = new HandlerThread("SmartNav HandlerThread");
        // The thread must be started before getLooper, which blocks until the thread's looper has
        // been prepared.
        handlerThread.start();

        mWorkHandler = new Handler(handlerThread.getLooper());
        IoUtil.initCache();

        // Installed after mContext is assigned, since the crash path reads mContext.
        CrashHandler.getInstance().init(this);
    }

    public static void setMainActivity(Activity activity) {
        mActivity = activity;
    }

    public static Activity getMainActivity() {
        return mActivity;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setSharedPrefs(SharedPreferences sharedPref) {
        mSharedPref = sharedPref;
    }

    public static SharedPreferences getSharedPrefs() {
        return mSharedPref;
    }

    public static Handler getWorkHandler() {
        return mWorkHandler;
    }

    public static void setMapViewTextFragment(TextFragment fragment) {
        mMapViewTextFragment = fragment;
    }

    public static TextFragment getMapViewTextFragment() {
        return mMapViewTextFragment;
    }

    public static void setMapViewButtonFragment(ButtonFragment fragment) {
        mMapViewButtonFragment = fragment;
    }

    public static ButtonFragment getMapViewButtonFragment() {
        return mMapViewButtonFragment;
    }

    public static void setMapView(MapView mapView) {
        mMapView = mapView;
    }

    public static MapView getMapView() {
        return mMapView;
    }

    public static ScheduleFragment getScheduleFragment() {
        return mScheduleFragment;
    }

    public static void setScheduleFragment(ScheduleFragment schedule) {
        mScheduleFragment = schedule;
    }

    public static UserCustomFragment getUserCustomFragment() {
        return mUserCustomFragment;
    }

    public static void setUserCustomFragment(UserCustomFragment userCustom) {
        mUserCustomFragment = userCustom;
    }

    static class CrashHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Created lazily under the class lock in getInstance, so only one handler instance exists.
         */
        private static CrashHandler mCrashInstance;

        // System default uncaught exception handler
        private Thread.UncaughtExceptionHandler mCrashDefaultHandler;

        // To store device information and exceptions
        private Map<String, String> mCrashInfos = new LinkedHashMap<String, String>();

        /**
         * Uses hyphens instead of colons in the time part so the result is valid in a file name;
         * the US locale keeps the digits ASCII.
         */
        private DateFormat mCrashFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US);

        // Constructor
        private CrashHandler() {
        }

        public static synchronized CrashHandler getInstance() {
            if (mCrashInstance == null) {
                mCrashInstance = new CrashHandler();
            }
            return mCrashInstance;
        }

        public void init(Context context) {
            // The previous handler is kept so crashes can still be passed to it when
            // handleException declines.
            mCrashDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            String name = thread.getName();
            Log.d("nav", "uncaughtException, thread: " + thread + ", name: " + name +
                    ", id: " + thread.getId() + ", exception: " + exception);

            // handleException returns false only for a null exception, so the system handler runs
            // only then. If no system handler exists, even a null exception falls through to the
            // pause.
            if (!handleException(exception) && mCrashDefaultHandler != null) {
                // Use the system default handler
                mCrashDefaultHandler.uncaughtException(thread, exception);
            } else {
                try {
                    // The pause gives the toast thread time to display its message before the
                    // process is killed.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Log.d("nav", "error: ", e);
                }
            }

            // Runs after either branch, so the process ends even if the default handler returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }

        private boolean handleException(Throwable exception) {
            if (exception == null) {
                return false;
            }

            // Toast needs a Looper on the calling thread, so this thread prepares its own and
            // loops forever, independent of the crashed thread.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Toast.makeText(mContext, "Sorry, an error has occurred. The application needs to quit.",
                            Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }.start();

            // Both run synchronously on the crashing thread. Device info goes into mCrashInfos
            // first, so the file lists version and Build entries before the trace.
            collectDeviceInfo();
            saveCrashInfo2File(exception);

            return true;
        }

        // Collect device parameters
        public void collectDeviceInfo() {
            try {
                PackageManager pm = mContext.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

                if (pi != null) {
                    // A null versionName is stored as the literal text "null" rather than leaving
                    // the key out.
                    String versionName = pi.versionName == null ? "null" : pi.versionName;
                    String versionCode = pi.versionCode + "";
                    mCrashInfos.put("versionName", versionName);
                    mCrashInfos.put("versionCode", versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("nav", "an error occured when collect package info", e);
            }

            // Reads every field Build declares. field.get(null) succeeds only for static fields,
            // and a null value throws on toString. Each field is caught separately, so one failure
            // just omits that key.
            Field[] fields = Build.class.getDeclaredFields();

            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    mCrashInfos.put(field.getName(), field.get(null).toString());
                } catch (Exception e) {
                    Log.d("nav", "an error occured when collect crash info", e);
                }
            }
        }

        // Save error information to file
        private String saveCrashInfo2File(Throwable exception) {
            // mCrashInfos is a LinkedHashMap, so lines come out as key=value in insertion order:
            // version entries first, then Build fields.
            StringBuffer sb = new StringBuffer();

            for (Map.Entry<String, String> entry : mCrashInfos.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                sb.append(key + "=" + value + "\n");
            }

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            // Appends the exception's trace and then each cause's trace in turn, outermost first.
            exception.printStackTrace(printWriter);
            Throwable cause = exception.getCause();

            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }

            // Closing flushes the PrintWriter into the StringWriter before its text is read.
            printWriter.close();

            String result = writer.toString();
            sb.append(result);

            String fileName = null;

            try {
                String time = mCrashFormatter.format(new Date());
                fileName = "crash_" + time + ".log";

                // When external storage is not mounted, nothing is written, yet the generated name
                // is still returned.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String path = IoUtil.getCacheDir() + "/crashes/";
                    File dir = new File(path);
                    if (!dir.exists()) {
                        // The mkdirs result is not checked; if the folder cannot be made,
                        // FileOutputStream throws and the catch below handles it.
                        dir.mkdirs();
                    }

                    FileOutputStream fos = new FileOutputStream(path + fileName);
                    // getBytes uses the platform default charset.
                    fos.write(sb.toString().getBytes());
                    fos.close();

                    Log.d("nav", "Crash log has been saved to " + fileName);
                }
            } catch (Exception e) {
                Log.d("nav", "an error occured while writing crash log ...", e);
                // Any failure while building the name or writing the file yields null.
                fileName = null;
            }

            return fileName;
        }
    }
}
