/*
 * Adds up the sizes of the files directly in the FileCache directory and clears the whole cache
 * once they exceed 5 MiB.
 */
package syrirex.price.scanner.util;

import android.content.Context;

import com.pelneren.lazylist.FileCache;

import java.io.File;

/**
 * Vacia la cache de imagenes cuando supera MAX_CACHE_SIZE.
 */
public class CacheManager {

	private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024;

	public static void checkCache(Context ctx) {
		FileCache fileCache = new FileCache(ctx);
		File[] files = new File(fileCache.pathCacheDir()).listFiles();
		long size = 0;
		// listFiles gives null when the directory is absent or unreadable, so size stays 0 and
		// nothing is cleared.
		if (files != null) {
			for (File f : files) {
				size += f.length();
			}
		}
		if (size > MAX_CACHE_SIZE) {
			fileCache.clear();
		}
	}
}
