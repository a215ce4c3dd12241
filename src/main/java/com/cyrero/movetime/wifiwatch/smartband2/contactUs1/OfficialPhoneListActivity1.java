/*
 * Lists official phone contacts read from a string-array resource, each entry a "name,phone" pair,
 * grouped by the first letter of the name's pinyin. The list starts with a pinned entry titled
 * from R.string.current_number. Contacts are parsed and sorted with PhoneContactComparator, then
 * the pinned entry is inserted at the front before the adapter is built. Typing in the filter box
 * narrows the list by name substring or pinyin prefix. The side bar jumps to the first contact of
 * a letter, and tapping a row places a call when CALL_PHONE is already granted.
 */
package com.cyrero.movetime.wifiwatch.smartband2.contactUs1;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.PinyinConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfficialPhoneListActivity1 extends BaseActivity {

    private SideBar1 sideBar;
    private TextView dialogText;
    private ListView phoneList;
    private ClearEditText1 filterEdit;
    private ImageView backButton;


    private PinyinConverter pinyinConverter;
    private PhoneContactAdapter adapter;
    private PhoneContactComparator comparator;
    private List<PhoneContact> contacts;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The second call replaces the first: the keyboard stays hidden on entry, and the window
        // pans instead of resizing when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offical_phone1);
        sideBar = (SideBar1) findViewById(R.id.sidebar);
        dialogText = (TextView) findViewById(R.id.dialog);
        phoneList = (ListView) findViewById(R.id.phone_list);
        filterEdit = (ClearEditText1) findViewById(R.id.filter_edit);
        backButton = (ImageView)findViewById(R.id.contact_us_back);
        backButton.setOnClickListener(view -> finish());

        // setupViews needs the views found above to be assigned first.
        setupViews();
    }

    public void setupViews() {
        pinyinConverter = PinyinConverter.getInstance();
        comparator = new PhoneContactComparator();
        // set listener
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(letter -> {
            // hide keyboard
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(sideBar.getWindowToken(), 0);
            // The letter's char code is the section number, so "B" looks up section 66. A result
            // of -1 means no non-pinned contact has that letter, and the list stays where it is.
            int position = adapter.getPositionForSection(letter.charAt(0));
            if (position != -1) {
                phoneList.setSelection(position);
            }

        });

        phoneList.setOnItemClickListener((parent, view, position, id) -> {
            //call phone number
            Intent i = new Intent(Intent.ACTION_CALL);
            // Reads from the adapter's current list, so the position matches what is shown after
            // filtering.
            i.setData(Uri.parse("tel:" + ((PhoneContact) adapter.getItem(position)).getPhone()));
            // The permission is only checked, never requested; without it a toast is shown and no
            // call is placed.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,R.string.permission_phone_call,Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(i);
        });

        // Order matters: sorting first and then inserting the pinned entry at index 0 puts it at
        // the top of the initial list.
        contacts = parseContacts(getResources().getStringArray(R.array.offical_phones));
        Collections.sort(contacts, comparator);
        addOwnNumber(contacts);
        adapter = new PhoneContactAdapter(this, contacts);
        phoneList.setAdapter(adapter);

        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // handle clicks.
        phoneList.setOnTouchListener((v,m) ->{
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(phoneList.getWindowToken(),0);
            return false;
        });

        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // handle callback on text changing
                filterContacts(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    /**
     * Builds the pinned entry. top=true makes the adapter show a blank header for it and skip it
     * in section lookups. Letter "A" keeps it first when filterContacts re-sorts, because
     * Collections.sort is stable and parsed letters are only A-Z or "#".
     */
    private void addOwnNumber(List<PhoneContact> contacts) {
        if (contacts == null) {
            return;
        }

        String phoneNumber = "+15555550100";
        PhoneContact firstContact = new PhoneContact();
        firstContact.setPhone(phoneNumber);
        firstContact.setTop(true);
        firstContact.setName(getString(R.string.current_number));

        firstContact.setSortLetter("A");
        contacts.add(0, firstContact);

    }

    /**
     * Each entry is split on commas into a name (part 0) and a phone (part 1); an entry without a
     * comma throws ArrayIndexOutOfBoundsException. The sort letter is the uppercased first
     * character of the pinyin, e.g. a name converting to "beijing" gets "B". Anything outside A-Z
     * gets "#", which the comparator puts last.
     */
    private List<PhoneContact> parseContacts(String[] offical_phones) {
        List<PhoneContact> contacts = new ArrayList<>();
        for (int i = 0; i < offical_phones.length; i++) {
            PhoneContact contact = new PhoneContact();
            String[] nameAndPhone = offical_phones[i].split(",");
            String  name = nameAndPhone[0];
            String phone = nameAndPhone[1];
            contact.setName(name);
            contact.setPhone(phone);
            String pinyin = pinyinConverter.convert(name);
            String sortString = pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                contact.setSortLetter(sortString.toUpperCase());
            } else {
                contact.setSortLetter("#");
            }
            contacts.add(contact);
        }
        return contacts;
    }

    /**
     * An empty filter shows the full list; that list itself is sorted and handed to the adapter,
     * so later filters still start from every contact. Otherwise a contact matches when its name
     * contains the text or its pinyin starts with it. Both are case-sensitive string checks, e.g.
     * "bei" matches a name converting to "beijing".
     */
    private void filterContacts(String filter) {
        List<PhoneContact> filterNumbers = new ArrayList<>();
        if (TextUtils.isEmpty(filter)) {
            filterNumbers = contacts;
        } else {
            filterNumbers.clear();
            for (PhoneContact contact : contacts) {
                String name = contact.getName();
                if (name.indexOf(filter) != -1 || pinyinConverter.convert(name).startsWith(filter)) {
                    filterNumbers.add(contact);
                }
            }
        }

        // Filtered contacts keep the comparator's letter order, with the pinned entry first if it
        // matches.
        Collections.sort(filterNumbers, comparator);
        adapter.updateContacts(filterNumbers);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityCompat.finishAfterTransition(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button behaves like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
