/*
 * Shows a tracked member's location history for a chosen date range as a map track, a list and a
 * seek bar, and can replay it point by point. A get_history request goes out through the bound
 * service once both the map and the service exist. The reply reaches processMessage on the UI
 * thread via MyHandler, which replaces mLocations and rebuilds the map, list and seek bar from it.
 * Playback uses a Timer that posts UPDATE_PLAY_POSITION to the same handler each second. Each step
 * clicks the next list row, and that row click moves the camera, the marker and the seek bar.
 */
package com.lanlevik.esgps;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list adapter and the seek bar both index the same mLocations array, so a list position and a
 * seek bar progress name the same point.
 */
public class HistoryActivity extends BaseFragmentActivity implements OnMapReadyCallback {
    /**
     * Handler code for a server reply posted from messageReceived; UPDATE_PLAY_POSITION is the
     * code for one playback step posted from the timer thread.
     */
    public static final int MESSAGE_RECEIVE = 1;
    private static final int UPDATE_PLAY_POSITION = 0;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * the UI thread and may touch views.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * True while the bottom list panel is expanded; setListView reapplies the panel height only in
     * that state.
     */
    private boolean mShowHistoryMenu = false;
    private SeekBar historyControl = null;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * While true, the running timer task stays in its one-second sleep loop and posts no further
     * steps.
     */
    private boolean isPause = false;
    /**
     * True when playback is not running; it also decides whether a row click starts an address
     * lookup.
     */
    private boolean isStop = true;
    private LinearLayout mHistoryLinearLayout;
    private ImageView mBottomTag, mTopTag, mPlay;
    private ListView mHistoryListView;
    /**
     * -1 means the panel height has not been measured for the current adapter; setListView resets
     * it so the next expansion measures the new contents.
     */
    private int mListViewHeight = -1;
    /**
     * Points from the last get_history reply, each an object read for la and ln (coordinates) and
     * tm (a time value).
     */
    private JSONArray mLocations;
    private TextView mDuring, mAddress;
    private TextView textViewMemberName;
    private TextView textMessage;
    /**
     * Start and end of the range; months hold Calendar's zero-based value, hence the +1 wherever
     * they are formatted.
     */
    private int mYear, mMonth, mDay, mYearEnd, mMonthEnd, mDayEnd;
    private View mLoadStatusView;
    private int member_id = 0;
    private GoogleMap myMap;
    /**
     * The single marker that drawMap places at the first point and that row clicks move.
     */
    public Marker myMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.checkOnMessage = true;
        super.onCreate(savedInstanceState);

        super.customActionBar(getString(R.string.history), true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady; requestHistory and drawMap use myMap, so the
        // history is requested once both the map and the service are there.
        mapFragment.getMapAsync(this);

        this.mAddress = (TextView) this.findViewById(R.id.history_address);
        this.setBottomMenu();
        this.setTopMenu();
        // Starts empty so setListView and setSeekBar have an array to bind before any reply
        // arrives.
        this.mLocations = new JSONArray();
        this.init();
        this.setListView();
        this.setSeekBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (resultCode == RESULT_OK) {
            // When the WAIT_MEMBER_SELECT request returns OK, the history is reloaded for the now
            // current member over the same dates.
            if (requestCode == WAIT_MEMBER_SELECT) {
                requestHistory();
            }
        }
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // History is requested only once the service is bound, because the request goes out
        // through mBoundService, and the map is ready; else onMapReady requests it.
        if (myMap != null)
            requestHistory();
    }

    @Override
    protected void messageReceived(JSONObject jsonObject) {
        Log.i("History", "Receive Response");
        // Posting to mHandler makes processMessage run on the UI thread, whichever thread calls
        // this method.
        Message msg = Message.obtain(mHandler, MESSAGE_RECEIVE, jsonObject);
        msg.sendToTarget();
    }

    /**
     * Clears the map, the address and the list, shows the progress view, then sends a get_history
     * request for the current member. processMessage hides the progress view when the reply comes.
     * With no current member, or if building or sending fails, the progress view is hidden at
     * once.
     */
    private void requestHistory() {
        myMap.clear();
        this.mAddress.setText("");
        this.mLocations = new JSONArray();
        this.setListView();
        this.showProgress(true);

        Globals g = (Globals) getApplicationContext();

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonData = new JSONObject();

        try {
            JSONObject current_member = g.GetCurrentMember();
            if (current_member == null) {
                this.showProgress(false);
                return;
            }

            this.textViewMemberName.setText(current_member.getString("name"));
            this.member_id = current_member.getInt("member_id");
            jsonData.put("target", "get_history");
            jsonData.put("imei", current_member.getString("imei"));

            // The range covers whole days: midnight of the start day through the last second of
            // the end day, passed through Util.getUTCDate; e.g. month index 0, day 5 is written as
            // -01-05.
            String startDateStr = String.format(Locale.US, "%d-%02d-%02d  00:00:00", mYear, mMonth + 1, mDay);
            String stopDateStr = String.format(Locale.US, "%d-%02d-%02d  23:59:59", mYearEnd, mMonthEnd + 1, mDayEnd);
            jsonData.put("start_t", Util.getUTCDate(startDateStr));
            jsonData.put("stop_t", Util.getUTCDate(stopDateStr));

            // The request payload is nested as a JSON string under data, not as an object;
            // processMessage parses replies the same way.
            jsonObject.put("data", jsonData.toString());
            mBoundService.SendMessage(jsonObject);
            Log.i("History", "Start Request");

        } catch (Exception ex) {
            ex.printStackTrace();
            this.showProgress(false);
        }
    }

    /**
     * Rebuilds the map from mLocations: one marker with the member's icon at the first point, a
     * red polyline through every point, then a camera move that fits all points. Entries whose la
     * or ln can't be read are skipped.
     */
    private void drawMap() {
        // clear map
        // And rebuild
        myMap.clear();

        // An empty array leaves the map cleared; LatLngBounds.Builder.build throws when no point
        // was included.
        if (this.mLocations.length() == 0)
            return;

        PolylineOptions pl_options = new PolylineOptions();
        pl_options.color(Color.RED);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < this.mLocations.length(); i++) {
            try {
                JSONObject loc_item = this.mLocations.getJSONObject(i);
                LatLng point = new LatLng(loc_item.getDouble("la"), loc_item.getDouble("ln"));
                // The marker starts at the first point; row clicks and playback move it from
                // there.
                if (0 == i) {
                    this.myMarker = myMap.addMarker(new MarkerOptions()
                            .position(point)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(Util.getIcon(this, this.member_id))));
                }
                builder.include(point);
                pl_options.add(point);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Bounds of every included point with 16 pixels of padding.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 16);

        myMap.addPolyline(pl_options);

        myMap.animateCamera(cu);
    }

    /**
     * Both ends of the range start at today, so the first request covers only the current day.
     */
    private void init() {
        // =================================
        // Set current day to show
        // =================================
        Calendar c = Calendar.getInstance(); // initialize with the current time
        this.mYear = this.mYearEnd = c.get(Calendar.YEAR);
        this.mMonth = this.mMonthEnd = c.get(Calendar.MONTH);
        this.mDay = this.mDayEnd = c.get(Calendar.DAY_OF_MONTH);
        this.mDuring = (TextView) this.findViewById(R.id.history_during);
        // Shown as year/month/day~year/month/day, with months shifted from Calendar's zero-based
        // value.
        this.mDuring.setText(String.format(Locale.US, "%d/%02d/%02d~%d/%02d/%02d",
                mYear, mMonth + 1, mDay, mYearEnd, mMonthEnd + 1, mDayEnd));
        this.textViewMemberName = (TextView) this.findViewById(R.id.textViewMemberName);

        this.textMessage = (TextView) findViewById(R.id.date_message);
        this.mLoadStatusView = findViewById(R.id.load_status);

        View imageButton_calendar = this.findViewById(R.id.imageButton_calendar);
        imageButton_calendar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show the Date Picker
                showDatePicker();
            }
        });
    }

    /**
     * Wires the arrow that folds the top group and the play button.
     */
    private void setTopMenu() {
        this.mTopTag = (ImageView) this.findViewById(R.id.history_top_tag);
        this.mTopTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.history_top_group);
                if (layout.getVisibility() == View.VISIBLE) {
                    mTopTag.setImageResource(R.drawable.down_arrow);
                    layout.setVisibility(View.GONE);
                } else {
                    mTopTag.setImageResource(R.drawable.up_arrow);
                    layout.setVisibility(View.VISIBLE);
                }
            }
        });

        this.mPlay = (ImageView) this.findViewById(R.id.history_play);
        this.mPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Play starts the timer from the current seek bar position. Pressing again stops
                // the timer and leaves the seek bar where it is, so the next play continues from
                // that point.
                if (isStop) {// to play
                    mPlay.setImageResource(R.drawable.player_pause);
                    isStop = false;
                    startTimer();

                } else {// to stop
                    mPlay.setImageResource(R.drawable.player_play);
                    isStop = true;
                    stopTimer();
                }
            }
        });
    }

    /**
     * Toggles the bottom list panel between zero height and the height from
     * Util.getTotalHeightofListView, cached in mListViewHeight.
     */
    private void setBottomMenu() {
        this.mHistoryLinearLayout = (LinearLayout) this.findViewById(R.id.history_linear_layout);
        this.mBottomTag = (ImageView) this.findViewById(R.id.history_bottom_tag);
        this.mBottomTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mShowHistoryMenu) {
                    mShowHistoryMenu = false;
                    mBottomTag.setImageResource(R.drawable.up_arrow);
                    mHistoryLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0));
                } else {
                    // Measured lazily on expansion, because setListView resets the cache after
                    // every new adapter.
                    if (mListViewHeight < 0) {
                        mListViewHeight = Util.getTotalHeightofListView(mHistoryListView, 3);
                    }

                    mShowHistoryMenu = true;
                    mBottomTag.setImageResource(R.drawable.down_arrow);
                    mHistoryLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, mListViewHeight));
                }
            }
        });
    }

    /**
     * Binds a fresh LocationListAdapter over the current mLocations and, if the panel is open,
     * resizes it. Runs on creation, when a request starts (empty array) and when a reply arrives.
     */
    private void setListView() {
        mListViewHeight = -1;
        this.mHistoryListView = (ListView) this.findViewById(R.id.history_list_view);
        this.mHistoryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        LocationListAdapter adapt = new LocationListAdapter(this, this.mLocations);
        this.mHistoryListView.setAdapter(adapt);

        if (mShowHistoryMenu) {
            // show Map and list together
            if (mListViewHeight < 0) {
                mListViewHeight = Util.getTotalHeightofListView(mHistoryListView, 3);
            }
            mHistoryLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, mListViewHeight));
        }

        // A row click is the one path that moves the map: it pans the camera, moves the marker and
        // sets the seek bar to the same index. Seek bar releases and playback steps reuse it
        // through performItemClick.
        this.mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    JSONObject loc_item = mLocations.getJSONObject(position);
                    LatLng point = new LatLng(loc_item.getDouble("la"), loc_item.getDouble("ln"));
                    myMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                    if (HistoryActivity.this.myMarker != null)
                        HistoryActivity.this.myMarker.setPosition(point);

                    // Setting the progress fires onProgressChanged, which shows the point's time,
                    // and during playback it is the value updatePosition reads for the next step.
                    historyControl.setProgress(position);
                    mAddress.setText("");
                    Locale locale = Locale.getDefault();
                    // Address lookups run only while playback is stopped, so a running playback
                    // doesn't start a geocoder task every second.
                    if (isStop) {
                        GetAddressTask task = new GetAddressTask(HistoryActivity.this);
                        task.execute(String.valueOf(point.latitude),
                                String.valueOf(point.longitude),
                                locale.getLanguage());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps seek bar progress to indexes in mLocations: the maximum is length minus one, e.g. 120
     * points give 0 to 119. Dragging shows the time of the point under the thumb, and releasing
     * jumps the list and map to it.
     */
    private void setSeekBar() {
        historyControl = (SeekBar) findViewById(R.id.history_bar);
        this.historyControl.setMax(this.mLocations.length() - 1);
        this.historyControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress reported, read when the touch ends.
            int progressChanged = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                textMessage.setVisibility(View.GONE);
                final int position = this.progressChanged;

                // The row view is built only to pass to performItemClick; the click listener
                // ignores it and works from the position.
                final View currentItemView = mHistoryListView.getAdapter().getView(position,
                        null, null);
                mHistoryListView.performItemClick(currentItemView, position, position);
                mHistoryListView.setSelection(position);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                textMessage.setText("");
                textMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                this.progressChanged = progress;
                try {
                    // Progress can exceed the array when mLocations has been replaced but the seek
                    // bar not yet rebuilt; such positions show no time.
                    if (mLocations.length() > progressChanged) {
                        JSONObject loc_item = mLocations.getJSONObject(progressChanged);
                        // tm is read as a long and formatted for display by Util.getLocalCDate.
                        long l_time = loc_item.getLong("tm");
                        String date_str = Util.getLocalCDate(l_time);
                        textMessage.setText(date_str);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One playback step on the UI thread: advances to the next index through a row click, or ends
     * playback and restores the play icon after the last point. E.g. with maximum 119 and progress
     * 119, pos is 120, which exceeds 119, so playback stops.
     */
    private void updatePosition() {
        int pos = historyControl.getProgress() + 1;
        int maxPos = historyControl.getMax();
        if (pos > maxPos) {
            this.isStop = true;
            stopTimer();
            mPlay.setImageResource(R.drawable.player_play);
        } else {
            final View currentItemView = mHistoryListView.getAdapter().getView(pos, null, null);
            mHistoryListView.performItemClick(currentItemView, pos, pos);
            mHistoryListView.setSelection(pos);
        }
    }

    /**
     * Schedules the task to fire first after one second and then every second. Each run only posts
     * UPDATE_PLAY_POSITION, because a TimerTask runs on the Timer's own thread, not the UI thread.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendMessage(UPDATE_PLAY_POSITION);
                    // Sleeps one second after each post and keeps sleeping while isPause is true;
                    // a Timer runs its tasks on one thread, so this also holds back the following
                    // runs.
                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (isPause);
                }
            };
        }
        if (mTimer != null)
            mTimer.schedule(mTimerTask, 1000, 1000);
    }

    /**
     * Cancels and drops both objects, because a cancelled Timer or TimerTask can't be scheduled
     * again; startTimer then builds new ones.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback still running when the screen closes stops with it.
        stopTimer();
    }

    /**
     * Called from the timer thread; the message is handled on the UI thread by mHandler.
     */
    private void sendMessage(int what) {
        Message msg = Message.obtain(mHandler, what);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        myMap = googleMap;
        myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        myMap.getUiSettings().setZoomControlsEnabled(false);

        // Centers the camera on the member's last cached position at zoom 16 before any history
        // arrives.
        LatLng lastPos = loadLastPositionFromCache();
        if (lastPos != null)
            myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPos, 16));
        // The service connected first: its request waited for the map.
        if (mBoundService != null)
            requestHistory();
    }

    /**
     * Handles only replies with no type key whose data string has target get_history; anything
     * else is ignored. A locations array replaces mLocations; a non-empty one rebuilds the map,
     * list and seek bar, and an empty one shows the no-data toast. A count of exactly 6000 also
     * shows the over_query_limit message.
     */
    private void processMessage(JSONObject jsonObject) {
        try {
            if (!jsonObject.has("type") && jsonObject.has("data")) {
                JSONObject jsonData = new JSONObject(jsonObject.getString("data"));
                if (jsonData.has("target") && jsonData.getString("target").equalsIgnoreCase("get_history")) {
                    if (jsonData.has("locations")) {
                        this.mLocations = jsonData.getJSONArray("locations");
                        int locationCnt = this.mLocations.length();
                        if (locationCnt > 0) {
                            this.drawMap();
                            this.setListView();
                            this.setSeekBar();
                            if (6000 == locationCnt)
                                Toast.makeText(getApplicationContext(), getString(R.string.over_query_limit), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Hidden for every get_history reply, with or without a locations array.
                    this.showProgress(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showProgress(final boolean show) {
        this.mLoadStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_history;
    }

    /**
     * Opens a dialog with start and end pickers set to the current range. OK stores both dates,
     * updates the range text and requests the history again; Cancel changes nothing.
     */
    public void showDatePicker() {
        LayoutInflater layoutInflaterAndroid = this.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View datePicker_dialog = layoutInflaterAndroid.inflate(R.layout.date_picker, null);
        builder.setView(datePicker_dialog);

        final DatePicker datePickerStart = (DatePicker) datePicker_dialog.findViewById(R.id.datePickerStart);
        final DatePicker datePickerEnd = (DatePicker) datePicker_dialog.findViewById(R.id.datePickerEnd);

        datePickerStart.init(this.mYear, this.mMonth, this.mDay, null);
        datePickerEnd.init(this.mYearEnd, this.mMonthEnd, this.mDayEnd, null);

        builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set to datePicker
                HistoryActivity.this.mYear = datePickerStart.getYear();
                HistoryActivity.this.mMonth = datePickerStart.getMonth();
                HistoryActivity.this.mDay = datePickerStart.getDayOfMonth();
                HistoryActivity.this.mYearEnd = datePickerEnd.getYear();
                HistoryActivity.this.mMonthEnd = datePickerEnd.getMonth();
                HistoryActivity.this.mDayEnd = datePickerEnd.getDayOfMonth();
                HistoryActivity.this.mDuring.setText(String.format(Locale.US, "%d/%02d/%02d~%d/%02d/%02d",
                        mYear, mMonth + 1, mDay, mYearEnd, mMonthEnd + 1, mDayEnd));
                requestHistory();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialogObj = builder.create();
        // show alert dialog
        alertDialogObj.show();
    }

    /**
     * Reads the member's last position from the EASYTRACKME_LAST_POS preferences, keyed by the
     * member's imei and stored as JSON with latitude and longitude. Returns null when there is no
     * current member, no saved entry, or the JSON can't be read.
     */
    private LatLng loadLastPositionFromCache() {
        // ===========================
        // Load from Shared Preferences
        // ===========================
        try {
            String imei;
            Globals g = (Globals) this.getApplicationContext();
            JSONObject current_member = g.GetCurrentMember();
            if (current_member == null)
                return null;
            imei = current_member.getString("imei");
            SharedPreferences regInfo = this.getSharedPreferences("EASYTRACKME_LAST_POS", Context.MODE_PRIVATE);
            String posInfo = regInfo.getString(imei, "");
            if (posInfo.length() > 0) {
                JSONObject pos_data = new JSONObject(posInfo);
                return new LatLng(pos_data.getDouble("latitude"), pos_data.getDouble("longitude"));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the geocoder lookup off the UI thread and writes the first address line into mAddress.
     * It holds the activity only weakly and skips the update if the activity is gone or finishing.
     */
    private static class GetAddressTask extends AsyncTask<String, Void, String> {
        private final WeakReference<HistoryActivity> activityReference;
        private Geocoder geocoder;

        GetAddressTask(HistoryActivity context) {
            super();
            activityReference = new WeakReference<>(context);
            geocoder = new Geocoder(context, Locale.getDefault());
        }

        /**
         * Look up the address of the given latitude and longitude
         * and return it
         *
         * @return A string containing the address of the location,
         * or an empty string if no address can be found
         * @params params Latitude and longitude as strings
         */
        @Override
        protected String doInBackground(String... params) {

            // Get the location from the input parameter list
            String latitude = params[0];
            String longitude = params[1];

            // Create a list to contain the result address
            List<Address> addresses;
            try {

                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(Double.parseDouble(latitude),
                        Double.parseDouble(longitude), 1);

                /*
                 * If no addresses are found, output an empty string.
                 */
                if ((addresses != null) && (addresses.size() > 0)) {

                    // Only the first line of the first result is shown.
                    return addresses.get(0).getAddressLine(0);
                }
            } catch (Exception exception) {
                /*
                 * Catch network or other I/O problems.
                 */
                exception.printStackTrace();

                return "";
            }
            return "";
        }

        /**
         * Called once doInBackground() completes. Sets the text of
         * the UI element that shows the address.
         */
        @Override
        protected void onPostExecute(String address) {
            HistoryActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.mAddress.setText(address);
            }
        }
    }

    /**
     * Holds the activity weakly, so queued messages such as pending playback steps don't keep a
     * destroyed activity in memory; messages arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<HistoryActivity> mActivity;

        MyHandler(HistoryActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HistoryActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case UPDATE_PLAY_POSITION:
                        activity.updatePosition();
                        break;

                    case MESSAGE_RECEIVE:
                        activity.processMessage((JSONObject) msg.obj);
                        break;
                }
            }
        }
    }
}
