/*
 * Rx subscriber base that turns server error codes into a session-expired broadcast. onError
 * reacts only to an ErrorCodeException whose code is not -1, and onNext pulls an error id from a
 * NetStatus or BaseUiEntity result. Both feed handleErrorCode, which broadcasts
 * ACTION_TOKEN_INVALID for four auth-related codes while an account is logged in.
 */
package com.cyrero.smartings.data.callback;

import android.content.Intent;
import android.util.Log;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.entity.tmp.ErrorCode;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.uiEntity.BaseUiEntity;

import rx.Subscriber;

public class DefaultSubscriber<T> extends Subscriber<T> {

    @Override public void onCompleted() {}

    @Override public void onError(Throwable throwable) {
        Log.e("DefaultSubscriber","msg-->:" + throwable.getMessage());
        if(throwable instanceof ErrorCodeException){
            ErrorCodeException exception = (ErrorCodeException) throwable;
            // -1 marks an exception built without a code, so such errors are logged but trigger
            // nothing.
            if(exception.errorCode != -1){
                handleErrorCode(exception.errorCode);
            }
        }
    }

    @Override public void onNext(T data) {
        int errorCode = 0;
        if(data instanceof NetStatus)
            errorCode = ((NetStatus)data).getError_id();
        // This check runs after the NetStatus one, so an object of both types reports the
        // BaseUiEntity id; any other data keeps 0 and still goes to handleErrorCode.
        if(data instanceof BaseUiEntity)
            errorCode = ((BaseUiEntity)data).getError_id();
        handleErrorCode(errorCode);
    }

    private void handleErrorCode(int errorCode) {
        Log.i("DefaultSubscriber","errorCode=="+errorCode);

        switch (ErrorCode.lookup(errorCode)){
            // These four cases share one branch; any other code falls out of the switch with no
            // action.
            case UNAUTHORIZED:
            case FORBIDDEN:
            case LOCKED:
            case TOKENERROR:
                Log.e("DefaultSubscriber","AccountModel.getInstance().isLogin()="+AccountModel.getInstance().isLoggedIn());
                if(AccountModel.getInstance().isLoggedIn()){
                    Intent intent=new Intent(AccountModel.ACTION_TOKEN_INVALID);
                    // Addressed to this app, so its manifest receiver gets it on Android 8 and later.
                    intent.setPackage(AccountModel.getInstance().getContext().getPackageName());
                    AccountModel.getInstance().getContext().sendBroadcast(intent);
                }
                break;
        }
    }
}
