/*
 * Lets the user view and change a tracked member's SMS settings, which are an alert flag and five
 * phone numbers. The member is read from Globals, and its imei keys each get_sms and set_sms
 * request sent through the bound service. A get_sms reply unpacks the packed number string into
 * the five fields. Update validates the fields, sends them packed into one string and starts a
 * 10-second timeout. Replies pass from messageReceived through a weak-referencing Handler to
 * processMessage, and a successful set_sms reply cancels the timeout and closes with RESULT_OK.
 */
package com.lanlevik.esgps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSMSActivity extends BaseActivity {
    private static final int TYPE_MEMBER = 1;

    private View mUpdateStatusView;
    private TextView textViewMemberName;
    private EditText phone1;
    private EditText phone2;
    private EditText phone3;
    private EditText phone4;
    private EditText phone5;
    private CheckBox smsCheckBox;

    private String imei;

    private static final int WAIT_MEMBER_SELECT = 1;

    private Runnable update_runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate so the base class already sees it during its own onCreate.
        checkOnMessage=true;
        super.onCreate(savedInstanceState);
        init();
        // Must follow init, since it fills textViewMemberName; with no current member the screen
        // closes right away.
        ProcessMember();
    }

    @Override
    protected int getLayoutResourceId() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_update_sms;
    }
    private void init() {
        mUpdateStatusView = findViewById(R.id.load_status);
        textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
        smsCheckBox = (CheckBox) findViewById(R.id.smsCheckBox);
        phone1 = (EditText) findViewById(R.id.editTextPhone1);
        phone2 = (EditText) findViewById(R.id.editTextPhone2);
        phone3 = (EditText) findViewById(R.id.editTextPhone3);
        phone4 = (EditText) findViewById(R.id.editTextPhone4);
        phone5 = (EditText) findViewById(R.id.editTextPhone5);

        findViewById(R.id.select_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent showMember = new Intent(UpdateSMSActivity.this, MartixActivity.class);
                showMember.putExtra("type", TYPE_MEMBER);
                showMember.putExtra("fullscreen", true);
                startActivityForResult(showMember, WAIT_MEMBER_SELECT);
            }
        });

        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String phone_number1 = phone1.getText().toString().trim();
                    String phone_number2 = phone2.getText().toString().trim();
                    String phone_number3 = phone3.getText().toString().trim();
                    String phone_number4 = phone4.getText().toString().trim();
                    String phone_number5 = phone5.getText().toString().trim();


                    // Fields are checked in order and only the first bad one is marked. Any field
                    // may be empty, since the pattern allows zero characters of digits, plus or
                    // underscore.
                    if( !phone_number1.matches("^[+_0-9]*$" ) ){
                        phone1.setError(getString(R.string.error_phone_number));
                        return;
                    }

                    if( !phone_number2.matches("^[+_0-9]*$" ) ){
                        phone2.setError(getString(R.string.error_phone_number));
                        return;
                    }

                    if( !phone_number3.matches("^[+_0-9]*$" ) ){
                        phone3.setError(getString(R.string.error_phone_number));
                        return;
                    }

                    if( !phone_number4.matches("^[+_0-9]*$" ) ){
                        phone4.setError(getString(R.string.error_phone_number));
                        return;
                    }

                    if( !phone_number5.matches("^[+_0-9]*$" ) ){
                        phone5.setError(getString(R.string.error_phone_number));
                        return;
                    }


                    JSONObject output = new JSONObject();
                    JSONObject data = new JSONObject();
                    data.put("imei",imei);
                    data.put("target", "set_sms");
                    if (smsCheckBox.isChecked()) {
                        data.put("sms_alert", 1);
                    }else{
                        data.put("sms_alert", 0);
                    }
                    // Each number is packed after its slot number. For example, "123" in the first
                    // field with the rest empty gives "1.123,2.,3.,4.,5.", the format
                    // processMessage unpacks.
                    data.put("sms", "1."+phone_number1+",2."+phone_number2+",3."+phone_number3+",4."+phone_number4+",5."+phone_number5);

                    output.put("data", data.toString());
                    mBoundService.SendMessage(output);
                    // If no successful set_sms reply arrives in 10 seconds, the progress view
                    // hides and the timeout text shows, and the screen stays open.
                    createRunnable(getString(R.string.update_sms_number_timeout));
                    showProgress(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Acts only on a confirmed member pick; a cancelled pick keeps the current member and
        // form.
        if (resultCode == RESULT_OK && requestCode == WAIT_MEMBER_SELECT) {
            ProcessMember();
            requestPhone();
        }
    }

    /**
     * Asks for the sms_alert flag and all five numbers of the current imei.
     */
    private void requestPhone() {
        try {
            JSONObject output = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("target", "get_sms");
            data.put("imei", imei);
            output.put("data", data.toString());
            mBoundService.SendMessage(output);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // Sending goes through mBoundService, so the first read waits for the bind.
        requestPhone();
    }


    public final static int MESSAGE_RECEIVE = 1;
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Static, with only a weak reference, so pending messages cannot keep a finished activity in
     * memory; messages for a collected activity are ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<UpdateSMSActivity> mActivity;

        MyHandler(UpdateSMSActivity activity) {
            mActivity = new WeakReference<UpdateSMSActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateSMSActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MESSAGE_RECEIVE:
                        activity.processMessage((JSONObject) msg.obj);
                        break;
                }
            }
        }
    }

    @Override
    protected void messageReceived(JSONObject obj) {
        // Moves the reply onto the handler's thread before any view is changed.
        Message.obtain(mHandler, MESSAGE_RECEIVE, obj).sendToTarget();
    }

    private void ProcessMember() {
        Globals g = ((Globals) getApplicationContext());
        JSONObject member = g.GetCurrentMember();

        if (member != null) {
            try {
                textViewMemberName.setText(member.getString("name"));
                imei = member.getString("imei");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * The data field holds a JSON string that is parsed again here. A reply whose result is false
     * changes nothing, and a missing key raises an exception that is printed and swallowed.
     */
    private void processMessage(JSONObject message) {
        try {
            if (!message.has("data")) {
                return;
            }
            JSONObject data = new JSONObject(message.getString("data"));
            if (!data.has("target")) {
                return;
            }

            if (data.getString("target").equalsIgnoreCase("get_sms") && data.getBoolean("result")) {

                smsCheckBox.setChecked(data.getInt("sms_alert")==1);
                // Entries look like "1.<number>"; the number part may be empty
                String[] phones = data.getString("sms").split(",");
                // Tracing "1.123,2.,3.,4.,5.": the comma split gives "1.123" and four entries like
                // "2.", and the limit -1 split turns "2." into ["2", ""], so index 1 is the number
                // or empty. Fewer than five entries throws, leaving the fields already set as they
                // are.
                phone1.setText(phones[0].split("\\.", -1)[1]);
                phone2.setText(phones[1].split("\\.", -1)[1]);
                phone3.setText(phones[2].split("\\.", -1)[1]);
                phone4.setText(phones[3].split("\\.", -1)[1]);
                phone5.setText(phones[4].split("\\.", -1)[1]);


            } else if (data.getString("target").equalsIgnoreCase("set_sms") && data.getBoolean("result")) {
                showProgress(false);
                // Cancels the timeout so its message cannot show after success.
                mHandler.removeCallbacks(update_runnable);
                Intent data_result = new Intent();
                setResult(Activity.RESULT_OK, data_result);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout still pending when the screen closes goes with it.
        mHandler.removeCallbacks(update_runnable);
    }

    /**
     * Cancels any earlier timeout before posting a new one 10000 ms (10 s) ahead, so only one is
     * ever pending.
     */
    private void createRunnable(final String message) {
        if (update_runnable != null) {
            mHandler.removeCallbacks(update_runnable);
        }
        update_runnable = new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                Util.showMessage(UpdateSMSActivity.this, message);
            }
        };

        mHandler.postDelayed(update_runnable, 10000);
    }

    private void showProgress(final boolean show) {
        mUpdateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
