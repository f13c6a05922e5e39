/*
 * Registration screen, opened from the recording-time registration alert and from the settings:
 * name, email and serial number. An empty field or a serial that Utils.CheckSN rejects is refused
 * here. An accepted entry is stored on GlobalValue with iRegistation 1 and saved;
 * CheckRegisterService then sends it to the licence server, whose answer sets the final state.
 */
package com.renlavio.cloneryk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class RegisterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		GlobalValue app = (GlobalValue) getApplication();
		((EditText) findViewById(R.id.regname)).setText(app.Name);
		((EditText) findViewById(R.id.regemail)).setText(app.Email);
		((EditText) findViewById(R.id.regsn)).setText(app.SN);
	}

	public void OnRegisterClicked(View v) {
		String name = ((EditText) findViewById(R.id.regname)).getText().toString().trim();
		String email = ((EditText) findViewById(R.id.regemail)).getText().toString().trim();
		String sn = ((EditText) findViewById(R.id.regsn)).getText().toString().trim();
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(sn)) {
			showAlert1(getString(R.string.should_not_empty), getString(R.string.OK));
			return;
		}
		if (!Utils.CheckSN(sn)) {
			showAlert1(getString(R.string.invalid_sn), getString(R.string.OK));
			return;
		}
		GlobalValue app = (GlobalValue) getApplication();
		app.Name = name;
		app.Email = email;
		app.SN = sn;
		app.iRegistation = 1;
		Utils.SaveSettings(app, this);
		showToast(getString(R.string.registration_sent));
		finish();
	}
}
