package com.lanviza.events;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first by last-modified time, so older event files are uploaded first.
 */
final class FileAgeComparator implements Comparator<File> {
    private BackgroundUploader uploader;

    FileAgeComparator(BackgroundUploader uploader) {
    }

    private static int compareFileTimes(File f1, File f2) {
        long diff = f1.lastModified() - f2.lastModified();
        // only the sign is returned, so large time gaps do not overflow the int result
        return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
    }

    @Override
    public final int compare(File f1, File f2) {
        return compareFileTimes(f1, f2);
    }
}
