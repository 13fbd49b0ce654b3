package com.ixleria.ldms.android.api.service.favorite;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves and removes the local HTML copy of a favourite document. The path may carry the
 * "file://" prefix under which favourites store it.
 */
public class FileManager {

    private final File file;

    public FileManager(String path) {
        this.file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
    }

    /**
     * Writes content as UTF-8, replacing an earlier copy.
     */
    public void saveFile(String content) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("FileManager", "Could not save " + file, e);
        }
    }

    public void removeFile() {
        if (file.exists() && !file.delete()) {
            Log.e("FileManager", "Could not delete " + file);
        }
    }
}
