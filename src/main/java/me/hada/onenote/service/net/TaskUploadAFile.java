/*
 * Uploads the first file of the list to the server and reports the result, with the whole list and
 * the note, to the listener. The local path comes from ConfigManager, the upload URL from NetUtil
 * by file type, and the cookie string from the shared client, so the upload carries the current
 * session. The attachment id and, for voices, the length go along as extra parameters.
 */
package me.hada.onenote.service.net;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;

import me.hada.netlib.Util;
import me.hada.onenote.data.BasicFile;
import me.hada.onenote.data.BasicNote;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.NoteFile;

public class TaskUploadAFile  extends CustomizedTask {
	private static final String TAG = "TaskUploadAFile";
	
	private UploadFileListener 		listener;
	private LinkedList<BasicFile>	files;
	private ErrorCode				ec;
	private BasicNote				note;
	
	public TaskUploadAFile(LinkedList<BasicFile> files, BasicNote note, UploadFileListener listener) {
		super(TaskType.kTaskUploadFile);
		this.listener = listener;
		this.files = files;
		
		this.note = note;
	}

	@Override
	protected void run() {
		HashMap<String, String> params = new HashMap<String, String>();
		String paramName;
		// Only the first file is sent; the rest of the list is passed back to the listener as it
		// came.
		params.put("attachment_id", files.getFirst().getId());
		
		// Photos use the field name photo; voices use voice and also send their length from
		// getExtraInt, so a voice whose extra int is 12 sends length 12.
		if(files.getFirst().getType() == NoteFile.kPhoto){
			paramName = "photo";
		}else{
			paramName = "voice";
			
			params.put("length", String.valueOf(files.getFirst().getExtraInt()));
		}
		
		
		Util.UploadFile file;
		try {
			// The local file must exist; Util.UploadFile throws FileNotFoundException otherwise.
			file = new Util.UploadFile( 
			ConfigManager.getInstance().getFile(files.getFirst()), files.getFirst().getName(), "noteFile", paramName);
				

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.v(TAG, "file to uploadFile fail");
			
			// A missing local file gives DATA_DAMAGE and nothing is uploaded.
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE);

			return;
		}
		
		
		try {
			int ret = Util.UploadFilesToServer(NetUtil.getFileUploadUrl(files.getFirst().getType()),
					new Util.UploadFile[] { file }, params, Util.CookieStoreToString(getHttpClient().getCookieStore()));
			
			// The int from UploadFilesToServer becomes the error code directly, as
			// TaskDownloadFile does with the HTTP status.
			ec = new ErrorCode(ret);
		} catch (UnknownHostException e) {
			// Network and I/O failures are both reported as NET_ERROR.
			ec = new ErrorCode(ErrorCode.NET_ERROR, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			ec = new ErrorCode(ErrorCode.NET_ERROR, e.toString());
			e.printStackTrace();
		}
	}

	@Override
	protected void onTaskFinish() {
		listener.onUploadFileResult(ec, files, note);
	}

	public static interface UploadFileListener {
		void onUploadFileResult(ErrorCode ec, LinkedList<BasicFile> files, BasicNote note);
	}
}
