/*
 * Reads whole files as UTF-8 text and writes byte arrays to files. The string overloads wrap the
 * name in a File and delegate; tryWriteFile turns an IOException into a false result.
 */
package com.lanviza.util;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {


	public static String readFile(File file) throws IOException {
		long length = file.length();

		FileInputStream stream = new FileInputStream(file);

		// The buffer is sized from the length reported before reading.
		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		// Stops when the buffer is full or read returns 0 or -1; a file that shrank leaves
		// trailing zero bytes, decoded as NUL characters.
		while (offset < bytes.length
				&& (numRead = stream.read(bytes, offset, bytes.length
				- offset)) > 0) {
			offset += numRead;
		}

		stream.close();

		return new String(bytes, "UTF-8");
	}

	/**
	 * Lombok rethrows any IOException unchecked, so callers see it without a throws clause.
	 */
	@SneakyThrows(IOException.class)
	public static String readFile(String fileName) {
		return readFile(new File(fileName));
	}

	public static void writeFile(String fileName, byte[] data) throws IOException {
		writeFile(new File(fileName), data);
	}

	public static void writeFile(File file, byte[] data) throws IOException {
		// Opening the stream this way replaces any existing content of the file.
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(data);
		fos.flush();
		fos.close();
	}

	public static boolean tryWriteFile(File file, byte[] data) {
		try {
			writeFile(file, data);
			return true;
		}
		catch(IOException ioe) {
			return false;
		}
	}

}
