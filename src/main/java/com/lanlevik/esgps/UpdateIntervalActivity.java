/*
 * Lets the user view and change how often one tracked member reports, by time and by distance,
 * through the bound service. The member and its imei come from Globals. A get_interval query, sent
 * on service connection or after a new member is picked, sets both spinners. The Update button
 * sends set_interval with the spinner choices. Replies are posted to MyHandler and applied in
 * processMessage. An update shows a progress view guarded by a timeout runnable; a successful
 * reply cancels it and closes the screen with RESULT_OK.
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
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateIntervalActivity extends BaseActivity {

    /**
     * Sent as the picker's "type" extra; the WAIT_ constant below is the request code checked on
     * return, so the two equal values play separate roles.
     */
    private static final int TYPE_MEMBER = 1;

    private static final int WAIT_MEMBER_SELECT = 1;

    /**
     * The only what-code MyHandler acts on; messageReceived always posts replies under it.
     */
    public final static int MESSAGE_RECEIVE = 1;
    /**
     * A field initializer, so the handler is bound to the thread that constructs the activity, and
     * later replies are processed there.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private View mUpdateStatusView;
    private TextView textViewMemberName;
    private Spinner spinnerTimeInterval;
    private Spinner spinnerDistanceInterval;
    private Runnable update_runnable;

    private String imei;

    /**
     * Refers to the activity through a WeakReference, so a pending message does not hold a
     * finished screen in memory; once the activity is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<UpdateIntervalActivity> mActivity;

        MyHandler(UpdateIntervalActivity activity) {

            mActivity = new WeakReference<>(activity);
        }

        @Override

        public void handleMessage(Message msg) {

            UpdateIntervalActivity activity = mActivity.get();

            if (activity != null) {

                if (msg.what == MESSAGE_RECEIVE) {

                    activity.processMessage((JSONObject) msg.obj);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already set while the base class's
        // onCreate runs.
        checkOnMessage = true;

        super.onCreate(savedInstanceState);

        // Order matters: ProcessMember fills textViewMemberName, which only exists after init has
        // looked it up.
        init();

        ProcessMember();
    }

    @Override
    protected int getLayoutResourceId() {

        // requestWindowFeature is accepted only before the content view is set, so this method
        // must be called before the layout goes in.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return R.layout.activity_update_interval;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After a confirmed pick, the member is reread from Globals and the intervals are
        // requested for the new imei; a cancelled pick leaves the screen unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case WAIT_MEMBER_SELECT:
                    ProcessMember();
                    requestInterval();
                    break;
            }
        }
    }

    private void init() {

        mUpdateStatusView = findViewById(R.id.load_status);

        textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
        spinnerTimeInterval = (Spinner) findViewById(R.id.spinnerTimeInterval);
        spinnerDistanceInterval = (Spinner) findViewById(R.id.spinnerDistanceInterval);
        findViewById(R.id.select_member).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UpdateIntervalActivity.this, MartixActivity.class);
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

                    data.put("imei", imei);
                    data.put("target", "set_interval");
                    // prt and prd are spinner positions, not interval values, so the entry order
                    // in the layout's spinners fixes their meaning. For example, the third entry
                    // in each sends 2.
                    data.put("prt", spinnerTimeInterval.getSelectedItemPosition());
                    data.put("prd", spinnerDistanceInterval.getSelectedItemPosition());
                    message.put("data", data.toString());
                    mBoundService.SendMessage(message);
                    // Arms the timeout before the progress view appears; without a successful
                    // set_interval reply, the runnable hides the view and shows this text.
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
     * Queries the stored intervals for the current imei; the reply reaches processMessage, which
     * selects the matching spinner entries.
     */
    private void requestInterval() {

        JSONObject message;

        try {
            message = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("target", "get_interval");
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

        // Sent here because it needs the bound service; imei was already filled in by
        // ProcessMember during onCreate.
        requestInterval();
    }

    @Override
    protected void messageReceived(JSONObject message) {
        // Hands the reply to mHandler so that spinner and view updates happen on the handler's
        // thread.
        Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();
    }

    /**
     * Takes the name and imei from the current member in Globals and finishes the screen when
     * there is none; a JSONException is only logged, and imei keeps its old value.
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
                // Replies nest the payload as a JSON string under "data", so it is parsed again. A
                // missing "result", "prt" or "prd" throws, and the catch below turns that into an
                // ignored reply.
                JSONObject data = new JSONObject(message.getString("data"));

                if (data.has("target")) {
                    String target = data.getString("target");
                    if (target.equalsIgnoreCase("get_interval") && data.getBoolean("result")) {

                        int prt = data.getInt("prt");
                        int prd = data.getInt("prd");

                        // The numbers are used directly as spinner positions. A reply with prt 2
                        // and prd 0 selects the third time entry and the first distance entry.
                        spinnerTimeInterval.setSelection(prt);
                        spinnerDistanceInterval.setSelection(prd);
                    }
                    // Only a successful set reply closes the screen; a failed one leaves the
                    // progress view up until the timeout runnable clears it.
                    if (target.equalsIgnoreCase("set_interval") && data.getBoolean("result")) {

                        showProgress(false);

                        // Stops the timeout from firing after the update has already succeeded.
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

        // Clearing any earlier runnable means repeated Update presses leave only one timeout,
        // counted from the latest press.
        if (update_runnable != null) {
            mHandler.removeCallbacks(update_runnable);
        }
        update_runnable = new Runnable() {

            @Override
            public void run() {
                showProgress(false);
                Util.showMessage(UpdateIntervalActivity.this, message);
            }
        };

        mHandler.postDelayed(update_runnable, 10000);
    }

    private void showProgress(final boolean show) {
        mUpdateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
