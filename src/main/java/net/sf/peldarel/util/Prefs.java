/*
 * Holds process-wide static flags and the context used for toast messages. init must receive a
 * context before showToast can display anything. Until then, or after clear, messages go only to
 * the log. init also recomputes the device-dependent flags.
 */
package net.sf.peldarel.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import net.sf.jaltator.ContactUtil;
import net.sf.peldarel.R;

/**
 * Toast and debug configuration, can be made a wrapper for shared preferences.
 */
public class Prefs {
    // Context for Toast messages.
    private static Context context;

    public static boolean IS_RECORD_TIMELINE_ACTIVATED_BY_DEFAULT = true;
    /**
     * Starts true and may be turned off by initDeviceSpecificPrefs. Nothing here sets it back to
     * true.
     */
    public static boolean IS_TEXTFIELD_VALIDATION_ACTIVE = true;

    public static void init(Context context) {
        Prefs.context = context;
        initDeviceSpecificPrefs();
    }

    public static void clear() {
        Prefs.context = null;
    }


    /**
     * Shows the message as the toolbar title when the activity has R.id.toolbar, otherwise as a
     * toast. It is always logged.
     */
    public static void debugMsg(Activity activity, String msg) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(msg);
        } else {
            Prefs.showToast(msg);
        }
        Log.e("tlc", msg);
    }

    public static void showToast(String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } else {
            Log.e("tlc", "No context, but: "+msg);
        }
    }

    public static void initDeviceSpecificPrefs() {
        int apiVersion = Build.VERSION.SDK_INT;
        // The manufacturer is lowercased so that the comparison with "hisense" ignores case.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // Text field validation is turned off on e-ink (Hisense) devices and on devices before Android 10.
        if (ContactUtil.isEqualString(manufacturer, "hisense") || apiVersion < Build.VERSION_CODES.Q) {
            IS_TEXTFIELD_VALIDATION_ACTIVE = false;
            String deviceName = Build.MANUFACTURER+"/"+ Build.DEVICE;
            Log.e("tlc", "Textfield validation off for e-ink or old device: " + deviceName);
        }

    }

}
