/*
 * Lets the user view and change a tracked member's timezone, held as a position in a spinner. The
 * current member from Globals supplies the imei for each get_timezone and set_timezone request
 * sent through the bound service. The first read is sent once the service binds and is sent again
 * after a new member is picked. Update sends the selected position, shows a progress view and arms
 * a 10-second timeout. Replies reach processMessage through a weak-referencing Handler, and a
 * successful set_timezone reply cancels the timeout and closes with RESULT_OK.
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
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTimeZoneActivity extends BaseActivity {
    private static final int TYPE_MEMBER = 1;

    private View mUpdateStatusView;
    private TextView textViewMemberName;
    private Spinner spinnerTimezone;

    private String imei;

    private static final int WAIT_MEMBER_SELECT = 1;

    private Runnable update_runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the flag is set while the base class's onCreate runs.
        checkOnMessage = true;
        super.onCreate(savedInstanceState);
        init();
        // Called after init because it writes the member name into textViewMemberName; without a
        // current member the activity finishes.
        ProcessMember();
    }

    @Override
    protected int getLayoutResourceId() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_update_timezone;
    }

    private void init() {
        mUpdateStatusView = findViewById(R.id.load_status);
        textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
        spinnerTimezone = (Spinner) findViewById(R.id.spinnerTimezone);

        findViewById(R.id.select_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent showMember = new Intent(UpdateTimeZoneActivity.this, MartixActivity.class);
                showMember.putExtra("type", TYPE_MEMBER);
                showMember.putExtra("fullscreen", true);
                startActivityForResult(showMember, WAIT_MEMBER_SELECT);
            }
        });

        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    JSONObject output = new JSONObject();
                    JSONObject data = new JSONObject();

                    data.put("imei", imei);
                    data.put("target", "set_timezone");
                    // The timezone travels as the spinner's zero-based position, so picking the
                    // third entry sends 2, and get_timezone replies are read back as the same
                    // position.
                    data.put("tz", spinnerTimezone.getSelectedItemPosition());
                    output.put("data", data.toString());
                    mBoundService.SendMessage(output);
                    // Without a successful reply within 10 seconds, the progress view hides and
                    // the message appears, but the screen remains.
                    createRunnable(getString(R.string.update_time_interval_timeout));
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

        // Only a confirmed pick reloads the member and asks for its timezone; a cancelled pick
        // changes nothing.
        if (resultCode == RESULT_OK && requestCode == WAIT_MEMBER_SELECT) {
            ProcessMember();
            requestTimezone();
        }
    }

    private void requestTimezone() {
        try {
            JSONObject output = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("target", "get_timezone");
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
        // The request needs mBoundService, so the first read is sent only once the service has
        // bound.
        requestTimezone();
    }


    public final static int MESSAGE_RECEIVE = 1;
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Static with a weak reference, so messages still queued cannot hold a destroyed activity;
     * when the activity is gone the message is simply dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<UpdateTimeZoneActivity> mActivity;

        MyHandler(UpdateTimeZoneActivity activity) {
            mActivity = new WeakReference<UpdateTimeZoneActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateTimeZoneActivity activity = mActivity.get();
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
        // Hands the reply to the handler's thread so processMessage can update the spinner and
        // views.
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
     * The data value is a JSON string parsed a second time. A result of false leaves everything as
     * it is, and a missing key throws an exception that is printed and ignored.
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


            String target = data.getString("target");
            if (target.equalsIgnoreCase("get_timezone") && data.getBoolean("result")) {

                int tz = data.getInt("tz");
                // The number is used directly as a list position, so reordering the spinner
                // entries would change which zone each number selects.
                spinnerTimezone.setSelection(tz);

            }
            // A plain if rather than else-if, but the two targets differ, so at most one branch
            // runs.
            if (target.equalsIgnoreCase("set_timezone") && data.getBoolean("result")) {
                showProgress(false);
                // Stops the pending timeout so its message cannot appear after success.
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
     * Drops any earlier timeout and posts a fresh one 10000 ms (10 s) ahead, so repeated taps keep
     * a single timer.
     */
    private void createRunnable(final String message) {
        if (update_runnable != null) {
            mHandler.removeCallbacks(update_runnable);
        }
        update_runnable = new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                Util.showMessage(UpdateTimeZoneActivity.this, message);
            }
        };

        mHandler.postDelayed(update_runnable, 10000);
    }

    private void showProgress(final boolean show) {
        mUpdateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
