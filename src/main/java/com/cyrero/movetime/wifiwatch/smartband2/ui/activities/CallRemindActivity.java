/*
 * Lets the user switch incoming-call reminders on or off, choose between reminding for every
 * caller or only for listed contacts, and edit that list. Every choice is written straight to the
 * WatchSettings singleton. onResume reads the settings back to set the switch, the checkboxes and
 * the visibility of the list area, and onCreate builds one row per stored contact. Each contact is
 * kept as one tag string that joins its name and number, and the same tag names the contact's
 * thumbnail file in the app's private files directory. Contacts are added through the system
 * picker, whose result arrives in onActivityResult, and the list is capped at ten entries.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseFragmentActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class CallRemindActivity extends BaseFragmentActivity {

    /**
     * The two checkboxes are kept opposite by the row click handlers and by onResume, so exactly
     * one of them is checked at a time.
     */
    private CheckBox allIncomingCallCheckbox;
    private CheckBox onlyListIncomingCallCheckbox;
    private LinearLayout onlyIntListIncomingCallItem;
    private LinearLayout allIncomingCallItem;
    /**
     * Container that is visible only while reminders are limited to listed contacts.
     */
    private LinearLayout onlyInListArea;
    /**
     * Every descendant of this layout is enabled or disabled together with the reminder switch,
     * through setChildrenEnabled.
     */
    private LinearLayout callReminderLayout;
    /**
     * Holds one inflated row per stored contact tag; addContactView adds the rows and each row's
     * delete button removes its own.
     */
    private LinearLayout callingContactsList;
    private Switch callReminderSwitch;

    private ImageButton addContactButton;
    private LayoutInflater layoutInflater;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_remind);

        layoutInflater = LayoutInflater.from(this);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The back button is visible when the extra is absent; INVISIBLE rather than GONE keeps
        // its space in the layout.
        if (getIntent().getBooleanExtra("show_back_key", true)) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        callReminderLayout = (LinearLayout) findViewById(R.id.call_reminder_layout);

        callReminderSwitch = (Switch) findViewById(R.id.call_reminder_switch);
        // Saves the switch state at once and enables or greys out every control in
        // callReminderLayout to match.
        callReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                WatchSettings.getInstance(CallRemindActivity.this).setCallingAlarmSwitcher(isChecked);
                setChildrenEnabled(callReminderLayout, isChecked);
            }
        });

        allIncomingCallCheckbox = (CheckBox) findViewById(R.id.all_incoming_call_item_checkbox);
        onlyListIncomingCallCheckbox = (CheckBox) findViewById(R.id.only_list_incoming_call_item_checkbox);
        onlyIntListIncomingCallItem = (LinearLayout) findViewById(R.id.only_int_list_incoming_call_item);

        allIncomingCallItem = (LinearLayout) findViewById(R.id.all_incoming_call_item);
        // Reads the old state first, then sets both boxes to opposite values. Example: if "all"
        // was checked (true), it becomes false, the list box becomes true, setCallRemindAll(false)
        // is saved and the list area is shown.
        allIncomingCallItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatchSettings settings = WatchSettings.getInstance(CallRemindActivity.this);
                boolean isAllCheckboxChecked = allIncomingCallCheckbox.isChecked();

                allIncomingCallCheckbox.setChecked(!isAllCheckboxChecked);
                onlyListIncomingCallCheckbox.setChecked(isAllCheckboxChecked);
                settings.setCallRemindAll(!isAllCheckboxChecked);

                onlyInListArea.setVisibility(isAllCheckboxChecked == true ? View.VISIBLE : View.GONE);
            }
        });
        // Mirror of the handler above for the list row. Example: if the list box was unchecked
        // (false), "all" becomes false, the list box becomes true, setCallRemindAll(false) is
        // saved and the list area is shown.
        onlyIntListIncomingCallItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatchSettings settings = WatchSettings.getInstance(CallRemindActivity.this);
                boolean isOnlyCheckboxChecked = onlyListIncomingCallCheckbox.isChecked();

                allIncomingCallCheckbox.setChecked(isOnlyCheckboxChecked);
                onlyListIncomingCallCheckbox.setChecked(!isOnlyCheckboxChecked);
                settings.setCallRemindAll(isOnlyCheckboxChecked);

                onlyInListArea.setVisibility(isOnlyCheckboxChecked == true ? View.GONE : View.VISIBLE);
            }
        });

        callingContactsList = (LinearLayout) findViewById(R.id.calling_contacts_list);
        // The click listeners above use this field before this line assigns it; they work because
        // they only read it when clicked, after onCreate has finished.
        onlyInListArea = (LinearLayout)findViewById(R.id.only_in_the_list_area);
        addContactButton = (ImageButton) findViewById(R.id.add_contact_button);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashSet<String> contacts = (HashSet<String>) WatchSettings.getInstance(CallRemindActivity.this)
                        .getCallingContactIds();
                Logger.debug("CallReminder", " add contacts size(): " +
                        (contacts == null ? "null" : contacts.size()));
                // At ten or more stored contacts the picker is not opened and a limit message is
                // shown instead; a null set from settings counts as empty.
                if (contacts != null && contacts.size() >= 10) {
                    Toast.makeText(CallRemindActivity.this, R.string.setting_call_remind_vip_list_limit,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The button stays disabled until onActivityResult runs, so a second tap cannot
                // open another picker; every return path there enables it again.
                addContactButton.setEnabled(false);
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
                pickContactIntent.setData(ContactsContract.Contacts.CONTENT_URI);
                pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // Request code 1 identifies this picker's result in onActivityResult.
                startActivityForResult(pickContactIntent, 1);
            }
        });

        // Load contacts for the list recorded.
        HashSet<String> contacts = (HashSet<String>) WatchSettings.getInstance(this).getCallingContactIds();
        // A null set means no contacts are stored yet; returning early skips nothing else because
        // this is the last step of onCreate.
        if (contacts == null) {
            return;
        }

        for (String s : contacts) {
            // Each stored tag is split back into a name and a number for display; HashSet order is
            // unspecified, so rows need not appear in the order they were added.
            addContactView(s, parseContactTag(s).first, parseContactTag(s).second);
        }
    }

    // Record contact tag to be key.
    private void addContactView(String contact, String name, String number) {

        // The tag is stored on the delete button so its handler knows which entry to remove, and
        // it is also used as the thumbnail file name.
        final View itemView = layoutInflater.inflate(R.layout.calling_alarm_contact_item, null, false);
        TextView nameView = (TextView) itemView.findViewById(R.id.contact_name);
        TextView phoneNumber = (TextView) itemView.findViewById(R.id.contact_phone_num);
        ImageView deleteButton = (ImageView) itemView.findViewById(R.id.del_contact);
        final ImageView avatarView = (ImageView) itemView.findViewById(R.id.contact_avatar);

        deleteButton.setTag(contact);
        nameView.setText(name);
        phoneNumber.setText(number);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the button stops a repeated delete while the background task runs.
                v.setEnabled(false);
                String contactTag = (String)v.getTag();
                // The reduced set is saved off the main thread; onPostExecute then runs on the
                // main thread, removes the row and works out the add button's visibility from the
                // saved set.
                AsyncTask<String, Void, Void> removeContactTask = new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        Set<String> list = removeFromVipList(params[0]);
                        WatchSettings.getInstance(CallRemindActivity.this).setCallingContactIds(list);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        callingContactsList.removeView(itemView);
                        HashSet<String> list = (HashSet<String>)WatchSettings.getInstance(CallRemindActivity.this)
                                .getCallingContactIds();
                        Logger.debug("CallReminder", "del contacts size: " +
                                (list == null ? "null" : list.size()));
                        if (list != null && list.size() >= 10) {
                            addContactButton.setVisibility(View.GONE);
                        } else {
                            addContactButton.setVisibility(View.VISIBLE);
                        }
                    }
                };
                removeContactTask.execute(contactTag);
            }
        });

        // A thumbnail file exists only if saveContactThumbnail wrote one when the contact was
        // added; otherwise a default background drawable is used.
        if (new File(getFilesDir(), contact).exists()) {
            AsyncTask<String, Void, Bitmap> loadThumbnailTask = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    File file = new File(getFilesDir(), params[0]);
                    // decodeFile returns null for a file it cannot decode, and in that case the
                    // avatar is left as inflated.
                    return BitmapFactory.decodeFile(file.getAbsolutePath());
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (bitmap != null) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }
            };
            loadThumbnailTask.execute(contact);
        } else {
            avatarView.setBackgroundResource(R.drawable.avata_bg);
        }
        callingContactsList.addView(itemView);
    }

    // build name and phone number to be key.
    private String buildContactTag(String name, String phoneNumber) {
        // Joins the trimmed name and number into one key. Example: name " Ann " and number "123 "
        // give "@name_Ann@number_123".
        StringBuilder builder = new StringBuilder();
        builder.append("@name_").append(name.trim()).append("@number_").append(phoneNumber.trim());
        return builder.toString();
    }

    private Pair<String, String> parseContactTag(String tag) {
        // Inverse of buildContactTag: the name is the text between the "@name_" prefix and the
        // first "@number_", and the number is everything after that marker. Example:
        // "@name_Ann@number_123" gives ("Ann", "123"). The tag must contain "@number_".
        String name = tag.substring("@name_".length(), tag.indexOf("@number_"));
        String number = tag.substring(tag.indexOf("@number_") + "@number_".length(), tag.length());
        return new Pair<String, String>(name.trim(), number.trim());
    }

    private Set<String> removeFromVipList(String contact) {
        // Returns the stored set without the tag, or null if nothing is stored; the caller writes
        // the result back with setCallingContactIds.
        HashSet<String> vipList = (HashSet<String>) WatchSettings.getInstance(this).getCallingContactIds();
        if (vipList != null && vipList.contains(contact)) {
            vipList.remove(contact);
        }
        return vipList;
    }

    /**
     * Copies a contact's thumbnail from its content URI into the private files directory: first
     * into ".thumbnail", then renamed to the given file name once the copy loop has ended. A
     * FileNotFoundException is caught and printed, so the contact is still added without a
     * thumbnail.
     */
    private void saveContactThumbnail(String path, String filename) {
        FileNotFoundException e1 = null;
        File photoFile = null;
        AssetFileDescriptor photoFd = null;
        try {
            Uri thumbnailUri = Uri.parse(path);
            photoFd = getContentResolver().openAssetFileDescriptor(thumbnailUri, "r");
            FileDescriptor fd = photoFd.getFileDescriptor();
            if (fd != null) {
                FileInputStream inputStream = new FileInputStream(fd);
                FileOutputStream outputStream = openFileOutput(".thumbnail", Context.MODE_PRIVATE);

                // Each write uses readByte, so a short final read writes only the bytes actually
                // read.
                byte[] buffer = new byte[4096];
                int readByte = 0;

                try {
                    // Copies until the end of the stream.
                    while ((readByte = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        outputStream.write(buffer, 0, readByte);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    // Both streams are closed in finally even if the copy throws, each in its own
                    // try so that a failing close does not skip the other.
                    if (null != inputStream) {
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
                }
            }
            photoFile = new File(getFilesDir(), ".thumbnail");
            photoFile.renameTo(new File(getFilesDir(), filename));
        } catch (FileNotFoundException e) {
            e1 = e;
            e1.printStackTrace();
        } finally {
            // The asset descriptor is closed last, after the streams built on its FileDescriptor.
            try {
                if (photoFd != null) {
                    photoFd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick or another request code only enables the add button again.
        if (requestCode != 1 || resultCode != RESULT_OK) {
            addContactButton.setEnabled(true);
            return;
        }

        // Get information for the selected contact.
        Uri contactUri = intent.getData();
        if (contactUri == null) {
            addContactButton.setEnabled(true);
            return;
        }

        // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(contactUri, null, null, null, null);
        if (cursor.moveToFirst()) {
            // getColumnIndexOrThrow throws if a column is missing, so the returned URI must point
            // at a phone-data row that carries the display name, the number and the thumbnail URI.
            int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String name = cursor.getString(columnIndex);

            columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phoneNumber = cursor.getString(columnIndex);

            // The name-and-number tag is what gets stored, not a contact ID, so one person with
            // two numbers gives two entries and duplicates are found only by an exact match.
            String contactTag = buildContactTag(name, phoneNumber);

            columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
            String photoUri = cursor.getString(columnIndex);

            // Add current contact.
            HashSet<String> contactIds = (HashSet<String>) WatchSettings.getInstance(this).getCallingContactIds();
            if (contactIds == null) {
                contactIds = new HashSet<String>();
            }

            // A duplicate tag or a full list of ten aborts without saving; the duplicate message
            // takes priority over the limit message.
            if (contactIds.contains(contactTag) || contactIds.size() >= 10) {
                if (contactIds.contains(contactTag)) {
                    Toast.makeText(this, R.string.setting_call_remind_added_vip_contact, Toast.LENGTH_SHORT).show();
                } else if (contactIds.size() == 10) {
                    Toast.makeText(this, R.string.setting_call_remind_vip_list_limit,
                            Toast.LENGTH_SHORT).show();
                }
                addContactButton.setEnabled(true);
                return;
            }
            contactIds.add(contactTag);

            // Save thumbnail bitmap of each contact.
            if (photoUri != null) {
                // The thumbnail is copied before the row is built, so addContactView below finds
                // the file under the tag name.
                saveContactThumbnail(photoUri, contactTag);
            }

            WatchSettings.getInstance(this).setCallingContactIds(contactIds);
            Logger.debug("CallReminder", "add contacts size: " +
                    (contactIds == null ? "null" : contactIds.size()));

            addContactView(contactTag, name, phoneNumber);
            addContactButton.setEnabled(true);

            // After an add, the button stays visible below ten entries and is hidden at ten.
            // Example: adding the tenth contact makes the size 10, so the button goes GONE.
            if (contactIds != null && contactIds.size() < 10) {
                addContactButton.setVisibility(View.VISIBLE);
            } else {
                addContactButton.setVisibility(View.GONE);
            }
        } else {
            addContactButton.setEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Sets the back button's visibility again when the activity gets a new intent; here a
        // missing extra hides the button.
        if (intent.getBooleanExtra("show_back_key", false)) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WatchSettings settings = WatchSettings.getInstance(this);
        // Restores the opposite checkbox pair and the list area's visibility from the saved
        // settings each time the screen comes back.
        if (settings.isCallRemindAll()) {
            allIncomingCallCheckbox.setChecked(true);
            onlyListIncomingCallCheckbox.setChecked(false);
            onlyInListArea.setVisibility(View.GONE);
        } else {
            allIncomingCallCheckbox.setChecked(false);
            onlyListIncomingCallCheckbox.setChecked(true);
            onlyInListArea.setVisibility(View.VISIBLE);
        }

        HashSet<String> contacts = (HashSet<String>) settings.getCallingContactIds();
        if (contacts == null) {
            contacts = new HashSet<String>();
        }

        // This only hides the add button at ten or more contacts; it is never made visible here,
        // so showing it again is left to the add and delete paths.
        if (contacts != null && contacts.size() >= 10) {
            addContactButton.setVisibility(View.GONE);
        }

        // setChecked fires the switch listener only when the state changes; the explicit
        // setChildrenEnabled call covers an unchanged state, where no listener runs.
        callReminderSwitch.setChecked(settings.isCallingAlarmSwitcher());
        setChildrenEnabled(callReminderLayout, settings.isCallingAlarmSwitcher());
    }

    private void setChildrenEnabled(LinearLayout layout, boolean enabled) {
        // Recurses only into LinearLayout children; an ImageButton is also an ImageView, so both
        // of those branches apply to it, and views inside other container types are not reached.
        for (int i = 0; i < layout.getChildCount(); ++i) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setEnabled(enabled);
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setEnabled(enabled);
                ((ImageView) view).setClickable(enabled);
            }
            if (view instanceof ImageButton) {
                view.setEnabled(enabled);
                view.setClickable(enabled);
            }
            if (view instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) view;
                linearLayout.setEnabled(enabled);
                linearLayout.setClickable(enabled);
                setChildrenEnabled((LinearLayout) view, enabled);
            }
        }
    }
}
