/*
 * Downloads one image URL into a given file on a background thread. Then, on the UI thread, it
 * decodes that file, scales it with ImageUtils.getResizedBitmap, shows it in the image view and
 * hides the progress bar. ImageUtils.getImage creates and runs it when the cached file is absent
 * or does not decode. The views are held only weakly, so the pending task does not keep them
 * alive.
 */
package com.pelneren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<String, Void, String> {
	private final WeakReference<ImageView> imageReference;
	private final WeakReference<ProgressBar> progressReference;
	/**
	 * Target file; the download overwrites it, and its path is the task result.
	 */
	private String pathFile;
	private int newHeight;
	private int newWidth;

	public ImageDownloaderTask(String path, ImageView img, ProgressBar progress, int height, int width) {
		this.imageReference = new WeakReference<ImageView>(img);
		this.progressReference = new WeakReference<ProgressBar>(progress);
		this.pathFile = path;
		this.newHeight = height;
		this.newWidth = width;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the first URL passed to execute is used.
		return downloadBitmap(params[0]);
	}

	@Override
	protected void onPostExecute(String imagePath) {

		// A null path means the download failed, and the progress bar is left as it was.
		if (imagePath != null) {
			File f = new File(imagePath);
			if (f.exists()) {

				try {
					Bitmap bm = BitmapFactory.decodeFile(imagePath);
					if (bm != null) {
						Bitmap rezised = ImageUtils.getResizedBitmap(bm, newHeight,
								newWidth);
						// Cuando esté todo OK cargamos la imagen descargada
						imageReference.get().setImageBitmap(rezised);
						progressReference.get().setVisibility(View.GONE);
						imageReference.get().setVisibility(View.VISIBLE);
					} else {	// No se pudo obtener imagen de la URL Borramos imagen incorrecta
						progressReference.get().setVisibility(View.GONE);
						// Deleting the bad file means the next ImageUtils.getImage call downloads
						// it again instead of reading it from disk.
						f.delete();
					}
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * Streams the response body into pathFile in 512-byte chunks and returns pathFile, or returns
	 * null after any exception, which onPostExecute then skips.
	 */
	private String downloadBitmap(String url) {
		HttpURLConnection urlConnection = null;
		try {
			URL urlSource = new URL(url);
			urlConnection = (HttpURLConnection) urlSource.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty(
					"Accept",
					"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, */*");
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Content-Type",
					"text/plain; charset=utf-8");

			InputStream inputStream = new BufferedInputStream(
					urlConnection.getInputStream());

			OutputStream fileStream = null;
			try {
				byte[] buffer;
				// create a buffer...
				buffer = new byte[512];
				int bytesRead = 0;
				fileStream = new FileOutputStream(pathFile);
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					fileStream.write(buffer, 0, bytesRead); // copy bytes
				}
				fileStream.close();
				inputStream.close();
				return pathFile;
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileStream != null) {
					fileStream.close();
				}
			}

		} catch (Exception e) {
			Log.d("ImageDownloader", "Error while retrieving image from " + url);
			return null;
		}
	}
}
