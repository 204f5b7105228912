/*
 * Maps remote URLs to local file paths and answers cache questions about those files. A URL is
 * normalized and hashed with MD5 into a hex filename. That file goes under a cache or files
 * directory, chosen by whether the content expires and by a preference for external storage.
 * Existence and age checks then decide whether a stored copy can be reused.
 */
package com.valroto.android.foxadhd.data;

import android.content.Context;

import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.talletec.android.tsllib.UrlNormalizer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

public class TaskUtils {

    private static final String TMP_FILE_PREFIX = "foxadhd";
    private static final String TMP_FILE_SUFFIX = ".tmp";

    /**
     * URLs that normalize to the same string share one filename; if MD5 is unavailable the stack
     * trace is printed and null is returned.
     */
    static String getCacheFilename(String url) throws MalformedURLException {
        final String sanitizedUrl = UrlNormalizer.normalizeUrl(url);
        String filename = null;
        try {
            filename = FoxAdhdUtils.md5Hex(sanitizedUrl);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return filename;
    }

    static boolean isUnexpired(final File parent, final String filename, final long maxAgeMs) {
        boolean unexpired = false;
        // A null filename, as returned when hashing fails, counts as expired.
        if (filename != null) {
            final File file = new File(parent, filename);
            unexpired = isUnexpired(file, maxAgeMs);
        }
        return unexpired;
    }

    /**
     * Compares the file age in milliseconds with maxAgeMs. A missing file has lastModified 0, so
     * its age is huge and it counts as expired.
     */
    public static boolean isUnexpired(final File file, final long maxAgeMs) {
        boolean unexpired = false;
        if (file != null) {
            long fileAgeMs = System.currentTimeMillis() - file.lastModified();
            // For example, with maxAgeMs 60000 and a file modified 30000 ms ago, 30000 < 60000
            // gives true; at exactly 60000 ms the file is already expired.
            if (fileAgeMs < maxAgeMs) {
                unexpired = true;
            }
        }
        return unexpired;
    }

    static boolean isCached(final File parent, final String filename) {
        boolean cached = false;
        // A null filename counts as not cached.
        if (filename != null) {
            File file = new File(parent, filename);
            cached = isCached(file);
        }
        return cached;
    }

    static boolean isCached(final File file) {
        boolean cached = false;
        if (file != null) {
            if (file.exists()) {
                    cached = true;
            }
        }
        return cached;
    }

    static File createTempFile(final File dir) throws IOException {
        // File.createTempFile picks a unique name that starts with the prefix and ends with the
        // suffix inside dir, and creates the empty file there.
        return File.createTempFile(TMP_FILE_PREFIX, TMP_FILE_SUFFIX, dir);
    }

    public static File getLocalFilePath(final Context context, final long expireMs, final String url, final boolean prefersExternal) throws MalformedURLException {
        boolean useCacheDir;
        File base = null;

        // files that expire go to a cache directory, others to a files directory
        useCacheDir = expireMs != ContentServiceManagement.CACHE_AGE_FOREVER;
        if (prefersExternal) {
            if (useCacheDir) {
                base = context.getExternalCacheDir();
            } else {
                base = context.getExternalFilesDir(null);
            }
        }

        // External directories can be null when external storage is unavailable, and base is also
        // still null when external storage is not preferred, so both cases fall back to internal
        // storage.
        if (base == null) {
            if (useCacheDir) {
                base = context.getCacheDir();
            } else {
                base = context.getFilesDir();
            }
        }
        return new File(base, getCacheFilename(url));
    }
}
