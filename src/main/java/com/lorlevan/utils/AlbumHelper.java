/*
 * Scans MediaStore for external images, newest first, and groups them into buckets keyed by bucket
 * id, keeping insertion order. A single process-wide helper caches the result until a refresh is
 * requested. init must run first to supply the ContentResolver.
 */
package com.lorlevan.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lorlevan.ui.ImageBucket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the phone's pictures from MediaStore, grouped by folder (bucket).
 */
public class AlbumHelper {
	/**
	 * Created lazily by getHelper and shared by every caller in the process.
	 */
	private static AlbumHelper instance;

	private ContentResolver cr;
	private final LinkedHashMap<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();
	/**
	 * Set only after a full scan succeeds, so a failed scan is retried on the next call.
	 */
	private boolean hasBuildImagesBucketList = false;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	/**
	 * Only the first context's resolver is kept; later calls change nothing.
	 */
	public void init(Context context) {
		if (cr == null) {
			cr = context.getContentResolver();
		}
	}

	private void buildImagesBucketList() {
		// Cleared before scanning so a refresh does not duplicate items.
		bucketList.clear();
		String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		Cursor cur = null;
		try {
			cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			// Sorted by DATE_ADDED descending, so items inside each bucket run newest first, and
			// buckets follow the order in which their newest image appears.
			while (cur != null && cur.moveToNext()) {
				// Column indexes follow the order of the columns array: 0 id, 1 path, 2 bucket id,
				// 3 bucket name.
				String bucketId = cur.getString(2);
				ImageBucket bucket = bucketList.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(3);
					bucket.imageList = new ArrayList<ImageItem>();
					bucketList.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cur.getString(0);
				item.imagePath = cur.getString(1);
				item.thumbnailPath = item.imagePath;
				bucket.imageList.add(item);
				bucket.count++;
			}
			hasBuildImagesBucketList = true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/* Cached after the first read unless refresh is true */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		// Returns a new list on each call, but the ImageBucket objects are shared with the cache.
		return new ArrayList<ImageBucket>(bucketList.values());
	}
}
