/*
 * Bound Android service that takes integer commands from clients over a Messenger, turns them into
 * HTTP GET requests to a camera reached over Wi-Fi, and reports results back to every registered
 * client. MessageHandler registers or unregisters reply Messengers, starts a Wi-Fi check, or
 * passes any other code to handleGoProCommand. That method submits a CommandTask to a
 * single-thread executor and waits at most 2000 ms for it. WifiStateReceiver keeps the shared
 * Wi-Fi state fields current, and commands are refused until a CONNECTED broadcast has arrived.
 * Both the handler thread and the executor thread send results through broadcastMessage, which
 * holds a lock on the client list.
 */
package com.cyrero.movetime.wifiwatch.smartband2.gopro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GoProService extends Service {
    // incoming message codes
    private static final int MSG_REGISTER_CLIENT = 65280;
    private static final int MSG_UNREGISTER_CLIENT = 65281;
    private static final int MSG_CHECK_GOPRO_WIFI = 65026;

    // camera commands
    private static final int GetGoProStatus = 65024;
    /**
     * Camera commands other than GetGoProStatus are encoded as urlIndex*256 + paramIndex: 513 =
     * 2*256 + 1 selects commandUrls[2] with suffix "&p=%01", and 512 selects the same URL with
     * "&p=%00".
     */
    private static final int StartVideoRecord = 513;
    private static final int StopVideoRecord = 512;

    // outgoing message codes
    private static final int GOPRO_NOT_CONNECTED = 65280;
    private static final int GOPRO_WIFI_EVENT = 65281;
    private static final int GOPRO_STATE_VALUE = 65282;
    private static final int GOPRO_RECORDING_STATE = 65283;
    private static final int GOPRO_TAKE_PHOTO_STATE = 65284;
    private static final int GOPRO_STOP_RECORDING = 65285;
    private static final int GOPRO_EXI = 65287;

    /**
     * Busy flag from the previous valid status poll; starting at -1 means the first poll with busy
     * 0 or 1 always differs and triggers a notification.
     */
    private int lastBusyState = -1;
    /**
     * Set false by the first status timeout and never set back, so only the first timeout reports
     * GOPRO_STATE_VALUE and every later one reports GOPRO_EXI.
     */
    private boolean firstTimeout = true;
    /**
     * Reply Messengers of bound clients; additions, removals and the send loop lock the list
     * itself because broadcastMessage also runs on the executor thread.
     */
    ArrayList<Messenger> clients = new ArrayList<>();
    private MessageHandler mHandle = new MessageHandler();
    private Messenger messenger = new Messenger(mHandle);
    /**
     * One worker thread, so camera requests run strictly one after another and a new CommandTask
     * waits behind any still running.
     */
    private ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
    private WifiStateReceiver wifiReceiver;
    private WifiManager wifiManager;
    /**
     * The camera's address as the code writes it. The setting PREFERENCE_CAMERA_HOST (host, or
     * host:port) replaces it in every request.
     */
    public static final String DEFAULT_CAMERA_HOST = "10.5.5.9";
    /**
     * Read on every request through cameraHost(), so a changed value applies to the next command
     * without restarting the service.
     */
    public static final String PREFERENCE_CAMERA_HOST = ConstantsCommon.PRE_PREFERENCE + "gopro.host";
    // indexed by command / 256
    private static final String[] commandUrls = {
            "http://10.5.5.9/bacpac/PW?t=",
            "http://10.5.5.9/camera/CM?t=",
            "http://10.5.5.9/bacpac/SH?t=",
            "http://10.5.5.9/camera/PV?t=",
            "http://10.5.5.9/camera/UP?t=",
            "http://10.5.5.9/camera/PT?t=",
            "http://10.5.5.9/camera/WB?t=",
            "http://10.5.5.9/camera/TI?t=",
            "http://10.5.5.9/camera/VV?t=",
            "http://10.5.5.9/camera/CV?t=",
            "http://10.5.5.9/camera/SE?t=",
    };
    // indexed by command % 256
    private static final String[] paramSuffixes = {
            "&p=%00",
            "&p=%01",
            "&p=%02",
            "&p=%03"
    };

    /**
     * Last Wi-Fi state seen by WifiStateReceiver, set to DISCONNECTED in onCreate until a
     * broadcast arrives; read by checkWifiConnection and handleGoProCommand.
     */
    private volatile android.net.NetworkInfo.State mWifiNetworkInfo;
    /**
     * True only after a CONNECTED broadcast and false after CONNECTING, DISCONNECTING or
     * DISCONNECTED; handleGoProCommand sends nothing while it is false.
     */
    private volatile boolean wifiConnected = false;
    GoProStatus goProStatus;
    private Handler mainHandler = new Handler();

    /**
     * Set after every non-status command and after a status reply with an invalid mode, cleared
     * only by a status reply whose mode is 0 to 2. While it is set, non-status commands are
     * skipped, so a good status poll must come between two camera commands.
     */
    private volatile boolean errorMode = false;
    private String password;
    private String ssid;
    public GoProService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("GoProService" ,"MessengerService.onBind()...");
        // Clients reach the service only through this Messenger, whose handler is MessageHandler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("GoProService" , "onCreate");
        mWifiNetworkInfo = android.net.NetworkInfo.State.DISCONNECTED;
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Turns Wi-Fi on if it is off; the resulting network changes arrive at wifiReceiver,
        // registered just above.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            Logger.debug("GoProService" ,"Disconnected");
            wifiManager.setWifiEnabled(true);
        }

        password = "WIFIPASS";
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);
        // Adds a network configuration built from ssid and password; the same password string is
        // also appended after "t=" in every camera request URL.
        wifiManager.addNetwork(wifiConfig);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("GoProService" , "onDestroy");
        // Removing the callback keeps the 4000 ms timeout from firing after destruction, and
        // shutdownNow interrupts a running CommandTask and drops queued ones.
        mainHandler.removeCallbacks(timeoutTask);
        commandExecutor.shutdownNow();
        if(wifiReceiver != null){
            unregisterReceiver(wifiReceiver);
        }
    }

    private void launchWifiPicker(){
        Intent goPro = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
        // A Service is not an Activity context, so the activity must be started in a new task.
        goPro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goPro);
    }

    /**
     * Only DISCONNECTED and CONNECTED are handled. For DISCONNECTED the system Wi-Fi picker opens
     * and a 4000 ms timeout is armed, which WifiStateReceiver cancels on CONNECTED; other states
     * such as CONNECTING do nothing.
     */
    void checkWifiConnection() {
        if (mWifiNetworkInfo == NetworkInfo.State.DISCONNECTED) {
            launchWifiPicker();
            mainHandler.postDelayed(timeoutTask, 4000);
            enableWifi();
        } else if (mWifiNetworkInfo == NetworkInfo.State.CONNECTED) {
            notifyClients(0, GOPRO_WIFI_EVENT);
        }

    }


    /**
     * Fires 4000 ms after checkWifiConnection found Wi-Fi disconnected, unless a CONNECTED
     * broadcast removed it first, and reports GOPRO_STATE_VALUE with arg1 1 and arg2 1.
     */
    private class TimeoutRunnable implements Runnable {

        @Override
        public void run() {
            Logger.debug("GoProService" , "checkWifiConnection time out");
            broadcastMessage(1, 1, GOPRO_STATE_VALUE);

        }
    }

    private TimeoutRunnable timeoutTask = new TimeoutRunnable();

    /**
     * getResponseCode performs the request. Only 200 counts as success, and 403 also opens the
     * Wi-Fi picker. Any other code or an IOException yields false, so the caller skips reading the
     * body.
     */
    boolean checkResponse(HttpURLConnection connection){
        try {
            final int code = connection.getResponseCode();
            switch (code){
                case HttpURLConnection.HTTP_OK:
                    return true;
                case 403:
                    launchWifiPicker();
                    break;
                default:
                    break;
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the handler's thread and blocks it for up to 2000 ms while the CommandTask runs on
     * the executor; on timeout it reports a failure to clients and cancels the task with an
     * interrupt.
     */
    void handleGoProCommand(int command){
        if(!wifiConnected){
            Logger.debug("GoProService" , "network is connecting! Not connected");
            notifyClients(1, GOPRO_NOT_CONNECTED);
            return;
        }
        if(mWifiNetworkInfo == NetworkInfo.State.CONNECTED){
            Logger.debug("GoProService" ,"NetworkInfo.State.CONNECTED");
            notifyClients(0,GOPRO_WIFI_EVENT);
        }
        Logger.debug("GoProService" ,"handle go Pro command");
        FutureTask future = (FutureTask) commandExecutor.submit(new CommandTask(command));
        try{
            future.get(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            future.cancel(true);
        } catch (ExecutionException e) {
            // Reached when CommandTask throws something it does not catch itself, such as an index
            // error when the status reply holds fewer than 31 bytes.
            future.cancel(true);
        } catch (TimeoutException e) {
            Logger.debug("GoProService" ,"handleGoProCommand time out");
            // Every timeout reply carries arg1 1 to mark failure, while the success paths in
            // CommandTask send 0; the status poll also puts 2 in arg2.
            if(command == GetGoProStatus){
                if(firstTimeout){
                    broadcastMessage(1, 2, GOPRO_STATE_VALUE);
                    firstTimeout = false;
                }else {
                    broadcastMessage(1, 2, GOPRO_EXI);
                }
            }else if(command == StartVideoRecord){
                notifyClients(1, GOPRO_RECORDING_STATE);
            }else if(command == 257 || command == 256
                    || command == 258 || command == 259){
                // commands 256..259 report their parameter as the photo state
                broadcastMessage(1, command % 256, GOPRO_TAKE_PHOTO_STATE);
            }else if(command == StopVideoRecord){
                Logger.debug("GoProService" ,"stop video");
                notifyClients(1, GOPRO_STOP_RECORDING);
            }
            future.cancel(true);
        }
    }

    /**
     * Performs one camera request on the executor thread; call() only delegates to execute(),
     * whose Boolean result handleGoProCommand never reads.
     */
    private class CommandTask implements Callable {
        private int command;

        public CommandTask(int command){
            this.command = command;
        }

        public Boolean execute() {
            URL url;
            HttpURLConnection connection = null;
            if (command == GetGoProStatus) {
                // The status URL carries an explicit :80 so the replace below swaps host and port
                // together; with the default preference the result keeps the default host and
                // drops :80.
                final String command = "http://10.5.5.9:80/camera/se?t=" + password;
                try {
                    url = new URL(command.replace(DEFAULT_CAMERA_HOST + ":80", cameraHost()));
                    connection = (HttpURLConnection) url.openConnection();
                    if (checkResponse(connection)) {
                        Logger.debug("GoProService" , "response code ok");
                        final InputStream input = connection.getInputStream();
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[16484];
                        int readNum;
                        while ((readNum = input.read(buffer, 0, buffer.length)) != -1) {
                            outStream.write(buffer, 0, readNum);
                        }
                        outStream.flush();
                        // Bytes are used by position: 1 as mode, 13 and 14 as the two parameters,
                        // 30 as busy, so a reply shorter than 31 bytes throws out of this method.
                        byte[] states = outStream.toByteArray();
                        Logger.debug("GoProService" , "states1 = " + states[1]);
                        goProStatus = GoProStatus.builder(states[1]).
                                setParam1(states[13]).
                                setParam2(states[14]).
                                setBusy(states[30]).
                                build();
                        input.close();
                        // Java bytes are signed, so a raw value of 128 or more reads as negative
                        // and counts as invalid, like 3 and above; clients then get arg2 -1.
                        if (goProStatus.mode < 0 || goProStatus.mode >= 3) {
                            errorMode = true;
                            Logger.debug("GoProService" , " error mode ");
                            broadcastMessage(0,-1, GOPRO_STATE_VALUE);
                        }else {
                            broadcastMessage(0, goProStatus.mode, GOPRO_STATE_VALUE);
                            Logger.debug("GoProService" ,"goProIsbusy = " + lastBusyState);
                            // Clients hear only about changes: busy 1 maps to
                            // GOPRO_RECORDING_STATE and 0 to GOPRO_STOP_RECORDING, while any other
                            // value is stored with no message. For example, -1 then 1 notifies
                            // once, and a repeated 1 stays silent.
                            if (goProStatus.busy != lastBusyState) {
                                if (goProStatus.busy == 1) {
                                    notifyClients(0, GOPRO_RECORDING_STATE);
                                } else if(goProStatus.busy == 0){
                                    notifyClients(0, GOPRO_STOP_RECORDING);
                                }
                                lastBusyState = goProStatus.busy;
                            }
                            errorMode = false;
                        }
                    } else {
                        Logger.debug("GoProService" , "url connection fail");
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if(connection != null){
                        connection.disconnect();
                    }
                }
            }else {
                // While errorMode is set, the whole block is skipped and TRUE is still returned,
                // so the caller cannot tell a skipped command from a sent one.
                if(!errorMode) {
                    // Example: 258 gives urlIndex 1 and paramIndex 2, the second URL with
                    // "&p=%02"; 1300 gives urlIndex 5 and paramIndex 20 and is rejected.
                    final int urlIndex = command / 256;
                    final int paramIndex = command % 256;
                    if (command < 0 || urlIndex >= commandUrls.length
                            || paramIndex >= paramSuffixes.length) {
                        Logger.debug("GoProService" , "unknown command " + command);
                        return Boolean.FALSE;
                    }
                    try {
                        final String commandStr = commandUrls[urlIndex] + password + paramSuffixes[paramIndex];
                        // Only the host is replaced here, so a preference of the form host:port
                        // puts its port into the URL.
                        url = new URL(commandStr.replace(DEFAULT_CAMERA_HOST, cameraHost()));
                        connection = (HttpURLConnection) url.openConnection();
                        if (checkResponse(connection)) {
                            final InputStream is = connection.getInputStream();
                            // The body is closed without being read; only the response code
                            // matters for these commands.
                            is.close();
                        }
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    // This runs after the try block whatever checkResponse returned, so photo
                    // commands report their parameter with arg1 0 even when the request failed.
                    if (command == 257 || command == 256
                            || command == 258 || command == 259) {
                        broadcastMessage(0, command % 256, GOPRO_TAKE_PHOTO_STATE);
                    } else if (command == StopVideoRecord) {

                        Logger.debug("GoProService" ,"stop video");
                    }
                    errorMode = true;
                }
            }
            return Boolean.TRUE;
        }

        @Override
        public Object call() throws Exception {
            return execute();
        }
    }

    /**
     * Passes DEFAULT_CAMERA_HOST as the fallback value to the shared-preference read, which runs
     * fresh for each request.
     */
    private String cameraHost() {
        return MultProcessPrefrecenSharedUtil.read(this, PREFERENCE_CAMERA_HOST, DEFAULT_CAMERA_HOST);
    }

    /**
     * Shorthand for a message whose arg2 is 0.
     */
    void notifyClients(int state, int command){
        broadcastMessage(state, 0 ,command);
    }

    /**
     * Sends what = command, arg1 = state and arg2 = param to each client; for example,
     * broadcastMessage(1, 2, GOPRO_STATE_VALUE) arrives as what 65282, arg1 1, arg2 2.
     */
    void broadcastMessage(int state, int param, int command){
        Logger.debug("GoProService" ,"send message to task" + clients.size());
        // broadcast the message to all registered clients
        synchronized (clients) {
            // Walks backwards so removing an unreachable client at index i does not shift the
            // clients still to be visited.
            for (int i=clients.size()-1; i>=0; i--) {
                try {
                    Logger.debug("GoProService" ,"send message to task " + i);
                    clients.get(i).send(Message.obtain(null, command, state, param));
                } catch (RemoteException e) {
                    // the client can no longer be reached,
                    // remove it from the list
                    clients.remove(i);
                }
            }
        }
    }

    private void enableWifi() {
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            wifiManager.setWifiEnabled(true);
        }
    }



    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo mNetInfo = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            try {
                mWifiNetworkInfo = mNetInfo.getState();
                Logger.debug("GoProService" , "mWifiNetworkInfo: " + mNetInfo.toString());
            }catch (NullPointerException e){
                e.printStackTrace();
            }
            // Only CONNECTED sets wifiConnected and cancels the pending Wi-Fi timeout; states not
            // listed here leave wifiConnected as it was.
            if (mNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                Logger.debug("GoProService" , "GoPRo Connected ");
                notifyClients(0, GOPRO_WIFI_EVENT);
                wifiConnected = true;

                mainHandler.removeCallbacks(timeoutTask);
            } else if (mNetInfo.getState() == NetworkInfo.State.CONNECTING) {
                Logger.debug("GoProService" , "Connecting...");
                wifiConnected = false;
            } else if (mNetInfo.getState() == NetworkInfo.State.DISCONNECTING) {
                Logger.debug("GoProService" , "Disconnecting...");
                wifiConnected = false;
            } else if (mNetInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                Logger.debug("GoProService" , "Disconnected");
                wifiConnected = false;
            }

        }
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("GoProService" ,"handle incoming message");
            Logger.debug("GoProService" ,"command is " + msg.what);
            // Register, unregister and the Wi-Fi check are matched first; every other what value,
            // including unknown ones, goes to handleGoProCommand as a camera command.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    synchronized (clients) {
                        // Duplicates are not filtered, so a client registered twice gets every
                        // message twice; each unregister removes only one matching entry.
                        clients.add(msg.replyTo);
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    synchronized (clients) {
                        clients.remove(msg.replyTo);
                    }
                    break;
                case MSG_CHECK_GOPRO_WIFI:
                    checkWifiConnection();
                    break;
                default:
                    Logger.debug("GoProService" , "default command");
                    handleGoProCommand(msg.what);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by LocaleUtil before the service attaches it, so the service
        // works with the wrapped context from onCreate on.
        super.attachBaseContext(LocaleUtil.wrapContextLocale(base));
    }
}
