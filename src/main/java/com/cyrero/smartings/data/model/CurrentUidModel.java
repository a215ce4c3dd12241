/*
 * Restores the stored session uid and pushes it into the shared API client. init must run once
 * before getInstance, and creating the instance at once starts loadCurrentAccount with no
 * callback. loadCurrentUid reads the repository on an io thread and delivers on the main thread,
 * so both nested onNext handlers run on the main thread. A found uid also sets AccountModel's
 * device type to WIFI_WATCH, and DeviceModel.refreshDevice reads that type to pick its
 * settings-only refresh.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;
import android.util.Log;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.entity.tmp.DeviceType;
import com.cyrero.smartings.data.mapper.AccountMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.repository2.CurrentUidRepository;
import com.cyrero.smartings.data.proxy.CurrentUidRepositoryImpl;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.CurrentUid;
import com.cyrero.smartings.util.TextUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CurrentUidModel extends BaseModel {
    private static CurrentUidModel instance;
    /**
     * Last non-null uid delivered to loadCurrentAccount; it stays null until the first one
     * arrives.
     */
    private CurrentUid currentUid;
    CurrentUidRepository repository;

    public static CurrentUidModel getInstance() {
        if (instance == null) {
            // Reached when init has not run yet, so init must be called during app start before
            // any use.
            throw new UnsupportedOperationException("Didn't finish the CurrentUidModel initialization");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CurrentUidModel(context);
        }
    }

    private CurrentUidModel(Context context) {
        repository = new CurrentUidRepositoryImpl(context);
        // Loading is asynchronous, so the constructor returns before any uid or account is set.
        loadCurrentAccount(null);
    }

    // Restores the stored session and, when no account is loaded yet, copies the local one into it.
    public void loadCurrentAccount( final Action1<Account> callback) {
        loadCurrentUid(new DefaultSubscriber<CurrentUid>() {
            @Override
            public void onNext(CurrentUid uid) {
                super.onNext(uid);
                Log.d(CurrentUidModel.class.getSimpleName(), "CurrentUid :" + uid);
                if (uid != null) {
                    currentUid = uid;
                    // Whenever a stored uid exists, the device type becomes WIFI_WATCH, so later
                    // device refreshes fetch settings only.
                    AccountModel.getInstance().setDeviceType(DeviceType.WIFI_WATCH);
                    // A blank stored token leaves the client's token as it was, while the secret
                    // is set to the uid either way.
                    if(!TextUtil.isBlank(uid.getToken())){
                        ApiClient.setToken(uid.getToken());
                    }
                    ApiClient.setSecret(uid.getUid());

                    AccountModel.getInstance().fetchAccountByUid(uid.getUid(), new DefaultSubscriber<Account>() {
                        @Override
                        public void onNext(Account account) {
                            super.onNext(account);
                            Log.d(CurrentUidModel.class.getSimpleName(), "api getLocalAccount account :" + account);
                            // Merges only when the loaded account has no access token yet and the
                            // fetched one has, so an account already holding a token is never
                            // overwritten.
                            if (TextUtil.isBlank(AccountModel.getInstance().getAccount().getAccess_token())
                                    && !TextUtil.isBlank(account.getAccess_token())
                                    ) {
                                ApiClient.setToken(account.getAccess_token());
                                ApiClient.setSecret(account.getUid());

                                AccountMapper.copyAccount(account, AccountModel.getInstance().getAccount());
                                // The callback gets the fetched account and runs before the
                                // selected device's id is set to the uid below.
                                if (callback != null) callback.call(account);
                                AccountModel.getInstance().getAccount().getSelectDevice().setDevice_id(uid.getUid());
                            }
                        }
                    });
                }
            }
        });
    }

    public void loadCurrentUid(DefaultSubscriber<CurrentUid> subscriber) {
        CurrentUidEntity entity = new CurrentUidEntity();
        repository.getCurrentUid(entity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Never returns null: before the first load it creates a blank CurrentUid. A later load
     * replaces the field, so a blank instance handed out earlier is not updated.
     */
    public CurrentUid getCurrentUid() {
        if (currentUid == null) {
            currentUid = new CurrentUid();
        }
        return currentUid;
    }


}
