/*
 * Asks the server, with the query method, for changes since a given time, and passes the books,
 * the ids of removed books and a time to the listener. time holds the value sent and is replaced
 * by the server's time only when the reply is OK and has a time field; otherwise the listener gets
 * the time passed in, with books and removeBooks null.
 */
package me.hada.onenote.service.net;

import java.util.Vector;

import me.hada.onenote.data.BasicBook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskQuery extends CustomizedTask {
	private long					time;
	private Vector<BasicBook>		books;
	private QueryListener			listener;
	private ErrorCode				ec;
	private String[]				removeBooks;
	
	public TaskQuery(long time, QueryListener listener) {
		super(TaskType.kTaskQuery);
		this.time = 0;
		this.time = time;
		this.listener = listener;
	}

	@Override
	protected void run() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return;
		}
		
		NetUtil.PostResult result = NetUtil.postToServer(json, "query", getHttpClient());
		
		ec = result.ec;
		
		// A reply that is OK but has no time field leaves ec OK while books and removeBooks stay
		// null.
		if (ec.getErrorCode() == ErrorCode.OK && result.jsonResult != null && result.jsonResult.has("time")) {
			try {
				time = result.jsonResult.getLong("time");
				
				books = BasicBook.parseToBooks(result.jsonResult);
			    
				removeBooks = getRemoveBooks(result.jsonResult);
				
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure keeps any fields already read but marks the result NET_DATA_DAMAGE.
				ec.setError(ErrorCode.NET_DATA_DAMAGE, e.toString());
			}
		}
	}

	@Override
	protected void onTaskFinish() {
		listener.onQueryResult(ec, books, removeBooks, time);
	}
	
	/**
	 * Returns null when remove_books is absent or JSON null and an empty array when the list is
	 * empty; an entry getString cannot read throws, which run turns into NET_DATA_DAMAGE.
	 */
	private String[] getRemoveBooks(JSONObject jsonResult) throws JSONException {
		String[] removeBookIds = null;
		if(!jsonResult.isNull("remove_books")){
			JSONArray jsonBooks = jsonResult.getJSONArray("remove_books");
			int length = jsonBooks.length();			
			removeBookIds = new String[length];
			
			for(int i = 0; i!=length; ++i){
				removeBookIds[i] = jsonBooks.getString(i);
			}
		}
		
		return removeBookIds;		
	}

	public static interface QueryListener {
		void onQueryResult(ErrorCode ec, Vector<BasicBook> books, String[] removeBooks, long time);		
	}
}
