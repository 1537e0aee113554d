/*
 * Shows remote images in ImageViews without blocking the caller. DisplayImage records the url each
 * view now wants. It then either sets the bitmap from the memory cache or shows a placeholder
 * while a PhotoLoader runs on a three-thread pool. The loader tries the file cache first and
 * otherwise downloads into it. It puts the bitmap in the memory cache and posts it to the main
 * thread. Views reused by lists are checked against imageViews both before loading and before
 * setting.
 */
package syrirex.price.scanner.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pelneren.lazylist.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import syrirex.price.scanner.R;

/**
 * Muestra imagenes remotas: cache en memoria, luego cache en ficheros (FileCache), si no se descargan.
 */
public class ImageLoader {

	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * The keys are weak, so a view that is no longer referenced elsewhere drops out. The value is
	 * the url the view asked for last.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private FileCache fileCache;
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(String url, ImageView imageView, int position) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.default_bitmap);
			executor.submit(new PhotoLoader(url, imageView));
		}
	}

	private Bitmap getBitmap(String url) {
		// The file name is url.hashCode() as decimal text, so the same url maps to the same file
		// in every run.
		File f = fileCache.getFile(String.valueOf(url.hashCode()));
		Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.close();
			is.close();
			conn.disconnect();
			return BitmapFactory.decodeFile(f.getAbsolutePath());
		} catch (Exception e) {
			// Any failure (connection, timeout, writing or decoding) gives null, and PhotoLoader
			// then leaves the placeholder.
			return null;
		}
	}

	/** La vista se ha reutilizado para otra url mientras se cargaba */
	private boolean imageViewReused(String url, ImageView imageView) {
		return !url.equals(imageViews.get(imageView));
	}

	private class PhotoLoader implements Runnable {
		private final String url;
		private final ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (imageViewReused(url, imageView)) {
				return;
			}
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// This is checked again on the main thread because the view may have been
					// bound to another url while the image was downloading.
					if (!imageViewReused(url, imageView)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
