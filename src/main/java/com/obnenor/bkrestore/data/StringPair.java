/*
 * Holds a serializable pair of strings, a name and its data.
 */
package com.obnenor.bkrestore.data;

import java.io.Serializable;

public class StringPair implements Serializable {
	public String name, data;

	public StringPair(String name, String data) {
		this.name = name;
		this.data = data;
	}

}
