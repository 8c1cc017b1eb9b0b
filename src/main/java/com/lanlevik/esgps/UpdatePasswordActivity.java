/*
 * Takes a new password typed twice and checks that both entries match and use only letters, digits
 * and underscores. It then sends a set_password request through the bound service and closes with
 * RESULT_OK at once, without waiting for any reply. Cancel closes with RESULT_CANCELED.
 */
package com.lanlevik.esgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {
    private EditText editTextPassword;
    private EditText editTextRetypePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected int getLayoutResourceId() {
        // Android accepts window feature requests only before content is added, so they are made
        // in the call that supplies the layout id.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_update_password;
    }

    private void init() {
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextRetypePassword = (EditText) findViewById(R.id.editTextRetypePassword);

        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String password = editTextPassword.getText().toString();
                    // The match check runs first, so a mismatched pair that also holds illegal
                    // characters shows only the mismatch error.
                    if (!password.equals(editTextRetypePassword.getText().toString())) {
                        editTextPassword.setError(getString(R.string.error_password_not_match));
                        return;
                    }

                    // The star lets an empty password pass, while any other character, such as a
                    // space, is rejected.
                    if( !password.matches("^[a-zA-Z_0-9]*$" ) ){
                        editTextPassword.setError(getString(R.string.error_password_illegal));
                        return;
                    }

                    JSONObject output = new JSONObject();
                    JSONObject data = new JSONObject();

                    data.put("target", "set_password");
                    data.put("password",password);

                    // The inner object goes in as an object here, not as its string form.
                    output.put("data", data);
                    mBoundService.SendMessage(output);

                    // The result Intent carries no extras, so the caller learns only the result
                    // code.
                    Intent data_result = new Intent();
                    setResult(Activity.RESULT_OK, data_result);
                    finish();
                } catch ( JSONException e) {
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
}
