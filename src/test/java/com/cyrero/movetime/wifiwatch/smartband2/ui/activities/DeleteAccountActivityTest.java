/*
 * Runs the whole account deletion against local cloud servers, then checks the sign-out and the
 * next user's login. setUp installs inline schedulers, starts LocalHosts and initialises the
 * account models; tearDown closes the hosts and resets the schedulers. The test registers two
 * accounts, signs in the second and walks Me, My account, delete. A wrong password is refused,
 * then the right one and the server's code pass. The deletion's result is fed back to My account.
 * open starts a requested intent, enter submits step 2, and await idles the main looper until a
 * condition holds.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.common.models.account.act.LoginActivity;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.example.commondataprivacy.deleteaccount.DeleteAccountStep2Fragment;
import com.example.commondataprivacy.deleteaccount.DeleteAccountStep3Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The account deletion, reached through Me and My account, against the replacement cloud server,
 * which the deletion module finds through the app's own cloud setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {
    /**
     * Started fresh for each test in setUp and closed in tearDown.
     */
    private LocalHosts hosts;

    @Before
    public void setUp() throws Exception {
        // Installed first in setUp and reset last in tearDown.
        InlineSchedulers.install();
        Context context = RuntimeEnvironment.getApplication();
        // Every host setting, the default host a cleared token returns to included, names this machine's server.
        hosts = LocalHosts.start(context, "1.0");
        CloudUser.initModels(context, AccountModel.class, VcsModel.class);
    }

    @After
    public void tearDown() {
        hosts.close();
        InlineSchedulers.reset();
    }

    /** Runs the main looper until the cloud's answer has been handled. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 800 rounds of 25 ms, about 20 seconds. Afterwards it returns whether or not the
        // condition held, so callers assert the outcome themselves.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle after the loop, so work posted by the final answer runs before the
        // caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the app asked for, as the system would. */
    private static <T extends Activity> T open(Intent intent, Class<T> expected) {
        // Fails at once if the app asked for a different screen, instead of building the wrong
        // activity.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Sends the e-mail and password of step 2 and waits for the cloud's answer: the code step or a refusal. */
    private static void enter(DeleteAccountActivity activity, String email, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.delete_account_email_et)).setText(email);
        ((EditText) activity.findViewById(R.id.delete_account_password_et)).setText(password);
        // Reset so that the await below ends only on a toast from this submission.
        ShadowToast.reset();
        activity.findViewById(R.id.next_tv).performClick();
        // Ends on either answer: step 3 shown for accepted details, or a toast for a refusal.
        await(() -> current(activity) instanceof DeleteAccountStep3Fragment || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void meMyAccountDeleteRefusesAWrongPasswordThenDeletesTheAccountAndSignsOut() throws Exception {
        // Bob's uid is read straight after his registration, before Ann's registration and
        // sign-in.
        CloudUser.register(hosts, CloudUser.account("bob.stone", "bob@mail.example", "Stone123"));
        String bob = AccountModel.getInstance().getUid();
        CloudUser.register(hosts, CloudUser.account("ann.walker", "ann@mail.example", "Walk1234"));
        CloudUser.signIn("ann.walker", "Walk1234");

        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        me.findViewById(R.id.my_account_layout).performClick();
        CloudAccountActivity account = open(shadowOf(me).getNextStartedActivity(), CloudAccountActivity.class);
        account.findViewById(R.id.delete_account_layout).performClick();
        Intent deletion = shadowOf(account).getNextStartedActivityForResult().intent;
        DeleteAccountActivity activity = open(deletion, DeleteAccountActivity.class);
        // The first Next leaves the opening step for the e-mail and password step.
        activity.findViewById(R.id.next_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The wrong password must bring the e-mail/password error toast while step 2 stays shown.
        enter(activity, "ann@mail.example", "Walk9999");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete_account_pw_error_email_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof DeleteAccountStep2Fragment);

        enter(activity, "ann@mail.example", "Walk1234");
        assertTrue(current(activity) instanceof DeleteAccountStep3Fragment);

        ((EditText) activity.findViewById(R.id.delete_account_code_et)).setText(hosts.cloud.lastCode("ann@mail.example"));
        // Three Next presses, one each for steps 3, 4 and 5, each followed by an idle.
        for (int step = 3; step <= 5; step++) {
            activity.findViewById(R.id.next_tv).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // My account gets the deletion's result: the phone signs out and the login screen opens.
        shadowOf(account).receiveResult(deletion, shadowOf(activity).getResultCode(), null);
        assertFalse(AccountModel.getInstance().isLoggedIn());
        Intent loginScreen = shadowOf(account).getNextStartedActivity();
        assertEquals("com.cyrero.movetime.common.models.account.LOGIN", loginScreen.getAction());
        // Read after sign-out and used below as Ann's uid to look up her stored account.
        String ann = AccountModel.getInstance().getUid();

        // The login screen keeps the phone signed out: the deleted account's stored token is gone.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent[] mainScreen = {null};
        // The one-element array is an out slot for a main-screen intent. The asserts require no
        // completed sign-in and no intent.
        assertFalse(CloudUser.signInCompleted(mainScreen));
        assertNull(mainScreen[0]);
        assertFalse(AccountModel.getInstance().isLoggedIn());
        Account[] stored = {null};
        // fetchAccountByUid hands the account to onNext, and the array carries it out of the
        // callback for the assert.
        AccountModel.getInstance().fetchAccountByUid(ann, new DefaultSubscriber<Account>() {
            @Override
            public void onNext(Account item) {
                stored[0] = item;
            }
        });
        // An empty access token in Ann's stored record shows her token was cleared.
        assertEquals("", stored[0].getAccess_token());

        // The next user logs in there.
        CloudUser.logIn(CloudUser.form(login), "bob.stone", "Stone123");
        // Pumps until Bob's sign-in from the same login screen completes.
        CloudUser.pump(() -> CloudUser.signInCompleted(mainScreen));
        assertEquals(bob, AccountModel.getInstance().getUid());
        assertNotEquals(0, CloudUser.logInByModel("ann.walker", "Walk1234").getAccount_expired_time());
    }

    private static Fragment current(DeleteAccountActivity activity) {
        // The current step is whichever fragment sits in the delete_account_fl container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.delete_account_fl);
    }
}
