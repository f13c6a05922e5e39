/*
 * File helpers of the recorded-file list: sizes, path parts, rename and delete, external storage
 * state and space (in KB), and thumbnails. GetThumbpic keeps each thumbnail as a PNG named after
 * the file in the thumbnail folder (thumbPathName + ".png") and makes it on first use.
 */
package com.renlavio.cloneryk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

	public static long getFileSize(String path) {
		File file = new File(path);
		return file.exists() ? file.length() : 0;
	}

	/** The folder part of path, ending with '/'. */
	public static String getFilePath(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean checkFilePathExists(String path) {
		return new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.isFile() && file.delete();
	}

	public static boolean reNamePath(String oldPath, String newPath) {
		return new File(oldPath).renameTo(new File(newPath));
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free space of external storage in KB. */
	public static long getFreeDiskSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024;
	}

	/** Total space of external storage in KB. */
	public static long getTotalDiskSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong() / 1024;
	}

	/**
	 * Returns the stored thumbnail of filePathName, or makes it (video frame for .mp4, scaled
	 * picture otherwise), stores it as thumbPathName + ".png" and returns it; null when the file
	 * gives no picture.
	 */
	public static Bitmap GetThumbpic(String thumbPathName, String filePathName) {
		File thumb = new File(thumbPathName + ".png");
		if (thumb.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(thumb.getPath());
			if (bitmap != null)
				return bitmap;
		}
		Bitmap bitmap;
		if (filePathName.endsWith(".mp4"))
			bitmap = getVideoThumbnail(filePathName, 160, 90, MediaStore.Images.Thumbnails.MINI_KIND);
		else
			bitmap = getImageThumbnail(filePathName, 160, 90);
		if (bitmap != null) {
			try {
				thumb.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(thumb);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null)
			return null;
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** kind: MediaStore.Images.Thumbnails.MINI_KIND or MICRO_KIND. */
	public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		if (bitmap == null)
			return null;
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
