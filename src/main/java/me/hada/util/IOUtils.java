/*
 * Stream helpers that read a whole stream into a String, read an exact byte count, and frame JSON
 * objects with length prefixes, optionally followed by raw bytes. writeObject and readObject use
 * one int length followed by the UTF-8 JSON text. writeObjectData and readObjectData write a total
 * length, then the JSON length, the JSON text and the data, so each reader must be paired with its
 * matching writer. The readers check lengths against limits before allocating.
 */
package me.hada.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class IOUtils {
	/**
	 * Upper bound, 65536 bytes, on the encoded JSON text the readers accept.
	 */
	private static final int MAX_OBJECT_LEN = 64 * 1024;

	/**
	 * Uses the platform default charset; a null stream gives null, and the stream is closed even
	 * if reading fails.
	 */
	public static String InputStreamToString(InputStream in) throws IOException
	{
		if (in == null) {
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		try {

			return BufferReaderToString(reader);
		} finally {
			in.close();
		}
	}

	public static String InputStreamToString(InputStream in, String enc) throws IOException
	{
		if (in == null) {
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				enc));

		try {

			return BufferReaderToString(reader);
		} finally {
			in.close();
		}
	}

	public static String InputStreamToString(InputStream in,
			CharsetDecoder dec) throws IOException {

		if (in == null) {
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				dec));
		try {
			return BufferReaderToString(reader);
		} finally {
			in.close();
		}
	}

	public static String InputStreamToString(InputStream in, Charset charset) throws IOException {
		if (in == null) {
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				charset));

		try {
			return BufferReaderToString(reader);
		} finally {
			in.close();
		}
	}

	/**
	 * Each line is followed by a newline whatever its original terminator, so text without a final
	 * newline gains one, and CRLF endings become LF.
	 */
	public static String BufferReaderToString(BufferedReader reader) throws IOException {
		if (reader == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		for (;;) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}

			sb.append(line).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Loops because one read may return fewer bytes than asked; throws if the stream ends before
	 * count bytes have filled buffer from index 0.
	 */
	public static void read(InputStream stream, byte[] buffer, int count) throws IOException {
		int offset = 0;
		while (offset < count) {
			int read_bytes = stream.read(buffer, offset, count - offset);

			if (-1 == read_bytes) {
				throw new IOException("reach stream end");
			}

			offset += read_bytes;
		}
	}

	public static void writeObject(DataOutputStream out_stream, JSONObject object) throws IOException {
		String str = object.toString();
		LogEx.v(str);

		// The prefix is the UTF-8 byte count, not the character count, so multi-byte text reads
		// back exactly.
		byte[] buffer = str.getBytes("UTF-8");
		out_stream.writeInt(buffer.length);
		out_stream.write(buffer);
	}

	public static JSONObject readObject(DataInputStream in_stream) throws IOException, JSONException {
		int len = in_stream.readInt();

		// Rejects negative or oversized lengths before allocating the buffer.
		if (len < 0 || len > MAX_OBJECT_LEN)
			throw new IOException("invalid object len: " + len);

		byte[] buffer = new byte[len];
		IOUtils.read(in_stream, buffer, buffer.length);
		String str = new String(buffer, "UTF-8");
		LogEx.v(str);

		return new JSONObject(str);
	}

	/**
	 * With 20 JSON bytes and 100 data bytes this writes 120, then 20, then the JSON bytes, then
	 * the data.
	 */
	public static void writeObjectData(DataOutputStream out_stream, JSONObject object, byte[] data, int data_len) throws IOException {
		String str = object.toString();
		LogEx.v(str);

		byte[] buffer = str.getBytes("UTF-8");
		out_stream.writeInt(buffer.length + data_len);
		out_stream.writeInt(buffer.length);
		out_stream.write(buffer);
		if (data_len != 0) {
			out_stream.write(data, 0, data_len);
		}
	}

	/**
	 * Result of readObjectData: the parsed object and how many data bytes were copied into the
	 * caller's buffer.
	 */
	public static class ObjectData {
		public JSONObject m_object;
		public int m_data_len;
	}

	public static ObjectData readObjectData(DataInputStream in_stream, byte[] data_buf) throws IOException, JSONException {
		ObjectData res;
		int total_len = in_stream.readInt();

		LogEx.v("total_len: " + total_len);

		// total_len may cover at most a full-size object plus a full data_buf.
		if (total_len <= 0 || total_len > MAX_OBJECT_LEN + data_buf.length) {
			throw new IOException("invalid total_len: " + total_len);
		}

		int object_len = in_stream.readInt();
		LogEx.v("object_len: " + object_len);
		if (object_len <= 0 || object_len > total_len) {
			throw new IOException("invalid object_len: " + object_len);
		}

		byte[] object_buf = new byte[object_len];
		IOUtils.read(in_stream, object_buf, object_buf.length);
		String str = new String(object_buf, "UTF-8");
		LogEx.v(str);

		res = new ObjectData();
		res.m_object = new JSONObject(str);

		// The rest of the frame is data: total 120 with object 20 leaves 100, which must fit in
		// data_buf.
		res.m_data_len = total_len - object_len;
		if (res.m_data_len > data_buf.length) {
			throw new IOException("invalid data_len: " + res.m_data_len);
		} else if (res.m_data_len != 0) {
			IOUtils.read(in_stream, data_buf, res.m_data_len);
		}

		return res;
	}
}
