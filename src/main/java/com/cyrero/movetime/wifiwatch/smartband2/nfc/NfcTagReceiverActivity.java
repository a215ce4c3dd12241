/*
 * Opens on an NFC intent, logs the tag details, and, unless WatchSettings.isGifEnabled() is true,
 * reads the first record of the first NDEF message. It passes that record's payload and the tag ID
 * to NfcHandlerService. The activity finishes at the end of onCreate. The service start is posted
 * 500 ms later through the handler, and neither finish nor onDestroy clears the handler's queue,
 * so that start still happens.
 */
package com.cyrero.movetime.wifiwatch.smartband2.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;


public class NfcTagReceiverActivity extends BaseActivity {
    /**
     * Built up from printable payload bytes in logTagIntent and used only for logging.
     */
    private String payloadInfo = "";
    private String typeInfo = "";
    private Intent serviceIntent;

    /**
     * Message 1 starts NfcHandlerService with the intent prepared in readNfcTag, so readNfcTag
     * must run before the message is delivered.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    startService(serviceIntent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("NfcLog", "enter the my nfc MainActivity");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        logTagIntent(intent);

        WatchSettings mSettings = WatchSettings.getInstance(this);

        // When this setting is on, the tag is ignored and the activity simply finishes.
        if (mSettings.isGifEnabled()) {
            Log.i("NfcLog",
                    "first launch apk process is not finished, return directly");
        } else {
            try {
                readNfcTag(intent);
            } catch (IOException e) {
                e.printStackTrace(); 
            }
        }

        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("NfcLog", "onDestroy()");
    }

    private void readNfcTag(Intent intent) throws IOException {
        Logger.debug("NfcLog", "---readNfcTagInfo---");
        Tag myTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Only NDEF_DISCOVERED intents are forwarded. TAG and TECH discoveries end here without
        // starting the service.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Logger.debug("NfcLog", "This is a NDEF TAG");
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            Logger.debug("NfcLog", "rawMsgs.length = " + rawMsgs.length);
            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            // Only the first record of the first message is used, and any other records on the tag
            // are ignored.
            NdefRecord[] records = msgs[0].getRecords();
            byte[] payload = records[0].getPayload();

            byte[] myTag_Id = myTag.getId();

            serviceIntent = new Intent(this, NfcHandlerService.class);
            // The extra keys must match the names NfcHandlerService reads in onStartCommand.
            serviceIntent.putExtra("BT_ADDRESS", payload);
            serviceIntent.putExtra("TAG_UID", myTag_Id);
            // The service start is delayed 500 ms through the handler instead of being started
            // directly.
            handler.sendEmptyMessageDelayed(1, 500);
            Logger.debug("NfcLog", "payload value :" + new String(payload, "UTF-8"));

            byte[] labenByte = records[0].getType();
            Logger.debug("NfcLog", "byte value :" + new String(labenByte, "UTF-8"));
        }
    }

    private void logTagIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
        }

        Locale locale;
        locale = Locale.ENGLISH;
        String language = locale.getLanguage();

        // Logs the ASCII bytes of Locale.ENGLISH's language code "en", which prints a length of 2
        // and the values 101 and 110.
        byte[] languageBytes = language.getBytes(Charset.forName("US-ASCII"));
        Log.i("NfcLog", "arrayOfByte1 = " + languageBytes.length);
        for (byte value : languageBytes) {
            Log.i("NfcLog", "value = " + value);
        }

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Log.i("NfcLog", "This is a NDEF TAG");
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            Log.i("NfcLog", "rawMsgs.length = " + rawMsgs.length);
            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            NdefRecord[] recs = msgs[0].getRecords();
            byte[] payload = recs[0].getPayload();
            Log.i("NfcLog", "payload length = " + payload.length);

            for (byte b : payload) {
                // Java bytes are signed, so this keeps 1 to 127 and drops zero and every byte of
                // 0x80 or above.
                if (b > 0) {
                    payloadInfo += String.format("%c", b);
                }
            }
            Log.i("NfcLog", "info = " + payloadInfo);

            byte[] type = recs[0].getType();
            Log.i("NfcLog", "type length = " + type.length);
            for (byte b1 : type) {
                // Unlike the payload, every type byte is appended, including non-positive ones.
                typeInfo += String.format("%c", b1);
            }
            Log.i("NfcLog", "info1 = " + typeInfo);

        }
    }

}
