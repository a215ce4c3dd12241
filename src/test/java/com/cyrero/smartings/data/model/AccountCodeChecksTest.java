package com.cyrero.smartings.data.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.movetime.LocalHosts;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.ErrorCode;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Vcs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/**
 * The cloud's proof of a mailed code for an e-mail change (account/&lt;uid&gt;) and a password
 * change (account/modifypassword), sent through the account model the screens use by a client
 * that skips the screens' own check of the code.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCodeChecksTest {
    private LocalHosts hosts;

    @After
    public void tearDown() {
        hosts.close();
        InlineSchedulers.reset();
    }

    @Test
    public void anEmailOrPasswordChangeWithAWrongCodeIsRefused() throws Exception {
        InlineSchedulers.install();
        Application app = RuntimeEnvironment.getApplication();
        hosts = LocalHosts.start(app, "1.0");
        CloudUser.signUp(hosts, "ann.walker", "ann@mail.example", "Walk1234");
        CloudUser.logIn("ann.walker", "Walk1234");
        CloudUser.pump(() -> AccountModel.getInstance().isLoggedIn());

        Account change = AccountModel.getInstance().getAccount();
        change.setEmail("ann.new@mail.example");
        change.setSid(mailCode("ann.new@mail.example").getSid());
        change.setVcode(mistyped(hosts.cloud.lastCode("ann.new@mail.example")));
        assertEquals(ErrorCode.INVALID.getValue(), this.<NetStatus>answer(s -> AccountModel.getInstance().syncAccount(change, s)).getError_id());
        change.setVcode(hosts.cloud.lastCode("ann.new@mail.example"));
        assertEquals(0, this.<NetStatus>answer(s -> AccountModel.getInstance().syncAccount(change, s)).getError_id());

        Vcs reset = mailCode("ann.new@mail.example");
        reset.setVcode(mistyped(hosts.cloud.lastCode("ann.new@mail.example")));
        VcsModel.getInstance().uploadVcs(reset, new DefaultSubscriber<>());
        Account password = new Account();
        password.setUsername("ann.new@mail.example");
        password.setPassword("Walk5678");
        assertEquals(ErrorCode.INVALID.getValue(), this.<Account>answer(s -> AccountModel.getInstance().removeAccount(password, s)).getError_id());
    }

    private static Vcs mailCode(String to) {
        Vcs vcs = new Vcs();
        vcs.setTo(to);
        VcsModel.getInstance().fetchVcs(vcs, new DefaultSubscriber<Vcs>() {
            @Override
            public void onNext(Vcs sent) {
                vcs.setSid(sent.getSid());
            }
        });
        return vcs;
    }

    private static String mistyped(String code) {
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
    }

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
