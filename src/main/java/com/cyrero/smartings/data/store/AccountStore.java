package com.cyrero.smartings.data.store;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;

import rx.Observable;

/**
 * Store for AccountEntity. checkNetStatus and verifyAccount return a NetStatus rather than an
 * Account, and checkRegistered takes only a user name.
 */
public interface AccountStore extends DataStore<AccountEntity> {
   Observable<Account> login(AccountEntity accountEntity);
   Observable<HaveRegisterEntity> checkRegistered(String userName);
   Observable<Account> register(AccountEntity accountEntity);
   Observable<Account> getAccountByName(String name);
   Observable<NetStatus> checkNetStatus(AccountEntity accountEntity);
   Observable<Account> updateAccount(AccountEntity accountEntity);
   Observable<Account> logout(AccountEntity accountEntity);
   Observable<Account> bindAccount(AccountEntity accountEntity);
   Observable<Account> unbindAccount(AccountEntity accountEntity);
   Observable<NetStatus> verifyAccount(AccountEntity accountEntity);
}
