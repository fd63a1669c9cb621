/*
 * Supplies the constants and the lookup for the folder that holds ANR stack files: a fixed-name
 * subfolder of the app's cache directory, or null when no Context is given.
 */
package com.drarotec.verbanr;

import android.content.Context;

import java.io.File;

/**
 *
 * 缓存文件工具类
 */
public class VerbAnrCacheUtil {

	// 版本信息
	public static final String VERSION_NAME = "1.0.14";
	
	public static final String CACHE_DIR_NAME = "tktp_anr";
	
	// 是否为DEBUG模式
	public static final boolean DEBUG = false;
	
	// 缓存时间(默认: 7天)
	public static final long VALID_TIME_MS = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * 获取缓存目录.
	 */
	public static File getAnrCacheDir(Context context) {
		File fileDir = null;
		if (context != null) {
			fileDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
		}
		return fileDir;
	}
	
}
