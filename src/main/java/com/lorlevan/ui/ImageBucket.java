/*
 * Plain holder for a named group of image items and their count.
 */
package com.lorlevan.ui;

import com.lorlevan.utils.ImageItem;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
