/*
 * Drives the account flows on real activities and fragments, then checks AccountModel's session,
 * the latest toast and the screen started next. Before each test, setUp attaches the activity
 * tracker to the current application, starts LocalHosts and initialises the cloud models; tearDown
 * closes the hosts and resets the schedulers. Screens are chained through open, which takes the
 * intent the previous screen started, checks its target class and builds that activity from it.
 * After each step the main looper is idled, so posted callbacks and model replies have run before
 * any assertion.
 */
package com.cyrero.movetime.common.models.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.movetime.LocalHosts;
import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.act.RegisterActivity;
import com.cyrero.movetime.common.models.account.act.RetrievePasswordActivity;
import com.cyrero.movetime.common.models.account.databinding.ForgotNewPasswordBinding;
import com.cyrero.movetime.common.models.account.databinding.ForgotPhoneBinding;
import com.cyrero.movetime.common.models.account.databinding.LoginBinding;
import com.cyrero.movetime.common.models.account.databinding.RegisterBinding;
import com.cyrero.movetime.common.models.account.databinding.RegisterFormBinding;
import com.cyrero.movetime.common.models.account.fragment.FindPasswordByPhoneFragment;
import com.cyrero.movetime.common.models.account.fragment.ForgotInputNewFragment;
import com.cyrero.movetime.common.models.account.fragment.SelectValidateLinkFragment;
import com.cyrero.movetime.common.models.account.fragment.ValidateAccountFragment;
import com.cyrero.movetime.common.models.account.personal.WifiWatchPersonalInfoActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.CloudThirdWebActivity;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Vcs;
import com.cyrero.smartings.util.TextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The account screens as the app joins them (login, registration, password retrieval, the Google
 * sign-in page, the token-invalid receiver) against the replacement cloud server, which the app
 * finds through its own host settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * The same number registers the account and later serves as a login name. It has no spaces,
     * unlike the malformed number the phone test types first.
     */
    private static final String ANN_PHONE = "+4915112345678";
    private Context context;
    private LocalHosts hosts;

    @Before
    public void setUp() throws Exception {
        // This is undone by InlineSchedulers.reset in tearDown, so no test leaves its scheduler
        // setup to the next.
        InlineSchedulers.install();
        context = RuntimeEnvironment.getApplication();
        // The app's singletons outlive each test's application: follow this one's activities, as
        // WifiWatchApp.init does once a process.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(ActivityTracker.getInstance());
        // Unregistering first keeps the tracker from being added twice when it is already attached
        // to this application; removing a callback that is absent does nothing.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        // The returned hosts hold the cloud server the tests read verification codes from, and
        // they must be closed in tearDown.
        hosts = LocalHosts.start(context, "1.0");
        CloudUser.initModels(context, AccountModel.class, CurrentUidModel.class, VcsModel.class);
    }

    @After
    public void tearDown() {
        // Teardown runs in the reverse order of setUp.
        hosts.close();
        InlineSchedulers.reset();
    }

    private static void idle() {
        // Runs every task due on the main looper now, so work posted by clicks and replies has
        // finished before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registration as the validation screen sends it, straight through the models. */
    private void registerAnn() {
        // The account is created through CloudUser rather than through the screens, and then
        // logged out. Each test that uses this starts with an existing account but no session.
        Account ann = CloudUser.account("ann.walker", "ann@mail.example", "Walk1234");
        ann.setPhone(ANN_PHONE);
        CloudUser.register(hosts, ann);
        AccountModel.getInstance().logout(AccountModel.getInstance().getAccount(), new DefaultSubscriber<>());
    }

    /** Starts the screen the app asked for, as the system would. */
    private static <T extends Activity> T open(Class<T> expected) {
        // getNextStartedActivity consumes the recorded intent, so repeated calls walk the flow one
        // screen at a time.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checking the target class makes a flow that went to the wrong screen fail here, before
        // that screen is built.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands its extras to the new screen, as a launch by the
        // system would.
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return screen;
    }

    private static void logIn(String name, String password) {
        // The idle that follows lets the login reply and any toast be processed before the caller
        // asserts.
        CloudUser.logIn(name, password);
        idle();
    }

    @Test
    public void passwordLoginThroughTheLoginScreenEndsLoggedIn() {
        registerAnn();
        logIn("ann.walker", "Walk1234");
        assertTrue(AccountModel.getInstance().isLoggedIn());
        assertEquals("ann.walker", AccountModel.getInstance().getAccount().getUsername());
    }

    @Test
    public void wrongPasswordShowsTheRefusal() {
        registerAnn();
        // With the wrong password the session stays logged out, and the latest toast carries the
        // mismatch message.
        logIn("ann.walker", "Walk9999");
        assertFalse(AccountModel.getInstance().isLoggedIn());
        assertEquals(context.getString(R.string.username_password_not_match), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedAccountFillsTheLoginForm() {
        registerAnn();
        logIn("ann.walker", "Walk1234");
        // Only the logged-in flag is cleared, so the stored account remains. The login screen then
        // prefills its name and leaves the password field empty.
        AccountModel.getInstance().setLoggedIn(false);

        LoginBinding again = CloudUser.openLoginScreen();
        assertEquals("ann.walker", again.usernameEdit.getText().toString());
        assertEquals("", again.passwordEdit.getText().toString());
    }

    /** Fills the registration form, then picks e-mail or phone on the choice screen. */
    private ValidateAccountFragment register(String name, String password, boolean byPhone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        idle();
        RegisterBinding form = register.getBinding();
        form.accountNameEdit.setText(name);
        form.registerPasswordEdit.setText(password);
        form.registerConfirmEt.setText(password);
        form.registerAccountAgreeCheck.setChecked(true);
        form.registerActionTv.performClick();
        // The register action starts the choice screen. Its linkSubmitTv picks the phone path and
        // linkCloseBt the e-mail path, and both lead to ValidateAccountFragment.
        SelectValidateLinkFragment choice = open(SelectValidateLinkFragment.class);
        (byPhone ? choice.getBinding().linkSubmitTv : choice.getBinding().linkCloseBt).performClick();
        return open(ValidateAccountFragment.class);
    }

    /** Registers ann.walker with the code mailed to {@code email}; the validation screen. */
    private ValidateAccountFragment registerByEmail(String email) {
        ValidateAccountFragment screen = register("ann.walker", "Walk1234", false);
        RegisterFormBinding code = screen.getBinding();
        code.linkAccountEmailEt.setText(email);
        code.sendEmailCodeText.performClick();
        // The cloud server keeps the last code sent to each address, and that code is typed in as
        // the user would from the mail.
        code.linkAccountEmailValidCodeEt.setText(hosts.cloud.lastCode(email));
        code.verifyText.performClick();
        idle();
        return screen;
    }

    @Test
    public void registrationWithAnEmailCodeEndsLoggedIn() {
        ValidateAccountFragment screen = registerByEmail("ann@mail.example");

        assertTrue(AccountModel.getInstance().isLoggedIn());
        assertEquals("ann.walker", AccountModel.getInstance().getAccount().getUsername());
        // After verification the validation screen starts the personal-info screen, and the
        // screen's own shadow holds that intent.
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(WifiWatchPersonalInfoActivity.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void registrationWithAPlusSignEmailEndsLoggedIn() {
        // A plus sign in the local part must reach the stored account's e-mail unchanged.
        registerByEmail("ann+watch@mail.example");
        assertEquals("ann+watch@mail.example", AccountModel.getInstance().getAccount().getEmail());
        assertTrue(AccountModel.getInstance().isLoggedIn());
    }

    @Test
    public void registrationWithAPhoneCodeRefusesAMalformedNumberThenLogsIn() {
        RegisterFormBinding code = register("ann.walker", "Walk1234", true).getBinding();
        // A number with spaces and too few digits is refused before any request is sent: the toast
        // says invalid and the server holds no code for it.
        code.linkAccountPhoneEt.setText("+49 151 1234");
        code.sendPhoneCodeText.performClick();
        assertEquals(context.getString(R.string.phone_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(null, hosts.cloud.lastCode("+49 151 1234"));

        code.linkAccountPhoneEt.setText(ANN_PHONE);
        code.sendPhoneCodeText.performClick();
        code.linkAccountPhoneValidCodeEt.setText(hosts.cloud.lastCode(ANN_PHONE));
        code.verifyText.performClick();
        idle();
        assertTrue(AccountModel.getInstance().isLoggedIn());

        AccountModel.getInstance().logout(AccountModel.getInstance().getAccount(), new DefaultSubscriber<>());
        // Logging in with the phone number as the name checks that registration linked the number
        // to the same user.
        logIn(ANN_PHONE, "Walk1234");
        assertTrue(AccountModel.getInstance().isLoggedIn());
        assertEquals("ann.walker", AccountModel.getInstance().getAccount().getUsername());
    }

    @Test
    public void forgotPasswordRetrievesItByPhone() {
        registerAnn();
        // The forgot-password button starts RetrievePasswordActivity, and its phone icon starts
        // the phone retrieval screen.
        CloudUser.openLoginScreen().forgotPasswordButton.performClick();
        open(RetrievePasswordActivity.class).getBinding().selectPhoneIcon.performClick();
        ForgotPhoneBinding byPhone = open(FindPasswordByPhoneFragment.class).getBinding();
        byPhone.phoneInput.setText(ANN_PHONE);
        // nextButton sends the code, sendCodeButton checks it.
        byPhone.nextButton.performClick();
        byPhone.accountInput.setText("ann.walker");
        byPhone.codeInput.setText(hosts.cloud.lastCode(ANN_PHONE));
        byPhone.sendCodeButton.performClick();
        // Only a correct code for the named account leads on to the new-password screen.
        ForgotNewPasswordBinding newPassword = open(ForgotInputNewFragment.class).getBinding();
        newPassword.newPasswordInput.setText("Walk5678");
        newPassword.newConfirmInput.setText("Walk5678");
        newPassword.nextButton.performClick();
        idle();

        // The old password is replaced, so only the new one is expected to log in.
        logIn("ann.walker", "Walk5678");
        assertTrue(AccountModel.getInstance().isLoggedIn());
    }

    /**
     * Taps the Google button and plays the browser on the page the web screen loads (Robolectric's
     * web view loads none): the sign-in page leads on to the callback page, whose body the screen
     * reads through its script bridge. A failed sign-in is left with back. The web screen's result
     * goes back to the login screen.
     */
    private void signInWithGoogle(LoginBinding login) throws IOException {
        // The root context of the login binding is the login activity, whose shadow records the
        // web screen it starts for a result.
        Activity loginScreen = (Activity) login.getRoot().getContext();
        login.googleButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(loginScreen).getNextStartedActivityForResult();
        CloudThirdWebActivity web = Robolectric.buildActivity(CloudThirdWebActivity.class, request.intent).setup().get();
        idle();
        WebView view = web.findViewById(com.cyrero.movetime.wifiwatch.R.id.wv);
        ShadowWebView browser = shadowOf(view);
        // OkHttp follows redirects by default, so url is the final page's address, the callback
        // page after the sign-in page.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(browser.getLastLoadedUrl()).build()).execute()) {
            String url = page.request().url().toString();
            String html = page.body().string();
            // The web view loads nothing, so its client is told by hand that the page started and
            // finished. The screen answers by loading a javascript: URL, which the assertion
            // checks.
            browser.getWebViewClient().onPageStarted(view, url, null);
            browser.getWebViewClient().onPageFinished(view, url);
            idle();
            // The text between <body> and </body> goes straight to the screen's registered bridge;
            // the +6 skips the six characters of the opening tag.
            assertTrue(browser.getLastLoadedUrl().startsWith("javascript:"));
            ((CloudThirdWebActivity.ThirdWebBodyParser) browser.getJavascriptInterface("thirdWebViewBodyParse"))
                    .wvBodyParse(html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>")));
        }
        idle();
        // After a successful sign-in the screen is already finishing. Otherwise back is pressed so
        // that it closes.
        if (!web.isFinishing()) {
            web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        // The web screen's result code and intent are delivered to the login screen under the
        // original request intent, as happens on return from a launch for a result.
        shadowOf(loginScreen).receiveResult(request.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        idle();
    }

    @Test
    public void googleButtonSignsInTheUserTheSignInServiceHas() throws Exception {
        LoginBinding login = CloudUser.openLoginScreen();
        signInWithGoogle(login);
        // With no user set up on the sign-in service, the first attempt fails: the failure toast
        // shows and the access token stays blank.
        assertEquals(context.getString(R.string.str_3rd_login_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(TextUtil.isBlank(AccountModel.getInstance().getAccount().getAccess_token()));

        // Once the service has a user, the second attempt succeeds, and the account takes that
        // platform and that display name as its username.
        hosts.cloud.signInAs("google", "g-5501", "Ann Walker");
        signInWithGoogle(login);
        Account signedIn = AccountModel.getInstance().getAccount();
        assertFalse(TextUtil.isBlank(signedIn.getAccess_token()));
        assertEquals("google", signedIn.getPlatform());
        assertEquals("Ann Walker", signedIn.getUsername());
    }

    @Test
    public void tokenInvalidBroadcastLogsOutAndOpensLogin() throws Exception {
        registerAnn();
        CloudUser.signIn("ann.walker", "Walk1234");
        // The password is changed on another phone with a mailed code, which ends this phone's session.
        Vcs code = CloudUser.mailCode("ann@mail.example");
        code.setVcode(hosts.cloud.lastCode("ann@mail.example"));
        VcsModel.getInstance().uploadVcs(code, new DefaultSubscriber<>());
        Account change = new Account();
        change.setUsername("ann.walker");
        change.setPassword("Walk5678");
        AccountModel.getInstance().changePassword(change, new DefaultSubscriber<>());
        // Advances the main looper's clock by six seconds and runs the tasks due in that time, so
        // delayed work from the password change has run before the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The next call is refused (error 10), and DefaultSubscriber broadcasts TOKEN_INVALID.
        AccountModel.getInstance().fetchAccountDetails(AccountModel.getInstance().getAccount(), new DefaultSubscriber<>());
        idle();

        // The token-invalid handling clears the token to an empty string and starts the login
        // screen by its action rather than by a class.
        assertFalse(AccountModel.getInstance().isLoggedIn());
        assertEquals("", AccountModel.getInstance().getAccount().getAccess_token());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.cyrero.movetime.common.models.account.LOGIN", login.getAction());
    }
}
