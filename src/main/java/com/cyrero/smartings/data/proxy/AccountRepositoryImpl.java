/*
 * Implements the account operations by picking an AccountStore from the inherited
 * EntityDataStoreFactory and returning its Observable. On the login-style chains, each emitted
 * Account first passes through loginResultCallback and then loginListener. loginResultCallback
 * records the uid and token in the locally saved CurrentUid. loginListener sets the ApiClient
 * token and secret. The other methods choose the remote, disk or default store and add at most
 * subscribeOn(Schedulers.io()).
 */
package com.cyrero.smartings.data.proxy;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.cache.LocalDataSource;
import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.repository2.AccountRepository;
import com.cyrero.smartings.data.store.AccountStore;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.CurrentUid;
import com.cyrero.smartings.util.TextUtil;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Account repository. login, loginByOtherPlatform, register and the online getAccessToken pass
 * the shared loginResultCallback and loginListener into their chains. The other methods pass
 * neither.
 */
public class AccountRepositoryImpl extends BaseRepositoryImpl<AccountEntity> implements AccountRepository {
    /**
     * This is a separate copy of the Context because BaseRepositoryImpl keeps its own copy
     * private. loginResultCallback needs it to build a LocalDataSource.
     */
    private Context context;
    private final Action1<Account> loginListener = new Action1<Account>() {

        @Override
        public void call(Account account) {
            // Credentials are set only when both the access token and the uid are non-blank.
            // Otherwise ApiClient keeps whatever token and secret it already held. The uid is used
            // as the ApiClient secret.
            if (account != null && !TextUtil.isBlank(account.getAccess_token()) && !TextUtil.isBlank(
                    account.getUid())) {
                ApiClient.setToken(account.getAccess_token());
                ApiClient.setSecret(account.getUid());
            }
        }
    };
    private final Action1<Account> loginResultCallback = new Action1<Account>() {
        @Override
        public void call(Account account) {
            onLoginResult(account);
        }

        public void onLoginResult(final Account account) {
            // Saving requires error_id == 0 and a non-blank uid. For example, an Account with
            // error_id 3 or an empty uid passes downstream without touching CurrentUid.
            if (account != null && account.getError_id() == 0 && !TextUtil.isBlank(account.getUid())) {
                final DataSource localDataSource = new LocalDataSource<>(
                        context);
                if (CurrentUidModel.getInstance() == null) {
                    // If CurrentUidModel is not initialised, nothing is saved, but the Account
                    // still flows on and loginListener still runs.
                    return;
                }
                // The save happens only if and when loadCurrentUid emits a CurrentUid to this
                // subscriber. doOnNext returns once loadCurrentUid has been called.
                CurrentUidModel.getInstance().loadCurrentUid(new DefaultSubscriber<CurrentUid>() {
                    @Override
                    public void onNext(CurrentUid currentUid) {
                        super.onNext(currentUid);
                        // An account whose uid equals "tmpUid" is never written into the saved
                        // CurrentUid.
                        if (!"tmpUid".equals(account.getUid())) {
                            currentUid.setUid(account.getUid());
                            currentUid.setToken(account.getAccess_token());

                            // This keeps uid_list free of duplicates. For example, logging in as b
                            // with the list [a] gives [a, b], and logging in as a again leaves the
                            // list unchanged.
                            if (!currentUid.getUid_list().contains(account.getUid())) {
                                currentUid.getUid_list().add(account.getUid());
                            }

                            // The whole updated CurrentUid is written back, keyed by a fresh
                            // CurrentUidEntity.
                            localDataSource.save(new CurrentUidEntity(), currentUid,
                                    CurrentUid.class);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }
                });
            }
        }
    };

    public AccountRepositoryImpl(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public rx.Observable<Account> getAccountById(AccountEntity entity) {
        // Uses the factory's default store and passes neither callback nor Schedulers.io(). A
        // lookup made through here therefore does not set the ApiClient credentials or the current
        // uid.
        AccountStore accountDataStore = (AccountStore) dataStoreFactory.createDataStore(entity);
        return accountDataStore.getAccountById(entity);
    }

    @Override
    public rx.Observable<Account> login(AccountEntity entity) {
        AccountStore accountDataStore = (AccountStore) dataStoreFactory.createRemoteDataStore(entity);
        // doOnNext steps run in the order they are chained, so CurrentUid saving starts before
        // ApiClient credentials are set. Both run before the downstream subscriber's onNext.
        return accountDataStore.login(entity)
                .subscribeOn(Schedulers.io())
                .doOnNext(loginResultCallback)
                .doOnNext(loginListener);
    }

    @Override
    public rx.Observable<NetStatus> logout(AccountEntity entity) {
        AccountStore accountStore = (AccountStore) dataStoreFactory.createRemoteDataStore(entity);
        // This only moves the call onto Schedulers.io(). It does not clear the ApiClient
        // credentials or the saved CurrentUid.
        return accountStore.logout(entity)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public rx.Observable<Account> loginByOtherPlatform(AccountEntity entity) {
        AccountStore accountStore = (AccountStore) dataStoreFactory.createRemoteDataStore(entity);
        return accountStore.loginByOtherPlatform(entity)
                .subscribeOn(Schedulers.io())
                .doOnNext(loginResultCallback)
                .doOnNext(loginListener);
    }

    @Override
    public rx.Observable<Account> changePassword(AccountEntity entity) {
        AccountStore accountStore = (AccountStore) dataStoreFactory.createRemoteDataStore(entity);
        return accountStore.changePassword(entity)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public rx.Observable<Account> register(AccountEntity entity) {
        AccountStore accountStore = (AccountStore) dataStoreFactory.createRemoteDataStore(entity);
        return accountStore.register(entity)
                .subscribeOn(Schedulers.io())
                .doOnNext(loginResultCallback)
                .doOnNext(loginListener);
    }

    @Override
    public rx.Observable<Account> getAccessToken(AccountEntity entity) {
        AccountStore accountStore;
        // Connectivity is checked when getAccessToken is called, not when the Observable is
        // subscribed. The offline branch adds no scheduler and neither callback, so a token
        // obtained there does not set ApiClient credentials.
        if (isNetworkAvailable()) {
            accountStore = (AccountStore) dataStoreFactory.createRemoteDataStore(entity);
            return accountStore.getAccessToken(entity)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(loginResultCallback)
                    .doOnNext(loginListener);
        } else {
            accountStore = (AccountStore) dataStoreFactory.createDataStore(entity);
            return accountStore.getAccessToken(entity);
        }
    }

    @Override
    public rx.Observable<NetStatus> cacheAccount(AccountEntity entity) {
        // The disk store is used with no scheduler, so the write runs on whatever thread
        // subscribes.
        AccountStore accountStore = (AccountStore) dataStoreFactory.createDiskDataStore(entity);
        return accountStore.cacheAccount(entity);
    }

    @Override
    public rx.Observable<HaveRegisterEntity> checkRegistered(String name) {
        // The blank entity only selects the remote store. The name to check is passed separately.
        AccountEntity entity = new AccountEntity();
        AccountStore accountStore = (AccountStore) dataStoreFactory.createRemoteDataStore(entity);
        return accountStore.checkRegistered(name);
    }

    @Override
    public rx.Observable<Account> getCachedAccount(String uid) {
        AccountEntity entity = new AccountEntity();
        // The blank entity only selects the disk store. The account is looked up by the uid
        // argument, on the subscribing thread.
        AccountStore accountStore = (AccountStore) dataStoreFactory.createDiskDataStore(entity);
        return accountStore.getAccountByUid(uid);
    }
}
