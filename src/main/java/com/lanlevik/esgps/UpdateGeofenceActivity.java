/*
 * Loads the selected member's geofences from the bound service, lets the user edit one, and sends
 * it back as an update or as a new fence. onCreate reads the member's imei from Globals.
 * onServiceConnected sends get_geofence. The reply travels through messageReceived and MyHandler
 * into processMessage, which fills gfe and the spinner; picking a spinner item copies that fence
 * into the form. Update and Add send a request, show the progress view and arm a 10-second
 * timeout. A successful set or add reply cancels the timeout, returns RESULT_OK and closes the
 * screen.
 */
package com.lanlevik.esgps;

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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGeofenceActivity extends BaseActivity {

    /**
     * Request codes for the two child screens started from here; onActivityResult switches on
     * them.
     */
    private static final int WAIT_MEMBER_SELECT = 1;
    private static final int WAIT_FENCE_SELECT = 2;

    /**
     * Sent as the "type" extra to MartixActivity when choosing a member.
     */
    private static final int TYPE_MEMBER = 1;
    /**
     * The Message.what value mHandler uses for service replies posted by messageReceived.
     */
    private static final int MESSAGE_RECEIVE = 1;

    private View mProgressFormView;
    private TextView textViewMemberName;
    private Spinner spinnerGeofenceName;
    private TextView editTextGeofenceName;
    private TextView textViewGeofenceLatitude;
    private TextView textViewGeofenceLongitude;
    private TextView textViewGeofenceRadius;
    private RadioButton radioNone;
    private RadioButton radioIN;
    private RadioButton radioOUT;
    private RadioButton radioBoth;

    private String imei;
    /**
     * Fences from the last successful get_geofence reply, in the same order as the spinner
     * entries, so a spinner position indexes this array directly; null until a reply arrives.
     */
    private JSONArray gfe = null;
    /**
     * The fence at the current spinner position; Update needs it for geofence_id and seq, and the
     * map picker is prefilled from it.
     */
    private JSONObject currentGFE= null;
    /**
     * The pending timeout callback on mHandler, replaced by each createRunnable call and removed
     * on success or destroy.
     */
    private Runnable update_runnable;
    /**
     * Set when a child screen returns OK; onServiceConnected reads and clears it to skip its own
     * get_geofence once.
     */
    private boolean isfromActivityResult=false;

    /**
     * Handler of incoming messages from service.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value already holds during the base class's own setup.
        checkOnMessage = true;

        super.onCreate(savedInstanceState);

        // init must run first, because ProcessMember writes into textViewMemberName, which init
        // looks up.
        init();
        ProcessMember();
    }

    @Override
    protected int getLayoutResourceId() {
        // Android requires window features to be requested before content is set, so they are
        // applied here alongside the layout id.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_update_geofence;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the progress view that the select_geofence button shows before opening the map
        // screen, once that screen returns.
        showProgress(false);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled results are ignored, so the form and the flag keep their current state.
        if (resultCode == RESULT_OK) {
            isfromActivityResult=true;
            switch (requestCode) {
                case WAIT_MEMBER_SELECT:
                    // Re-reads the member so imei changes. The old list and selected fence are
                    // dropped so spinner callbacks and update cannot use the previous member's
                    // fences until the new reply arrives.
                    ProcessMember();
                    gfe = null;
                    currentGFE = null;
                    editTextGeofenceName.setText("");
                    requestGeofence();
                    break;
                case WAIT_FENCE_SELECT:
                    // The map screen may return no extras; then the form keeps its current
                    // coordinates.
                    Bundle b = data.getExtras();
                    if (b != null) {
                        if (b.containsKey("latitude") && b.containsKey("longitude") && b.containsKey("radius")) {
                            // Coordinates are rounded to 4 decimals before display. For example,
                            // 25.033964 becomes 25.034 and 121.51234 becomes 121.5123.
                            double lat = setScale(b.getDouble("latitude"));
                            double lng = setScale(b.getDouble("longitude"));
                            // The radius is shown unrounded, as the integer it arrives as.
                            int radius = b.getInt("radius");

                            textViewGeofenceLatitude.setText(String.valueOf(lat));
                            textViewGeofenceLongitude.setText(String.valueOf(lng));
                            textViewGeofenceRadius.setText(String.valueOf(radius));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Rounds half up to 4 decimal places. The BigDecimal is built from the double's exact binary
     * value, so the result follows that stored value rather than the printed decimal.
     */
    private double setScale(double value)
    {
        BigDecimal bd = new BigDecimal(value).setScale(4,
                BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    private void init() {
        mProgressFormView = findViewById(R.id.progress_status);

        textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
        spinnerGeofenceName = (Spinner) findViewById(R.id.spinnerGeofenceName);
        editTextGeofenceName = (TextView) findViewById(R.id.editTextGeofenceName);
        textViewGeofenceLatitude = (TextView) findViewById(R.id.textViewGeofenceLatitude);
        textViewGeofenceLongitude = (TextView) findViewById(R.id.textViewGeofenceLongitude);
        textViewGeofenceRadius = (TextView) findViewById(R.id.textViewGeofenceRadius);
        radioNone = (RadioButton) findViewById(R.id.radioNone);
        radioIN = (RadioButton) findViewById(R.id.radioIN);
        radioOUT = (RadioButton) findViewById(R.id.radioOUT);
        radioBoth = (RadioButton) findViewById(R.id.radioBoth);

        // A spinner position maps to the same index in gfe because both were built in one loop.
        // Setting a new adapter normally selects position 0, which fills the form with the first
        // fence.
        spinnerGeofenceName.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // gfe is null while a member change is pending, so a selection made then leaves
                // the form and currentGFE untouched.
                if (gfe != null) {
                    try {
                        currentGFE = gfe.getJSONObject(position);
                        setcontent(currentGFE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opens MartixActivity to choose a member; the result arrives under WAIT_MEMBER_SELECT.
        findViewById(R.id.select_member).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpdateGeofenceActivity.this, MartixActivity.class);
                intent.putExtra("type", TYPE_MEMBER);
                intent.putExtra("fullscreen", true);
                startActivityForResult(intent, WAIT_MEMBER_SELECT);
            }
        });

        findViewById(R.id.select_geofence).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The progress view stays visible until onResume hides it when this screen
                    // comes back.
                    showProgress(true);
                    Intent intent = new Intent(UpdateGeofenceActivity.this, GeofenceActivity.class);

                    // The picker is prefilled only when fences are loaded, using the selected
                    // fence; its "distance" value is sent as the "radius" extra.
                    if (gfe != null && gfe.length() > 0) {
                        intent.putExtra("latitude", currentGFE.getDouble("latitude"));
                        intent.putExtra("longitude", currentGFE.getDouble("longitude"));
                        intent.putExtra("radius", currentGFE.getInt("distance"));
                    }

                    startActivityForResult(intent, WAIT_FENCE_SELECT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnUpdate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without a selected fence there is no geofence_id or seq to send, so the
                    // click does nothing.
                    if (currentGFE != null) {
                        JSONObject msg = new JSONObject();
                        JSONObject json = new JSONObject();

                        json.put("imei", imei);
                        json.put("target", "set_geofence");
                        json.put("geofence_id", currentGFE.getInt("geofence_id"));
                        json.put("seq", currentGFE.getInt("seq"));
                        // The name is sent as typed; unlike Add, an empty name is not rejected
                        // here.
                        json.put("name", editTextGeofenceName.getText().toString());
                        String latitude = textViewGeofenceLatitude.getText().toString();
                        String longitude = textViewGeofenceLongitude.getText().toString();
                        String radius = textViewGeofenceRadius.getText().toString();

                        // All three values must be non-empty; otherwise no request is sent and no
                        // warning is shown.
                        if (latitude.length() > 0 && longitude.length() > 0 && radius.length() > 0) {
                            json.put("latitude", Double.valueOf(latitude));
                            json.put("longitude", Double.valueOf(longitude));
                            json.put("distance", Integer.valueOf(radius));

                            // Alert modes are None 0, IN 1, OUT 2 and Both 3, the same mapping
                            // setcontent reads back. If no radio is checked, the key is left out.
                            if (radioNone.isChecked()) {
                                json.put("alert_mode", 0);
                            } else if (radioIN.isChecked()) {
                                json.put("alert_mode", 1);
                            } else if (radioOUT.isChecked()) {
                                json.put("alert_mode", 2);
                            } else if (radioBoth.isChecked()) {
                                json.put("alert_mode", 3);
                            }

                            // The request is serialized as a string under "data", the same
                            // envelope processMessage unpacks from replies.
                            msg.put("data", json.toString());
                            mBoundService.SendMessage(msg);
                            // If no successful set_geofence reply arrives within 10 seconds, the
                            // timeout hides the progress view and shows the message.
                            createRunnable(getString(R.string.update_geofence_timeout));
                            showProgress(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnAdd).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Adding needs the fence list; before the get_geofence reply arrives, the
                    // click does nothing.
                    if (gfe != null) {
                        // A member can hold at most two fences. With two already loaded, the click
                        // only warns.
                        if (gfe.length() >= 2) {
                            Util.showWarning(UpdateGeofenceActivity.this, getString(R.string.geofence_over));
                            return;
                        }

                        String name = editTextGeofenceName.getText().toString();
                        String latitude = textViewGeofenceLatitude.getText().toString();
                        String longitude = textViewGeofenceLongitude.getText().toString();
                        String radius = textViewGeofenceRadius.getText().toString();

                        if (name.length() > 0 && latitude.length() > 0 && longitude.length() > 0 && radius.length() > 0) {
                            JSONObject msg = new JSONObject();
                            JSONObject json = new JSONObject();

                            json.put("imei", imei);
                            json.put("target", "add_geofence");
                            json.put("name", editTextGeofenceName.getText().toString());
                            // The new fence's seq is the current count: with one fence loaded it
                            // is sent as 1, and with none as 0.
                            json.put("seq", gfe.length());
                            json.put("latitude", Double.valueOf(latitude));
                            json.put("longitude", Double.valueOf(longitude));
                            json.put("distance", Integer.valueOf(radius));

                            if (radioNone.isChecked()) {
                                json.put("alert_mode", 0);
                            } else if (radioIN.isChecked()) {
                                json.put("alert_mode", 1);
                            } else if (radioOUT.isChecked()) {
                                json.put("alert_mode", 2);
                            } else if (radioBoth.isChecked()) {
                                json.put("alert_mode", 3);
                            }

                            msg.put("data", json.toString());
                            mBoundService.SendMessage(msg);
                            createRunnable(getString(R.string.update_geofence_timeout));
                            showProgress(true);
                        } else {
                            // Any blank field, including the name, blocks the request and shows a
                            // warning.
                            Util.showWarning(UpdateGeofenceActivity.this, getString(R.string.blank));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // An empty result intent tells the caller that nothing was changed.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
    }

    /**
     * Asks the service for the fences of the current imei, so ProcessMember must have set imei
     * first. The reply is handled by processMessage.
     */
    private void requestGeofence() {
        try {
            JSONObject msg = new JSONObject();
            JSONObject json = new JSONObject();

            json.put("target", "get_geofence");
            json.put("imei", this.imei);

            msg.put("data", json.toString());
            mBoundService.SendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // After a child screen returned OK, the fence list is not requested again on this
        // connection; the member-change case already sent its own request.
        if (!isfromActivityResult) {
            requestGeofence();
        }
        // Cleared unconditionally, so any later connection requests the list again.
        isfromActivityResult=false;
    }

    @Override
    protected void messageReceived(JSONObject msgObj) {
        // mHandler was created with the activity on the main thread, so processMessage and the
        // view updates it makes run there.
        Message.obtain(mHandler, MESSAGE_RECEIVE, msgObj).sendToTarget();
    }

    private void ProcessMember() {
        // The application object is the app's Globals, which holds the currently selected member.
        Globals gV = ((Globals) getApplicationContext());
        JSONObject member = gV.GetCurrentMember();

        if (member != null) {
            try {
                textViewMemberName.setText(member.getString("name"));
                imei = member.getString("imei");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no current member there is no imei to query, so the screen closes.
            finish();
        }
    }

    /**
     * Copies each fence into a new array and collects its name at the same index. gfe is replaced
     * only after the whole loop succeeds, so a malformed entry leaves gfe and the spinner as they
     * were.
     */
    protected void addItemsOnspinnerGeofenceName(JSONArray geofences) {
        try {
            JSONArray newArray = new JSONArray();
            List<String> list = new ArrayList<>();

            for (int i=0;i<geofences.length();i++) {
                JSONObject o = geofences.getJSONObject(i);
                newArray.put(o);
                list.add(o.getString("name"));
            }

            gfe = newArray;

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerGeofenceName.setAdapter(dataAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies one fence into the form, reading numbers through getString so they show as their text
     * form. An alert_mode outside 0 to 3 leaves the radio buttons unchanged.
     */
    private void setcontent(JSONObject geofence) {
        try {
            editTextGeofenceName.setText(geofence.getString("name"));
            textViewGeofenceLatitude.setText(geofence.getString("latitude"));
            textViewGeofenceLongitude.setText(geofence.getString("longitude"));
            textViewGeofenceRadius.setText(geofence.getString("distance"));

            int alert_mode = geofence.getInt("alert_mode");

            if (alert_mode == 0) {
                radioNone.setChecked(true);
            } else if (alert_mode == 1) {
                radioIN.setChecked(true);
            } else if (alert_mode == 2) {
                radioOUT.setChecked(true);
            } else if (alert_mode == 3) {
                radioBoth.setChecked(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only on replies whose "result" is true. A failed set or add reply is ignored, so the
     * pending timeout later shows its message. A get_geofence reply refills the spinner. A
     * successful set or add stops the timeout, returns RESULT_OK and closes the screen.
     */
    private void processMessage(JSONObject msgObj) {
        try {
            if (msgObj.has("data")) {
                JSONObject in = new JSONObject(msgObj.getString("data"));

                if (in.has("target")) {
                    String target = in.getString("target");

                    if (target.equalsIgnoreCase("get_geofence") && in.getBoolean("result")) {
                        addItemsOnspinnerGeofenceName(in.getJSONArray("geofences"));
                    } else if (target.equalsIgnoreCase("set_geofence") && in.getBoolean("result")) {
                        showProgress(false);
                        // Without removing it, the timeout could still fire on the closing screen
                        // and show its message.
                        mHandler.removeCallbacks(update_runnable);
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else if (target.equalsIgnoreCase("add_geofence") && in.getBoolean("result")) {
                        showProgress(false);
                        mHandler.removeCallbacks(update_runnable);
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout still pending when the screen closes goes with it.
        mHandler.removeCallbacks(update_runnable);
    }

    /**
     * Removes any earlier timeout before posting a new one, so at most one is pending. After 10000
     * ms it hides the progress view and shows the given message.
     */
    private void createRunnable(final String message) {
        if (update_runnable != null) {
            mHandler.removeCallbacks(update_runnable);
        }

        update_runnable = new Runnable() {
            public void run() {
                showProgress(false);
                Util.showMessage(UpdateGeofenceActivity.this, message);
            }
        };

        mHandler.postDelayed(update_runnable, 10000);
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a closed screen alive; once
     * the activity has been collected, messages are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<UpdateGeofenceActivity> mActivity;

        MyHandler(UpdateGeofenceActivity activity) {

            mActivity = new WeakReference<>(activity);

        }

        @Override
        public void handleMessage(Message msg) {

            final UpdateGeofenceActivity activity = mActivity.get();

            if (activity != null) {

                switch (msg.what) {

                    case MESSAGE_RECEIVE:
                        activity.processMessage((JSONObject) msg.obj);
                        break;

                    default:

                        break;

                }

            }

        }

    }

    private void showProgress(final boolean show) {
        // GONE rather than INVISIBLE, so the hidden progress view takes no layout space.
        mProgressFormView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
