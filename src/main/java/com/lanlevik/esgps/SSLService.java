/*
 * Keeps one TLS connection to a server whose address and port come from the default shared
 * preferences, and carries JSON messages over it for clients bound in the same process. Outgoing
 * messages are encoded by DataParser and queued, and a writer thread drains the queue to the
 * socket. The connection thread reads bytes, cuts them into packets by a parsed length and hands
 * each packet to DataHandle. SendAuthorization must come first: it saves the encoded login, resets
 * the queue and posts checkAuth, which starts a connection thread only when none is running. A
 * rejected login that carries a url and port ends the connection, and reAuth then reconnects with
 * the saved login.
 */
package com.lanlevik.esgps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSLService extends Service {
    /**
     * Filled by the Send methods on any caller thread and drained by the writer thread, which
     * blocks in take; it is cleared when a login is sent and when the writer ends.
     */
    private final BlockingQueue<String> mSendQueue = new LinkedBlockingQueue<String>();

    /**
     * Bound to the looper of the thread that constructs the service, so every posted runnable
     * below runs there rather than on the connection thread.
     */
    private Handler handler = new Handler();

    /**
     * True from the moment a connection thread is started until that thread's finally block, so
     * checkAuth and reAuth never start a second connection.
     */
    private boolean mRun = false;
    /**
     * The read loop continues only while this is true; KeepAlive(true) sets it and stopAlive
     * clears it.
     */
    private boolean mKeepAlive = false;
    /**
     * Set only from the result field of a get_authorization reply, so it keeps its last value
     * across disconnects until the next reply.
     */
    private boolean mAuthorizationPass = false;

    private PrintWriter mOut;

    private DataInputStream mIn;
    private Thread mWriteThread = null;
    private Thread mSslThread = null;
    private final IBinder myBinder = new LocalBinder();
    private SSLSocket socket = null;
    private String uuid = null;
    private String authstr = null;

    private OnMessageReceived mMessageListener = null;
    private OnAuthMessageReceived mAuthMessageListener = null;
    private OnConnectMessageReceived mConnectMessageListener = null;

    /**
     * Marks a connection ended by a redirect reply; it suppresses the failure callback in the
     * connection thread's finally and is cleared again by reAuth.
     */
    private boolean mRedirect = false;

    /**
     * Reports a usable connection only once the server has accepted the login, not merely while a
     * socket is open.
     */
    public boolean isRun() {
        return (mRun && mAuthorizationPass);
    }

    public interface OnMessageReceived {
        public void messageReceived(JSONObject message);
    }

    public interface OnAuthMessageReceived {
        public void authMessageReceived(int auth, boolean expired);
    }

    public interface OnConnectMessageReceived {
        public void connectMessageReceived();
    }

    public void setOnMessageReceived(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    public void setOnAuthMessageReceived(OnAuthMessageReceived listener) {
        mAuthMessageListener = listener;
    }

    public void setOnConnectMessageReceived(OnConnectMessageReceived listener) {
        mConnectMessageListener = listener;
    }

    /**
     * Returns -1 when nothing has been stored yet or the read throws.
     */
    private int loadLastMemberIDFromCache() {
        int last_member_id = -1;
        try {
            SharedPreferences pref = getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID", Context.MODE_PRIVATE);
            last_member_id = pref.getInt("member_id", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return last_member_id;
    }

    /**
     * The login fields are serialized into a string stored under "data" rather than nested as an
     * object. The encoded form is kept in authstr so reAuth can resend it. If encoding yields an
     * empty string, nothing is queued and no connection is started.
     */
    public void SendAuthorization(String account, String password, String gcm_registration_token, byte language) {
        JSONObject data = new JSONObject();
        try {
            data.put("source", "app");
            data.put("uuid", uuid);

            JSONObject auth_data = new JSONObject();
            auth_data.put("target", "get_authorization");
            auth_data.put("user_id", account);
            auth_data.put("password", password);
            if (gcm_registration_token != null)
                auth_data.put("token", gcm_registration_token);
            auth_data.put("os_type", 3);
            auth_data.put("language", language);
            data.put("data", auth_data.toString());

            String send_msg = DataParser.Encode(data);
            if (send_msg.length() > 0) {
                authstr = send_msg;
                // Clearing first makes the login the first message the writer sends on a new
                // connection.
                mSendQueue.clear();
                mSendQueue.add(authstr);
                // When a connection is already running, checkAuth does nothing and the running
                // writer thread sends the queued login.
                handler.post(checkAuth);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds source and uuid to the caller's own object. Messages queued while no connection runs
     * wait for the next writer, unless a later SendAuthorization clears them.
     */
    public void SendMessage(JSONObject jsonobj) {
        try {
            jsonobj.put("source", "app");
            jsonobj.put("uuid", uuid);
            String send_msg = DataParser.Encode(jsonobj);
            if (send_msg.length() > 0) {
                mSendQueue.add(send_msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a keep_alive request that carries only the device id.
     */
    public void SendUUId() {
        JSONObject data = new JSONObject();
        try {
            data.put("source", "app");
            data.put("uuid", uuid);

            JSONObject auth_data = new JSONObject();
            auth_data.put("target", "keep_alive");
            data.put("data", auth_data.toString());

            String send_msg = DataParser.Encode(data);
            if (send_msg.length() > 0) {
                mSendQueue.add(send_msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing both callbacks first stops timers from stacking on repeated calls. For example,
     * after an unbind at t=0, mKeepAlive stays true until t=30 s, so a rebind that calls
     * KeepAlive(true) within that window cancels stopAlive and the connection survives.
     */
    public void KeepAlive(boolean bFlag){
        handler.removeCallbacks(checkAlive);
        handler.removeCallbacks(stopAlive);

        if(bFlag){
            mKeepAlive = true;
            handler.post(checkAlive);
        }
        else {
            handler.postDelayed(stopAlive, 30000);
        }
    }

    /**
     * Reposts itself every 30 s whether or not a connection exists. The heartbeat is only sent
     * while connected and authorized.
     */
    private Runnable checkAlive = new Runnable(){
        @Override
        public void run() {
            Log.i("Service", "checkAlive ");
            if (mAuthorizationPass&&mRun) {
                SendUUId();
            }
            handler.postDelayed(this, 30000);
        }
    };

    private Runnable stopAlive = new Runnable(){
        @Override
        public void run() {
            mKeepAlive = false;
        }
    };

    /**
     * Does not queue the login itself, because SendAuthorization has already placed it in the
     * queue.
     */
    private Runnable checkAuth = new Runnable(){
        @Override
        public void run() {
            Log.i("Service", "checkAuth");
            if(!mRun) {
                mRun = true;
                Log.i("Socket", "execute");
                mSslThread = new Thread(sslConnectionTask);
                mSslThread.start();
            }
        }
    };

    /**
     * Queues the saved login before starting, so the new connection logs in again at the address
     * that DataHandle just stored in preferences.
     */
    private Runnable reAuth = new Runnable(){
        @Override
        public void run() {
            Log.i("Service", "reAuth");
            mRedirect = false;
            if(!mRun) {
                mRun = true;
                Log.i("Socket", "execute");
                mSendQueue.add(authstr);
                mSslThread = new Thread(sslConnectionTask);
                mSslThread.start();
            }
        }
    };

    /**
     * Runs on its own thread for each connection. Only certificates in the bundled BKS store are
     * trusted, and the null key managers mean no client certificate is presented.
     */
    private Runnable sslConnectionTask = new Runnable(){
        @Override
        public void run() {
            try {
                KeyStore trustStore = KeyStore.getInstance("BKS");
                InputStream keyStoreStream = getResources().openRawResource(R.raw.sslsocket2);
                trustStore.load(keyStoreStream, "KEYSTORE_PASSWORD".toCharArray());

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, tmf.getTrustManagers(), null);
                SSLSocketFactory sf = sslContext.getSocketFactory();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SSLService.this);
                String serverAddr = settings.getString("myurl", "server.example");
                int serverPort = settings.getInt("myport", 14005);
                // createSocket connects at once. A failure lands in the outer catch, whose finally
                // reports -1 to the auth listener.
                socket = (SSLSocket) sf.createSocket(serverAddr, serverPort);
                try {
                    if (socket.isConnected()) {
                        if (mConnectMessageListener != null) {
                            mConnectMessageListener.connectMessageReceived();
                        }

                        // bytes holds up to 16384 unread bytes at its front, while buf gathers one
                        // packet, which may span several reads.
                        byte[] bytes = new byte[16384];
                        ByteArrayOutputStream buf = new ByteArrayOutputStream( 1024 * 1024 );
                        mOut =  new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                        mIn = new DataInputStream(socket.getInputStream());

                        // Started only after mOut exists, because the writer writes straight to
                        // it.
                        mWriteThread = new Thread(sslWriteTask);
                        mWriteThread.start();

                        // nStart counts the valid bytes at the front of bytes. Once bParsed is
                        // true, nLength counts the bytes still needed to finish the current
                        // packet.
                        int nStart = 0;
                        int nLength = 0;
                        boolean bParsed = false;
                        // Bytes left after a packet may hold the next whole packet: they are
                        // parsed before reading again.
                        boolean bLeft = false;
                        while (mKeepAlive) {
                            // While leftover bytes are pending, no read is made. A read of -1 at
                            // end of stream, or 0, ends the connection.
                            int nReadLength = bLeft ? 0 : mIn.read(bytes, nStart, 16384 - nStart);
                            if (nReadLength > 0) {
                                nStart += nReadLength;
                            }
                            else if (!bLeft) {
                                Log.i("read", String.valueOf(nReadLength));
                                break;
                            }
                            bLeft = false;
                            if (!bParsed) {
                                // A zero result goes back to read more bytes before trying again.
                                // A negative result ends the connection.
                                nLength = DataParser.ParserPacketLength(bytes, nStart);
                                if (nLength < 0) {
                                    // unknown packet
                                    break;
                                }
                                if (nLength == 0)
                                    continue;
                                // total packet size is the parsed length plus 11
                                nLength = nLength + 11;
                                bParsed = true;
                            }
                            // Example: a parsed length of 20000 gives nLength 20011. A first read
                            // of 16384 bytes all goes to buf, leaving nLength 3627 and nStart 0. A
                            // next read of 5000 bytes finishes the packet with 3627 of them, and
                            // 1373 bytes move to the front.
                            if (nLength > nStart) {
                                buf.write( bytes, 0, nStart );
                                nLength -= nStart;
                                nStart = 0;
                                continue;
                            }
                            nStart -= nLength;
                            buf.write( bytes, 0, nLength );
                            if (nStart > 0) {
                                System.arraycopy( bytes, nLength, bytes, 0, nStart );
                            }
                            buf.flush();
                            // DataHandle returns false only for a redirect reply. Breaking here
                            // closes this socket, and after 1200 ms reAuth starts a new
                            // connection, but only if this thread's finally has already cleared
                            // mRun.
                            if (!DataHandle(buf.toByteArray())) {
                                mRedirect = true;
                                handler.postDelayed(reAuth, 1200L);
                                break;
                            }
                            buf.reset();
                            nLength = 0;
                            bParsed = false;
                            // Setting this makes the next pass parse the leftover bytes without
                            // blocking on a read.
                            bLeft = nStart > 0;
                        }
                    }
                } catch (Exception e) {
                    Log.e("SSL", "S: Error", e);
                } finally {
                    socket.close();
                    keyStoreStream.close();
                }
            } catch (Exception e) {
                Log.e("SSL", "C: Error", e);
            } finally {
                // Every end other than a redirect reports -1 to the auth listener. This includes a
                // quiet end after mKeepAlive is cleared.
                if(!mRedirect) {
                    if(mAuthMessageListener != null) {
                        mAuthMessageListener.authMessageReceived(-1, false);
                        Log.i("auth", "fail");
                    }
                }
                // Wakes the writer if it is blocked in take, so it does not outlive the socket.
                if(mWriteThread!=null) {
                    mWriteThread.interrupt();
                }
                mRun = false;
            }
        }
    };

    /**
     * Writes queued strings in order until take is interrupted. Its finally discards any messages
     * still queued, so they are not carried to a later connection.
     */
    private Runnable sslWriteTask = new Runnable(){
        @Override
        public void run() {
            try {
                while(true) {
                    String send_msg = mSendQueue.take();
                    mOut.write(send_msg);
                    mOut.flush();
                }
            } catch (Exception e) {
            } finally {
                mSendQueue.clear();
            }
        }
    };

    /**
     * Returns false only when a get_authorization reply rejects the login and carries both url and
     * port. Every other case returns true so reading goes on, including an undecodable packet or a
     * caught exception.
     */
    private boolean DataHandle(byte[] packet){
        try {
            JSONObject jsonobj = DataParser.Decode(packet);
            if (jsonobj != null) {
                // A packet carrying another device's uuid, compared without case, is dropped
                // before reaching any listener. A packet with no uuid is processed.
                if (jsonobj.has("uuid") && !uuid.equalsIgnoreCase(jsonobj.getString("uuid"))) {
                    return true;
                }
                if (jsonobj.has("data")) {
                    // The data field is itself a JSON string and is parsed a second time here.
                    JSONObject jsonobjdata = new JSONObject(jsonobj.getString("data"));
                    if (jsonobjdata.has("target") && jsonobjdata.getString("target").equalsIgnoreCase("get_authorization")) {
                        mAuthorizationPass = jsonobjdata.getBoolean("result");
                        if (!mAuthorizationPass && jsonobjdata.has("url") && jsonobjdata.has("port")) {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                            // The flag defaults to true and is written false here, so only the
                            // first redirect rewrites the address. Later redirect replies still
                            // return false and reconnect to the stored address.
                            if (settings.getBoolean("redirect", true)) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("myurl", jsonobjdata.getString("url"));
                                editor.putInt("myport", jsonobjdata.getInt("port"));
                                editor.putBoolean("redirect", false);
                                editor.apply();
                            }
                            return false;
                        }

                        // The badge count goes to the application-wide Globals only when the login
                        // succeeded.
                        if (mAuthorizationPass && jsonobjdata.has("badge")) {
                            Globals g = (Globals) getApplicationContext();
                            g.badge = jsonobjdata.getInt("badge");
                        }

                        if (mAuthMessageListener != null) {
                            // The listener gets 1 on pass and 0 on rejection. The expired argument
                            // reflects only whether the key is present, not its value.
                            mAuthMessageListener.authMessageReceived(mAuthorizationPass ? 1 : 0, jsonobjdata.has("expired"));
                        }
                    }
                    // Groups are handled for any target, not just authorization replies.
                    if (jsonobjdata.has("groups")) {
                        RefreshGroups(jsonobjdata.getJSONArray("groups"));
                    }
                }
                // Every decoded packet that is not filtered out by uuid reaches the listener,
                // including authorization replies.
                if (mMessageListener != null) {
                    Log.i("SSL", jsonobj.toString());
                    mMessageListener.messageReceived(jsonobj);
                }
            }
        } catch (Exception e) {
            Log.e("DataHandle", "S: Error", e);
        }
        return true;
    }

    /**
     * Stores the whole array, then selects the group and member whose member_id equals the cached
     * id. The break exits only the member loop, so a later group holding the same id overwrites
     * the choice and the last match wins. With no match, or with an empty or null array, both
     * selections are cleared.
     */
    private void RefreshGroups(JSONArray groups){
        try {
            int last_member_id = loadLastMemberIDFromCache();
            Globals g = (Globals) getApplicationContext();
            g.GroupMemberJson = groups;
            if(groups != null && groups.length() > 0) {
                boolean found_last = false;
                for (int g_idx = 0; g_idx < groups.length(); ++g_idx) {
                    JSONObject group = groups.getJSONObject(g_idx);
                    if (group.has("members")) {
                        JSONArray members = group.getJSONArray("members");
                        if (members != null && members.length() > 0) {
                            for (int m_idx = 0; m_idx < members.length(); ++m_idx) {
                                JSONObject member = members.getJSONObject(m_idx);
                                if (last_member_id == member.getInt("member_id")) {
                                    g.currentGroupJson = group;
                                    g.currentMemberJson = member;
                                    found_last = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (found_last)
                    return;
            }
            g.currentGroupJson = null;
            g.currentMemberJson = null;
        } catch (Exception e) {
            Log.e("RefreshGroups", "S: Error", e);
        }
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Every client gets the same binder, and through it the same service instance.
        return myBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("Service", "onUnbind " );
        // Returning true lets the system call onRebind for later clients. KeepAlive(false) stops
        // the heartbeat at once and starts the 30 s grace period before the read loop may end.
        KeepAlive(false);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The device's ANDROID_ID is stamped on every outgoing message and used to filter incoming
        // ones.
        uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public class LocalBinder extends Binder {
        /**
         * Gives same-process clients the instance on which to set listeners and send messages.
         */
        public SSLService getService() {
            return SSLService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports -1 before teardown, so listeners treat the end of the service like a failed
        // connection.
        if(mAuthMessageListener != null) {
            mAuthMessageListener.authMessageReceived(-1, false);
        }
        if(mSslThread!=null) {
            mSslThread.interrupt();
        }
        if(mWriteThread!=null) {
            mWriteThread.interrupt();
        }
        // An interrupt does not end a blocked read: closing the socket does.
        try {
            if(socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e("SSL", "close", e);
        }
        mRun = false;

        Log.i("ssl service", "destroy");
        // Removing checkAlive ends the self-reposting heartbeat, and removing reAuth stops a
        // pending reconnect.
        handler.removeCallbacks(checkAlive);
        handler.removeCallbacks(reAuth);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("ssl service", "run");

        // Returns the base class's default start mode unchanged. Starting the service only logs,
        // and connections begin through SendAuthorization.
        return super.onStartCommand(intent, flags, startId);
    }
}
