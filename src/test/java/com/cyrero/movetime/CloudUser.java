package com.cyrero.movetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyrero.movetime.common.models.account.act.LoginActivity;
import com.cyrero.movetime.common.models.account.databinding.LoginBinding;
import com.cyrero.movetime.common.models.account.fragment.LoginFragment;
import com.cyrero.movetime.wifiwatch.smartband2.cloud.CloudRequest;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Vcs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A user of the replacement cloud server, started for her on this machine with RxJava's work
 * inline (LocalHosts, InlineSchedulers; close stops both): signs up through the app's models as the
 * validation screen does, puts in the cloud what another phone of hers would send (her own
 * session), and logs in on this phone's login screen. The static steps serve tests that start the
 * servers themselves.
 */
public final class CloudUser implements AutoCloseable {
    public final String uid;
    public final LocalHosts hosts;
    private final String token;

    private CloudUser(LocalHosts hosts, String uid, String token) {
        this.hosts = hosts;
        this.uid = uid;
        this.token = token;
    }

    /** Starts the servers, then signs up with the code the server mails to {@code email}; this phone is left logged out. */
    public static CloudUser signUp(String name, String email, String password) throws Exception {
        InlineSchedulers.install();
        LocalHosts hosts = LocalHosts.start(RuntimeEnvironment.getApplication(), "1.0");
        register(hosts, account(name, email, password));
        CloudUser user = new CloudUser(hosts, AccountModel.getInstance().getUid(),
                AccountModel.getInstance().getAccount().getAccess_token());
        // Her other phone keeps its own session.
        logInByModel(name, password);
        AccountModel.getInstance().logout(AccountModel.getInstance().getAccount(), new DefaultSubscriber<>());
        return user;
    }

    /** A new account as the sign-up form fills it in. */
    public static Account account(String name, String email, String password) {
        Account account = new Account();
        account.setUsername(name);
        account.setPassword(password);
        account.setEmail(email);
        return account;
    }

    /**
     * Signs {@code account} up as the validation screen sends it, with the code the server mails to
     * its e-mail address; this phone holds the new session.
     */
    public static void register(LocalHosts hosts, Account account) {
        account.setSid(mailCode(account.getEmail()).getSid());
        account.setVcode(hosts.cloud.lastCode(account.getEmail()));
        AccountModel.getInstance().register(account, new DefaultSubscriber<>());
    }

    /** Has the server mail a code to {@code to}, as the screens ask for one; the request, with the sid of the code. */
    public static Vcs mailCode(String to) {
        Vcs vcs = new Vcs();
        vcs.setTo(to);
        VcsModel.getInstance().sendVcode(vcs, new DefaultSubscriber<Vcs>() {
            @Override
            public void onNext(Vcs sent) {
                vcs.setSid(sent.getSid());
            }
        });
        return vcs;
    }

    /** The login screen's call, made through the account model with no screen; the server's answer. */
    public static Account logInByModel(String name, String password) {
        Account account = new Account();
        account.setUsername(name);
        account.setPassword(password);
        Account[] answer = new Account[1];
        AccountModel.getInstance().login(account, new DefaultSubscriber<Account>() {
            @Override
            public void onNext(Account signedIn) {
                answer[0] = signedIn;
            }
        });
        return answer[0];
    }

    /**
     * The app's models outlive each test's application: each of {@code models} is made anew on
     * {@code context}, in that order, as AndroidApplication makes them once a process.
     */
    public static void initModels(Context context, Class<?>... models) throws Exception {
        for (Class<?> model : models) {
            Field instance = model.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (Class<?> model : models) {
            model.getMethod("init", Context.class).invoke(null, context);
        }
    }

    /**
     * Sends {@code body} to the cloud as her other phone would (a path from "/" is the host's, else
     * under /v1.0/); the server's JSON answer.
     */
    public String send(String method, String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url("https://" + hosts.cloud.host() + (path.startsWith("/") ? "" : "/v1.0/") + path)
                .header("Authorization", "key=k;token=" + token).method(method, body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    public String send(String method, String path, String json) throws Exception {
        return send(method, path, RequestBody.create(MediaType.parse("application/json"), json));
    }

    /** Opens this phone's login screen: its form. */
    public static LoginBinding openLoginScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return form(activity);
    }

    /** The form of a login screen. */
    public static LoginBinding form(LoginActivity screen) {
        return ((LoginFragment) screen.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG)).getBinding();
    }

    /** Logs in on this phone's login screen. */
    public static void logIn(String name, String password) {
        logIn(openLoginScreen(), name, password);
    }

    /** Fills in the login form and taps login. */
    public static void logIn(LoginBinding login, String name, String password) {
        login.usernameEdit.setText(name);
        login.passwordEdit.setText(password);
        login.loginButton.performClick();
    }

    /**
     * Logs in on this phone's login screen and waits until the sign-in has completed
     * ({@link #signInCompleted}); the main screen the app then asks for, started as the system starts it.
     */
    public static MoveActivity signIn(String name, String password) throws Exception {
        Intent[] mainScreen = {null};
        logIn(name, password);
        pump(() -> signInCompleted(mainScreen));
        return Robolectric.buildActivity(MoveActivity.class, mainScreen[0]).setup().get();
    }

    /**
     * Whether the login screen's sign-in has completed, as the app ends it: it asked for its main
     * screen (kept in mainScreen[0]; the screens started before it are passed over) and took the
     * session into this process (CloudRequest's user id, whose load switches the user's stores).
     */
    public static boolean signInCompleted(Intent[] mainScreen) {
        for (Intent started; mainScreen[0] == null
                && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && MoveActivity.class.getName().equals(started.getComponent().getClassName())) {
                mainScreen[0] = started;
            }
        }
        return mainScreen[0] != null && CloudRequest.isLoggedIn() && CloudRequest.getUserId().equals(AccountModel.getInstance().getUid());
    }

    /** Runs the main looper and moves the clock on in 100 ms steps until the condition holds (at most a minute). */
    public static void pump(Callable<Boolean> done) throws Exception {
        boolean held = done.call();
        for (int i = 0; i < 600 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            held = done.call();
        }
        assertTrue(held);
    }

    /** Lets the app's pending work end against the servers, stops them, and gives RxJava its schedulers back. */
    @Override
    public void close() {
        hosts.close();
        InlineSchedulers.reset();
    }
}
