/*
 * Builds File paths under the running application's internal files folder for cached files and for
 * pictures.
 */
package com.zenbeno.androidcore.util;

import com.zenbeno.androidcore.BaseApplication;

import java.io.File;

/**
 * The app's folders, under the storage of the running BaseApplication.
 */
public class EnvironmentHelper {

    /**
     * FileCacheHelper's folder, whose files it indexes when it loads.
     */
    public static File getAppFileDir() {
        // Unlike getAppPicFile, this method does not create the folder.
        return new File(BaseApplication.getInstance().getFilesDir(), "filecache");
    }

    /**
     * The file of a stored picture; its folder, beside FileCacheHelper's, is created when missing.
     */
    public static File getAppPicFile(String name) {
        File folder = new File(BaseApplication.getInstance().getFilesDir(), "pictures");
        // Only the folder is created here; the returned file itself is not.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, name);
    }
}
