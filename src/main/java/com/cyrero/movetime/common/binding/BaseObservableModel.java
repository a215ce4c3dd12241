/*
 * Abstract base that gives model classes BaseObservable's data-binding change notification.
 */
package com.cyrero.movetime.common.binding;

import android.databinding.BaseObservable;

public abstract class BaseObservableModel extends BaseObservable {
}
