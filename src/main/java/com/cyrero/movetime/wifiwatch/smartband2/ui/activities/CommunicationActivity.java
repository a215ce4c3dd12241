/*
 * Screen where the user picks which phone alerts reach the watch and keeps a VIP contact list that
 * the add paths cap at 20. Each toggle writes to WatchSettings and then calls syncWatchSettings,
 * which derives the calling-alarm and SNS-reminder flags and may upload the config. Contacts come
 * from a ContactLoader thread that posts message 1. That message runs syncContacts, which
 * broadcasts the VIP list to the watch, and the watch's status returns through contactsReceiver.
 * The grid is rebuilt by refreshVipList, which builds item views on an io thread under `lock` and
 * then chains handler messages 13, 15, 14 and 12 on the main thread. Delete mode starts from the
 * delete icon and ends by confirming or by touching outside the grid.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.call.ContactLoader;
import com.cyrero.movetime.wifiwatch.smartband2.call.ContactMember;
import com.cyrero.movetime.wifiwatch.smartband2.call.PhoneNumberEntity;
import com.cyrero.movetime.wifiwatch.smartband2.call.PinyinSortable;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudPersonalConfigManager;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.NotificationClient;
import com.cyrero.movetime.wifiwatch.smartband2.notifications.NotificationsListener;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.LoadingDialog;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.util.TextUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CommunicationActivity extends BaseActivity {

    private static final String TAG = "CommunicationActivity";

    // notification listener access states tracked across onResume calls
    private static final int LISTENER_STATE_INIT = 1;
    private static final int LISTENER_STATE_ON = 2;
    private static final int LISTENER_STATE_OFF = 3;

    /**
     * Request code for AddVipContactsActivity. onActivityResult also tests the literal 1 for the
     * contacts-list result, which is this same value.
     */
    private final int addContactRequestCode = 1;
    /**
     * True from onCreate so the first onResume starts contact loading. The add and delete buttons
     * set it false, so later resumes skip the reload and onActivityResult does the refresh
     * instead.
     */
    private boolean needsSync;
    /**
     * Set when delete mode is toggled and cleared at the end of refreshAddButton. While set, the
     * delete icon ignores taps and dispatchTouchEvent skips its delete-mode checks.
     */
    private boolean deleteInProgress;
    /**
     * True only while onResume restores the switches. The checked-change listeners fire on those
     * programmatic setChecked calls, and this flag keeps syncWatchSettings from uploading to the
     * cloud during that restore.
     */
    private boolean updatingSettings = false;

    /**
     * Application context used to send the SNS reminder broadcast. It is assigned in onCreate, so
     * syncWatchSettings must not run before onCreate has set it.
     */
    protected Context appContext = null;

    private LinearLayout vipContactsArea;
    private LinearLayout shakeToMuteLayout;
    private LayoutInflater inflater;
    private GridLayout vipContactsList;
    private Switch notifyOnWatchSwitch;
    private Switch shakeToMuteSwitch;
    private CheckBox incomingCallCheckBox;
    private CheckBox messageCheckBox;
    private Switch vipOnlySwitch;
    private ImageView confirmDeleteIcon;
    private ImageView vipDeleteButton;
    private ImageButton backButton;
    private LinearLayout selectLayout;
    private LinearLayout vipOnlyLayout;
    private LinearLayout vipArea;
    private LinearLayout addVipView;
    private LinearLayout incomingCallLayout;
    private TextView contactNameView;
    private ImageView contactAvatar;
    /**
     * Contacts tapped for removal while in delete mode. The confirm icon leaves them out of the
     * list it sends, and status 3 from the watch removes their ids from the stored VIP set.
     */
    private ArrayList<PhoneNumberEntity> selectedContacts;
    /**
     * Ids that loadVipContacts found both in the loaded contacts and in the contacts provider.
     * syncContacts builds the list sent to the watch from these ids, and tapping an item in delete
     * mode drops its id.
     */
    private List<String> currentVipIds;
    /**
     * Replaced on each startContactLoading call. Message 1 reads its getContacts result.
     */
    private ContactLoader contactLoader;

    /**
     * Holds one of the LISTENER_STATE constants. It starts at INIT in onCreate and is advanced on
     * each onResume.
     */
    private int listenerState;
    /**
     * Screen width in pixels, measured once in onCreate and used to choose the grid's column
     * count.
     */
    private int screenWidth;
    /**
     * True only on the onResume where notification-listener access differs from the previous
     * resume.
     */
    private boolean listenerJustChanged = false;

    /**
     * When true, item views are drawn with a delete badge and get a tap handler, and the back
     * button is hidden.
     */
    private boolean deleteMode;
    /**
     * Set by onNewIntent from the show_back_key extra. It decides the back button's visibility
     * whenever the screen is not in delete mode.
     */
    private boolean backKeyHidden = false;
    /**
     * The display name and thumbnail URI of the last contact that addVipItemView read.
     * refreshContactAvatar (message 17) redraws the avatar from this URI.
     */
    private String thumbnailUri;
    private String displayName;
    private String pendingDeleteId;
    /**
     * Working copy of the stored VIP id set, rewritten by loadVipContacts. updateDeleteButton and
     * refreshAddButton read its size.
     */
    private HashSet<String> vipContacts;
    /**
     * The full contact list, matched to VIP ids by lookupKey. It is filled by the loader or by the
     * contacts-list result in onActivityResult.
     */
    private List<ContactMember> contacts = new ArrayList<>();
    /**
     * Guards itemViews, currentVipIds and the refresh flags, which the io thread in refreshVipList
     * and the main thread both use.
     */
    private Object lock = new Object();

    /**
     * Item views that addVipItemView builds, possibly off the main thread. refreshVipList attaches
     * them to the grid on the main thread and then empties the list.
     */
    List<View> itemViews;
    /**
     * Null when no dialog exists. showProgress creates it on demand and dismissProgress resets it
     * to null.
     */
    private LoadingDialog progressDialog = null;

    private ImageButton addVipButton;

    /**
     * Created with the activity on the main thread, so background work can post here to touch
     * views. Message codes: 11 shows progress, 12 dismisses it, 13 resets the buttons and clears
     * the grid, 15 re-adds the add button, 14 sets the delete button's state, 17 redraws the
     * avatar, and 1 means contacts have loaded.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 17:
                    refreshContactAvatar();
                    break;
                case 13:
                    updateVipButtons();
                    break;
                case 14:
                    updateDeleteButton();
                    break;
                case 15:
                    refreshAddButton();
                    break;
                case 11:
                    showProgress();
                    break;
                case 12:
                    dismissProgress();
                    break;
                // Posted when contact loading finishes. It takes the loaded list and pushes the
                // VIP set to the watch. If there is no loader, control falls through to default
                // and nothing happens.
                case 1:
                    if (contactLoader != null) {
                        contacts = contactLoader.getContacts();
                        Logger.info(TAG,"getContacts.getContacts(); contacts="+contacts.size());
                        syncContacts();
                        break;
                    }
                default:
                    break;
            }
        }
    };

    private boolean needRefresh = false;
    private boolean passTouchEvents = true;
    private boolean syncFinished = false;

    /**
     * Handles the watch's reply to a contact save or delete. The status extra defaults to 5 when
     * missing, and that value only dismisses the progress dialog.
     */
    BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "onReceive action = " + action);
            if (IntentActions.REMOTE_CONTACT_CONFIG_ACTION.equals(action)) {
                int sendStatus = intent.getIntExtra(IntentActions.PHONE_NUMBER_CONTROL_STATUS, 5);
                Logger.debug(TAG,"sendStatus ==============> " + sendStatus);
                // Status 3: the stored VIP set loses the ids selected for deletion, the calling
                // keys are rebuilt, delete mode ends and the grid is reloaded. Setting
                // syncFinished makes refreshVipList reload instead of reusing its last item views.
                if (3 == sendStatus) {
                    syncFinished = true;

                    Set<String> vipContactIds =
                            WatchSettings.getInstance(CommunicationActivity.this).getCommVipContactIds();
                    if(null == vipContactIds)
                        vipContactIds = new HashSet<>();
                    Logger.info(TAG,"BroadcastReceiver >>>>>>> exist " +
                            "contacts.size == " + vipContactIds.size()+ " " +
                            "selectedContacts.size = " + selectedContacts.size());
                    // Example: stored {a, b, c} with b selected is saved as {a, c}, and the
                    // selection is emptied.
                    for(PhoneNumberEntity entity : selectedContacts) {
                        vipContactIds.remove(entity.getContactId());
                    }
                    selectedContacts.clear();

                    WatchSettings.getInstance(CommunicationActivity.this)
                            .setCommVipContactIds(vipContactIds);
                    // Rebuilds the name-and-number calling keys from the updated id set, so the
                    // two stored sets describe the same contacts.
                    saveContactKeys(CommunicationActivity.this);

                    dismissProgress();
                    backButton.setVisibility(backKeyHidden ? View.INVISIBLE : View.VISIBLE);
                    deleteMode = false;
                    addVipButton.setEnabled(true);
                    addVipButton.setVisibility(View.VISIBLE);
                    vipDeleteButton.setVisibility(View.VISIBLE);
                    confirmDeleteIcon.setVisibility(View.INVISIBLE);
                    // With no VIPs left, the delete button is removed from the layout, since there
                    // is nothing to delete.
                    if (vipContactIds.isEmpty()) {
                        backButton.setVisibility(backKeyHidden ? View.INVISIBLE : View.VISIBLE);
                        deleteMode = false;
                        addVipButton.setEnabled(true);
                        addVipButton.setVisibility(View.VISIBLE);
                        vipDeleteButton.setVisibility(View.GONE);
                        refreshVipList();
                        Logger.debug(TAG,"updataVipList()>>>>>>>>> BroadcastReceiver >>>> " +
                                "contacts.isEmpty() == true");
                    } else {
                        refreshVipList();
                        Logger.debug(TAG,"updataVipList()>>>>>>>>> BroadcastReceiver >>>> " +
                                "contacts.isEmpty() == false");
                        deleteMode = false;
                        addVipButton.setEnabled(true);
                        addVipButton.setVisibility(View.VISIBLE);
                        vipDeleteButton.setVisibility(View.VISIBLE);
                        confirmDeleteIcon.setVisibility(View.INVISIBLE);
                    }
                    vipContactIds.clear();

                } else if (4 == sendStatus) {
                    Toast.makeText(CommunicationActivity.this,
                            R.string.delete_contact_failed, Toast.LENGTH_SHORT).show();
                    dismissProgress();
                } else if (5 == sendStatus) {
                    dismissProgress();
                } else {
                    if(needsSync) {
                        Logger.debug(TAG, " syncContacts end --- dissmissDialog ");
                        refreshVipList();
                        dismissProgress();
                    }
                }
            }
        }
    };

    /**
     * Recomputes the two flags the watch reads from the stored toggles. VIP-only forces both on,
     * and a disabled master switch then forces both off. Example: notify on, incoming off, message
     * on, VIP-only off gives calling alarm false and SNS reminder true.
     */
    private void syncWatchSettings() {
        WatchSettings settings = WatchSettings.getInstance(this);
        boolean oldIsNotifyOnWatch = settings.isNotifyOnWatchSwitcher();
        boolean oldIsInComingCallOnWatch = settings.isIncomingCall();
        boolean oldIsMessageOnWatch = settings.isMessageOnWatch();
        boolean iscallVIP = settings.isCallRemindNone();
        boolean isShakeToMute = settings.isShakeToMuteSwitcher();

        boolean oldIsCallingAlarm = settings.isCallingAlarmSwitcher();
        boolean oldIsSnsReminder = settings.isSnsReminder();

        boolean newIsCallingAlarm;
        boolean newIsSnsReminder;

        // VIP-only mode turns on both the call alert and the message alert, whatever the
        // checkboxes say.
        if (iscallVIP) {
            oldIsInComingCallOnWatch = true;
            oldIsMessageOnWatch = true;
        }

        // Checked after the VIP override, so turning off the master switch wins over VIP-only.
        if (!oldIsNotifyOnWatch) {
            oldIsInComingCallOnWatch = false;

            oldIsMessageOnWatch = false;
        }

        newIsCallingAlarm = oldIsInComingCallOnWatch;
        newIsSnsReminder = oldIsMessageOnWatch;

        // Writes happen only on a change, so the SNS switch broadcast fires only when that flag
        // actually flips.
        if (oldIsCallingAlarm != newIsCallingAlarm) {
            settings.setCallingAlarmSwitcher(newIsCallingAlarm);
            Logger.debug(TAG, "setIncomingCallOnWatch:" + oldIsCallingAlarm + "->" + newIsCallingAlarm);
        }
        if (oldIsSnsReminder != newIsSnsReminder) {
            settings.setSnsReminder(newIsSnsReminder);
            Logger.debug(TAG, "setMessageOnWatch:" + oldIsSnsReminder + "->" + newIsSnsReminder);
            Intent intent = new Intent(IntentActions.SNS_REMINDER_SWITCH_ACTION);
            appContext.sendBroadcast(intent);
        }

        // Skipped during onResume's restore. Otherwise the config is uploaded only when the user
        // is logged in and cloud sync is enabled.
        if (!updatingSettings) {
            if (AccountModel.getInstance().isLoggedIn()
                    && UserPreferences.getInstance(this).isCloudSyncEnabled()) {
                CloudPersonalConfigManager.sendPersonalConfigInfoToTcloud(this);
            }
        }

    }

    /**
     * Finds and wires every control, registers the contact receiver and shows the progress dialog
     * early. That dialog is dismissed once the first grid refresh or a watch reply completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication);

        needsSync = true;
        // Queued on the main looper, so the dialog appears after onCreate returns and before the
        // contacts have loaded.
        handler.sendEmptyMessage(11);

        currentVipIds = new ArrayList<>();
        listenerJustChanged = false;
        listenerState = LISTENER_STATE_INIT;
        inflater = LayoutInflater.from(this);
        appContext = getApplicationContext();
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;

        // init head back button
        backButton = (ImageButton) findViewById(R.id.back_button);
        // Sends message 13 before finishing, so the queued button reset runs while the activity is
        // closing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(13);
                finish();
            }
        });
        // notify
        selectLayout = (LinearLayout) findViewById(R.id.communication_select_layout);
        notifyOnWatchSwitch = (Switch) findViewById(R.id.notify_on_watch_switch);
        // Also fires when onResume calls setChecked. It enables or disables every row inside
        // selectLayout recursively, then re-derives the watch flags.
        notifyOnWatchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean newState) {
                WatchSettings.getInstance(CommunicationActivity.this).setNotifyOnWatchSwitcher(newState);
                setLinearChildrenEnabled(selectLayout, newState);
                syncWatchSettings();
            }
        });
        // incoming call
        incomingCallCheckBox = (CheckBox) findViewById(R.id.incoming_call_on_watch_checkbox);
        // incoming message
        messageCheckBox = (CheckBox) findViewById(R.id.message_on_watch_checkbox);
        incomingCallLayout = (LinearLayout) findViewById(R.id.incoming_call_on_watch);
        // The row acts as the control: a tap flips the checkbox and stores the new value, and the
        // checkbox has no listener of its own.
        incomingCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WatchSettings settings = WatchSettings.getInstance(CommunicationActivity.this);

                boolean incomingCallChecked = !incomingCallCheckBox.isChecked();
                incomingCallCheckBox.setChecked(incomingCallChecked);
                settings.setIncomingCall(incomingCallChecked);


                syncWatchSettings();

            }
        });
        // VIP only
        vipOnlyLayout = (LinearLayout) findViewById(R.id.communication_only_VIP_switch_layout);
        vipOnlySwitch = (Switch) findViewById(R.id.communication_only_VIP_switch);
        vipOnlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the switch is off and the the vip list is empty, should show a prompting Toast;
                // If the switchi is on, user should always be able to turn off it.
                WatchSettings settings = WatchSettings.getInstance(CommunicationActivity.this);
                HashSet<String> vipList = (HashSet<String>) settings.getCommVipContactIds();
                if(null == vipList)
                    vipList = new HashSet<String>();

                if (vipList.isEmpty() && !vipOnlySwitch.isChecked()) {
                    Toast.makeText(CommunicationActivity.this, getResources()
                            .getString(R.string.add_vip_contacts_only), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new value is the inverse of the stored flag, not of the switch's displayed
                // state.
                boolean newChecked = !settings.isCallRemindNone();
                boolean enabled = NotificationClient.hasListenerAccess(CommunicationActivity.this,
                		NotificationsListener.class.getName());

                // Turning VIP-only on without notification-listener access only shows this dialog
                // and stores nothing. Example: stored false with no access gives newChecked true,
                // so the dialog appears and the setting stays off.
                if (newChecked == true && !enabled) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CommunicationActivity.this);
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.setting_notifications_Listener_dialog_title);
                    dialog.setMessage(R.string.setting_notifications_Listener_dialog_content);
                    dialog.setNegativeButton(getResources()
                            .getString(R.string.setting_notifications_Listener_dialog_nexttime),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.setPositiveButton(getResources()
                            .getString(R.string.setting_notifications_Listener_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system notification-listener settings. When the
                                    // user returns, onResume's listener state machine picks up the
                                    // change.
                                    Intent intent = new Intent(
                                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                    startActivity(intent);
                                }
                            });

                    dialog.create().show();
                }

                // Stores the change only when access exists or the switch is being turned off, so
                // turning it off never needs access.
                if (enabled || !newChecked) {
                    settings.setCallRemindNone(newChecked);
                    vipOnlySwitch.setChecked(newChecked);
                    syncWatchSettings();
                }

                syncWatchSettings();
            }
        });
        // Shake to mute
        shakeToMuteSwitch = (Switch) findViewById(R.id.communication_shake_to_mute_switch);
        shakeToMuteLayout = (LinearLayout) findViewById(R.id.communication_shake_to_mute_switch_layout);
        // Flipping the switch here triggers its change listener, which does the storing, syncing
        // and broadcasting.
        shakeToMuteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatchSettings settings = WatchSettings.getInstance(CommunicationActivity.this);
                boolean shakeToMuteChecked = !shakeToMuteSwitch.isChecked();
                shakeToMuteSwitch.setChecked(shakeToMuteChecked);
                syncWatchSettings();
            }
        });
        // Besides storing the value, it broadcasts a BLE settings sync whose event id is the
        // shake-to-mute subcommand, so the watch receives the change.
        shakeToMuteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean newState) {
                 WatchSettings settings = WatchSettings.getInstance(CommunicationActivity.this);
                 settings.setShakeToMuteSwitcher(newState);
                 syncWatchSettings();
                 Intent intent = new Intent(BtStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
                 intent.putExtra("extra.sync.event.id",
                         BandProtocol.BandCommand.SYNC_SETTINGS_SHAKE_TO_MUTE_INCOMING_CALL.subCommand);
                 sendBroadcast(intent);

            }
        });

        vipArea = (LinearLayout) findViewById(R.id.VIP_contacts_area);
        vipDeleteButton = (ImageView) findViewById(R.id.vip_contact_del);
        deleteMode = false;

        // Toggles delete mode and rebuilds the grid with or without delete badges.
        // deleteInProgress blocks repeat taps until refreshAddButton finishes the refresh.
        vipDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(deleteInProgress)
                    return;

                deleteInProgress = true;

                handler.sendEmptyMessage(11);
                deleteMode = !deleteMode;
                needsSync = false;
                refreshVipList();
                Logger.debug(TAG,"updataVipList()>>>>>>>>by >>>vip_contact_del_btn.setOnClickListener");
            }

        });

        vipContactsList = (GridLayout) findViewById(R.id.VIP_contacts_list);
        // Narrow screens get 4 by 5 cells and wider ones 5 by 4. Either way the grid has 20 cells,
        // matching the VIP limit.
        if(screenWidth < 720) {
            vipContactsList.setColumnCount(4);
            vipContactsList.setRowCount(5);
        } else {
            vipContactsList.setColumnCount(5);
            vipContactsList.setRowCount(4);
        }
        vipContactsArea = (LinearLayout) findViewById(R.id.VIP_contacts_area);
        // Inflated once and detached and re-added at the end of the grid on each refresh by
        // refreshAddButton.
        addVipView = (LinearLayout)inflater.inflate(
                R.layout.add_vip_contact_view, null, false);
        addVipButton = (ImageButton)addVipView.findViewById(R.id.add_VIP_contact_button);
        addVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(CommunicationActivity.this,
                        AddVipContactsActivity.class);
                // needsSync is cleared so the onResume that follows the picker does not restart
                // contact loading.
                startActivityForResult(intent, addContactRequestCode);
                needsSync = false;
            }
        });

        confirmDeleteIcon = (ImageView) findViewById(R.id.confirm_delete);
        confirmDeleteIcon.setVisibility(View.INVISIBLE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.REMOTE_CONTACT_CONFIG_ACTION);
        // Listens for the watch's replies. onDestroy unregisters it with unregisterReceiver.
        ReceiverUtil.registerAppReceiver(this, contactsReceiver, filter);

        if(selectedContacts == null) {
            selectedContacts = new ArrayList<>();
        }

        // Sends the stored VIP contacts that are not selected for deletion, sorted, as the delete
        // request, then waits for the receiver's status. Example: stored {a, b, c} with b selected
        // sends [a, c]. Outside delete mode both lists are emptied and an empty list is sent.
        confirmDeleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PhoneNumberEntity> contactList = new ArrayList<>();
                // A local set that shadows the vipContacts field, read fresh from WatchSettings.
                HashSet<String> vipContacts = (HashSet<String>)
                        WatchSettings.getInstance(CommunicationActivity.this).getCommVipContactIds();
                for (String id : vipContacts) {

                    for (ContactMember contact : contacts ) {
                        if(id.equals(contact.lookupKey)) {
                            PhoneNumberEntity entity = new PhoneNumberEntity();
                            entity.setContactId(contact.lookupKey);
                            entity.setName(contact.name);
                            entity.setNumbers(contact.numbers);
                            // Duplicate detection relies on PhoneNumberEntity's equality. A new
                            // entity is dropped again if its id matches a selected contact,
                            // ignoring case.
                            if(!contactList.contains(entity)) {
                                contactList.add(entity);
                                for(int i = 0 ; i < selectedContacts.size(); i++) {
                                    if(selectedContacts.get(i).getContactId().
                                            equalsIgnoreCase(entity.getContactId())) {
                                        contactList.remove(entity);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                Collections.sort(contactList);
                if (!deleteMode) {
                    selectedContacts.clear();
                    contactList.clear();
                }
                Intent intent = new Intent(IntentActions.SEND_DELETE_CONTACT_ACTION);
                intent.putParcelableArrayListExtra(IntentActions.PHONE_NUMBER_LIST, contactList);
                sendBroadcast(intent);
                contactList.clear();
                showProgress();
            }
        });

    }
    /**
     * Clears the grid, optionally reloads item views on an io thread, then attaches them on the
     * main thread and queues the button updates. Calls made under `lock` serialize against
     * syncContacts.
     */
    private void refreshVipList() {
        synchronized (lock) {

            // Message 13 is queued on the main thread before the subscribe callback, so the grid's
            // removeAllViews runs before the new views are added.
            this.handler.sendEmptyMessage(13);

            rx.Observable.just(true)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(b -> {
                        synchronized (lock) {
                            // Reloads only when delete mode is on, a touch ended delete mode, the
                            // watch reported success, or a picker returned. The one-shot flags are
                            // then reset. Otherwise itemViews stays empty and only the add button
                            // is re-added.
                            if(deleteMode || (!passTouchEvents) || syncFinished || needRefresh) {
                                loadVipContacts();
                                needRefresh = false;
                                syncFinished = false;
                                passTouchEvents = true;
                            }
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> {
                        synchronized (lock) {
                            // A view that still has a parent cannot be added to another ViewGroup,
                            // so each view is detached first.
                            if (itemViews != null) {
                                for (int i = 0; i < itemViews.size(); i++) {
                                    if(null != itemViews.get(i).getParent())
                                        ((ViewGroup) itemViews.get(i).getParent()).removeView(itemViews.get(i));
                                    vipContactsList.addView(itemViews.get(i));
                                }
                                itemViews.clear();
                            }
                        }

                        // Leads to refreshAddButton, which in turn queues 14 and 12 to set the
                        // delete button and dismiss the progress dialog.
                        handler.sendEmptyMessage(15);

                    });
        }
    }

    /**
     * Rebuilds the stored VIP set, keeping only ids whose lookupKey appears in the contacts list
     * and whose item view could be built, in name order. Example: stored {x, y} where only y is in
     * the contacts list is saved back as {y}. It runs on the io thread from refreshVipList or on
     * the main thread from syncContacts.
     */
    private void loadVipContacts() {
        currentVipIds.clear();
        WatchSettings settings = WatchSettings.getInstance(CommunicationActivity.this);
        vipContacts = (HashSet<String>)settings.getCommVipContactIds();
        // With no stored set, it returns before clearing itemViews or writing anything back.
        if (vipContacts == null) {
            return;
        } else if (vipContacts.isEmpty()) {
            Logger.info(TAG,"vipContacts == null >>> vipContacts = new HashSet<String>()");
        } else {
            Logger.info(TAG,"vipContacts != null --- vipContacts.size = " + vipContacts.size());
        }
        if(itemViews != null) {
            itemViews.clear();
        }

        Iterator<String> iterator = vipContacts.iterator();
        List<PinyinSortable> contactsSort = new ArrayList<PinyinSortable>();
        while (iterator.hasNext()) {
            String id = iterator.next();
            for (ContactMember contact : contacts) {
                if (id.equals(contact.lookupKey)) {
                    PinyinSortable contactSort = new PinyinSortable();
                    contactSort.setName(id);
                    contactSort.setSortKey(contact.name);
                    contactsSort.add(contactSort);
                    break;
                }
            }

        }
        // Sorted by contact name. The sort key is the contact name and the id is kept in the name
        // slot.
        Collections.sort(contactsSort);

        // The set is emptied and refilled in sorted order, but the display order survives only in
        // itemViews because a HashSet keeps no order.
        vipContacts.clear();
        for (PinyinSortable contactSort : contactsSort) {
            String id = contactSort.getName();
            vipContacts.add(id);
            // Ids that fail the provider lookup, or that already have an item view, are dropped
            // from both the stored set and currentVipIds.
            boolean validContact = addVipItemView(id);
            Logger.info(TAG,"addItemToContainer id = " + id);
            if (!validContact) {
                vipContacts.remove(id);
            } else {
                currentVipIds.add(id);
            }
            Logger.info(TAG,"vipContacts.add id = :" + id);
        }

        settings.setCommVipContactIds(vipContacts);
    }

    /**
     * Sets the delete icon and back button for the current mode, then empties the grid so the
     * refresh can re-add items in order.
     */
    private void updateVipButtons() {
        if (!deleteMode) {
            if (null != vipContacts && !vipContacts.isEmpty()) {

                vipDeleteButton.setImageResource(R.drawable.delete_enable);
                confirmDeleteIcon.setVisibility(View.INVISIBLE);

            }
            backButton.setVisibility(backKeyHidden ? View.INVISIBLE : View.VISIBLE);
        } else {
            // In delete mode the icon ends up with no drawable at all.
            vipDeleteButton.setImageResource(R.drawable.ic_cab_done_holo_light);
            vipDeleteButton.setImageDrawable(null);
            backButton.setVisibility(View.INVISIBLE);
        }
        // This also removes the add view. refreshAddButton re-adds it later.
        vipContactsList.removeAllViews();
    }

    /**
     * The delete button stays usable while VIPs exist, or while in delete mode so the mode can be
     * left. It is reached only through message 14, which refreshAddButton sends after checking
     * vipContacts for null.
     */
    private void updateDeleteButton() {
        Logger.debug(TAG,"setDeleteButtonEnable  vipContacts.isEmpty() = "
                + vipContacts.isEmpty() + "----del_mode = " + deleteMode);
        if (!vipContacts.isEmpty() || deleteMode) {
            vipDeleteButton.setEnabled(true);
            vipDeleteButton.setClickable(true);
        } else {
            vipDeleteButton.setEnabled(false);
            vipDeleteButton.setClickable(false);

        }
    }

    /**
     * Last step of a grid refresh. It places the add view after the contacts when there are fewer
     * than 20 VIPs and delete mode is off, updates the delete button, dismisses the progress
     * dialog and unlocks deleteInProgress. When vipContacts is null it returns before any of that.
     */
    private void refreshAddButton() {
        if(null == vipContacts)
            return;

        if(vipContacts.size() < 20 && !deleteMode) {
            if(vipContacts.size() < 20 && !deleteMode) {
                if(null != addVipView.getParent())
                    ((ViewGroup)addVipView.getParent()).removeView(addVipView);
                vipContactsList.addView(addVipView);
            }
        }
        handler.sendEmptyMessage(14);
        handler.sendEmptyMessage(12);
        deleteInProgress = false;
    }

	/**
	 * Builds one contact tile and queues it in itemViews. It returns false when the id has no
	 * contacts-provider row or a tile with the same id tag is already queued, and the caller then
	 * drops that id. It also overwrites the shared name, avatar, display-name and thumbnail
	 * fields.
	 */
	private boolean addVipItemView(String id) {


	    if(null == itemViews) {
	        itemViews = new ArrayList<>();
	        Logger.debug(TAG,">>>>>>>>>>>>>>>>>itemViewlist = new ArrayList<>()>>>>>>>>>>>>>>>>>>");
        }
        View v = inflater.inflate(R.layout.selected_vip_contact_item, null, false);
        contactNameView = (TextView) v.findViewById(R.id.vip_contact_name);
        contactAvatar = (ImageView) v.findViewById(R.id.vip_contact_avatar);
        // The id is matched against the provider's Contacts._ID column.
        Cursor cur = v.getContext().getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI, new String[] {
                        android.provider.ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI },
                        ContactsContract.Contacts._ID + " = ?", new String[] { id }, null);
        if (!cur.moveToNext()) {
            if (cur != null)
                cur.close();
            return false;
        }

        displayName = cur.getString(cur
                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        thumbnailUri = cur.getString(cur
                        .getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

        // The avatar is drawn before the duplicate check, using the current deleteMode to decide
        // the badge.
        loadCircleAvatar(contactAvatar, thumbnailUri);
        if (cur != null) cur.close();

        for ( View oView : itemViews )  {
            Object tag = oView.getTag();
            if (tag instanceof String && ((String)tag).equals(id))
                return false;
        }

        contactNameView.setText(displayName);
		v.setTag(id);
		// Only tiles built in delete mode get this tap handler. Tiles built outside delete mode
		// ignore taps.
		if (deleteMode) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    // Disabled at once so a second tap cannot select the same contact twice. The
                    // failure path re-enables it.
                    clickedView.setEnabled(false);
                    pendingDeleteId = (String)clickedView.getTag();
                    if(currentVipIds.contains(pendingDeleteId)) {
	                    currentVipIds.remove(pendingDeleteId);
	                }
                    // With no contacts list or a blank id, the contact cannot be resolved, so
                    // loading is restarted and a failure toast is shown.
                    if(contacts == null || TextUtil.isBlank(pendingDeleteId)){
                        // try to get contacts manually;
                        startContactLoading();
                        Toast.makeText(CommunicationActivity.this,
                                R.string.delete_contact_failed, Toast.LENGTH_SHORT).show();
                        clickedView.setEnabled(true);
                        return;
                    }
                    int id = 0;
                    // Linear search by lookupKey. A match is moved into selectedContacts and its
                    // tile leaves the grid at once, before the watch confirms.
                    while ( id < contacts.size()) {
                        ContactMember contactMember = contacts.get(id);
                        if (pendingDeleteId.equals(contactMember.lookupKey)) {
                            PhoneNumberEntity entity = new PhoneNumberEntity();
                            entity.setContactId(contactMember.lookupKey);
                            entity.setName(contactMember.name);
                            entity.setNumbers(contactMember.numbers);
                            selectedContacts.add(entity);
                            /**Just added into the selected delete contacts list**/
                            vipContactsList.removeView(clickedView);
                            break;
                        }
                        id++;
                    }
                    // Shown even when no contact matched, so the user can send the remaining list.
                    confirmDeleteIcon.setVisibility(View.VISIBLE);
                }

            });
		}
        Logger.debug(TAG,"strDisplayName = " + displayName);
        itemViews.add(v);
        return true;
	}

    public static void saveContactKeys(Context context) {
        Set<String> contacts = WatchSettings.getInstance(context).getCommVipContactIds();
        Set<String> callingIds = new HashSet<>();
        if (contacts == null) {
            Logger.info(TAG,"---contacts is null---");
            return;
        }

        for (String id : contacts) {
            String displayName = "";
            String contactKey;

            Cursor cur = context.getContentResolver()
                    .query(ContactsContract.Contacts.CONTENT_URI, new String[] {
                            android.provider.ContactsContract.Data.DISPLAY_NAME },
                            ContactsContract.Contacts._ID + " = ?", new String[] { id }, null);

            if (!cur.moveToNext()) {
                if (cur != null)
                    cur.close();
            } else {
                displayName = cur.getString(cur
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
            if (cur != null) cur.close();

            // Every number row for the contact is read, so a contact with three numbers
            // contributes three keys.
            Cursor phone = context.getContentResolver().
                    query(Phone.CONTENT_URI, null,
                            "contact_id = ?", new String[] { id }, null);
            while (phone.moveToNext()) {
                String number = phone.getString(phone.getColumnIndex(Phone.NUMBER));
                contactKey = "@name_" + displayName.trim() + "@number_" + number.trim();

                callingIds.add(contactKey);
            }

            if(phone != null && !phone.isClosed())
                phone.close();

        }

        WatchSettings.getInstance(context).setCallingContactIds(callingIds);

    }

    /**
     * Turns a contact photo into a round avatar with a white ring, adds a delete badge in delete
     * mode, and scales the result to 120 by 120. Any exception while opening or decoding the photo
     * falls back to the bundled default head image.
     */
    private void loadCircleAvatar(final ImageView iv, String photouri) {

        Bitmap tmpBitmap;
        InputStream inputStream = null;
        try {
            inputStream = iv.getContext().getContentResolver()
                    .openInputStream(Uri.parse(photouri));
            tmpBitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            tmpBitmap = BitmapFactory.decodeResource(iv.getResources(),
                    R.drawable.head40_40dp);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The canvas is square and sized by the source width, while the radius comes from the
        // shorter side. Example: a 96 by 80 photo gives a 96 by 96 canvas with a circle of radius
        // 40 centred at (40, 40).
        int bitmapSize = tmpBitmap.getWidth();

        Bitmap circleBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize,
                android.graphics.Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(Color.WHITE);
        Canvas canvasTemp = new Canvas(circleBitmap);
        // A white fill under the clip, so the corners outside the circle stay white.
        canvasTemp.drawRect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getWidth(), paint);

        Path path = new Path();
        float radius = tmpBitmap.getWidth() < tmpBitmap.getHeight() ? tmpBitmap.getWidth()
                : tmpBitmap.getHeight();
        radius = radius / 2;
        path.addCircle(radius, radius, radius, Direction.CW);
        // The clip is set before the photo is drawn, so only the circular part of the photo
        // appears.
        canvasTemp.clipPath(path);
        canvasTemp.drawBitmap(tmpBitmap, 0, 0, paint);
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);

        strokePaint.setStyle(Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(2);
        canvasTemp.drawCircle(radius, radius, radius, strokePaint);

        Bitmap bitmapAdd = null;

        // The badge is drawn into the top-right quarter. For a 96-pixel canvas that is the box
        // from (48, 0) to (96, 48).
        if (true == deleteMode) {
            bitmapAdd = BitmapFactory.decodeResource(iv.getResources(),
                    R.drawable.delete_vip_button);
            Rect srcRect = new Rect(0, 0, bitmapAdd.getWidth(), bitmapAdd.getHeight());
            Rect destRect = new Rect(circleBitmap.getWidth() / 2, 0, circleBitmap.getWidth(),
                    circleBitmap.getHeight() / 2);
            Canvas canvas = new Canvas(circleBitmap);
            canvas.drawBitmap(bitmapAdd, srcRect, destRect, paint);
        }
        Bitmap bitmap = null;

        // A fixed 120 by 120 pixel output, whatever the source size. The draw filter smooths the
        // scaling.
        bitmap = Bitmap.createBitmap(120, 120,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Rect srcRect = new Rect(0, 0, circleBitmap.getWidth(), circleBitmap.getHeight());
        Rect destRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        canvas.drawBitmap(circleBitmap, srcRect, destRect, paint);
        iv.setImageBitmap(bitmap);

    }

    /**
     * Build the unique key to identify the contact.
     *
     * @return Custom contact key.
     */
    private String buildContactKey( String displayName, String phoneNum) {
        // Both parts are trimmed. Example: " Bob " and "555 " give "@name_Bob@number_555". The
        // format must match saveContactKeys so that onActivityResult's duplicate check finds
        // existing entries.
        return "@name_" + displayName.trim() + "@number_" + phoneNum.trim();
    }

    /**
     * Copies a contact photo into app-private storage, named by the contact key. It writes to a
     * temporary file first and renames it after copying. A FileNotFoundException from opening
     * either side is only logged.
     */
    private void saveThumbnail(String photoUri, String contactKey) {
        AssetFileDescriptor afd = null;
        try {
            Uri uri = Uri.parse(photoUri);
            afd = getContentResolver().openAssetFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                FileInputStream inputStream = new FileInputStream(fileDescriptor);
                FileOutputStream outputStream = openFileOutput(".thumbnail", Context.MODE_PRIVATE);
                byte[] buffer = new byte[4096];
                int available = buffer.length;
                // copy until a short read or a failure
                while (true) {
                    try {
                        // The copy runs in 4096-byte chunks. Example: a 10,000-byte photo is read
                        // as 4096, 4096 and then 1808 bytes, and the short read ends the loop.
                        int size = inputStream.read(buffer, 0, available);
                        outputStream.write(buffer, 0, size);
                        // A read shorter than the buffer is taken as the end of the data, and both
                        // streams are closed here.
                        if (size != available) {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
            // The file is renamed only after the copy loop, so a file named by the contact key
            // appears only once copying has stopped.
            File downloadFile = new File(getFilesDir(), ".thumbnail");
            downloadFile.renameTo(new File(getFilesDir(), contactKey));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every result sets needRefresh and shows progress, so the next refresh reloads the grid. A
     * contacts-list result replaces the contacts. A RESULT_OK result adds the picked phone contact
     * unless it is a duplicate or the list is full.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG,"requestCode = " + requestCode + "--------resultCode = " + resultCode);
        needRefresh = true;
        handler.sendEmptyMessage(11);
        // Result code 2 differs from RESULT_OK (-1), so the contacts-list branch and the
        // picked-contact branch never both run for one result.
        if (requestCode == 1 && resultCode == 2 && data != null) {
            contacts = (List<ContactMember>) data.getSerializableExtra("updataContacts");
        }
        // Queued before the picked contact is handled, so the reload reads the VIP set as it was
        // before this addition.
        refreshVipList();
        if (requestCode == addContactRequestCode && resultCode == RESULT_OK) {

            Uri contactUri = data.getData();
            if (contactUri == null) {
                addVipButton.setEnabled(true);
                return;
            }

            Cursor cur = managedQuery(contactUri, null, null, null, null);
            if (cur.moveToFirst()) {

                int displayIndex = cur
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
                int numberIndex = cur.getColumnIndexOrThrow(Phone.NUMBER);

                String displayName = cur.getString(displayIndex);
                String phoneNumber = cur.getString(numberIndex);
                String contactKey = buildContactKey( displayName, phoneNumber );

                int thumbnailUriIndex = cur
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI);
                String PhotoUri = cur.getString(thumbnailUriIndex);

                HashSet<String> contacts = (HashSet<String>)
                        WatchSettings.getInstance(this).getCallingContactIds();
                if(null == contacts)
                    contacts = new HashSet<>();


                // Rejects a key that is already stored or a set that already holds 20 keys. Only a
                // set of exactly 20 shows the limit toast, and every rejection re-enables the add
                // button.
                if (contacts.contains(contactKey) || contacts.size() >= 20) {
                        if(contacts.contains(contactKey)){
                            Toast.makeText(this,
                                    R.string.setting_call_remind_added_vip_contact, Toast.LENGTH_SHORT)
                                    .show();
                        } else if(contacts.size() == 20){
                            Toast.makeText(this,
                                    R.string.setting_call_remind_vip_list_limit, Toast.LENGTH_SHORT)
                                    .show();

                        }
                        addVipButton.setEnabled(true);
                        return;
                }

                contacts.add(contactKey);

                // The thumbnail is copied only when the contact has a photo. The file is named by
                // the contact key.
                if(PhotoUri != null)
                    saveThumbnail(PhotoUri, contactKey);

                // Stores the enlarged calling-key set off the main thread and re-enables the add
                // button once the write completes.
                new AsyncTask<HashSet<String>, Void, Void>() {
                    @Override
                    protected Void doInBackground(HashSet<String>... params) {
                        WatchSettings.getInstance(CommunicationActivity.this)
                                .setCallingContactIds(params[0]);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addVipButton.setEnabled(true);
                            }
                        });
                    }
                }.execute(contacts);
                // The tile is keyed by the row's CONTACT_ID and joins itemViews, which a grid
                // refresh attaches when it empties that list.
                addVipItemView(cur.getString(cur.getColumnIndexOrThrow(Phone.CONTACT_ID)));
                // Checked after the addition. Example: 19 keys before the add gives 20 after, so
                // the add button is hidden.
                if(null != contacts && contacts.size() < 20) {
                    Logger.debug(TAG, "contacts != null && contacts.size() < MAX_CONTACTS");
                    addVipButton.setVisibility( View.VISIBLE );
                }
                else {
                    Logger.debug(TAG, "contacts == null && contacts.size() > MAX_CONTACTS");
                    addVipButton.setVisibility( View.GONE );
                }

            } else {
                addVipButton.setEnabled(true);
                return;
            }
        } else {
            addVipButton.setEnabled(true);
            return;
        }


    }

    /**
     * A new intent without show_back_key set to true hides the back button. The flag keeps that
     * choice across later mode changes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("show_back_key", false)) {
            backKeyHidden = false;
            backButton.setVisibility(View.VISIBLE);
        } else {
            backKeyHidden = true;
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restores every control from WatchSettings and reconciles the message toggle with
     * notification-listener access. updatingSettings is held true so the listeners fired by
     * setChecked do not upload to the cloud.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // True only from onCreate until the add or delete button clears it.
        if(needsSync)
            startContactLoading();

        updatingSettings = true;

        WatchSettings settings = WatchSettings.getInstance(CommunicationActivity.this);
        HashSet<String> vipList = (HashSet<String>) settings.getCallingContactIds();
        if(null == vipList) {
            vipList = new HashSet<>();
        }
        // Without any calling keys, VIP-only mode is forced off, since it would block every
        // caller.
        if(vipList.isEmpty()) {
            settings.setCallRemindNone(false);
            vipOnlySwitch.setChecked(false);
        }

        notifyOnWatchSwitch.setChecked(settings.isNotifyOnWatchSwitcher());
        incomingCallCheckBox.setChecked(settings.isIncomingCall());
        boolean enabled = NotificationClient.hasListenerAccess(CommunicationActivity.this,
        		NotificationsListener.class.getName());


        // The first resume records the access state without marking a change. Later resumes mark a
        // change only when access flips. Example: access is off at first, the user grants it in
        // system settings, and the next resume moves to ON with listenerJustChanged true.
        if (LISTENER_STATE_INIT == listenerState) {
        	listenerJustChanged = false;
            if (enabled) {

            	listenerState = LISTENER_STATE_ON;
            } else {
            	listenerState = LISTENER_STATE_OFF;
            }
        } else if (LISTENER_STATE_ON == listenerState) {

            if (!enabled) {
            	listenerJustChanged = true;
            	listenerState = LISTENER_STATE_OFF;
            }
        } else if (LISTENER_STATE_OFF == listenerState) {

            if (enabled) {
            	listenerJustChanged = true;
            	listenerState = LISTENER_STATE_ON;
            }
        }

        // While access stays off, the message toggle is forced off on every resume.
        if (listenerJustChanged == false
        		&& listenerState == LISTENER_STATE_OFF) {
        	settings.setMessageOnWatch(false);
        	syncWatchSettings();
        } else if (listenerJustChanged == true
        		|| listenerState == LISTENER_STATE_ON) {
            // Only a change moves the message toggle, setting it to match the new access state. A
            // steady ON state leaves the user's choice alone.
            if (listenerJustChanged) {
            	if (enabled) {
                    	settings.setMessageOnWatch(true);
    			} else {
                    	settings.setMessageOnWatch(false);
    			}

            	syncWatchSettings();
            }
        }

        messageCheckBox.setChecked(settings.isMessageOnWatch());
        vipOnlySwitch.setChecked(settings.isCallRemindNone());
        shakeToMuteSwitch.setChecked(settings.isShakeToMuteSwitcher());
        // Rows under the master switch are greyed out whenever the stored master switch is off.
        setLinearChildrenEnabled(selectLayout, settings.isNotifyOnWatchSwitcher());
        updatingSettings = false;
        // In delete mode the back and delete controls stay hidden, because leaving delete mode
        // goes through confirming or touching outside the grid.
        if(!deleteMode) {
            backButton.setVisibility(backKeyHidden ? View.INVISIBLE : View.VISIBLE);
            confirmDeleteIcon.setVisibility(View.INVISIBLE);
            vipDeleteButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            vipDeleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each call starts a fresh loader thread and replaces the field. When loading finishes,
     * handler message 1 picks up the result.
     */
    private void startContactLoading() {
        contactLoader = new ContactLoader(getContentResolver(), handler);
        new Thread(contactLoader).start();
    }

    /**
     * Recursively sets enabled state. A child can match several branches: an ImageButton is also
     * an ImageView, and CheckBox and Switch are TextViews, so they are disabled through the
     * TextView branch.
     */
    private void setLinearChildrenEnabled(LinearLayout layout, boolean enabled) {
        View child = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            child = layout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setEnabled(enabled);
            }
            if (child instanceof ImageView) {
                ((ImageView) child).setEnabled(enabled);
                ((ImageView) child).setClickable(enabled);

            }
            if (child instanceof ImageButton) {
                ((ImageButton) child).setEnabled(enabled);
                ((ImageButton) child).setClickable(enabled);

            }
            if (child instanceof LinearLayout) {
                ((LinearLayout) child).setEnabled(enabled);
                ((LinearLayout) child).setClickable(enabled);
                setLinearChildrenEnabled((LinearLayout) child, enabled);
            }
            if (child instanceof RelativeLayout) {
                ((RelativeLayout) child).setEnabled(enabled);
                ((RelativeLayout) child).setClickable(enabled);
                setRelativeChildrenEnabled((RelativeLayout) child, enabled);
            }
            if (child instanceof GridLayout) {
                ((GridLayout) child).setEnabled(enabled);
                ((GridLayout) child).setClickable(enabled);
                setGridChildrenEnabled((GridLayout) child, enabled);
            }
        }
    }
    /**
     * Unlike the LinearLayout walk, this recurses only into nested LinearLayouts. Nested
     * RelativeLayout or GridLayout children are left as they are.
     */
    private void setRelativeChildrenEnabled(RelativeLayout layout, boolean enabled) {
        View child = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            child = layout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setEnabled(enabled);
            }
            if (child instanceof ImageView) {
                ((ImageView) child).setEnabled(enabled);
                ((ImageView) child).setClickable(enabled);

            }
            if (child instanceof ImageButton) {
                ((ImageButton) child).setEnabled(enabled);
                ((ImageButton) child).setClickable(enabled);

            }
            if (child instanceof LinearLayout) {
                ((LinearLayout) child).setEnabled(enabled);
                ((LinearLayout) child).setClickable(enabled);
                setLinearChildrenEnabled((LinearLayout) child, enabled);
            }
        }
    }

    /**
     * Same walk for grid children. It recurses only into LinearLayouts.
     */
    private void setGridChildrenEnabled(GridLayout layout, boolean enabled) {
        View child = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            child = layout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setEnabled(enabled);
            }
            if (child instanceof ImageView) {
                ((ImageView) child).setEnabled(enabled);
                ((ImageView) child).setClickable(enabled);

            }
            if (child instanceof ImageButton) {
                ((ImageButton) child).setEnabled(enabled);
                ((ImageButton) child).setClickable(enabled);

            }
            if (child instanceof LinearLayout) {
                ((LinearLayout) child).setEnabled(enabled);
                ((LinearLayout) child).setClickable(enabled);
                setLinearChildrenEnabled((LinearLayout) child, enabled);
            }
        }
    }
    
    /**
     * In delete mode, a press whose Y lies between the header bottom and the grid top, or below
     * the grid, leaves delete mode and is swallowed by returning false. Outside delete mode, any
     * press hides the confirm icon and drops pending selections.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if(deleteInProgress)
            return super.dispatchTouchEvent(ev);

        // Reset on each event. Only the leave-delete-mode branch clears it, and that both swallows
        // the event and forces refreshVipList to reload.
        passTouchEvents = true;
        int[] loc1 = new int[2];
        vipContactsList.getLocationOnScreen(loc1);
        int bottom1 = loc1[1] + vipContactsList.getHeight();
        int top1 = loc1[1];
        int[] loc2 =new int[2];
        findViewById(R.id.settings_head).getLocationOnScreen(loc2);


        // The header's bottom edge, in screen coordinates, marks the upper bound of the outside
        // zone.
        int top2 = loc2[1] + findViewById(R.id.settings_head).getHeight();

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float yPos = ev.getY();
            if (deleteMode) {
                    // a touch outside the VIP grid leaves delete mode
                    if( (yPos > top2 && yPos < top1) || yPos > bottom1) {

                        deleteInProgress = true;
                        passTouchEvents = false;

                        this.handler.sendEmptyMessage(11);
                        // Called before deleteMode is flipped. passTouchEvents is already false,
                        // so the io thread still reloads the tiles, now without delete badges.
                        refreshVipList();
                        Logger.debug(TAG,"updataVipList()>>>>>>>>>by>>>>>>>>>>dispachTouchEven()");
                        deleteMode = !deleteMode;

                        WatchSettings settings = WatchSettings.getInstance(CommunicationActivity.this);

                        HashSet<String> vipList = (HashSet<String>) WatchSettings.getInstance(CommunicationActivity.this).getCallingContactIds();
                        if(null == vipList) {
                            vipList = new HashSet<>();
                        }
                        // Leaving delete mode with no calling keys left turns VIP-only off and
                        // re-derives the watch flags.
                        if(vipList.isEmpty()) {
                            settings.setCallRemindNone(false);
                            vipOnlySwitch.setChecked(false);
                            syncWatchSettings();
                        }
                    }
            } else {
                confirmDeleteIcon.setVisibility(View.INVISIBLE);
                if (!selectedContacts.isEmpty()) {
                    selectedContacts.clear();
                }
            }
        }
        if(passTouchEvents)
        return super.dispatchTouchEvent(ev);
        else
            return false;

    }

    @Override
	protected void onDestroy() {

        unregisterReceiver(contactsReceiver);
		super.onDestroy();
	}

    /**
     * Runs on the main thread from message 1. It reloads the VIP set, then broadcasts a save
     * request with each valid VIP's name and numbers, or a delete request with an empty list when
     * none remain. The reply arrives in contactsReceiver.
     */
    public void syncContacts() {
        ArrayList<PhoneNumberEntity> syncContactsList = new ArrayList<PhoneNumberEntity>();
        synchronized (lock) {
        loadVipContacts();
        Logger.debug(TAG, "syncContacts mCurrentVipContactsID = "+ currentVipIds);
        if (currentVipIds != null && currentVipIds.size() > 0) {
            for (String id : currentVipIds) {
                for (int index = 0; index < contacts.size(); index++) {
                    ContactMember returnedContact = contacts.get(index);
                    if (returnedContact.lookupKey.equals(id)) {
                        PhoneNumberEntity entity = new PhoneNumberEntity();
                        entity.setContactId(returnedContact.lookupKey);
                        entity.setName(returnedContact.name);
                        entity.setNumbers(returnedContact.numbers);
                        // Each contact is matched by lookupKey and added once at most. The inner
                        // loop stops at the first match.
                        if (!syncContactsList.contains(entity))
                            syncContactsList.add(entity);
                        break;
                    }
                }
            }
            Intent intent = new Intent(IntentActions.SEND_SAVE_CONTACT_ACTION);
            intent.putParcelableArrayListExtra(IntentActions.PHONE_NUMBER_LIST,
                    syncContactsList);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(IntentActions.SEND_DELETE_CONTACT_ACTION);
            intent.putParcelableArrayListExtra(IntentActions.PHONE_NUMBER_LIST,
                    syncContactsList);
            sendBroadcast(intent);
        }
        }
        Logger.info(TAG,"syncContacts  contacts.syncContactsList.size = " + syncContactsList.size());
    }

    /**
     * The dialog is always reset to null, so the next showProgress builds a new one.
     */
    private void dismissProgress(){
        if(null != progressDialog && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Reuses the current dialog if it is not already showing. Cancelling it also finishes the
     * activity, so the user can back out of a stuck sync.
     */
    private void showProgress(){
        if(null == progressDialog) {
            progressDialog = LoadingDialog.create(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissProgress();
                    finish();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if(!progressDialog.isShowing())
            progressDialog.show();

    }

    //update graph Avatar objects
    private void refreshContactAvatar(){
        // Redraws only the most recently built tile's avatar, using the current deleteMode to
        // choose the badge.
        loadCircleAvatar(contactAvatar, thumbnailUri);
    }

}
