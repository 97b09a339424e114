/*
 * Accepts names that are wholly cpu plus one digit (cpu3 passes, cpufreq fails); DeviceInfo counts
 * the matches as cores.
 */
package com.lanviza;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

final class CpuFileFilter implements FilenameFilter {
	private DeviceInfo instance;

    CpuFileFilter(DeviceInfo instance) {
	}

	CpuFileFilter(DeviceInfo2 instance) {
	}

	public final boolean accept(File dir, String filename) {
		return Pattern.matches("cpu[0-9]", filename);
	}

}
