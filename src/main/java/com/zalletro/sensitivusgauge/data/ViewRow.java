/*
 * Gson mapping of one view row. The key is read as a string and the value as the type T.
 */
package com.zalletro.sensitivusgauge.data;

public class ViewRow<T> {
	public String id;
	public String key;
	public T value;
}
