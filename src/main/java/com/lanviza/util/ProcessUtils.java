package com.lanviza.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads process facts from /proc. The log readers kill what listProcesses names, so it names only
 * the processes this process started: a process that is not the app's can never be listed, even
 * where other processes run under the same uid.
 */
public final class ProcessUtils {

	/**
	 * The pids of this process's children, as decimal strings; empty where /proc cannot be read.
	 */
	public static List<String> listProcesses() {
		List<String> children = new ArrayList<String>();
		String[] names = new File("/proc").list();
		String self;
		try {
			self = new File("/proc/self").getCanonicalFile().getName();
		} catch (IOException e) {
			return children;
		}
		if (names == null) {
			return children;
		}
		for (String name : names) {
			if (name.matches("\\d+") && self.equals(getParentPid(name))) {
				children.add(name);
			}
		}
		return children;
	}

	public static boolean isOwnedBy(int pid, int userId) {
		return getUid(pid) == userId;
	}

	/**
	 * The real uid of the process, or -1 when it cannot be read.
	 */
	public static int getUid(int pid) {
		String line = readLine("/proc/" + pid + "/status", "Uid:");
		if (line == null) {
			return -1;
		}
		return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
	}

	public static int getUidByPidString(String pid) {
		try {
			return getUid(Integer.parseInt(pid));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The listed processes that the app's uid owns, comma separated, or null when there are none.
	 */
	public static String getListedPids(int appUid) {
		StringBuilder pids = new StringBuilder();
		for (String pid : listProcesses()) {
			if (isOwnedBy(Integer.parseInt(pid), appUid)) {
				pids.append(pids.length() == 0 ? "" : ",").append(pid);
			}
		}
		return pids.length() == 0 ? null : pids.toString();
	}

	/**
	 * The fourth field of /proc/PID/stat; the second (the command name) may hold spaces and ')'.
	 */
	private static String getParentPid(String pid) {
		String stat = readLine("/proc/" + pid + "/stat", "");
		if (stat == null || stat.lastIndexOf(')') < 0) {
			return null;
		}
		String[] fields = stat.substring(stat.lastIndexOf(')') + 1).trim().split("\\s+");
		return fields.length > 1 ? fields[1] : null;
	}

	/**
	 * The first line of the file that starts with prefix, or null.
	 */
	private static String readLine(String path, String prefix) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
		} catch (IOException e) {
			// the process has ended, or its entry cannot be read
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		return null;
	}
}
