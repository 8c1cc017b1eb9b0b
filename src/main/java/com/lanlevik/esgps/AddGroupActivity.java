/*
 * Collects a new group name, shows a warning dialog and stops when Globals.CheckGroupName returns
 * false, and otherwise sends a set_add_group request through the bound SSLService and closes with
 * RESULT_OK straight away. It never sets checkOnMessage, so no server reply is awaited: the caller
 * learns only that the request was sent or that the user cancelled.
 */
package com.lanlevik.esgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupActivity extends BaseActivity {

	private EditText editTextGroupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	
	@Override
	protected int getLayoutResourceId() {
		// Window features must be requested before setContentView, which BaseActivity.onCreate
		// calls with the id returned here, so this work has to happen inside this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return R.layout.activity_add_group;
	}
	
	private void init(){
		editTextGroupName = (EditText) findViewById(R.id.editTextGroupName);
		
		findViewById(R.id.btnAdd).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The emptiness check runs on the untrimmed text, while the lookup and the request
				// below both use the trimmed value.
				if (TextUtils.isEmpty(editTextGroupName.getText().toString())) {
					editTextGroupName.setError(getString(R.string.error_field_required));
					editTextGroupName.requestFocus();
					return;
				}
				
				try {
					// A false result shows the group_exist warning and returns, so nothing is sent
					// and the activity stays open.
					boolean result = ((Globals) getApplicationContext()).CheckGroupName(
							editTextGroupName.getText().toString().trim());
					if (!result) {
						AlertDialog.Builder ad = new AlertDialog.Builder(AddGroupActivity.this);
						ad.setTitle(getResources().getString(R.string.warning));    
						ad.setMessage(getResources().getString(R.string.group_exist));  
						ad.setPositiveButton(getResources().getString(R.string.close), null);
						ad.show();
						return;
					}
					
					JSONObject msgData = new JSONObject();
					JSONObject jsondata = new JSONObject();
					jsondata.put("target", "set_add_group");
					jsondata.put("group_name", editTextGroupName.getText().toString().trim());
					// The inner object travels as a JSON string under the data key, the same
					// envelope AddMemberActivity.messageReceived parses back with new JSONObject.
					msgData.put("data", jsondata.toString());
					mBoundService.SendMessage(msgData);
					Intent i = new Intent();
					// Finishes right after SendMessage without waiting for the server; the result
					// Intent carries no extras.
					AddGroupActivity.this.setResult(Activity.RESULT_OK, i);
					AddGroupActivity.this.finish();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();		
				AddGroupActivity.this.setResult(Activity.RESULT_CANCELED, i);
				AddGroupActivity.this.finish();
			}
		});
	}
}
