/*
 * Pairs a numeric status with a readable message. Positive values mirror HTTP statuses from the
 * server, the 46x range holds server-defined account, book and file failures, and negative values
 * are failures found on the device.
 */
package me.hada.onenote.service.net;

import android.util.Log;

public class ErrorCode {
	public static final int OK = 200;
	public static final int REQUEST_INFO_ERROR = 400; // 请求信息错误
	public static final int NEED_AUTH = 401; // 需要登录
	public static final int REQUEST_METHOD_ERROR = 405; // 请求方法错误
	public static final int REQUEST_TIMEOUT = 408; // 服务器超时
	
	public static final int USER_REGISTERED = 460; // 用户已经注册
	public static final int USER_NO_EXIST = 461; // 用户不存在
	public static final int PASSWORD_ERROR = 462; // 密码错误
	public static final int HANDLE_METHOD_ERROR = 463; // 方法不一致
	public static final int BOOK_NOT_EXIST = 464; // 笔记本不存在
	public static final int NOTE_NOT_EXIST = 465; // 笔记不存在
	public static final int ACCESSORY_NOT_EXIST = 466; // 文件不存在
	public static final int UPLOAD_ERROR = 467; // 上传失败
	public static final int NONEC_ERROR = 468; // 获取nonce失败

	/**
	 * Codes 460 to 468 are recognised only when the server sends them as the HTTP status itself,
	 * because postToServer builds its result from the response status.
	 */
	public static final int SERVER_INTERNAL_ERROR = 500; // 服务器内部错误
	
	public static final int DATA_DAMAGE = -1; // 数据格式错误
	public static final int NET_DATA_DAMAGE = -2; // 网上数据格式错误
	public static final int NET_ERROR = -3; // 网络错误
	public static final int AUTH_FAIL = -4; // 认证失败;
	public static final int NO_PASSPORT = -5; // 没保存认证
	public static final int NONCE_FAIL = -6; // 获取Nonce失败
	
	private static final String TAG = "errorCode";
	private String errorDesc;
	private int errorCode;
	/**
	 * Maps a code to its message. OK maps to null, and any code without a case, such as 503, keeps
	 * the default unknown-error text.
	 */
	private String getDesct(int code) {
		String desc = "未知错误";
		switch (code) {
			case OK:
				desc = null;
				break;
			case REQUEST_INFO_ERROR:
				desc = "请求信息错误";
				break;
			case NEED_AUTH:
				desc = "需要登录";
				break;
			case REQUEST_METHOD_ERROR:
				desc = "请求方法错误";
				break;
			case REQUEST_TIMEOUT:
				desc = "服务器超时";
				break;
				
			case USER_REGISTERED:
				desc = "该账户已经被注册";
				break;
			case USER_NO_EXIST:
				desc = "账户不存在";
				break;
			case PASSWORD_ERROR:
				desc = "密码错误";
				break;
			case HANDLE_METHOD_ERROR:
				desc = "方法不一致";
				break;
			case BOOK_NOT_EXIST:
				desc = "笔记本不存在";
				break;
			case NOTE_NOT_EXIST:
				desc = "笔记不存在";
				break;
			case ACCESSORY_NOT_EXIST:
				desc = "文件不存在";
				break;
			case UPLOAD_ERROR:
				desc = "上传失败";
				break;
			case NONEC_ERROR:
				desc = "get nonce失败";
				break;
			case SERVER_INTERNAL_ERROR:
				desc = "服务器内部错误";
				break;
				
			case DATA_DAMAGE:
				desc = "本地数据错误格式";
				break;
			case NET_DATA_DAMAGE:
				desc = "网上数据格式错误";
				break;
			case NET_ERROR:
				desc = "网络错误";
				break;
			case AUTH_FAIL:
				desc = "认证失败";
				break;
			case NO_PASSPORT:
				desc = "没账号";
				break;
			case NONCE_FAIL:
				desc = "nonce 失败";
				break;
		}
		return desc;
	}
	
	/**
	 * Every construction and every setError logs the code and message at verbose level.
	 */
	public ErrorCode(int code) {
		this.errorCode = code;
		this.errorDesc = getDesct(code);
		Log.v(TAG, "code:"+code+",desc:"+this.errorDesc);
	}
	
	/**
	 * The mapped message and the extra detail are joined with a colon. For example, NET_ERROR with
	 * an IOException text gives the network-error message, then ':', then that text. Only OK,
	 * whose mapped message is null, takes the detail alone.
	 */
	public ErrorCode(int code, String desc) {
		this.errorCode = code;
		this.errorDesc = getDesct(code);
		if (errorDesc == null) {
			errorDesc = desc;
		} else {
			errorDesc = errorDesc + ":" + desc;
		}
		Log.v(TAG, "code:"+code+",desc:"+this.errorDesc);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Changes this object in place, so every holder of the same reference sees the new code and
	 * message.
	 */
	public void setError(int code) {
		this.errorCode = code;
		this.errorDesc = getDesct(code);
		Log.v(TAG, "code:"+code+",desc:"+this.errorDesc);
	}
	
	/**
	 * Uses the same joining rule as the two-argument constructor.
	 */
	public void setError(int code, String desc) {
		this.errorCode = code;
		this.errorDesc = getDesct(code);
		if (errorDesc == null) {
			errorDesc = desc;
		} else {
			errorDesc = errorDesc + ":" + desc;
		}
		Log.v(TAG, "code:"+code+",desc:"+this.errorDesc);
	}
	
	public String getDesc() {
		return errorDesc;
	}
}
