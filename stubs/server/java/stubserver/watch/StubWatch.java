package stubserver.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.CrcUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the watch (a device that can't be had) at the app's GATT boundary, under
 * Robolectric's Bluetooth shadows: a bonded device of the given address, of the wrist-watch
 * Bluetooth class, whose GATT offers the command service BleCmdManager looks for (TX written
 * without response, RX notified through its client configuration descriptor). While in reach it
 * advertises to the phone's LE scans and takes GATT connections; out of reach it does neither. It
 * keeps the bytes the app writes, cuts them into frames (BA AB magic, length, CRC of the app's
 * CrcUtil, sid, model and event ids, items) and speaks the frame protocol from its own thread: each
 * app frame is acked at once, unless the test holds that ack back; APK_MCU_VERSION is answered with
 * the version it was given; it keeps the user it is bound to: LOGIN answers 0 (ok) for that user
 * and 2 (not bound to this user) for any other, BIND binds the asking user once the user confirms
 * on the watch, QUICK_BIND binds at once, UNBIND of the bound user unbinds it; SYNC_BEGIN_DATA
 * starts the history it was given from the index the app asks (record n has index n, which a sport
 * record carries), with every sleep record, since the app clears its stored sleep before it asks
 * (each record a SYNC_SEND_DATA frame, then SYNC_END_DATA); any other command gets
 * the replies the test gave it. Its own frames go out one at a time, in 20-byte notifications: the
 * next one once the app has acked the last, and after a record once the app has answered it with
 * its own SYNC_SEND_DATA.
 */
public final class StubWatch {
    private static final int LINK = 0x40, ACCOUNT = 0x56, SPORT = 0x4d;
    private static final int BIND = 0x01, LOGIN = 0x02, QUICK_BIND = 0x03, UNBIND = 0x04;

    private final BluetoothDevice device;
    private final byte[] version;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private final Map<Integer, List<byte[][]>> replies = new HashMap<>();
    private final List<byte[]> history = new ArrayList<>();
    private final List<Frame> received = Collections.synchronizedList(new ArrayList<>());
    private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private int awaitedSid = -1;
    private boolean awaitingSyncReply;
    private int sid;
    private final Set<Integer> heldAcks = new HashSet<>();
    private volatile boolean inReach = true;
    private volatile String boundUser;
    private String bindWaiting;

    /** One frame the app wrote: its ids and items. */
    public static final class Frame {
        public final int sid, model, event;
        public final List<byte[]> items;

        Frame(int sid, int model, int event, List<byte[]> items) {
            this.sid = sid;
            this.model = model;
            this.event = event;
            this.items = items;
        }
    }

    /**
     * Puts the watch in reach: the phone has Bluetooth LE, the default adapter is on and knows the device as bonded, named
     * {@code name}; its version reply is {@code version} (the APK_MCU_VERSION reply item).
     */
    public StubWatch(String address, String name, byte[] version) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Parcel watchClass = Parcel.obtain();
        watchClass.writeInt(BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        watchClass.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(watchClass));
        watchClass.recycle();
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        this.version = version;
        Handler main = new Handler(Looper.getMainLooper());
        thread.scheduleWithFixedDelay(() -> main.post(this::advertise), 500, 500, TimeUnit.MILLISECONDS);
    }

    /** The watch is bound to this user, as an earlier bind left it. */
    public StubWatch boundTo(String user) {
        boundUser = user;
        return this;
    }

    /** The user the watch is bound to, or null. */
    public String boundUser() {
        return boundUser;
    }

    /** The user confirms on the watch the bind the app asked for: the watch binds that user and answers the BIND. */
    public void confirmBind() {
        thread.execute(() -> {
            boundUser = bindWaiting;
            queue(frame(0, 0, ACCOUNT, BIND, new byte[]{0}));
        });
    }

    /** The watch takes the next frame of (model, event) but does not ack it. */
    public synchronized StubWatch holdAck(int model, int event) {
        heldAcks.add(model << 8 | event);
        return this;
    }

    /**
     * Out of reach the watch drops its link, and neither advertises nor takes a GATT connection; back in reach it
     * does both.
     */
    public void setInReach(boolean inReach) {
        this.inReach = inReach;
        if (!inReach) {
            thread.execute(() -> {
                if (gatt != null) {
                    shadowOf(gatt).notifyDisconnection(device.getAddress());
                }
                outbox.clear();
                inbox.reset();
                awaitedSid = -1;
                awaitingSyncReply = false;
            });
        }
    }

    /** The frames the watch sends when the app sends (model, event): one items array a frame. */
    public synchronized StubWatch reply(int model, int event, byte[]... items) {
        replies.computeIfAbsent(model << 8 | event, k -> new ArrayList<>()).add(items);
        return this;
    }

    /**
     * A history record ([type u16][record]), the watch's next index: sent in its own SYNC_SEND_DATA frame on a
     * SYNC_BEGIN_DATA that asks from that index or an earlier one (a sleep record on every one).
     */
    public synchronized StubWatch record(byte[] record) {
        history.add(record);
        return this;
    }

    /** The data frames the app wrote, in order (acks left out). */
    public List<Frame> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends a frame of its own, as the watch does on events (after the frames already queued). */
    public void send(int model, int event, byte[]... items) {
        thread.execute(() -> queue(frame(0, 0, model, event, items)));
    }

    public void stop() {
        thread.shutdownNow();
    }

    /** The watch's advertisement, seen by every LE scan the phone runs while it is in reach. */
    private void advertise() {
        if (inReach) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, new byte[0]);
            }
        }
    }

    private void attach(BluetoothGatt gatt) {
        if (!inReach) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleCmdManager.serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleCmdManager.txCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleCmdManager.rxCharUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleCmdManager.clientConfigDescriptorUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        // Between the app's GATT calls and its callback: what it writes to TX reaches the watch.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c == tx) {
                    byte[] bytes = c.getValue().clone();
                    thread.execute(() -> written(bytes));
                }
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        thread.execute(() -> {
            this.gatt = gatt;
            this.app = appCallback;
            this.rx = notify;
            shadow.notifyConnection(device.getAddress());
        });
    }

    private void written(byte[] bytes) {
        inbox.write(bytes, 0, bytes.length);
        byte[] buf = inbox.toByteArray();
        int at = 0;
        while (buf.length - at >= 20) {
            int size = 20 + Math.max(0, u16(buf, at + 2) - 10);
            if (buf.length - at < size) {
                break;
            }
            byte[] frame = new byte[size];
            System.arraycopy(buf, at, frame, 0, size);
            at += size;
            onFrame(frame);
        }
        inbox.reset();
        inbox.write(buf, at, buf.length - at);
    }

    private void onFrame(byte[] f) {
        int frameSid = u16(f, 16), model = f[18] & 0xFF, event = f[19] & 0xFF;
        if (f[12] == 1) {
            if (frameSid == awaitedSid) {
                awaitedSid = -1;
                flush();
            }
            return;
        }
        List<byte[]> items = new ArrayList<>();
        for (int at = 20; at + 2 <= f.length; ) {
            int len = u16(f, at);
            byte[] item = new byte[Math.min(len, f.length - at - 2)];
            System.arraycopy(f, at + 2, item, 0, item.length);
            items.add(item);
            at += 2 + len;
        }
        received.add(new Frame(frameSid, model, event, items));
        boolean held;
        synchronized (this) {
            held = heldAcks.remove(model << 8 | event);
        }
        if (!held) {
            notifyApp(frame(frameSid, 1, model, event));
        }
        if (model == SPORT && event == 0x21) {
            awaitingSyncReply = false;
            flush();
        }
        if (model == LINK && event == 0x02) {
            queue(frame(0, 0, model, event, version));
        } else if (model == ACCOUNT && (event == LOGIN || event == BIND || event == QUICK_BIND || event == UNBIND)) {
            String user = user(items.get(0));
            if (event == LOGIN) {
                queue(frame(0, 0, model, event, new byte[]{(byte) (user.equals(boundUser) ? 0 : 2)}));
            } else if (event == BIND) {
                bindWaiting = user;
            } else if (event == QUICK_BIND) {
                boundUser = user;
                queue(frame(0, 0, model, event, new byte[]{0}));
            } else if (user.equals(boundUser)) {
                boundUser = null;
            }
        } else if (model == SPORT && event == 0x20) {
            int from = items.isEmpty() || items.get(0).length < 4 ? 0 : u16(items.get(0), 2);
            synchronized (this) {
                for (int n = 0; n < history.size(); n++) {
                    byte[] record = history.get(n).clone();
                    if (n < from && u16(record, 0) != 0) {
                        continue;
                    }
                    if (u16(record, 0) == 1 && record.length >= 30) {
                        record[28] = (byte) n;
                        record[29] = (byte) (n >> 8);
                    }
                    queue(frame(0, 0, SPORT, 0x21, record));
                }
            }
            queue(frame(0, 0, SPORT, 0x22, new byte[0]));
        }
        synchronized (this) {
            List<byte[][]> answers = replies.get(model << 8 | event);
            if (answers != null) {
                for (byte[][] items1 : answers) {
                    queue(frame(0, 0, model, event, items1));
                }
            }
        }
    }

    private void queue(byte[] frame) {
        outbox.add(frame);
        flush();
    }

    private void flush() {
        if (awaitedSid < 0 && !awaitingSyncReply && !outbox.isEmpty()) {
            byte[] next = outbox.poll();
            awaitingSyncReply = (next[18] & 0xFF) == SPORT && (next[19] & 0xFF) == 0x21;
            sid = sid % 0xFFFF + 1;
            next[16] = (byte) sid;
            next[17] = (byte) (sid >> 8);
            awaitedSid = sid;
            notifyApp(next);
        }
    }

    /** Delivers a frame as notifications of RX, 20 bytes each, as the link carries them. */
    private void notifyApp(byte[] frame) {
        for (int at = 0; at < frame.length; at += 20) {
            byte[] chunk = new byte[Math.min(20, frame.length - at)];
            System.arraycopy(frame, at, chunk, 0, chunk.length);
            rx.setValue(chunk);
            app.onCharacteristicChanged(gatt, rx, chunk);
        }
    }

    /** A frame: magic, length (payload + 10), type 1, resp flag, CRC, sid, model, event, items. */
    private static byte[] frame(int sid, int resp, int model, int event, byte[]... items) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] item : items) {
            payload.write(item.length & 0xFF);
            payload.write(item.length >> 8 & 0xFF);
            payload.write(item, 0, item.length);
        }
        byte[] p = payload.toByteArray();
        byte[] f = new byte[20 + p.length];
        f[0] = (byte) 0xBA;
        f[1] = (byte) 0xAB;
        f[2] = (byte) (p.length + 10);
        f[3] = (byte) (p.length + 10 >> 8);
        f[8] = 1;
        f[12] = (byte) resp;
        int crc = CrcUtil.compute(model, event, p);
        f[14] = (byte) crc;
        f[15] = (byte) (crc >> 8);
        f[16] = (byte) sid;
        f[17] = (byte) (sid >> 8);
        f[18] = (byte) model;
        f[19] = (byte) event;
        System.arraycopy(p, 0, f, 20, p.length);
        return f;
    }

    /** The user id at the head of a LOGIN, BIND or UNBIND item (32 bytes, zero-padded). */
    private static String user(byte[] item) {
        int end = 0;
        while (end < Math.min(32, item.length) && item[end] != 0) {
            end++;
        }
        return new String(item, 0, end);
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }
}
