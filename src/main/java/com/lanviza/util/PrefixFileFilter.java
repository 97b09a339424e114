/*
 * A FilenameFilter that accepts entry names beginning with a fixed prefix and ignores the
 * directory argument; an empty prefix accepts every name.
 */
package com.lanviza.util;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFileFilter implements FilenameFilter {
	private String prefix;

	public PrefixFileFilter(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File file, String s) {
		return s.startsWith(prefix);
	}
}
