/*
 * Loads a stored image for a URL: the text after the last slash is the file name, e.g.
 * "img/a/b.png" gives "b.png", decoded from ImageInSdCardPath. Returns null for a null or empty
 * URL, a missing file or an unlistable folder.
 */
package com.lorlevan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

public class GetImageFromSdCardByUrl {

	/**
	 * Shared by all calls and reset to null at the start of each.
	 */
	private static Bitmap mBitmap = null;
	
	private static final String TAG = "GetImageFromSdCardByUrl" ;
	
	public static Bitmap getImgByUrl(String imgurl){
		mBitmap = null;
		
		if(imgurl != null && !imgurl.isEmpty()){
			String bitmapName = imgurl.substring(imgurl.lastIndexOf("/") + 1) ;
			File f = new File(GlobalParameter.ImageInSdCardPath) ;
			File[] files = f.listFiles();
			int i = 0 ;
			if(files != null){
				for(; i < files.length; i++)
					if(bitmapName.equals(files[i].getName()))
						break;
				
				if (i < files.length){
					mBitmap = BitmapFactory.decodeFile(GlobalParameter.ImageInSdCardPath + bitmapName) ;
				}
			}
		}
		else{
			Log.e(TAG, "img url error !!");
		}
		
		return mBitmap ; 	
	} 
	
}
