/*
 * Cache-backed account store: reads go through the inherited fetchItem or straight to cache.load,
 * and cacheAccount writes an entity together with an Account copy to the cache. The login, logout,
 * loginByOtherPlatform, register, changePassword and checkRegistered calls each throw
 * UnsupportedOperationException.
 */
package com.cyrero.smartings.data.repository.impl.cache;

import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.repository.CacheOnlyRepository;
import com.cyrero.smartings.data.store.AccountStore;
import com.cyrero.smartings.data.uiEntity.Account;

import rx.Observable;
import rx.Subscriber;

/**
 * 用户类仓储
 */
public class AccountRepository extends CacheOnlyRepository<AccountEntity> implements AccountStore {

    public AccountRepository(DataSource<AccountEntity> cache) {
        super(cache);
    }

    /**
     * getAccountById maps the given AccountEntity to an Account through fetchItem on the cache.
     */
    @Override public Observable<Account> getAccountById(AccountEntity data) {
        return fetchItem(data, AccountEntity.class, Account.class);
    }

    /**
     * The throw happens when the method is called, before any observable exists, so a subscriber's
     * onError never sees it.
     */
    @Override public Observable<Account> login(AccountEntity data) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override public Observable<NetStatus> logout(AccountEntity data) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public Observable<Account> loginByOtherPlatform(AccountEntity data) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public Observable<Account> register(AccountEntity data) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public Observable<Account> changePassword(AccountEntity data) {throw new UnsupportedOperationException("Operation is not available!!!");}

    /**
     * Identical to getAccountById: it returns whatever fetchItem yields from the cache for this
     * entity.
     */
    @Override
    public Observable<Account> getAccessToken(AccountEntity data) {
        return fetchItem(data, AccountEntity.class, Account.class);
    }

    @Override
    public Observable<HaveRegisterEntity> checkRegistered(String username) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    // 保存用户资料
    @Override
    public Observable<NetStatus> cacheAccount(final AccountEntity entity) {
        // Observable.create defers the work, so nothing is saved until subscription, and each new
        // subscription saves again.
        return Observable.create(new Observable.OnSubscribe<NetStatus>() {
            @Override
            public void call(Subscriber subscriber) {
                saveAccount(subscriber);
            }

            private void saveAccount(Subscriber<? super NetStatus> subscriber) {
                try {
                    Account user = new Account();
                    // ApiHelper.copyMatchingFields fills the fresh Account from the entity before
                    // both go to cache.save.
                    ApiHelper.copyMatchingFields(entity,user);
                    cache.save(entity, user, Account.class);
                    // A new NetStatus from its no-argument constructor is the success value,
                    // followed by completion.
                    subscriber.onNext(new NetStatus());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // The exception itself is wrapped, so the emitted error keeps errorCode -1 and
                    // DefaultSubscriber does not act on it.
                    subscriber.onError(new ErrorCodeException(e));
                }
            }
        });
    }

    @Override
    public Observable<Account> getAccountByUid(String uid) {
        AccountEntity entity = new AccountEntity();
        // The uid is the only field set on the cache key.
        entity.setUid(uid);
        // Returns the observable from cache.load directly, without the fetchItem step used by
        // getAccountById.
        return cache.load(entity,Account.class);
    }
}
