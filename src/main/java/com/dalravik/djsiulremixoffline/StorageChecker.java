package com.dalravik.djsiulremixoffline;

import android.os.Environment;

final class StorageChecker {

    private StorageChecker() {
    }

    /** Whether external storage is mounted and writable. */
    static boolean isAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
