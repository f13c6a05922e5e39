/*
 * Polls the registration state on a background thread every 10 seconds for as long as the process
 * lives. When GlobalValue.iRegistation is 1, it sends the stored name, email and SN through
 * HttpRequest.RegisterRequest. It then sets the state to 2 if the reply contains "<L>1" and to 0
 * otherwise, saving settings in both cases.
 */
package com.renlavio.cloneryk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class CheckRegisterService extends Service{

	@Override
	public void onCreate() {
		CheckRegisterThread();
		super.onCreate();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return new MsgBinder();
	}
	/**
	 * Returned from onBind so bound clients can reach this service instance.
	 */
	public class MsgBinder extends Binder{

		public CheckRegisterService getService(){
			return CheckRegisterService.this;
		}

	}
	
	public void CheckRegisterThread(){
		new Thread(new Runnable(){
			
			public void run(){
				while(true){
					if (((GlobalValue)getApplication()).iRegistation == 1){
						try {
							String ResultData = HttpRequest.RegisterRequest(((GlobalValue)getApplication()).Name, ((GlobalValue)getApplication()).Email,
									((GlobalValue)getApplication()).SN);
				    		// An empty reply leaves the state at 1, so the request repeats on the
				    		// next pass.
				    		if(ResultData.length() == 0){
				    		}
				    		else {
				    			if (ResultData.indexOf("<L>1") != -1){
				    				((GlobalValue)getApplication()).iRegistation = 2;
				    				 Utils.SaveSettings((GlobalValue)getApplication(), CheckRegisterService.this);
				    			}
				    			else {
				    				((GlobalValue)getApplication()).iRegistation = 0;
				    				 Utils.SaveSettings((GlobalValue)getApplication(), CheckRegisterService.this);
				    			}
				    		}							
						}
						catch (Exception e){
							e.printStackTrace();
						}					
					}
		    		try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
