package app.image;

import android.content.Context;

import app.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Layout of the cache folders:
 * <pre>
 * {@link Context#getCacheDir()}\
 *                           \apis\
 *                                \{md5 of key}
 *                           \images\
 * {@link Context#getFilesDir()}\
 *                              \barcode\
 *                              \cart\
 * </pre>
 *
 * @see ImageLoader
 */
public class CacheManager {
    /**
     * 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms, above Integer.MAX_VALUE, so the factors are
     * long.
     */
    private static final long CACHE_LIFETIME = 1000L * 60L * 60L * 24L * 30L; //30 days
    private static final String unit = "/";

    /**
     * CacheType for display in cached paths
     */
    public enum CacheType {
        /**
         * mCode is the folder name on disk; changing it leaves files already cached under the old
         * folder.
         */
        API("apis"),
        IMAGE("images"),
        BARCODE("barcode"),
        CART("cart");

        public final String mCode;

        CacheType(String code) {
            mCode = code;
        }

        @Override
        public String toString() {
            return mCode;
        }
    }

    /**
     * @param force if true, force clear all
     */
    public static void clearAll(Context context, boolean force) {
        // CART is never cleared here, even when force is true.
        clearType(context, CacheType.IMAGE, force);
        clearType(context, CacheType.API, force);
        clearType(context, CacheType.BARCODE, force);
    }

    /**
     * Get cached file path using url as key
     *
     * @param key the key to lookup the path
     * @param type the cache subfolder type
     * @return actual path in {@link CacheManager#getCacheDir}
     */
    public static String getCachedPath(Context context, String key, CacheType type) {
        // A null key gives an empty string instead of a path.
        if (key == null) {
            return "";
        }
        // The folder is created on first use so a stream on the returned path can open.
        File dir = getCacheDir(context, type);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Path is folder + "/" + md5 of the key, so the same key always maps to the same file.
        StringBuilder path = new StringBuilder(dir.getPath());
        path.append(unit);
        //noinspection StringBufferReplaceableByString
        return path.append(AppUtils.md5(key)).toString();
    }

    /**
     * Clear cache by force parameter
     *
     * @param type the cache subfolder type
     * @param force if true, force clear all
     */
    public static final void clearType(Context context, CacheType type, boolean force) {
        // A missing folder is skipped and not created.
        File cacheDir = getCacheDir(context, type);
        if (cacheDir.exists()) {
            clearFiles(cacheDir.listFiles(), force);
        }
    }

    /**
     * Get the cache directory with specific type
     *
     * @param type the cache subfolder type
     * @return {@link Context#getCacheDir()} for public file, {@link Context#getFilesDir()} for user files
     */
    public static File getCacheDir(Context context, CacheType type) {
        File cacheDir;
        // BARCODE and CART go under getFilesDir(), which the system does not evict; API and IMAGE
        // go under getCacheDir(), which it may clear.
        if (type.equals(CacheType.BARCODE) || type.equals(CacheType.CART)) {
            cacheDir = new File(context.getFilesDir(), type.toString());
        } else {
            cacheDir = new File(context.getCacheDir(), type.toString());
        }
        return cacheDir;
    }

    /**
     * Recursive clear cache
     *
     * @param files actual file form {@link java.io.File#listFiles()}
     * @param force if true, force clear
     */
    public static void clearFiles(File[] files, boolean force) {
        // files must be non-null.
        for (File file : files) {
            // Subfolders are emptied recursively but the folders themselves remain.
            if (file.isDirectory()) {
                clearFiles(file.listFiles(), force);
                continue;
            }
            if (force) {
                file.delete();
            } else {
                // Without force a file goes only when older than CACHE_LIFETIME; a last-modified
                // time in the future never expires.
                long lastModified = file.lastModified();
                long now = new Date().getTime();
                if (now - lastModified > CACHE_LIFETIME) {
                    file.delete();
                }
            }
        }

    }

    /**
     * Write file bytes to {@link CacheType#API} folder
     * @see CacheManager#writeFile(Context, String, CacheType, byte[], boolean)
     */
    public static boolean writeApiFile(Context context, String url, byte[] content) {
        // append is false, so an existing file is replaced.
        return writeFile(context, url, CacheType.API, content, false);
    }

    /**
     * Write file in byte
     *
     * @param cacheType save in category, see {@link CacheType}
     * @param key file name key to get
     * @param content files content in byte form
     * @return {@code true} if success
     */
    public static boolean writeFile(Context context, String key, CacheType cacheType, byte[] content, boolean append) {
        FileOutputStream out = null;
        try {
            // A null key gives an empty path, the open throws FileNotFoundException, and false is
            // returned.
            out = new FileOutputStream(getCachedPath(context, key, cacheType), append);
            out.write(content);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // A close error is printed and does not change the result already returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace(); //NOPMD
                }
            }
        }
    }
}
