package com.cyrero.smartings.data.mapper;

import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.Account;

public class AccountMapper {

    /**
     * Copies the account's own fields (those an AccountEntity carries) from one account into
     * another; null values are skipped. The target keeps its device list and selected device.
     */
    public static void copyAccount(Account from, Account to) {
        if (from == null || to == null) return;
        ApiHelper.copyMatchingFields(from.toAccountEntity(), to);
    }
}
