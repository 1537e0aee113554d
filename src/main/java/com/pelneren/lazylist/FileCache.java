/*
 * Chooses one directory for cached files. It tries the app's external cache directory first, then
 * its internal cache directory, then a ".cacheImgs" folder on mounted shared storage. getFile only
 * builds paths inside that directory, and clear deletes its direct entries.
 */
package com.pelneren.lazylist;

import android.content.Context;

import java.io.File;

public class FileCache {
    
    private File cacheDir;
    
    public FileCache(Context context){
		cacheDir=context.getExternalCacheDir();
		if((cacheDir==null) || (!cacheDir.exists()))
		{
			cacheDir=context.getCacheDir();
			if((cacheDir==null) || (!cacheDir.exists()))
			{
				if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
					cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),".cacheImgs");
				if(!cacheDir.exists())
					cacheDir.mkdirs();
			}

		}
    }
	
	public String pathCacheDir(){
		return ((cacheDir!=null)?cacheDir.getAbsolutePath():null);
	}
	
    public File getFile(String name){
        File f = new File(cacheDir, name);
        return f;
    }
	
    public void clear(){
        File[] files=cacheDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, so clear then does
        // nothing.
        if(files==null)
            return;
        for(File f:files)
            f.delete();
    }

}
