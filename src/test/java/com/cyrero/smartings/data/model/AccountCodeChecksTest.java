/*
 * Checks that the cloud refuses a wrong mailed code on the account model's e-mail change and
 * password change. A test user signs up and logs in. The e-mail change is sent with a mistyped
 * code and then with the real code, which is read back from the test cloud by address. A mistyped
 * code for the new address is then uploaded before a password change is asked for.
 */
package com.cyrero.smartings.data.model;

import static org.junit.Assert.assertEquals;

import com.cyrero.movetime.CloudUser;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.ErrorCode;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Vcs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

/**
 * The cloud's proof of a mailed code for an e-mail change (account/&lt;uid&gt;) and a password
 * change (account/modifypassword), sent through the account model the screens use by a client
 * that skips the screens' own check of the code.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCodeChecksTest {

    @Test
    public void anEmailOrPasswordChangeWithAWrongCodeIsRefused() throws Exception {
        // Try-with-resources closes the signed-up CloudUser when the block ends, even after a
        // failed assert.
        try (CloudUser ann = CloudUser.signUp("ann.walker", "ann@mail.example", "Walk1234")) {
            CloudUser.logIn("ann.walker", "Walk1234");
            // Waits until the model reports the login, because the account edited below is the one
            // the model holds.
            CloudUser.pump(() -> AccountModel.getInstance().isLoggedIn());

            Account change = AccountModel.getInstance().getAccount();
            change.setEmail("ann.new@mail.example");
            change.setSid(CloudUser.mailCode("ann.new@mail.example").getSid());
            // One sid serves both tries. The second assert therefore also shows that a refused
            // wrong code leaves the mailed code usable.
            change.setVcode(mistyped(ann.hosts.cloud.lastCode("ann.new@mail.example")));
            assertEquals(ErrorCode.INVALID.getValue(), this.<NetStatus>answer(s -> AccountModel.getInstance().syncAccount(change, s)).getError_id());
            change.setVcode(ann.hosts.cloud.lastCode("ann.new@mail.example"));
            assertEquals(0, this.<NetStatus>answer(s -> AccountModel.getInstance().syncAccount(change, s)).getError_id());

            // A fresh code for the new address. Its mistyped form goes up through VcsModel, and
            // the answer to the password change is expected to be INVALID.
            Vcs reset = CloudUser.mailCode("ann.new@mail.example");
            reset.setVcode(mistyped(ann.hosts.cloud.lastCode("ann.new@mail.example")));
            VcsModel.getInstance().uploadVcs(reset, new DefaultSubscriber<>());
            Account password = new Account();
            password.setUsername("ann.new@mail.example");
            password.setPassword("Walk5678");
            assertEquals(ErrorCode.INVALID.getValue(), this.<Account>answer(s -> AccountModel.getInstance().changePassword(password, s)).getError_id());
        }
    }

    /**
     * Adds one to a six-digit code, wrapping and zero-padding it: 123456 gives 123457 and 999999
     * gives 000000. The result always differs from the code and keeps six digits. The code must
     * parse as a decimal int.
     */
    private static String mistyped(String code) {
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
    }

    /**
     * Returns the last value passed to onNext before accept returns. If none came it returns null,
     * and the getError_id call on it then throws a NullPointerException. onError is not overridden
     * here.
     */
    private <T> T answer(Consumer<DefaultSubscriber<T>> request) {
        Object[] answer = new Object[1];
        request.accept(new DefaultSubscriber<T>() {
            @Override
            public void onNext(T value) {
                answer[0] = value;
            }
        });
        @SuppressWarnings("unchecked") T value = (T) answer[0];
        return value;
    }
}
