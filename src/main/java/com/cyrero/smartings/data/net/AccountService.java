package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;

import rx.a_2;

/**
 * Every method returns the a_2 wrapper. Only checkEmailOrPhoneRegister takes a ready-made URL
 * string instead of an AccountEntity.
 */
public interface AccountService extends BaseEntityNetApi<AccountEntity> {

    a_2<NetStatus> logout(AccountEntity accountApi);

    a_2<Account> login(AccountEntity accountApi);

    a_2<Account> register(AccountEntity accountApi);

    a_2<Account> FindPassword(AccountEntity accountApi);

    a_2<Account> getAccountById(AccountEntity accountApi);

    a_2<Account> getAccessToken(AccountEntity accountApi);

    a_2<HaveRegisterEntity> checkEmailOrPhoneRegister(String url);

    a_2<Account> loginByOtherPlatform(AccountEntity accountApi);
}
