/*
 * Mutable holder of one public string and one int, with no behavior.
 */
package com.renlavio.cloneryk;

public class VideoEffect {
	public String typestr;
	public int type;
}
