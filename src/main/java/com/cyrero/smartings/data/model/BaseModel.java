/*
 * Base class of the model singletons; holds a private empty RxJava Subscription.
 */
package com.cyrero.smartings.data.model;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class BaseModel {

    private Subscription subscriptions = Subscriptions.empty();
}
