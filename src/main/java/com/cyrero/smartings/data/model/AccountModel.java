/*
 * Keeps one process-wide model of the current account: an in-memory Account, plus a login flag and
 * device type persisted through MultProcessPrefrecenSharedUtil. Each request method turns an
 * Account into an entity and calls the repository on the io scheduler. The result reaches the
 * caller's subscriber on the Android main thread. Logins, register, token refresh and
 * fetchCurrentAccount first pass the result through accountCallback, so the in-memory account is
 * updated before onNext runs. init(Context) must run before getInstance(), and fetchCurrentAccount
 * also needs CurrentUidModel to be initialised.
 */
package com.cyrero.smartings.data.model;

import android.content.Context;

import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.CurrentUidEntity;
import com.cyrero.smartings.data.entity.tmp.DeviceType;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.mapper.AccountMapper;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.proxy.AccountRepositoryImpl;
import com.cyrero.smartings.data.repository2.AccountRepository;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.CurrentUid;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;
import com.cyrero.smartings.util.TextUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * the unique reference to the current account.
 */
public class AccountModel extends BaseModel {

    public static String ACTION_TOKEN_INVALID = "com.cyrero.move.account.TOKEN_INVALID";
    /**
     * Set once by init; while it is null, getInstance throws.
     */
    private static AccountModel instance;

    public boolean isLoggedIn() {
        // Re-reads the stored flag on every call and uses the in-memory value only as the default
        // when nothing is stored, so a value written elsewhere under the same key is picked up.
        loggedIn = MultProcessPrefrecenSharedUtil.read(this.context, "com.cyrero.smartings.data.entity.current.LOGIN_STATUS", loggedIn);
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        // Writes storage before the field; isLoggedIn re-reads storage, so a failed write would
        // not show the new value there.
        MultProcessPrefrecenSharedUtil.write(this.context, "com.cyrero.smartings.data.entity.current.LOGIN_STATUS", loggedIn);
            this.loggedIn = loggedIn;
    }

    /**
     * Only the default for the first read; after that it mirrors the last value read or written.
     */
    private boolean loggedIn = false;

    private boolean profileEditing = false;

    private Account account;

    private DeviceType deviceType;

    private Context context;

    public void setProfileEditing(boolean profileEditing) {
        this.profileEditing = profileEditing;
    }

    public Context getContext() {
        return context;
    }

    public DeviceType getDeviceType() {
        // Loaded lazily on the first call, with 0 as the stored default. After that the cached
        // value is returned even if the preference later changes.
        if (deviceType == null) {
            deviceType = DeviceType.lookup(MultProcessPrefrecenSharedUtil.read(context, ConstantsCommon.PREFERENCE_CURRENT_DEVICE_TYPE, 0));
        }
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        // Persists the numeric value, hands it to ApiClient as the token type, then caches it; a
        // null deviceType throws NullPointerException before any of these happen.
        MultProcessPrefrecenSharedUtil.write(context, ConstantsCommon.PREFERENCE_CURRENT_DEVICE_TYPE, deviceType.getValue());
        ApiClient.setTokenType(deviceType.getValue());
        this.deviceType = deviceType;
    }

    /**
     * Package-private; fetchCurrentAccount reaches CurrentUidModel's repository field the same
     * way.
     */
    AccountRepository repository;

    /**
     * Shared by the two logins, register and the token refresh. It merges a returned account into
     * the current one only when that account has a non-blank uid and error_id 0. Any other
     * response leaves the current account untouched.
     */
    private Action1<Account> accountCallback = new Action1<Account>() {
        @Override
        public void call(Account account) {
            handleAccount(account);
        }

        public void handleAccount(Account acc) {
            if (acc == null || TextUtil.isBlank(acc.getUid()) || acc.getError_id()!=0) return;
            // Copies into the existing instance instead of replacing it, so an Account obtained
            // earlier from getAccount sees the new values.
            AccountMapper.copyAccount(acc, account);
        }
    };


    public String getUid() {
        // Returns an empty string when account is null, whereas getUsername returns null in the
        // same case.
        if (account == null)
            return "";
        return account.getUid();
    }

    public String getUsername() {
        if (account == null)
            return null;
        return account.getUsername();
    }

    public Account getAccount() {
        // Recreates an empty Account on demand, so this getter never returns null.
        if (account == null)
            account = new Account();
        return account;
    }

    public static AccountModel getInstance() {
        // Fails fast with UnsupportedOperationException until init has run.
        if (instance == null)
            throw new UnsupportedOperationException("Didn't finish the AccountModel initialization");
        return instance;
    }

    /**
     * init() should be called before getInstance().
     *
     * @param context context used by the model.
     */
    public static void init(Context context) {
        // Later calls are ignored, so the first Context passed is the one kept for preference
        // access.
        if (instance == null)
            instance = new AccountModel(context);
    }

    private AccountModel(Context context) {
        repository = new AccountRepositoryImpl(context);
        this.account = new Account();
        this.context = context;
    }

    /**
     * Sends the account to the repository and copies the returned account
     * into the current one when the uids match.
     *
     * @param subscriber receives the returned account.
     */
    public void fetchAccountDetails(Account account, final DefaultSubscriber<Account> subscriber) {
        // A null account returns without notifying the subscriber at all.
        if (account == null) return;
        repository.getAccountById(account.toAccountEntity())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Account>() {
                    @Override
                    public void call(Account account) {

                        if (account == null) return;
                        // When there is no current account, the response object itself becomes the
                        // current one, and the check below then copies it onto itself.
                        if (AccountModel.this.account == null) {
                            AccountModel.this.account = account;
                        }
                        // The copy happens only when the current account is still empty or the
                        // uids match, so a login response for a different user never overwrites
                        // the current account.
                        if (TextUtil.isBlank(AccountModel.this.account.getUid())
                                || account.getUid().equals(AccountModel.this.account.getUid())) {
                            AccountMapper accountMapper = new AccountMapper();
                            // Example: current uid blank and response uid "a" copies; current "a"
                            // and response "a" copies; current "a" and response "b" leaves the
                            // current account as it was.
                            AccountMapper.copyAccount(account, AccountModel.this.account);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void login(Account account, DefaultSubscriber<Account> subscriber) {
        if (account == null) return;
        // accountCallback runs on the io thread before observeOn, so the merged account is in
        // place by the time the subscriber's onNext runs on the main thread.
        repository.login(account.toAccountEntity())
                .subscribeOn(Schedulers.io())
                .doOnNext(accountCallback)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void logout(final Account account, final DefaultSubscriber<NetStatus> subscriber) {
        if (account == null) return;
        // The local logout steps run for every emitted NetStatus, whatever its content; if the
        // repository signals an error instead, the login flag and token are left as they were.
        repository.logout(account.toAccountEntity())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<NetStatus>() {
                    @Override
                    public void call(NetStatus netStatus) {
                        // clear the local login state and the access token
                        getInstance().setLoggedIn(false);
                        // The token is cleared in memory before cacheAccount so that the
                        // follow-up request carries the empty token. The inner subscriber only
                        // defers to DefaultSubscriber, so its result reaches no caller.
                        getInstance().getAccount().setAccess_token("");
                        AccountModel.getInstance().cacheAccount(AccountModel.getInstance().getAccount(),
                                new DefaultSubscriber<NetStatus>() {
                                    @Override
                                    public void onNext(NetStatus netStatus) {
                                        super.onNext(netStatus);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    public void changePassword(final Account account, final DefaultSubscriber<Account> subscriber) {
        if (account == null) return;
        // No callback is attached, so the in-memory account is not updated from this response.
        repository.changePassword(account.toAccountEntity())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void loginByOtherPlatform(Account account, final DefaultSubscriber<Account> subscriber) {
        if (account == null) return;
        // Same flow as login: a returned account with a non-blank uid and error_id 0 is merged
        // before the subscriber sees it.
        repository.loginByOtherPlatform(account.toAccountEntity())
                .subscribeOn(Schedulers.io())
                .doOnNext(accountCallback)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void register(Account account, DefaultSubscriber<Account> subscriber) {
        // There is no null check here, so a null account throws NullPointerException at
        // toAccountEntity on the caller's thread.
        repository.register(account.toAccountEntity())
                .subscribeOn(Schedulers.io())
                .doOnNext(accountCallback)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void refreshAccessToken(DefaultSubscriber<Account> subscriber) {
        // The request entity is built fresh, with nothing copied from the current account. A valid
        // returned account is merged by accountCallback.
        AccountEntity entity = new AccountEntity();
        repository.getAccessToken(entity)
                .subscribeOn(Schedulers.io())
                .doOnNext(accountCallback)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void fetchCurrentAccount(DefaultSubscriber<Account> subscriber) {
        // look up the current uid first, then the account stored for it
        CurrentUidModel.getInstance().repository.getCurrentUid(new CurrentUidEntity())
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<CurrentUid, rx.Observable<Account>>() {
                    @Override
                    public rx.Observable<Account> call(CurrentUid currentUid) {
                        // Runs on the io thread; an exception thrown here, such as from a null
                        // currentUid, reaches the subscriber as onError.
                        return repository.getCachedAccount(currentUid.getUid());
                    }
                })
                .doOnNext(accountCallback)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void cacheAccount(Account account, DefaultSubscriber<NetStatus> subscriber) {
        if (account == null) return;
        // Stores through the repository without touching the in-memory account; logout uses it to
        // persist the cleared token.
        repository.cacheAccount(account.toAccountEntity())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    public void fetchAccountByUid(String uid, DefaultSubscriber<Account> subscriber) {
        // Reads the stored account for the uid without merging it into the current account, unlike
        // fetchCurrentAccount.
        repository.getCachedAccount(uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void checkAccountRegistered(String username, DefaultSubscriber<HaveRegisterEntity> subscriber) {
        repository.checkRegistered(username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Copies the account into an entity and syncs it under its uid.
     *
     * @param subscriber receives the resulting status.
     */
    public void syncAccount(Account account, DefaultSubscriber<NetStatus> subscriber) {
        if (account == null) return;
        AccountEntity entity = new AccountEntity();
        // The key below is read from the entity after the copy, so it matches the account's uid
        // only if copyMatchingFields carries that field over.
        ApiHelper.copyMatchingFields(account, entity);
        repository.updateItem(entity, AccountEntity.class, entity.getUid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
