/*
 * Converts a string-to-string map into Java serialization bytes and back. A null map is written as
 * an empty one. Any failure while writing returns null. Bytes that are missing, unreadable or not
 * a HashMap read back as an empty map.
 */
package com.lorlevan.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Stores the JPush message extras (a string map) as bytes and back.
 */
public class SerializableInterface {

	public static byte[] serialize(HashMap<String, String> map) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// A null map is written as an empty HashMap, so deserialize returns an empty map for
			// it, not the fallback path.
			oos.writeObject(map == null ? new HashMap<String, String>() : map);
			// Closing flushes the object stream's internal buffer into bos; without it toByteArray
			// could miss the tail of the data.
			oos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// Callers receive null, not an exception, when writing fails.
			return null;
		}
	}

	/* Missing or unreadable bytes give an empty map */
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> deserialize(byte[] bytes) {
		if (bytes != null && bytes.length > 0) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
				Object obj = ois.readObject();
				ois.close();
				// Any other readable object type falls through to the empty map below.
				if (obj instanceof HashMap) {
					return (HashMap<String, String>) obj;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new HashMap<String, String>();
	}
}
