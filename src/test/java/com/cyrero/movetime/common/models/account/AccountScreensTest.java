package com.cyrero.movetime.common.models.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.act.LoginActivity;
import com.cyrero.movetime.common.models.account.act.RegisterActivity;
import com.cyrero.movetime.common.models.account.databinding.LoginBinding;
import com.cyrero.movetime.common.models.account.databinding.RegisterBinding;
import com.cyrero.movetime.common.models.account.databinding.RegisterFormBinding;
import com.cyrero.movetime.common.models.account.fragment.LoginFragment;
import com.cyrero.movetime.common.models.account.fragment.ValidateAccountFragment;
import com.cyrero.movetime.common.models.account.personal.WifiWatchPersonalInfoActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Vcs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The account screens as the app joins them (login, registration, the token-invalid receiver)
 * against the replacement cloud server, which the app finds through its own host setting.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private Context context;
    private LocalHosts hosts;

    @Before
    public void setUp() throws Exception {
        InlineSchedulers.install();
        context = RuntimeEnvironment.getApplication();
        // The app's singletons outlive each test's application: follow this one's activities, as
        // WifiWatchApp.init does once a process.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(ActivityTracker.getInstance());
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        for (Class<?> model : new Class<?>[]{AccountModel.class, CurrentUidModel.class, VcsModel.class}) {
            Field instance = model.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        hosts = LocalHosts.start(context, "1.0");
        AccountModel.init(context);
        CurrentUidModel.init(context);
        VcsModel.init(context);
    }

    @After
    public void tearDown() {
        hosts.close();
        InlineSchedulers.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registration as the validation screen sends it, straight through the models. */
    private void registerAnn() {
        Vcs vcs = new Vcs();
        vcs.setTo("ann@mail.example");
        VcsModel.getInstance().fetchVcs(vcs, new DefaultSubscriber<Vcs>() {
            @Override
            public void onNext(Vcs sent) {
                vcs.setSid(sent.getSid());
            }
        });
        Account account = new Account();
        account.setUsername("ann.walker");
        account.setPassword("Walk1234");
        account.setEmail("ann@mail.example");
        account.setSid(vcs.getSid());
        account.setVcode(hosts.cloud.lastCode("ann@mail.example"));
        AccountModel.getInstance().uploadAccount(account, new DefaultSubscriber<>());
        AccountModel.getInstance().logout(AccountModel.getInstance().getAccount(), new DefaultSubscriber<>());
    }

    private LoginBinding openLoginScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        LoginFragment fragment = (LoginFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LoginFragment.TAG);
        return fragment.getBinding();
    }

    private static void logIn(LoginBinding login, String name, String password) {
        login.usernameEdit.setText(name);
        login.passwordEdit.setText(password);
        login.loginButton.performClick();
        idle();
    }

    @Test
    public void passwordLoginThroughTheLoginScreenEndsLoggedIn() {
        registerAnn();
        logIn(openLoginScreen(), "ann.walker", "Walk1234");
        assertTrue(AccountModel.getInstance().isLoggedIn());
        assertEquals("ann.walker", AccountModel.getInstance().getAccount().getUsername());
    }

    @Test
    public void wrongPasswordShowsTheRefusal() {
        registerAnn();
        logIn(openLoginScreen(), "ann.walker", "Walk9999");
        assertFalse(AccountModel.getInstance().isLoggedIn());
        assertEquals(context.getString(R.string.username_password_not_match), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedAccountFillsTheLoginForm() {
        registerAnn();
        logIn(openLoginScreen(), "ann.walker", "Walk1234");
        AccountModel.getInstance().setLoggedIn(false);

        LoginBinding again = openLoginScreen();
        assertEquals("ann.walker", again.usernameEdit.getText().toString());
        assertEquals("", again.passwordEdit.getText().toString());
    }

    @Test
    public void registrationWithAnEmailCodeEndsLoggedIn() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        idle();
        RegisterBinding form = register.getBinding();
        form.accountNameEdit.setText("ann.walker");
        form.registerPasswordEdit.setText("Walk1234");
        form.registerConfirmEt.setText("Walk1234");
        form.registerAccountAgreeCheck.setChecked(true);
        form.registerActionTv.performClick();
        Intent validate = shadowOf(register).getNextStartedActivity();
        assertEquals(ValidateAccountFragment.class.getName(), validate.getComponent().getClassName());

        ValidateAccountFragment screen = Robolectric.buildActivity(ValidateAccountFragment.class, validate).setup().get();
        idle();
        RegisterFormBinding code = screen.getBinding();
        code.linkAccountEmailEt.setText("ann@mail.example");
        code.sendEmailCodeText.performClick();
        code.linkAccountEmailValidCodeEt.setText(hosts.cloud.lastCode("ann@mail.example"));
        code.verifyText.performClick();
        idle();

        assertTrue(AccountModel.getInstance().isLoggedIn());
        assertEquals("ann.walker", AccountModel.getInstance().getAccount().getUsername());
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(WifiWatchPersonalInfoActivity.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void tokenInvalidBroadcastLogsOutAndOpensLogin() {
        registerAnn();
        Account ann = new Account();
        ann.setUsername("ann.walker");
        ann.setPassword("Walk1234");
        AccountModel.getInstance().registerAccount(ann, new DefaultSubscriber<>());
        AccountModel.getInstance().setLoggedIn(true);
        // The password is changed on another phone with a mailed code, which ends this phone's session.
        Vcs code = new Vcs();
        code.setTo("ann@mail.example");
        VcsModel.getInstance().fetchVcs(code, new DefaultSubscriber<Vcs>() {
            @Override
            public void onNext(Vcs sent) {
                code.setSid(sent.getSid());
            }
        });
        code.setVcode(hosts.cloud.lastCode("ann@mail.example"));
        VcsModel.getInstance().uploadVcs(code, new DefaultSubscriber<>());
        Account change = new Account();
        change.setUsername("ann.walker");
        change.setPassword("Walk5678");
        AccountModel.getInstance().removeAccount(change, new DefaultSubscriber<>());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The next call is refused (error 10), and DefaultSubscriber broadcasts TOKEN_INVALID.
        AccountModel.getInstance().saveAccount(AccountModel.getInstance().getAccount(), new DefaultSubscriber<>());
        idle();

        assertFalse(AccountModel.getInstance().isLoggedIn());
        assertEquals("", AccountModel.getInstance().getAccount().getAccess_token());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.cyrero.movetime.common.models.account.LOGIN", login.getAction());
    }
}
