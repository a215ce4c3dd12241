package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;

/**
 * Account operations. Each returns an rx.Observable of the result type; logout and deleteAccount return
 * NetStatus.
 */
public interface AccountRepository extends BaseRepository<AccountEntity> {
    rx.Observable<Account> login(AccountEntity entity);

    rx.Observable<HaveRegisterEntity> checkRegistered(String name);

    rx.Observable<Account> register(AccountEntity entity);

    rx.Observable<Account> queryRegisterStatus(String name);

    rx.Observable<NetStatus> logout(AccountEntity entity);

    rx.Observable<Account> changePassword(AccountEntity entity);

    rx.Observable<Account> modifyAccount(AccountEntity entity);

    rx.Observable<Account> resetPassword(AccountEntity entity);

    rx.Observable<Account> verifyAccount(AccountEntity entity);

    rx.Observable<NetStatus> deleteAccount(AccountEntity entity);
}
