/*
 * Singleton that caches a device's contact list and the contact whose uid matches the current
 * account. contactCallback stamps deviceId on every contact in an incoming list. A non-empty list
 * replaces the cache, and currentContact is then picked by comparing uids with AccountModel's
 * account. The callback needs AccountModel to be initialised, and init must run before
 * getInstance.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.proxy.ContactRepositoryImpl;
import com.cyrero.smartings.data.repository2.ContactRepository;
import com.cyrero.smartings.data.uiEntity.Contact;

import java.util.List;

import rx.functions.Action1;

public class ContactModel extends BaseModel {
    private static ContactModel instance;
    private List<Contact> contacts;

    /**
     * Starts as an empty Contact so it is never null, and it keeps its old value when no contact
     * in a new list matches.
     */
    private Contact currentContact = new Contact();

    ContactRepository repository;

    String deviceId;

    Action1<List<Contact>> contactCallback = new Action1<List<Contact>>() {
        @Override
        public void call(List<Contact> contactList) {
            handleContacts(contactList);
        }

        public void handleContacts(List<Contact> contactList) {
            if (contactList != null) {
                // Stamping happens even for an empty list, before the early return below.
                for (Contact c : contactList) {
                    c.setDevice_id(deviceId);
                }
            }

            // A null or empty list keeps the previous cache and current contact unchanged.
            if (contactList == null || contactList.isEmpty()) return;

            ContactModel.this.contacts = contactList;
            // Matching is skipped when the current uid is null, but the new list is still cached.
            if (AccountModel.getInstance().getAccount().getUid() == null) return;
            for (Contact contact : contacts) {
                // If several contacts share the uid, the last one in list order becomes
                // currentContact.
                if (AccountModel.getInstance().getAccount().getUid().equals(contact.getUid()))
                    ContactModel.this.currentContact = contact;
            }
        }
    };

    public static ContactModel getInstance() {
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the ContactModel initialization");

        return instance;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new ContactModel(context);
    }

    private ContactModel(Context context) {
        repository = new ContactRepositoryImpl(context);
    }

}
