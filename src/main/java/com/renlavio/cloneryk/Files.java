/*
 * One recorded file of GlobalValue.FilesList (stored as JSON by Gson): type 0 video, 1 image;
 * Path ends with a separator and is joined to Name; Size in bytes, Length in seconds; Check marks
 * it selected on the files screen.
 */
package com.renlavio.cloneryk;

public class Files {
	private int Type;
	private String Name;
	private String Path;
	private String ThumbPath;
	private long Size;
	private int Length;
	private String Uuid;
	private boolean Check;

	public int getType() { return Type; }
	public void setType(int type) { Type = type; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public String getPath() { return Path; }
	public void setPath(String path) { Path = path; }
	public String getThumbPath() { return ThumbPath; }
	public void setThumbPath(String thumbPath) { ThumbPath = thumbPath; }
	public long getSize() { return Size; }
	public void setSize(long size) { Size = size; }
	public int getLength() { return Length; }
	public void setLength(int length) { Length = length; }
	public String getUuid() { return Uuid; }
	public void setUuid(String uuid) { Uuid = uuid; }
	public boolean getCheck() { return Check; }
	public void setCheck(boolean check) { Check = check; }
}
