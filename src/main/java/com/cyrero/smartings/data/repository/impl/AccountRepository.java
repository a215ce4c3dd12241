/*
 * Runs account operations by forwarding an AccountEntity to AccountService, and writes the Account
 * returned by sign-in style calls into the local cache. The shared saveToCache action stores an
 * Account only when it has a non-blank uid and error id 0. Each entry is keyed by a fresh
 * AccountEntity that carries just that uid. logout, changePassword and getAccessToken return the
 * service observable untouched. The api field holds the same object passed to the superclass,
 * typed as AccountService for its extra methods.
 */
package com.cyrero.smartings.data.repository.impl;

import android.util.Log;

import com.cyrero.smartings.data.store.AccountStore;
import com.cyrero.smartings.data.repository.EntityRepository;
import com.cyrero.smartings.data.cache.DataSource;
import com.cyrero.smartings.data.net.AccountService;
import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.util.TextUtil;

/**
 * {@link AccountStore} implementation.
 */
public class AccountRepository extends EntityRepository<AccountEntity>
    implements AccountStore {

  private final AccountService api;

  public AccountRepository(AccountService api, DataSource<AccountEntity> cache) {

    super(api, cache);
    this.api = api;
  }

  @Override public rx.Observable<Account> getAccountByUid(String uid) {

    return null;
  }

  @Override public rx.Observable<NetStatus> logout(AccountEntity conditions) {

    // The NetStatus from the service is passed through as is; nothing in the cache is changed
    // here.
    return this.api.logout(conditions);
  }

  private final rx.functions.Action1<Account> saveToCache = account -> {

    // Example: an Account with a uid set but error id 1 still reaches subscribers but is not
    // cached; a null account or a blank uid is skipped the same way.
    if (account != null && !TextUtil.isBlank(account.getUid()) && account.getError_id() == 0) {
      Log.d("CloudAccountEntityDS", "initUserData==> saveToCacheAction account :" + account);
      AccountEntity entity = new AccountEntity();
      entity.setUid(account.getUid());
      // The key entity carries only the uid, and its other fields stay at their defaults.
      this.cache.save(entity, account, Account.class);
    }
  };

  @Override public rx.Observable<Account> loginByOtherPlatform(AccountEntity conditions) {

    // Results from this call, getAccountById, register and login go through saveToCache. The other
    // account calls are not cached.
    return this.api.loginByOtherPlatform(conditions)
        .doOnNext(saveToCache);
  }

  @Override public rx.Observable<Account> changePassword(AccountEntity conditions) {

    return this.api.changePassword(conditions);
  }

  @Override public rx.Observable<NetStatus> cacheAccount(AccountEntity conditions) {

    return null;
  }

  @Override public rx.Observable<Account> getAccountById(AccountEntity conditions) {

    return this.api.getAccountById(conditions)
        .doOnNext(saveToCache);
  }

  @Override public rx.Observable<Account> register(AccountEntity conditions) {

    return this.api.register(conditions)
        .doOnNext(saveToCache);
  }

  @Override public rx.Observable<Account> getAccessToken(AccountEntity conditions) {

    // The token response goes straight back to the caller and is not cached.
    return this.api.getAccessToken(conditions);
  }

  @Override public rx.Observable<Account> login(AccountEntity conditions) {

    return this.api.login(conditions)
        .doOnNext(saveToCache);
  }

  /**
   * The user name is forwarded unchanged, and the answer is not cached.
   */
  @Override public rx.Observable<HaveRegisterEntity> checkRegistered(String userName) {

    return this.api.checkEmailOrPhoneRegister(userName);
  }
}
