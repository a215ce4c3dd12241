package com.cyrero.movetime.wifiwatch.smartband2.ble;

/**
 * The 16-bit frame check of BleUtils: CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) over the
 * model id, the event id and the payload. A frame without payload carries 0.
 */
public class CrcUtil {

    public static int compute(int modelId, int eventId, byte[] payload) {
        if (payload == null || payload.length == 0) {
            return 0;
        }
        int crc = 0xFFFF;
        crc = update(crc, modelId);
        crc = update(crc, eventId);
        for (byte b : payload) {
            crc = update(crc, b);
        }
        return crc & 0xFFFF;
    }

    private static int update(int crc, int value) {
        crc ^= (value & 0xFF) << 8;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
