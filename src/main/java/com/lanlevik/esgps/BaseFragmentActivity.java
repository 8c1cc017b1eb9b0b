/*
 * Gives FragmentActivity subclasses the same service lifecycle as BaseActivity: a 1.0 font scale,
 * the subclass layout, and an SSLService connection that is bound on resume, released on pause,
 * and wired to authMessageReceived and messageReceived according to two flags. It also differs
 * from BaseActivity: setContentView runs with whatever id the subclass returns, and a service that
 * is not running counts as an auth failure for every subclass. The member button opens
 * MartixActivity, and its answer comes back through onActivityResult under WAIT_MEMBER_SELECT,
 * which subclasses must handle themselves.
 */
package com.lanlevik.esgps;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

/**
 * FragmentActivity counterpart of BaseActivity with the same bind/unbind cycle. The auth hook
 * drops expired, and the action bar can open a member picker.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Request code for the member picker. This class does not override onActivityResult, so
	 * matching this code is left to subclasses.
	 */
	protected static final int WAIT_MEMBER_SELECT = 1;
	/**
	 * Value of the type extra sent to MartixActivity from the member button.
	 */
	protected static final int TYPE_MEMBER = 1;
	protected boolean checkOnAuthMessage = true;
	protected boolean checkOnMessage = false;
	private ServiceConnection mConnection;
	protected SSLService mBoundService;
	/**
	 * True until onResume and again after onPause; it is the only gate on the login redirect.
	 */
	private boolean inBackground = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adjustFontScale(this, getResources().getConfiguration());
		
		// There is no guard on the id here, unlike BaseActivity, so a subclass must always return
		// a valid layout.
		setContentView(this.getLayoutResourceId());
		
		SetServiceConnection();
	}
	
	protected abstract int getLayoutResourceId();
	
	protected void adjustFontScale(Context context, Configuration configuration) {
		// Runs only when the scale differs from 1.0; resetting the scale and setting scaledDensity
		// to plain density keeps text sizes fixed whatever the system font setting.
		if (configuration.fontScale != 1f) {
			configuration.fontScale = 1f;
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if(wm!=null){
				wm.getDefaultDisplay().getMetrics(metrics);
				metrics.scaledDensity = configuration.fontScale * metrics.density;
				context.getResources().updateConfiguration(configuration, metrics);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		inBackground = false;
		Log.i("BaseFragmentActivity", "onResume");
		// Started when Util.checkService returns false, then bound on every resume; this bind is
		// paired with the unbind in onPause.
		if(!Util.checkService(this)){
			startService(new Intent(this, SSLService.class));
		}
		bindService(new Intent(this, SSLService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		inBackground = true;
		if (mConnection != null)
			unbindService(mConnection);
	}

	protected void onServiceConnected(ComponentName className, IBinder service) {

		mBoundService = ((SSLService.LocalBinder)service).getService();
		// There is no LoginActivity exemption here, so any subclass whose service is not running
		// goes straight to authMessageReceived(0).
		if(!mBoundService.isRun()){
			authMessageReceived(0);
			return;
		}

		// Reached only when the service is running.
		mBoundService.KeepAlive(true);

        if(checkOnAuthMessage){
			mBoundService.setOnAuthMessageReceived(new SSLService.OnAuthMessageReceived() {
				@Override
				public void authMessageReceived(int action, boolean expired) {
					// The expired flag from the service is dropped; only the action is passed on.
					BaseFragmentActivity.this.authMessageReceived(action);
				}
			});
		}

	    if(checkOnMessage){
	  		mBoundService.setOnMessageReceived(new SSLService.OnMessageReceived() {
	  			@Override
	  			public void messageReceived(JSONObject msgData) {
	  				BaseFragmentActivity.this.messageReceived(msgData);
	  			}
	  		});
	  	}
	}
	
	protected void authMessageReceived(int action) {
		// 1 means the service authenticated successfully
		if (action != 1) {
			Log.i("BaseActivity", "authMessageReceived fail");
            // Any action other than 1 opens LoginActivity, but only while the activity is in the
            // foreground.
            if(!inBackground){
                startActivity(new Intent(this, LoginActivity.class));
            }
		}
	}

	protected void messageReceived(JSONObject msgData) {

	}

	private void SetServiceConnection(){
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				BaseFragmentActivity.this.onServiceConnected(className, service);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Cleared so that code after a disconnect sees no service until the next
				// connection.
				mBoundService = null;
			}
		};
	}

	protected void customActionBar(String sTitle, boolean everyone){
		ActionBar customBar = getActionBar();	
        if(customBar == null){	
            return;	
        }
        
		customBar.setDisplayShowHomeEnabled(false);
        customBar.setDisplayShowTitleEnabled(false);
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        mTitleTextView.setText(sTitle);
        
        
        View imageButtonHome = mCustomView.findViewById(R.id.imageButton_home);
        imageButtonHome.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseFragmentActivity.this, MainActivity.class);
	            startActivity(intent);
			}
		});
        
        ImageButton imageButtonMembersSelect = (ImageButton)mCustomView.findViewById(R.id.imageButton_tracker_select);
        // When everyone is false the button is hidden, though the click listener below is still
        // attached to it.
        if(!everyone)
        	imageButtonMembersSelect.setVisibility(View.GONE);
        
        imageButtonMembersSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens MartixActivity fullscreen with type TYPE_MEMBER, and the answer returns
				// under request code WAIT_MEMBER_SELECT.
				Intent intent = new Intent(BaseFragmentActivity.this, MartixActivity.class);
				intent.putExtra("fullscreen", true);
            	intent.putExtra("type", TYPE_MEMBER);
				startActivityForResult(intent, WAIT_MEMBER_SELECT);
			}
		});
        
        ImageButton imageButtonLogout = (ImageButton)mCustomView.findViewById(R.id.imageButton_logout);
        imageButtonLogout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseFragmentActivity.this, LoginActivity.class);
				// Logout starts LoginActivity in a new task without finishing this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
			}
		});
        customBar.setCustomView(mCustomView);
        customBar.setDisplayShowCustomEnabled(true);
	}
}
