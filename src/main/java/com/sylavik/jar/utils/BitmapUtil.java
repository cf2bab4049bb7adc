/*
 * Loads bitmaps from a file path, an Android drawable resource or the app's assets, and rescales
 * existing bitmaps with a matrix. The file and resource loaders work the same way. When the
 * compress flag is 1, they first decode only the image bounds. They then pick a sample size from
 * the larger of the height and width ratios and decode again with it. Any other flag value decodes
 * at full size. Exceptions raised while loading are printed and turned into a null return.
 */
package com.sylavik.jar.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.sylavik.HassApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/**
	 * 根据路径加载图片
	 * 
	 * @param pathString
	 *            文件完整路径
	 * @return Bitmap 根据路径获取的图片
	 */
	public static Bitmap getLocalBitmap(String pathString) {
		// Passing 0 as the flag selects the full-size stream decode, so the zero request sizes are
		// never divided by.
		return getLocalBitmap(pathString, 0, 0, 0);
	}

	/**
	 * 根据路径加载图片
	 * 
	 * @param pathString
	 *            文件完整路径
	 * @param isCompress
	 *            为1时按请求的宽高采样压缩
	 * @return Bitmap 根据路径获取的图片
	 */
	public static Bitmap getLocalBitmap(String pathString, int isCompress,
			int reqWidth, int reqHeight) {
		try {
			File file = new File(pathString);
			// A missing file returns null before any decode is attempted.
			if (!file.exists()) {
				return null;
			}

			if (isCompress == 1) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
				// returns no pixels.
				options.inJustDecodeBounds = true;
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(),
						options);

				if (bmp != null) {
					Log.v("LocalResUtils", "bmp is not null");
				}

				// Both ratios are int quotients: a 600x1000 image requested at 300x300 gives
				// widthRatio 2 and heightRatio 3. A zero reqWidth or reqHeight throws here, and
				// the catch below turns that into null.
				int heightRatio = (int) Math.ceil(options.outHeight
						/ reqHeight);
				int widthRatio = (int) Math.ceil(options.outWidth
						/ reqWidth);
				// The sample size changes only when a ratio exceeds 1, and the larger ratio wins
				// (3 in the example). Otherwise the default sample size of 1 keeps the full size.
				if (heightRatio > 1 || widthRatio > 1) {

					if (heightRatio > widthRatio) {
						options.inSampleSize = heightRatio;
					} else {
						options.inSampleSize = widthRatio;
					}

				}
				// Clearing the flag is needed so the second call decodes real pixels using the
				// chosen inSampleSize.
				options.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				return bmp;
			} else {

				// try-with-resources closes the stream once decodeStream has returned.
				try (FileInputStream fis = new FileInputStream(pathString)) {
					return BitmapFactory.decodeStream(fis);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 改变当前图片的大小(即放大或缩小图片)
	 * 
	 * @param bitMap
	 *            Bitmap 要改变大小的图片
	 * @param newWidth
	 *            int 目标宽度
	 * @param newHeight
	 *            int 目标高度
	 * @return Bitmap 变化后的图片
	 */
	public static Bitmap changeBitmapSize(Bitmap bitMap, int newWidth,
			int newHeight) {
		// 获得图片的宽高
		int width = bitMap.getWidth();
		int height = bitMap.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		// Each factor is target over source for its axis, so resizing 200x100 to 100x100 gives 0.5
		// horizontally and 1.0 vertically.
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// createBitmap applies this matrix with filtering to build a new scaled bitmap, which
		// replaces the parameter value and is returned.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		bitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true);
		return bitMap;
	}

	/**
	 * 加载Android中资源图片
	 * 
	 * @param resid
	 *            int Android中图片对应的ID
	 * @return Bitmap 资源中的图片
	 */
	public static Bitmap getDrawbleBitmap(int resid, int isCompress,
			int reqWidth, int reqHeight) {
		try {
			// Uses the Resources of the context from HassApp. The steps below mirror the file
			// loader, including the sampling rules and the null return on any exception.
			Resources resources = HassApp.getContext().getResources();
			if (isCompress == 1) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				Bitmap bmp = BitmapFactory.decodeResource(resources, resid,
						options);

				if (bmp != null) {
					Log.v("LocalResUtils", "bmp is not null");
				}

				int heightRatio = (int) Math.ceil(options.outHeight
						/ reqHeight);
				int widthRatio = (int) Math.ceil(options.outWidth
						/ reqWidth);
				if (heightRatio > 1 || widthRatio > 1) {

					if (heightRatio > widthRatio) {
						options.inSampleSize = heightRatio;
					} else {
						options.inSampleSize = widthRatio;
					}

				}
				options.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeResource(resources, resid, options);
				return bmp;
			} else {
				return BitmapFactory.decodeResource(resources, resid);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 加载Assets 资源中的图片
	 * 
	 * @param fileName
	 *            String 图片的文件名(含扩展名)
	 * @return Bitmap 图片
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		// 获取当前的资源管理类
		AssetManager am = HassApp.getContext().getResources().getAssets();
		try {
			// If open or decode throws IOException, image stays null and null is returned.
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;

	}
	/**
	 * 按比例缩放图片 * @param bitMap 原图 * @param ratio 比例 * @return 新的bitmap
	 */
	public static Bitmap scaleBmp(Bitmap bitMap,float ratio) {
		Matrix  matrix  = new Matrix();
		// Equal factors on both axes keep the aspect ratio: ratio 0.5 on a 400x200 bitmap yields
		// 200x100.
		matrix.postScale(ratio, ratio);
	    // 得到新的图片
	    bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
	    
		return bitMap;
	}
}
