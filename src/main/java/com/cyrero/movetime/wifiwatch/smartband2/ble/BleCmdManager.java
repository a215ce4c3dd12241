/*
 * Runs the BLE command link to a band as a process-wide singleton. connect() opens a GATT client
 * with GattEventCallback. On each fresh connection it restarts the write and notify threads,
 * builds a new cmdQueue and schedules service discovery, which picks the rx and tx
 * characteristics. sendCommand and the request methods wrap a payload into a sid-tagged packet.
 * CmdContext splits it into 20-byte chunks and writes the first one; each successful
 * characteristic write posts to WriteHandler for the next chunk. Incoming notifications are
 * reassembled by NtfContext: ack messages complete or resend queued commands, and other messages
 * go to NotifyHandler. currentCmd, lastCmd, cmdQueue and cmdQueueTimer are shared across the GATT,
 * handler and timer threads through lock.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

// ======================================================================================
//  BleCmdManager
//  BLE command/transport layer: sid management, packet assembly, resend timers,
//  GATT callbacks, and connection priority control.
// ======================================================================================
public class BleCmdManager {

    private static final String tag = "ST/" + BleCmdManager.class.getSimpleName();

    // =========================================================
    //  UUID 常量
    // =========================================================

    // "0000fff0-0000-1000-8000-00805f9b34fb"
    public static final UUID legacyServiceUuid = UUID
            .fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    // "0000fff4-0000-1000-8000-00805f9b34fb"
    public static final UUID legacyRxCharUuid = UUID
            .fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    // "0000fff1-0000-1000-8000-00805f9b34fb"
    public static final UUID legacyTxCharUuid = UUID
            .fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    // "bfcce9a0-e479-11e3-ac10-0800200c9a66");
    public static final UUID serviceUuid = UUID
            .fromString("bfcce9a0-e479-11e3-ac10-0800200c9a66");
    // "bfcce9a1-e479-11e3-ac10-0800200c9a66");
    public static final UUID txCharUuid = UUID
            .fromString("bfcce9a1-e479-11e3-ac10-0800200c9a66");
    // "bfcce9a2-e479-11e3-ac10-0800200c9a66");
    public static final UUID rxCharUuid = UUID
            .fromString("bfcce9a2-e479-11e3-ac10-0800200c9a66");

    // ======= Heart Rate / Other Services =======

    // "0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateServiceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    // "00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateMeasurementUuid = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    // "00002a38-0000-1000-8000-00805f9b34fb");
    public static final UUID bodySensorLocationUuid = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");

    // "00002a39-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateControlPointUuid = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    // Client Characteristic Configuration descriptor
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // ======= GATT 标准 Service / Characteristic（内部用）=======
    // 00001800-0000-1000-8000-00805f9b34fb
    private static final UUID genericAccessServiceUuid = UUID
            .fromString("00001800-0000-1000-8000-00805f9b34fb");
    // 00002a00-0000-1000-8000-00805f9b34fb
    private static final UUID deviceNameCharUuid = UUID
            .fromString("00002a00-0000-1000-8000-00805f9b34fb");

    // =========================================================
    //  静态字段
    // =========================================================

    private static BleCmdManager instance;

    /** 以下 public static 字段供外部读取 */
    public static boolean highSpeedMode = false;
    /**
     * Set together with highSpeedMode by enableHighSpeedMode, from SystemClock.elapsedRealtime, so
     * it counts time since boot rather than wall-clock time.
     */
    public static long highSpeedStartTime = 0;
    /**
     * Starts at 200 and only enableHighSpeedMode changes it, to 3000; it is static, so the value
     * outlives a destroyed instance.
     */
    public static int ackTimeoutMs = 200;

    public static long lastSendTime = 0;
    public static long lastAckTime = 0;

    // =========================================================
    //  BLE 关键对象
    // =========================================================

    /** Android BluetoothGatt */
    private BluetoothGatt gatt;

    /** 连接设备 */
    private BluetoothDevice device;

    /** 设备地址缓存 */
    private String deviceAddress;

    /** 写命令 characteristic */
    private BluetoothGattCharacteristic txChar;

    /** 通知 characteristic */
    private BluetoothGattCharacteristic rxChar;

    /** 上层回调：connect/disconnect、notification、resend 等 */
    private BleControl callback;

    // =========================================================
    //  状态位
    // =========================================================

    /** 始终为 true，本类内部未使用 */
    private final boolean enabled = true;

    /** GATT 当前连接状态：DISCONNECTED/CONNECTING/CONNECTED/DISCONNECTING */
    private int connectState;

    /** 是否已完成版本校验 */
    private boolean versionChecked = false;

    public int mode = 1;

    // =========================================================
    //  Handler / Thread（内部队列与通知派发）
    // =========================================================

    /** 命令队列 handler（写入 characteristic） */
    private Handler writeHandler;

    /** 通知队列 handler（把 NtfContext 投递给 callback） */
    private Handler notifyHandler;

    /** writeHandler / notifyHandler 所在的两个 HandlerThread */
    private HandlerThread writeThread;
    private HandlerThread changeThread;

    /** 内部 handler（断开处理/服务发现/读设备名/读 rssi） */
    private final HandlerThread handlerThread;
    /**
     * Created once in the constructor and quit only in destroy; unlike writeHandler it survives
     * reconnects, so delayed MSG_DISCONNECTED and discovery messages posted for one connection can
     * still run after a new connect.
     */
    private final Handler handler;

    // =========================================================
    //  Command 发送与 ACK 管理
    // =========================================================

    /** pending 命令列表（本类未使用） */
    private List<Object> pendingCommands = new ArrayList<>();

    /** 当前正在发送/等待 ack 的 cmd */
    private CmdContext currentCmd;

    /** 最近一次发送的 cmdCtx（ack 回来时补偿查找用） */
    private CmdContext lastCmd;

    /** 待重传/待 ack 的 cmd 队列：key=sid */
    private SparseArray<CmdContext> cmdQueue;

    /** 20 秒后强制清空 cmdQueue 的定时器 */
    // set, cancelled and cleared on the write, notify, schedule and its own threads: only under lock
    private Timer cmdQueueTimer;
    /**
     * Built by isNeedResend and fires once after 20 s; cancelled early by a successful ack in
     * onCharacteristicChanged and by startResendTimer each time a command finishes writing.
     */
    private TimerTask cmdQueueTimerTask;

    // =========================================================
    //  内部同步与统计
    // =========================================================

    /** 用 synchronized(lock) 资源互斥，保护 currentCmd / cmdQueue 的并发修改 */
    private Object lock = new Object();

    /** 已写出的字节数（用于 reportSample） */
    private int bytesWritten;

    /** 速度统计的起点时间 */
    private long speedStartTime;

    /** 等待 ack 的起始时间（用于诊断） */
    private long ackWaitStart;

    /** writeCharacteristic 失败次数 */
    private int writeFailCount;

    /** notification 组包上下文 */
    private NtfContext ntfContext;

    /** GATT callback 实例 */
    private BluetoothGattCallback gattCallback;

    // =========================================================
    //  设备名与重试计数
    // =========================================================

    private String deviceName = null;

    /** service discovery 重试次数 */
    private int discoverRetries = 0;

    /**
     * handleServices sets this back to false on every discovery, so onDescriptorWrite reports
     * onNotificationEnabled at most once per discovery pass.
     */
    private boolean descriptorWritten = false;

    /**
     * Nothing in this class assigns it, so isNeedResend looks up the current sequence number
     * itself, masked to 16 bits.
     */
    private int sidOffset = 0;

    /**
     * Overwritten on every onConnectionStateChange before the new state is examined, so after a
     * drop it holds the status that came with the disconnect.
     */
    private int lastGattStatus = 0;

    // =========================================================
    //  Handler message what 常量
    // =========================================================

    private static final int MSG_DISCONNECTED = 1;
    /**
     * Posted 15 s after a connection as a fallback that runs handleServices even if
     * onServicesDiscovered never arrives; handleServices removes it once both characteristics are
     * found.
     */
    private static final int MSG_DISCOVER_SERVICES = 2;
    /**
     * This and MSG_READ_RSSI only route readDeviceName/readRssi onto the manager's handler thread;
     * their results still arrive through GattEventCallback.
     */
    private static final int MSG_READ_DEVICE_NAME = 3;
    private static final int MSG_READ_RSSI = 4;

    // =========================================================
    //  getInstance / setCallback
    // =========================================================

    public static BleCmdManager getInstance() {
        // destroy takes the same class lock and sets instance to null, so creation and teardown
        // cannot interleave; the next getInstance after a destroy builds a new manager with a new
        // handler thread.
        synchronized (BleCmdManager.class) {
            if (instance == null)
                instance = new BleCmdManager();
            return instance;
        }
    }

    /**
     * destroy succeeds only when it is passed an object equal to the callback set here, so the
     * owner of the callback controls teardown.
     */
    public void setCallback(BleControl callback) {
        this.callback = callback;
    }

    // =========================================================
    //  写队列 / 通知队列（HandlerThread 化）
    // =========================================================

    /**
     * Write handler：负责把 currentCmd 的下一包写入 GATT characteristic
     */
    class WriteHandler extends Handler {
        WriteHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message writes at most one chunk. The next message comes only from a successful
            // onCharacteristicWrite on txChar, so chunks go out one per completed write.
            // Everything runs under lock because sendCommand tasks, timers and GATT callbacks
            // replace currentCmd concurrently.
            try {
                synchronized (lock) {
                    // A null currentCmd happens after a failed write, after an ack packet
                    // finished, or after clearCurrentCmd; the message then only calls stopScan.
                    if (currentCmd == null) {
                        if (callback != null)
                            callback.stopScan();
                        return;
                    }

                    // 取下一包 frame 写出
                    byte[] pkt = currentCmd.nextPacket();
                    // On a failed write the command fails with error 1, which also cancels its
                    // timers and removes it from cmdQueue; clearing currentCmd lets canSend accept
                    // the next command.
                    if (pkt != null) {
                        Logger.verbose(tag, "ready to sendDataToTarget WriteHandler :");
                        if (!writeBytes(pkt)) {
                            currentCmd.onFailure(1);
                            currentCmd = null;
                        }
                        return;
                    }

                    // 该 CmdContext 已全部写完：统计速度，启动重发定时器，清空 currentCmd
                    int sid = currentCmd.getSid();
                    int size = currentCmd.data.length;
                    // bytesWritten accumulates over every command since the last resetSpeedTrace,
                    // so the reported speed is an average for the whole window, not for this
                    // command.
                    bytesWritten += currentCmd.data.length;
                    long nowt = System.currentTimeMillis();
                    long dura = nowt - speedStartTime;

                    int speed = 0;
                    // Bytes per second over the window, for example 600 bytes written 300 ms after
                    // speedStartTime gives 600*1000/300 = 2000; a zero-length window reports 0.
                    if (dura > 0)
                        speed = (int) (bytesWritten * 1000 / dura);

                    // For ack packets hasData is false, so no resend timer starts; for data
                    // packets the resend timer also cancels any running 20 s cmdQueue timer before
                    // isNeedResend below may arm a new one.
                    currentCmd.startResendTimer();
                    // Clearing currentCmd here lets canSend accept the next command while this one
                    // waits for its ack in cmdQueue.
                    currentCmd = null;

                    // 如果队列里仍有待 ack 的命令，则不更新 ackWaitStart
                    if (isNeedResend()) {
                        Logger.verbose(tag, "should wait ack,can't send next cmd pkt");
                    } else {
                        // ackWaitStart is the reference point that the CmdContext trace log uses
                        // for its ack_to_write figure; it moves only when the current sequence has
                        // no queued entry.
                        ackWaitStart = nowt;
                    }

                    if (callback != null) {
                        callback.stopScan();
                        callback.reportSample(speed, dura, bytesWritten);
                    }

                    // Only commands larger than 200 bytes written slower than 2000 B/s are logged
                    // at info level; everything else is logged at debug.
                    if (size > 200 && speed < 2000) {
                        Logger.info(tag, "[SpeedTrace]" +
                                String.format(BleUtils.now() + " (%d) speed:%d B/s,Size: %d B,Time: %d ms",
                                        sid, speed, bytesWritten, dura));
                    } else {
                        Logger.debug(tag, "[SpeedTrace]" +
                                String.format(BleUtils.now() + " (%d) speed:%d B/s,Size: %d B,Time: %d ms",
                                        sid, speed, bytesWritten, dura));
                    }

                    // After a window longer than one minute the counters restart, so a burst after
                    // a long idle period is not averaged against the whole minute.
                    if (dura > 60 * 1000) {
                        resetSpeedTrace();
                    }
                }
            } catch (Exception ex) {
                Logger.error(tag, "", ex);
            }
        }
    }

    /**
     * Notify handler：把收到的 notification frame 投递给 callback
     */
    class NotifyHandler extends Handler {
        NotifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Only complete non-ack messages reach here, from onCharacteristicChanged; the
                // buffer holds the 20-byte header plus the payload, and 0L is passed as the second
                // argument.
                NtfContext ctx = (NtfContext) msg.obj;
                BleUtils.receive(BleCmdManager.this.callback, 0L,
                        ctx.getData());
            } catch (Exception ex) {
                Logger.error(tag, "", ex);
            }

        }
    }

    /** 把 notify context 投递到 notifyHandler（带 0ms delay） */
    private void postNotify(int what, NtfContext ctx) {
        // notifyHandler is null while the threads are stopped, so a message completed during
        // teardown is dropped without notice.
        if (notifyHandler != null) {
            Message msg = notifyHandler.obtainMessage();
            msg.what = what;
            msg.obj = ctx;
            notifyHandler.sendMessageDelayed(msg, 0);
        }
    }

    /** 创建 writeThread/changeThread 并绑定 Handler */
    private synchronized void startThreads() {
        // Called only after stopThreads in the connected branch of onConnectionStateChange, so
        // each connection gets fresh loopers and no queued write from an earlier link runs on the
        // new one.
        writeThread = new HandlerThread("mChWriteThread");
        writeThread.start();

        changeThread = new HandlerThread("mChChangeThread");
        changeThread.start();

        writeHandler = new WriteHandler(writeThread.getLooper());
        notifyHandler = new NotifyHandler(changeThread.getLooper());
    }

    /** 停止线程并置空引用 */
    private synchronized void stopThreads() {
        // HandlerThread.quit drops messages that have not been handled yet, so chunk writes and
        // notifications still queued are lost; nulling the handlers turns postWrite and postNotify
        // into no-ops.
        if (writeThread != null)
            writeThread.quit();
        if (changeThread != null)
            changeThread.quit();
        writeThread = null;
        changeThread = null;
        writeHandler = null;
        notifyHandler = null;
    }

    /** 在 write 队列中插入一个空消息（触发 WriteHandler.handleMessage 执行） */
    private void postWrite(int what) {
        // The what value is ignored by WriteHandler; any message just advances currentCmd by one
        // chunk.
        if (writeHandler != null) {
            writeHandler.sendEmptyMessage(what);
        }
    }

    /** 构造函数：初始化内部 handler（用于断开处理/服务发现/读设备名/读 rssi） */
    public BleCmdManager() {
        // The manager's own thread is started here and lives until destroy; discovery, disconnect
        // clean-up, name and RSSI reads run on it.
        handlerThread = new HandlerThread("BleCmdManager-Hand");
        handlerThread.start();
        handler = new ManagerHandler(handlerThread.getLooper());
    }

    /**
     * 销毁：断开 gatt、停线程、解除回调、清空静态实例
     * 只有传入当前的 callback 才允许销毁
     */
    public boolean destroy(BleControl callback) {
        synchronized (BleCmdManager.class) {
            // A null current callback means the manager was already destroyed or never given a
            // callback, so a second destroy returns false.
            if (this.callback == null || !this.callback.equals(callback)) {
                return false;
            }
            Logger.debug(tag, "==>destroy");

            // disconnect stops the connection threads, fails every queued command with error 5 and
            // closes the GATT client before the handler thread is quit below.
            disconnect();

            handlerThread.quit();
            this.callback = null;
            device = null;
            deviceAddress = null;

            rxChar = null;
            txChar = null;

            // handlerThread has been quit, so this object cannot run its handler again; clearing
            // the static reference makes getInstance build a new one.
            instance = null;

            return true;
        }
    }

    // =========================================================
    //  Connect / Disconnect / Close / Refresh Gatt
    // =========================================================

    /** 返回当前 mDevice */
    public BluetoothDevice getConnectedDevice() {
        return device;
    }

    /**
     * 建连入口：
     * 1) 记录 mDevice/mDeviceAddress
     * 2) 设置 CONNECTING
     * 3) 若已有 gatt 且目标同 MAC 且 autoConnect=true：尝试 gatt.connect()；失败则 close 重建
     * 4) 其他情况：close 旧 gatt，重建 gattCallback + connectGatt
     */
    public synchronized boolean connect(Context context, BluetoothDevice device, boolean autoConnect) {
        // device and deviceAddress are recorded, and the state set to CONNECTING, before the
        // adapter check, so they change even when the call returns false because Bluetooth is off.
        this.device = device;
        deviceAddress = this.device.getAddress();

        connectState = BluetoothProfile.STATE_CONNECTING;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Logger.debug(tag, "connectGatt but Bluetooth is disable");
            return false;
        }

        // 已有 gatt：尝试重用，或先 close 再重建
        if (gatt != null) {
            // The existing client is reused only for an autoConnect request to the same MAC; any
            // other request closes it and falls through to a new connectGatt.
            if (autoConnect && gatt.getDevice().getAddress().equals(device.getAddress())) {
                Logger.info(tag, "[MSG] ====> BLE CMD MNG:mBluetoothGatt reconnect " + autoConnect + ", "
                        + gatt.getDevice().getAddress());
                // If the reconnect on the existing client fails, it is torn down and replaced, but
                // the method still returns this first false result.
                boolean ret = gatt.connect();
                if (!ret) {
                    Logger.info(tag, "disconnect current device: is not the target device");
                    gatt.disconnect();
                    closeGatt();

                    // 重新建立 callback + connectGatt
                    gattCallback = new GattEventCallback();
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Same call as the fresh-connection path below: the four-argument overload
                        // exists from API 23 and is given the same transport value.
                        gatt = this.device.connectGatt(context, autoConnect, gattCallback, 2);
                    } else {
                        gatt = this.device.connectGatt(context, autoConnect, gattCallback);
                    }
                }

                Logger.info(tag, "[MSG] ====> mBluetoothGatt.connect() ret = " + ret);
                // Every path that creates or reuses a client ends with refreshGatt, which calls
                // BluetoothGatt's non-public refresh method through reflection.
                refreshGatt();
                return ret;
            }

            Logger.info(tag, "[MSG] ====> mBluetoothGatt.connect() need mBluetoothGatt.close() ");
            closeGatt();
        }

        // 新建 connectGatt
        gattCallback = new GattEventCallback();
        if (Build.VERSION.SDK_INT >= 23) {
            gatt = this.device.connectGatt(context, autoConnect, gattCallback, 2); // TRANSPORT_LE
        } else {
            gatt = this.device.connectGatt(context, autoConnect, gattCallback);
        }

        Logger.info(tag, "[MSG] ====> BLE CMD MNG:connect ..." + autoConnect + " " + this.device.getAddress()
                + " mBluetoothGatt="
                + gatt);
        refreshGatt();

        return autoConnect; // 只表示 Gatt 已创建，并不代表已连上
    }

    /** 断开：优先 gatt.disconnect()，再 closeGatt() */
    public synchronized void disconnect() {
        Logger.info(tag, "disconnect current device: do disconnect");

        // Runs before the adapter check, so threads stop and queued commands fail with error 5
        // even when Bluetooth is off and the method returns early.
        clearConnectCache();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Logger.debug(tag, " Bluetooth is disable ");
            return;
        }

        // Setting DISCONNECTING makes closeGatt skip a second disconnect and makes a late
        // STATE_CONNECTED callback close the client instead of adopting it.
        if (gatt != null && (connectState == BluetoothProfile.STATE_CONNECTED
                || connectState == BluetoothProfile.STATE_CONNECTING)) {

            Logger.info(tag, "====> BLE CMD MNG: disconnect");
            gatt.disconnect();
            connectState = BluetoothProfile.STATE_DISCONNECTING;
        } else {
            Logger.debug(tag, "do disconnect but mBluetoothGatt is null or mConnectState=" + connectState);
        }

        // The client is closed in every branch once the adapter is on, so the next connect always
        // starts from a new connectGatt.
        closeGatt();
    }

    /**
     * clearConnectCache：
     * - stop threads
     * - 对队列中的命令 onFailure
     * - 清 mDevice
     */
    public synchronized void clearConnectCache() {
        Logger.info(tag, "to do clear Connect Cache clearConnectCache");
        // Threads stop first so no queued chunk write runs against commands that clearCommands is
        // about to fail with error 5.
        stopThreads();
        clearCommands();

        // With device null, a STATE_CONNECTED callback that arrives later is closed at once, and
        // getDeviceName returns null.
        device = null;
    }

    /**
     * closeGatt：
     * - 必要时断开
     * - close
     * - 置空 mBluetoothGatt
     */
    public synchronized void closeGatt() {
        Logger.info(tag, "========>>clearBleGatt");

        if (gatt != null) {
            // disconnect is called only when the state is neither DISCONNECTED nor DISCONNECTING;
            // closeGatt leaves connectState itself unchanged.
            if (connectState != BluetoothProfile.STATE_DISCONNECTED
                    && connectState != BluetoothProfile.STATE_DISCONNECTING) {
                Logger.info(tag, "========>>clearBleGatt do disconnect too");
                gatt.disconnect();
            }

            // After this gatt is null, so writeBytes, readRssi and refreshGatt become no-ops until
            // the next connect.
            gatt.close();

            gatt = null;
        }
    }

    /**
     * refreshGatt：通过反射调用 BluetoothGatt.refresh()
     */
    public synchronized void refreshGatt() {
        Logger.info(tag, "go to refresh Gatt--------------->");
        // With the adapter off nothing is attempted and gatt stays as it was.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Logger.warn(tag, " Bluetooth is disable ");
            return;
        }
        if (gatt == null) {
            Logger.debug(tag, "do refresh but  mBluetoothGatt is null");
            return;
        }
        Logger.verbose(tag, "====> BLE CMD MNG: refresh");
        try {
            // getMethod finds only public methods; lookup or invocation failures are caught and
            // printed, and the connection goes on without a refresh.
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null)
                refreshMethod.invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置连接优先级
     * 0、1: balanced, 2: low_power
     */
    public synchronized void setSpeedMode(int value) {
        try {
            Logger.info(tag, "[MSG] do setSpeedModeBluetoothGatt  value=" + value);
            // Priority is requested only on a connected client; during CONNECTING the call is
            // logged and skipped.
            if (gatt == null || connectState != BluetoothProfile.STATE_CONNECTED) {
                Logger.debug(tag, "do closeBluetoothGatt but mBluetoothGatt is null");
                return;
            }

            boolean isSetSpeedOk = false;
            // Below API 21, or for a value other than 0, 1 or 2, no request is made and
            // isSetSpeedOk is logged as false.
            if (Build.VERSION.SDK_INT >= 21) {
                if (value == 0)
                    isSetSpeedOk = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                else if (value == 1)
                    isSetSpeedOk = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                else if (value == 2)
                    isSetSpeedOk = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
            }
            Logger.debug(tag, "do OpenHighSpeedModeBluetoothGatt isSetSpeedOk :" + isSetSpeedOk);
        } catch (NullPointerException ex) {
            Logger.warn(tag, "OpenHighSpeedModeBluetoothGatt", ex);
        }
    }

    /** 返回最近一次 onConnectionStateChange 的 status */
    public int getConnectStatus() {
        // Reports the status of the last state change, connected or not, as stored at the top of
        // onConnectionStateChange.
        return lastGattStatus;
    }

    // =========================================================
    //  支持的 Interface, Class 定义
    // =========================================================

    /**
     * 发送结果回调
     */
    public interface CommandResultListener {
        /**
         * Called when an ack for the command's sid arrives without the error flag; the listener is
         * dropped afterwards, so it fires at most once.
         */
        public void onSuccess(long sid);

        /**
         * Error codes used here: 1 write failed, 2 retries exhausted, 3 packet too long, 4 not
         * logged in or version not checked, 5 queue cleared or no callback; the early rejections
         * in sendCommand pass sid 0.
         */
        public void onFailure(long sid, int error);
    }

    /*
     * 处理 Ack Packet 重发逻辑
     */
    private class CmdContext {

        /** packet byte data */
        private byte[] data;

        /** 当前 sid */
        private int sid;

        /** CommandResultListener */
        private CommandResultListener resultListener;

        /** 以20B 为包长分段的 byte[]列表 */
        private List<byte[]> packets;

        /** 下一个待发送分包的下标 */
        int packetIndex = 0;

        /** 重试次数 */
        private int retryCount;

        /** 创建时间 */
        private long startTime;

        /** 写第一包的时间 */
        private long writeStartTime;

        /** 发送结束时间 */
        private long endTime;

        /** 发送速率 */
        private long speed;

        /**
         * timeout 定时器任务
         * 开始写出后，若 Timeout 时间之内没有写完，则判定本包发送 Timeout，需要重试
         */
        private Timer timeoutTimer;
        /**
         * Scheduled by startTimeout; only timeoutTimer is checked to tell whether a timeout is
         * pending.
         */
        private TimerTask timeoutTask;
        /**
         * Guards timeoutTimer and timeoutTask only; the resend fields use resendLock, so the two
         * timers can be changed independently.
         */
        private Object timeoutLock = new Object();

        /**
         * resend 定时器任务
         * 全部写完后等待设备返回本包的 Ack Packet
         * 若 ResendTime 时间之内仍在 cmdQueue 中，通知 callback 重发
         */
        private Timer resendTimer;
        /**
         * runResendNow runs this task directly to resend at once after an error ack.
         */
        private TimerTask resendTask;
        private Object resendLock = new Object();

        /**
         * One timestamp per chunk handed out by nextPacket, used only by the slow-write trace log.
         */
        private List<Long> packetTimes;

        /**
         * Used for login, bind and ack packets, whose outcomes reach no listener.
         */
        public CmdContext(int s, byte[] pkt) {
            reset(s, pkt);
        }

        /**
         * Used by sendCommand; the listener is cleared after its first onSuccess or onFailure.
         */
        public CmdContext(int s, byte[] pkt, CommandResultListener listener) {
            reset(s, pkt);
            resultListener = listener;
        }

        /**
         * 修改当前 CmdContext 中的 Sid,data，并重新分包
         */
        public void reset(int s, byte[] pkt) {
            // reset stamps a new startTime and rebuilds all chunks, so retries do not call it;
            // retry only rewinds packetIndex.
            startTime = System.currentTimeMillis();
            data = pkt;
            retryCount = 0;
            sid = s;
            packets = new ArrayList<byte[]>();

            packetIndex = 0;
            packetTimes = new ArrayList<Long>();

            // Chunks are 20 bytes plus a shorter last one, for example 45 bytes gives 45/20 = 2
            // plus one for the remainder 5: chunks of 20, 20 and 5. Empty data gives no chunks,
            // and nextPacket returns null at once.
            int i = 0;
            int packetCount = data.length / 20;
            if (data.length % 20 != 0)
                packetCount++;
            for (i = 0; i < packetCount; i++) {
                int offset = i * 20;
                byte[] temp;
                if (offset + 20 <= data.length) {
                    temp = new byte[20];
                } else {
                    temp = new byte[data.length - offset];
                }

                System.arraycopy(data, offset, temp, 0, temp.length);
                packets.add(temp);
            }

            // Only packets that need more than one chunk are passed to BleUtils.logSend.
            if (data.length > 20) {
                BleUtils.logSend(pkt);
            }
            // For 18-byte data the ack_to_write part is left out; ackWaitStart is the manager
            // field, so the figure spans from the last idle point to this command.
            Logger.debug(tag, "[SpeedTrace]" +
                    BleUtils.now() + " newCmdContext time: " + (System.currentTimeMillis() - startTime)
                    + ((data.length == 18) ? "" : " ack_to_write time: " + (startTime - ackWaitStart))
                    + " sid =" + sid + " len = "
                    + pkt.length);

        }

        /** 调用 resultListener.onFailure(sid, error) */
        public void onFailure(int error) {
            // Both timers are cancelled before the queue removal so no pending timer resends a
            // failed command. The listener is nulled, so a second call, as when clearCommands
            // fails lastCmd and then the same entry in cmdQueue, notifies it only once.
            cancelResend();
            cancelTimeout();
            cmdQueue.remove(getSid());

            if (resultListener != null) {
                resultListener.onFailure(sid, error);
                resultListener = null;
            }

            Logger.info(tag, "sid=" + getSid() + " onFailure:" + error);
        }

        /** 调用 resultListener.onSuccess(sid) */
        public void onSuccess() {
            // Same order as onFailure: timers stop, the queue entry goes, then the listener is
            // told once and released.
            Logger.info(tag, "onSuccess sid=" + getSid());
            cancelResend();
            cancelTimeout();
            cmdQueue.remove(getSid());

            if (resultListener != null) {
                resultListener.onSuccess(sid);
                resultListener = null;
            }
        }

        // =========================================================
        // startResendTimer
        // all packets written, then start resend timer
        // =========================================================
        public void startResendTimer() {
            // Ack packets, detected by BleUtils.isAck, and null data expect no reply, so no resend
            // timer is armed for them.
            if (!hasData()) {
                Logger.debug(tag, "----------------------->  not need start resend timer");
                return;
            }

            synchronized (resendLock) {
                // A command that finishes writing again after a retry replaces its earlier resend
                // timer rather than adding a second one.
                if (resendTimer != null) {
                    resendTimer.cancel();
                    resendTimer.purge();
                }

                resendTask = new TimerTask() {
                    // The sid is captured when the task is built, so a later reset of this context
                    // does not change which queue entry it checks.
                    int sid = getSid();

                    @Override
                    public void run() {
                        try {
                            // The task acts only while the command is still in cmdQueue;
                            // onSuccess, onFailure and the 20 s queue clear all remove it.
                            // Resending itself is left to callback.onResend.
                            CmdContext cmd = cmdQueue.get(sid);
                            if (cmd != null) {
                                if (callback != null) {
                                    callback.onResend(sid);
                                    callback.onQueueUpdated();
                                }
                                synchronized (lock) {
                                    // getState returns 2 only once every chunk has been handed
                                    // out, so stopScan is called when nothing is being written.
                                    if (currentCmd == null || currentCmd.getState() == 2) {
                                        if (callback != null)
                                            callback.stopScan();
                                    }

                                }
                            } else {
                                Logger.debug(tag,
                                        "-----------------------> not need resend again sid = " + sid);
                            }
                            // One shot: the task cancels its own Timer after running, whether or
                            // not it found the command.
                            cancelResend();

                        } catch (Exception ex) {
                            Logger.warn(tag, "", ex);
                        }
                    }

                };
                // Each armed command owns its own Timer thread until cancelResend or the task's
                // own cancel ends it.
                resendTimer = new Timer("resend timer " + sid);

                // The wait depends on the packet size: 45 bytes waits 5000 ms, 300 bytes waits
                // 10000 ms.
                resendTimer.schedule(resendTask, data.length < 100 ? 5000 : 10000);

                // Finishing a write cancels the 20 s queue timer; WriteHandler then calls
                // isNeedResend, which can arm a fresh one, so the 20 s window restarts after each
                // completed write.
                if (cmdQueueTimer != null) {
                    cmdQueueTimer.cancel();
                    cmdQueueTimer.purge();

                    cmdQueueTimer = null;
                }
                Logger.debug(tag, "----------------------->  Start timer.schedule");
            }
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        /**
         * Null data counts as no data; otherwise the packet expects an ack unless it is an ack
         * itself.
         */
        public boolean hasData() {
            if (data == null)
                return false;
            return !BleUtils.isAck(data);
        }

        public int getSid() {
            return sid;
        }

        /**
         * timeoutTask is not cleared here; startTimeout checks only timeoutTimer, so a later start
         * always builds a new task.
         */
        public void cancelTimeout() {
            synchronized (timeoutLock) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();

                    timeoutTimer = null;
                }
            }
        }

        public void cancelResend() {
            synchronized (resendLock) {
                if (resendTimer != null) {
                    resendTimer.cancel();
                    resendTimer.purge();

                    resendTimer = null;
                    resendTask = null;
                }
            }
        }

        /** 检测 timeoutTimer 是否仍在运行 */
        public boolean isTimerRunning() {
            synchronized (timeoutLock) {
                return timeoutTimer != null;
            }
        }

        /**
         * Arms only if no timer is pending, so repeated canSend calls or a first nextPacket do not
         * stack timers. When it fires it calls the synchronized doResend from the timer thread.
         */
        public void startTimeout() {
            synchronized (timeoutLock) {
                if (timeoutTimer == null) {
                    timeoutTimer = new Timer("CmdContext");
                    timeoutTask = new TimerTask() {

                        @Override
                        public void run() {
                            try {
                                // doResend returns false when the sid is not queued, as for ack
                                // packets, or when retries are used up; emptying the chunks then
                                // makes any later nextPacket return null at once.
                                if (!doResend(sid)) {
                                    clearPackets();
                                }
                                cancelTimeout();
                                Logger.verbose(tag, "send timeout");
                            } catch (Exception ex) {
                                Logger.warn(tag, "", ex);
                            }
                        }

                    };
                    // Same size rule as the resend timer: under 100 bytes waits 5 s, otherwise 10
                    // s.
                    timeoutTimer.schedule(timeoutTask, data.length < 100 ? 5000 : 10000);
                }
            }
        }

        /**
         * 发送状态：1 发送中，0 未发送，2 已全部写完
         */
        public int getState() {
            // packetIndex is size+1 only after nextPacket has run past the last chunk, which is
            // the only way to get 2; every other index, including 0, returns 1 here.
            if (packetIndex <= packets.size()) {
                return 1;
            }
            if (packetIndex == 0) {
                return 0;
            }
            return 2;
        }

        /** 清除 packets */
        public void clearPackets() {
            if (packets != null)
                packets.clear();
        }

        /**
         * doResend 使当前 CmdContext 执行重试
         *
         * @return 是否可以继续进行重发
         */
        public boolean retry() {
            // Cancels the pending timeout and rewinds to the first chunk. Counting calls: 1 and 2
            // return true, the third makes retryCount 3 and returns false, so a command is written
            // at most three times. It also returns false once clearPackets has emptied the chunks.
            cancelTimeout();

            retryCount++;
            packetIndex = 0;

            return retryCount < 3 && packets != null && packets.size() > 0;
        }

        /** 获取速度 */
        public long getSpeed() {
            // Bytes per second between the first chunk and the end, for example 400 bytes in 200
            // ms gives 2000; when endTime is not after writeStartTime the previous value,
            // initially 0, is returned.
            if (endTime > writeStartTime) {
                if (endTime == writeStartTime) {
                    speed = 0;
                } else {
                    speed = data.length * 1000 / (endTime - writeStartTime);
                }
            }
            return speed;
        }

        /**
         * 获取后发送的另一包数据
         *
         * @return raw byte，全部写完时返回 null
         */
        public byte[] nextPacket() {
            // Index 0 is seen on the first call and after every retry, so each attempt restamps
            // writeStartTime and arms a fresh timeout.
            if (packetIndex == 0) {
                writeStartTime = System.currentTimeMillis();
                // sid 一包也没发的时候 , 开始 Timeout定时器
                startTimeout();
            }
            // The index advances after the chunk is read, so the next call returns the following
            // chunk.
            if (packetIndex < packets.size()) {
                packetTimes.add(System.currentTimeMillis());
                return packets.get(packetIndex++);
            } else {
                cancelTimeout();
                // Setting size+1 marks the command complete for getState, and any later call takes
                // this branch again and returns null.
                packetIndex = packets.size() + 1;
                endTime = System.currentTimeMillis();

                long tempspeed = getSpeed();

                // The per-chunk breakdown is built only for slow multi-chunk writes; faster writes
                // log a single debug line.
                if (tempspeed < 2000) {
                    if (packets.size() > 1) {
                        String temp = "[SpeedTrace]" + BleUtils.formatTime(endTime) + " sid= " + sid
                                + " Write a Pkt  speed: " + tempspeed + " ,length = " + data.length + "\r\n";
                        // A local counter that shadows the field; the field stays at size+1.
                        int packetIndex = 0;
                        Long time = startTime;
                        for (Long t : packetTimes) {
                            temp += "\n [" + packetIndex + "] = " + (t - time);
                            time = t;
                            packetIndex++;
                        }

                        temp += "\n " + (endTime - writeStartTime) + ","
                                + (writeStartTime - startTime);

                        if (data != null && data.length > 200) {
                            Logger.info(tag, temp);
                        } else {
                            Logger.debug(tag, temp);
                        }

                    }
                } else {
                    Logger.debug(tag, "[SpeedTrace] sid= " + sid + " Write a Pkt  speed: " + tempspeed);
                }

                return null;
            }
        }

        /**
         * Runs the pending resend task synchronously on the caller's thread. The task's own
         * cancelResend takes resendLock again, which Java monitors allow for the same thread; with
         * no pending timer nothing happens.
         */
        public void runResendNow() {
            synchronized (resendLock) {
                if (resendTimer != null && resendTask != null) {
                    resendTask.run();
                }
            }

        }
    }

    /**
     * notification 组包上下文
     * when receive notification , append notify data
     *
     * 包头 20B，magic 为 0xABBA
     */
    private class NtfContext {
        /**
         * Idle timeout for reassembly; appendData restarts it on every fragment, so the 8 s count
         * from the last fragment, not from the first.
         */
        private final int timeoutMs = 8 * 1000; /* 8 秒超时 */

        public NtfContext(byte[] data) {
            // Any header check that fails leaves mData null; onCharacteristicChanged sees
            // getData() return null and drops the context.
            if (data.length < 20) {
                Logger.warn(tag, "pkt length is less than HEARD_LEN at new NtfContext() " + data.length);

            } else if (BleUtils.readMagic(data) != 43962) {
                Logger.warn(tag, "magic is not match at new NtfContext()");

            } else if (!isValidLength(BleUtils.readPayloadLength(data))) {
                Logger.warn(tag, "invalid length at new NtfContext() " + BleUtils.readPayloadLength(data));

            } else {
                mAck = BleUtils.isAck(data);
                mErr = BleUtils.readFlagErr(data);
                mLen = BleUtils.readPayloadLength(data);
                mCrc = BleUtils.readCrc(data);
                mSid = BleUtils.readSid(data);

                // The buffer holds header plus payload, for example payload 30 gives 50 bytes; a
                // first fragment longer than that is copied only up to 50.
                mData = new byte[mLen + 20];

                int copylength = data.length > mData.length ? mData.length : data.length;

                System.arraycopy(data, 0, mData, 0, copylength);

                String temp = "[SpeedTrace]" + BleUtils.now()
                        + " NtfContext sid : " + mSid
                        + " len =" + mData.length + "\r\n";
                // mOffset takes the full fragment length, so a first fragment at least header plus
                // payload long makes the context complete at once.
                mOffset = data.length;
                mStartTime = System.currentTimeMillis();
                mLastReceiveTime = 0;
                startTimeout();
                Logger.debug(tag, temp);
            }
        }

        /**
         * Caps the length so mLen + 20 cannot overflow int: Integer.MAX_VALUE - 20 is the largest
         * value accepted and gives exactly Integer.MAX_VALUE.
         */
        private boolean isValidLength(int len) {
            return len >= 0 && len <= Integer.MAX_VALUE - 20;
        }

        private long mLastReceiveTime;
        private long mStartTime;
        private boolean mAck;
        private boolean mErr;
        private int mLen;
        private int mCrc;
        private int mSid;
        private int mOffset;
        private long mTicketCount;
        private byte[] mData;
        private Timer mTimer;
        private TimerTask mTimerTask;

        /**
         * Called when the message completes or after a timeout; synchronized on the context so it
         * cannot race startTimeout.
         */
        public synchronized void stopTimeout() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();

                mTimer = null;
                mTimerTask = null;

            }

        }

        /**
         * Same effect as stopTimeout; restartTimer uses it before re-arming.
         */
        public synchronized void cancelTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimerTask = null;

                mTimer = null;
            }
        }

        /**
         * The cancel and the start are two separately synchronized calls, not one atomic step.
         */
        public void restartTimer() {
            cancelTimer();
            startTimeout();
        }

        public synchronized void startTimeout() {

            if (mTimer == null) {
                // Each restart builds a new Timer thread; the name carries the sid current at that
                // moment.
                mTimer = new Timer("NtfContextTimer " + this.getSid() + " TIMEOUT=" + timeoutMs);

                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // onTimeout wipes mData, so isComplete turns true and the next
                        // notification starts a new context; the partial message is dropped.
                        onTimeout();

                        stopTimeout();
                    }
                };
                mTimer.schedule(mTimerTask, timeoutMs);
            }
        }

        public boolean isError() {
            return mErr;
        }

        /**
         * A wiped or never-filled context counts as complete so that the next fragment opens a new
         * one; completion also stops the idle timer.
         */
        public boolean isComplete() {
            if (mData == null) {
                return true;
            }
            boolean ret = mOffset >= mLen + 20;
            if (ret) {
                stopTimeout();
            }
            return ret;
        }

        /**
         * All header fields go back to zero and the partial buffer is released; the context object
         * itself stays in ntfContext until the next fragment replaces it.
         */
        public void onTimeout() {
            Logger.warn(tag, "time out clear NtfContext sid = " + mSid + " ,mOffset=" + mOffset);
            mData = null;
            mOffset = 0;
            mAck = false;
            mErr = false;
            mLen = 0;
            mCrc = 0;
            mSid = 0;
            mStartTime = System.currentTimeMillis();
            mLastReceiveTime = 0;
            mTicketCount = 0;
        }

        public boolean isAck() {
            return mAck;
        }

        /**
         * The timer restarts before the null check, so calling this on a wiped context still
         * re-arms the timeout.
         */
        public void appendData(byte[] data) {
            restartTimer();

            if (mData != null && data != null) {
                // The copy is clipped to the room left, for example payload 30: fragments of 20,
                // 20 and 20 copy 20, 20 and then 10, giving mOffset 50 and a complete message.
                int copylength = data.length + mOffset > mData.length ? mData.length - mOffset
                        : data.length;
                System.arraycopy(data, 0, mData, mOffset, copylength);
                mOffset += copylength;
                mLastReceiveTime = System.currentTimeMillis();
            }

        }

        public byte[] getData() {
            return mData;
        }

        public int getSid() {
            return mSid;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("mAck=").append(mAck).append(", mErr=").append(mErr)
                    .append(", mLen=").append(mLen).append(", mCrc=").append(mCrc).append(", mSid=").append(mSid)
                    .toString();
        }
    }

    // =========================================================
    // 读数据的核心 , 管理 gatt 连接状态的改变以及对应的操作
    // =========================================================
    class GattEventCallback extends BluetoothGattCallback {

        /**
         * Counts fragment bytes of the message being reassembled; it is reset when a message
         * completes and is used only in the log.
         */
        private int bytesReceived = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            try {
                Logger.info(tag, "[MSG]===> System callback onConnectionStateChange: " + status + "," + newState);
                // Stored before branching so getConnectStatus reflects this callback even when it
                // is rejected below.
                lastGattStatus = status;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A connection is rejected when a disconnect was requested, no target is
                    // recorded, or it belongs to another address; the client is closed and none of
                    // the set-up runs.
                    if (connectState == BluetoothProfile.STATE_DISCONNECTING || device == null
                            || !gatt.getDevice().getAddress().equals(device.getAddress())) {
                        Logger.info(tag, "disconnect current device: " + gatt.getDevice().getAddress()
                                + ", mDevice="
                                + (device != null ? device.getAddress() : "") + " mConnectState=" + connectState);
                        closeGatt();
                        return;
                    }

                    // A drop that was not a clean one schedules MSG_DISCONNECTED 2 s later;
                    // removing it here keeps a quick reconnect from being torn down by that stale
                    // message.
                    removeMessages(MSG_DISCONNECTED);
                    connectState = BluetoothProfile.STATE_CONNECTED;

                    // 重新开线程 发送数据
                    stopThreads();
                    // The old threads are stopped first so their queued writes are dropped; old
                    // commands then fail with error 5; new threads start last.
                    clearCommands();
                    startThreads();

                    rxChar = null;
                    txChar = null;
                    currentCmd = null;
                    ntfContext = null;

                    // Each connection gets an empty cmdQueue, so sids from an earlier link cannot
                    // match acks on this one.
                    if (cmdQueue != null) {
                        cmdQueue.clear();
                        cmdQueue = null;
                    }

                    cmdQueue = new SparseArray<CmdContext>();

                    resetSpeedTrace();

                    discoverRetries = 0;

                    if (gatt != null) {
                        // Discovery is requested 500 ms later on the manager thread, using the
                        // client passed to this callback. The 15 s MSG_DISCOVER_SERVICES runs
                        // handleServices as a fallback if no result arrives.
                        handler.postDelayed(() -> gatt.discoverServices(), 500);
                        if (handler != null)
                            handler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICES, 15 * 1000);

                    } else {
                        Logger.error(tag, "mBluetoothGatt is null ,cant to discoverServices");
                    }
                    // callback.connect() is reported before services are ready; onServicesReady
                    // follows from handleServices.
                    if (callback != null)
                        callback.connect();

                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    connectState = newState;

                } else {
                    // Any state other than connected or connecting is treated as fully
                    // disconnected.
                    connectState = BluetoothProfile.STATE_DISCONNECTED;

                    // A clean disconnect with no target, or from another device, is cleaned up at
                    // once; any other drop waits 2 s, and a reconnect in that time cancels it.
                    if (status == BluetoothGatt.GATT_SUCCESS && (device == null || !gatt.getDevice().getAddress()
                            .equalsIgnoreCase(device.getAddress()))) {
                        sendDelayedMessage(MSG_DISCONNECTED, 0);
                    } else {
                        sendDelayedMessage(MSG_DISCONNECTED, 2 * 1000);
                    }

                }

            } catch (Exception ex) {
                Logger.warn(tag, "Unhandled exception in onConnectionStateChange", ex);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.verbose(tag, "onServicesDiscovered==================>>>");
            try {
                // Success takes the same path as the 15 s fallback; a failure is reported with the
                // GATT status and no retry is made here.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handleServices();
                } else {
                    if (callback != null)
                        callback.onError("Error on discovering services", status);
                }

            } catch (Exception ex) {
                Logger.error(tag, "onServicesDiscovered", ex);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID uuid = characteristic.getUuid();
                byte[] data = characteristic.getValue();

                // Bytes are decoded with the platform default charset; getDeviceName falls back to
                // this value when the system name is empty.
                if (uuid.equals(deviceNameCharUuid)) {
                    deviceName = new String(data);
                }
            }
            // release is called after every read result, whether or not it succeeded or was the
            // name.
            if (callback != null)
                callback.release();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Logger.debug(tag, "onCharacteristicWrite BluetoothGatt.GATT_SUCCESS :" + status + " ,"
                    + characteristic.getUuid());
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only completed writes on txChar drive the chunk pump; writes to any other
                    // characteristic are just logged.
                    if (characteristic.getUuid().equals(txChar.getUuid())) {
                        postWrite(0);

                    } else {
                        Logger.verbose(tag, characteristic.getUuid().toString());
                    }
                    // Any successful write resets the consecutive-failure count.
                    writeFailCount = 0;
                } else {
                    // A failed write fails the command in flight with error 1 and frees
                    // currentCmd.
                    synchronized (lock) {
                        if (currentCmd != null) {
                            currentCmd.onFailure(1);
                            currentCmd = null;
                        }
                    }
                    // Post-increment: failures with counts 0 to 3 pass silently, and onError fires
                    // from the fifth consecutive failure on, when the count is 4.
                    if (writeFailCount++ > 3) {
                        if (callback != null)
                            callback.onError("Error on writing characteristic", status);
                    }

                }
            } catch (Exception ex) {
                Logger.error(tag, "onCharacteristicWrite", ex);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            try {
                Logger.debug(tag,
                        "onCharacteristicChanged " + gatt.getDevice() + " " + characteristic.getUuid());
                // Only rx notifications are reassembled; heart rate measurements fall through
                // silently and other UUIDs are logged.
                if (rxChar != null && characteristic.getUuid().equals(rxChar.getUuid())) {
                    byte[] data = characteristic.getValue();
                    bytesReceived += data.length;
                    // clearCache is called for every fragment, before reassembly.
                    if (callback != null)
                        callback.clearCache();

                    if (data != null) {
                        // A new context is started when none exists or the last one finished or
                        // timed out; a first fragment whose header is rejected is dropped whole.
                        if (ntfContext == null || ntfContext.isComplete()) {
                            ntfContext = new NtfContext(data);
                            if (ntfContext.getData() == null) {
                                ntfContext = null;
                                return;
                            }
                        } else {
                            ntfContext.appendData(data);
                        }

                        Logger.info(tag, "onCharacteristicChanged data length :" + bytesReceived);

                        // The getData check filters out a context that timed out while this
                        // fragment was handled, since a wiped context also counts as complete.
                        if (ntfContext.isComplete() && ntfContext.getData() != null) {
                            bytesReceived = 0;
                            // Acks settle commands waiting in cmdQueue; every other complete
                            // message is handed to NotifyHandler.
                            if (ntfContext.isAck()) {
                                CmdContext ntfCmdContext = null;
                                int sid = ntfContext.getSid();
                                ntfCmdContext = cmdQueue.get(sid);

                                // When the queue no longer has the sid, for example after the 20 s
                                // clear, currentCmd and then lastCmd are matched by sid.
                                if (ntfCmdContext == null) {
                                    Logger.info(tag,
                                            "get cmdCtx from mCmdQueue not found sid =" + sid + ", in mCmdQueue "
                                                    + cmdQueue.size());
                                    if (currentCmd != null && currentCmd.getSid() == sid) {
                                        ntfCmdContext = currentCmd;
                                    } else if (lastCmd != null && lastCmd.getSid() == sid) {
                                        ntfCmdContext = lastCmd;
                                    }
                                }

                                if (!ntfContext.isError()) {
                                    if (ntfCmdContext != null) {

                                        long wts = ntfCmdContext.getEndTime();
                                        long its = ntfCmdContext.getStartTime();
                                        // onSuccess removes the entry, cancels both timers and
                                        // notifies its listener at most once.
                                        ntfCmdContext.onSuccess();
                                        if (callback != null)
                                            callback.startNotify();

                                        // A successful ack also stops the 20 s queue timer, under
                                        // lock as the field requires.
                                        synchronized (lock) {
                                            if (cmdQueueTimer != null) {
                                                cmdQueueTimer.cancel();
                                                cmdQueueTimer.purge();

                                                cmdQueueTimer = null;
                                            }
                                        }

                                        long nowt = System.currentTimeMillis();

                                        // ackWaitStart moves only when no command is being
                                        // written, matching the rule in WriteHandler.
                                        if (currentCmd == null) {
                                            ackWaitStart = nowt;

                                        } else {
                                            Logger.verbose(tag, "mCmdContext is sending... ,can't send next pkt");
                                        }

                                        if (callback != null) {
                                            callback.onQueueUpdated();
                                        }

                                        Logger.verbose(tag, ("[SpeedTrace]" + BleUtils.formatTime(nowt)
                                                + " ,mCmdQueue.remove() sid = " + sid
                                                + " ,mCmdQueue.size()" + cmdQueue.size() +
                                                " ,write time: " + (wts - its) + "  ,wait ack time(write_to_ack): "
                                                + (nowt - wts)));

                                    } else {
                                        Logger.warn(tag, "not found sid =" + sid + " in mCmdQueue " + cmdQueue.size());
                                    }

                                } else {
                                    // An error ack resends at once through the command's pending
                                    // resend task instead of waiting for its timer; if the command
                                    // has no pending resend timer, nothing is resent.
                                    Logger.verbose(tag, "AckPkt Error : sid = " + sid);
                                    if (ntfCmdContext != null)
                                        ntfCmdContext.runResendNow();

                                    if (callback != null)
                                        callback.onQueueUpdated();

                                }
                            } else {
                                postNotify(0, ntfContext);
                            }
                        }
                    }

                } else if (!heartRateMeasurementUuid.equals(characteristic.getUuid())) {
                    Logger.warn(tag, "unknown CharacteristicChanged uuid: " + characteristic.getUuid());
                    characteristic.getValue();
                }

            } catch (Exception ex) {
                Logger.error(tag, "onCharacteristicChanged Exception", ex);
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only the first successful descriptor write after each discovery is considered; later
            // ones are ignored until handleServices resets the flag.
            if (status == BluetoothGatt.GATT_SUCCESS && !descriptorWritten) {
                descriptorWritten = true;
                BluetoothGattCharacteristic characteristic = rxChar;
                // onNotificationEnabled is reported only when the written descriptor is rx's
                // client configuration descriptor.
                BluetoothGattDescriptor cccd = characteristic.getDescriptor(clientConfigDescriptorUuid);
                UUID cccdUUID = cccd.getUuid();

                if (cccdUUID.equals(descriptor.getUuid())) {
                    try {
                        if (callback != null)
                            callback.onNotificationEnabled();
                    } catch (NullPointerException ex) {
                        Logger.warn(tag, "", ex);
                    }

                }
            }

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Logger.info(tag, "Rssi " + rssi);

            // The RSSI is forwarded whatever the status.
            if (callback != null)
                callback.reportRssi(rssi);
        }
    }

    private class ManagerHandler extends Handler {

        public ManagerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Logger.info(tag, "handleMessage " + msg.what);

                switch (msg.what) {
                    // The 15 s fallback runs on the manager thread, while a normal discovery
                    // result runs handleServices on the GATT callback thread.
                    case MSG_DISCOVER_SERVICES:
                        handleServices();
                        break;
                    // cmdQueue is cleared before clearCommands, so clearCommands finds it empty
                    // and only lastCmd's listener is told of error 5; any resend timers left
                    // running find no entry and stop.
                    case MSG_DISCONNECTED:
                        if (cmdQueue != null) {
                            cmdQueue.clear();
                            Logger.info(tag, "mCmdQueue.clear() at STATE_DISCONNECTED");
                        }

                        rxChar = null;
                        txChar = null;

                        clearCommands();

                        if (callback != null) {
                            callback.reset();
                        }

                        stopThreads();
                        break;
                    case MSG_READ_DEVICE_NAME:
                        readDeviceName();
                        break;
                    case MSG_READ_RSSI:
                        readRssi();
                        break;
                }
            } catch (Exception ex) {
                Logger.warn(tag, "");
            }

        }
    }

    /** 根据Service UUID 分别处理 */
    private void handleServices() {
        // Reached from onServicesDiscovered or the 15 s fallback, so gatt must still be open.
        List<BluetoothGattService> services = gatt.getServices();
        Log.i(tag, "foundServices: " + services.size());

        // Reset so the descriptor write from the next enableNotification reports
        // onNotificationEnabled again.
        descriptorWritten = false;

        for (BluetoothGattService service : services) {
            Logger.verbose(tag, "service.getUuid: " + service.getUuid().toString());
            // The heart rate service is skipped; its notifications are ignored in
            // onCharacteristicChanged.
            if (service.getUuid().equals(heartRateServiceUuid)) {
                continue;
            }

            // If both the current and the legacy service are present, whichever comes later in the
            // list sets rxChar and txChar.
            if (service.getUuid().equals(serviceUuid)) {
                rxChar = service.getCharacteristic(rxCharUuid);
                txChar = service.getCharacteristic(txCharUuid);
            } else if (service.getUuid().equals(legacyServiceUuid)) {
                rxChar = service.getCharacteristic(legacyRxCharUuid);
                txChar = service.getCharacteristic(legacyTxCharUuid);
            }

        }

        // Success reports readiness and cancels the fallback; enabling notifications is not done
        // here, and enableNotification is a separate public call.
        if (checkCharacteristics()) {
            // characteristics found

            if (callback != null) {
                callback.onServicesReady();
            }

            if (handler != null)
                handler.removeMessages(MSG_DISCOVER_SERVICES);

        } else {
            // something went wrong, try again
            refreshGatt();
            // Post-increment: calls with counts 0 to 30 retry, so the error is reported on the
            // 32nd failed attempt; a null gatt reports it at once.
            if (discoverRetries++ > 30 || gatt == null) {
                if (callback != null)
                    callback.onError("Error on discovering services found nothing", 0);
            } else {
                // A retry reconnects and rediscovers immediately; its result comes back through
                // onServicesDiscovered into this method again.
                gatt.connect();
                gatt.discoverServices();
                Logger.warn(tag, "DiscoverServices again");
            }
        }

    }

    // =========================================================
    //  设备信息读取
    // =========================================================

    /** 读取对端 rssi（强度），结果回调在 onReadRemoteRssi */
    public void readRssi() {
        // The result arrives later in onReadRemoteRssi; nothing happens without a client.
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    /** Read GAP Device Name */
    public void readDeviceName() {
        try {
            // If the Generic Access service is absent, getService returns null and the resulting
            // NullPointerException is caught and logged.
            BluetoothGattCharacteristic gapcharacteristic = gatt.getService(genericAccessServiceUuid)
                    .getCharacteristic(deviceNameCharUuid);
            if (gapcharacteristic != null)
                gatt.readCharacteristic(gapcharacteristic);
        } catch (NullPointerException ex) {
            Logger.warn(tag, "", ex);
        }
    }

    /** 检查 rxChar/txChar 是否已发现 */
    private boolean checkCharacteristics() {
        if (rxChar == null || txChar == null) {
            Logger.error(tag, "mCmdRxChar or mCmdTxChar  is null");
            return false;
        }
        return true;
    }

    /** Request the onCharacteristicChanged message will be received */
    public void enableNotification() {
        // 所有的数据接收都使用 onCharacteristicChanged 去做 notification。

        boolean rxReported = false;

        Logger.debug(tag, "---------------------- Enable Notification ----------------------");
        try {
            // Every failure path closes the client; the missing-descriptor path does so without
            // calling onError.
            if (rxChar == null) {
                if (callback != null)
                    callback.onError("Failed to set mCmdRxChar notification mCmdRxChar is null",
                            0x60000);

                closeGatt();

                return;
            }

            Logger.verbose(tag, rxChar.getUuid().toString() + " mBluetoothGatt=" + gatt);
            // This enables delivery on the phone side only; the device is told through the
            // descriptor write below.
            if (!gatt.setCharacteristicNotification(rxChar, true)) {
                Logger.debug(tag, "Failed to set mCmdRxChar notification");
                if (callback != null)
                    callback.onError("Failed to set mCmdRxChar notification", 0x60000);

                closeGatt();

                return;
            }

            BluetoothGattDescriptor descriptor = rxChar.getDescriptor(clientConfigDescriptorUuid);
            if (descriptor == null) {
                Logger.info(tag, "Failed to get descriptor");

                closeGatt();

                return;
            }

            if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                Logger.debug(tag, "Failed to set notification value");
                if (callback != null)
                    callback.onError("Failed to set notification value", 0x60000);

                closeGatt();

                return;
            }

            // The write completes asynchronously; its success is seen in onDescriptorWrite, which
            // reports onNotificationEnabled.
            rxReported = gatt.writeDescriptor(descriptor);
        } catch (Exception ex) {
            Logger.error(tag, "", ex);
            rxReported = false;
        }

        // Reached when writeDescriptor returned false or an exception was caught; the client is
        // closed before the error is reported.
        if (!rxReported) {
            Logger.info(tag, "disconnect current device: Failed to write command channel rx descriptor");

            closeGatt();

            if (callback != null)
                callback.onError("Failed to write command channel rx descriptor", 0x60000);
        }

    }

    // =========================================================
    //  发送命令（同步/异步）
    // =========================================================

    /** NFC Request bind with a server */
    public long requestNfcBind(String userName, String phoneBluetoothName) {
        Logger.debug(tag, "----------------------NFC  Request Bind ----------------------");

        // Bypasses sendCommand's checks and callback task queue: the packet is built and its first
        // chunk written here, and the rest go through WriteHandler.
        int sid = BleUtils.nextSequence();
        byte[] data = BleUtils.buildDataPacket(4, sid, BleUtils.makeQuickBindCommand(userName, phoneBluetoothName),
                BandCommand.QUICK_BIND.group,
                BandCommand.QUICK_BIND.subCommand);

        // Replaces currentCmd without a listener and ignores the write result; the return value is
        // the creation time, not the sid.
        synchronized (lock) {
            currentCmd = new CmdContext(sid, data);
            cmdQueue.put(sid, currentCmd);
            writeBytes(currentCmd.nextPacket());

            return currentCmd.getStartTime();
        }
    }

    /** Request Login */
    public long requestLogin(String userName) {
        Logger.debug(tag, "---------------------- Request Login ----------------------");

        int sid = BleUtils.nextSequence();
        // Built and sent the same way as requestNfcBind, with the login command body.
        byte[] data = BleUtils.buildDataPacket(4, sid, BleUtils.makeLoginCommand(userName),
                BandCommand.LOGIN.group,
                BandCommand.LOGIN.subCommand);

        synchronized (lock) {
            currentCmd = new CmdContext(sid, data);
            cmdQueue.put(sid, currentCmd);
            writeBytes(currentCmd.nextPacket());
            return currentCmd.getStartTime();
        }
    }

    /** 开启高速模式：ackTimeoutMs 改为 3 秒，并记录开启时间 */
    public static void enableHighSpeedMode() {
        // Static, so it affects every instance.
        ackTimeoutMs = 3 * 1000;
        highSpeedMode = true;
        highSpeedStartTime = SystemClock.elapsedRealtime();
    }

    // 发送命令 , 预置了资源锁
    public synchronized long sendCommand(final BleCommand command,
            final byte[] payload, final CommandResultListener listener) {

        // The returned value is the listener's hashCode, or 0 without a listener; the packet sid
        // is picked later inside the posted task and is what the listener receives.
        int sid = 0;
        if (listener != null) {
            sid = listener.hashCode();
        }

        try {
            Logger.verbose(tag, "ready to sendDataToTarget sendCommand Event ID:" + command.getName()
                    + " length = " + (payload == null ? 0 : payload.length));

            // The raw payload is checked here; the assembled packet is checked again against 520
            // bytes inside the task.
            if (payload != null && payload.length > BleUtils.maxPayloadLength()) {
                Logger.warn(tag, "Send failure  ,length = " + payload.length + ">" + BleUtils.maxPayloadLength());
                if (listener != null)
                    listener.onFailure(0, 3);
                return sid;
            }

            if (callback == null) {
                if (listener != null)
                    listener.onFailure(0, 5);
                Logger.warn(tag, "Send failure  mCallback is null");
                return sid;
            }

            // Commands flagged by isEnabled need an active login and a completed version check;
            // other commands skip both.
            if (command.isEnabled()) {
                if (!callback.isConnected()) {
                    if (listener != null)
                        listener.onFailure(0, 4);
                    callback.onLoginRequired();
                    Logger.warn(tag, "sendCommand: " + command.getName() + " need login");
                    return sid;
                } else if (!isVersionChecked()) {
                    Logger.warn(tag, "sendCommand: " + command.getName()
                            + " need Version check ok. now is not true");
                    if (listener != null)
                        listener.onFailure(0, 4);
                    return sid;
                }

            }

            // stopNotify is paired with the startNotify called when a matching ack succeeds.
            if (command.needsAck()) {
                callback.stopNotify();
            }

            // Everything below runs later, in the callback's task runner, so the checks above may
            // be stale by then.
            callback.postTask(new Runnable() {
                BleCommand cmdRef = command;
                byte[] bytes = payload;
                CommandResultListener resultCb = listener;
                Handler pendingHandler = null;

                @Override
                public void run() {

                    try {
                        Long ts = System.currentTimeMillis();
                        String timeTag = String.format(LocaleUtil.getDefaultLocale(), "[ %d , %3d ] ", ts / 1000,
                                ts % 1000);

                        // Each send draws a fresh sequence number; the ack for this sid is what
                        // completes the command.
                        int sid = BleUtils.nextSequence();

                        Logger.debug(tag, String.format(timeTag + "sendCommand sid : %d", sid));

                        // put a port, model, cmd , length into cmd data
                        byte[] cmdData = BleUtils.buildCommand(cmdRef, bytes);
                        // The packet is tagged with command.modelId and command.eventId, the same
                        // object as cmdRef.
                        byte[] data = BleUtils.buildDataPacket(cmdRef.getPacketType(), sid, cmdData,
                                command.modelId,
                                command.eventId);

                        // 为无效的pkt
                        if (data.length > 520) {
                            if (resultCb != null)
                                resultCb.onFailure(sid, 3);
                            Logger.warn(tag, "Send failure  ,length = " + data.length + ">520");
                            return;
                        }

                        // currentCmd is replaced and also recorded as lastCmd so an ack can still
                        // be matched after the queue entry is gone.
                        synchronized (lock) {
                            currentCmd = new CmdContext(sid, data, resultCb);
                            lastCmd = currentCmd;

                            if (cmdQueue != null) {
                                cmdQueue.put(sid, currentCmd);
                                Logger.debug(tag, "mCmdQueue.put sid = " + sid);
                            }

                            // Taking the first chunk also arms the command's timeout; the
                            // remaining chunks follow through WriteHandler.
                            byte[] firstData = currentCmd.nextPacket();

                            Logger.verbose(tag,
                                    "sendDataToTarget Event ID:" + cmdRef.getName() + " Model ID:"
                                            + cmdRef.modelId);

                            // ===== BLE Send Message =====
                            if (writeBytes(firstData)) {
                                if (callback != null) {
                                    callback.onMessage(String.format("Send(0x%x):(0x%x) " + cmdRef.getName()
                                            + " len = %d ",
                                            currentCmd.getSid(), cmdRef.eventId, bytes != null ? bytes.length : 0));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onMessage(String.format("Fail send(0x%x):(0x%x) " + cmdRef.getName()
                                            + " len = %d ",
                                            currentCmd.getSid(), cmdRef.eventId, bytes != null ? bytes.length : 0));
                                }
                                // A failed first write fails the listener with error 1 and removes
                                // the queue entry.
                                currentCmd.onFailure(1);
                                currentCmd = null;
                            }

                        }

                    } catch (Exception ex) {
                        Logger.error(tag, "sendCommand:" + ex.toString(), ex);
                    }
                }

            }, command.getMaxLength(), 0);
        } catch (Exception ex) {
            Logger.error(tag, "", ex);
        }

        return sid;
    }

    /** clearCommands：对 lastCmd 及队列中所有命令 onFailure(5) */
    private void clearCommands() {
        synchronized (lock) {

            try {
                // lastCmd is failed first; if it is also in cmdQueue, its listener is already null
                // when the loop reaches it, so it is notified once.
                if (lastCmd != null) {
                    lastCmd.onFailure(5);
                    lastCmd = null;
                }

                int size = 0;
                if (cmdQueue != null) {
                    size = cmdQueue.size();
                }

                if (size > 0) {
                    // onFailure 会把条目从 cmdQueue 中移除，倒序遍历以免下标错位
                    for (int i = size - 1; i >= 0; i--) {
                        // keyAt returns the sid, which is looked up before onFailure removes that
                        // entry.
                        int index = cmdQueue.keyAt(i);
                        CmdContext ctx = cmdQueue.get(index);
                        if (ctx != null) {
                            ctx.onFailure(5);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.warn(tag, "", ex);
            }
        }
    }

    /**
     * isNeedResend：若 cmdQueue 非空且未启动 timer，则启动一个总超时 timer
     * ：20 秒内若仍未 clear，则强制 clear
     */
    public boolean isNeedResend() {
        // The size check runs before lock is taken; only arming the timer is locked.
        if (cmdQueue != null && cmdQueue.size() > 0) {
            Logger.debug(tag, "[resend]isNeedResend mCmdQueue:" + cmdQueue.size());

            synchronized (lock) {
                if (cmdQueueTimer == null) {
                    cmdQueueTimer = new Timer("mCmdQueueTimer");
                    cmdQueueTimerTask = new TimerTask() {

                        @Override
                        public void run() {
                            synchronized (lock) {
                                if (cmdQueue != null) {
                                    cmdQueue.clear();
                                    Logger.info(tag, "mCmdQueue.clear() at isNeedResend");
                                }

                                if (cmdQueueTimer != null) {
                                    cmdQueueTimer.cancel();
                                    cmdQueueTimer.purge();
                                    cmdQueueTimer = null;
                                }
                            }
                            Logger.verbose(tag, "mCmdQueueTimer reset mCmdQueue");

                        }

                    };
                    // When it fires, the queue is emptied without calling onFailure, so those
                    // listeners hear nothing, and the timer cancels itself.
                    cmdQueueTimer.schedule(cmdQueueTimerTask, 20 * 1000);

                }
            }

            // Returns true only while the latest sequence number, masked to 16 bits, is still
            // queued: a sequence of 0x10005 with offset 0 looks up key 5.
            int sid = BleUtils.currentSequence();
            CmdContext jobCmdContext = cmdQueue.get((sid - sidOffset) & 0xffff);

            if (jobCmdContext != null) {
                return true;
            }

        }
        return false;
    }

    /** doResend：重发指定 sid，最多 3 次，超过则移除 cmdQueue 并 onFailure(2) */
    public synchronized boolean doResend(int sid) {
        // 找到需要 retry 的 CmdContext
        CmdContext cmdCtx = cmdQueue.get(sid);
        // Called from the timeout timer thread; synchronized on the manager, with lock taken only
        // around the queue and currentCmd changes.
        boolean ret = false;

        if (cmdCtx != null) {
            if (cmdCtx.retry()) {
                synchronized (lock) {
                    // The retried command takes over currentCmd and lastCmd, replacing whatever
                    // was being written.
                    currentCmd = cmdCtx;

                    lastCmd = cmdCtx;

                    // retry rewound packetIndex to 0, so this restamps writeStartTime and re-arms
                    // the timeout.
                    byte[] firstData = currentCmd.nextPacket();

                    if (callback != null) {
                        callback.sendCommand("mCommandReSendQueue");
                    }

                    Logger.debug(tag, "ready to sendDataToTarget doResendPkt: sid =   " + sid);

                    // The write result is not checked; true only means a resend was attempted.
                    writeBytes(firstData);
                    ret = true;
                }

                Logger.verbose(tag, "[resend]CmdHandler resend : " + sid);

            } else {

                // Retries used up or chunks cleared: the entry is removed and the listener gets
                // error 2.
                synchronized (lock) {
                    cmdQueue.remove(sid);
                    cmdCtx.onFailure(2);
                    currentCmd = null;
                }

                Logger.verbose(tag, "[resend]try 3 times mCmdQueue.remove sid =  " + sid);

                if (callback != null) {
                    callback.onQueueUpdated();
                }

            }
        }

        return ret;

    }

    // =========================================================
    //  versionChecked 标志
    // =========================================================

    public void setVersionChecked(boolean checked) {
        // Not reset on disconnect here; only this setter changes it.
        versionChecked = checked;
    }

    public boolean isVersionChecked() {
        return versionChecked;
    }

    /**
     * resetSpeedTrace：重置速度统计起点
     */
    public void resetSpeedTrace() {
        // Called on every new connection and after any window longer than one minute in
        // WriteHandler.
        bytesWritten = 0;
        speedStartTime = System.currentTimeMillis();
    }

    // =========================================================
    //  写出数据
    // =========================================================

    /** writeBytes：最终真正发送 */
    private boolean writeBytes(byte[] bytes) {
        boolean reported = false;

        try {
            // Both must be set, which holds only after handleServices found the characteristics on
            // an open client.
            if (txChar == null || gatt == null) {
                Logger.debug(tag, "Failed to sendDataToTarget " + txChar);
                return reported;
            }

            // write without response
            txChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // setValue stores the bytes on the shared txChar object, so only one chunk can be
            // staged at a time; the next chunk is sent from onCharacteristicWrite.
            reported = txChar.setValue(bytes);

            if (!reported) {
                Logger.error(tag, "Failed to set mCmdTxChar value");
                if (callback != null)
                    callback.onError("Failed to set mCmdTxChar value", 0x100000);

                return reported;
            }

            int count = 0;
            boolean result;
            // Up to four back-to-back attempts with no delay: count is 0, 1, 2 and 3 at the tries,
            // and the loop exits when it reaches 4.
            do {
                result = gatt.writeCharacteristic(txChar);

                Logger.error(tag, "ready to sendDataToTarget result :" + result + " count=" + count);

                count++;
            } while (result == false && count <= 3);
            Logger.warn(tag, "ready to sendDataToTarget result :" + result);

            // Both failure paths report code 0x100000 to the callback; the caller decides what to
            // do with the command.
            if (!result) {
                Logger.error(tag, "Failed to write mCmdTxChar " + txChar.getUuid());
                if (callback != null)
                    callback.onError("Failed to write mCmdTxChar", 0x100000);

                return result;
            }

            reported = true;

        } catch (NullPointerException ex) {
            Logger.debug(tag, "Failed to write mCmdTxChar,NullPointerException", ex);
            if (callback != null)
                callback.onError("Failed to write mCmdTxChar,NullPointerException", 0x100000);
            return false;
        }

        return reported;
    }

    /**
     * 清空 currentCmd，再次允许其他命令进入
     */
    public void clearCurrentCmd() {
        // Only frees the slot; the command's timers and queue entry stay in place.
        synchronized (lock) {
            currentCmd = null;
        }
    }

    /**
     * 检测是否可以发送；不可发送时确保 currentCmd 的 timeout 定时器已启动
     */
    public boolean canSend() {
        // While a command is in flight, sending is refused and its timeout is made sure to run, so
        // a stuck command still reaches doResend.
        synchronized (lock) {
            if (currentCmd != null) {
                if (!currentCmd.isTimerRunning()) {
                    currentCmd.startTimeout();
                }
                Logger.debug(tag, "isCanSend false");
                return false;
            }

            return true;
        }
    }

    /**
     * sendAckPacket：在 callback 的任务队列中回一个 ack pkt
     */
    public boolean sendAckPacket(final int target, final int sid, final int type, int delay, final int modelId,
            final int eventId) {

        // The ack is posted with the given delay and 1 as the last argument; this method returns
        // true whether or not a callback was there to post it.
        if (callback != null) {
            callback.postTask(new Runnable() {

                @Override
                public void run() {
                    Logger.debug(tag,
                            "ready to sendDataToTarget doAck: sid =   " + sid + " target:" + target);
                    // The ack reuses the peer's sid; it replaces currentCmd but is never put in
                    // cmdQueue, and hasData is false, so it gets no resend.
                    byte[] data = BleUtils.buildAckPacket(target, sid, type, modelId, eventId);
                    synchronized (lock) {
                        currentCmd = new CmdContext(sid, data);
                        if (!writeBytes(currentCmd.nextPacket())) {
                            // nextPacket armed a timeout; it is cancelled so a failed ack write
                            // does not later call doResend.
                            currentCmd.cancelTimeout();
                            currentCmd = null;
                        }
                    }
                }

            }, delay, 1);
        }
        // Returns true unconditionally, so the value does not show whether the ack was sent.
        return true;
    }

    /** 对 handler.removeMessages(what) 的安全包装 */
    private void removeMessages(int what) {
        if (handler != null) {
            handler.removeMessages(what);
        } else {
            Logger.warn(tag, "removeMessages mHandler is null " + what);
        }

    }

    /** delay 发送消息 what 到 mHandler */
    private void sendDelayedMessage(int what, long delay) {
        // obj is null, so ManagerHandler switches on what alone.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = null;
            handler.sendMessageDelayed(msg, delay);
        } else {
            Logger.warn(tag, "sendEmptyMessageDelayed mHandler is null " + what);
        }
    }

    /**
     * 返回本连接的设备名字
     *
     * @return 设备名字
     */
    public String getDeviceName() {
        if (device != null) {
            String name = device.getName();
            // The system name wins; the name read from the device is used only when the system
            // name is null or empty.
            return name == null || "".equals(name) ? deviceName : name;
        }
        return null;
    }

}
