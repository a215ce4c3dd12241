package com.cyrero.movetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrero.movetime.common.models.account.act.LoginActivity;
import com.cyrero.movetime.common.models.account.databinding.LoginBinding;
import com.cyrero.movetime.common.models.account.fragment.LoginFragment;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.VcsModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.Vcs;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A user of the replacement cloud server (run with InlineSchedulers): signs up through the app's
 * models as the validation screen does, puts in the cloud what another phone of hers would send
 * (her own session), and logs in on this phone's login screen.
 */
public final class CloudUser {
    public final String uid;
    private final String token;
    private final LocalHosts hosts;

    private CloudUser(LocalHosts hosts, String uid, String token) {
        this.hosts = hosts;
        this.uid = uid;
        this.token = token;
    }

    /** Signs up with the code the server mails to {@code email}; this phone is left logged out. */
    public static CloudUser signUp(LocalHosts hosts, String name, String email, String password) {
        Vcs vcs = new Vcs();
        vcs.setTo(email);
        VcsModel.getInstance().fetchVcs(vcs, new DefaultSubscriber<Vcs>() {
            @Override
            public void onNext(Vcs sent) {
                vcs.setSid(sent.getSid());
            }
        });
        Account account = new Account();
        account.setUsername(name);
        account.setPassword(password);
        account.setEmail(email);
        account.setSid(vcs.getSid());
        account.setVcode(hosts.cloud.lastCode(email));
        AccountModel.getInstance().uploadAccount(account, new DefaultSubscriber<>());
        CloudUser user = new CloudUser(hosts, AccountModel.getInstance().getUid(),
                AccountModel.getInstance().getAccount().getAccess_token());
        // Her other phone keeps its own session.
        Account other = new Account();
        other.setUsername(name);
        other.setPassword(password);
        AccountModel.getInstance().registerAccount(other, new DefaultSubscriber<>());
        AccountModel.getInstance().logout(AccountModel.getInstance().getAccount(), new DefaultSubscriber<>());
        return user;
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

    /** Logs in on this phone's login screen. */
    public static void logIn(String name, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoginBinding login = ((LoginFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LoginFragment.TAG)).getBinding();
        login.usernameEdit.setText(name);
        login.passwordEdit.setText(password);
        login.loginButton.performClick();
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
}
