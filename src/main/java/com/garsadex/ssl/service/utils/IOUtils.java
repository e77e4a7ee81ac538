package com.garsadex.ssl.service.utils;

import com.garsadex.bugreport.logger.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtils {
    private static final String TAG = "IOUtils";

    private IOUtils() {
    }

    /**
     * Closes the resource and ignores a failure to close it; null is allowed and does nothing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.debug(TAG, "close failed: " + e.getMessage());
        }
    }
}
