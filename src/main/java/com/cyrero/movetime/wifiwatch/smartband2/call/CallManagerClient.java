/*
 * Serves the phone side of call features for a connected band: it silences and restores the ring
 * stream, ends the current call, turns an incoming number into a display name from the contacts
 * provider, and pushes contacts to the band through CommandManager. A contact transfer flattens
 * contacts into one entry per number, keeps the first 20, and sends them in frames of up to five
 * entries. Each transfer arms a 30-second timeoutTask on resultHandler. Command callbacks report
 * their outcome to resultHandler as a code, and the handler turns that code into a
 * REMOTE_CONTACT_CONFIG_ACTION broadcast. successCount, sendFailed and suppressResult are shared
 * by every transfer, and starting a transfer resets the first two, so overlapping transfers share
 * one count.
 */
package com.cyrero.movetime.wifiwatch.smartband2.call;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.util.TextUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CallManagerClient {

    Context context;
    private TelephonyManager telephonyManager;
    private AudioManager audioManager;
    Bundle extras = null;

    /**
     * mute() sets each flag only when it actually changed that setting, so restore() reverts only
     * those settings; a saved value means something only while its matching flag is true.
     */
    boolean ringerChanged = false;
    boolean volumeChanged = false;
    int savedVolume = 0;
    int savedRingerMode = 0;
    /**
     * Counts acknowledged frames of the current transfer; sendSaveContacts and sendDeleteContacts
     * reset it at the start and compare it against their own frame count.
     */
    private int successCount = 0;
    /**
     * Set by any onFailure callback; the send loops check it after each frame to stop sending.
     */
    private boolean sendFailed = false;

    public CallManagerClient(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 将铃声音量和响铃模式设为静音，并记录原来的状态供 restore() 恢复
     */
    public void mute() {
        // Both values are read before anything changes, so each change is recorded on its own. A
        // second mute() while already silent finds volume 0 and silent mode, changes nothing, and
        // keeps the values saved by the first call.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int currentRingerMode = audioManager.getRingerMode();
        if (currentVolume != 0) {
            this.savedVolume = currentVolume;
            this.volumeChanged = true;
            // With FLAG_ALLOW_RINGER_MODES, dropping the ring volume to 0 can also move the ringer
            // mode; the mode was read beforehand, so savedRingerMode still holds the mode from
            // before the call.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
        }
        if (currentRingerMode != AudioManager.RINGER_MODE_SILENT) {
            this.savedRingerMode = currentRingerMode;
            this.ringerChanged = true;
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    /**
     * Restores volume first and ringer mode last, so the saved mode is what remains even if the
     * volume change shifted the mode. Each flag is cleared, so a second restore() does nothing,
     * and without a prior mute() nothing changes.
     */
    public void restore() {
        if (this.volumeChanged) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, this.savedVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
            this.volumeChanged = false;
            this.savedVolume = 0;
        }
        if (this.ringerChanged) {
            audioManager.setRingerMode(this.savedRingerMode);
            this.savedRingerMode = 0;
            this.ringerChanged = false;
        }
    }



    public void endCall() {
        try {
            // The hidden ITelephony.endCall is gone from the platform; TelecomManager.endCall
            // (ANSWER_PHONE_CALLS) ends the call. Any exception is logged and swallowed, and the
            // caller gets no result.
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            telecomManager.endCall();
            Log.v("CallManagerClient", "endCall......");
        } catch (Exception e) {
            Log.e("CallManagerClient", "endCallError",e);
        }
    }
    /**
     * Returns the localized unknown-caller text for a null number; otherwise returns the contact's
     * display name, falling back to the number itself. An empty number comes back as the empty
     * string.
     */
    public String getIncomingCallInfo(String number){
        String incomingCallInfor;
        if (number == null) {
            incomingCallInfor = context.getResources().getString(R.string.setting_call_remind_unknown_incoming_call);
        }else {
            incomingCallInfor = resolveDisplayName(number);
        }
        Logger.info("CallManagerClient", "getIncomingCallInfor incomingCallInfor :" + incomingCallInfor);
        return incomingCallInfor;
    }

    /**
     * queryContactName gives null for empty input or on an exception; both cases fall back to the
     * raw number.
     */
    private String resolveDisplayName(String number) {
        String queryContactName = queryContactName(context, number);
        String displayName;
        if (queryContactName == null) {
            displayName = number;
        } else {
            displayName = queryContactName;
        }
        return displayName;
    }

    /**
     * 根据电话号码查联系人姓名
     */
    private String queryContactName(Context context, String number) {
        if (number == null) {
            return null;
        } else if (number.equals("")) {
            return null;
        }

        try {
            // PhoneLookup's filter URI takes the number as an encoded path segment, so characters
            // such as '+' or '#' reach the provider intact.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            ContentResolver cr = context.getContentResolver();
            // This query needs the READ_CONTACTS permission; a SecurityException from a missing
            // permission lands in the catch below and yields null.
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The parameter is reused as the result. With no matching row it stays the input
                // number, so both a found and a missing contact return non-null here; null comes
                // only from empty input or an exception.
                number = cursor.getString(0);
            }

            cursor.close();
            Log.i("CallManagerClient", "getContactName(), contactName=" + number);

            return number;
        } catch (Exception e) {
            Log.i("CallManagerClient", "getContactName Exception");
            return null;
        }
    }

    /**
     * Fire-and-forget send: the callback ignores both outcomes, so the caller learns nothing about
     * delivery and resultHandler is not involved.
     */
    public static void sendBleCommand(BandProtocol.BandCommand command, byte[] value) {
        CommandManager.getInstance().sendCommand(command, value, new CommandManager.CommandCallback() {
            @Override
            public void onSuccess(long sid) {

            }

            @Override
            public void onFailure(long sid, int failureCode) {

            }
        });
    }

    /**
     * Encodes one entry as [name byte length][name bytes][number byte length][number bytes] using
     * the platform default charset. For example, name "Ann" with number "123" gives 03 41 6E 6E 03
     * 31 32 33, which is 8 bytes.
     */
    private byte[] encodeContact(PhoneNumberEntity contact) {
        // checking if entity is valid
        if (TextUtil.isBlank(contact.getName())) return null;
        if (TextUtil.isEmpty(contact.getNumbers()) && TextUtil.isBlank(contact.getPrimaryNumber())) return null;

        String tmpName = contact.getName();
        // Names of 50 characters or more are cut to their first 50 characters. The limit counts
        // chars, not bytes, so nameSize can exceed 50 for multi-byte characters.
        if (tmpName.length() < 50) {
            tmpName = tmpName;
        } else {
            tmpName = tmpName.substring(0, 50);
        }
        byte[] bytesName = tmpName.getBytes();
        byte nameSize = (byte) bytesName.length;

        String tmpContact;
        // primaryNumber takes priority over the numbers list; entries built by splitPhoneNumbers
        // set primaryNumber, so they take this branch.
        if (!TextUtil.isBlank(contact.getPrimaryNumber())) {
            tmpContact = contact.getPrimaryNumber();
        } else {
            tmpContact = contact.getNumbers().get(0);
        }
        if (tmpContact.length() < 50) {
            tmpContact = tmpContact;
        } else {
            tmpContact = tmpContact.substring(0, 50);
        }
        byte[] bytesContact = tmpContact.getBytes();
        byte contactSize = (byte) bytesContact.length;

        // The buffer is sized exactly to the four parts, so array() returns only the encoded
        // entry, with no trailing zeros.
        ByteBuffer buffer = ByteBuffer.allocate(1/* contact name length */
                + bytesName.length /* contact name */
                + 1 /* contact size */
                + bytesContact.length /* contact */
        );
        buffer.put(nameSize);
        buffer.put(bytesName);
        buffer.put(contactSize);
        buffer.put(bytesContact);

        return buffer.array();
    }

    /**
     * Flattens contacts into one entity per number, copying contactId and name and putting the
     * cleaned number in primaryNumber; numbers stays null on the copies. For example, a contact
     * with ["138 0000-1111", ""] yields one entity whose primaryNumber is "13800001111".
     */
    private List<PhoneNumberEntity> splitPhoneNumbers(List<PhoneNumberEntity> list) {
        List<PhoneNumberEntity> contactlist = new ArrayList<>();
        for (PhoneNumberEntity item : list) {
            if (TextUtil.isEmpty(item.getNumbers()) || TextUtil.isBlank(item.getName())) {
                continue;
            }
            for (String number : item.getNumbers()) {
                if (TextUtil.isBlank(number)) continue;
                // Only spaces and hyphens are stripped; other formatting such as parentheses or
                // '+' is kept.
                number = number.replaceAll(" ", "").replaceAll("-", "");
                if (number.equals("")) {
                    continue;
                }
                PhoneNumberEntity entity = new PhoneNumberEntity();
                entity.setContactId(item.getContactId());
                entity.setName(item.getName());
                entity.setPrimaryNumber(number);
                contactlist.add(entity);
            }
        }
        return contactlist;
    }

    /**
     * A null or empty list, or one with nothing left after flattening, reports
     * SEND_SAVE_CONTACT_FAILED at once and never arms the timeout.
     */
    public void sendSaveContacts(List<PhoneNumberEntity> contactList) {
        if (contactList == null || contactList.isEmpty()) {
            resultHandler.sendEmptyMessage(SEND_SAVE_CONTACT_FAILED);
            return;
        }
        this.successCount =0;
        this.sendFailed =false;
        List<PhoneNumberEntity> list = splitPhoneNumbers(contactList);
        List<PhoneNumberEntity> tempList = new ArrayList<>();
        // Entries from index 20 onward are collected and removed, capping a transfer at 20 entries
        // and 4 frames. For example, 23 entries leave entries 0 to 19.
        if (list.size() > 20) {
            for (int i = 20; i < list.size(); i++) {
                tempList.add(list.get(i));
            }
        }
        list.removeAll(tempList);

        Logger.info("CallManagerClient", "onBleCmdSendSaveContact contact info size:" + list.size());
        // The frame count is the entry count divided by five, rounded up: 12 entries give
        // ceil(2.4) = 3 frames.
        final int frameCount = (int) Math.ceil(list.size() / 5.0);
        if (frameCount == 0) {
            resultHandler.sendEmptyMessage(SEND_SAVE_CONTACT_FAILED);
            return;
        }
        // The timeout is armed once for the whole transfer, not once per frame; a success or
        // failure callback removes it.
        resultHandler.postDelayed(timeoutTask, SEND_TIMEOUT_MS);
        for (int i = 0; i < frameCount; i++) {
            int num = 5;
            int framesLeft = frameCount - 1 - i;
            // Only the last frame can be short. With 12 entries, frame 3 carries 12 % 5 = 2
            // entries; with 10 entries the remainder is 0, which means a full frame of 5.
            if (framesLeft == 0) {
                int tempNum = list.size() % 5;

                num = (tempNum == 0) ? 5 : tempNum;
            }
            // Each frame starts with the first and last list indexes it carries, one byte each.
            // With 12 entries, frame 3 (i = 2) starts with 10 and 11, followed by those two
            // encoded entries.
            ByteBuffer buffer = ByteBuffer.allocate(2);
            int index = 5 * i;
            buffer.put((byte) index);
            buffer.put((byte) (index + num - 1));
            byte[] info = buffer.array();
            // Each pass allocates a new buffer holding the frame so far plus the next entry, so
            // entries are appended in list order.
            for (int j = 0; j < num; j++) {

                int k = index + j;
                Logger.info("CallManagerClient", "contact info :" + list.get(k));
                byte[] contact = encodeContact(list.get(k));
                if (info != null) {
                    ByteBuffer buffer2 = ByteBuffer.allocate(info.length + contact.length);
                    buffer2.put(info);
                    buffer2.put(contact);
                    info = buffer2.array();
                } else {
                    info = contact;
                }

            }

            BandProtocol.BandCommand command = BandProtocol.BandCommand.SEND_CALL_SAVE_CONTACTS;
            try {
                // Sleeps 100 ms on the calling thread before each frame, so a 4-frame transfer
                // blocks the caller for at least 400 ms.
                Thread.sleep(100);
                Logger.debug("CallManagerClient","onBleCmdSendSaveContact value = " + "--------------->");
                Logger.logBytes("CallManagerClient", info);

                CommandManager.getInstance().sendCommand(command, info, new CommandManager.CommandCallback() {
                    @Override
                    public void onSuccess(long sid) {
                        successCount++;
                        Logger.debug("CallManagerClient","onSuccess sid = " + sid + "sendSuccessTime :" + successCount);
                        // Success is reported only once every frame's callback has succeeded.
                        // frameCount is final so that the callback can read it.
                        if (successCount == frameCount) {
                            resultHandler.removeCallbacks(timeoutTask);
                            resultHandler.sendEmptyMessage(SEND_SAVE_CONTACT_SUCCESS);
                        }
                    }

                    @Override
                    public void onFailure(long sid, int failureCode) {
                        Logger.debug("CallManagerClient","onFailure sid = " + sid + "sendSuccessTime :" + successCount + "onFailure errorCode" + failureCode);
                        // A failure on any single frame ends the whole transfer: the timeout is
                        // cancelled, the failure is reported, and sendFailed stops further frames
                        // once the loop sees it.
                        resultHandler.removeCallbacks(timeoutTask);
                        resultHandler.sendEmptyMessage(SEND_SAVE_CONTACT_FAILED);
                        sendFailed = true;

                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The loop sees sendFailed only if a failure callback has already run by this point;
            // otherwise the remaining frames are still sent.
            if (sendFailed){
                break;
            }

        }
    }

    /**
     * Works like sendSaveContacts but reports delete result codes. A null or empty list instead
     * sends the single payload-less command of sendClearContacts.
     */
    public void sendDeleteContacts(List<PhoneNumberEntity> contactsList) {
        if (contactsList == null || contactsList.isEmpty()) {
            sendClearContacts();
            return;
        }
        this.successCount =0;
        this.sendFailed =false;
        List<PhoneNumberEntity> list = splitPhoneNumbers(contactsList);
        List<PhoneNumberEntity> tempList = new ArrayList<>();
        if (list.size() > 20) {
            for (int i = 20; i < list.size(); i++) {
                tempList.add(list.get(i));
            }
        }
        list.removeAll(tempList);

        Logger.info("CallManagerClient", "onBleCmdSendDeleteContact2 contact info size:" + list.size());
        final int frameCount = (int) Math.ceil(list.size() / 5.0);
        // There is no zero-frame check here. If flattening leaves nothing, the loop sends no frame
        // and only the timeout reports FAILED, after 30 seconds.
        resultHandler.postDelayed(timeoutTask, SEND_TIMEOUT_MS);
        for (int i = 0; i < frameCount; i++) {
            int num = 5;
            int framesLeft = frameCount - 1 - i;
            if (framesLeft == 0) {
                int tempNum = list.size() % 5;

                num = (tempNum == 0) ? 5 : tempNum;
            }
            ByteBuffer buffer = ByteBuffer.allocate(2);
            int index = 5 * i;
            buffer.put((byte) index);
            buffer.put((byte) (index + num - 1));
            byte[] info = buffer.array();
            for (int j = 0; j < num; j++) {

                int k = index + j;
                Logger.info("CallManagerClient", "contact info :" + list.get(k));
                byte[] contact = encodeContact(list.get(k));
                if (info != null) {
                    ByteBuffer buffer2 = ByteBuffer.allocate(info.length + contact.length);
                    buffer2.put(info);
                    buffer2.put(contact);
                    info = buffer2.array();
                } else {
                    info = contact;
                }

            }

            // Frames use the same command and layout as in sendSaveContacts; only the reported
            // result codes differ.
            BandProtocol.BandCommand command = BandProtocol.BandCommand.SEND_CALL_SAVE_CONTACTS;
            try {
                Thread.sleep(100);
                Logger.debug("CallManagerClient","onBleCmdSendDeleteContact2 value = " + "--------------->");
                Logger.logBytes("CallManagerClient", info);

                CommandManager.getInstance().sendCommand(command, info, new CommandManager.CommandCallback() {
                    @Override
                    public void onSuccess(long sid) {
                        successCount++;
                        Logger.debug("CallManagerClient","onSuccess sid = " + sid + "sendSuccessTime :" + successCount);
                        if (successCount == frameCount) {
                            resultHandler.removeCallbacks(timeoutTask);
                            resultHandler.sendEmptyMessage(SEND_DELETE_CONTACT_SUCCESS);
                        }
                    }

                    @Override
                    public void onFailure(long sid, int failureCode) {
                        Logger.debug("CallManagerClient","onFailure sid = " + sid + "sendSuccessTime :" + successCount + "onFailure errorCode" + failureCode);
                        resultHandler.removeCallbacks(timeoutTask);
                        resultHandler.sendEmptyMessage(SEND_DELETE_CONTACT_FAILED);
                        sendFailed = true;

                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (sendFailed){
                break;
            }

        }
    }

    /**
     * Sends SEND_CALL_DELETE_CONTACT with no payload as one command, under the same 30-second
     * timeout. It does not reset successCount or sendFailed, and it reports through the delete
     * result codes.
     */
    public void sendClearContacts(){
        BandProtocol.BandCommand command = BandProtocol.BandCommand.SEND_CALL_DELETE_CONTACT;
        resultHandler.postDelayed(timeoutTask, SEND_TIMEOUT_MS);
        try {
            Thread.sleep(100);
            Logger.debug("CallManagerClient","onBleCmdSendDeleteContact2 value = " + "--------------->");
            CommandManager.getInstance().sendCommand(command, null, new CommandManager.CommandCallback() {
                @Override
                public void onSuccess(long sid) {
                    Logger.debug("CallManagerClient","onSuccess sid = " + sid );
                    resultHandler.removeCallbacks(timeoutTask);
                    resultHandler.sendEmptyMessage(SEND_DELETE_CONTACT_SUCCESS);

                }

                @Override
                public void onFailure(long sid, int failureCode) {
                    Logger.debug("CallManagerClient","onFailure sid = " + sid  + "onFailure errorCode" + failureCode);
                    resultHandler.removeCallbacks(timeoutTask);
                    resultHandler.sendEmptyMessage(SEND_DELETE_CONTACT_FAILED);
                    sendFailed = true;

                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * These result codes also serve as the status extra in the broadcast: receivers compare
     * PHONE_NUMBER_CONTROL_STATUS with 1 and 2 for save, 3 and 4 for delete, and 5 for timeout.
     */
    private static final int SEND_SAVE_CONTACT_SUCCESS = 1;
    private static final int SEND_SAVE_CONTACT_FAILED = 2;
    private static final int SEND_DELETE_CONTACT_SUCCESS = 3;
    private static final int SEND_DELETE_CONTACT_FAILED = 4;
    private static final int FAILED = 5;
    /**
     * When true, the next result is handled without a broadcast. Every handled message resets it
     * to false, so it silences exactly one result.
     */
    public boolean suppressResult = false;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this client; messages sent from command callbacks on other threads are handled
     * there.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_SAVE_CONTACT_SUCCESS:
                    Log.i("CallManagerClient", "SEND_SAVE_CONTACT_SUCCESS----------");
                    Intent intent = new Intent(IntentActions.REMOTE_CONTACT_CONFIG_ACTION);
                    intent.putExtra(IntentActions.PHONE_NUMBER_CONTROL_STATUS, SEND_SAVE_CONTACT_SUCCESS);
                    if (!suppressResult) {
                        context.sendBroadcast(intent);
                    }
                    suppressResult = false;
                    break;
                case SEND_SAVE_CONTACT_FAILED:
                    Log.i("CallManagerClient", "SEND_SAVE_CONTACT_FAILED----------");
                    Intent intentFail1 = new Intent(IntentActions.REMOTE_CONTACT_CONFIG_ACTION);
                    intentFail1.putExtra(IntentActions.PHONE_NUMBER_CONTROL_STATUS, SEND_SAVE_CONTACT_FAILED);
                    if (!suppressResult) {
                        context.sendBroadcast(intentFail1);
                    }
                    suppressResult = false;
                    break;
                case SEND_DELETE_CONTACT_SUCCESS:
                    Log.i("CallManagerClient", "SEND_DELETE_CONTACT_SUCCESS----------");
                    Intent intentSuccess2 = new Intent(IntentActions.REMOTE_CONTACT_CONFIG_ACTION);
                    intentSuccess2.putExtra(IntentActions.PHONE_NUMBER_CONTROL_STATUS, SEND_DELETE_CONTACT_SUCCESS);
                    if (!suppressResult) {
                        context.sendBroadcast(intentSuccess2);
                    }
                    suppressResult = false;
                    break;
                case SEND_DELETE_CONTACT_FAILED:
                    Log.i("CallManagerClient", "SEND_DELETE_CONTACT_FAILED----------");
                    Intent intentFail2 = new Intent(IntentActions.REMOTE_CONTACT_CONFIG_ACTION);
                    intentFail2.putExtra(IntentActions.PHONE_NUMBER_CONTROL_STATUS, SEND_DELETE_CONTACT_FAILED);
                    if (!suppressResult) {
                        context.sendBroadcast(intentFail2);
                    }
                    suppressResult = false;
                    break;
                case FAILED:
                    Log.i("CallManagerClient", "TIMEOUT----------");
                    Intent intentFail = new Intent(IntentActions.REMOTE_CONTACT_CONFIG_ACTION);
                    intentFail.putExtra(IntentActions.PHONE_NUMBER_CONTROL_STATUS, FAILED);
                    if (!suppressResult) {
                        context.sendBroadcast(intentFail);
                    }
                    suppressResult = false;
                    break;
            }
        }
    };
    /**
     * Public copy of the timeout status code, so receivers can recognize a timed-out transfer in
     * PHONE_NUMBER_CONTROL_STATUS.
     */
    public final int timeoutCode = FAILED;
    /** How long the watch has to acknowledge a contact transfer. */
    private static final long SEND_TIMEOUT_MS = 30000;
    /**
     * Posted when a transfer starts; posts FAILED (timeout) unless a result removed it first.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The timeout does not cancel the command callbacks; a callback that arrives later
            // still posts its own result message.
            resultHandler.sendEmptyMessage(FAILED);
        }
    };
}
