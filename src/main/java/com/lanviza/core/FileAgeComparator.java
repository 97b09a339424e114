/*
 * Orders files by last-modified time, oldest first, taking the sign of the long difference so a
 * large gap is not truncated when narrowed to int.
 */
package com.lanviza.core;

import java.io.File;
import java.util.Comparator;

final class FileAgeComparator implements Comparator {
    private BackgroundUploader owner;

    FileAgeComparator(BackgroundUploader backgroundUploader) {
    }

    private static int compareLastModified(File file1, File file2) {
        return Long.signum(file1.lastModified() - file2.lastModified());
    }

    public final int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;
        return Long.signum(file1.lastModified() - file2.lastModified());
    }
}
