/*
 * One row of the About list: its label.
 */
package com.renlavio.cloneryk;

public class AboutData {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
