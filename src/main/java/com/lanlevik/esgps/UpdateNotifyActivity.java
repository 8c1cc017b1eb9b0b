/*
 * Lets the user choose which event notifications to receive, by sending a set of bit flags through
 * the bound service. When the service connects, get_notify asks for the current flags, and the
 * matching checkboxes are ticked. The Update button sums the ticked boxes into one notify value
 * and sends set_notify. Replies go through MyHandler to processMessage, and a successful
 * set_notify reply closes the screen with RESULT_OK. Unlike the other settings screens, the
 * messages carry no imei and there is no progress view or timeout.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNotifyActivity extends BaseActivity {

    private CheckBox movCheckBox;
    private CheckBox batteryCheckBox;
    private CheckBox geoCheckBox;

    /**
     * The what-code used by messageReceived and the only one MyHandler handles.
     */
    public final static int MESSAGE_RECEIVE = 1;

    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Keeps a weak reference, so a pending reply does not keep a finished activity alive; if the
     * activity is gone, the message is dropped. It runs on the thread that built the activity.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<UpdateNotifyActivity> mActivity;

        MyHandler(UpdateNotifyActivity activity) {

            mActivity = new WeakReference<>(activity);
        }

        @Override

        public void handleMessage(Message msg) {

            UpdateNotifyActivity activity = mActivity.get();

            if (activity != null) {

                if (msg.what == MESSAGE_RECEIVE) {

                    activity.processMessage((JSONObject) msg.obj);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so it already holds when the base class's creation runs.
        checkOnMessage = true;

        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected int getLayoutResourceId() {

        // requestWindowFeature only works before the content view is set, so this method must be
        // called before the layout is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return R.layout.activity_update_notify;
    }

    private void init() {

        movCheckBox = (CheckBox) findViewById(R.id.movCheckBox);
        batteryCheckBox = (CheckBox) findViewById(R.id.batteryCheckBox);
        geoCheckBox = (CheckBox) findViewById(R.id.geoCheckBox);
        findViewById(R.id.btnUpdate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject message;

                try {
                    message = new JSONObject();
                    JSONObject data = new JSONObject();

                    // Bit flags: 8 battery, 16 geofence, 64 movement
                    int notify = 0;

                    // Each box adds a separate bit, so the sum equals a bitwise OR. For example,
                    // battery and movement ticked give 8 + 64 = 72.
                    if (batteryCheckBox.isChecked()) {
                        notify += 8;
                    }

                    if (geoCheckBox.isChecked()) {
                        notify += 16;
                    }

                    if (movCheckBox.isChecked()) {
                        notify += 64;
                    }

                    data.put("target", "set_notify");
                    data.put("notify", notify);
                    message.put("data", data.toString());

                    // The screen stays open after sending; only a successful set_notify reply in
                    // processMessage closes it.
                    mBoundService.SendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });
        findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent data = new Intent();

                setResult(Activity.RESULT_CANCELED, data);

                finish();
            }

        });
    }

    /**
     * Requests the stored flags; the reply is decoded in processMessage. It is sent from
     * onServiceConnected because it needs mBoundService.
     */
    private void requestNotify() {

        JSONObject message;

        try {
            message = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("target", "get_notify");
            message.put("data", data.toString());
            mBoundService.SendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder iservice) {

        super.onServiceConnected(className, iservice);

        requestNotify();
    }

    @Override
    protected void messageReceived(JSONObject message) {
        // Routes the reply through mHandler so checkbox changes happen on the handler's thread.
        Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();
    }

    private void processMessage(JSONObject message) {

        try {

            // Any message with a "type" key is skipped; only messages without one are examined.
            if (!message.has("type")) {

                if (message.has("data")) {

                    // The payload is a JSON string nested under "data" and is parsed again. A
                    // malformed string or a non-integer notify throws, and the catch below absorbs
                    // it.
                    JSONObject data = new JSONObject(message.getString("data"));

                    // A set_notify reply counts only if it also contains "notify"; a missing or
                    // false "result" leaves the screen open.
                    if (data.has("target") && data.getString("target").equalsIgnoreCase("set_notify") && data.has("notify")) {

                        if (data.has("result") && data.getBoolean("result")) {
                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        }
                    } else if (data.has("target") && data.getString("target").equalsIgnoreCase("get_notify") && data.has("notify")) {

                        int notify = data.getInt("notify");

                        // Each bit is tested on its own. A reply of 80 (64 + 16) ticks movement
                        // and geofence; a clear bit leaves its box as it was rather than unticking
                        // it.
                        if ((notify & 64) == 64) {
                            movCheckBox.setChecked(true);
                        }

                        if ((notify & 8) == 8) {
                            batteryCheckBox.setChecked(true);
                        }

                        if ((notify & 16) == 16) {
                            geoCheckBox.setChecked(true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
