/*
 * Gson record for BlackList entries; the numbered comments give each field's bit position in Mask.
 */
package com.renlavio.cloneryk;

public class BlackListItem {
		int VendorId;//0
		int ProductId;//1
		String ProductName;//2
		String ManufacturerName;//3
		String SerialNumber;//4
		int Version;//5
		int Mask;
		
		String Title;
		String Description;
		String Adurl;
		int Width;
		int Height;
		int Action;
		int Trigerthreshold;
}
