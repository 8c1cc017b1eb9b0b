/*
 * Full-screen screen for reaching the currently selected member's device, by phone call or by SMS,
 * at a number typed in or picked from a phone book. The member's name and imei come from the
 * application-wide Globals. The imei also keys the number remembered in this activity's
 * preferences, so each member gets back its last number. Once the bound service connects, a
 * get_hibernate request is sent. Replies handed to messageReceived go through mHandler to
 * processMessage, which warns when hibernation is enabled. Permission prompts for contacts and
 * calls continue in onRequestPermissionsResult, and a placed call makes the next onResume return
 * RESULT_OK and close.
 */
package com.lanlevik.esgps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class WakeUpActivity extends BaseActivity  {

    /**
     * Sent as the "type" extra when opening MartixActivity to pick a member.
     */
    private static final int	TYPE_MEMBER	=   1;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int	WAIT_MEMBER_SELECT	=   1;
    private static final int	WAIT_BOOK_SELECT	=   2;
    /**
     * Permission request codes, told apart in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONEBOOK   =   3;
    private static final int MY_PERMISSIONS_PHONE_CALL   =   4;
    private TextView			textViewMemberName;
    private EditText 			editTextPhoneNumber;

    /**
     * Set by ProcessMember from the current member. While it is null, the number is neither loaded
     * nor saved.
     */
    private String				imei;

    /**
     * True from launching a call until the next onResume, which uses it to end the activity with
     * RESULT_OK.
     */
    private boolean				bPhoneCall;
    public static final int MESSAGE_RECEIVE = 1;
    /**
     * Built in onCreate, so handleMessage runs on that thread and can show dialogs.
     */
    private Handler mHandler = null;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        checkOnMessage = true;
        super.onCreate(savedInstanceState);
        // Must run before ProcessMember and getRemember, which write to the views looked up here.
        init();

        // show member
        ProcessMember();
        // Depends on the imei that ProcessMember has just set.
        getRemember();
        bPhoneCall = false;
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                    case MESSAGE_RECEIVE:
                        processMessage((JSONObject)msg.obj);
                        break;
                }
            }
        };
    }


    /**
     * requestWindowFeature only takes effect before content is added, so this must be called
     * before the layout is inflated.
     */
    protected int getLayoutResourceId(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return R.layout.activity_wake_up;
    }

    protected void onResume() {
        super.onResume();

        // Returning from the dialer resumes the activity. The flag is cleared first so the result
        // is reported only once.
        if(bPhoneCall)
        {
            bPhoneCall = false;
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Cancelled results change nothing, keeping the current member and number.
        if(resultCode == RESULT_OK){
            switch(requestCode){

                case WAIT_BOOK_SELECT:
                    if(data.hasExtra("phone_number")){

                        String	phoneNumber = data.getStringExtra("phone_number");
                        editTextPhoneNumber.setText(phoneNumber);
                    }
                    break;
                // The picker may have changed the current member, so name and imei are reread and
                // the number for the new imei is loaded.
                case WAIT_MEMBER_SELECT:
                    ProcessMember();
                    getRemember();
                    break;
            }
        }
    }

    /**
     * Reads the key imei + "esgpsPhoneNumber"; an imei of "123" gives "123esgpsPhoneNumber". A
     * missing key yields "", which clears the field.
     */
    private void getRemember()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if(imei != null)
            editTextPhoneNumber.setText(settings.getString(imei + "esgpsPhoneNumber", ""));
    }

    private void setRemember()
    {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

        if(imei != null)
        {
            // Saves the text untrimmed. apply writes in the background without blocking.
            editor.putString(imei + "esgpsPhoneNumber", editTextPhoneNumber.getText().toString());
            editor.apply();
        }
    }

    /**
     * Whitespace-only input counts as empty. In that case a warning dialog is shown and false is
     * returned, so the caller stops.
     */
    private boolean checkPhoneNumber(){

        if(editTextPhoneNumber.getText().toString().trim().length() == 0){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.warning));
            builder.setMessage(getString(R.string.phone_empty));
            builder.setPositiveButton(getResources().getString(R.string.close), null);
            builder.show();

            return false;
        }

        return true;

    }

    private	void init(){

        textViewMemberName	= (TextView)findViewById(R.id.textViewMemberName);
        editTextPhoneNumber = (EditText)findViewById(R.id.editTextPhoneNumber);

        findViewById(R.id.select_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WakeUpActivity.this, MartixActivity.class);

                intent.putExtra("type", TYPE_MEMBER);
                intent.putExtra("fullscreen", true);
                startActivityForResult(intent, WAIT_MEMBER_SELECT);
            }
        });

        findViewById(R.id.select_phone_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Below Android M, permissions are granted at install, so the picker opens
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if  (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // When the permission is missing, the picker is opened later from
                        // onRequestPermissionsResult, once the user grants it.
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                MY_PERMISSIONS_REQUEST_PHONEBOOK);
                    }else{
                        Intent intent = new Intent(WakeUpActivity.this, PhoneBookActivity.class);
                        startActivityForResult(intent, WAIT_BOOK_SELECT);
                    }
                }else{
                    Intent intent = new Intent(WakeUpActivity.this, PhoneBookActivity.class);
                    startActivityForResult(intent, WAIT_BOOK_SELECT);
                }
            }
        });

        findViewById(R.id.btnPhoneCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phoneNumber;
                try{
                    if(!checkPhoneNumber())
                        return;
                    // Saved before the permission check, so the number is kept even if the call
                    // permission is then denied.
                    setRemember();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if  (checkSelfPermission(Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                    MY_PERMISSIONS_PHONE_CALL);
                        }else{
                            // The number is trimmed and prefixed, so " 555 " becomes "tel:555".
                            phoneNumber = "tel:" + editTextPhoneNumber.getText().toString().trim();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));

                            startActivity(intent);
                            bPhoneCall = true;
                        }
                    }else{
                        phoneNumber = "tel:" + editTextPhoneNumber.getText().toString().trim();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));

                        startActivity(intent);
                        bPhoneCall = true;
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnSendSMS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(!checkPhoneNumber())
                        return;
                    setRemember();

                    // Unlike the call path, the SMS address uses the untrimmed text.
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + editTextPhoneNumber.getText().toString()));

                    // The fixed body is placed as the "sms_body" extra for the messaging app.
                    sendIntent.putExtra("sms_body", "PWD000000;POS;");

                    startActivity(sendIntent);

                    // The SMS path finishes right after opening the composer. It does not wait for
                    // onResume the way the call path does.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    /**
     * Wraps the request object as a JSON string inside the "data" field of the outer message.
     * processMessage unpacks replies with that same shape.
     */
    private void requestHibernate(){
        JSONObject msg	= new JSONObject();
        JSONObject data	= new JSONObject();
        try {
            data.put("target", "get_hibernate");
            data.put("imei", imei);

            msg.put("data", data.toString());
            mBoundService.SendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onServiceConnected(ComponentName name, IBinder service){
        super.onServiceConnected(name, service);
        // Sent only once the service is bound, since mBoundService is needed to deliver it.
        requestHibernate();
    }

    @Override
    protected void messageReceived(JSONObject msg) {
        // Hands the message to mHandler, so processMessage runs on the thread that created the
        // handler in onCreate.
        Message.obtain(mHandler, MESSAGE_RECEIVE, msg).sendToTarget();
    }

    private void processMessage(JSONObject response){
        JSONObject data;
        try{
            if(response.has("data")){
                // The "data" value is itself a JSON string, so it is parsed a second time.
                data	= new JSONObject(response.getString("data"));
                // Only get_hibernate replies are acted on; any other target is ignored.
                if(data.has("target") && data.getString("target").equalsIgnoreCase("get_hibernate")) {
                    if(data.getBoolean("result")) {
                        int enable = data.getInt("enable");

                        // Only an enable of exactly 1 shows the warning; any other value shows
                        // nothing.
                        if(enable ==1){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setTitle(getString(R.string.warning));
                            builder.setMessage(getString(R.string.hibernate_alert));
                            builder.setPositiveButton(getResources().getString(R.string.close), null);
                            builder.show();
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private	void ProcessMember(){

        JSONObject 	currentMember	= ((Globals)getApplicationContext()).GetCurrentMember();

        // With no current member the activity finishes. onCreate still runs its remaining
        // statements afterwards.
        if(currentMember != null) {

            try {
                textViewMemberName.setText(currentMember.getString("name"));
                // If "name" is missing, getString throws first, and imei keeps its previous value.
                imei = currentMember.getString("imei");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
            finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String	phoneNumber = "";

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_PHONEBOOK: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(WakeUpActivity.this, PhoneBookActivity.class);
                    startActivityForResult(intent, WAIT_BOOK_SELECT);
                }
                return;
            }
            case MY_PERMISSIONS_PHONE_CALL:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try{
                        // Places the call with the number that was already checked and saved
                        // before the prompt.
                        phoneNumber = "tel:" + editTextPhoneNumber.getText().toString().trim();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));

                        startActivity(intent);
                        bPhoneCall = true;
                    }catch(SecurityException ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
