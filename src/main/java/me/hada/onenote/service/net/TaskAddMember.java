/*
 * Asks the server to add several accounts to a book, then records each member the server reports
 * back in the local database, with a state taken from that member's ret value. Finally it passes
 * the result code and book id to the listener on the main thread.
 */
package me.hada.onenote.service.net;

import java.util.ArrayList;

import me.hada.onenote.data.ServiceDbAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskAddMember extends CustomizedTask {
	final static String TAG = "TaskAddMember";
	public static interface AddMemberListener {
		public void onAddMemberResult(ErrorCode ec, String bookId);
	}
	
	private String bookId;
	private ArrayList<String> passports;
	private ArrayList<String> names;
	private AddMemberListener listener;
	private ErrorCode ec;
	
	public TaskAddMember(String bookid, ArrayList<String> passport, ArrayList<String> name, AddMemberListener l) {
		super(TaskType.kTaskAddMember);
		this.bookId = bookid;
		this.passports = passport;
		this.listener = l;
		this.names = name;
	}

	@Override
	protected void run() {
		JSONObject jsonPost = new JSONObject();
		try {
			jsonPost.put(JsonParseKey.kBookId, bookId);
			JSONArray members = new JSONArray();
			// Passports and names are paired by index, so names needs at least as many entries as
			// passports.
			for (int i=0; i!=passports.size(); ++i) {
				JSONObject mem = new JSONObject();
				mem.put(JsonParseKey.kPassport, passports.get(i));
				mem.put(JsonParseKey.kNickname, names.get(i));
				members.put(mem);
			}
			jsonPost.put(JsonParseKey.kMembers, members);
		} catch (JSONException e) {
			e.printStackTrace();
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return;
		}
		
		NetUtil.PostResult pr = NetUtil.postToServer(jsonPost, JsonParseKey.kAddMember, getHttpClient());
		ec = pr.ec;
		
		if (ErrorCode.OK == ec.getErrorCode()) {
			// A missing or null result array stores nothing, while ec stays OK.
			if (!pr.jsonResult.isNull(JsonParseKey.kResult)) {
				try {
					JSONArray jsonResults = pr.jsonResult.getJSONArray(JsonParseKey.kResult);
					int length = jsonResults.length();
					for (int i=0; i!=length; ++i) {
						JSONObject jsonResult = jsonResults.getJSONObject(i);
						String addNick = jsonResult.getString(JsonParseKey.kNickname);
						String addUserId = jsonResult.getString(JsonParseKey.kUserId);
						int ret = jsonResult.getInt(JsonParseKey.kRet);
						int flag = JsonParseKey.kRemovedMem;
						
						// For example, ret 0 stores state 0 (normal), and ret 1 stores state -1
						// (removed).
						if (ret == 0) {
							flag = JsonParseKey.kNormalMem;
						} 
						
						ServiceDbAdapter.getInstance().addMember(bookId, addUserId, addNick, flag);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}	
	}

	@Override
	protected void onTaskFinish() {
		listener.onAddMemberResult(ec, bookId);
	}
}
