package me.hada.onenote.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks and formats the texts that the screens and the service exchange.
 */
public class TextUtil {
	private static final int kPasswordMinLength = 6;
	private static final int kPasswordMaxLength = 16;
	private static final int kBookNameMaxLength = 10;

	/**
	 * A passport is a mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean checkPassport(String passport) {
		// matches needs the whole string, so "+8613800138000" fails.
		return passport != null && passport.matches("1\\d{10}");
	}

	public static boolean checkPassword(String password) {
		// Counted in chars, 6 to 16 inclusive.
		return password != null && password.length() >= kPasswordMinLength
				&& password.length() <= kPasswordMaxLength;
	}

	public static boolean checkBookName(String bookName) {
		// The blank check trims, but the limit counts the untrimmed length, so spaces count toward
		// the 10.
		return bookName != null && bookName.trim().length() != 0
				&& bookName.length() <= kBookNameMaxLength;
	}

	/**
	 * Lower-case hex md5 of the UTF-8 bytes.
	 */
	public static String md5String(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff stops bytes from 0x80 up from sign-extending, and %02x pads, so an MD5
				// gives 32 chars.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Keeps the digits only and drops a leading country code 86, so "+86 138-0013-8000" gives
	 * "13800138000".
	 */
	public static String formatPhoneNum(String phone) {
		String digits = phone.replaceAll("\\D", "");
		// Only 13 digits starting with 86 lose the prefix. An 11-digit number is kept whole.
		if (digits.length() == 13 && digits.startsWith("86")) {
			digits = digits.substring(2);
		}
		return digits;
	}

	/**
	 * A length in milliseconds as minutes and seconds, for example 65000 gives "1:05".
	 */
	public static String formatTimeLength(int milliseconds) {
		// Integer division drops the part second: 59999 gives "0:59".
		int seconds = milliseconds / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The text after the last dot of the name, without the dot; "" when the name has none.
	 */
	public static String getFileNameSuffixe(String filename) {
		int dot = filename.lastIndexOf('.');
		int slash = filename.lastIndexOf('/');
		// A dot before the last slash belongs to a directory: "a.b/c" gives "".
		if (dot == -1 || dot < slash) {
			return "";
		}
		return filename.substring(dot + 1);
	}

	/**
	 * Now in seconds, the unit that Note keeps its time in.
	 */
	public static long getTime() {
		return System.currentTimeMillis() / 1000;
	}
}
