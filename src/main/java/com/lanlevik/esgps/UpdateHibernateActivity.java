/*
 * Lets the user view and change one tracked member's hibernate setting through the bound service.
 * The member comes from the application's Globals object, and its imei keys both the get_hibernate
 * query and the set_hibernate request. The query is sent once the service connects or a new member
 * is picked, and the request is sent by the Update button. Replies pass from messageReceived
 * through MyHandler to processMessage. An update shows a progress view and arms a timeout
 * runnable; a successful reply cancels the timeout and closes the screen with RESULT_OK.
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
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHibernateActivity extends BaseActivity {

    /**
     * TYPE_MEMBER goes to the picker as its "type" extra, while WAIT_MEMBER_SELECT is the request
     * code matched in onActivityResult; they share the value 1 but play separate roles.
     */
    private static final int TYPE_MEMBER = 1;
    private static final int WAIT_MEMBER_SELECT = 1;

    /**
     * The what-code under which messageReceived posts replies, and the only one MyHandler acts on.
     */
    public final static int MESSAGE_RECEIVE = 1;

    private final MyHandler mHandler = new MyHandler(this);

    private String imei;
    private View mUpdateStatusView;
    private TextView textViewMemberName;
    private CheckBox hibernateCheckBox;
    private Runnable update_runnable;

    /**
     * Holds the activity weakly, so a queued reply does not keep a closed screen in memory; if the
     * activity has been collected, the message is dropped. It is built with no Looper argument, so
     * it runs on the thread that constructs the activity.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<UpdateHibernateActivity> mActivity;

        MyHandler(UpdateHibernateActivity activity) {

            mActivity = new WeakReference<>(activity);
        }

        @Override

        public void handleMessage(Message msg) {

            UpdateHibernateActivity activity = mActivity.get();

            if (activity != null) {

                if (msg.what == MESSAGE_RECEIVE) {

                    activity.processMessage((JSONObject) msg.obj);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the value is already in place while the base class's
        // creation runs.
        checkOnMessage = true;

        super.onCreate(savedInstanceState);

        // init must come first, because ProcessMember writes into textViewMemberName, which init
        // looks up.
        init();

        ProcessMember();
    }

    @Override
    protected int getLayoutResourceId() {

        // Android accepts requestWindowFeature only before the content view is set, so this method
        // has to be called before the layout is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return R.layout.activity_update_hibernate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a confirmed pick is acted on. ProcessMember rereads the current member from
        // Globals, and the state is queried again for the new imei; a cancelled picker changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case WAIT_MEMBER_SELECT:
                    ProcessMember();
                    requestHibernate();
                    break;
            }
        }
    }

    private void init() {

        mUpdateStatusView = findViewById(R.id.load_status);

        textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
        hibernateCheckBox = (CheckBox) findViewById(R.id.hibernateCheckBox);
        findViewById(R.id.select_member).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UpdateHibernateActivity.this, MartixActivity.class);
                i.putExtra("type", TYPE_MEMBER);
                i.putExtra("fullscreen", true);
                startActivityForResult(i, WAIT_MEMBER_SELECT);
            }
        });
        findViewById(R.id.btnUpdate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject message;

                try {
                    message = new JSONObject();
                    JSONObject data = new JSONObject();

                    data.put("target", "set_hibernate");
                    data.put("imei", imei);
                    // The checkbox travels as 1 or 0, and the data object is sent as a string
                    // nested under "data", the same shape processMessage unpacks from replies.
                    data.put("enable", (hibernateCheckBox.isChecked() ? 1 : 0));
                    message.put("data", data.toString());
                    mBoundService.SendMessage(message);
                    // If no successful set_hibernate reply comes in time, the runnable hides the
                    // progress view and shows this timeout text.
                    createRunnable(getString(R.string.update_time_interval_timeout));
                    showProgress(true);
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
     * Asks for the stored hibernate state of the current imei; processMessage applies the answer.
     * Both callers run after ProcessMember has set imei.
     */
    private void requestHibernate() {

        JSONObject message;

        try {
            message = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("target", "get_hibernate");
            data.put("imei", imei);
            message.put("data", data.toString());
            mBoundService.SendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder iservice) {

        super.onServiceConnected(className, iservice);

        // The query waits for the connection because it needs mBoundService.
        requestHibernate();
    }

    @Override
    protected void messageReceived(JSONObject message) {
        // Posting through mHandler makes processMessage run on the handler's thread, whichever
        // thread calls this method.
        Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();
    }

    /**
     * Copies the name and imei of the current member from Globals. With no current member the
     * screen finishes; a missing key is only logged, and imei keeps its earlier value.
     */
    private void ProcessMember() {

        JSONObject member;
        Globals globals = ((Globals) getApplicationContext());

        member = globals.GetCurrentMember();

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

    private void processMessage(JSONObject message) {

        try {
            if (message.has("data")) {
                // The "data" value is itself a JSON string and is parsed a second time. A missing
                // "result" or "enable" key throws, the catch below absorbs it, and the reply is
                // ignored. For example, {"target":"get_hibernate","result":true,"enable":1} ticks
                // the box, and enable 0 clears it.
                JSONObject data = new JSONObject(message.getString("data"));

                if (data.has("target")) {
                    // Replies with result false or any other target have no effect; after a failed
                    // set, the progress view stays until the timeout fires.
                    if (data.getString("target").equalsIgnoreCase("get_hibernate") && data.getBoolean("result")) {
                        hibernateCheckBox.setChecked(data.getInt("enable") == 1);
                    } else if (data.getString("target").equalsIgnoreCase("set_hibernate") && data.getBoolean("result")) {

                        showProgress(false);

                        // Cancels the pending timeout so its message cannot appear after the
                        // success.
                        mHandler.removeCallbacks(update_runnable);

                        setResult(Activity.RESULT_OK, new Intent());

                        finish();
                    }
                }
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

    // Shows the timeout message if no reply arrives within 10 seconds.
    private void createRunnable(final String message) {

        // Removing the earlier runnable keeps at most one timeout pending, so a second Update
        // press restarts the wait from that press.
        if (update_runnable != null) {
            mHandler.removeCallbacks(update_runnable);
        }
        update_runnable = new Runnable() {

            @Override
            public void run() {
                showProgress(false);
                Util.showMessage(UpdateHibernateActivity.this, message);
            }
        };

        mHandler.postDelayed(update_runnable, 10000);
    }

    private void showProgress(final boolean show) {
        mUpdateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
