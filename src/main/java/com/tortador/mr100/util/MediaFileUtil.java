/*
 * Builds timestamped file paths for new photos and videos under a storage root chosen by
 * DevMountInfo, and asks the system media scanner to index a file. createMediaPath only returns a
 * path and makes sure its folder exists; it does not create the file. scanMediaFile broadcasts a
 * scan request for whatever path it is given.
 */
package com.tortador.mr100.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tortador.mr100.model.DevMountInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MediaFileUtil {
	/**
	 * Asks the media scanner to scan the given photo or video file.
	 *
	 * 在SD卡上生成照片或视频文件后，调用该函数通知相册刷新。
	 * @param filepath 文件的路径
	 * @param context  所属的Context
	 */
	public static void scanMediaFile(String filepath, Context context) {
		// A null or empty path sends no broadcast.
		if (filepath != null && filepath.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(filepath)));
			context.sendBroadcast(intent);
		}
	}
	/**
	 * 创建图片或视频.mp4文件的路径
	 * @param isPhoto 是否为图片
	 * @return        文件的路径。为null表明没有可用的存储。
	 */
	public static String createMediaPath(boolean isPhoto, Context context) {
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(calendar.getTimeInMillis());
		// Millisecond precision keeps two captures in the same second from getting the same name;
		// formatting uses the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		String fileName = dateFormat.format(date) + (isPhoto ? ".jpg" : ".mp4");
		DevMountInfo devMountInfo = DevMountInfo.getInstance(context);
		String path = devMountInfo.getMemoryAvailable(isPhoto);
		// null means no storage is available for this media type, and the caller gets null with no
		// folder created.
		if (path == null) {
			return null;
		}
		String dirName = devMountInfo.getDirFile();
		// paths[0] is the folder and paths[1] the full file path inside it; only the folder is
		// created below.
		String[] paths = {path + File.separator + dirName, path + File.separator + dirName + File.separator + fileName};
		File dir = new File(paths[0]);
		if (!dir.exists()){
			Logger.log("paths","paths:exists");
			dir.mkdirs();
		}

		Logger.log("paths","paths:"+paths[1]);

		return paths[1];
	}
}
