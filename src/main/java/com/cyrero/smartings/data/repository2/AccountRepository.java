package com.cyrero.smartings.data.repository2;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;

/**
 * Account operations. Each returns an rx.a_2 of the result type; logout and deleteAccount return
 * NetStatus.
 */
public interface AccountRepository extends BaseRepository<AccountEntity> {
    rx.a_2<Account> login(AccountEntity entity);

    rx.a_2<HaveRegisterEntity> checkRegistered(String name);

    rx.a_2<Account> register(AccountEntity entity);

    rx.a_2<Account> queryRegisterStatus(String name);

    rx.a_2<NetStatus> logout(AccountEntity entity);

    rx.a_2<Account> changePassword(AccountEntity entity);

    rx.a_2<Account> modifyAccount(AccountEntity entity);

    rx.a_2<Account> resetPassword(AccountEntity entity);

    rx.a_2<Account> verifyAccount(AccountEntity entity);

    rx.a_2<NetStatus> deleteAccount(AccountEntity entity);
}
