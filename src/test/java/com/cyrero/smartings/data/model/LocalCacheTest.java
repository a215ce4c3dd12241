/*
 * Checks that the account and current-uid state a login leaves behind is read back after a
 * simulated restart. restart clears the model singletons and ApiClient's static token state by
 * reflection, then sets up ApiClient, a fresh HTTP client and the two models again. Every request
 * goes to an interceptor that records it and answers it in-process, so logins get a uid and token
 * built from the username, while every other request gets a bare success.
 */
package com.cyrero.smartings.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrero.movetime.InlineSchedulers;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.CurrentUid;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The local entity cache as the models use it: what a login stores (the account by uid, the
 * current uid with its uid list) is found again after a restart. The login's cloud answer comes
 * from an interceptor on the shared OkHttp client; no request leaves the process.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {
    private Context context;
    /**
     * A field, so it outlives restart and keeps every request the interceptors saw during the
     * test.
     */
    private final List<Request> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        InlineSchedulers.install();
        restart();
    }

    @After
    public void tearDown() {
        InlineSchedulers.reset();
    }

    /** A new process: the static state starts over, then AndroidApplication's start-up order. */
    private void restart() throws Exception {
        // Only these static fields are reset. Nothing here clears what the models stored, so
        // anything found after restart comes from that stored state.
        setStatic(AccountModel.class, "instance", null);
        setStatic(CurrentUidModel.class, "instance", null);
        setStatic(ApiClient.class, "tokenState", "NOT_INIT");
        setStatic(ApiClient.class, "secret", "");
        setStatic(ApiClient.class, "authHeader", "key=API_KEY_PLACEHOLDER;token=NOT_INIT");
        ApiClient.setDomain("localhost");
        ApiClient.init(context);
        // A new client on each restart. The login path gets an answer built from its username.
        // Every other path gets status 200 with error_id 0 and no account fields.
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            requests.add(request);
            String path = request.url().encodedPath();
            String body = path.endsWith("account/login") ? loginAnswer(request) : "{\"error_id\":0}";
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
                    .message("OK").body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        }).build());
        AccountModel.init(context);
        CurrentUidModel.init(context);
    }

    /**
     * Reads the username from the JSON request body and builds the login answer from it: for a
     * username u, the uid is uid-u and the token is token-u. The body must be a JSON object with a
     * username field, or this throws.
     */
    private static String loginAnswer(Request request) throws java.io.IOException {
        okio.Buffer buffer = new okio.Buffer();
        request.body().writeTo(buffer);
        String name = com.google.gson.JsonParser.parseString(buffer.readUtf8())
                .getAsJsonObject().get("username").getAsString();
        return "{\"error_id\":0,\"uid\":\"uid-" + name + "\",\"username\":\"" + name
                + "\",\"access_token\":\"token-" + name + "\",\"nickname\":\"N\",\"gender\":\"male\"}";
    }

    /**
     * Writes a static field through reflection. Private access is bypassed, and the receiver is
     * null because the field is static.
     */
    private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void login(String username) {
        Account account = new Account();
        account.setUsername(username);
        account.setPassword("secret-1");
        // The empty subscriber drops the answer. The test only needs the model to keep what the
        // login returned.
        AccountModel.getInstance().login(account, new DefaultSubscriber<Account>());
    }

    @Test
    public void loggedInAccountAndUidComeBackAfterRestart() throws Exception {
        login("ann");

        restart();

        assertEquals("uid-ann", CurrentUidModel.getInstance().getCurrentUid().getUid());
        assertEquals("token-ann", CurrentUidModel.getInstance().getCurrentUid().getToken());
        Account account = AccountModel.getInstance().getAccount();
        assertEquals("uid-ann", account.getUid());
        assertEquals("ann", account.getUsername());
        assertEquals("token-ann", account.getAccess_token());
        // The next cloud request carries the restored token.
        requests.clear();
        AccountModel.getInstance().fetchAccountDetails(account, new DefaultSubscriber<Account>());
        // The header itself is the failure message, so a failed check shows what was actually
        // sent.
        assertTrue(requests.get(0).header("Authorization"),
                requests.get(0).header("Authorization").contains("token=token-ann"));
    }

    @Test
    public void everyRememberedUidLoadsItsAccount() throws Exception {
        // Two logins in a row. The uid list is expected to hold both after restart, in login
        // order.
        login("ann");
        login("bob");
        restart();

        List<String> names = new ArrayList<>();
        CurrentUidModel.getInstance().loadCurrentUid(new DefaultSubscriber<CurrentUid>() {
            @Override
            public void onNext(CurrentUid currentUid) {
                for (String uid : currentUid.getUid_list()) {
                    // Non-login requests are answered without a username. The names can therefore
                    // only come from what the two logins stored, and all of them must be collected
                    // before loadCurrentUid returns.
                    AccountModel.getInstance().fetchAccountByUid(uid, new DefaultSubscriber<Account>() {
                        @Override
                        public void onNext(Account account) {
                            names.add(account.getUsername());
                        }
                    });
                }
            }
        });

        assertEquals(List.of("ann", "bob"), names);
    }
}
