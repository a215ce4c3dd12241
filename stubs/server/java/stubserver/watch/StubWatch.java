package stubserver.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.ble.CrcUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the watch (a device that can't be had) at the app's GATT boundary, under
 * Robolectric's Bluetooth shadows: a bonded device of the given address whose GATT offers the
 * command service BleCmdManager looks for (TX written without response, RX notified through its
 * client configuration descriptor). It keeps the bytes the app writes, cuts them into frames (BA AB
 * magic, length, CRC of the app's CrcUtil, sid, model and event ids, items) and speaks the frame
 * protocol from its own thread: each app frame is acked at once; APK_MCU_VERSION is answered with
 * the version it was given, LOGIN, BIND and QUICK_BIND with 0 (ok); SYNC_BEGIN_DATA starts the
 * history it holds (each record a SYNC_SEND_DATA frame, then SYNC_END_DATA; a record goes out
 * once); any other command
 * gets the replies the test gave it. Its own frames go out one at a time, in 20-byte notifications:
 * the next one once the app has acked the last, and after a record once the app has answered it
 * with its own SYNC_SEND_DATA.
 */
public final class StubWatch {
    private static final int LINK = 0x40, ACCOUNT = 0x56, SPORT = 0x4d;

    private final BluetoothDevice device;
    private final byte[] version;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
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
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        this.version = version;
    }

    /** The frames the watch sends when the app sends (model, event): one items array a frame. */
    public synchronized StubWatch reply(int model, int event, byte[]... items) {
        replies.computeIfAbsent(model << 8 | event, k -> new ArrayList<>()).add(items);
        return this;
    }

    /** A history record ([type u16][record]) sent in its own SYNC_SEND_DATA frame on SYNC_BEGIN_DATA. */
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

    private void attach(BluetoothGatt gatt) {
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
        notifyApp(frame(frameSid, 1, model, event));
        if (model == SPORT && event == 0x21) {
            awaitingSyncReply = false;
            flush();
        }
        if (model == LINK && event == 0x02) {
            queue(frame(0, 0, model, event, version));
        } else if (model == ACCOUNT && (event == 0x01 || event == 0x02 || event == 0x03)) {
            queue(frame(0, 0, model, event, new byte[]{0}));
        } else if (model == SPORT && event == 0x20) {
            synchronized (this) {
                for (byte[] record : history) {
                    queue(frame(0, 0, SPORT, 0x21, record));
                }
                // Sent records leave the watch: a later sync sends only records added since.
                history.clear();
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

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }
}
