/*
 * Declares account operations on top of the generic BaseRepository CRUD for AccountEntity. Most
 * operations take an AccountEntity, while checkRegistered takes a name and getCachedAccount takes
 * a uid as plain strings.
 */
package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;

/**
 * Account operations. Each returns an rx.Observable of the result type; logout and cacheAccount return
 * NetStatus.
 */
public interface AccountRepository extends BaseRepository<AccountEntity> {
    rx.Observable<Account> getAccountById(AccountEntity entity);

    /**
     * This emits a HaveRegisterEntity describing the name, not an Account.
     */
    rx.Observable<HaveRegisterEntity> checkRegistered(String name);

    rx.Observable<Account> login(AccountEntity entity);

    rx.Observable<Account> getCachedAccount(String uid);

    rx.Observable<NetStatus> logout(AccountEntity entity);

    rx.Observable<Account> loginByOtherPlatform(AccountEntity entity);

    rx.Observable<Account> changePassword(AccountEntity entity);

    rx.Observable<Account> register(AccountEntity entity);

    rx.Observable<Account> getAccessToken(AccountEntity entity);

    rx.Observable<NetStatus> cacheAccount(AccountEntity entity);
}
