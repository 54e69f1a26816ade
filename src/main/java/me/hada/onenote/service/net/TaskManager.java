/*
 * Runs network tasks one at a time, all on one shared DefaultHttpClient, so cookies such as the
 * session set by updateSession go out with every later task. addTask queues at the back and
 * addFastTask at the front; either starts the task at once when nothing is running. The
 * TaskListener built in the constructor is handed to each task and, on each completion, starts the
 * next queued task or reports that all are done. tasksMap keeps each accepted task by id so
 * cancelTask can find it, and uniqueTaskSet records the types waiting in the queue so repeats can
 * be refused. The single instance lives in a static field managed by createInstance, getInstance
 * and destoryInstance.
 */
package me.hada.onenote.service.net;

import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;

import me.hada.onenote.data.ConfigManager;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class TaskManager {
	
	private static String TAG = "task mgr";
	private static TaskManager 	tm = null;
	
	public static int		kErrorTaskId = -1;
	
	/**
	 * Returns true only when it built a new manager; a later call keeps the existing one and
	 * returns false. The unique range comes from TaskType, 100 up to 130.
	 */
	public static boolean createInstance() {
		boolean ret = false;
		if(tm == null) {
			tm = new TaskManager(TaskType.kUniqueTaskBegin, TaskType.kUniqueTaskEnd);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Null before createInstance and after destoryInstance.
	 */
	public static TaskManager getInstance() {
		return tm;
	}
	
	/**
	 * Only drops the reference; it neither clears the queue nor cancels the running task.
	 */
	public static boolean destoryInstance() {
		boolean ret = false;
		if(tm != null) {
			tm = null;
			ret = true;
		}
		
		return ret;
	}
	
	public static interface TaskListener {
		void onTaskComplete();
	}
	
	public static interface TaskAllFinishListener {
		void onAllTaskFinish();
	}
	
	private TaskAllFinishListener taskAllFinishListener;
	
	/**
	 * Called when a completion finds the queue empty; with null, nobody is told.
	 */
	public void setListener(TaskAllFinishListener listener){
		taskAllFinishListener = listener;
	}
	
	/**
	 * Replaces the client's whole cookie store with a new one holding just the PHPSESSID cookie
	 * for the configured domain and path /, so other cookies are dropped; a null session leaves
	 * the store as it is.
	 */
	public void updateSession(String _session){
		
		if(_session != null){
			BasicCookieStore store = new BasicCookieStore();
			//update cookie
			BasicClientCookie bcc =
					new BasicClientCookie("PHPSESSID", _session);
			bcc.setPath("/");
			bcc.setDomain(ConfigManager.getInstance().getDomain());
			
			store.addCookie(bcc);
			
			client.setCookieStore(store);
		}
	}
	
	private final int					kUniqueTaskBegin;
	private final int					kUniqueTaskEnd;
	private TaskListener 				listener;
	private HashSet<Integer>			uniqueTaskSet;
	private TreeMap<Integer, CustomizedTask> tasksMap;
	private LinkedList<CustomizedTask> 	tasks;
	private CustomizedTask				currentTask;
	private DefaultHttpClient			client;
	/**
	 * Static and shared by every instance, so ids keep rising from 13 across destoryInstance and
	 * createInstance and are not reused.
	 */
	private static int					nextTaskId = 13;

	
	private TaskManager(int uniqueBegin, int uniqueEnd) {
		client = new DefaultHttpClient();
		kUniqueTaskBegin = uniqueBegin;
		kUniqueTaskEnd = uniqueEnd;
		tasks = new LinkedList<CustomizedTask>();
		tasksMap = new TreeMap<Integer, CustomizedTask>();		
		uniqueTaskSet = new HashSet<Integer>();
		currentTask = null;
		// Called when a task ends: it drops the task from the map, then starts the next one, whose
		// type leaves the unique set as it stops pending. Discarded tasks are skipped by calling
		// this again at once.
		listener = new TaskListener() {			
			@Override
			public void onTaskComplete() {
				Log.v(TAG, "task finished id:" + currentTask.getTaskId());
				tasksMap.remove(currentTask.getTaskId());
				if (tasks.size() != 0) {
					currentTask = tasks.getFirst();
					tasks.removeFirst();
					removeFromUniqueSet(currentTask.getTaskType());
					
					if(currentTask.isDiscard()){
						listener.onTaskComplete();
					}else{
						executeTask(currentTask, listener, client);	
					}
				} else {
					currentTask = null;
					if(taskAllFinishListener != null)
						taskAllFinishListener.onAllTaskFinish();
				}				
			}
		};
	}
	
	
	/**
	 * The client must be set before execute, since tasks read it through getHttpClient.
	 */
	private void executeTask(CustomizedTask task, TaskListener listener, DefaultHttpClient client) {
		task.setHttpClient(client);
     	task.execute(listener);
	}
	
	private void removeFromUniqueSet(int type) {
		uniqueTaskSet.remove(type);		
	}
	
	/**
	 * Types inside [kUniqueTaskBegin, kUniqueTaskEnd) may not repeat while one is pending, that is
	 * queued and not yet started; types outside the range are always accepted. The running task
	 * does not count, so a task may queue the next one of its own type when it finishes.
	 */
	private boolean testUnique(int type) {
		boolean ret;
		
		// For example, with a query (109) waiting, a second query is refused, while a type of 130
		// or above is accepted even with one queued.
		if (type < kUniqueTaskBegin || type >= kUniqueTaskEnd || (!uniqueTaskSet.contains(type))) {
			ret = true;
		} else {
			ret = false;
		}		
		
		return ret;
	}

	/**
	 * The id is drawn before the uniqueness test, so a refused task still takes a number; it is
	 * then neither stored nor run, and kErrorTaskId comes back. A task started at once is not
	 * added to uniqueTaskSet, which holds only queued types.
	 */
	public int addTask(CustomizedTask task) {
		task.setTaskId(getTaskId());
		
		Log.v(TAG, "add task id:" + task.getTaskId());
		
		if (!testUnique(task.getTaskType()))
			return kErrorTaskId;
		
		tasksMap.put(task.getTaskId(), task);
		if (currentTask == null) {
			currentTask = task;
			executeTask(currentTask, listener, client);
		} else {  
			tasks.addLast(task);
			uniqueTaskSet.add(task.getTaskType());
		}
		return task.getTaskId();
	}

	/**
	 * Like addTask, but queues at the front, so the task runs right after the current one; a later
	 * fast task goes before an earlier one.
	 */
	public int addFastTask(CustomizedTask task) {
		task.setTaskId(getTaskId());
		
		if (!testUnique(task.getTaskType()))
			return kErrorTaskId;
		
		Log.v(TAG, "add fast task id:" + task.getTaskId());
		
		tasksMap.put(task.getTaskId(), task);
		if (currentTask == null) {
			currentTask = task;
			executeTask(currentTask, listener, client);
		} else {
			tasks.addFirst(task);
			uniqueTaskSet.add(task.getTaskType());
		}
		return task.getTaskId();
	}
	
	/**
	 * Clears the queue and uniqueTaskSet but not tasksMap.
	 */
	public void clearAllTasks() {
		tasks.clear();
		uniqueTaskSet.clear();
		
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
	}
	
	private static int getTaskId() {
		return nextTaskId++;
	}
	
	/**
	 * The running task is cancelled and the queue advanced at once by calling the completion
	 * listener directly. A queued task is only marked discard; when its turn comes it is skipped
	 * and its tasksMap entry removed then. Unknown ids are ignored.
	 */
	public void cancelTask(int taskId) {
		CustomizedTask task;
		if ((currentTask != null) && (currentTask.getTaskId() == taskId)) {
			Log.v(TAG, "cancel task id " + currentTask.getTaskId());
			currentTask.cancel(true);
			
			listener.onTaskComplete();
			
		} else {
			task = tasksMap.get(taskId);
			if (task != null) {
				Log.v(TAG, "cancel task id " + task.getTaskId());
				task.setDiscard();
			}
		}
	}
	
	/**
	 * A task is queued only while another runs and the queue is drained before currentTask becomes
	 * null, so true here also means nothing is waiting.
	 */
	public boolean isEmpty(){
		return currentTask == null;
	}
	
}
