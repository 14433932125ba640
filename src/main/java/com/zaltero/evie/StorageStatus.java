/*
 * True only while external storage, home of the music folder, is mounted.
 */
package com.zaltero.evie;

import android.os.Environment;

final class StorageStatus {
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
