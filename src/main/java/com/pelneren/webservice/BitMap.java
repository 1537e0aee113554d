/*
 * Holds one Bitmap that can be fetched from a remote URL, saved as a PNG under a folder named
 * after the app on shared storage, or loaded from a file path at full or one-eighth resolution.
 * Only the three-argument constructor sets the folder and URL that saveBitmapAs and
 * createdBitMapRemoteUrl use; the load methods need only the context.
 */
package com.pelneren.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.mobandme.ada.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class BitMap {

	private Context context;
	private File dir;
	private String url;
	private Bitmap bitmap;
	
	public BitMap(Context context){
		this.context = context;
	}
	
	public BitMap(String appName,String url, Context context){
		this.dir = new File(Environment.getExternalStorageDirectory()+File.separator+appName);
		this.url = url;
		this.context = context;
	}
	
	public Bitmap getBitmap(){
		return this.bitmap;
	}
	
	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	
	/**
	 * Returns the absolute path of the written file, or null when no bitmap is set or writing
	 * fails; an existing file of that name is replaced.
	 */
	public String saveBitmapAs(String name){
		String savedPath=null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (bitmap!=null){
			// PNG is lossless, so the quality value 40 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir+File.separator+name+".png");
			try {
				if (file.exists()) file.delete();
				file.createNewFile();
				FileOutputStream fo = new FileOutputStream(file);
				try {
					fo.write(bytes.toByteArray());
				} finally {
					fo.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return savedPath;
			}
			savedPath = file.getAbsolutePath();
		}
		return savedPath;			
	}
	
	
	/**
	 * A null name or a file that does not decode yields the default_bitmap resource instead.
	 */
	public Bitmap loadImageFromSdLowResolution(String name) {
		Bitmap bm;
		if (name == null) {
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_bitmap);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes every eighth pixel in each dimension, so an 800x600 image loads as 100x75.
			options.inSampleSize = 8;
			bm = BitmapFactory.decodeFile(name, options);
			if (bm == null)
				bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_bitmap);
		}
		return bm;

	}

	public Bitmap loadImageFromSdHighResolution(String name) {
		Bitmap bm;
		if (name == null) {
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_bitmap);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			bm = BitmapFactory.decodeFile(name, options);
			if (bm == null)
				bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_bitmap);
		}
		return bm;
	}
		
	
	public void createdBitMapRemoteUrl(){
		try {
			  // Any failure leaves bitmap null.
			  bitmap = BitmapFactory.decodeStream(new FlushedInputStream(new URL(url).openStream()));
	    } catch (Exception e) {
	    	bitmap = null;
	    	e.printStackTrace();
	    }
	}
}
