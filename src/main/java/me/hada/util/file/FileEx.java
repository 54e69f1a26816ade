/*
 * Copies one file's bytes into another in 8 KB chunks, creating or overwriting the destination.
 */
package me.hada.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileEx {
	/**
	 * Copies src over dest; returns false when either side fails.
	 */
	public static boolean CopyFile(File src, File dest) {
		// Both start as null so that finally closes only the streams that were opened; a failure
		// while closing also makes the result false.
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				return false;
			}
		}
	}
}
