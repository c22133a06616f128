/*
 * Reads and writes picture files found through EnvironmentHelper.getAppPicFile, converting between
 * files, Bitmap, Drawable and bytes. The read and save methods share mLock, so only one of them
 * runs at a time, and their failures become null or false instead of exceptions.
 */
package com.zenbeno.androidcore.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.zenbeno.androidcore.log.DefalutLogger;
import com.zenbeno.androidcore.util.BitmapHelper;
import com.zenbeno.androidcore.util.EnvironmentHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 图片操作
 */
public class ImageIO {

	/**
	 * Shared by getBitmap, getDrawable, saveBitmap and saveDrawable; saveDrawable calls saveBitmap
	 * while already holding it, which works because Java monitors are reentrant.
	 */
	private static Object mLock = new Object();

	/**
	 * 获取本地资源图片
	 *
	 * @param name 图片名称
	 * @return 图片，不存在或读取失败时返回null
	 */
	public static Bitmap getBitmap(String name){
		synchronized (mLock) {
			File v_file = EnvironmentHelper.getAppPicFile(name);
			// Files shorter than 2 bytes count as absent, so an empty or one-byte file yields null
			// without being opened.
			if (!v_file.exists() || v_file.length()<2L) {
				return null;
			}

			FileInputStream v_fis=null;
			try {
				v_fis = new FileInputStream(v_file);
				return BitmapFactory.decodeStream(v_fis);
			}catch(Throwable e){
				e.printStackTrace();
				return null;
			}finally{
				IOUtil.closeStream(v_fis);
			}
		}
	}

	/**
	 * 获取本地资源图片
	 *
	 * @param name 图片名称
	 * @return 图片，不存在或读取失败时返回null
	 */
	public static Drawable getDrawable(String name){
		synchronized (mLock) {
			File v_file = EnvironmentHelper.getAppPicFile(name);
			if (!v_file.exists() || v_file.length()<2L) {
				return null;
			}

			FileInputStream v_fis=null;
			try {
				v_fis = new FileInputStream(v_file);
				return Drawable.createFromStream(v_fis, name);
			}catch(Throwable e){
				e.printStackTrace();
				DefalutLogger.getInstance().OnError("获取图片异常："+e.getMessage());
				return null;
			}finally{
				IOUtil.closeStream(v_fis);
			}
		}
	}

	/**
	 * 保存图片
	 *
	 * @param saveFilePath 保存路径
	 * @param bitmap 图片
	 * @return 保存结果
	 */
	public static boolean saveBitmap(String saveFilePath, Bitmap bitmap){
		synchronized (mLock) {
			FileOutputStream v_fos = null;
			try{
				v_fos=new FileOutputStream(saveFilePath);
				// PNG is lossless, so the quality 100 is ignored; the FileOutputStream overwrites
				// any existing file at this path.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, v_fos);
				v_fos.flush();
			}catch(Throwable e){
				e.printStackTrace();
				DefalutLogger.getInstance().OnError("保存图片异常："+e.getMessage());
				return false;
			}finally{
				IOUtil.closeStream(v_fos);
			}

			return true;
		}
	}

	/**
	 * 保存图片
	 *
	 * @param drawable 图片样式
	 * @param picName 图片名称
	 * @return 保存结果
	 */
	public static boolean saveDrawable(Drawable drawable, String picName){
		synchronized (mLock) {
			Bitmap bitmap = null;

			try{
				File v_file = EnvironmentHelper.getAppPicFile(picName);
				if (v_file.exists()) {
					// Deleting first means that, even when conversion or saving fails, the
					// previous image under this name is gone.
					v_file.delete();
				}
				bitmap = BitmapHelper.drawableToBitmap(drawable);
				return saveBitmap(v_file.getAbsolutePath(), bitmap);
			}catch(Throwable e){
				e.printStackTrace();
				DefalutLogger.getInstance().OnError("保存图片异常："+e.getMessage());
				return false;
			}finally{
				// The converted bitmap is recycled only after saveBitmap has finished writing it.
				if (bitmap!=null && (!bitmap.isRecycled())){
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * 是否包含图片
	 *
	 * @param name 图片名称
	 * @return 包含true 否则false
	 */
	public static boolean containInStoage(String name){
		File v_file = EnvironmentHelper.getAppPicFile(name);
		// Here a file must exceed 2 bytes to count as stored.
		if (v_file.exists() && v_file.length()>2L) {
			return true;
		}
		return false;
	}

	public static String getPicName(String picName){
		// e.g. "a/b/c.png" gives "c.png"; a name without '/' is returned whole, and "a/b/" gives
		// "b" because split drops trailing empty strings.
		String[] temps = picName.split("/");
		return temps[temps.length-1];
	}

	public static byte[] getBitmapByte(Bitmap bitmap){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the JPEG
			// bytes afterwards.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return out.toByteArray();
	}
}
