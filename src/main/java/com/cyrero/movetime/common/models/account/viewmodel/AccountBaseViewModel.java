/*
 * An empty subclass of BaseObservableModel that adds no fields or methods.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import com.cyrero.movetime.common.binding.BaseObservableModel;

public class AccountBaseViewModel extends BaseObservableModel {

}
