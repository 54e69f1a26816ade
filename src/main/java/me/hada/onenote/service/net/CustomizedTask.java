/*
 * Base for background network jobs: execute passes a listener, run does the work on a worker
 * thread with the shared HTTP client, and then onTaskFinish and the listener's onTaskComplete run
 * back on the main thread.
 */
package me.hada.onenote.service.net;

import android.os.AsyncTask;

import org.apache.http.impl.client.DefaultHttpClient;

public abstract class CustomizedTask extends AsyncTask<TaskManager.TaskListener, Void, Void> {
	protected DefaultHttpClient httpClient;

	private int taskType, taskId;
	private boolean discard;
	private TaskManager.TaskListener taskListener;

	public CustomizedTask(int type) {
		discard = false;
		this.taskType = type;
	}

	public void setTaskId(int id) {
		this.taskId = id;
	}

	public int getTaskType() {
		return taskType;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setDiscard() {
		discard = true;
	}

	public boolean isDiscard() {
		return discard;
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	void setHttpClient(DefaultHttpClient client) {
		this.httpClient = client;
	}

	@Override
	protected Void doInBackground(TaskManager.TaskListener... params) {
		// Only the first listener argument is kept, so execute must be given at least one.
		this.taskListener = params[0];
		run();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		this.onTaskFinish();
		// 注意,这个要放在onTaskFinish()的后面，这样保证上层收到taskComplete()的时候，运行的任务已经执行完了
		taskListener.onTaskComplete();
	}

	protected abstract void run();

	protected abstract void onTaskFinish();
}
