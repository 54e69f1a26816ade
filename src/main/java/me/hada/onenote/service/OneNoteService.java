/*
 * Runs as a started Android service that turns command intents into work. The integer under
 * kOperator picks an action in onStartCommand: local edits are written to ServiceDbAdapter first
 * and pushed later by a synchronization pass, while account and book actions are queued as fast
 * tasks on TaskManager. A synchronization pass is a chain in which a step queues a task and that
 * task's listener callback queues the next step: pending removals, note uploads with their files,
 * reply uploads, damaged-file downloads, a query for changes, then downloads of new notes' files.
 * Results reach the UI only as broadcasts whose actions come from string resources. The
 * startSynchronization flag and the two wait-lists are shared across these callbacks and assume
 * one pass at a time.
 */
package me.hada.onenote.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import me.hada.netlib.Util;
import me.hada.onenote.R;
import me.hada.onenote.data.BasicBook;
import me.hada.onenote.data.BasicFile;
import me.hada.onenote.data.BasicNote;
import me.hada.onenote.data.BasicReply;
import me.hada.onenote.data.Book;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.Member;
import me.hada.onenote.data.Note;
import me.hada.onenote.data.OriginalNote;
import me.hada.onenote.data.ServiceDbAdapter;
import me.hada.onenote.service.net.ErrorCode;
import me.hada.onenote.service.net.NetUtil;
import me.hada.onenote.service.net.TaskAddMember;
import me.hada.onenote.service.net.TaskCreateBook;
import me.hada.onenote.service.net.TaskDownloadDamageFile;
import me.hada.onenote.service.net.TaskDownloadFile;
import me.hada.onenote.service.net.TaskLogin;
import me.hada.onenote.service.net.TaskManager;
import me.hada.onenote.service.net.TaskModifyInfo;
import me.hada.onenote.service.net.TaskQuery;
import me.hada.onenote.service.net.TaskRegister;
import me.hada.onenote.service.net.TaskRemoveData;
import me.hada.onenote.service.net.TaskUploadAFile;
import me.hada.onenote.service.net.TaskUploadNote;
import me.hada.onenote.service.net.TaskUploadReply;

/**
 * Implements every task listener so that queued TaskManager tasks report back here, and the
 * callback decides the next step.
 */
public class OneNoteService extends Service implements TaskUploadNote.UploadNoteListener,
		TaskUploadAFile.UploadFileListener, TaskQuery.QueryListener, TaskDownloadFile.DownloadFileListener,
		TaskLogin.LoginListener, TaskRegister.RegisterListener, TaskCreateBook.CreateBookListener,
		TaskAddMember.AddMemberListener, TaskManager.TaskAllFinishListener, TaskRemoveData.RemoveListener,
		TaskModifyInfo.ModifyInfoListener, TaskDownloadDamageFile.DownloadFileListener,
	TaskUploadReply.UploadRepliesListener{
	/*static member*/
	private static final String TAG = "OneNoteService";
	/**
	 * Operation codes read from the kOperator extra; kOpNone is also the default when the extra is
	 * missing, which leads to tryStopSelf.
	 */
	public static final int kOpNone = 100;
	public static final int kOpStartAlarm = 101;
	public static final int kOpStopAlarm = 102;
	public static final int kOpLogin = 103;
	public static final int kOpRegister = 104;
	public static final int kOpSynchronization = 105;
	public static final int kOpPublish = 106;
	public static final int kOpCancel = 109;
	public static final int kOpCreateBook = 110;
	public static final int kOpAddMember = 111;
	public static final int kOpRemoveNote = 112;
	public static final int kOpModifyInfo = 113;
	public static final int kOpRemoveBook = 114;
	public static final int kOpRemoveReply = 115;
	public static final int kOpReply = 116;
	/**
	 * Private, so only the alarm PendingIntent built in startAlarm sends it; it calls
	 * synchronization directly, skipping the network check and toast of trySynchronization.
	 */
	private static final int kOpAutoSynchronization = 1013;
	
	/**
	 * Extra keys shared with callers and with the broadcasts this service sends; kFileName,
	 * kFileType and kFileExtra carry the lists handed together to addWaitNote.
	 */
	public static final String kNickname = "nickname";
	public static final String kPassport = "passport";
	public static final String kPassword = "password";
	public static final String kOperator = "operator";
	public static final String kNoteText = "text";
	public static final String kNoteTime = "time";
	public static final String kFileName = "fileNames";
	public static final String kFileType = "fileTypes";
	public static final String kBookId = "bookId";
	public static final String kBookName = "bookname";
	public static final String kFileExtra = "fileExtra";
	public static final String kErrorCode = "error_code";
	public static final String kErrorDesc = "error_desc";
	public static final String kPassports = "passports";
	public static final String kNicknames = "nicknames";
	public static final String kNoteId = "noteId";
	public static final String kNoteIdId = "noteIdId";
	public static final String kReplyTime = "reply_time";
	public static final String kReplyText = "replyText";
	public static final String kReplyTo = "replyTo";

	/* notify action */
	public static final String kNeedNotify = "need_notify";
	/**
	 * kNotify holds one of kNfAdd, kNfRemove or kNfModify in book and note change broadcasts.
	 */
	public static final String kNotify = "notify";
	public static final int kNfAdd = 1;
	public static final int kNfRemove = 2;
	public static final int kNfModify = 3;
	
	/*member*/
	private long repeatInterval;
	/**
	 * True from the start of a pass until onSynchronizationFinish; a second request while it is
	 * set only re-sends the start broadcast.
	 */
	private boolean startSynchronization = false;
	/**
	 * Id of the fast task that kOpCancel cancels; set by login, register, createBook and
	 * addMembers, and reset to kErrorTaskId by the login, register and create-book callbacks.
	 */
	private int currentTaskId = TaskManager.kErrorTaskId;

	/**
	 * Notes whose files are fetched after a query, loaded lazily; the head is the note in progress
	 * and is removed in onANoteCompleteDownload.
	 */
	private LinkedList<BasicNote> waitDownloadNotes = null;
	/**
	 * Notes to upload, loaded lazily in startUploadAWaitNote; the head is the note whose
	 * TaskUploadNote is running, and the list is nulled once empty so the next pass reloads it.
	 */
	private LinkedList<BasicNote> waitUploadNotes = null;

	@Override
	public void onCreate() {
		MobclickAgent.onError(this);
		repeatInterval = 100 * 60 * 1000;
		// Singletons are built in dependency order: the database adapter must exist before its
		// stored session is handed to the new TaskManager; onDestroy releases them.
		ConfigManager.LockInstance(this);
		ServiceDbAdapter.createInstance(this);
		TaskManager.createInstance();
		TaskManager.getInstance().setListener(this);
		TaskManager.getInstance().updateSession(
				ServiceDbAdapter.getInstance().getSession());
		NetUtil.createInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent only ends the service, and only if no task is queued.
		if (intent == null) {
			tryStopSelf();
		} else {
			switch (intent.getIntExtra(kOperator, kOpNone)) {
			case kOpStartAlarm:
				startAlarm();
				break;
			case kOpStopAlarm:
				stopAlarm();
				break;
			case kOpSynchronization:
				trySynchronization(true);
				break;
			case kOpLogin:
				login(intent);
				break;
			case kOpRegister:
				register(intent);
				break;
			case kOpPublish:
				publish(intent);
				break;
			case kOpNone:
				tryStopSelf();
				break;
			case kOpAutoSynchronization:
				synchronization(false);
				break;
			case kOpCancel:
				// Cancels only the task recorded in currentTaskId; synchronization tasks are never
				// recorded there.
				TaskManager.getInstance().cancelTask(currentTaskId);
				break;
			case kOpCreateBook:
				createBook(intent);
				break;
			case kOpAddMember:
				addMembers(intent);
				break;
			case kOpRemoveNote:
				removeNote(intent);
				break;
			case kOpModifyInfo:
				modifyInfo(intent);
				break;
			case kOpRemoveBook:
				removeBook(intent);
				break;
			case kOpRemoveReply:
				removeReply(intent);
				break;
			case kOpReply:
				doReply(intent);
				break;
			}
		}
		// Not sticky, so the system does not restart the service after killing it; a set repeating
		// alarm starts it again.
		return START_NOT_STICKY;
	}

	/**
	 * Stops only when TaskManager holds no tasks; otherwise onAllTaskFinish stops the service once
	 * the queue drains.
	 */
	private void tryStopSelf() {
		if (TaskManager.getInstance().isEmpty()) {
			stopSelf();
		}
	}

	/**
	 * Marks the book removed locally and tells the UI at once; the server removal is sent by
	 * doRemove in the next pass.
	 */
	private void removeBook(Intent intent) {
		String bookId = intent.getStringExtra(kBookId);
		ServiceDbAdapter.getInstance().signBookRemoved(bookId);
		notifyBookModify(bookId, kNfRemove, false);
		trySynchronization(false);
	}

	/**
	 * noteIdId defaults to -1 when the extra is absent; both ids go to signNoteRemoved, and
	 * doRemove later sends the removal.
	 */
	private void removeNote(Intent intent) {
		String bookId = intent.getStringExtra(kBookId);
		String noteId = intent.getStringExtra(kNoteId);
		int noteIdId = intent.getIntExtra(kNoteIdId, -1);
		ServiceDbAdapter.getInstance().signNoteRemoved(noteIdId, noteId);
		notifyNoteModify(bookId, noteId, kNfRemove);
		trySynchronization(false);
	}

	/**
	 * Only marks the reply for removal and refreshes the note; no pass is started here, so the
	 * removal waits for the next one.
	 */
	private void removeReply(Intent intent) {
		String bookId = intent.getStringExtra(kBookId);
		String noteId = intent.getStringExtra(kNoteId);
		int noteIdId = intent.getIntExtra(kNoteIdId, -1);
		long time = intent.getLongExtra(kReplyTime, 0);
		ServiceDbAdapter.getInstance().signReplyRemove(noteIdId, time);
		notifyNoteModify(bookId, noteId, kNfModify);
	}
	
	/**
	 * Queued as a fast task but not recorded in currentTaskId, so kOpCancel does not reach it.
	 */
	private void modifyInfo(Intent intent) {
		String nickname = intent.getStringExtra(kNickname);
		TaskModifyInfo task = new TaskModifyInfo(nickname, this);
		TaskManager.getInstance().addFastTask(task);
	}
	
	/**
	 * Stores the reply as waiting, with time defaulting to 0; startUploadWaitReply uploads it
	 * during a pass.
	 */
	private void doReply(Intent intent) {
		int noteIdId = intent.getIntExtra(kNoteIdId, -1);
		String text = intent.getStringExtra(kReplyText);
		String replyTo = intent.getStringExtra(kReplyTo);
		String bookId = intent.getStringExtra(kBookId);
		String noteId = intent.getStringExtra(kNoteId);
		long time = intent.getLongExtra(kReplyTime, 0);
		ServiceDbAdapter.getInstance().addWaitReply(noteIdId, text, replyTo, time);
		notifyNoteModify(bookId, noteId, kNfModify);
		trySynchronization(false);
	}

	/**
	 * Recorded in currentTaskId for kOpCancel; onAddMemberResult does not reset that id.
	 */
	private void addMembers(Intent intent) {
		ArrayList<String> phones = intent.getStringArrayListExtra(kPassports);
		ArrayList<String> names = intent.getStringArrayListExtra(kNicknames);
		String bookId = intent.getStringExtra(kBookId);
		TaskAddMember task = new TaskAddMember(bookId, phones, names, this);
		currentTaskId = TaskManager.getInstance().addFastTask(task);
	}

	@Override
	public void onAddMemberResult(ErrorCode ec, String bookId) {
		Intent intent = new Intent(getString(R.string.intent_add_member));
		intent.putExtra(kBookId, bookId);
		intent.putExtra(kErrorCode, ec.getErrorCode());
		intent.putExtra(kErrorDesc, ec.getDesc());
		sendBroadcast(intent);
		// 更新一下基本信息
		if (ec.getErrorCode() == ErrorCode.OK) {
			// The same intent is re-sent under a second action, so that broadcast also carries the
			// book id and error extras.
			intent.setAction(getString(R.string.intent_service_book_basic_info_modify));
			sendBroadcast(intent);
		}
		// A pass is requested whatever the result.
		trySynchronization(false);
	}

	private void createBook(Intent intent) {
		String bookName = intent.getStringExtra(kBookName);
		TaskCreateBook task = new TaskCreateBook(bookName, this);
		currentTaskId = TaskManager.getInstance().addFastTask(task);
	}

	@Override
	public void onCreateBookResult(ErrorCode ec, String bookId) {
		Intent intent = new Intent(getString(R.string.intent_service_create_book));
		intent.putExtra(kErrorCode, ec.getErrorCode());
		if (ec.getErrorCode() == ErrorCode.OK) {
			intent.putExtra(kBookId, bookId);
			// Announced with needNotify false, as are the other changes made on this device.
			notifyBookModify(bookId, kNfAdd, false);
		} else {
			intent.putExtra(kErrorDesc, ec.getDesc());
		}
		currentTaskId = TaskManager.kErrorTaskId;
		sendBroadcast(intent);
	}

	private void startAlarm() {
		String session = ServiceDbAdapter.getInstance().getSession();
		// Without a stored session nothing is scheduled; this is why the registration callback
		// saves the session before calling here.
		if (session == null) {
			tryStopSelf();
		} else {
			Intent intent = new Intent(this, OneNoteService.class);
			intent.putExtra(kOperator, kOpAutoSynchronization);
			// Request code 0 with flags 0 yields the same PendingIntent on every call, so cancel
			// drops any alarm set earlier before the new one is set.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					intent, 0);
			AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(pendingIntent);
			// Syncs once now, since the alarm first fires only after a full period.
			synchronization(false);
			// ELAPSED_REALTIME does not wake the device, so alarms that come due while it sleeps
			// are held until it wakes. repeatInterval is 100 * 60 * 1000 ms, that is 100 minutes,
			// used both as the first delay from now and as the period.
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + repeatInterval, repeatInterval, pendingIntent);
			Log.v(TAG, "start alarm");
		}
	}

	/**
	 * PendingIntent matching ignores extras, so this intent without kOperator still matches the
	 * one built in startAlarm and cancels that alarm.
	 */
	private void stopAlarm() {
		Intent intent = new Intent(this, OneNoteService.class);
		PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent,
				0);
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(alarmIntent);
		Log.v(TAG, "stop alarm");
	}

	/**
	 * The start broadcast goes out even when a pass is running. The steps short-circuit: each
	 * returns true once it has queued a task and that task's callback continues the chain, so only
	 * the first step with work starts here.
	 */
	private void synchronization(boolean needNotify) {
		Intent intent = new Intent(getString(R.string.intent_service_start_synchronization));
		intent.putExtra(kNeedNotify, needNotify);
		sendBroadcast(intent);
		if (startSynchronization) {
			Log.v(TAG, "synchronization already doing");
		} else {
			Log.v(TAG, "start synchronization");
			startSynchronization = true;
			if (!doRemove()) {
				if (!doUpload()) {
					if (!doDownloadDamage()) {
						doQuery();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true and starts a download when the database reports damaged files;
	 * onDownloadDamageFileResult consumes the list one file per task.
	 */
	private boolean doDownloadDamage() {
		boolean ret = false;
		LinkedList<BasicFile> files = ServiceDbAdapter.getInstance().getDamageFile();
		if (files != null && !files.isEmpty()) {
			Log.v(TAG, "find damage files");
			ret = true;
			downloadDamageFiles(files);
		}
		return ret;
	}

	private void downloadDamageFiles(LinkedList<BasicFile> files) {
		TaskDownloadDamageFile task = new TaskDownloadDamageFile(files, this);
		TaskManager.getInstance().addTask(task);
	}

	/**
	 * Bundles removed books, notes and replies into one TaskRemoveData queued as a fast task; null
	 * and empty collections both count as nothing to do.
	 */
	private boolean doRemove() {
		boolean ret = false;
		String[] bookIds = ServiceDbAdapter.getInstance().getRemovedBooks();
		ArrayList<Pair<String, String>> notes = ServiceDbAdapter.getInstance().getRemovedNotes();
		ArrayList<BasicReply> replies = ServiceDbAdapter.getInstance().getRemoveReplies();
		if ((bookIds != null && bookIds.length != 0)
				|| (notes != null && !notes.isEmpty())
				|| (replies != null && !replies.isEmpty())) {
			ret = true;
			TaskRemoveData task = new TaskRemoveData(bookIds, notes, replies, this);
			TaskManager.getInstance().addFastTask(task);
		}
		return ret;
	}

	/**
	 * Notes go first; replies are tried only when no note is waiting.
	 */
	private boolean doUpload() {
		boolean ret = false;
		if (startUploadAWaitNote()) {
			ret = true;
		} else if (startUploadWaitReply()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Asks the server for changes since the stored last query time; onQueryResult may advance that
	 * time.
	 */
	private void doQuery() {
		TaskQuery task = new TaskQuery(ServiceDbAdapter.getInstance().getLastQueryTime(), this);
		TaskManager.getInstance().addTask(task);
	}

	private boolean startUploadWaitReply() {
		boolean ret = false;
		ArrayList<BasicReply> replies = ServiceDbAdapter.getInstance().getWaitReplies();
		if (replies != null && !replies.isEmpty()) {
			ret = true;
			TaskUploadReply task = new TaskUploadReply(replies, this);
			TaskManager.getInstance().addTask(task);
		}
		return ret;
	}

	/**
	 * Loads the list only when it is null; an empty list makes this return false and is left as it
	 * is.
	 */
	private boolean startDownloadANote() {
		if (waitDownloadNotes == null) {
			waitDownloadNotes = ServiceDbAdapter.getInstance()
					.getDownloadingNote();
		}
		boolean ret = false;
		if (waitDownloadNotes != null && !waitDownloadNotes.isEmpty()) {
			downloadNoteFile(waitDownloadNotes.getFirst());
			ret = true;
		}
		return ret;
	}

	/**
	 * A note with nothing left to fetch completes at once as a success.
	 */
	private void downloadNoteFile(BasicNote note) {
		LinkedList<BasicFile> files = ServiceDbAdapter.getInstance()
				.getWaitDownloadFile(note.id);
		if (files == null || files.isEmpty()) {
			Log.v(TAG, "note all file already downloaded");
			onANoteCompleteDownload(note, true);
		} else {
			Log.v(TAG, "note found need file");
			donwloadAFile(files, note);
		}
	}
	
	/**
	 * A successful note is marked finished and announced as added here, which is where a queried
	 * note with files first reaches the UI. A failed note is dropped without marking. When no
	 * further note starts, the list is nulled and the pass ends with OK.
	 */
	private void onANoteCompleteDownload(BasicNote note, boolean success) {
		Log.v(TAG, "note downloaded");
		if (success) {
			ServiceDbAdapter.getInstance().signNoteDownloadFinish(note.id);
			notifyNoteModify(note.bookId, note.noteId, kNfAdd);
		}
		if (waitDownloadNotes != null) {
			waitDownloadNotes.removeFirst();
			if (!startDownloadANote()) {
				waitDownloadNotes = null;
				onSynchronizationFinish(new ErrorCode(ErrorCode.OK));
			}
		}
	}

	/**
	 * The task gets the whole remaining list; onDownloadFileResult removes the head and queues a
	 * new task for the rest.
	 */
	private void donwloadAFile(LinkedList<BasicFile> files, BasicNote note) {
		Log.v(TAG, "start download a file, all file count:" + files.size());
		TaskDownloadFile task = new TaskDownloadFile(files, note, this);
		TaskManager.getInstance().addTask(task);
	}

	/**
	 * A note with no files waiting completes at once as a success; otherwise its files go up one
	 * per task.
	 */
	private void uploadNoteFile(BasicNote note) {
		LinkedList<BasicFile> files = ServiceDbAdapter.getInstance()
				.getWaitUpLoadFile(note.id);
		if (files == null || files.isEmpty()) {
			Log.v(TAG, "note file already upload");
			onANoteCompleteUpload(note, true);
		} else {
			Log.v(TAG, "note start download files, files count:" + files.size());
			uploadAFile(files, note);
		}
	}

	private void uploadAFile(LinkedList<BasicFile> files, BasicNote note) {
		Log.v(TAG, "upload file, remain:" + files.size());
		TaskUploadAFile task = new TaskUploadAFile(files, note, this);
		TaskManager.getInstance().addTask(task);
	}

	/**
	 * The head note stays in the list until onANoteCompleteUpload removes it; an empty list is
	 * nulled so the next pass reloads it from the database.
	 */
	private boolean startUploadAWaitNote() {
		boolean ret = false;
		if (waitUploadNotes == null) {
			waitUploadNotes = ServiceDbAdapter.getInstance()
					.getWaitUploadNote();
		}
		if (waitUploadNotes != null && !waitUploadNotes.isEmpty()) {
			ret = true;
			TaskUploadNote task = new TaskUploadNote(
					waitUploadNotes.getFirst(), this);
			TaskManager.getInstance().addTask(task);
		} else {
			waitUploadNotes = null;
		}
		return ret;
	}

	/**
	 * Recorded in currentTaskId so kOpCancel can abort it; the result arrives in onLoginResult.
	 */
	private void login(Intent intent) {
		String passport = intent.getStringExtra(kPassport);
		String password = intent.getStringExtra(kPassword);
		TaskLogin task = new TaskLogin(passport, password, this);
		currentTaskId = TaskManager.getInstance().addFastTask(task);
	}

	private void register(Intent intent) {
		String passport = intent.getStringExtra(kPassport);
		String password = intent.getStringExtra(kPassword);
		String nickname = intent.getStringExtra(kNickname);
		TaskRegister task = new TaskRegister(passport, password, nickname, this);
		currentTaskId = TaskManager.getInstance().addFastTask(task);
	}

	/**
	 * The note and its file lists are saved as waiting before any network work, so publishing
	 * works offline; time defaults to 0 when absent.
	 */
	private void publish(Intent intent) {
		String bookId = intent.getStringExtra(kBookId);
		String text = intent.getStringExtra(kNoteText);
		long time = intent.getLongExtra(kNoteTime, 0);
		ArrayList<String> fileNames = intent
				.getStringArrayListExtra(kFileName);
		ArrayList<Integer> fileType = intent
				.getIntegerArrayListExtra(kFileType);
		ArrayList<Integer> fileExtra = intent
				.getIntegerArrayListExtra(kFileExtra);
		ServiceDbAdapter.getInstance().addWaitNote(bookId, text, time,
				fileNames, fileType, fileExtra);
		notifyBookModify(bookId, kNfModify, false);
		trySynchronization(false);
	}

	/**
	 * needNotify is true only for the explicit kOpSynchronization request; then a missing network
	 * is reported with a toast, otherwise the request is dropped quietly.
	 */
	private void trySynchronization(boolean needNotify) {
		if (Util.isNetWorkConnected(this)) {
			synchronization(needNotify);
		} else if (needNotify) {
			Toast toast = Toast.makeText(this, "请开启网络后再尝试同步", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Releases the singletons set up in onCreate.
	 */
	@Override
	public void onDestroy() {
		TaskManager.destoryInstance();
		ServiceDbAdapter.destoryInstance();
		NetUtil.destoryInstance();
		ConfigManager.unLockInstance();
		super.onDestroy();
	}

	/**
	 * Binding is not supported; callers use startService with a kOperator extra.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Static, yet it relies on the ServiceDbAdapter instance that onCreate creates.
	 */
	public static void updateSession(String session) {
		ServiceDbAdapter.getInstance().saveSession(session);
	}

	/**
	 * On error the pass ends with that error. A note with files is marked kUploading and its photo
	 * and voice files are marked for upload before the file chain starts; a note without files is
	 * done.
	 */
	@Override
	public void onUploadNoteFinish(ErrorCode ec, BasicNote note,
			Vector<String> photos, Vector<String> voices) {
		if (ec.getErrorCode() != ErrorCode.OK) {
			onSynchronizationFinish(ec);
		} else {
			if(note.hasFile) {
				Log.v(TAG, "one note upload finish, has file to upload");
				note.flag = Note.kUploading;
				ServiceDbAdapter.getInstance().signNoteNoWait(note);
				ServiceDbAdapter.getInstance().signFileToUploding(note.id,
						photos, voices);
				uploadNoteFile(note);
			} else {
				onANoteCompleteUpload(note, true);
			}
		}
	}

	/**
	 * On failure the note is still removed from the queue, so the pass moves to the next note.
	 * After the last note the chain goes on as in synchronization: replies, damaged files, then
	 * the query.
	 */
	private void onANoteCompleteUpload(BasicNote note, boolean success) {
		if (success) {
			Log.v(TAG, "note complete upload");
			note.flag = Note.kNormal;
			ServiceDbAdapter.getInstance().signNoteNoWait(note);
		}
		if (waitUploadNotes != null) {
			waitUploadNotes.removeFirst();
		}
		if (!startUploadAWaitNote() && !startUploadWaitReply()) {
			if (!doDownloadDamage()) {
				doQuery();
			}
		}
	}

	/**
	 * Files go up one per task, head first: on success the head is marked and removed, and the
	 * note completes when the list empties; one failed file fails the whole note.
	 */
	@Override
	public void onUploadFileResult(ErrorCode ec, LinkedList<BasicFile> files,
			BasicNote note) {
		if (ec.getErrorCode() == ErrorCode.OK) {
			ServiceDbAdapter.getInstance().signFileToUpload(note.id,
					files.getFirst().getId());
			files.removeFirst();
			if (files.isEmpty()) {
				onANoteCompleteUpload(note, true);
			} else {
				uploadAFile(files, note);
			}
		} else {
			onANoteCompleteUpload(note, false);
		}
	}

	/**
	 * The head file is stored with the filename reported by the task and its extra int, then
	 * removed; the note completes when the list empties, and one failed file fails the note.
	 */
	@Override
	public void onDownloadFileResult(ErrorCode ec, LinkedList<BasicFile> files,
			BasicNote note, String filename) {
		if (ec.getErrorCode() == ErrorCode.OK) {
			ServiceDbAdapter.getInstance().signFileToDownload(note.id,
					files.getFirst().getId(), 
					filename, 
					files.getFirst().getExtraInt());
			files.removeFirst();
			if (files.isEmpty()) {
				onANoteCompleteDownload(note, true);
			} else {
				donwloadAFile(files, note);
			}
		} else {
			onANoteCompleteDownload(note, false);
		}
	}

	/**
	 * Applies server changes: removed books first, then for each book its record, members, notes
	 * and removed notes, broadcasting what changed. The file download step at the end runs
	 * whatever ec is.
	 */
	@Override
	public void onQueryResult(ErrorCode ec, Vector<BasicBook> books,
			String[] removeBooks, long time) {
		if (ec.getErrorCode() == ErrorCode.OK) {
			int i;
			// process remove book
			if (removeBooks != null) {
				for (i = 0; i != removeBooks.length; ++i) {
					ServiceDbAdapter.getInstance().removeBook(removeBooks[i]);
				}
			}
			// process book, members, notes
			if (books != null && !books.isEmpty()) {
				BasicBook book;
				// The stored query time advances only when at least one book comes back.
				ServiceDbAdapter.getInstance().setLastQueryTime(time);
				for (i = 0; i != books.size(); ++i) {
					boolean bookModify = false;
					book = books.get(i);
					if (ServiceDbAdapter.getInstance().hasBook(book.bookId)) {
						// kUpdateBook marks an existing book with new notes in this result and
						// kNewBook a newly added book; kNoneBook means nothing to announce, and
						// such books are skipped by the notification at the end of the loop even
						// when members or removed notes changed.
						if (book.notes != null && !book.notes.isEmpty()) {
							book.flag = Book.kUpdateBook;
						} else {
							book.flag = Book.kNoneBook;
						}
						if (ServiceDbAdapter.getInstance().updateBook(
								book.bookId, book.bookName, book.flag)) {
							bookModify = true;
						}
					} else {
						book.flag = Book.kNewBook;
						if (ServiceDbAdapter.getInstance().addBook(book.bookId,
								book.bookName, book.flag)) {
							bookModify = true;
						}
					}
					// process members
					boolean needFreshBasicInfo = false;
					Member member;
					int j;
					// A false updateMember is followed by addMember; a success of either marks the
					// book changed and leads to one basic-info broadcast for the book.
					if (book.members != null && !book.members.isEmpty()) {
						for (j = 0; j != book.members.size(); ++j) {
							member = book.members.get(j);
							if (!ServiceDbAdapter.getInstance().updateMember(
									book.bookId, member.getId(),
									member.getNickname(), member.getFlag())) {
								if (ServiceDbAdapter.getInstance().addMember(
										book.bookId, member.getId(),
										member.getNickname(), member.getFlag())) {
									bookModify = true;
									needFreshBasicInfo = true;
								}
							} else {
								bookModify = true;
								needFreshBasicInfo = true;
							}
						}
					}
					if (needFreshBasicInfo) {
						Intent intent = new Intent(getString(R.string.intent_service_book_basic_info_modify));
						sendBroadcast(intent);
					}
					// process notes
					OriginalNote note;
					if (book.notes != null && !book.notes.isEmpty()) {
						for (j = 0; j != book.notes.size(); ++j) {
							note = book.notes.get(j);
							// A new note with files is not announced here; onANoteCompleteDownload
							// announces it once its files arrive.
							if (!ServiceDbAdapter.getInstance().hasNote(note)) {
								ServiceDbAdapter.getInstance().addNote(note);
								if (!note.hasFile) {
									notifyNoteModify(note.bookId, note.noteId,
											kNfAdd);
									bookModify = true;
								}
							} else if (ServiceDbAdapter.getInstance()
									.updateNote(note)) {
								notifyNoteModify(note.bookId, note.noteId,
										kNfModify);
								bookModify = true;
							}
						}
					}
					// process removed notes
					if (book.removedNotes != null && book.removedNotes.length != 0) {
						for (j = 0; j != book.removedNotes.length; ++j) {
							ServiceDbAdapter.getInstance().removeNote(
									book.bookId, book.removedNotes[j]);
						}
						bookModify = true;
					}
					if (bookModify) {
						int nf;
						if (Book.kUpdateBook == book.flag) {
							nf = kNfModify;
						} else if (Book.kNewBook == book.flag) {
							nf = kNfAdd;
						} else {
							continue;
						}
						notifyBookModify(book.bookId, nf, true);
					}
				}
			}
		}
		// Ends the pass now if no note needs files; otherwise onANoteCompleteDownload ends it
		// after the last note.
		if (!startDownloadANote()) {
			onSynchronizationFinish(new ErrorCode(ErrorCode.OK));
		}
	}

	/**
	 * On success the account and session are stored before startAlarm, which reads the session
	 * back and would skip scheduling without it.
	 */
	@Override
	public void onRegisertResult(ErrorCode ec, String passport,
			String password, String userId, String nickname, String session) {
		Intent intent = new Intent(getString(R.string.intent_service_login_register));
		intent.putExtra(kErrorCode, ec.getErrorCode());
		if (ec.getErrorCode() != ErrorCode.OK) {
			intent.putExtra(kErrorDesc, ec.getDesc());
		} else {
			intent.putExtra(kNickname, nickname);
		}
		currentTaskId = TaskManager.kErrorTaskId;
		if (ec.getErrorCode() == ErrorCode.OK) {
			ServiceDbAdapter.getInstance().setPassport(passport, password,
					userId, nickname, session);
			startAlarm();
		}
		sendBroadcast(intent);
	}

	/**
	 * Unlike registration, nothing is stored here; startAlarm reads whatever session the database
	 * holds.
	 */
	@Override
	public void onLoginResult(ErrorCode ec) {
		Intent intent = new Intent(getString(R.string.intent_service_login_register));
		intent.putExtra(kErrorCode, ec.getErrorCode());
		if (ec.getErrorCode() != ErrorCode.OK) {
			intent.putExtra(kErrorDesc, ec.getDesc());
		}
		currentTaskId = TaskManager.kErrorTaskId;
		sendBroadcast(intent);
		if (ec.getErrorCode() == ErrorCode.OK) {
			startAlarm();
		}
	}

	/**
	 * Called by TaskManager when its queue drains, which ends the service.
	 */
	@Override
	public void onAllTaskFinish() {
		stopSelf();
	}

	/**
	 * Clears the flag so a later request can start a new pass; the end broadcast carries a
	 * description only on error.
	 */
	private void onSynchronizationFinish(ErrorCode ec) {
		startSynchronization = false;
		Log.v(TAG, "Synchronization Finish");
		Intent intent = new Intent(getString(R.string.intent_service_end_synchronization));
		intent.putExtra(kErrorCode, ec.getErrorCode());
		if (ec.getErrorCode() != ErrorCode.OK) {
			intent.putExtra(kErrorDesc, ec.getDesc());
		}
		sendBroadcast(intent);
	}

	/**
	 * needNotify is false for changes made on this device and true for changes learned from a
	 * query.
	 */
	private void notifyBookModify(String bookId, int nf, boolean needNotify) {
		Intent intent = new Intent(getString(R.string.intent_notify_book_modify));
		intent.putExtra(kNotify, nf);
		intent.putExtra(kBookId, bookId);
		intent.putExtra(kNeedNotify, needNotify);
		sendBroadcast(intent);
	}

	/**
	 * Unlike notifyBookModify, needNotify is always true here.
	 */
	private void notifyNoteModify(String bookId, String noteId, int nf) {
		Intent intent = new Intent(getString(R.string.intent_notify_note_modify));
		intent.putExtra(kNotify, nf);
		intent.putExtra(kBookId, bookId);
		intent.putExtra(kNoteId, noteId);
		intent.putExtra(kNeedNotify, true);
		sendBroadcast(intent);
	}

	/**
	 * The chain continues with uploads whatever ec is.
	 */
	@Override
	public void onRemoveResult(ErrorCode ec) {
		if (!doUpload()) {
			if (!doDownloadDamage()) {
				doQuery();
			}
		}
	}

	/**
	 * Both broadcasts go out before the result is checked; the stored nickname changes only on
	 * success, which also requests a pass.
	 */
	@Override
	public void onModifyInfoResult(ErrorCode ec, String nickname) {
		Intent intent = new Intent(getString(R.string.intent_userinfo_modify));
		intent.putExtra(kErrorCode, ec.getErrorCode());
		sendBroadcast(intent);
		intent.setAction(getString(R.string.intent_service_book_basic_info_modify));
		sendBroadcast(intent);
		if (ErrorCode.OK == ec.getErrorCode()) {
			ServiceDbAdapter.getInstance().modifyNickname(nickname);
			trySynchronization(false);
		} else {
			Toast toast = Toast.makeText(this, "修改昵称失败", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Goes straight to the query whatever the result, skipping the damaged-file step.
	 */
	@Override
	public void onUploadRepliesFinish(ErrorCode ec) {
		doQuery();
	}

	/**
	 * A failed file does not stop this chain: the head is dropped either way, the rest continue
	 * one per task, and the query runs after the last.
	 */
	@Override
	public void onDownloadDamageFileResult(ErrorCode ec,
			LinkedList<BasicFile> files) {
		if (ErrorCode.OK == ec.getErrorCode()) {
			ServiceDbAdapter.getInstance().signFileRecover(files.getFirst());
		} else {
			Log.v(TAG, "downloadDamageFile fail");
		}
		files.removeFirst();
		if (files.isEmpty()) {
			doQuery();
		} else {
			downloadDamageFiles(files);
		}
	}
}
