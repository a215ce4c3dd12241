/*
 * Declares the account calls of the network layer on top of the generic BaseEntityNetApi for
 * AccountEntity. Sign-out yields a NetStatus and the registration check yields a
 * HaveRegisterEntity. Sign-in, registration, password change, lookup by id, token fetch and
 * third-party sign-in each yield an Account.
 */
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

    Observable<NetStatus> logout(AccountEntity accountEntity);

    Observable<Account> login(AccountEntity accountEntity);

    Observable<Account> register(AccountEntity accountEntity);

    Observable<Account> changePassword(AccountEntity accountEntity);

    Observable<Account> getAccountById(AccountEntity accountEntity);

    Observable<Account> getAccessToken(AccountEntity accountEntity);

    /**
     * Takes the raw address or number directly, so a caller can check registration before any
     * AccountEntity exists.
     */
    Observable<HaveRegisterEntity> checkEmailOrPhoneRegister(String emailOrPhone);

    Observable<Account> loginByOtherPlatform(AccountEntity accountEntity);
}
