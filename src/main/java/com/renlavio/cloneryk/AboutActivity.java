/*
 * Shows the About screen: a version label and a four-row list whose rows start an update check or
 * open in-app Browser pages for feedback, help and contact. onCreate builds the adapter over the
 * empty list from getAppAbout. setAppAbout then fills that same list, sizes the ListView to its
 * rows and refreshes the adapter, so getAppAbout must run first or aboutItems is still null. Row
 * positions are fixed by the order in which setAppAbout adds items, and the click listener maps
 * each position to its action. Browser pages are opened by passing the address in the "url" extra.
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.ShareActionProvider;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

public class AboutActivity extends BaseActivity {

	private ListView listview1;
	private MyAppAboutAdapter myappaboutadapter;
	private ShareActionProvider mShareActionProvider;
	ArrayList<AboutData> aboutItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// With the %.2f format, the fixed 1.0 renders as "Ver: 1.00".
		String Appver = String.format("Ver: %.2f", 1.0); 
		((TextView)findViewById(R.id.appver)).setText(Appver);
		listview1 = (ListView) findViewById(R.id.listView1);
		myappaboutadapter = new MyAppAboutAdapter<AboutData>(this, getAppAbout());
		listview1.setAdapter(myappaboutadapter);
		listview1.setCacheColorHint(0);
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Positions follow setAppAbout's insertion order: 0 update check, 1 feedback, 2
				// help, 3 contact; any other position does nothing.
				if (position == 0){
					OnUpdateClicked(null);
				}
				if (position == 1){
					Intent myintent = new Intent(AboutActivity.this, Browser.class);
					String feedbackUrl;
					feedbackUrl = "https://www.vendor.example/app/feedback?";
					// The feedback address carries the app name, a fixed version of 100, the OS
					// release, the device model and the identifier from getUUID as query
					// parameters.
					feedbackUrl += "AppName=CV&" + "AppVersion=" + 100 + "&OS=" + Build.VERSION.RELEASE + "&Mode=" + Build.MODEL 
							+ "&UID=" + getUUID();
					myintent.putExtra("url", feedbackUrl);			
					startActivity(myintent);
				}
				if (position == 2){
					Intent myintent = new Intent(AboutActivity.this, Browser.class);
					myintent.putExtra("url", "https://www.vendor.example/app-faq?utm_source=ca_app&utm_campaign=ca_app_faq&utm_medium=setting");			
					startActivity(myintent);				
				}
				if (position == 3){
					Intent myintent = new Intent(AboutActivity.this, Browser.class);
					myintent.putExtra("url", "https://support.vendor.example/portal/newticket");			
					startActivity(myintent);				
				}
			}
		});
		setAppAbout();
	}

	/**
	 * Builds a device identifier from three values. The Android ID's hash fills the UUID's high 64
	 * bits. The low 64 bits come from the device ID hash shifted into the upper 32 bits, OR'd with
	 * the SIM serial hash.
	 */
	public String getUUID() { 
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE); 
		final String tmDevice, tmSerial, androidId; 
		// Concatenating with "" turns a null result into the text "null", so the hashCode calls
		// below never see null.
		tmDevice = "" + tm.getDeviceId(); 
		tmSerial = "" + tm.getSimSerialNumber(); 
		androidId = "" + Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		UUID deviceUuid = new UUID(androidId.hashCode(), 
				((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL)); 
		return deviceUuid.toString(); 
	} 
	
	UpdateManager mUpdateManager;
    /**
     * Also called directly for list row 0 with a null view; keeps the UpdateManager in a field and
     * runs checkUpdateInfo(false).
     */
    public void OnUpdateClicked(View view){
    	mUpdateManager = new UpdateManager(this);
        mUpdateManager.checkUpdateInfo(false);
    }

	/**
	 * Only creates and records the empty backing list; setAppAbout fills it later.
	 */
	private ArrayList<AboutData> getAppAbout() {
		aboutItems = new ArrayList<AboutData>();
		return aboutItems;
	}

	/**
	 * Adapter Class
	 * 
	 * @param <T>
	 */
	public class MyAppAboutAdapter<T> extends MyBaseAdapter {

		public MyAppAboutAdapter(Context context, ArrayList<T> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the holder stored in a recycled row's tag, so findViewById runs only when a
			// row is first inflated.
			H h = null;
			AboutData hh = (AboutData) list.get(position);
			if (convertView == null) {
				h = new H();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.about_item, parent, false);
				h.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(h);
			} else {
				h = (H) convertView.getTag();
			}
			h.name.setText(hh.getName());
			return convertView;
		}

		
		class H {
			TextView name;
		}
	}
	
	/**
	 * Rebuilds the four rows in the fixed order the click listener relies on; clearing first keeps
	 * repeated calls from duplicating rows.
	 */
	public void setAppAbout() { 
        aboutItems.clear();
        AboutData setting = new AboutData();
        setting.setName(getString(R.string.checkupgrade));
        aboutItems.add(setting);
        AboutData setting1 = new AboutData();
        setting1.setName(getString(R.string.Feedback));
        aboutItems.add(setting1);
        AboutData setting2 = new AboutData();
        setting2.setName(getString(R.string.help));
        aboutItems.add(setting2);
        AboutData setting3 = new AboutData();
        setting3.setName(getString(R.string.Contact_us));
        aboutItems.add(setting3);
        // Size the list to fit all items, 40dp each
        int totalHeight = 0;
        // Every row counts a fixed 40dp. For example, at density 2.0 four rows give 320px, and
        // with 2px dividers the height becomes 320 + 2*3 = 326px.
        for (int i = 0; i < myappaboutadapter.getCount(); i++) {
            View listItem = myappaboutadapter.getView(i, null, listview1);
            listItem.measure(
                    View.MeasureSpec.makeMeasureSpec(
                    		listItem.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += dp2px(40, AboutActivity.this);
        }
        ViewGroup.LayoutParams params = listview1.getLayoutParams();
        params.height =  totalHeight + (listview1.getDividerHeight() * (myappaboutadapter
                .getCount() - 1));
        listview1.setLayoutParams(params);

        // Tells the ListView the backing list has changed so the new rows are drawn.
        myappaboutadapter.notifyDataSetChanged();
    }

    /**
     * Converts density-independent pixels to pixels for the current display and truncates the
     * result; 40dp at density 1.5 becomes 60.
     */
    public static int dp2px(int dpValue, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, context.getResources().getDisplayMetrics());
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void OnHomePageClicked(View v) {
		Intent myintent = new Intent(AboutActivity.this, Browser.class);
		myintent.putExtra("url", "https://www.vendor.example/?utm_source=ca_app&utm_campaign=link_homepage&utm_medium=setting_about");
		startActivity(myintent);
	}

	public void OnHelpClicked(View v) {
		Intent myintent = new Intent(AboutActivity.this, Browser.class);
		myintent.putExtra("url", "https://www.vendor.example/app-faq?utm_source=ca_app&utm_campaign=ca_app_faq&utm_medium=setting");
		startActivity(myintent);
	}
}
