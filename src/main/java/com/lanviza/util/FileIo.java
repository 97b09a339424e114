/*
 * Static helpers for reading and writing whole files as bytes or UTF-8 text. The File-based
 * readFile and writeFile use streams directly, while the String-path overloads and tryWriteFile
 * delegate to ScreenshotSink; tryWriteFile reports an IOException as a false return.
 */
package com.lanviza.util;

import com.lanviza.screenshot.ScreenshotSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileIo {

    public static String readFile(File f) throws IOException {
        long length = f.length();

        FileInputStream fis = new FileInputStream(f);
        // The buffer is sized from the length taken before the file is opened, and that length
        // must fit the int cast.
        byte[] buffer = new byte[(int) length];
        int offset = 0;
        while (offset < buffer.length) {
            int readCount = fis.read(buffer, offset, buffer.length - offset);
            // read returns -1 at end of stream; stopping there ends the loop if the file holds
            // fewer bytes than its recorded length.
            if (readCount <= 0) {
                break;
            }
            offset += readCount;
        }
        fis.close();
        return new String(buffer, "UTF-8");
    }

    public static String readFile(String path) {
        return ScreenshotSink.readFileAsString(new File(path));
    }

    public static void writeFile(String filePath, byte[] buffer) throws IOException {
        ScreenshotSink.writeBytes(new File(filePath), buffer);
    }

    public static void writeFile(File file, byte[] buffer) throws IOException {
        FileOutputStream fsOut = new FileOutputStream(file);
        fsOut.write(buffer);
        fsOut.flush();
        fsOut.close();
    }

    public static boolean tryWriteFile(File file, byte[] buffer) {
        try {
            ScreenshotSink.writeBytes(file, buffer);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
}
