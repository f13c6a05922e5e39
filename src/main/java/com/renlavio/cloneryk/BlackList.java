/*
 * Keeps a process-wide list of blocked USB device descriptions. The list is replaced from JSON,
 * matched against attached devices and persisted as JSON in the app's private preferences.
 * UpdateBlackList and LoadBlackList both clear and refill the static list, and SaveBlackList
 * writes it back under the blacklist key.
 */
package com.renlavio.cloneryk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class BlackList {

	/**
	 * Shared static state. Update and Load reassign it, so anything holding an older reference
	 * keeps the stale list.
	 */
	public static ArrayList<BlackListItem> blacklist = new ArrayList<BlackListItem>();
	/**
	 * Null or empty JSON leaves the list empty; either way the result is saved and the method
	 * returns false.
	 */
	public static boolean UpdateBlackList(Activity activity, String jsonBlackList){	
    	blacklist.clear();
		if(jsonBlackList == null || jsonBlackList.length() == 0){
		}
		else {
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();
    		blacklist = gson.fromJson(jsonBlackList, new TypeToken<ArrayList<BlackListItem>>(){}.getType());
    		// Gson returns null for JSON text such as "null", so an empty list is put back to keep
    		// later loops from failing.
    		if (blacklist == null){
    			blacklist = new ArrayList<BlackListItem>();
    		}
		}
		SaveBlackList(activity);
		return false;
	} 
	
	/**
	 * Returns the first entry whose Mask-selected fields all match the device, or null. Bits: 1
	 * vendor ID, 2 product ID, 4 product name, 8 manufacturer, 0x10 serial, 0x20 version. For
	 * example, Mask 3 needs both IDs to match, and Mask 0 matches any device.
	 */
	public static BlackListItem IsDeviceInBlackList(UsbDevice usbdevice){
		// The app's own devices are never reported as blacklisted.
		if (Utils.IsOurFlintDevice(usbdevice)){
			return null;
		}
    	for(BlackListItem item: blacklist){
    		boolean hit=true;
    		byte mask = (byte)item.Mask;
    		if ((mask & 1) != 0){
    			if (usbdevice.getVendorId() != item.VendorId){
    				hit = false;
    			}    			
    		}
    		if ((mask & 2) != 0){
    			if (usbdevice.getProductId() != item.ProductId){
    				hit = false;
    			}    			
    		}
    		if ((mask & 4) != 0){
    			if (usbdevice.getProductName() == null || !usbdevice.getProductName().equals(item.ProductName)){
    				hit = false;
    			}    			
    		}
    		if ((mask & 8) != 0){
    			if (usbdevice.getManufacturerName() == null || !usbdevice.getManufacturerName().equals(item.ManufacturerName)){
    				hit = false;
    			}    			
    		}
    		if ((mask & 0x10) != 0){
    			if (usbdevice.getSerialNumber() == null || !usbdevice.getSerialNumber().equals(item.SerialNumber)){
    				hit = false;
    			}    			
    		}
    		if ((mask & 0x20) != 0){
    			// UsbDevice.getVersion exists only from API 23, so below that level an entry that
    			// checks the version never matches.
    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
    				String version = usbdevice.getVersion();
					if (version == null || !version.equals(item.Version)){
	    				hit = false;
	    			}    		    				
    			}
    			else {
    				// Version cannot be checked below API 23
    				hit = false;
    			}
    		}

    		if (hit){
    			return item;
    		}    					
		}
    	return null;		
	}

	public static void LoadBlackList(Activity activity){
		try {
			SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key),
				    Context.MODE_PRIVATE);
			// A missing key yields null, which is handled like empty JSON.
			String jsonBlackList = 
					sharedPref.getString(activity.getString(R.string.blacklist), null);
	    	blacklist.clear();
			if(jsonBlackList == null || jsonBlackList.length() == 0){
			}
			else {
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create();
	    		blacklist = gson.fromJson(jsonBlackList, new TypeToken<ArrayList<BlackListItem>>(){}.getType());
	    		if (blacklist == null){
	    			blacklist = new ArrayList<BlackListItem>();
	    		}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}		
	}	
	
	public static void SaveBlackList(Activity activity){
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		String jsonBlackList = gson.toJson(blacklist);
		SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key),
			    Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(activity.getString(R.string.blacklist), jsonBlackList);
		// commit writes synchronously, so the data is stored when this method returns.
		editor.commit();		
	}
}
