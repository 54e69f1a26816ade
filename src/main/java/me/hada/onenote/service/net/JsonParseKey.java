/*
 * Holds the string keys used in request and response JSON. It also holds the method names that
 * NetUtil writes into each body under the method key and uses as the server script name; for
 * example, login becomes the login.php path.
 */
package me.hada.onenote.service.net;

public class JsonParseKey {
	public static final String kResult = "result";
	/**
	 * postToServer sets this key in each body it sends. The file download task sets it by hand
	 * because it posts outside that method.
	 */
	public static final String kMethod = "method";
	
	public static final String kPassport = "passport"; // 账户
	public static final String kPassword = "password"; // 密码
	public static final String kNickname = "nickname"; // 昵称
	public static final String kUserId = "user_id";
	public static final String kModifyInfo = "modify_user_info"; // 修改信息
	public static final String kRegister = "register"; // 注册
	public static final String kLogin = "login"; // 登录
	
	public static final String kNotes = "notes";
	public static final String kText = "text";
	public static final String kPhotos = "photos";
	public static final String kPhoto = "photo";
	public static final String kVoices = "voices";
	public static final String kVoice = "voice";
	public static final String kPhotoCount = "photo_count";
	public static final String kVoiceCount = "voice_count";
	public static final String kExtraLength = "Voice_Length";
	public static final String kNoteId = "note_id";
	public static final String kBookId = "book_id";
	public static final String kBookName = "book_name";
	public static final String kBooks = "books";
	public static final String kCreateBook = "create_book"; // 新建本
	public static final String kAddMember = "add_member"; // 添加成员
	public static final String kRemoveMember = "remove_member"; // 移除成员
	public static final String kGetNonce = "get_nonce";
	public static final String kRemovedNotes = "remove_notes";
	public static final String kRemovedBooks = "remove_books";
	public static final String kMembers = "members";
	public static final String kQuery = "query";
	
	public static final String kCreateTime = "create_time";
	public static final String kUpdateTime = "update_time";
	public static final String kAttachmentId = "attachment_id";

	public static final String kPublishNote = "publish_note";
	public static final String kReplies = "replies";
	/**
	 * Replies and file records both use the plain key id.
	 */
	public static final String kReplyId = "id";
	public static final String kReplyTo = "to";
	public static final String kReplyNote = "reply_note"; // 回复笔记
	public static final String kRet = "ret";
	
	/**
	 * These four names select the file transfer scripts through NetUtil's upload and download URL
	 * helpers.
	 */
	public static final String kUploadPhoto = "upload_photo"; // 上传图片
	public static final String kDownloadPhoto = "download_photo"; // 下载图片
	public static final String kUploadVoice = "upload_voice"; // 文件提交
	public static final String kDownloadVoice = "download_voice"; // 文件下载
	
	public static final String kRemoveData = "remove_data"; // 反向同步删除的数据
	public static final String kNonce = "nonce";
	
	public static final String kFileId = "id";
	
	public static final String kFlag = "flag";
	/**
	 * Flag values for adding or removing an entry under the flag key.
	 */
	public static final int kAddFlag = 0;
	public static final int kRemoveFlag = -1;
	/**
	 * Member states stored locally. A newly created book and its creator are stored as normal, and
	 * added members take normal or removed depending on the server's ret value.
	 */
	public static final int kNormalMem = 0;
	public static final int kRemovedMem = -1;
	public static final int kWaitMem = 1;
	
	public static final String kVoiceLength = "length";
	public static final String kTime = "time";
}
