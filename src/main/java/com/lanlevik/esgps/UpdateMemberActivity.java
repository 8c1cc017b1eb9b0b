/*
 * Edits a member of a group: it renames the member, optionally moves it to another group, or
 * deletes it after a confirmation dialog. The starting group and member come from Globals;
 * group_id and member_id identify the record, and groupJSON holds a newly chosen target group.
 * MartixActivity is reused as the picker for members, groups and icons, and each result is routed
 * by request code in onActivityResult. Update and delete send one message through the bound
 * service and close at once with RESULT_OK, without waiting for a reply.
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
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMemberActivity extends BaseActivity {

    /**
     * TYPE_ values go to the picker as its "type" extra, while WAIT_ values are the request codes
     * matched in onActivityResult; the two sets are independent, so picking an icon sends type 4
     * under code 2.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_MEMBER = 1;
    private static final int TYPE_ICON = 4;

    private static final int WAIT_GROUP_SELECT = 0;
    private static final int WAIT_MEMBER_SELECT = 1;
    private static final int WAIT_ICON_SELECT = 2;

    /**
     * Set by ProcessMember from the Globals group and member, and sent with every update and
     * delete to identify the record.
     */
    private int group_id;
    private int member_id;

    private TextView textViewGroupName;
    private EditText editTextMemberName;
    private ImageView imageViewIcon;
    /**
     * The group picked through the group selector; it stays null until a group is chosen, and
     * while it is null no move is requested.
     */
    private JSONObject groupJSON = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // ProcessMember runs after init because it writes into views that init looks up.
        // ProcessIcon follows it because the icon is looked up by member_id.
        ProcessMember();
        ProcessIcon();
    }

    @Override
    protected int getLayoutResourceId() {
        // requestWindowFeature must be called before the content view is set, so this method has
        // to run before the layout is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return R.layout.activity_update_member;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case WAIT_GROUP_SELECT:
                    try {
                        // The picker returns the chosen group as a JSON string in the "group"
                        // extra; its group_name is shown at once, and its group_id is used only
                        // when Update is pressed.
                        groupJSON = new JSONObject(intent.getStringExtra("group"));
                        textViewGroupName.setText(groupJSON.getString("group_name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case WAIT_MEMBER_SELECT:
                    // A new member drops any group chosen for the previous one, so that move is
                    // not applied to the new member; name, ids and icon are then reloaded from
                    // Globals.
                    groupJSON = null;
                    ProcessMember();
                    ProcessIcon();
                    break;
                case WAIT_ICON_SELECT:
                    ProcessIcon();
                    break;
            }
        }
    }

    private void init() {
        editTextMemberName = (EditText) findViewById(R.id.editTextMemberName);
        textViewGroupName = (TextView) findViewById(R.id.textViewGroupName);
        imageViewIcon = (ImageView) findViewById(R.id.member_icon);
        findViewById(R.id.select_member).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UpdateMemberActivity.this, MartixActivity.class);
                i.putExtra("type", TYPE_MEMBER);
                i.putExtra("fullscreen", true);
                startActivityForResult(i, WAIT_MEMBER_SELECT);
            }
        });
        findViewById(R.id.select_group).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UpdateMemberActivity.this, MartixActivity.class);
                i.putExtra("type", TYPE_GROUP);
                i.putExtra("fullscreen", true);
                startActivityForResult(i, WAIT_GROUP_SELECT);
            }
        });
        findViewById(R.id.select_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UpdateMemberActivity.this, MartixActivity.class);
                i.putExtra("type", TYPE_ICON);
                i.putExtra("fullscreen", true);
                startActivityForResult(i, WAIT_ICON_SELECT);
            }
        });

        findViewById(R.id.btnUpdate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty name stops the update and marks the field, and nothing is sent.
                    if (TextUtils.isEmpty(editTextMemberName.getText().toString())) {
                        editTextMemberName.setError(getString(R.string.error_field_required));
                        editTextMemberName.requestFocus();
                        return;
                    }

                    JSONObject msg = new JSONObject();
                    JSONObject obj = new JSONObject();

                    obj.put("target", "set_update_member");
                    // new_group_id is added only when a group was picked. group_id still carries
                    // the member's current group, so the message names both the old group and the
                    // new one.
                    if (groupJSON != null) {
                        obj.put("new_group_id", groupJSON.getInt("group_id"));
                    }
                    obj.put("group_id", group_id);
                    obj.put("member_id", member_id);
                    // The icon is always sent as "default", whatever the icon picker showed.
                    obj.put("icon", "default");
                    obj.put("member_name", editTextMemberName.getText().toString());
                    msg.put("data", obj.toString());

                    // The screen reports RESULT_OK and closes right after sending, so the caller
                    // learns only that the request went out, not that it succeeded.
                    mBoundService.SendMessage(msg);
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });

        findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateMemberActivity.this);
                builder.setTitle(getString(R.string.warning));
                builder.setMessage(getString(R.string.delete_member_warning));
                // A null listener on the negative button only dismisses the dialog; deletion
                // happens only through the positive button.
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject msg = new JSONObject();
                            JSONObject obj = new JSONObject();

                            // Identifies the member by its group_id and member_id pair, as set by
                            // ProcessMember.
                            obj.put("target", "set_delete_member");
                            obj.put("group_id", group_id);
                            obj.put("member_id", member_id);

                            msg.put("data", obj.toString());

                            mBoundService.SendMessage(msg);
                            Intent data = new Intent();
                            setResult(RESULT_OK, data);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
            }

        });

        findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });
    }

    private void ProcessIcon() {

        try {
            // Any exception from the lookup is logged, and the image keeps what it showed before.
            Util.setIcon(UpdateMemberActivity.this, imageViewIcon, member_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads the current group and member from Globals into the screen. If either is missing, the
     * screen finishes. A missing key is only logged, and the matching id keeps its earlier value,
     * which starts at 0.
     */
    private void ProcessMember() {

        JSONObject group;
        JSONObject member;
        Globals globals = ((Globals) getApplicationContext());

        group = globals.GetCurrentGroup();
        member = globals.GetCurrentMember();

        if (group != null) {

            try {
                textViewGroupName.setText(group.getString("group_name"));
                group_id = group.getInt("group_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }

        if (member != null) {

            try {
                editTextMemberName.setText(member.getString("name"));
                member_id = member.getInt("member_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }


}
