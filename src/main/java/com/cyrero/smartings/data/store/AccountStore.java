/*
 * Adds account operations to the generic AccountEntity store, each delivered as an rx Observable.
 * Apart from the uid lookup and the registration check, every call takes a whole AccountEntity as
 * input, and most of them emit the UI-level Account.
 */
package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;

import rx.Observable;

/**
 * Store for AccountEntity. logout and cacheAccount return a NetStatus rather than an
 * Account, and checkRegistered takes only a user name.
 */
public interface AccountStore extends DataStore<AccountEntity> {
   Observable<Account> getAccountById(AccountEntity accountEntity);
   Observable<HaveRegisterEntity> checkRegistered(String userName);
   Observable<Account> login(AccountEntity accountEntity);
   /**
    * Unlike getAccountById, which takes a whole AccountEntity, this lookup needs only the uid
    * string.
    */
   Observable<Account> getAccountByUid(String uid);
   Observable<NetStatus> logout(AccountEntity accountEntity);
   Observable<Account> loginByOtherPlatform(AccountEntity accountEntity);
   Observable<Account> changePassword(AccountEntity accountEntity);
   Observable<Account> register(AccountEntity accountEntity);
   Observable<Account> getAccessToken(AccountEntity accountEntity);
   Observable<NetStatus> cacheAccount(AccountEntity accountEntity);
}
