/*
 * Holds the app's server host and domain strings and lays out the attachment folders on external
 * storage, handing out File paths for photos and voices. One shared instance is reference-counted:
 * LockInstance builds it on first use and counts callers, and unLockInstance drops it when the
 * count returns to zero. getInstance only returns whatever instance currently exists, so it yields
 * null unless a lock is held. File names come either from a BasicFile's name or id, or from a
 * timestamp with one-second resolution.
 */
package me.hada.onenote.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.hada.onenote.R;

public class ConfigManager {
	/*
	 *	ConfigManager 提供 必要的文件操作和配置，
	 *
	 * */
	
	private static ConfigManager config = null;
	
	private File appFolder;
	private File attachmentFolder;
	private File photoFolder;
	private File voiceFolder;
	private final String host;
	private final String domain;
	private File tmpPicture;
	
	private final static String TAG = "ConfigManager";
	/**
	 * Number of outstanding LockInstance calls, reset to 0 only when a new instance is built.
	 * Example: lock, lock, unlock leaves 1 and keeps the instance; a second unlock clears it, and
	 * the next lock rebuilds it, creating any folders that are missing again.
	 */
	private static int lockCount;

	private ConfigManager(Context context) {
		host = context.getString(R.string.host);
		domain = context.getString(R.string.domain);
		File sdFolder = Environment.getExternalStorageDirectory();
		String appName = context.getString(R.string.app_name);

		// Builds external-storage/app_name/attachment/photos and .../voices; each level is created
		// only when it is not already a directory.
		appFolder = new File(sdFolder, appName);
		attachmentFolder = new File(appFolder, "attachment");
		photoFolder = new File(attachmentFolder, "photos");
		voiceFolder = new File(attachmentFolder, "voices");

		if (appFolder.isDirectory() == false) {
			appFolder.mkdirs();
		}
		if (attachmentFolder.isDirectory() == false) {
			attachmentFolder.mkdirs();
		}
		if (photoFolder.isDirectory() == false)
			photoFolder.mkdirs();
		if (voiceFolder.isDirectory() == false)
			voiceFolder.mkdirs();

		//每次只需要一个tmp file
		tmpPicture = new File(photoFolder, "tmp_photo.jpg");
	}

	public static ConfigManager LockInstance(Context context) {
		if(null==config)
		{
			lockCount=0;
			config=new ConfigManager(context);
			Log.v(TAG,"LockInstance");
		}
		lockCount++;
		return config;
	}

	public static void unLockInstance() {
		if(null!=config)
		{
			lockCount--;
			if(0==lockCount)
			{
				Log.v(TAG,"unLockInstance");
				config=null;
			}
		}
	}

	public static ConfigManager getInstance() {
		return config;
	}
	
	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}
	
	/**
	 * A null or empty name falls back to the file id, so a photo with id "abc" and no name maps to
	 * photos/abc. Types other than kPhoto and kVoice give a null folder, and new File with a null
	 * parent uses the name alone.
	 */
	public File getFile(BasicFile file) {
		File dest = getFold(file.getType());
		if (file.getName() == null || file.getName().length() == 0)
			dest = new File(dest, file.getId());
		else
			dest = new File(dest, file.getName());
		return dest;
	}

	private File getFold(int fileType) {
		File fold = null;
		if (fileType == NoteFile.kPhoto) {
			fold = photoFolder;
		} else if (fileType == NoteFile.kVoice) {
			fold = voiceFolder;
		}
		return fold;
	}

	/**
	 * Named after the current time to the second, so two calls within the same second return the
	 * same path.
	 */
	public File getPhotoSaveFile() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String strTime = format.format(date);
		return new File(photoFolder, strTime + ".jpg");
	}

	public File getVoiceSaveFile() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String strTime = format.format(date);
		return new File(voiceFolder, strTime + ".amr");
	}
	
	/**
	 * Keeps the extension that TextUtil takes from src's absolute path and puts a timestamped name
	 * in the folder chosen by fileType.
	 */
	public File getDestFile(int fileType,File src)
	{
		File fold = getFold(fileType);
		String sfx=TextUtil.getFileNameSuffixe(src.getAbsolutePath());
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String strTime = format.format(date);
		return new File(fold,strTime + "."+sfx);
	}
	
	public File getTmpPicture()
	{
		return tmpPicture;
	}
}
