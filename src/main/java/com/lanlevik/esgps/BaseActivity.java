/*
 * Base for the app's plain activities: it forces a 1.0 font scale, sets the layout the subclass
 * supplies, and keeps an SSLService connection that is bound in onResume and released in onPause.
 * When the connection arrives, onServiceConnected either treats a service that is not running as
 * an auth failure, or keeps it alive and, as checkOnAuthMessage and checkOnMessage direct,
 * forwards its callbacks to authMessageReceived and messageReceived, which subclasses override. An
 * auth failure sends a foreground activity other than LoginActivity to the login screen.
 */
package com.lanlevik.esgps;

import android.app.ActionBar;
import android.app.Activity;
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

import org.json.JSONObject;

public abstract class BaseActivity extends Activity {

	/**
	 * These flags are read each time the service connects, so a subclass must set them before
	 * onResume for them to take effect.
	 */
	protected boolean checkOnAuthMessage = true;
	protected boolean checkOnMessage = false;
	private ServiceConnection mConnection;
	protected SSLService mBoundService;
	/**
	 * True until onResume and again after onPause, so auth failures that arrive while the activity
	 * is hidden do not open the login screen.
	 */
	private boolean inBackground = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adjustFontScale(this, getResources().getConfiguration());

		// A subclass may return 0 or less to skip setContentView. The override is called twice
		// here, so any work it does, such as requesting window features, also runs twice.
		if(this.getLayoutResourceId()>0)
			setContentView(this.getLayoutResourceId());
		
		// The connection object must exist before onResume passes it to bindService.
		SetServiceConnection();
	}
	
	protected abstract int getLayoutResourceId();
	
	protected void adjustFontScale(Context context, Configuration configuration) {
		// Example: a user font scale of 1.3 on a density 2.0 screen becomes 1.0, giving
		// scaledDensity 2.0 instead of 2.6, so text sizes ignore the system setting.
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
		Log.i("BaseActivity", "onResume");
		// The service is started when Util.checkService returns false, and is then bound on every
		// resume; each bind is paired with the unbind in onPause.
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

		// LoginActivity is exempt so it can connect while the service is not yet running; for any
		// other activity this is reported as action 0 with expired false.
		if(!mBoundService.isRun() && !getClass().equals(LoginActivity.class)){
			authMessageReceived(0, false);
			return;
		}

		// Reached only when the service is running or the activity is LoginActivity.
		mBoundService.KeepAlive(true);

        if(checkOnAuthMessage){
			mBoundService.setOnAuthMessageReceived(new SSLService.OnAuthMessageReceived() {
				@Override
				public void authMessageReceived(int action, boolean expired) {
					BaseActivity.this.authMessageReceived(action, expired);
				}
			});
		}
	
	    if(checkOnMessage){
			mBoundService.setOnMessageReceived(new SSLService.OnMessageReceived() {
				@Override
				public void messageReceived(JSONObject msgData) {
					BaseActivity.this.messageReceived(msgData);
				}
			});
		}
	}
	
	/**
	 * The expired flag is not used here, so a subclass must override this method to act on it.
	 */
	protected void authMessageReceived(int action, boolean expired) {
		// 1 means the service authenticated successfully
		if (action != 1) {
			Log.i("BaseActivity", "authMessageReceived fail");

            // There is no redirect from LoginActivity itself, nor while the activity is in the
            // background.
            if(!getClass().equals(LoginActivity.class) && !inBackground){
				startActivity(new Intent(this, LoginActivity.class));
			}
		}
	}

	protected void customActionBar(String sTitle){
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
				Intent intent = new Intent(BaseActivity.this, MainActivity.class);
	            startActivity(intent);
			}
		});
        
        ImageButton imageButtonMembersSelect = (ImageButton)mCustomView.findViewById(R.id.imageButton_tracker_select);
        // In this variant the member picker button is always hidden.
        imageButtonMembersSelect.setVisibility(View.GONE);

        ImageButton imageButtonLogout = (ImageButton)mCustomView.findViewById(R.id.imageButton_logout);
        imageButtonLogout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
				// Logout starts LoginActivity with FLAG_ACTIVITY_NEW_TASK but does not finish this
				// activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
			}
		});
        customBar.setCustomView(mCustomView);
        customBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Does nothing unless a subclass overrides it and also sets checkOnMessage.
	 */
	protected void messageReceived(JSONObject msgData) {

	}

	private void SetServiceConnection(){
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				BaseActivity.this.onServiceConnected(className, service);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Cleared so that code after a disconnect sees no service until the next
				// connection.
				mBoundService = null;
			}
		};
	}
}
