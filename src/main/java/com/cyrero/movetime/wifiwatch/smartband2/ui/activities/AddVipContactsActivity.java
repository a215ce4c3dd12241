/*
 * Lets the user pick up to 20 phone contacts as VIP contacts and sends the picks to a watch. Each
 * onResume starts a ContactLoader on a background thread; it reads phone rows from the contacts
 * provider, builds one ContactMember per contact ID, and finds saved IDs that no longer match a
 * contact. resultHandler then drops those IDs from the settings and shows the list. Row taps
 * change selectedIds, and the search box filters the list. Save broadcasts the chosen contacts,
 * and the selection is stored only when resultReceiver gets a success status before the 35-second
 * timeout.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.call.ContactMember;
import com.cyrero.movetime.wifiwatch.smartband2.call.PhoneNumberEntity;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseFragmentActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.PinyinConverter;
import com.cyrero.movetime.wifiwatch.smartband2.util.PinyinHelper;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AddVipContactsActivity extends BaseFragmentActivity {

    /**
     * contacts holds the latest load; filteredContacts is rebuilt on every keystroke from the same
     * ContactMember objects, so a selection made in a filtered view also shows in the full list.
     */
    private ArrayList<ContactMember> contacts;
    private ArrayList<ContactMember> filteredContacts;

    /**
     * Rebuilt on each save tap and sent as the broadcast payload.
     */
    private ArrayList<PhoneNumberEntity> selectedPhones;

    /**
     * Working selection, keyed by ContactMember.lookupKey, which the loader fills from the phone
     * row's CONTACT_ID column. It is seeded from settings, pruned after each load and stored again
     * only on a success status.
     */
    private HashSet<String> selectedIds;

    /**
     * loadingDialog covers one contact load and resultHandler dismisses it; waitDialog is created
     * on the first save and reused after that.
     */
    private ProgressDialog loadingDialog;
    private ProgressDialog waitDialog = null;

    /**
     * Bound to the main looper, so timeoutTask runs on the UI thread where it can dismiss the
     * dialog and show a toast.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private String searchKeyword;

    private ListView contactListView;
    private TextView selectedCountText;
    private EditText searchEditText;

    private ImageView backButton;
    private ImageView saveButton;

    private ImageButton searchButton;
    /**
     * Caps how many rows a tap can select and is shown as the denominator in the "n/20" counter.
     */
    private final int maxSelectCount = 20;
    private final int resultOkCode = 1;


    /**
     * Built without a looper argument, so it uses the thread that creates the activity, and the
     * loader's result is handled on the UI thread.
     */
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The loader sends what 1 with itself as obj; no other message is handled.
            if (msg.what == 1) {
                ContactLoader loader = (ContactLoader) msg.obj;
                contacts = loader.loaded;
                // stale is null when the cursor was null or empty, or an exception came before it
                // was built; in that case the stored IDs are left untouched.
                if (loader.stale != null) {
                    selectedIds.removeAll(loader.stale);
                    WatchSettings.getInstance(AddVipContactsActivity.this).setCommVipContactIds(selectedIds);
                }
                // Selection flags are set again from the pruned selectedIds, so rows match the
                // current selection and not the loader's snapshot.
                for (ContactMember m : contacts) {
                    m.selected = selectedIds.contains(m.lookupKey);
                }
                Log.i("AddVipContactsActivity", "handleMessage: " + contacts.size());
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                selectedCountText.setText(selectedIds.size() + "/" + maxSelectCount);
                Runnable run = new Runnable() {

                    @Override
                    public void run() {
                        showContacts(contacts);
                    }
                };
                // handleMessage already runs on the UI thread, so runOnUiThread runs the task
                // right away.
                AddVipContactsActivity.this.runOnUiThread(run);
                Bundle toactBund = new Bundle();
                toactBund.putSerializable("updataContacts", contacts);
                Intent toactIntent = new Intent();
                toactIntent.putExtras(toactBund);
                // Result code 2 with the loaded list under "updataContacts" is set after every
                // load, and the caller gets the last one set.
                AddVipContactsActivity.this.setResult(2, toactIntent);
            }
        }

    };

    /**
     * Listens for REMOTE_CONTACT_CONFIG_ACTION, registered in onCreate and unregistered in
     * onDestroy, so a reply can still arrive while the activity is paused.
     */
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("AddVipContactsActivity", "BroadcastReceiver action" + action);
            // Any reply cancels the pending timeout and closes the wait dialog before the status
            // is checked, so the timeout toast cannot follow an answer.
            timeoutHandler.removeCallbacks(timeoutTask);
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            if (IntentActions.REMOTE_CONTACT_CONFIG_ACTION.equals(action)) {
                // A missing status extra defaults to 5 and is handled like a timeout.
                int result = intent.getIntExtra(IntentActions.PHONE_NUMBER_CONTROL_STATUS, 5);
                // Status 1 stores the selection and finishes. Status 2 shows a failure toast and
                // keeps the screen open with the selection, so the user can tap save again.
                if (1 == result) {
                    WatchSettings.getInstance(AddVipContactsActivity.this).setCommVipContactIds(selectedIds);
                    CommunicationActivity.saveContactKeys(AddVipContactsActivity.this);
                    AddVipContactsActivity.this.finish();
                } else if (2 == result) {
                    Toast.makeText(AddVipContactsActivity.this, R.string.save_contact_failed, Toast.LENGTH_SHORT).show();
                } else if (5 == result) {
                    timeoutTask.run();
                }
            }
        }
    };

    /**
     * Runs 35 s after a save tap or right away on status 5; it dismisses the dialog only when it
     * is still showing.
     */
    Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            Toast.makeText(AddVipContactsActivity.this, R.string.watch_screen_time_out, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vip_contacts);

        contacts = new ArrayList<ContactMember>();
        filteredContacts = new ArrayList<ContactMember>();
        // The cast needs the stored set to be a HashSet; a null result is replaced by an empty
        // set.
        selectedIds = (HashSet<String>) WatchSettings.getInstance(this).getCommVipContactIds();
        if (selectedIds == null) {
            selectedIds = new HashSet<String>();
        }
        Logger.debug("AddVipContactsActivity", "selected_contact_ids.size() == " + selectedIds.size() + "===========selected_contact_ids == " + selectedIds.toString());
        contactListView = (ListView) findViewById(R.id.add_vip_contact_list);
        contactListView.setItemsCanFocus(false);
        contactListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        saveButton = (ImageView) findViewById(R.id.set_goal_save);
        // Stays hidden until a tap leaves at least one contact selected, so saved picks cannot be
        // sent again without a tap.
        saveButton.setVisibility(View.INVISIBLE);
        backButton = (ImageView) findViewById(R.id.back_button);
        selectedCountText = (TextView) findViewById(R.id.communication_selected_num);
        searchKeyword = "";
        searchButton = (ImageButton) findViewById(R.id.contact_search_btn);
        searchEditText = (EditText) findViewById(R.id.contact_search_text);
        searchEditText.setHint(R.string.contact_search_hint);
        int selectTextBgid = this.getResources().getColor(R.color.color_hint_content_text);
        searchEditText.setHighlightColor(selectTextBgid);

        // Filters the loaded contacts on each change of the search text, then sorts and shows the
        // result.
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filteredContacts.clear();

                int size = contacts.size();
                for (int i = 0; i < size; i++) {
                    // Names match case-insensitively anywhere in the text. Otherwise numbers are
                    // checked with a case-sensitive contains, so typing "138" finds a contact
                    // whose number contains 138 even when the name does not match.
                    if (contacts.get(i).name.toUpperCase().contains(s.toString().toUpperCase())) {
                        filteredContacts.add(contacts.get(i));
                    } else {
                        int numberSize = contacts.get(i).numbers.size();
                        for (int j = 0; j < numberSize; j++) {
                            if (contacts.get(i).numbers.get(j).contains(s))
                                filteredContacts.add(contacts.get(i));
                        }
                    }
                }

                // Runs after filtering, so contacts whose name starts with the first typed letter
                // come first.
                sortContactsByKeyword(filteredContacts, s.toString().toUpperCase());

                showContacts(filteredContacts);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shows the count of stored selections before any load finishes.
        selectedCountText.setText(selectedIds.size() + "/" + maxSelectCount);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns each selected ID into an entity from the matching loaded contact; an ID
                // with no loaded contact gets no entity.
                Iterator<String> keysIndex = selectedIds.iterator();

                selectedPhones = new ArrayList<>();

                while (keysIndex.hasNext()) {
                    String key = keysIndex.next();
                    Iterator<ContactMember> contactsIndex = contacts.iterator();
                    while (contactsIndex.hasNext()) {
                        ContactMember contact = contactsIndex.next();
                        if (key.equals(contact.lookupKey)) {
                            PhoneNumberEntity pne = new PhoneNumberEntity();
                            pne.setContactId(contact.lookupKey);
                            pne.setName(contact.name);
                            pne.setNumbers(contact.numbers);
                            if (!selectedPhones.contains(pne))
                                selectedPhones.add(pne);
                            break;
                        }
                    }
                }
                // Collections.sort needs PhoneNumberEntity to be Comparable, and the order comes
                // from its compareTo.
                Collections.sort(selectedPhones);
                if (waitDialog == null) {
                    waitDialog = new ProgressDialog(AddVipContactsActivity.this);
                }
                // Not cancelable, so only resultReceiver or timeoutTask can close it.
                waitDialog.setCancelable(false);
                waitDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
                waitDialog.show();
                Intent intent = new Intent(IntentActions.SEND_SAVE_CONTACT_ACTION);
                // setPackage limits delivery to receivers in this app.
                intent.setPackage(getPackageName());
                intent.putParcelableArrayListExtra(IntentActions.PHONE_NUMBER_LIST, selectedPhones);
                sendBroadcast(intent);

                // 35000 ms, so the timeout toast appears 35 seconds after the tap unless a reply
                // cancels it first.
                timeoutHandler.postDelayed(timeoutTask, 35000);
            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Writes back the IDs already in settings, not selectedIds, so taps since the last
                // success are not stored; then it saves the contact keys and leaves.
                WatchSettings mSettings = WatchSettings.getInstance(AddVipContactsActivity.this);
                mSettings.setCommVipContactIds(mSettings.getCommVipContactIds());
                CommunicationActivity.saveContactKeys(AddVipContactsActivity.this);
                AddVipContactsActivity.this.finish();
            }
        });

        IntentFilter ift = new IntentFilter();
        ift.addAction(IntentActions.REMOTE_CONTACT_CONFIG_ACTION);
        ReceiverUtil.registerAppReceiver(this, resultReceiver, ift);
    }

    /**
     * Collections.sort is stable, so the comparator only moves names whose first letter equals the
     * keyword's first letter to the front and keeps the order of the others.
     */
    private void sortContactsByKeyword(List<ContactMember> contacts, final String keyword) {
        Collections.sort(contacts, new Comparator<ContactMember>() {
            @Override
            public int compare(ContactMember lhs, ContactMember rhs) {
                return compareByInitial(lhs, rhs);
            }

            public int compareByInitial(ContactMember lhs, ContactMember rhs) {
                // An empty keyword or name counts as equal, so an empty search keeps the current
                // order.
                if (keyword == null || keyword.length() < 1 || lhs.name.length() < 1 || rhs.name.length() < 1)
                    return 0;
                String keyInit = keyword.substring(0, 1);
                String initName0 = lhs.name.substring(0, 1);
                String initName1 = rhs.name.substring(0, 1);
                boolean isName0Match = keyInit.equalsIgnoreCase(initName0);
                boolean isName1Match = keyInit.equalsIgnoreCase(initName1);

                // Example: keyword "AN" over ["Bob Anne", "Anna"] gives -1 for Anna against Bob
                // Anne, so the result is ["Anna", "Bob Anne"].
                if (isName0Match && !isName1Match)
                    return -1;
                else if (isName0Match && isName1Match)
                    return 0;
                else if (!isName0Match && isName1Match)
                    return 1;
                else
                    return 0;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event acts, not the auto-repeats of a held key; it behaves like
        // the back button.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            WatchSettings mSettings = WatchSettings.getInstance(this);
            mSettings.setCommVipContactIds(mSettings.getCommVipContactIds());
            CommunicationActivity.saveContactKeys(AddVipContactsActivity.this);
            AddVipContactsActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each call starts a new loader thread. The loader copies selectedIds in its field
     * initializer, which runs here on the UI thread.
     */
    private void loadContacts() {
        searchKeyword = searchEditText.getText().toString();
        loaderThread = new Thread(new ContactLoader(getContentResolver()));
        loaderThread.start();
        // The dialog can be cancelled with back but not by a touch outside; cancelling it does not
        // stop the loader thread.
        loadingDialog = ProgressDialog.show(this, getResources().getString(R.string.str_loading_notice), getResources().getString(R.string.str_loading_notice), true, true);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    Thread loaderThread;

    @Override
    protected void onResume() {
        // Reloads on every resume, so contacts changed in another app show up when the user comes
        // back.
        loadContacts();
        super.onResume();
    }

    /**
     * Runs on loaderThread and fills loaded and stale, which resultHandler reads after the message
     * arrives.
     */
    class ContactLoader implements Runnable {
        private ContentResolver resolver;
        /**
         * A snapshot of the selection when the loader is built, so taps during a load do not
         * change what it marks.
         */
        private final HashSet<String> ids = new HashSet<String>(selectedIds);
        private final ArrayList<ContactMember> loaded = new ArrayList<ContactMember>();
        /**
         * Saved IDs that matched no loaded contact; it stays null unless the cursor had rows and
         * the whole loop finished.
         */
        private HashSet<String> stale;

        public ContactLoader(ContentResolver resolver) {
            this.resolver = resolver;
        }

        /**
         * From API 24 (N) the converter result is returned as is. Older versions build the string
         * from tokens: type 2 (pinyin) tokens add their pinyin, all others their original text.
         */
        public String toPinyin(String nameString) {
            String pyString = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return PinyinConverter.getInstance().convert(nameString);
            } else {
                ArrayList<PinyinHelper.PinyinToken> pyStringList = PinyinHelper.getInstance().getTokens(nameString);
                StringBuilder styledPinYinName = new StringBuilder();
                if (pyStringList != null && pyStringList.size() > 0) {
                    for (PinyinHelper.PinyinToken pyName : pyStringList) {
                        if (2 == pyName.type) {
                            styledPinYinName.append(pyName.target);
                        } else {
                            styledPinYinName.append(pyName.source);
                        }
                    }
                }
                pyString = styledPinYinName.toString();
            }

            // Only the pre-N branch gets here; an empty result becomes " ", so callers can always
            // take the first character.
            if (pyString.length() > 0) {
                return pyString;
            } else {
                return pyString + " ";
            }
        }

        /**
         * Checks only the first character of the untrimmed name, so " 张" returns false because it
         * starts with a space.
         */
        public boolean isChineseName(String name) {
            boolean flag = false;
            if (name == null || "".equals(name.trim())) {
                return false;
            }
            char[] ch = name.toCharArray();
            if (isChineseChar(ch[0])) {
                flag = true;
            } else {
                flag = false;
            }
            return flag;
        }

        public boolean isChineseChar(char c) {
            // The basic CJK Unified Ideographs block.
            return (c >= 0x4E00 && c <= 0x9FA5);
        }

        /**
         * Returns a single-contact URI as it is and maps a raw-contact URI, or one with the
         * "contacts" authority, to a contact lookup URI. Any other type or authority throws
         * IllegalArgumentException.
         */
        public Uri resolveLookupUri(ContentResolver cr, Uri contactUri) throws IllegalArgumentException {
            if (contactUri == null)
                throw new IllegalArgumentException("uri must not be null");
            String authority = contactUri.getAuthority();
            if (ContactsContract.AUTHORITY.equals(authority)) {
                String mimeType = cr.getType(contactUri);
                if ("vnd.android.cursor.item/contact".equals(mimeType)) {
                    return contactUri;
                } else if ("vnd.android.cursor.item/raw_contact".equals(mimeType)) {
                    long rawContactId = ContentUris.parseId(contactUri);
                    return ContactsContract.RawContacts.getContactLookupUri(cr,
                            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId));
                } else {
                    throw new IllegalArgumentException("uri format is unknown");
                }
            } else if ("contacts".equals(authority)) {
                long rawContactId = ContentUris.parseId(contactUri);
                return ContactsContract.RawContacts.getContactLookupUri(cr,
                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId));
            }
            throw new IllegalArgumentException("uri authority is unknown");
        }

        @Override
        public void run() {

            // Every snapshot ID starts as false and turns true when a row matches it; those still
            // false after the loop become stale.
            Map<String, Boolean> flag = new HashMap<String, Boolean>();
            Iterator<String> it = ids.iterator();
            while (it.hasNext()) {
                String key = it.next();
                flag.put(key, false);
            }

            // Query the data
            Uri queryUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projectionFields = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
            try {
                // If this throws, the assignment does not happen and the query runs on the phone
                // data URI.
                queryUri = resolveLookupUri(resolver, queryUri);
            } catch (Exception e) {
                Logger.error("AddVipContactsActivity", e.toString());
            }

            String phoneExistsClause = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";

            String nameNotNullExistsClause = ContactsContract.Contacts.DISPLAY_NAME + " != '' ";

            // Keeps rows whose display name is non-null and non-empty and whose contact has a
            // phone number.
            String andClause = "(("
                    + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + phoneExistsClause
                    + ") AND (" + nameNotNullExistsClause + "))";

            String selection = andClause;

            // Rows come sorted by primary sort key, and the section initials below depend on that
            // order.
            Cursor c = resolver.query(
                    queryUri, projectionFields, selection, null,
                    ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC ");

            loaded.clear();
            ContactMember curMember = null;
            String firstname = "";
            HashSet<String> selectedKeys = new HashSet<String>();
            Map<String, List<String>> lookUpKeyBasedPhoneNumber = new HashMap<String, List<String>>();
            Map<String, ContactMember> lookupKeyMapContactMember = new HashMap<String, ContactMember>();

            try {

                if (c != null) {

                    if (c.getCount() > 0) {
                        Logger.error("AddVipContactsActivity", "contacts cursor count:" + c.getCount());
                        Log.d("AddVipContactsActivity", "contacts cursor count:" + c.getCount());

                        // One iteration per phone row; a contact with several numbers has several
                        // rows with the same CONTACT_ID.
                        currentLoopItem:while (c.moveToNext()) {
                            String tmpKey =  c.getString(0);
                            // Once a contact ID has a member kept in the map, its later rows are
                            // skipped here.
                            if(lookupKeyMapContactMember.containsKey(tmpKey)){
                                continue ;
                            }else{
                                curMember = new ContactMember();
                                lookupKeyMapContactMember.put(tmpKey,curMember);
                            }

                            String aName ;
                            String tempName = c.getString(2);
                            // A blank name removes the entry, so a later row of the same contact
                            // can build the member again.
                            if(!TextUtils.isEmpty(tempName) && !" ".equals(tempName)) {
                                aName = tempName;
                                curMember.name = aName;
                            }
                            else {
                                lookupKeyMapContactMember.remove(tmpKey);
                                continue ;
                            }

                            String name = null;
                            String tempChar;
                            boolean isDiffChar;
                            name = curMember.name;
                            // For a name starting with a CJK character, punctuation is stripped,
                            // the first remaining character is converted and its first letter
                            // becomes the initial. Other names use their own first letter.
                            if(isChineseName(name)){
                                // Removes ASCII and full-width punctuation, so "【张三】" becomes
                                // "张三"; if nothing is left, a space keeps substring(0, 1) in
                                // range.
                                String modifytedName = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]").matcher(name).replaceAll("").trim();
                                if(modifytedName.length() > 0){
                                    name =  modifytedName ;
                                }else {
                                    name =  modifytedName + " ";
                                }
                                name = toPinyin( name.substring( 0,1));
                                tempChar = name.substring(0, 1).toUpperCase();
                            }else {
                                tempChar = name.substring(0, 1).toUpperCase();
                            }

                            // photoUri gets the initial only when it differs from the last initial
                            // computed, which marks a section start. Example: sorted "Adam",
                            // "Alice", "Bob" get "A", "" and "B".
                            if(tempChar.compareTo(firstname) != 0){
                                firstname = tempChar ;
                                curMember.photoUri = tempChar;
                            }
                            else
                                curMember.photoUri = "";
                            // Column 3 is the photo thumbnail URI and column 0 the contact ID.
                            curMember.note = c.getString(3);
                            curMember.lookupKey =c.getString(0);

                            String phoneNumber = c.getString(1);

                            // A blank number removes the member from the map, so the row adds
                            // nothing and a later row can build it again.
                            if(!TextUtils.isEmpty(phoneNumber) && !" ".equals(phoneNumber)) {
                                if (lookUpKeyBasedPhoneNumber.containsKey(curMember.lookupKey)) {
                                    List<String> tempPhoneNumber = lookUpKeyBasedPhoneNumber.get(curMember.lookupKey);
                                    if (tempPhoneNumber == null) {
                                        List<String> additionalPhoneNumber  = new ArrayList<>();
                                        additionalPhoneNumber.add(phoneNumber);
                                        lookUpKeyBasedPhoneNumber.put(curMember.lookupKey,additionalPhoneNumber);
                                        if(!curMember.numbers.contains(phoneNumber))
                                            curMember.numbers.add(phoneNumber);
                                    }else {
                                        tempPhoneNumber.clear();
                                        tempPhoneNumber.add(phoneNumber);
                                        for(String eachNumber : tempPhoneNumber){
                                            if(!curMember.numbers.contains(eachNumber))
                                                curMember.numbers.add(eachNumber);
                                        }
                                    }
                                }else if(!lookUpKeyBasedPhoneNumber.containsKey(curMember.lookupKey)) {
                                    List<String> tempPhoneNumber = new ArrayList<>();
                                    tempPhoneNumber.add(phoneNumber);
                                    curMember.numbers.add(phoneNumber);
                                    lookUpKeyBasedPhoneNumber.put(curMember.lookupKey,tempPhoneNumber);
                                }
                            }else {
                                lookupKeyMapContactMember.remove(tmpKey);
                                continue ;
                            }

                            // Marks contacts that are in the snapshot and records that their ID
                            // still exists.
                            if (ids.contains(curMember.lookupKey)) {
                                selectedKeys.add(curMember.lookupKey);
                                curMember.selected = true; // 把已有的联系人选中
                                flag.put(curMember.lookupKey, true);
                            }

                            // Skips members already in the list and any without numbers or a
                            // usable name.
                            if(!loaded.contains(curMember)){
                                if (curMember.numbers.size() == 0 || TextUtils.isEmpty(curMember.name) || " ".equals(curMember.name)) {
                                   continue currentLoopItem ;
                                }
                                loaded.add(curMember);
                            }

                        }
                        // Every snapshot ID that no row matched goes into stale.
                        Set<Map.Entry<String, Boolean>> entrySet = flag.entrySet();
                        stale = new HashSet<String>();
                        for (Map.Entry<String, Boolean> s : entrySet) {
                            if (!s.getValue()) {
                                stale.add(s.getKey());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("AddVipContactsActivity", e.toString());
            } finally {
                if (c != null)
                    c.close();
            }

            // Sent on every path, so the loading dialog is always dismissed and the list always
            // shown, even if empty.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = this;
            AddVipContactsActivity.this.resultHandler.sendMessage(msg);
        }

    }

    /**
     * Builds a new adapter for the given list, which is either the full list or the filtered one,
     * and sets a fresh click listener.
     */
    void showContacts(ArrayList<ContactMember> contacts) {
        if (contacts != null) {
            Logger.error("AddVipContactsActivity", "contacts size:" + contacts.size());
            final VipContactAdapter adapter = new VipContactAdapter(this, contacts);
            contactListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            contactListView.setItemsCanFocus(false);
            contactListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VipContactAdapter.VipContactViewHolder holder = (VipContactAdapter.VipContactViewHolder) view.getTag();
                    // position indexes the list this adapter was built with, so it matches the
                    // rows on screen while a filter is active.
                    ContactMember itm = adapter.contacts.get(position);
                    if (itm.selected == false) {
                        // At the limit a tap on an unselected row changes nothing and gives no
                        // message; deselecting always works.
                        if (selectedIds.size() < maxSelectCount) {
                            selectedIds.add(itm.lookupKey);
                            itm.selected = true;
                            holder.avatarImage.setImageBitmap(adapter.createAvatarBitmap(view, itm.note, itm.name.substring(0, 1).toUpperCase(), true, position));
                        }
                    } else {
                        selectedIds.remove(itm.lookupKey);
                        itm.selected = false;
                        holder.avatarImage.setImageBitmap(adapter.createAvatarBitmap(view, itm.note, itm.name.substring(0, 1).toUpperCase(), false, position));
                    }
                    selectedCountText.setText(selectedIds.size() + "/" + maxSelectCount);
                    Logger.debug("AddVipContactsActivity", "selected_contact_ids.size()==" + selectedIds.size());
                    // Save is visible only while at least one contact is selected.
                    if (selectedIds.size() == 0) {
                        saveButton.setVisibility(View.INVISIBLE);
                    } else {
                        saveButton.setVisibility(View.VISIBLE);
                    }
                }

            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Clears the lists and the in-memory selection and removes the receiver registered in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        contacts.clear();
        filteredContacts.clear();
        selectedIds.clear();
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

}
