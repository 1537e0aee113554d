/*
 * Helpers that load images into an ImageView with a progress bar. They use a local copy in the
 * app's pictures directory when it decodes, and otherwise start an ImageDownloaderTask to fetch
 * it. Both getImage overloads get the folder from getLocalFileDir and scale with getResizedBitmap,
 * which the downloader also uses. getScaleImage separately scales a drawable resource to a fixed
 * size.
 */
package com.pelneren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageUtils {

	
	/**
	 * A zero target dimension takes the other dimension's scale factor, which keeps the aspect
	 * ratio: for a 200x100 bitmap with newWidth 100 and newHeight 0, both factors are 0.5 and the
	 * result is 100x50.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = 0;
		float scaleHeight = 0;
		if (newWidth != 0)
			scaleWidth = ((float) newWidth) / width;
		if (newHeight != 0)
			scaleHeight = ((float) newHeight) / height;

		if (newWidth == 0) {
			scaleWidth = scaleHeight;
		} else if (newHeight == 0) {
			scaleHeight = scaleWidth;
		}
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	public static Drawable getScaleImage(int width, int height, int resource, Context ctx) {
		Bitmap originalBitmap = BitmapFactory.decodeResource(ctx.getResources(), resource);
		// The last argument turns on bilinear filtering while scaling.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(ctx.getResources(), scaledBitmap);
		return bitmapDrawable;
	}

	
	/**
	 * The caller gives the cache file name, so two URLs passed with the same name share one file.
	 */
	public static void getImage (String url, String name, Context ctx, ImageView image, ProgressBar progBar, int newHeight, int newWidth){ 
			try {	File f;
					File dirImages = getLocalFileDir(ctx, Environment.DIRECTORY_PICTURES);
					String path = dirImages.getAbsolutePath() + File.separator + name;
					f = new File(path);
					if (!f.exists()) {
						ImageDownloaderTask task = new ImageDownloaderTask(path, image, progBar, newHeight, newWidth);
						task.execute(url);
					} else {
						
						try {
							Bitmap bm = BitmapFactory.decodeFile(path);
							if (bm != null) {
								Bitmap resized = getResizedBitmap(bm, newHeight, newWidth);
								image.setImageBitmap(resized);
								progBar.setVisibility(View.GONE);
								image.setVisibility(View.VISIBLE);
							} else {
								// An existing file that does not decode is removed and fetched
								// again; the task writes to the same path.
								f.delete();
								ImageDownloaderTask task = new ImageDownloaderTask(path, image, progBar, newHeight, newWidth);
								task.execute(url);
							}
						} catch (Exception e) {}
					} // Fin if fichero existe        		
			} catch (Exception e) {	Log.e("ImageResources", "Error cargando imagenes"); }
	}
	
	/**
	 * Unlike the other overload, the file name is the part of imageName after its last '/', so
	 * "img/photos/a.png" gives "a.png". A name without '/' is used whole, because lastIndexOf
	 * returns -1.
	 */
	public static void getImage (String imageName, Context ctx, ImageView image, ProgressBar progBar, int newHeight, int newWidth){ 
			try {	File f;
					File dirImages = getLocalFileDir(ctx, Environment.DIRECTORY_PICTURES);
					String fileName = imageName.substring(imageName.lastIndexOf('/')+1);
					String path = dirImages.getAbsolutePath() + File.separator + fileName;
					f = new File(path);
					if (!f.exists()) {
						ImageDownloaderTask task = new ImageDownloaderTask(path, image, progBar, newHeight, newWidth);
						task.execute(imageName);
					} else {
						
						try {
							Bitmap bm = BitmapFactory.decodeFile(path);
							if (bm != null) {
								Bitmap resized = getResizedBitmap(bm, newHeight, newWidth);
								image.setImageBitmap(resized);
								progBar.setVisibility(View.GONE);
								image.setVisibility(View.VISIBLE);
							} else {
								f.delete();
								ImageDownloaderTask task = new ImageDownloaderTask(path, image, progBar, newHeight, newWidth);
								task.execute(imageName);
							}
						} catch (Exception e) {}
					} // Fin if fichero existe        		
			} catch (Exception e) {	Log.e("ImageResources", "Error cargando imagenes"); }
	}
	
	// Gets the base directory for images.
	public static File getLocalFileDir (Context ctx, String type) throws FileNotFoundException {
			// Falls back to the root external files directory when the typed one is unavailable,
			// and throws FileNotFoundException when both are null; the getImage callers catch it
			// and only log.
			File file = ctx.getExternalFilesDir(type);
			if (file == null) {
				file = ctx.getExternalFilesDir(null);
				if (file == null) { throw new FileNotFoundException("getExternalFilesDir"); }
			}
			if (!file.exists()) {
				if (file.mkdirs()) {
					// After mkdirs succeeds, a fresh File on the same path is checked, and null is
					// returned if it does not exist.
					File dirCreated = new File(file.getAbsolutePath());
					file = (dirCreated.exists() ? file : null);
				}
			}
			return file;
	}
}
