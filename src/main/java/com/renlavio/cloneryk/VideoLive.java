/*
 * Screen that edits live-streaming settings stored as fields on the GlobalValue application
 * object. onCreate shows each value, resolving three index fields through the fixed label arrays.
 * Each click handler opens a popup, number picker or edit dialog, and its callback writes the
 * field and refreshes the matching label. Every edit callback also persists through Utils.SaveSettings.
 * The logout handler clears cookies and removes device accounts of one fixed type.
 */
package com.renlavio.cloneryk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

public class VideoLive extends BaseActivity {
	/**
	 * iLiveRes, iLivePrivacy and iLiveSaveOption store positions into these arrays. Reordering or
	 * shrinking an array therefore changes what stored settings mean, or makes the lookups in
	 * onCreate go out of range.
	 */
	final String[] resitems = new String[] {"1080P","720P","480P"};
	/**
	 * The bit rate is stored as the parsed number rather than an index, so the picker dialog maps
	 * between the two.
	 */
	final String[] bitratelist = new String[]{"100","200","300","400","500","700","1000","1500","2000","2500","3000","4000","5000","6000","7000","8000","9000","10000"};
	final String[] privacylist = new String[]{"public","friend&unlisted","private"};
	final String[] savevideolist = new String[]{"yes","no"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_live);
		
		((TextView)findViewById(R.id.resolution)).setText(resitems[((GlobalValue)getApplication()).iLiveRes]);
		((TextView)findViewById(R.id.bitrate)).setText(((GlobalValue)getApplication()).iLiveBitrate+"KBps");
		((TextView)findViewById(R.id.privacy)).setText(privacylist[((GlobalValue)getApplication()).iLivePrivacy]);
		((TextView)findViewById(R.id.title)).setText(((GlobalValue)getApplication()).cLiveTitle);
		((TextView)findViewById(R.id.description)).setText(((GlobalValue)getApplication()).cLiveDescription);
		((TextView)findViewById(R.id.saveoption)).setText(savevideolist[((GlobalValue)getApplication()).iLiveSaveOption]);
	}

	/**
	 * The popup's flag is used directly as an index into resitems, so it must be 0..2. It is saved
	 * at once.
	 */
	public void OnChangeResClicked(View v)
	{
		showPopupMenu(resitems, new ResultCallBack3() {
			
			@Override
			public void callback(int flag) {
				((GlobalValue)getApplication()).iLiveRes=flag;
				((TextView)findViewById(R.id.resolution)).setText(resitems[((GlobalValue)getApplication()).iLiveRes]);
				Utils.SaveSettings(((GlobalValue)getApplication()),VideoLive.this);
			}
		});
	}
	public void OnChangeBitrateClicked(View v)
	{
		final Dialog d = new Dialog(VideoLive.this);
		d.setContentView(R.layout.numberpickerdialog); 
		Button b1 = (Button) d.findViewById(R.id.button1);
		Button b2 = (Button) d.findViewById(R.id.button2);
		d.setTitle("Bit rate");
		((TextView)d.findViewById(R.id.title)).setText(getString(R.string.bitrate));
		((TextView)d.findViewById(R.id.unit)).setText("KBps");
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
		// Picker values 0..17 are indices into bitratelist, shown as its strings. Wrapping is off,
		// so the wheel stops at both ends.
		np.setMaxValue(bitratelist.length-1); 
		np.setMinValue(0);
		np.setDisplayedValues(bitratelist);
		np.setWrapSelectorWheel(false);
		// Selects the entry whose number equals the stored rate; for example, 1500 selects index
		// 7. With no match, the picker keeps its initial value.
		for(int i=0;i<bitratelist.length;i++)
		{
			if (Integer.parseInt(bitratelist[i]) == ((GlobalValue)getApplication()).iLiveBitrate) 
			{
				np.setValue(i); 
			}
		}
		
	    b1.setOnClickListener(new View.OnClickListener() {
	        // OK converts the chosen index back to a number, so index 6 stores 1000 and shows
	        // 1000KBps. It then saves and closes the dialog.
	        @Override
	        public void onClick(View v) {
	        	((GlobalValue)getApplication()).iLiveBitrate=Integer.parseInt(bitratelist[np.getValue()]);
				((TextView)findViewById(R.id.bitrate)).setText(((GlobalValue)getApplication()).iLiveBitrate+"KBps");
				Utils.SaveSettings(((GlobalValue)getApplication()),VideoLive.this);
	            d.dismiss();
	        }    
	    });
	    // The second button closes the dialog without touching the setting.
	    b2.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            d.dismiss(); 
	        }    
	    });
	    d.show();
	}
	public void OnChangePrivacyClicked(View v)
	{
		showPopupMenu(privacylist, new ResultCallBack3() {
			
			@Override
			public void callback(int flag) {
				((GlobalValue)getApplication()).iLivePrivacy=flag;
				((TextView)findViewById(R.id.privacy)).setText(privacylist[((GlobalValue)getApplication()).iLivePrivacy]);
				Utils.SaveSettings(((GlobalValue)getApplication()),VideoLive.this);
			}
		});
	}
	public void OnTitleClicked(View v)
	{
		showEditDialog("Title",((GlobalValue)getApplication()).cLiveTitle,getString(R.string.OK),getString(R.string.cancel), new EditCallBack() {
			
			@Override
			public void callback(boolean flag, String result) {
				// A false flag means the edit was cancelled and nothing changes. On confirm, the
				// title and its label are updated and the settings saved.
				if (flag) {
					try {
						((GlobalValue)getApplication()).cLiveTitle=result;
						((TextView)findViewById(R.id.title)).setText(((GlobalValue)getApplication()).cLiveTitle);
						Utils.SaveSettings(((GlobalValue)getApplication()),VideoLive.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			}
		});
	}
	public void OnChangeDescriptionClicked(View v)
	{
		showEditDialog("Description",((GlobalValue)getApplication()).cLiveDescription,getString(R.string.OK),getString(R.string.cancel), new EditCallBack() {
				
				@Override
				public void callback(boolean flag, String result) {
					// Like the title callback, confirming updates the description and its label
					// and saves the settings.
					if (flag) {
						try {
						((GlobalValue)getApplication()).cLiveDescription=result;
						((TextView)findViewById(R.id.description)).setText(((GlobalValue)getApplication()).cLiveDescription);
						Utils.SaveSettings(((GlobalValue)getApplication()),VideoLive.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			}
			});
	}
	public void OnLogOutClicked(View v)
	{
		showAlert2(getString(R.string.sure_logout), getString(R.string.logout_live), getString(R.string.cancel), new ResultCallBack() {
			
			@Override
			public void callback(boolean flag) {
				if(flag)
				{
					// Cookies are cleared outside the try, so they are gone even if the account
					// removal below fails.
					Utils.clearCookies(VideoLive.this);
					try {
				        AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
				        // Every account of this fixed type is removed with no callback, so the
				        // toast follows the removal requests rather than their completion.
				        Account[] accountsList = manager.getAccountsByType("com.facebook.auth.login");
				        for(int i = 0; i < accountsList.length; i++) {
				            if(accountsList[i] != null) {
				                manager.removeAccount(accountsList[i], null, null);
				            }
				        }
						showToast(getString(R.string.logout_successfully));

					} catch (Exception e) {
						// Any exception from the account lookup or removal shows this alert
						// instead of the success toast.
						showAlert1(getString(R.string.facebook_logout), getString(R.string.got_it));
					}
				}
			}
		});
	}

	/**
	 * The flag indexes savevideolist, so only 0 and 1 are valid stored values.
	 */
	public void OnSaveVideoClicked(View v)
	{
		showPopupMenu(savevideolist, new ResultCallBack3() {
			
			@Override
			public void callback(int flag) {
				((GlobalValue)getApplication()).iLiveSaveOption=flag;
				((TextView)findViewById(R.id.saveoption)).setText(savevideolist[((GlobalValue)getApplication()).iLiveSaveOption]);
				Utils.SaveSettings(((GlobalValue)getApplication()),VideoLive.this);
			}
		});
	}
}
