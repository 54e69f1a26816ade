/*
 * Downloads the first file of the list into the local path ConfigManager gives for it, then hands
 * the whole list, the note and the final file name to the listener. The request is a JSON body
 * holding the attachment id and a method chosen by file type, sent with the shared client's
 * cookies. On success the file may be renamed with a suffix taken from the server's file name, and
 * a voice length sent back is stored on the file.
 */
package me.hada.onenote.service.net;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import me.hada.netlib.Util;
import me.hada.onenote.data.BasicFile;
import me.hada.onenote.data.BasicNote;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.NoteFile;
import me.hada.onenote.data.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDownloadFile extends CustomizedTask {
	private DownloadFileListener		listener;
	private LinkedList<BasicFile>	files;
	private ErrorCode 										ec; 
	private BasicNote										note;
	private String											filename;
	
	public TaskDownloadFile(LinkedList<BasicFile> files, BasicNote note, DownloadFileListener listener) {
		super(TaskType.kTaskDownloadFile);
		
		this.note = note;
		this.listener = listener;
		
		this.files = files;
	}

	@Override
	protected void run() {
		JSONObject jsonPost = new JSONObject();
		// Only the first entry is downloaded; the rest of the list goes back to the listener as it
		// came.
		File destFile = ConfigManager.getInstance().getFile(files.getFirst());
		String		url;
		
		try {
			jsonPost.put("attachment_id", files.getFirst().getId());
			
			if (files.getFirst().getType() == NoteFile.kPhoto) {
				jsonPost.put("method", "download_photo");
				jsonPost.put("size", 0);
			} else {
				jsonPost.put("method", "download_voice");
			}
			
			url = NetUtil.getFileDownloadUrl(files.getFirst().getType());
		} catch (JSONException e) {
			e.printStackTrace();
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return;
		}

		Util.DownloadResult result = Util.downloadFile(url, destFile, 
				Util.CookieStoreToString(getHttpClient().getCookieStore()),
				null,
				jsonPost.toString());
		
		// A null result means the download itself failed and is reported as NET_ERROR; otherwise
		// the HTTP status becomes the error code.
		if(result != null)
		{
			ec = new ErrorCode(result.httpStatus);
			
			if(ErrorCode.OK == result.httpStatus)
			{
				//rename file
				if(result.fileName != null)
				{
					File fold = destFile.getParentFile();
					
					// filename stays null unless the server sends a file name; then it is the
					// local name followed by the suffix TextUtil takes from the server's name, and
					// this is what the listener receives.
					filename = destFile.getName() + TextUtil.getFileNameSuffixe(result.fileName);			
					File newFile = new File(fold, filename);
					destFile.renameTo(newFile);
				}
				
				// Only the first Voice_Length value counts; an empty list or a value that is not
				// an int leaves the file's extra int as it was.
				List<String> voiceLength = result.fields.get("Voice_Length");
				
				if(voiceLength != null){
					try{
						if(!voiceLength.isEmpty()){
							files.getFirst().setExtraInt(Integer.parseInt(voiceLength.get(0)));
						}
					}catch(NumberFormatException e){
						;
					}
					
				}
			}
		}else{
			ec = new ErrorCode(ErrorCode.NET_ERROR);
		}		
	}

	@Override
	protected void onTaskFinish() {
		listener.onDownloadFileResult(ec, files, note, filename);
	}

	public static interface DownloadFileListener {
		void onDownloadFileResult(ErrorCode ec, LinkedList<BasicFile> files, BasicNote note, String fileName);
	}
}
