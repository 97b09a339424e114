package com.lanviza;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceInfo2 {
    private static final String SECURE_BUILD_TAGS = "test-keys";
    private static final String OS_VERSION_PROPERTY = "os.version";
    private static final String MEMINFO_PATH = "/proc/meminfo";
    private static final String CPU_DIR_PATH = "/sys/devices/system/cpu/";
    private static final String SUPERUSER_APK_PATH = "/system/app/Superuser.apk";

    private int cachedMemory = -1;
    private int cachedCpuCount = -1;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int displayDensity = 0;
    private DisplayMetrics displayMetrics = null;

    /**
     * Returns ANDROID_ID when it has at least 8 characters, otherwise the telephony device id, or
     * an empty string if that lookup throws.
     */
    private static String getDeviceId(Context context) {
        String androidId;
        try {
            // Prefer ANDROID_ID, fall back to the telephony device id
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && (androidId.length() >= 8)) {
                return androidId;
            }
        } catch (Exception ex) {
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Two lowercase hex digits per byte, negative bytes included; e.g. {0x0A, (byte) 0xFF} gives
     * "0aff", and an empty array gives "".
     */
    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        byte[] data = bytes;
        int length = bytes.length;

        for(int i = 0; i < length; ++i) {
            byte b = data[i];
            formatter.format("%02x", new Object[]{Byte.valueOf(b)});
        }

        return formatter.toString();
    }

    /**
     * Reads MemTotal in kB from /proc/meminfo, e.g. "MemTotal:  2048000 kB" gives 2048000.
     */
    public final int getMemorySizeKb() {
        try {
            if (cachedMemory >= 0) {
                return cachedMemory;
            }
            // Setting 0 before reading means a file without the line, or a read that fails midway,
            // is also cached as 0 and never retried.
            cachedMemory = 0;
            Pattern p = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
            BufferedReader reader = new BufferedReader(new FileReader(MEMINFO_PATH));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    cachedMemory = Integer.valueOf(m.group(1));
                    break;
                }
            }
            reader.close();
            return cachedMemory;
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "failed to get memory size");
            return 0;
        }
    }

    public final int getCpuCount() {
        try {
            if (cachedCpuCount >= 0) {
                return cachedCpuCount;
            }
            // Counts the entries accepted by CpuFileFilter; if listing fails (listFiles returning
            // null throws here), 1 is cached instead.
            File dir = new File(CPU_DIR_PATH);
            cachedCpuCount = dir.listFiles(new CpuFileFilter(this)).length;
            return cachedCpuCount;
        } catch (Exception e) {
            return cachedCpuCount = 1;
        }
    }

    public static String getOsVersion() {
        return System.getProperty(OS_VERSION_PROPERTY);
    }

    /**
     * check if the device is rooted (tampered with)
     *
     * @return rooted
     */
    public static boolean isRooted() {
        // Counts as rooted if the build tags contain "test-keys" or Superuser.apk exists; any
        // error reports not rooted.
        try {
            String buildTags = android.os.Build.TAGS;
            if (buildTags != null && buildTags.contains(SECURE_BUILD_TAGS)) {
                return true;
            }
            File file = new File(SUPERUSER_APK_PATH);
            return file.exists();
        } catch (Throwable e) {
            return false;
        }

    }

    /**
     * Metrics are read once per instance; later calls reuse the cached width, height and density
     * even when given a different context.
     */
    private void loadDisplayMetrics(Context context) {
        if (displayMetrics == null) {
            displayMetrics = context.getResources().getDisplayMetrics();
            displayWidth = displayMetrics.widthPixels;
            displayHeight = displayMetrics.heightPixels;
            displayDensity = displayMetrics.densityDpi;
        }
    }

    private int getDisplayWidth(Context context) {
        loadDisplayMetrics(context);
        return displayWidth;
    }

    private int getDisplayHeight(Context context) {
        loadDisplayMetrics(context);
        return displayHeight;
    }

    private int getDisplayDensity(Context context) {
        loadDisplayMetrics(context);
        return displayDensity;
    }
}
