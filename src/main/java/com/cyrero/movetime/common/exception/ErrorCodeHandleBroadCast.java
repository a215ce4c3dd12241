/*
 * Turns the token-invalid broadcast into either one access-token refresh or a logout. onReceive
 * passes that action to checkLoginStatus. checkLoginStatus throttles by
 * SystemClock.elapsedRealtime and uses the static reloginState to pick between refreshing and
 * logging out. A refresh that completes fetches the account details and passes the resulting error
 * code to handleErrorCode, which either restarts the sync services or calls logout. logout clears
 * the token, stops both sync services, broadcasts a BLE command and caches the account. When
 * caching ends it relaunches the login screen, and it sets reloginState back to 0.
 */
package com.cyrero.movetime.common.exception;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.R;
import com.cyrero.movetime.common.message.MessageUtil;
import com.cyrero.movetime.common.models.account.act.LoginActivity;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.CloudDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.ServiceDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.ErrorCode;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.uiEntity.Account;

public class ErrorCodeHandleBroadCast extends BroadcastReceiver {
    private static final String TAG = "ErrorCodeHandleBc";

    /**
     * Static, so the throttle time is shared by every instance of the receiver. It is compared
     * with elapsedRealtime, so with its start value 0 a broadcast is acted on only once the device
     * has been up for more than 5000 ms.
     */
    public static long lastReloginTime = 0;
    /**
     * 0 means no refresh has been tried, 1 a refresh is running and 2 a refresh has ended. Any
     * non-zero value makes the next accepted broadcast log out, and only logout sets it back to 0.
     */
    public static int reloginState = 0; //0/1/2

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive action :" + action);
        if (AccountModel.ACTION_TOKEN_INVALID.equals(action)) {
            checkLoginStatus(context);
        }
    }

    private void checkLoginStatus(Context context) {
        long now = SystemClock.elapsedRealtime();
        Logger.debug(TAG, "now :" + now + " reLoginTime :" + lastReloginTime);

        // While the login screen is in front the broadcast is dropped, and lastReloginTime is left
        // unchanged.
        if (AndroidApplication.getAppInstance().getCurrentActivity() instanceof LoginActivity) return;

        // Example: the first broadcast at 10000 ms passes because 10000 - 0 > 5000 and starts a
        // refresh. One at 12000 ms is ignored because 2000 is not above 5000. One at 16000 ms
        // passes again and, with the state now non-zero, logs out.
        if (now - lastReloginTime > 5000L && AccountModel.getInstance().isLoggedIn()) {
            lastReloginTime = now;
            if (0 == reloginState) {
                // Set before the asynchronous call, so a broadcast that comes more than 5 s later
                // while the refresh is still running takes the logout branch.
                reloginState = 1;
                AccountModel.getInstance().refreshAccessToken(new DefaultSubscriber<Account>() {
                    @Override
                    public void onNext(Account account) {
                        super.onNext(account);

                        reloginState = 2;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Logger.error(TAG, "onError: refreshTokenError");
                        // A failed refresh only moves the state to 2 and fetches nothing, so
                        // logout waits for the next accepted broadcast.
                        reloginState = 2;
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        Logger.error(TAG, "onCompleted: refreshTokenError");
                        reloginState = 2;
                        // Under the Rx contract onCompleted does not follow onError, so account
                        // details are fetched only after a refresh that ended without error.
                        AccountModel.getInstance().fetchAccountDetails(AccountModel.getInstance().getAccount(), new DefaultSubscriber<Account>() {
                            // Stays 0 when neither onNext nor a coded error sets it, and that 0 is
                            // the value onCompleted passes on.
                            int errorCode = 0;
                            @Override
                            public void onNext(Account account) {
                                errorCode = account.getError_id();
                                Logger.debug(TAG, "onNext errorCode=" + errorCode);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e instanceof ErrorCodeException) {
                                    ErrorCodeException codeException = (ErrorCodeException) e;
                                    // An ErrorCodeException whose code is -1, and any other
                                    // exception type, are only logged.
                                    if (codeException.errorCode != -1) {
                                        errorCode = codeException.errorCode;
                                        handleErrorCode(errorCode);
                                    }
                                }
                                Logger.debug(TAG, "onError errorCode=" + errorCode);
                            }

                            @Override
                            public void onCompleted() {
                                Logger.debug(TAG, "onCompleted errorCode=" + errorCode);
                                // handleErrorCode is reached from here, and from onError only when it carries an error code.
                                handleErrorCode(errorCode);
                            }
                        });
                    }
                });
            } else {
                // Reached when a refresh has already been started (state 1 or 2) and more than 5 s
                // have passed, so a repeated token failure ends the session.
                Logger.error(TAG, "checkLoginStatus:+gotologin ");
                logout();
            }
        }
    }


    private void handleErrorCode(int errorCode) {
        Log.i(TAG, "errorCode==" + errorCode);

        // ErrorCode.lookup turns the raw int into the enum the cases test.
        switch (ErrorCode.lookup(errorCode)) {
            case SUCCESS:
                // 重新登录成功后需要重新启动online
                ServiceDataSyncService.startLogin(AndroidApplication.getAppInstance());
                CloudDataSyncService.startLogin(AndroidApplication.getAppInstance());
                break;
            // These four outcomes share the logout path, and codes not listed do nothing.
            case UNAUTHORIZED:
            case FORBIDDEN:
            case LOCKED:
            case TOKENERROR:
                Log.e(TAG, "AccountModel.getInstance().isLogin()=" + AccountModel.getInstance().isLoggedIn());
                logout();
                break;
            default:
                break;
        }
    }

    //when logout
    private void disconnectBle() {
        Logger.debug(TAG, "goToDisconnectBle=====>");
        // Sends command 7 under "extra.connect.command" as an application-wide broadcast, for
        // whatever receiver handles BtStateManager's action.
        Intent intent = new Intent(BtStateManager.ACTION_BLE_CONNECT_COMMAND);
        intent.putExtra("extra.connect.command", 7);
        AndroidApplication.getAppInstance().sendBroadcast(intent);
    }

    /**
     * The token and logged-in flag are cleared before cacheAccount, so the account object it
     * saves already has the empty token.
     */
    private void logout() {
        // app token过期，清除本地登录信息
        MessageUtil.show(AndroidApplication.getInstance(), AndroidApplication.getInstance().getString(R.string.login_status_invalid));
        AccountModel.getInstance().getAccount().setAccess_token("");
        ApiClient.setToken("");
        // Both sync services are told to log out before the logged-in flag is cleared.
        ServiceDataSyncService.startLogout(AndroidApplication.getAppInstance());
        CloudDataSyncService.startLogout(AndroidApplication.getAppInstance());
        AccountModel.getInstance().setLoggedIn(false);

        disconnectBle();

        // The error and completion callbacks do the same thing, so the login screen is relaunched
        // even when saving the account fails.
        AccountModel.getInstance().cacheAccount(AccountModel.getInstance().getAccount(), new DefaultSubscriber<NetStatus>() {
            @Override
            public void onNext(NetStatus netStatus) {
                super.onNext(netStatus);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                ActivityTracker.getInstance().finishAllActivities();
                Logger.error(TAG, "onError: updateLocalAccount");
                Intent intent = new Intent("com.cyrero.movetime.common.models.account.LOGIN");
                // The intent is started from the application context, which needs NEW_TASK, and
                // CLEAR_TASK drops the old back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AndroidApplication.getAppInstance().startActivity(intent);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                ActivityTracker.getInstance().finishAllActivities();
                Logger.error(TAG, "onCompleted: updateLocalAccount");
                Intent intent = new Intent("com.cyrero.movetime.common.models.account.LOGIN");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AndroidApplication.getAppInstance().startActivity(intent);
            }
        });
        // Runs as soon as cacheAccount is called, not inside its callbacks, so the state is idle
        // again before the login screen opens.
        reloginState = 0;
    }
}
