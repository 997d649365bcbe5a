/*
 * Turns one Serializable object graph into Java serialization bytes and reads such bytes back into
 * an object. The two methods are inverses, so deserialize expects bytes that serialize produced.
 */
package jp.melvoza.amebasp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * オブジェクトとbyte配列を相互に変換する。nullはnullのまま返す(DBのNULL列のため)。
 */
public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static byte[] serialize(Serializable object) throws IOException {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		try {
			oos.writeObject(object);
		} finally {
			// Closing flushes the stream's buffered data into baos, so toByteArray must come after
			// this finally block. A write failure still closes the stream, and its IOException
			// reaches the caller.
			oos.close();
		}
		return baos.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		if (data == null) {
			return null;
		}
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			// The result is a plain Object that the caller casts to the type it serialized. A
			// class missing at read time raises ClassNotFoundException.
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}
