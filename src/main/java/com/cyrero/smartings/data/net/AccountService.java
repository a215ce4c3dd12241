package com.cyrero.smartings.data.net;

import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;

import rx.Observable;

/**
 * Every method returns the Observable wrapper. Only checkEmailOrPhoneRegister takes an email or phone
 * string instead of an AccountEntity.
 */
public interface AccountService extends BaseEntityNetApi<AccountEntity> {

    Observable<NetStatus> logout(AccountEntity accountApi);

    Observable<Account> login(AccountEntity accountApi);

    Observable<Account> register(AccountEntity accountApi);

    Observable<Account> changePassword(AccountEntity accountApi);

    Observable<Account> getAccountById(AccountEntity accountApi);

    Observable<Account> getAccessToken(AccountEntity accountApi);

    Observable<HaveRegisterEntity> checkEmailOrPhoneRegister(String emailOrPhone);

    Observable<Account> loginByOtherPlatform(AccountEntity accountApi);
}
