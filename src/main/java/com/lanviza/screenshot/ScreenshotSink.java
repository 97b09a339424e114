/*
 * Hands a finished capture to its ScreenshotTask2 host: the bitmap, view tree snapshot and marked
 * views go into the host's fields, and the host's capture runnable is posted to its handler. Empty
 * deliveries post nulls the same way. Static helpers read a file as UTF-8 text and write byte
 * arrays to files.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.util.ViewNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ScreenshotSink {
    ScreenshotTask2 host;

    public void deliverEmpty(Bitmap bitmap, ViewNode frame) {
        // The arguments are ignored; the host always receives a null bitmap, node and view list.
        deliver(null, null, null);
    }

    public void deliver(Bitmap bitmap, ViewNode frame, List adViews) {
        // These fields are set before posting so the runnable reads this capture's values.
        host.pendingBitmap = bitmap;
        host.adViews = adViews;
        host.pendingViewNode = frame;

        host.handler.post(host.captureRunnable);
    }

    public SurfaceHolder getSurfaceHolder() {
        return null;
    }

    ScreenshotSink(ScreenshotTask2 h) {
        host = h;
    }

    public ScreenshotSink() {
    }

    public static String readFileAsString(File file) {
        try {
            long s = file.length();
            FileInputStream stream = new FileInputStream(file);
            // The buffer is sized from the reported length; reads repeat until it is full or
            // read() returns -1, and an empty file gives an empty string.
            byte[] buffer = new byte[(int)s];
            int read, offset = 0;

            while(offset < buffer.length && (read = stream.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += read;
            }

            stream.close();

            // Finally, return the file contents, decoded as UTF-8
            return new String(buffer, "UTF-8");

        } catch (Throwable e) {
            // Checked exceptions such as FileNotFoundException leave unchanged and undeclared.
            throw sneakyThrow(e);
        }
    }


    public static String readFile(String fname) {
        return readFileAsString(new File(fname));
    }


    public static void writeFile(String fname, byte[] contents) throws IOException {
        File f = new File(fname);
        writeBytes(f, contents);
    }


    public static void writeBytes(File dst, byte[] contents) throws IOException {
        FileOutputStream fos = new FileOutputStream(dst);
        fos.write(contents);
        fos.flush();
        fos.close();
    }


    public static boolean tryWriteFile(File dst, byte[] contents) {
        boolean result;

        try {
            writeBytes(dst, contents);
            result = true;
        } catch(IOException e) {
            result = false;
        }

        return result;
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
