/*
 * Runs the screen that finds nearby watches over Bluetooth and starts connecting to one. An LE
 * scan and a classic discovery run together in a loop of about 20.5 seconds for up to three
 * minutes. Results go into a list guarded by lock, and a message handler redraws the list at most
 * about once a second. Tapping a row stops scanning and broadcasts connect commands to a
 * background service. The service replies with status broadcasts that retry the connection, show a
 * failure, open the bind screen or move on to the watch screen.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.device;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CoreService;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleDeviceChecker;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.tracker.Tracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.HowUseWatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.WatchActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the paired list in onCreate, syncs the Bluetooth switch on every start and resume, and
 * restarts scanning from onStart and from adapter state broadcasts.
 */
public class AddDeviceGuidActivity_connect extends BaseActivity {

    private final String tag = "AddDeviceGuidTag";
    private boolean bleSupported = true;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothReceiver receiver;
    /**
     * Row maps use these keys; the adapters bind "Name" to add_device_name and "Address" to
     * add_device_address through viewIds, so both arrays must stay in the same order.
     */
    private final String[] mapKeys = {"Name", "Address"};
    private final int nameKeyIndex = 1;
    private final int addressKeyIndex = 0;
    private final int[] viewIds = new int[]{R.id.add_device_name, R.id.add_device_address};
    /**
     * Total scanning window of 180000 ms that resetScan arms before stopAllRunnable ends the
     * start/stop loop.
     */
    private final int scanTimeoutMillis = 3 * 60 * 1000;

    private String selectedAddress = null;
    private String selectedName = null;

    private final int sendCommandDelayMillis = 2000;
    private final int restartDelayMillis = 500;
    private final int discoveryTimeoutMillis = 20 * 1000;
    /**
     * Both scan paths drop results with rssi below this, so -95 is discarded while -90 is kept,
     * because the test is rssi < minRssi.
     */
    private int minRssi = -90;

    private BluetoothDevice pendingDevice;
    private boolean tipShown = false;
    private boolean discovering = false;
    /**
     * Set by connectDevice and cleared by the failure statuses; while it is true, row taps are
     * ignored and updateListView leaves the list unchanged.
     */
    private boolean connecting = false;
    /**
     * Counts resends of connectIntent on status 1; connectDevice resets it to 0, and retryLimit 2
     * allows three resends before failing.
     */
    private int connectRetryCount = 0;
    private final int retryLimit = 2;
    private RelativeLayout infoLayout;
    private ListView deviceInfoList;
    private static int connectCounter = 0;
    private Switch bluetoothSwitch;
    /**
     * Row maps backing the scan list adapter; only updateListView rebuilds it, and resetScan and
     * disableBluetooth empty it.
     */
    private List<HashMap<String, String>> deviceInfoItems;
    /**
     * Every accepted scan result from the LE callback and from classic discovery; adds, clears and
     * entry updates happen under lock.
     */
    private List<DeviceEntry> devices;
    private static int scanCounter = 0;
    private ProgressBar progressBar;
    /**
     * Non-null only while an LE scan started by restartLeScan is active; stopScan sets it back to
     * null, and isScanning reads it.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private final int scanTimeMillis = 90000;
    private ListView pairDeviceList;
    private List<HashMap<String, String>> pairedItems;
    private Button scanButton;
    private Handler handler = null;
    private AlertDialog gpsDialog;
    private TextView searchingTextView = null;
    private TextView statusView;
    private String statusText;
    /**
     * The pending command-2 broadcast, kept so status 1 can resend it; setting it to null stops
     * the delayed first send in connectDevice.
     */
    private Intent connectIntent;
    /**
     * Monitor shared by the UI thread, the LE callback and the receiver for devices, the row lists
     * and DeviceEntry updates.
     */
    private Object lock = new Object();
    /**
     * Copies of devices taken under lock, so sorting and iteration happen without holding the lock
     * while scan callbacks keep adding.
     */
    private List<DeviceEntry> sortedDevices;
    private List<DeviceEntry> scanSnapshot;
    /**
     * Read from the "startBy" extra, default 0; onBackPressed only finishes when it is 1 and
     * otherwise opens WatchActivity.
     */
    private int startBy = 0;
    /**
     * Together with selectedInPaired, it picks the one row in one of the two lists that shows
     * statusText instead of its address; -1 means no row.
     */
    private int selectedPosition = -1;
    private boolean selectedInPaired = false;
    private boolean skipReset = false;
    private UpdateHandler updateHandler = null;

    private Boolean enabledState = Boolean.valueOf(true);
    private TextView openBluetoothTipView;

    /**
     * The three runnables share handler: start schedules stop after 20 s, stop schedules start
     * after 500 ms, and stopAll breaks the loop.
     */
    private StopScanRunnable stopScanRunnable = new StopScanRunnable();
    private StartScanRunnable startScanRunnable = new StartScanRunnable();
    private StopAllRunnable stopAllRunnable = new StopAllRunnable();

    /**
     * Sets up the lists, the views and the update handler before the BLE check, so the screen has
     * working views even when it bails out early.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_guid_activity_connect);

        Intent intent = getIntent();
        startBy = intent.getIntExtra("startBy", 0);

        handler = new Handler();
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();
        // On API level 19 and below the adapter is switched off as the screen opens;
        // checkBluetoothState later picks up the off state once it settles.
        if (Build.VERSION.SDK_INT <= 19)
            bluetoothAdapter.disable();
        // pairedItems must exist before initViews, because DeviceListAdapter marks itself as the
        // paired list by comparing its data with this exact list.
        synchronized (lock) {
            devices = new ArrayList<>();
            pairedItems = new ArrayList<>();
            // The watches paired with the phone, each row with its settings button.
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                if (BleDeviceChecker.isWatchOrGo(device.getName())) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put(mapKeys[0], device.getName());
                    item.put(mapKeys[1], device.getAddress());
                    pairedItems.add(item);
                }
            }
            sortedDevices = new ArrayList<>();
            scanSnapshot = new ArrayList<>();
        }

        // Created before any scan starts, since both scan paths post POLL_VALID_DEVICE to it.
        updateHandler = new UpdateHandler();
        initViews();

        int state = BtStateManager.getInstance().getBleState();

        // -2: BLE is not supported on this device
        if (state == -2) {
            // OK leaves through onBackPressed; the early return skips receiver registration, which
            // is why onDestroy checks receiver for null.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            bleSupported = false;
            builder.setTitle("").setMessage(R.string.string_ble_not_support);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AddDeviceGuidActivity_connect.this.onBackPressed();
                }
            });
            builder.create().show();
            return;
        }

        // One receiver covers connection statuses from the service, adapter on/off changes,
        // classic discovery results and pairing and bond events.
        if (this.receiver == null) {
            this.receiver = new BluetoothReceiver(this);
        }

        this.receiver.registerAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
        this.receiver.registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.receiver.registerAction(BluetoothDevice.ACTION_FOUND);
        this.receiver.registerAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        this.receiver.registerAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    /**
     * On API 23 and up, closes any earlier prompt and, once coarse location is granted, asks the
     * user to turn GPS on when it is off.
     */
    public void showGpsPromptIfNeeded() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (gpsDialog != null && gpsDialog.isShowing()) {
                gpsDialog.cancel();
                gpsDialog = null;
            }

            // Without the permission it returns quietly; onRequestPermissionsResult calls this
            // again after the user answers.
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (!isGpsEnabled(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("").setMessage(R.string.bt_scan_gps_prompt);
                // Cancel leaves the screen through onBackPressed, which also sends the cancel
                // command and stops scanning.
                builder.setNegativeButton(R.string.cancel_label, (dialog, which) ->
                        AddDeviceGuidActivity_connect.this.onBackPressed());
                builder.setPositiveButton(R.string.str_set_bluetooth_open, (dialog, which) ->
                        startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS")));
                gpsDialog = builder.create();
                gpsDialog.show();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        showGpsPromptIfNeeded();
    }

    /**
     * Any exception, such as a missing location service, counts as GPS off, so the prompt is
     * shown.
     */
    public boolean isGpsEnabled(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager.isProviderEnabled("gps");
        } catch (Exception e) {
            Logger.warn(tag, "", e);
            return false;
        }
    }

    /**
     * Empties the scan list and the selection, clears the scan and connect flags, and starts a new
     * scan cycle only when the switch is on.
     */
    private void resetScan() {
        this.scanButton.setVisibility(View.INVISIBLE);
        searchingTextView.setVisibility(View.VISIBLE);
        Logger.info(tag, "yxy clear()+++");
        synchronized (lock) {
            this.deviceInfoItems.clear();
            this.selectedPosition = -1;

            this.devices.clear();
        }
        this.tipShown = false;
        this.discovering = false;
        this.connecting = false;

        ((SimpleAdapter) this.deviceInfoList.getAdapter()).notifyDataSetChanged();
        ((SimpleAdapter) this.pairDeviceList.getAdapter()).notifyDataSetChanged();

        if (bluetoothSwitch.isChecked()) {
            scanButton.setOnClickListener(null);
            scanButton.setVisibility(View.INVISIBLE);

            progressBar.setVisibility(View.VISIBLE);

            // Removing first keeps a single deadline pending; calling at t = 0 and again at t =
            // 60000 ends all scanning at t = 240000, not t = 180000.
            this.handler.removeCallbacks(this.stopAllRunnable);
            this.handler.postDelayed(this.stopAllRunnable, scanTimeoutMillis);

            // Runs on the calling thread at once instead of being posted, so scanning begins
            // before this method returns.
            this.startScanRunnable.run();
        }


    }

    /**
     * Re-checks the adapter 3000 ms later; after onDestroy has set handler to null it does
     * nothing, which ends the polling.
     */
    private void scheduleStateCheck() {
        if (handler == null) return;


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBluetoothState();
            }
        }, 3000);
    }

    private void checkBluetoothState() {
        // While the adapter is turning on or off, keeps polling every 3 s until it reaches ON or
        // OFF.
        if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_OFF &&
                BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
            this.scheduleStateCheck();
        } else {
            // With BLE unsupported the switch is always shown off, whatever the adapter state.
            bluetoothSwitch.setChecked(bleSupported && BluetoothAdapter.getDefaultAdapter().isEnabled());
            if (!bluetoothSwitch.isChecked()) {
                scanButton.setVisibility(View.INVISIBLE);
                searchingTextView.setVisibility(View.INVISIBLE);
            }
            bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The listener removes itself and blocks clicks until the next settled check,
                    // so the programmatic setChecked there cannot fire it again during a toggle.
                    AddDeviceGuidActivity_connect.this.bluetoothSwitch.setClickable(false);
                    AddDeviceGuidActivity_connect.this.bluetoothSwitch.setOnCheckedChangeListener(null);
                    if (isChecked) {
                        AddDeviceGuidActivity_connect.this.enableBluetooth();
                    } else {

                        AddDeviceGuidActivity_connect.this.searchingTextView.setVisibility(View.INVISIBLE);
                        AddDeviceGuidActivity_connect.this.disableBluetooth();
                    }
                    // The adapter change is asynchronous, so the switch is only made clickable
                    // again after a later check sees a settled state.
                    AddDeviceGuidActivity_connect.this.scheduleStateCheck();
                }
            });
            bluetoothSwitch.setClickable(true);
        }
    }

    /**
     * Stops scanning, turns the adapter off, and leaves the screen showing the "open Bluetooth"
     * tip with an empty list.
     */
    private void disableBluetooth() {
        stopScan();
        BluetoothAdapter.getDefaultAdapter().disable();
        progressBar.setVisibility(View.INVISIBLE);
        this.discovering = false;
        synchronized (lock) {
            this.deviceInfoItems.clear();
            this.selectedPosition = -1;

            this.devices.clear();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                ((SimpleAdapter) AddDeviceGuidActivity_connect.this.deviceInfoList.getAdapter()).notifyDataSetChanged();
            }
        });

        scanButton.setText(getString(R.string.string_device_bluetooth_to_search_tips));
        scanButton.setOnClickListener(null);
        this.infoLayout.setVisibility(View.INVISIBLE);

        openBluetoothTipView.setVisibility(View.VISIBLE);


    }

    /**
     * enable() is asynchronous; scanning starts later, when ACTION_STATE_CHANGED reports ON and
     * the receiver posts resetScan.
     */
    private void enableBluetooth() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!defaultAdapter.isEnabled()) {
            defaultAdapter.enable();
        }
        this.scanButton.setVisibility(View.INVISIBLE);
        openBluetoothTipView.setVisibility(View.INVISIBLE);
        infoLayout.setVisibility(View.VISIBLE);

        resetUi();
    }

    /**
     * Binds the views and both adapters, then puts the scan button in its idle "search" state.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.device_name_text_view)).setText(BluetoothAdapter.getDefaultAdapter().getName());
        infoLayout = (RelativeLayout) findViewById(R.id.info_layout);
        searchingTextView = (TextView) findViewById(R.id.searching_device_text_view);
        openBluetoothTipView = (TextView) findViewById(R.id.open_bluetooth_tip_text_view);
        infoLayout.setVisibility(View.VISIBLE);
        openBluetoothTipView.setVisibility(View.INVISIBLE);
        bluetoothSwitch = (Switch) findViewById(R.id.bluetooth_switch);
        this.progressBar = ((ProgressBar) findViewById(R.id.add_device_connect_progressbar));

        this.pairDeviceList = (ListView) findViewById(R.id.pair_device_list_view);
        // The adapter sees pairedItems as its data and marks itself as the paired list, which
        // turns on the settings button on each row.
        this.pairDeviceList.setAdapter(new DeviceListAdapter(this, this.pairedItems, R.layout.add_device_guid_activity_list_view, this.mapKeys, this.viewIds));

        // pairedItems is filled in onCreate just before this call: the paired section shows only
        // when the phone has a paired watch.
        if (this.pairedItems != null && this.pairedItems.size() > 0) {
            this.pairDeviceList.setVisibility(View.VISIBLE);
            findViewById(R.id.pair_device_tip).setVisibility(View.VISIBLE);
            findViewById(R.id.pair_device_divide_line).setVisibility(View.VISIBLE);
        }

        this.deviceInfoList = ((ListView) findViewById(R.id.device_info_list_view));
        this.deviceInfoItems = new ArrayList<>();
        this.deviceInfoList.setAdapter(new DeviceListAdapter(this, this.deviceInfoItems, R.layout.add_device_guid_activity_list_view, this.mapKeys, this.viewIds));

        scanButton = (Button) findViewById(R.id.scan_button);
        resetUi();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(tag, "onActivityResult requestCode = " + requestCode + " ," + resultCode + " data:" + data);

        if (resultCode == -1 && requestCode == 0) {
            return;
        }
    }

    /**
     * Handles a tap on a row: stops scanning, shows the connecting status in the tapped row,
     * remembers its name and address, and starts the connection.
     */
    private void onStartConnect(View view) {
        Logger.debug(tag, "startConnectClick:" + view.getId());
        if (this.connecting)
            return;


        // Removing all three runnables keeps the loop from restarting a scan during the
        // connection; stopScan then halts the scan now running.
        this.handler.removeCallbacks(this.startScanRunnable);
        this.handler.removeCallbacks(this.stopScanRunnable);
        this.handler.removeCallbacks(this.stopAllRunnable);

        stopScan();
        progressBar.setVisibility(View.INVISIBLE);
        searchingTextView.setVisibility(View.INVISIBLE);

        // The MAC address comes from the tapped row's address view, which the adapter filled from
        // the "Address" key.
        TextView addressView = (TextView) view.findViewById(R.id.add_device_address);
        String address = addressView.getText().toString();
        addressView.setVisibility(View.GONE);
        this.statusView = ((TextView) view.findViewById(R.id.add_device_status));
        this.statusView.setVisibility(View.VISIBLE);
        this.statusText = getString(R.string.str_bluetooth_connecting);
        this.statusView.setText(this.statusText);
        progressBar.setVisibility(View.INVISIBLE);
        this.selectedName = ((TextView) view.findViewById(R.id.add_device_name)).getText().toString();
        this.selectedAddress = address;

        connectDevice(address, false);
    }


    /**
     * Clears any bond with the watch, broadcasts command 8 or 6 depending on autoBind, starts the
     * BLE command service after 1 s, and sends the connect command 2 after 2 s.
     */
    private void connectDevice(String macAddress, boolean autoBind) {

        removeBond(macAddress);

        Intent commandIntent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);

        if (autoBind) {
            commandIntent.putExtra("extra.connect.command", 8);
        } else {
            commandIntent.putExtra("extra.connect.command", 6);
        }
        sendBroadcast(commandIntent);

        handler.postDelayed(() -> CoreService.startBleCmdService(getBaseContext()), 1000);

        connectIntent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        connectIntent.putExtra("extra.connect.command", 2);
        connectIntent.putExtra("extra.connect.command.device.address", macAddress);
        connectIntent.putExtra("extra.connect.command.scan.time", 90 * 1000);
        connectIntent.putExtra("extra.connect.command.auto.bind", autoBind);

        // The null check lets sendCancelCommand or a failure status cancel this first send if it
        // happens within the 2 s.
        handler.postDelayed(() -> {
            if (connectIntent != null)
                sendBroadcast(connectIntent);
        }, 2000);

        // The flags are set at once, so a status broadcast that arrives before the delayed send
        // already finds connecting true.
        this.connecting = true;
        this.tipShown = false;
        this.connectRetryCount = 0;

    }


    /**
     * Only a bonded device whose address matches exactly, including case, is unbonded, twice with
     * a 50 ms sleep on the calling thread in between.
     */
    private void removeBond(String macAddress) {
        Logger.debug(tag, "------> ble removeBond address:" + macAddress);
        BluetoothManager mBlManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBlAdapter = mBlManager.getAdapter();

        Set<BluetoothDevice> bondedDevices = mBlAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            if (macAddress.equals(device.getAddress())) {
                Logger.debug(tag, "BluetoothBond : remove " + device.getName() + " " + device.getAddress());
                try {
                    removeBondDevice(device);
                    Thread.currentThread().sleep(50);
                    removeBondDevice(device);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Calls removeBond on the device by reflection; any failure is printed and not thrown, so the
     * connection attempt goes on.
     */
    private void removeBondDevice(BluetoothDevice device) {
        try {
            Logger.info(tag, "removeBond ble device" + device.getAddress());
            Class<?> deviceClass = device.getClass();
            Method removeBondMethod = deviceClass.getMethod("removeBond");
            removeBondMethod.invoke(device);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Idle state: the button restarts a scan through resetScan, and the progress bar and searching
     * text are hidden.
     */
    private void resetUi() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AddDeviceGuidActivity_connect.this.resetScan();
            }
        });
        scanButton.setText(getString(R.string.string_device_bluetooth_to_search_tips));
        this.scanButton.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.searchingTextView.setVisibility(View.INVISIBLE);
        this.discovering = false;
    }

    /**
     * Cancels any pending connection and stops scanning before leaving.
     */
    public void onBackPressed() {
        sendCancelCommand();
        stopScan();
        // With startBy 1 the screen just closes; otherwise WatchActivity is brought forward with
        // clear-top and single-top before closing.
        if (startBy == 1) {
            finish();
        } else {
            startActivity(new Intent(this, WatchActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }
        Logger.debug(this.tag, "onBackPressed");
    }

    public void onBackClick(View view) {
        onBackPressed();
    }


    protected void onDestroy() {
        stopScan();
        if (this.receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Runnables still queued check this field and return, so the scan loop and state polling
        // stop after destruction.
        handler = null;

        super.onDestroy();
    }

    private void sendCancelCommand() {
        // Set to null before broadcasting command 1, so the delayed first send in connectDevice
        // skips.
        connectIntent = null;
        Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        intent.putExtra("extra.connect.command", 1);
        sendBroadcast(intent);
    }

    /**
     * The view argument is not used; this always shows the same DeviceInformationFragment
     * instance.
     */
    private void onDeviceSettingClick(View view) {
        DeviceInformationFragment.getInstance().show(getFragmentManager(), "DeviceInformationFragment");
    }


    /**
     * Opens the bind screen in guide mode with the address from the status-10 broadcast and the
     * name of the tapped row.
     */
    private void goToBind(String address) {

        Intent intent = new Intent(this, AddDeviceGuidActivity_bind.class);
        intent.putExtra("extra.jrdcom.wearable.activity.device.add.device.guide.bind", AddDeviceGuidActivity_bind.BIND_TYPE_GUIDE);
        intent.putExtra("extra.jrdcom.wearable.activity.device.add.device.guide.bind.device.address", address);

        Logger.info(this.tag, "handleNeedBind: mDeviceName:" + this.selectedName);
        intent.putExtra("device_name", this.selectedName);

        startActivity(intent);
    }

    /**
     * Used on status 12; shows HowUseWatchActivity when the GIF setting is on, otherwise
     * WatchActivity, then closes this screen.
     */
    private void navigateToWatch() {
        UserPreferences.init(this);
        if (WatchSettings.getInstance(this).isGifEnabled()) {
            Intent intent = new Intent(this, HowUseWatchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Intent i = new Intent(this, WatchActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        finish();
    }

    /**
     * Runs two messages as a loop: a POLL schedules a refresh, and each refresh schedules the next
     * POLL 10 s later.
     */
    class UpdateHandler extends Handler {
        public void handleMessage(Message msg) {
            // Messages left in the queue after the activity is finishing are dropped.
            if ((isDestroyed()) || (isFinishing()))
                return;
            super.handleMessage(msg);
            switch (msg.what) {
                default:
                    return;
                case POLL_VALID_DEVICE:
                    // Removing pending POLLs folds a burst of scan results into a single check.
                    removeMessages(POLL_VALID_DEVICE);
                    currentTime = System.currentTimeMillis();

                    // throttle list refreshes to at most one per second
                    if ((currentTime - lastUpdateTime) > 1000) {
                        // For example, results at 0 ms and 400 ms: the first passes because
                        // lastUpdateTime starts at 0 and schedules a refresh at 1000 ms, while the
                        // second is skipped.
                        updateHandler.sendEmptyMessageDelayed(UPDATE_LIST_VIEW, 1000);
                        lastUpdateTime = currentTime;
                    }
                    return;

                case UPDATE_LIST_VIEW:
                    updateListView();
                    // The follow-up POLL keeps the list refreshing, so expired entries drop out
                    // even when no new results arrive.
                    sendEmptyMessageDelayed(POLL_VALID_DEVICE, 10 * 1000);
                    return;
            }
        }
    }

    /**
     * Schedules a POLL after 10 s so list refreshes resume once the caller clears connecting, and
     * sets the button to start a new scan.
     */
    private void onConnectFail() {
        Logger.info(this.tag, "==>connectFail");
        this.updateHandler.removeMessages(POLL_VALID_DEVICE);
        this.updateHandler.sendEmptyMessageDelayed(POLL_VALID_DEVICE, 10000L);

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AddDeviceGuidActivity_connect.this.resetScan();
            }
        });
        scanButton.setText(getString(R.string.string_device_bluetooth_to_search_tips));

        this.scanButton.setVisibility(View.VISIBLE);
        this.searchingTextView.setVisibility(View.INVISIBLE);
        this.statusText = getString(R.string.string_nfc_connect_could_not_connect);
        this.statusView.setText(this.statusText);
    }

    /**
     * Same reset as onConnectFail, for status 17, but with the already-logged-in message.
     */
    private void onLoginFail() {
        Logger.info(this.tag, "==>loginFail");
        this.updateHandler.removeMessages(POLL_VALID_DEVICE);
        this.updateHandler.sendEmptyMessageDelayed(POLL_VALID_DEVICE, 10000L);

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AddDeviceGuidActivity_connect.this.resetScan();
            }
        });

        scanButton.setText(getString(R.string.string_device_bluetooth_to_search_tips));
        this.scanButton.setVisibility(View.VISIBLE);
        this.searchingTextView.setVisibility(View.INVISIBLE);
        this.statusText = getString(R.string.login_fail_user_logined);
        this.statusView.setText(this.statusText);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-prompts for GPS on each resume, since the user may have come back from the location
        // settings.
        this.showGpsPromptIfNeeded();

        // The remembered selection is cleared on resume unless skipReset is set, and skipReset
        // itself lasts for one resume only.
        if (!this.skipReset) {
            this.selectedAddress = null;
            this.selectedName = null;
        } else {
            this.skipReset = false;

        }
        this.checkBluetoothState();
    }

    /**
     * Only the LE scan counts; a classic discovery running alone does not make this true.
     */
    private boolean isScanning() {
        return (leScanCallback != null);
    }

    /**
     * Copies devices under lock, then sorts the copy and rebuilds the visible rows on the UI
     * thread.
     */
    private void updateListView() {
        synchronized (lock) {
            sortedDevices.clear();
            sortedDevices.addAll(devices);
        }

        Logger.debug(tag, "updateListview " + connecting);
        // The copy is still taken, but while connecting the rows stay as they are, so the tapped
        // row and its status text do not move.
        if (connecting)
            return;
        // Strongest signal first, so entries at -70, -50 and -60 show as -50, -60, -70.
        Collections.sort(sortedDevices);
        deviceInfoItems.clear();
        // Row positions change after the rebuild, so the old selection index no longer applies.
        selectedPosition = -1;

        int j = 0;
        Iterator iterator = sortedDevices.iterator();
        while (iterator.hasNext()) {
            DeviceEntry entry = (DeviceEntry) iterator.next();
            // expired entries are hidden only while a scan is running
            if ((!entry.isExpired() | !isScanning()))
                j = 1;
            else
                j = 0;
            if (j != 0) {
                HashMap map = new HashMap();
                map.put(this.mapKeys[0], entry.name);
                map.put(this.mapKeys[1], entry.address);
                deviceInfoItems.add(map);
            } else {
                Logger.info(tag, "name:" + entry.name);
            }
        }
        ((SimpleAdapter) deviceInfoList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Starts a classic discovery when the adapter is on and always posts a cancel for 20000 ms
     * later; a missing default adapter throws a NullPointerException, which is only logged.
     */
    private void startDiscoveryWithTimeout() {
        try {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            if (handler != null)
                handler.postDelayed(new Runnable() {
                    public void run() {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    }
                }, discoveryTimeoutMillis);
            return;
        } catch (NullPointerException e) {
            Logger.warn(tag, "", e);
        }
    }

    /**
     * stopScan runs first so no earlier callback is left registered; each cycle registers a new
     * LeScanCallbackImpl.
     */
    private void restartLeScan() {
        Logger.debug(this.tag, "[MSG] reLEScan");
        try {
            if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
                stopScan();

                this.startDiscoveryWithTimeout();
                this.leScanCallback = new LeScanCallbackImpl();

                BluetoothAdapter.getDefaultAdapter().startLeScan(this.leScanCallback);
            }
        } catch (NullPointerException e) {
            Logger.warn(this.tag, "", e);
        }

    }

    /**
     * Cancels the classic discovery and the LE scan if either is running, and does nothing
     * otherwise; errors are only logged.
     */
    private synchronized void stopScan() {
        Logger.debug(this.tag, "[MSG] stopScan");
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter.isDiscovering()) {
                defaultAdapter.cancelDiscovery();
                Logger.debug(this.tag, "cancelDiscovery");
            }
            if (this.leScanCallback != null) {
                defaultAdapter.stopLeScan(this.leScanCallback);
                Logger.debug(this.tag, "stopLeScan");
                this.leScanCallback = null;
            }
        } catch (Exception e) {
            Logger.warn(this.tag, "", e);
        }
    }

    /**
     * Handles classic discovery results from ACTION_FOUND, using the same filter and merge rules
     * as the LE callback, with a few differences.
     */
    private synchronized void onScanResult(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            Logger.info(this.tag, "yxy j = " + scanCounter++);
            // A broadcast without an RSSI extra arrives as 0, which passes this filter.
            if (rssi < minRssi) {
                Logger.info(this.tag, "yxy MINI_RSSI++++");
                return;
            }

            if (devices.size() != 0) {
                boolean isSame = false;

                synchronized (lock) {
                    // Reuses the shared scanSnapshot list, refilled under lock on each call.
                    scanSnapshot.clear();
                    scanSnapshot.addAll(devices);
                }

                Iterator iterator = scanSnapshot.iterator();
                while (iterator.hasNext()) {

                    final DeviceEntry deviceEntry = (DeviceEntry) iterator.next();
                    if (deviceEntry.getDevice().getAddress().equalsIgnoreCase(device.getAddress())) {
                        Logger.info(this.tag, "yxy isSame true" + " Name = " + deviceEntry.getDevice().getName());
                        synchronized (lock) {
                            // A known device only gets a fresh timestamp and RSSI, with no
                            // smoothing here, unlike the LE path.
                            deviceEntry.update(deviceEntry.getDevice().getName(), rssi, false);
                            isSame = true;
                        }
                        break;
                    }
                }
                // A new device is added only if its name matches a watch and the list holds fewer
                // than 80 entries.
                if (!isSame && BleDeviceChecker.isWatchOrGo(device.getName()) && devices.size() < DEVICE_LIST_MAX) {
                    synchronized (lock) {
                        devices.add(new DeviceEntry(device, device.getName(), device.getAddress(), rssi));
                    }
                    Message message = this.updateHandler.obtainMessage();
                    message.what = POLL_VALID_DEVICE;
                    this.updateHandler.sendMessage(message);
                }
                Log.i(tag, "onScan: " + devices.size());
            } else {
                // While the list is empty, any LE or dual-mode device is accepted even if its name
                // does not match, so the first entry may not be a watch.
                if (BleDeviceChecker.isWatchOrGo(device.getName()) || device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    synchronized (lock) {
                        devices.add(new DeviceEntry(device, device.getName(), device.getAddress(), rssi));
                    }
                    Message message = this.updateHandler.obtainMessage();
                    message.what = POLL_VALID_DEVICE;
                    this.updateHandler.sendMessage(message);
                }
            }
        } catch (Exception ex) {
            Logger.error(tag, "", ex);
        }
    }


    /**
     * Upper bound on devices, checked only when a new device joins a non-empty list.
     */
    private static final int DEVICE_LIST_MAX = 80;

    /**
     * If Tracker already holds an address, the screen closes; otherwise a fresh scan starts unless
     * skipReset is set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkBluetoothState();
        if (Tracker.hasAddress(this)) {
            finish();
        } else if (!skipReset) {
            resetScan();
        }
    }

    @Override
    protected void onStop() {
        // Ends the scan loop at once; the idle UI is restored through runOnUiThread.
        stopAllRunnable.run();
        super.onStop();

    }

    /**
     * One scanned device with its last RSSI and last-seen time; sorted in descending RSSI order
     * for display.
     */
    private class DeviceEntry implements Comparable {
        private BluetoothDevice device;
        final String address;
        String name;
        int rssi;
        long timestamp;
        /**
         * An entry not seen for more than 60 s is hidden by updateListView while scanning.
         */
        final int expiryMillis = 60 * 1000;

        @Override
        public int compareTo(Object o) {
            return compareRssi((DeviceEntry) o);
        }

        DeviceEntry(BluetoothDevice device, String name, String address, int rssi) {
            this.device = device;
            this.address = address;
            this.name = name;
            this.rssi = rssi;
            this.timestamp = System.currentTimeMillis();
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        /**
         * With needClear true the timestamp becomes 0, so the entry counts as expired at once;
         * every shown caller passes false.
         */
        public void update(String name, int rssi, boolean needClear) {
            this.name = name;
            this.rssi = rssi;
            if (!needClear)
                this.timestamp = System.currentTimeMillis();
            else
                this.timestamp = 0;
        }

        public boolean isExpired() {
            // With the strict comparison, an entry seen at t is still fresh at t + 60000 ms and
            // expired at t + 60001 ms.
            return expiryMillis < System.currentTimeMillis() - timestamp;
        }

        // sorts by descending signal strength
        public int compareRssi(DeviceEntry other) {
            // For this at -50 and other at -70 it returns -20, so the stronger entry sorts first;
            // RSSI values are small, so the subtraction cannot overflow.
            return other.rssi - rssi;
        }
    }

    /**
     * Starts one scan round if the handler is alive and the adapter is on, then schedules the stop
     * 20 s later.
     */
    private class StartScanRunnable implements Runnable {
        public void run() {
            if (AddDeviceGuidActivity_connect.this.handler == null)
                return;
            Logger.debug(AddDeviceGuidActivity_connect.this.tag, "yxy this is startRunnable");
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                return;
            AddDeviceGuidActivity_connect.this.restartLeScan();
            // Stop then reposts start after 500 ms, so rounds repeat about every 20.5 s until
            // stopAllRunnable removes both.
            AddDeviceGuidActivity_connect.this.handler.postDelayed(AddDeviceGuidActivity_connect.this.stopScanRunnable, 20 * 1000);
        }
    }

    /**
     * Ends the current round and schedules the next start after 500 ms, unless the activity has
     * been destroyed.
     */
    private class StopScanRunnable implements Runnable {
        public void run() {
            if (AddDeviceGuidActivity_connect.this.handler == null)
                return;
            AddDeviceGuidActivity_connect.this.stopScan();
            AddDeviceGuidActivity_connect.this.handler.postDelayed(AddDeviceGuidActivity_connect.this.startScanRunnable, 500);

        }
    }

    /**
     * Removes both loop runnables, stops scanning and restores the idle UI; the 3-minute deadline
     * and onStop both run it.
     */
    private class StopAllRunnable implements Runnable {
        public void run() {
            if (AddDeviceGuidActivity_connect.this.handler != null) {
                AddDeviceGuidActivity_connect.this.handler.removeCallbacks(AddDeviceGuidActivity_connect.this.startScanRunnable);
                AddDeviceGuidActivity_connect.this.handler.removeCallbacks(AddDeviceGuidActivity_connect.this.stopScanRunnable);
            }
            AddDeviceGuidActivity_connect.this.stopScan();
            runOnUiThread(new Runnable() {
                public void run() {
                    AddDeviceGuidActivity_connect.this.resetUi();

                }
            });

            Logger.info(AddDeviceGuidActivity_connect.this.tag, "yxy this is StopAllRunnable");
        }
    }

    /**
     * Row adapter shared by the paired and scanned lists; it adds the tap-to-connect handler, the
     * status text and, on paired rows, the settings button.
     */
    class DeviceListAdapter extends SimpleAdapter {
        private boolean isPairedList = false;
        private RelativeLayout infoLayout;

        public DeviceListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            // This test works only because the paired adapter is built with the same pairedItems
            // object as its data.
            isPairedList = (data == pairedItems);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);

            infoLayout = (RelativeLayout) itemView.findViewById(R.id.device_info_layout);
            // The listener is set again on every bind and keeps that row's position for
            // selectedPosition.
            infoLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (connecting) {
                        return;
                    }
                    selectedPosition = position;
                    selectedInPaired = isPairedList;
                    onStartConnect(view);
                }
            });
            TextView statusView = (TextView) itemView.findViewById(R.id.add_device_status);
            TextView addressView = (TextView) itemView.findViewById(R.id.add_device_address);
            // The position and the list must both match, so the same index in the other list is
            // not marked.
            if (selectedPosition == position && selectedInPaired == isPairedList) {
                statusView.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.GONE);
                statusView.setText(statusText);
            } else {
                addressView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.GONE);
            }
            if (isPairedList) {
                // On paired rows the settings button opens the device information dialog.
                LinearLayout settingLayout = (LinearLayout) itemView.findViewById(R.id.device_setting_layout);
                settingLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        AddDeviceGuidActivity_connect.this.onDeviceSettingClick(infoLayout);
                    }
                });
                settingLayout.setVisibility(View.VISIBLE);
            }
            return itemView;
        }
    }

    /**
     * Its lock is the callback object, not the activity, so it may overlap with onScanResult; the
     * shared data is guarded by lock.
     */
    class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
        public synchronized void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                Logger.info(tag, "yxy j = " + scanCounter++ + " " + device + " " + rssi);
                if (rssi < minRssi) {
                    Logger.info(tag, "yxy MINI_RSSI++++");
                    return;
                }

                if (devices.size() != 0) {
                    boolean isSame = false;
                    List<DeviceEntry> snapshot;
                    synchronized (lock) {
                        snapshot = new ArrayList<>(devices);
                    }

                    for (DeviceEntry entry : snapshot) {
                        if (!entry.getDevice().getAddress().equalsIgnoreCase(device.getAddress()))
                            continue;

                        Logger.info(tag, "yxy isSame true" + " Name = " + entry.getDevice().getName());
                        // ignore small RSSI fluctuations
                        if (Math.abs(entry.rssi - rssi) < 10) {
                            // A stored -60 with a new -65 keeps -60, while a new -72 replaces it;
                            // the timestamp is refreshed either way.
                            rssi = entry.rssi;
                        }
                        synchronized (lock) {
                            entry.update(entry.getDevice().getName(), rssi, false);
                            isSame = true;
                        }
                        break;
                    }

                    // New devices need a matching name and room below the 80-entry limit.
                    if (!isSame && BleDeviceChecker.isWatchOrGo(device.getName()) && devices.size() < DEVICE_LIST_MAX) {
                        synchronized (lock) {
                            devices.add(new DeviceEntry(device, device.getName(), device.getAddress(), rssi));
                        }
                        updateHandler.sendEmptyMessage(POLL_VALID_DEVICE);
                    }
                } else {
                    // Unlike onScanResult, an empty list still needs a matching name here.
                    if (BleDeviceChecker.isWatchOrGo(device.getName())) {
                        synchronized (lock) {
                            devices.add(new DeviceEntry(device, device.getName(), device.getAddress(), rssi));
                        }
                        updateHandler.sendEmptyMessage(POLL_VALID_DEVICE);
                    }

                }
            } catch (Exception ex) {
                Logger.error(tag, "", ex);
            }
        }
    }

    /**
     * Routes connection statuses from the service and system Bluetooth broadcasts into the connect
     * flow and the scan list.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        Context context;

        public BluetoothReceiver(Context context) {
            this.context = context;
        }

        /**
         * Each call registers this same receiver again through ReceiverUtil with a one-action
         * filter.
         */
        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            ReceiverUtil.registerAppReceiver(this.context, this, filter);
        }

        public void onReceive(Context context, Intent intent) {
            Logger.info(AddDeviceGuidActivity_connect.this.tag, "[waveAddDevice]onReceive:" + intent);
            try {
                String action = intent.getAction();
                if (action.equals(BtStateManager.ACTION_BLE_CONNECT_STATUS)) {
                    // A missing status gives -1, which falls into the default branch and is
                    // ignored.
                    int i = intent.getIntExtra("extra.connect.status", -1);
                    Logger.info(tag, "status:" + i);

                    switch (i) {
                        case 0:
                            // Status 0 ends a connection attempt in progress as a failure and
                            // stops any pending send.
                            if (connecting) {
                                onConnectFail();
                                connecting = false;
                                connectIntent = null;
                            }
                            break;

                        case 1:
                            if (connecting) {
                                // Retry trace: with the count at 0, 1 and 2, the intent is resent
                                // and the count goes up; with the count at 3, the attempt fails.
                                if ((connectRetryCount > retryLimit) || (connectIntent == null && pendingDevice == null)) {
                                    onConnectFail();

                                    connecting = false;
                                    connectIntent = null;
                                    pendingDevice = null;

                                } else {
                                    connectRetryCount++;
                                    if (connectIntent != null) {
                                        sendBroadcast(connectIntent);
                                    } else {
                                        onConnectFail();
                                    }
                                }
                            }

                            break;

                        case 7:
                            if (connecting) {
                                // Changes the tapped row's status to the pairing guide text on the
                                // UI thread.
                                runOnUiThread(() -> {
                                    if (statusView != null) {
                                        tipShown = true;
                                        statusText = getString(R.string.smartband_pair_connect_guide_tip1);
                                        statusView.setText(statusText);
                                    }

                                });

                            }
                            break;
                        case 10:
                            String address = intent.getStringExtra("extra.need.bind.device.address");
                            goToBind(address);
                            break;
                        case 12:
                            Logger.info(tag, "yxy BluetoothState.CONNECT_STATE_CONNECTED");
                            navigateToWatch();
                            break;
                        case 17:
                            // Status 17 is handled whether or not a connection is in progress.
                            onLoginFail();
                            connecting = false;
                            connectIntent = null;
                            pendingDevice = null;
                            break;
                        default:
                            break;
                    }

                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    Logger.info(tag, "yxy action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)");

                    // Transitional states are ignored; only settled ON or OFF re-syncs the switch.
                    if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF ||
                            BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled() != bluetoothSwitch.isChecked()) {
                            // When the switch and adapter disagree, the re-check runs at once if
                            // the adapter is on and after 2000 ms if it is off.
                            int i = BluetoothAdapter.getDefaultAdapter().isEnabled() ? 0 : 2000;
                            handler.postDelayed(() -> checkBluetoothState(), i);
                        } else {
                            handler.post(() -> checkBluetoothState());
                        }

                        // reset
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            // After 500 ms a new scan starts if the activity has not been
                            // destroyed meanwhile.
                            handler.postDelayed(() -> {
                                if (handler != null)
                                    resetScan();
                            }, 500);
                        }
                    }

                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing RSSI extra reads as 0.
                    int i = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    Logger.info(AddDeviceGuidActivity_connect.this.tag, "ACTION_FOUND " + device + " " + device.getType() + ", " + device.getName());
                    AddDeviceGuidActivity_connect.this.onScanResult(device, i, null);
                } else if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)
                        && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getBondState();
                }
            } catch (NullPointerException ex) {
                Logger.warn(AddDeviceGuidActivity_connect.this.tag, "", ex);
            }
        }
    }

    /**
     * Message codes for UpdateHandler: 1 asks for a throttled refresh, and 2 rebuilds the list.
     */
    final static int POLL_VALID_DEVICE = 1;
    final static int UPDATE_LIST_VIEW = 2;
    /**
     * Starts at 0, so the first POLL always schedules a refresh; currentTime only holds the time
     * read in handleMessage.
     */
    long lastUpdateTime = 0;
    long currentTime = 0;
}
