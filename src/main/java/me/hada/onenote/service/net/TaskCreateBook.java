/*
 * Creates a book on the server. On success it adds the book, and the current user as a normal
 * member, to the local database, then reports the code and the new book id to the listener.
 */
package me.hada.onenote.service.net;

import me.hada.onenote.data.ServiceDbAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCreateBook extends CustomizedTask {
	final static String TAG = "TaskCreateBook";
		
	private String bookName;
	private String bookId;
	private CreateBookListener listener;
	private ErrorCode ec;
	
	public static interface CreateBookListener {
		public void onCreateBookResult(ErrorCode ec, String bookId);
	}
	
	public TaskCreateBook(String bookName, CreateBookListener l) {
		super(TaskType.kTaskCreateBook);
		this.bookName = bookName;
		this.listener = l;
	}

	@Override
	protected void run() {
		JSONObject jsonPost = new JSONObject();
		try {
			jsonPost.put(JsonParseKey.kBookName, bookName);
		} catch (JSONException e) {
			e.printStackTrace();
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return;
		}
		
		NetUtil.PostResult pr = NetUtil.postToServer(jsonPost, JsonParseKey.kCreateBook, getHttpClient());
		// ec is the same object as pr.ec, so the setError below also changes what the listener
		// receives.
		ec = pr.ec;

		if (pr.ec.getErrorCode() == ErrorCode.OK) {
			try {
				bookId= pr.jsonResult.getString(JsonParseKey.kBookId);
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply without book_id reports NET_DATA_DAMAGE with a null book id, and nothing
				// is added locally.
				pr.ec.setError(ErrorCode.NET_DATA_DAMAGE, e.toString());
				return;
			}
			
			// 直接修改数据库
			ServiceDbAdapter.getInstance().addBook(bookId, bookName, JsonParseKey.kNormalMem);
			ServiceDbAdapter.getInstance().addMember(bookId, ServiceDbAdapter.getInstance().getMyUserId(), ServiceDbAdapter.getInstance().getMyNickname()
						, JsonParseKey.kNormalMem);
		}
	}

	@Override
	protected void onTaskFinish() {
		listener.onCreateBookResult(ec, bookId);
	}
	
}
