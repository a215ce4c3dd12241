/*
 * A repository for ContactEntity that adds nothing. Every operation comes from BaseRepositoryImpl
 * and its remote or default store factory.
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.entity.ContactEntity;
import com.cyrero.smartings.data.repository2.ContactRepository;

public class ContactRepositoryImpl extends BaseRepositoryImpl<ContactEntity> implements ContactRepository {

    public ContactRepositoryImpl(Context context) {
        super(context);
    }
}
