/*
 * Reads the JSON key contacts, the field name; getContacts and getListT return the same list, and
 * both give null when the key is absent.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.ContactEntity;

import java.util.List;

/**
 * List of contacts
 */
public class ContactListEntity implements BaseListEntity<ContactEntity> {

    private List<ContactEntity> contacts;

    public List<ContactEntity> getContacts() {
        return contacts;
    }

    @Override
    public List<ContactEntity> getListT() {
        return contacts;
    }
}
