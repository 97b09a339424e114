/*
 * Gathers device facts: OS version, a root heuristic, an identifier, total memory, CPU cores and
 * screen metrics. Memory, cores and display metrics are computed on first request and cached in
 * instance fields; the other lookups are static and uncached.
 */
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

public final class DeviceInfo {

	private static final String MEMINFO_PATH = "/proc/meminfo";
	private static final String CPU_DIR_PATH = "/sys/devices/system/cpu/";
	private static final String SUPERUSER_APK_PATH = "/system/app/Superuser.apk";
	private static final String TEST_KEYS_TAG = "test-keys";
	private static final String OS_VERSION_PROPERTY = "os.version";
	public DeviceInfo() {}

	/**
	 * -1 means not yet computed; each getter fills its field once and then returns the stored
	 * number.
	 */
	private int cpuCount = -1;
	private int memoryMb = -1;

    private int screenWidth = 0;
    private int screenHeight = 0;

    private int screenDensity = 0;
    private DisplayMetrics displayMetrics = null;

    public static String getOsVersion() {
        return System.getProperty(OS_VERSION_PROPERTY);
    }

	public static boolean isRooted() {

		//try reading the default property that's available on all devices
		//if we have "test-keys" then this is a custom ROM
		String buildTags = Build.TAGS;

		if (buildTags != null && buildTags.contains(TEST_KEYS_TAG)) {
			return true;
		}

		//check if we have superuser
		try{ 
			// Failing the tag check, the presence of the file at SUPERUSER_APK_PATH decides, and
			// any error while checking yields false.
			File file = new File(SUPERUSER_APK_PATH);
			return file.exists();
		}
		catch (Throwable e1) { 
			return false; 
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits; Formatter treats a negative byte as unsigned,
	 * so -1 becomes ff and 10 becomes 0a.
	 */
	private static String toHex(byte buf[]) {
		Formatter formatter = new Formatter();
		for (byte b : buf) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	public static String getDeviceId(Context context) {

		try {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// ANDROID_ID is used only when it has at least eight characters; shorter or null
			// values fall through to the telephony id.
			if (id != null && id.length() >= 8) {
				return id;
			}

		} catch (Exception e) {
			// ignore
		}

		// get device id via TELEPHONY_SERVICE
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
	        // The telephony id is returned as given, even if null; the empty string is reached
	        // only when this lookup throws.
	        return deviceId;

		} catch (Exception e) {
			// ignore
	    }	

        return "";
    }
	
	public final int getMemorySize() {

		try {
			if (this.memoryMb >= 0) {
				return this.memoryMb;
			}

			// Setting 0 before reading caches the outcome: if the file lacks a MemTotal line or
			// reading fails, later calls return 0 without rereading.
			this.memoryMb = 0;

			Pattern p = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");

			BufferedReader reader = new BufferedReader(new FileReader(MEMINFO_PATH));
			String line;
			while ((line = reader.readLine()) != null) {

				Matcher m = p.matcher(line);
	
				if (! m.matches()) {
					continue;
				}

				// The stored number is the kB figure itself, e.g. a line MemTotal: 2048000 kB
				// stores 2048000.
				this.memoryMb = Integer.valueOf(m.group(1));
				break;
			}
			reader.close();

            return this.memoryMb;

		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "failed to get memory size");
			return 0;
		}
	}

	public final int getTotalMemory() {
		return getMemorySize();
	}

	public final int getCpuCores() {

		try {
			if (this.cpuCount >= 0) {
				return this.cpuCount;				
			}

			File dir = new File(CPU_DIR_PATH);
			// listFiles returns null when the directory cannot be read; the resulting exception
			// lands in the catch, which caches 1 core.
			File[] files = dir.listFiles(new CpuFileFilter(this));
			this.cpuCount = files.length;

			return this.cpuCount;

		} catch (Exception e) {
			this.cpuCount = 1;
			return this.cpuCount;
		}
	}

    private void loadDisplayMetrics(Context context) {
        // Metrics load once from the first context passed; later calls ignore their context and
        // reuse the cached width, height and dpi.
        if (this.displayMetrics == null) {
            this.displayMetrics = context.getResources().getDisplayMetrics();
            this.screenWidth = this.displayMetrics.widthPixels;
            this.screenHeight = this.displayMetrics.heightPixels;
            this.screenDensity = this.displayMetrics.densityDpi;
        }
    }

    private int getScreenWidth(Context context) {
        this.loadDisplayMetrics(context);
        return this.screenWidth;
    }

    private int getScreenHeight(Context context) {
        this.loadDisplayMetrics(context);
        return this.screenHeight;
    }

    private int getScreenDensity(Context context) {
        this.loadDisplayMetrics(context);
        return this.screenDensity;
    }
}
