package com.lanlevik.esgps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

/**
 * The launcher: account and password form. Sign in goes through SSLService; a pass opens the main
 * menu, or the events in badge mode when the server reported a badge.
 */
public class LoginActivity extends BaseActivity {
	private EditText mAccountView;
	private EditText mPasswordView;
	private CheckBox mRememberView;
	private View mLoginFormView;
	private View mLoginStatusView;
	/** True from a sign-in request until its answer; a later -1 (connection closed) is then ignored. */
	private boolean mSigningIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountView = (EditText) findViewById(R.id.account);
		mPasswordView = (EditText) findViewById(R.id.password);
		mRememberView = (CheckBox) findViewById(R.id.checkbox_login);
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);

		SharedPreferences pref = getSharedPreferences("ESGPS", MODE_PRIVATE);
		if (pref.getBoolean("remember", false)) {
			mAccountView.setText(pref.getString("account", ""));
			mPasswordView.setText(pref.getString("password", ""));
			mRememberView.setChecked(true);
		}
		showProgress(false);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_login;
	}

	private void attemptLogin() {
		mAccountView.setError(null);
		mPasswordView.setError(null);
		String account = mAccountView.getText().toString().trim();
		String password = mPasswordView.getText().toString();
		boolean empty = false;
		if (account.length() == 0) {
			mAccountView.setError(getString(R.string.error_field_required));
			empty = true;
		}
		if (password.length() == 0) {
			mPasswordView.setError(getString(R.string.error_field_required));
			empty = true;
		}
		// The service connects after onResume; until then there is nothing to send through.
		if (empty || mBoundService == null)
			return;

		SharedPreferences.Editor editor = getSharedPreferences("ESGPS", MODE_PRIVATE).edit();
		editor.putBoolean("remember", mRememberView.isChecked());
		editor.putString("account", mRememberView.isChecked() ? account : "");
		editor.putString("password", mRememberView.isChecked() ? password : "");
		editor.apply();

		mSigningIn = true;
		showProgress(true);
		mBoundService.SendAuthorization(account, password, null, languageCode());
	}

	/** The device's language: 1 Chinese and 2 Japanese (the app's raw sounds come in those), else 0 English. */
	private static byte languageCode() {
		Locale locale = Locale.getDefault();
		if (locale.getLanguage().equals("zh"))
			return 1;
		if (locale.getLanguage().equals("ja"))
			return 2;
		return 0;
	}

	private void showProgress(boolean show) {
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Called on the socket thread, so the answer moves to the UI thread, where the service has also
	 * stored the badge by then.
	 */
	@Override
	protected void authMessageReceived(final int action, final boolean expired) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mSigningIn)
					return;
				mSigningIn = false;
				showProgress(false);
				if (action == 1) {
					Intent intent;
					if (((Globals) getApplication()).badge > 0) {
						intent = new Intent(LoginActivity.this, EventActivity.class);
						intent.putExtra("badge", true);
					} else {
						intent = new Intent(LoginActivity.this, MartixActivity.class);
					}
					startActivity(intent);
					finish();
				} else if (action == 0) {
					if (expired) {
						mAccountView.setError(getString(R.string.error_account_expired));
						mAccountView.requestFocus();
					} else {
						mPasswordView.setError(getString(R.string.error_incorrect_password));
						mPasswordView.requestFocus();
					}
				} else {
					Toast.makeText(LoginActivity.this, getString(R.string.server_not_available), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
