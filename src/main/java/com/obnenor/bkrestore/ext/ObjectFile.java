/*
 * Saves and loads objects with Java serialization through Context.openFileOutput and
 * openFileInput. Callers pair each name with one object type and cast what loadFile returns.
 */
package com.obnenor.bkrestore.ext;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps Serializable objects (lists of paths, cached app lists, restore choices) as files of
 * their own in the app's files folder, under the name given.
 */
public class ObjectFile {

	/** The backup folders the user keeps (List<String>). */
	public static final String PATH_LIST_NAME = "backup_paths";
	/** Found backup folders the user chose to ignore (List<String>). */
	public static final String IGNORE_LIST_NAME = "ignored_paths";

	/**
	 * Replaces the file name with the object; a failure is only logged.
	 */
	public static void saveFile(Context c, Object o, String name) {
		// MODE_PRIVATE replaces any earlier file under the name. The object and everything it
		// refers to must be Serializable for writeObject to succeed.
		try (ObjectOutputStream out = new ObjectOutputStream(c.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The object saved under name, or null when there is none or it cannot be read.
	 */
	public static Object loadFile(Context c, String name) {
		try (ObjectInputStream in = new ObjectInputStream(c.openFileInput(name))) {
			// A missing file, a stored class that no longer matches, and any other read error all
			// give null. Callers therefore can't tell them apart from nothing having been saved.
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
