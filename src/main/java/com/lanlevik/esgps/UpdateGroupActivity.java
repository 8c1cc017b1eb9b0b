/*
 * Renames or deletes one group through the bound service. The group comes from Globals' current
 * group, or from a group picked in MartixActivity, which replaces it in groupJSON. Update sends
 * set_update_group with group_id and the edited name. Delete first asks for confirmation and then
 * sends set_delete_group. Both actions return RESULT_OK and close the screen right after sending,
 * without waiting for a reply.
 */
package com.lanlevik.esgps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGroupActivity extends BaseActivity {

    /**
     * Request code for the group picker and the "type" extra sent to MartixActivity; both are 0.
     */
    private static final int WAIT_GROUP_SELECT = 0;
    private static final int TYPE_GROUP = 0;

    private EditText editTextGroupName;
    /**
     * The id of the group shown, taken from groupJSON by ProcessGroup; both update and delete send
     * it.
     */
    private int group_id;
    /**
     * The group being edited. Once it is set, ProcessGroup no longer reads the current group from
     * Globals.
     */
    private JSONObject groupJSON=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
        // init must run first, because ProcessGroup writes into editTextGroupName, which init
        // looks up.
        ProcessGroup();
    }

    @Override
    protected int getLayoutResourceId(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_update_group;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case WAIT_GROUP_SELECT:
                    try {
                        // If the returned text does not parse, groupJSON keeps its previous group
                        // and ProcessGroup shows that one again.
                        groupJSON=new JSONObject(data.getStringExtra("group"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ProcessGroup();
                    break;
            }
        }
    }

    private void ProcessGroup(){
        // Globals is read only when no group has been set yet, normally on the first call from
        // onCreate.
        if (groupJSON==null) {
            Globals gV = ((Globals) getApplicationContext());
            groupJSON = gV.GetCurrentGroup();
        }

        if (groupJSON != null) {
            try {
                editTextGroupName.setText(groupJSON.getString("group_name"));
                group_id=groupJSON.getInt("group_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // With no group available there is nothing to edit, so the screen closes.
            finish();
        }
    }

    private void init() {
        editTextGroupName = (EditText) findViewById(R.id.editTextGroupName);

        findViewById(R.id.select_group).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpdateGroupActivity.this, MartixActivity.class);
                intent.putExtra("type", TYPE_GROUP);
                intent.putExtra("fullscreen", true);
                startActivityForResult(intent, WAIT_GROUP_SELECT);
            }
        });

        findViewById(R.id.btnUpdate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty name shows an error on the field and sends nothing.
                    if (TextUtils.isEmpty(editTextGroupName.getText().toString())) {
                        editTextGroupName.setError(getString(R.string.error_field_required));
                        editTextGroupName.requestFocus();
                        return;
                    }

                    JSONObject msg = new JSONObject();
                    JSONObject json = new JSONObject();

                    json.put("target", "set_update_group");
                    json.put("group_id", group_id);
                    json.put("group_name", editTextGroupName.getText().toString());

                    msg.put("data", json.toString());
                    // The result is set and the screen closed right after sending, so a rejected
                    // rename still reports RESULT_OK.
                    mBoundService.SendMessage(msg);

                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(UpdateGroupActivity.this);
                alert.setTitle(getString(R.string.warning));
                alert.setMessage(getString(R.string.delete_group_warning));

                // A null listener on the negative button just dismisses the dialog, so nothing is
                // sent.
                alert.setNegativeButton(getString(R.string.cancel), null);
                alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject msg = new JSONObject();
                            JSONObject json = new JSONObject();

                            json.put("target", "set_delete_group");
                            // Deletion is identified by group_id alone; the name in the field is
                            // not sent.
                            json.put("group_id", group_id);

                            msg.put("data", json.toString());
                            mBoundService.SendMessage(msg);

                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                alert.show();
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
}
