/*
 * Describes one band command by model and event id, with the flags and the length that the
 * BandCommand enum gives it. It also keeps a static registry that BleUtils.receive scans for the
 * command matching an incoming item. fromName builds instances from the enum, and register adds
 * them to the shared list. handleResponse turns a received payload into the matching
 * BleEventListener callback, or hands it to an optional handler before falling back to a plain
 * ack.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ble;

import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class BleCommand {

    /**
     * Shared registry, null until the first register call; getAll returns this list itself.
     */
    public static List<BleCommand> commands;
    public final int modelId;
    public final int eventId;

    public interface CommandHandler {
        boolean handle(int modelId, int eventId, long timestamp, int sid, byte[] payload);
    }

    /**
     * Used only by the default branch of handleResponse; a true return from it suppresses the
     * fallback ack.
     */
    private CommandHandler handler = null;

    private boolean enabled = true;
    private String name;
    private boolean needsAck = false;
    private final int maxLength;

    public BleCommand(String name, int modelId, int eventId, boolean active, boolean needsAck, int maxLength) {
        this.modelId = modelId;
        this.eventId = eventId;
        this.handler = null;
        this.enabled = active;
        this.name = name;
        this.needsAck = needsAck;
        this.maxLength = maxLength;
    }

    public String getName(){
        return name;
    }

    public void setHandler(CommandHandler handler) {
        this.handler = handler;
    }

    public boolean isEnabled(){
        return enabled;
    }
    /**
     * Model ids 3 and 4 map to packet type 2 and every other model to 4; these are the two types
     * whose last sids receive tracks separately.
     */
    public int getPacketType(){
        if (modelId == 3 || modelId == 4) {
            return 2;
        }
        return 4;
    }



    public int getMaxLength() {
        return  maxLength;
    }

    /**
     * Synchronized so concurrent first registrations create the list only once. Duplicates are
     * kept, and receive dispatches to the first match.
     */
    public static synchronized void register(BleCommand command){
        if(commands == null){
            commands = new ArrayList<>();
        }
        commands.add(command);
    }

    public static synchronized List<BleCommand> getAll(){
        return commands;
    }

    public void handleResponse(BleUtils.BleEventListener listener, long timestamp, int sid, byte[] data) {
        BandCommand bc = BandCommand.valueOf(getName());
        if (bc != null) {
            switch (bc) {
                case SPEED_CONTROL_REQ:
                    break;
                case QUICK_BIND:
                    // Success means a first byte of 0; null or empty data counts as failure.
                    boolean qbSuccess = data != null && data.length >= 1 && data[0] == 0;
                    listener.onQuickBind(timestamp, qbSuccess);
                    break;
                case BIND:
                    Logger.verbose("BleCmdService", "BIND -- >:" + (data != null && data.length >= 1 ? data[0] : -1));
                    boolean bindSuccess = data != null && data.length >= 1 && data[0] == 0;
                    listener.onBind(timestamp, bindSuccess);
                    break;
                case LOGIN:
                    // Login needs exactly one byte: {0} gives success with code 0, {3} gives
                    // failure with code 3, and any other length gives failure with code -1.
                    boolean isSuccess = data != null && data.length == 1 && data[0] == 0;
                    int errorCode = (data != null && data.length == 1) ? data[0] : -1;
                    listener.onLogin(timestamp, isSuccess, errorCode);
                    break;
                case APK_MCU_VERSION:
                    int midVersion = 0;
                    int fwVersion = 0;

                    // The first four bytes are read little-endian as the mid version. The firmware
                    // version is read only when exactly eight bytes arrive, so a 4-byte reply
                    // reports it as 0.
                    if (data != null && data.length >= 4) {
                        midVersion = NumberUtil.readIntLittleEndian(data, 0);
                        if (data.length == 8) {
                            fwVersion = NumberUtil.readIntLittleEndian(data, 4);
                        }
                    }
                    listener.onVersion(0, fwVersion, midVersion);
                    break;
                case SPEED_CONTROL_RSP:
                    // Unlike the bind replies, permission here is a single byte equal to 1.
                    boolean canUse = (data != null && data.length == 1 && data[0] == 1);
                    listener.onSpeedControl(canUse);

                    break;
                case APK_MCU_CONNECTED:
                    listener.onMcuConnected();
                    break;
                default:
                    // Commands without their own branch go to the handler. If the handler is
                    // absent or returns false, the listener gets an ack with response flag 0.
                    if (handler != null) {
                        if (handler.handle(modelId, eventId, timestamp, sid, data)) return;
                    }
                    listener.onAck(timestamp, sid, 0);
            }
        } else {
            listener.onAck(timestamp, sid, 0);
        }
    }

    public  boolean needsAck(){
        return  needsAck;
    }


    public static BleCommand fromName(String name) {
        BandCommand bc;
        try {
            bc = BandCommand.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bc == null) {
            return null;
        }
        // Maps the enum's group to modelId, subCommand to eventId, the start-command flag to
        // needsAck and the type id to maxLength; an unknown name yields null.
        return new BleCommand(bc.name(),
                bc.group, bc.subCommand,
                bc.isEnabled(), bc.isStartCommand(), bc.getTypeId());
    }
}
