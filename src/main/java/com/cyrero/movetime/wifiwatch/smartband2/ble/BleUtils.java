/*
 * Builds and parses the band's binary packets: a 20-byte header followed by items, each a 2-byte
 * little-endian length plus its bytes. The make* helpers shape outgoing values, buildCommand wraps
 * a value into one item, and buildPacket frames it. receive checks an incoming packet's magic,
 * length and CRC, and skips a sid repeated within one packet type. It then hands each item to the
 * first registered BleCommand with the same model and event id, running handleResponse on a shared
 * thread pool. Static state holds the sequence counter, the last sids seen, the executor and the
 * packet size.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleUtils {
    /**
     * Callbacks fired from handleResponse run on executor threads; those fired by receive itself
     * run on the caller's thread.
     */
    public interface BleEventListener {
        void onStatus(int state);
        void onAck(long timestamp, int sid, int respFlag);
        void onPacket(int pktType, long timestamp, int sid, int errFlag, int prefLen, int modelId, int eventId);
        void onBind(long timestamp, boolean isSuccess);
        void onQuickBind(long timestamp, boolean isSuccess);
        void onLogin(long timestamp, boolean isSuccess, int errorCode);
        void onUnknownEvent(int packetType, int modelId, int eventId);
        void onVersion(int modelId, int eventId, int versionId);
        void onSpeedControl(boolean success);
        void onMcuConnected();
        void onDisconnected();
        void onMessage(String message);
    }

    private  static  final String TAG = "ST/" + BleUtils.class.getSimpleName();
    /**
     * Created lazily on the first dispatched item as a cached pool, so handlers may run in
     * parallel and in no fixed order.
     */
    private static ExecutorService executor;

    /**
     * Largest packet size in bytes, header included; maxPayloadLength derives the room left for
     * one item from it.
     */
    private static int pktLength = 520;


    public static void setPktLength(int len) {
        // Values outside 400..520 are ignored silently and the previous size stays.
        if (len >= 400 && len <= 520) {
            pktLength = len;
            Logger.debug(TAG, "setPktLength:" + pktLength);
        }
    }

    /**
     * Kept across receive calls. The last errored sid suppresses repeated error reports, and the
     * per-type sids detect a repeated packet. Until the first packet of a type, the stored value
     * (0, or -1 after resetLastSids) never matches a sid.
     */
    private static int lastErrSid;
    private static int lastSid4;
    private static int lastSid2;

    public static void resetLastSids() {
        lastErrSid = -1;
        lastSid4 = -1;
        lastSid2 = -1;
    }

    private static int seq = 0;

    public static synchronized int nextSequence() {
        // Wraps at 16 bits to fit the header's two sequence bytes: after 65535 the next value is
        // 0.
        seq++;
        seq = seq & 0xFFFF;
        return seq;
    }

    public static synchronized int currentSequence(){
        return seq & 0xFFFF;
    }

    /**
     * With one item the result is value.length + 2 bytes: the 33-byte login value becomes 0x21
     * 0x00 followed by the value. A null value gives just two zero bytes.
     */
    public static byte[] buildCommand(BleCommand command, byte[] value) {
        CommandBuilder builder = new CommandBuilder(command);
        builder.add(command, value);
        return builder.build();
    }


    /**
     * 65-byte value: user name at bytes 0..31 and phone Bluetooth name at 32..63, each cut at 32
     * bytes of the platform default charset and zero-padded, then 1 at byte 64.
     */
    public static byte[] makeBindCommandValue(String userName, String phoneBluetoothName) {
        Logger.verbose(TAG, "makeBindCommandValue" + " username:" + userName
                + " phoneBluetoothName:" + phoneBluetoothName);
        byte[] value = new byte[65];
        int uLen = userName.getBytes().length, u2 = 32;
        System.arraycopy(userName.getBytes(), 0, value, 0, uLen > u2 ? u2:uLen);
        byte[] bTName = phoneBluetoothName.getBytes();
        int bTNameLen = bTName.length , bt2 = 32;
        System.arraycopy(bTName, 0, value, 32, bTNameLen > bt2 ? bt2 : bTNameLen);
        value[64] = 0x01;
        return value;
    }



    public static byte[] makeBindCommandValueImei(String username, String imei, boolean talkStatusFlag) {
        Logger.verbose(TAG, "makeBindCommandValue" + " username:" + username
                + " imei:" + imei+" isPaired="+talkStatusFlag);
        byte[] value = new byte[49];
        // The flag becomes 0x4747 or 0, written low byte first into bytes 0 and 1.
        int talkStatus=talkStatusFlag ? 0x4747 : 0;
        byte[] b1 = new byte[]{(byte) (talkStatus & 0xFF),
                (byte) ((talkStatus >> 8) & 0xFF) };
        int b1Len = b1.length, b2 = 2;
        System.arraycopy(b1, 0, value, 0, b1Len > b2 ? b2:b1Len);

        // The IMEI goes to bytes 2..16 (at most 15) and the user name to bytes 17..48 (at most 32
        // bytes); the rest stays zero.
        int imeiLen = imei.length(), imeiMax = 15;
        System.arraycopy(imei.getBytes(), 0, value, 2, imeiLen > imeiMax ? imeiMax:imeiLen);

        int userNameLen = username.getBytes().length, userNameMax = 32;
        System.arraycopy(username.getBytes(), 0, value, 17, userNameLen > userNameMax ? userNameMax : userNameLen);
        return value;
    }
    /**
     * Same 65-byte layout as makeBindCommandValue.
     */
    public static byte[] makeUnBindCommandBytes(String userName, String phoneBluetoothName) {
        Logger.verbose(TAG, "makeUnBindCommandBytes" + " username:" + userName
                + " phoneBluetoothName:" + phoneBluetoothName);
        byte[] value = new byte[65];

        int uLen = userName.getBytes().length, u2 = 32;
        System.arraycopy(userName.getBytes(), 0, value, 0, uLen > u2 ? u2:uLen);
        byte[] bTName = phoneBluetoothName.getBytes();
        int bTNameLen = bTName.length , bt2 = 32;
        System.arraycopy(bTName, 0, value, 32, bTNameLen > bt2 ? bt2 : bTNameLen);
        value[64] = 0x01;
        return value;
    }

    public static byte[] makeQuickBindCommand(String userName, String phoneBluetoothName) {
        Logger.verbose(TAG, "makeQuickBindCommand" + " username:" + userName
                + " phoneBluetoothName:" + phoneBluetoothName);
        byte[] value = new byte[65];

        int uLen = userName.getBytes().length, u2 = 32;
        System.arraycopy(userName.getBytes(), 0, value, 0, uLen > u2 ? u2:uLen);
        byte[] bTName = phoneBluetoothName.getBytes();
        int bTNameLen = bTName.length , bt2 = 32;
        System.arraycopy(bTName, 0, value, 32, bTNameLen > bt2 ? bt2 : bTNameLen);
        value[64] = 0x01;
        // Unlike the bind helpers, this returns the value already wrapped as a QUICK_BIND item.
        return BleUtils.buildCommand(BleCommand.fromName("QUICK_BIND"), value);
    }

    public static byte[] makeLoginCommand(String userName) {
        Logger.verbose(TAG, "makeLoginCommand username:" + userName);
        byte[] login = new byte[33];
        // A null or empty name leaves bytes 0..31 zero; byte 32 is always 1.
        int nLen = userName == null ? 0 : userName.getBytes().length;
        if(nLen > 0) {
            System.arraycopy(userName.getBytes(), 0, login, 0, nLen > 32 ? 32:nLen);
        }
        login[32] = 0x01;
        return buildCommand(BleCommand.fromName("LOGIN"), login);
    }

    /**
     * Same 33-byte value as makeLoginCommand, returned without the item wrapper.
     */
    public static byte[] makeLoginValue(String userName) {
        Logger.verbose(TAG, "makeLoginCommand username:" + userName);
        byte[] login = new byte[33];
        int nLen = userName == null ? 0 : userName.getBytes().length;
        if(nLen > 0) {
            System.arraycopy(userName.getBytes(), 0, login, 0, nLen > 32 ? 32:nLen);
        }
        login[32] = 0x01;
        return login;
    }

    public static byte[] buildAckPacket(int seq, int sid, int errFlag, int modelId, int eventID) {
        // Ack packets carry no content and set the response flag byte to 1.
        return buildPacket(seq, sid, 1, errFlag, null, modelId, eventID);
    }

    public static byte[] buildPacket(int seq, int sid, int respFlag, int errFlag, byte[] content, int modelId, int eventID) {
        int dataLen = content == null ? 0 : content.length;
        // Header order: magic 0xBA 0xAB, length, two zero bytes, sequence, packet type 1, two zero
        // bytes, response flag, error flag, CRC, sid, model id, event id. All two-byte fields are
        // little-endian.
        byte[] pkt = new byte[20 + dataLen];
        pkt[0] = (byte)0xBA;
        pkt[1] = (byte)0xAB;
        // The length field counts the content plus 10. A 35-byte content gives 45 (0x2D 0x00) in a
        // 55-byte packet, and readPayloadLength subtracts the 10 again.
        int len = dataLen + 10;
        pkt[2] = (byte)(len & 0xFF);
        pkt[3] = (byte)((len & 0xFF00) >> 8);
        pkt[4] = 0;
        pkt[5] = 0;
        pkt[6] = (byte)(seq % 256);
        pkt[7] = (byte)(seq / 256);
        pkt[8] = 1;
        pkt[9] = 0;
        pkt[10] = 0;
        pkt[11] = 0;
        pkt[12] = (byte)respFlag;
        pkt[13] = (byte)errFlag;
        int crc = CrcUtil.compute(modelId, eventID, content);
        pkt[14] = (byte)(crc & 0xFF);
        pkt[15] = (byte)((crc & 0xFF00) >> 8);
        pkt[16] = (byte)(sid & 0xFF);
        pkt[17] = (byte)((sid & 0xFF00) >> 8);
        // Only the low 8 bits of the model and event ids are stored.
        pkt[18] = (byte)(modelId & 0xFF);
        pkt[19] = (byte)(eventID & 0xFF);
        if (dataLen > 0) {
            System.arraycopy(content, 0, pkt, 20, dataLen);
        }
        return pkt;
    }

    public static byte[] buildDataPacket(int seq, int sid, byte[] content, int modelId, int eventID) {
        return buildPacket(seq, sid, 0, 0, content, modelId, eventID);
    }

    public static int readMagic(byte[] pkt) {
        // The bytes 0xBA, 0xAB read back as 0xABBA, the value that receive and logSend require.
        return  (pkt[0] & 0xFF) | (pkt[1] << 8 & 0xFF00);
    }

    public static int readSid(byte[] pkt) {
        return (pkt[16] & 0xFF) | ((pkt[17] & 0xFF) << 8);
    }

    public static int readCrc(byte[] pkt) {
        return ((pkt[15] & 0xFF) << 8) | (pkt[14] & 0xFF);
    }

    public static int readPayloadLength(byte[] pkt) {
        int payloadTotalLen = ((pkt[3] & 0xFF) << 8) | (pkt[2] & 0xFF);
        // A length field of 10 or less means no payload.
        if (payloadTotalLen > 10) payloadTotalLen -= 10;
        else payloadTotalLen = 0;
        return payloadTotalLen;
    }

    public static boolean checkCrc(byte[] pkt) {
        // if pass the checking return true, else return false;
        int payloadLen = readPayloadLength(pkt);
        int crc = 0;
        // A length field claiming more bytes than follow the header fails at once, before any
        // copy.
        if (payloadLen > pkt.length - 20) {
            return false;
        }
        // With no payload the expected CRC is 0, so only a CRC field of 0 passes.
        if (payloadLen > 0) {
            byte[] payload = new byte[payloadLen];
            System.arraycopy(pkt, 20, payload, 0, payloadLen);
            crc = CrcUtil.compute(readModelId(pkt), readEventId(pkt), payload);
        }
        return (readCrc(pkt) == crc);
    }

    public static boolean isAck(byte[] pkt) {
        return pkt[12] == 1;
    }

    public static int readModelId(byte[] pkt) {
        return pkt[18] & 0xFF;
    }

    public static int readEventId(byte[] pkt) {
        return pkt[19] & 0xFF;
    }

    public static boolean readFlagErr(byte[] pkt) {
        return pkt[13] == 1;
    }

    public static int readSeq(byte[] pkt) {
        return (pkt[6] & 0xFF) | ((pkt[7] & 0xFF) << 8);
    }

    public static int readPktType(byte[] pkt) {
        return (pkt[8] & 0xFF) | ((pkt[9] & 0xFF) << 8);
    }

    public static void receive(final BleEventListener listener, final long ts, final byte[] pkt) {
        Logger.verbose(TAG, now() + "Receive a Pkt from Ble Device ---------->");
        if (listener == null) {
            return;
        }
        // Packets shorter than the header, and calls without a listener, are dropped without any
        // callback.
        if (pkt.length < 20) {
            return;
        }
        int magic = readMagic(pkt);
        if (magic != 0xABBA) {
            Logger.warn(TAG, "Magic is not match");
            return;
        }
        final int sid = readSid(pkt);
        final int pktType = readPktType(pkt);
        boolean isAck = isAck(pkt);
        boolean errFlag = readFlagErr(pkt);
        int payloadLen = readPayloadLength(pkt);
        int packetCrc = readCrc(pkt);
        final int modelId = readModelId(pkt);
        final int eventId = readEventId(pkt);
        Logger.info(TAG, "modelId=" + modelId + " --eventId=" + eventId);
        // Stores this sid as the last one for types 2 and 4. Other types leave lastSid at 0, which
        // disables the repeat check below.
        int lastSid = 0;
        switch (pktType) {
            case 2:
                lastSid = lastSid2;
                lastSid2 = sid;
                break;
            case 4:
                lastSid = lastSid4;
                lastSid4 = sid;
                break;
        }
        // A bare ack has no payload, a CRC of 0 and response flag 1. onAck gets 1 when the error
        // flag is clear and 0 when it is set.
        if (payloadLen == 0 && packetCrc == 0 && isAck) {
            listener.onAck(ts, sid, (!errFlag) ? 1 : 0);
            Logger.info(TAG, "->Get an ack pkt(" + sid + "), Flag Err is  " + errFlag);
            return;
        } else if (payloadLen == 0) {
            Logger.debug(TAG, "No key data");
            listener.onPacket(pktType, ts, sid, 0, 0, modelId, eventId);
            return;
        }
        boolean hasError = false;
        // The packet must be exactly header plus payload. A length or CRC mismatch is reported
        // through onPacket with error flag 1, but only once while the same bad sid repeats.
        if (20 + payloadLen != pkt.length) {
            hasError = true;
            Logger.warn(TAG, "Pkt length is not match ");
        }
        if (!checkCrc(pkt)) {
            hasError = true;
            Logger.warn(TAG, "Pkt(" + sid + ") crc is not match " + String.format("0X%04X", packetCrc));
        }
        if (hasError) {
            Logger.warn(TAG, "Pkt(" + sid + ") Error ,mLastErrSid = " + lastErrSid);
            if(lastErrSid != sid){
                listener.onPacket(pktType, ts, sid, 1, 0, modelId, eventId);
                lastErrSid = sid;
            }
            return;
        }
        // Walks the items. For example, payload 03 00 AA BB CC gives one item of length 3, and
        // index moves from 20 to 25, which ends the loop.
        int index = 20;
        int maxPrefLen = 0;
        do {
            if (index + 2 > pkt.length) {
                Logger.warn(TAG, "Pkt(" + sid + ") item header exceeds packet length");
                break;
            }
            int kLen = (pkt[index++] & 0xFF) | (pkt[index++] << 8 & 0xFF00);
            // A length larger than the bytes left stops the walk, but the final onPacket still
            // reports the packet.
            if (kLen > pkt.length - index) {
                Logger.warn(TAG, "Pkt(" + sid + ") item length " + kLen + " exceeds packet length");
                break;
            }
            boolean dispatched = false;
            // All items share the header's model and event id, so each item goes to the first
            // registered command with that pair.
            for (BleCommand command : BleCommand.getAll()) {
                if (command.modelId == modelId && command.eventId == eventId) {
                    byte[] payload = null;
                    if (kLen > 0) {
                        payload = new byte[kLen];
                        System.arraycopy(pkt, index, payload, 0, kLen);
                        if(kLen <= 32 && Logger.getLogLevel() == 2){
                            Logger.dumpBytes(TAG, payload);
                        }
                    }
                    // The largest maxLength among the matched commands is reported to onPacket as
                    // prefLen.
                    int prefLen = command.getMaxLength();
                    if(maxPrefLen < prefLen) {
                        maxPrefLen = prefLen;
                    }
                    dispatched = true;
                    final BleCommand handleCommand = command;
                    final byte[] hPayload = payload;
                    try {
                        listener.onMessage(String.format("Receive(0x%x):(0x%x) "+command.getName()+" len = %d", sid, eventId, kLen));
                        // A sid equal to the previous one of the same type is logged through
                        // onMessage but not dispatched, and it still counts as a known event.
                        if (lastSid != 0 && lastSid == sid) {
                            Logger.warn(TAG, "lastSid == sid :" + sid);
                            break;
                        }

                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    handleCommand.handleResponse(listener, ts, sid, hPayload);
                                } catch (Exception e) {
                                    Logger.warn(TAG, "unCatch  Exception", e);
                                }
                            }
                        };
                        // handleResponse runs on the pool, so its callbacks may arrive after the
                        // final onPacket, and exceptions thrown there are only logged.
                        if (executor == null) {
                            executor = Executors.newCachedThreadPool();
                        }
                        executor.execute(task);

                    } catch (Exception e) {
                        Logger.warn(TAG, "dispatchBleCommand key Uncaught Exception:" + e.toString(), e);
                    }
                    break;
                }
            }
            // An item with no matching command reports packet type 1 to onUnknownEvent, not the
            // packet's own type.
            if (!dispatched) {
                Logger.warn(TAG, String.format("Receive unknown event id:(0x%x,0x%x)", modelId, eventId));
                listener.onUnknownEvent(1, modelId, eventId);
            }
            index += kLen;
        } while (index < 20 + payloadLen);
        // Sent once per packet after all items, with error flag 0 and the largest matched
        // maxLength.
        listener.onPacket(pktType, ts, sid, 0, maxPrefLen, modelId, eventId);
    }

    /**
     * Parses an outgoing packet the same way receive does, but only logs its sequence and items. A
     * packet failing the size or magic check just logs a warning.
     */
    public static void logSend(byte[] data) {
        if (data.length < 20) {
            Logger.warn(TAG, "Pkt length error!");
            return;
        }
        int magic = readMagic(data);
        if (magic != 0xABBA) {
            Logger.warn(TAG, "Magic = " + magic + " is not match " + 0xABBA);
            return;
        }
        int payloadLen = readPayloadLength(data);
        Logger.verbose(TAG, now() + "Send a pkt to Ble Device " + readSeq(data));
        if (payloadLen == 0) {
            return;
        }
        int modelId = readModelId(data);
        int eventId = readEventId(data);
        int index = 20;
        do {
            if (index + 2 > data.length) {
                Logger.warn(TAG, "Pkt item header exceeds packet length");
                break;
            }
            int kLen = (data[index++] & 0xFF) | (data[index++] << 8 & 0xFF00);
            if (kLen > data.length - index) {
                Logger.warn(TAG, "Pkt item length " + kLen + " exceeds packet length");
                break;
            }
            for (BleCommand command : BleCommand.getAll()) {
                if (command.modelId == modelId && command.eventId == eventId) {
                    Logger.debug(TAG, "Event ID (" + eventId + "): " + command.getName() + " kLen: " + kLen);
                    // Item bytes are dumped only at log level 2 and only for items of 1 to 199
                    // bytes.
                    if (kLen > 0 && kLen < 200 && Logger.getLogLevel() == 2) {
                        Logger.dumpRange(TAG, data, data.length, index, false);
                    }
                    break;
                }
            }
            index += kLen;
        } while (index < 20 + payloadLen);
    }

    /**
     * Formats the time of day with milliseconds and a trailing space, such as "14:05:09 .042 ", in
     * the default time zone. A new SimpleDateFormat per call means no formatter is shared across
     * threads.
     */
    public static String formatTime(long timeMillis) {
        String format = "HH:mm:ss .SSS ";
        Date d1 = new Date(timeMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(d1);
    }

    /**
     * Same format as formatTime, applied to the current time and used as a log prefix.
     */
    public static String now() {
        long timeMillis = System.currentTimeMillis();
        String format = "HH:mm:ss .SSS ";
        Date d1 = new Date(timeMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(d1);
    }

    public static int maxPayloadLength(){
        // Room for one item's bytes: the packet size less the 20-byte header and the 2-byte item
        // length. That gives 498 at the default of 520 and 378 at the minimum of 400.
        return pktLength - 20 - 2;
    }

    /**
     * One item of an outgoing command; a null payload is written as a zero length with no bytes.
     */
    private static class CommandItem {
        private int id;
        private byte[] payload;

        public CommandItem(int id, byte[] payload) {
            this.id = id;
            this.payload = payload;
        }

        public int size() {
            return payload == null ? 0 : payload.length;
        }

        /**
         * Returns the bytes written, 2 plus the payload length, which the builder adds to its
         * running offset.
         */
        public int writeTo(byte[] data, int offset) {
            int nextOffset = offset;
            if(payload == null){
                data[nextOffset++] = 0;
                data[nextOffset++] = 0;
                return 2;
            }
            data[nextOffset++] = (byte)(payload.length & 0xFF);
            data[nextOffset++] = (byte) ((payload.length >> 8) & 0xFF);
            System.arraycopy(payload, 0, data, nextOffset, payload.length);
            return payload.length + 2;
        }
    }

    private static class CommandBuilder {
        /**
         * Model id of the command the builder was created for; add rejects commands from another
         * model with an error log.
         */
        private int commandId;
        ArrayList<CommandItem> items;

        public CommandBuilder(BleCommand command) {
            commandId = command.modelId;
            items = new ArrayList<>();
        }

        public void add(BleCommand command, byte[] payload) {
            if (command.modelId != commandId) {
                Logger.error(TAG, "command not match! " + command.getName());
                return;
            }
            items.add(new CommandItem(command.eventId, payload));
        }

        public int size() {
            // Starts at 2 for the item's length header.
            int total = 2;
            for (CommandItem item : items) {
                total += item.size();
            }
            return total;
        }

        /**
         * Each item is written at the offset where the previous item ended.
         */
        public int writeTo(byte[] data) {
            int total = 0;
            for (CommandItem item : items) {
                total += item.writeTo(data, total);
            }
            return total;
        }

        public byte[] build() {
            byte[] data = new byte[size()];
            writeTo(data);
            return data;
        }
    }
}
