/*
 * Returns Environment.getExternalStorageDirectory only after SDCardManager.isSDCardMounted(false)
 * reports a mounted card, so callers must handle null.
 */
package com.ca.x1146.utils;

import android.os.Environment;

import java.io.File;

/**
 * The external storage (SD card) root.
 */
public class ExternalStorage {

    /**
     * The external storage directory when it is mounted, otherwise null.
     */
    public static File getSdCardFile() {
        if (SDCardManager.isSDCardMounted(false)) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }
}
