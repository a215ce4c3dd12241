package com.cyrero.smartings.data.model;

import rx.f_2;
import rx.g.d_2;

/**
 * Common superclass of the model singletons; it exposes no members to them.
 */
public class BaseModel {

    private f_2 subscriptions = d_2.a();
}
