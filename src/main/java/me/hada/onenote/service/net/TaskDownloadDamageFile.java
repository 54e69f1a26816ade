/*
 * Downloads the first attachment of the given list again, replacing its local copy. It sends the
 * client's cookies so the request runs in the logged-in session, then hands the status and the
 * unchanged list to the listener.
 */
package me.hada.onenote.service.net;

import java.io.File;
import java.util.LinkedList;

import me.hada.netlib.Util;
import me.hada.onenote.data.BasicFile;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.NoteFile;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDownloadDamageFile extends CustomizedTask {
	private LinkedList<BasicFile> files;
	private ErrorCode ec;
	private DownloadFileListener listener;
	private String filename;

	public static interface DownloadFileListener {
		public void onDownloadDamageFileResult(ErrorCode ec, LinkedList<BasicFile> files);
	}
	
	public TaskDownloadDamageFile(LinkedList<BasicFile> attachments, DownloadFileListener l) {
		super(TaskType.kTaskDownloadFile);
		
		this.listener = l;
		this.files = attachments;
	}

	@Override
	protected void run() {
		JSONObject jsonPost = new JSONObject();
		// Only the first entry is handled, so the list must not be empty. Its local file is
		// deleted before the download starts.
		File file = ConfigManager.getInstance().getFile(files.getFirst());
		file.delete();
		String url;
		try {
			jsonPost.put(JsonParseKey.kAttachmentId, files.getFirst().getId());
			if (files.getFirst().getType() == NoteFile.kPhoto.intValue()) {
				// The method key is set here by hand because the request goes through
				// Util.downloadFile rather than postToServer.
				jsonPost.put(JsonParseKey.kMethod, JsonParseKey.kDownloadPhoto);
				jsonPost.put("size", 0);
			} else {
				jsonPost.put(JsonParseKey.kMethod, JsonParseKey.kDownloadVoice);
			}
			url = NetUtil.getFileDownloadUrl(files.getFirst().getType());
		} catch (JSONException e) {
			e.printStackTrace();
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return;
		}
		Util.DownloadResult dr = Util.downloadFile(url,
				file, Util.CookieStoreToString(this
						.getHttpClient().getCookieStore()), null, jsonPost.toString());
		if (dr != null) {
			// The HTTP status becomes the code, so 200 gives OK. A null result maps to NET_ERROR.
			ec = new ErrorCode(dr.httpStatus);
		} else {
			ec = new ErrorCode(ErrorCode.NET_ERROR);
		}
	}

	@Override
	protected void onTaskFinish() {
		listener.onDownloadDamageFileResult(ec, files);
	}
}
