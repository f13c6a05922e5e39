/*
 * Mutable holder of three public strings and two ints, with no behavior.
 */
package com.renlavio.cloneryk;

public class WaterMarkItem {
	public String typestr;
	public int type;
	public String watermarktext;
	public String watermarkpic;
	public int orientation;
}
