/*
 * Collects a member name, account and password for a group and sends a set_add_member request
 * through the bound SSLService, then stays open until the matching reply arrives. The group starts
 * as Globals' current group and can be replaced by one picked in MartixActivity, which updates
 * both group_id and the shown name. Setting checkOnMessage makes BaseActivity route service
 * messages to messageReceived, where a true result closes the activity with RESULT_OK and a false
 * one marks the password field.
 */
package com.lanlevik.esgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberActivity extends BaseActivity implements ZBarConstants {
	
    /**
     * Request code for the group picker, matched in onActivityResult.
     */
    private static final int WAIT_GROUP_SELECT = 0;
    /**
     * Value sent as the type extra when the group selector opens MartixActivity.
     */
    private static final int TYPE_GROUP = 0;

	private EditText editTextMemberName;
	private EditText editTextAccount;
	private EditText editTextPassword;
	private TextView textViewGroupName;
	/**
	 * Sent as group_id in the request; set by ProcessGroup and overwritten by a picker result.
	 */
	private int group_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be set before onResume binds the service, because onServiceConnected reads it to
		// decide whether to register the message listener.
		checkOnMessage = true;
		super.onCreate(savedInstanceState);
		init();
		
		// Runs after init so textViewGroupName already exists when the current group's name is
		// written into it.
		ProcessGroup();
	}

	@Override
	protected int getLayoutResourceId() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return R.layout.activity_add_member;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled results leave the current group as it was.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				case WAIT_GROUP_SELECT:
					try {
						// The picker returns the group as a JSON string in the group extra; a
						// JSONException stops at the failing field, so the name may update while
						// group_id keeps its old value.
						JSONObject groupJSONObject = new JSONObject(data.getStringExtra("group"));
						textViewGroupName.setText(groupJSONObject.getString("group_name"));
						group_id = groupJSONObject.getInt("group_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				break;
			}
		}
	}
	
	
	private void init(){
		editTextMemberName = (EditText) findViewById(R.id.editTextMemberName);
		editTextAccount = (EditText) findViewById(R.id.editTextAccount);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		textViewGroupName = (TextView) findViewById(R.id.textViewGroupName);
		
		findViewById(R.id.select_group).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddMemberActivity.this, MartixActivity.class);
            	intent.putExtra("type", TYPE_GROUP);
            	intent.putExtra("fullscreen", true);
            	startActivityForResult(intent, WAIT_GROUP_SELECT);				
			}
		});
		
		findViewById(R.id.btnAdd).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Fields are checked in the order name, account, password; only the first
					// empty one gets the error and focus, and nothing is sent.
					if (TextUtils.isEmpty(editTextMemberName.getText().toString())) {
						editTextMemberName.setError(getString(R.string.error_field_required));
						editTextMemberName.requestFocus();
						return;
					}
					
					if (TextUtils.isEmpty(editTextAccount.getText().toString())) {
						editTextAccount.setError(getString(R.string.error_field_required));
						editTextAccount.requestFocus();
						return;
					}
					
					if (TextUtils.isEmpty(editTextPassword.getText().toString())) {
						editTextPassword.setError(getString(R.string.error_field_required));
						editTextPassword.requestFocus();
						return;
					}
				
					JSONObject msgData = new JSONObject();
					JSONObject jsondata = new JSONObject();
					jsondata.put("target", "set_add_member");
					
					// Text values are sent untrimmed, and icon is always the literal default.
					jsondata.put("group_id", group_id);
					jsondata.put("member_name", editTextMemberName.getText().toString());
					jsondata.put("user_id", editTextAccount.getText().toString());
					jsondata.put("password", editTextPassword.getText().toString());
					jsondata.put("icon", "default");
					
					msgData.put("data", jsondata.toString());
					// Unlike AddGroupActivity, the activity stays open here and closes only when
					// messageReceived sees a true result.
					mBoundService.SendMessage(msgData);
					

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();		
				AddMemberActivity.this.setResult(Activity.RESULT_CANCELED, i);
				AddMemberActivity.this.finish();
			}
		});
	}

	@Override
	protected void messageReceived(JSONObject msgData) {
		try {

			if (msgData.has("data")) {
				JSONObject jsondata = new JSONObject(msgData.getString("data"));
				// Replies for any other target, and replies without a result field, are ignored.
				if(jsondata.has("target")&&
					jsondata.getString("target").
						equalsIgnoreCase("set_add_member")){		
					
					if (jsondata.has("result")) {
						if (jsondata.getBoolean("result")) {
							Intent i = new Intent();			
							AddMemberActivity.this.setResult(Activity.RESULT_OK, i);
							AddMemberActivity.this.finish();
						}else{
							// The error goes through Util.runOnUiThread because view changes must
							// happen on the UI thread, and this callback comes from the service
							// listener.
							Util.runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
					            	editTextPassword.setError(getString(R.string.error_incorrect_password));
									editTextPassword.requestFocus();
					            }
					        });
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Seeds the group from Globals; with no current group the activity finishes at once, since
     * every request carries a group_id.
     */
    private void ProcessGroup() {

		JSONObject currentGroup = ((Globals) getApplicationContext()).GetCurrentGroup();
		if(currentGroup != null){
			try {
				group_id = currentGroup.getInt("group_id");
				textViewGroupName.setText(currentGroup.getString("group_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			finish();
		}
	}
    
}
