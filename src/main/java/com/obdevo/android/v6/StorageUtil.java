/*
 * Manages photo files in a folder named after the app's package, under the root of external
 * storage. Callers can create an empty, uniquely named file to receive a photo, and later delete
 * leftover files that are still empty. Files are found by a name prefix and suffix. A mount check
 * reports whether external storage can be used at all.
 */
package com.obdevo.android.v6;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

final class StorageUtil {
    static final String PHOTO_PREFIX = "photo-";
    static final String PHOTO_SUFFIX = ".jpg";

    private StorageUtil() {
    }

    static File createEmptyPhotoFile(Context ctx) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(),
                ctx.getPackageName());
        dir.mkdirs();
        // createTempFile inserts a generated unique part between the prefix and suffix and creates
        // the file empty. The result of mkdirs is ignored, so a folder that cannot be made
        // surfaces as an IOException here.
        return File.createTempFile(PHOTO_PREFIX, PHOTO_SUFFIX, dir);
    }
    
    static void deleteEmptyPhotoFiles(Context ctx) {
        File[] files = findFiles(ctx, PHOTO_PREFIX, PHOTO_SUFFIX);
        // listFiles returns null when the folder is missing or unreadable, which the loop
        // condition guards.
        for (int i = 0; files != null && i < files.length; i++) {
            // Only zero-length matches are removed, so files that a photo was written to are kept;
            // delete's result is ignored.
            if (files[i].isFile() && files[i].length() == 0) {
                files[i].delete();
            }
        }
    }

    static File[] findFiles(Context ctx, final String prefix, final String suffix) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                ctx.getPackageName());
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix) && filename.endsWith(suffix);
            }
        });
    }

    static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or any other state is logged and gives false.
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        if (!result) {
            Log.i("ObdeVo", "isExternalStorageMounted: " + state);
        }
        return result;
    }
}
