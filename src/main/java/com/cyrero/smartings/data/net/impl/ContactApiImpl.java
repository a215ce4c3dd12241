/*
 * Ties the shared REST base to ContactEntity under the feedback service contract; its constructor
 * only passes the context and JSON mapper up.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.entity.ContactEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.net.FeedbackService;

public class ContactApiImpl extends RestApiImpl<ContactEntity> implements FeedbackService<ContactEntity> {

    public ContactApiImpl(Context context, EntityJsonMapper<ContactEntity> entityJsonMapper) {
        super(context, entityJsonMapper);
    }
}
