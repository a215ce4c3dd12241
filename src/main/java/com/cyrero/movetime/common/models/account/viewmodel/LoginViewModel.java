/*
 * Runs a login screen: it reads credentials from a data-bound layout and signs in by password,
 * through Facebook or Twitter, or through a cloud web sign-in page, then starts the session for
 * the account's device type. Password login ends in loginWithToken, and every platform login ends
 * in loginWithAccount; both fetch account details and reach initAccountData. An account with a
 * nonzero expiry time first goes through a ReactivateAccountDialog, whose cancel path logs out and
 * exits the app. The flows share the mutable account field, a single progressDialog field that
 * they dismiss and reassign, and loginPlatform, which decides where handleActivityResult sends
 * results. The host must pass activity results to handleActivityResult and call refresh to fill
 * the saved-account list.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.databinding.ObservableField;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cyrero.movetime.AndroidApplication;
import com.cyrero.movetime.R;
import com.cyrero.movetime.common.binding.BaseObservableModel;
import com.cyrero.movetime.common.message.MessageUtil;
import com.cyrero.movetime.common.models.account.databinding.LoginBinding;
import com.cyrero.movetime.common.models.account.act.RegisterActivity;
import com.cyrero.movetime.common.models.account.act.RetrievePasswordActivity;
import com.cyrero.movetime.common.models.account.fragment.LoginFragment;
import com.cyrero.movetime.common.models.account.personal.WifiWatchPersonalInfoActivity;
import com.cyrero.movetime.common.navigation.ActivityLauncher;
import com.cyrero.movetime.common.view.app.UserListPopup;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.CloudDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.ServiceDataSyncService;
import com.cyrero.movetime.wifiwatch.smartband2.sync.BaseSyncTask;
import com.cyrero.movetime.wifiwatch.smartband2.sync.LoginSuccessSyncTask;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.CloudThirdWebActivity;
import com.cyrero.movetime.wifiwatch.smartband2.ui.activities.DataPrivacyActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.NetworkUtil;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.DeviceType;
import com.cyrero.smartings.data.entity.tmp.ErrorCode;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.mapper.AccountMapper;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.data.model.CurrentUidModel;
import com.cyrero.smartings.data.model.DeviceModel;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.data.uiEntity.CurrentUid;
import com.cyrero.smartings.data.uiEntity.Device;
import com.cyrero.smartings.util.TextUtil;
import com.example.commondataprivacy.deleteaccount.ReactivateAccountDialog;
import com.example.commondataprivacy.network.UnregisterRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

public class LoginViewModel extends BaseObservableModel {
  public final ObservableField<Account>  accountLiveData = new ObservableField<>();
  public final ObservableField<HaveRegisterEntity> registerLiveData = new ObservableField<>();
  /**
   * Holds the combined "account/email" hint text that loadAccounts builds from two string
   * resources.
   */
  public final ObservableField<String> messageLiveData = new ObservableField<>();
  AccountModel      accountRepository;
  /**
   * Starts with uid "tmpUid", the same literal that loadAccounts treats as "no current user".
   * Every login flow writes username, password or platform data into this one object.
   */
  public Account       account;
  final LoginFragment fragment;
  final LoginBinding      binding;
  String             username;
  String             password;
  /**
   * Filled asynchronously by loadAccounts. Usernames with the fb_, tw_, qq_ or wc_ prefixes are
   * left out. The dropdown popup gets this list when it is first created.
   */
  ArrayList<String> accountNames = new ArrayList<>();
  ArrayList<String> recentNames  = new ArrayList<>();
  Context            context;
  /**
   * Shared by all flows. dismissProgress keeps the reference after dismissing, while most failure
   * paths set it to null. That difference matters because onReactivated calls show() again on a
   * kept reference.
   */
  ProgressDialog progressDialog;
  /**
   * Starts empty, so until a platform button is tapped, handleActivityResult only reaches its
   * final switch.
   */
  String                            loginPlatform = "";
  private CallbackManager           callbackManager;
  private UserListPopup             menuPopup;
  private ReactivateAccountDialog   reactivateDialog;

  /**
   * The activity is read once here, so context stays fixed for the life of the model. The Twitter
   * and Facebook callbacks are wired immediately, while saved accounts load only when refresh is
   * called.
   */
  public LoginViewModel(LoginFragment loginFragment, LoginBinding binding) {
    this.account = new Account("tmpUid");
    accountRepository = AccountModel.getInstance();
    this.fragment = loginFragment;
    this.binding = binding;
    this.context = fragment.getActivity();
    initTwitterLogin();
    initFacebookLogin();
  }

  /**
   * Rebuilds the saved-username list and may restore a session. For each stored uid it starts a
   * separate fetch. The fetched account whose uid equals the current uid has its username
   * pre-filled and its password emptied. If that account also has an access token, initAccountData
   * resumes the session without a button press.
   */
  private void loadAccounts() {
    // The list is cleared first because the fetches below only append to it.
    accountNames.clear();

    accountLiveData.set(account);

    binding.loginScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    binding.loginScrollView.setHorizontalScrollBarEnabled(false);
    messageLiveData.set(fragment.getString(R.string.account) + "/" + fragment.getString(R.string.str_email_label));

    CurrentUidModel.getInstance().loadCurrentUid(
        new DefaultSubscriber<CurrentUid>() {
          @Override
          public void onNext(CurrentUid currentUid) {
            List<String> list_uid = currentUid.getUid_list();
            final String uid = currentUid.getUid();
            for (int i = 0; i < list_uid.size(); i++) {
              accountRepository.fetchAccountByUid(list_uid.get(i), new DefaultSubscriber<Account>() {
                @Override
                public void onNext(Account item) {
                  super.onNext(item);
                  // A blank current uid or "tmpUid" means no one was signed in, so nothing is
                  // pre-filled or resumed. The fetched names are still collected below.
                  if (!TextUtil.isBlank(uid) && !"tmpUid".equals(uid)) {
                    if (uid.equals(item.getUid())) {
                      // A platform-generated name such as "fb_123" is not put in the username box.
                      // Only a plain non-empty name like "alice" is.
                      if (!TextUtils.isEmpty(item.getUsername()) &&
                          !item.getUsername().startsWith("fb_") && !item.getUsername().startsWith(
                          "tw_") && !item
                              .getUsername().startsWith("qq_") && !item.getUsername().startsWith(
                          "wc_")) {
                        account.setUsername(item.getUsername());
                      }
                      account.setPassword("");
                      accountLiveData.set(account);
                      if (!TextUtil.isBlank(item.getAccess_token())) {
                        // 根据当前值进行初始化，并对小手表用户数据同步
                        initAccountData();
                      }
                    }
                  }
                  // Runs for every fetched account, matching or not, so the bound views refresh as
                  // each result arrives.
                  accountLiveData.notifyChange();
                  // Uses the same prefix filter as above. For example, "tw_9" is skipped and "bob"
                  // is added to the dropdown list.
                  if (!item.getUsername().startsWith("fb_") &&
                      !item.getUsername().startsWith("tw_") && !item
                          .getUsername().startsWith("qq_") && !item.getUsername().startsWith(
                      "wc_")) {
                    accountNames.add(item.getUsername());
                  }
                }

                // A failed fetch for one uid is ignored, so that account is simply missing from
                // the list.
                @Override
                public void onError(Throwable e) {
                }
              });
            }
            // This notification does not wait for the per-uid fetches started above. Their own
            // notifyChange calls cover later arrivals.
            accountLiveData.notifyChange();
          }

          @Override
          public void onError(Throwable e) {
          }
        });
  }

  /**
   * Leaves the field set, unlike cancelProgress, so a later onReactivated can show the same dialog
   * again.
   */
  final void dismissProgress() {
    if (null != progressDialog) {
      progressDialog.dismiss();
    }
  }

  /**
   * Checks the network and input, shows a wait dialog, disables the button and sends the
   * credentials. On a valid response it either asks for reactivation or goes on to loginWithToken.
   * Clicks within 3 seconds of the previous one are dropped by DebouncedClickListener.
   */
  public View.OnClickListener getLoginClickListener() {
    return new DebouncedClickListener() {
      @Override
      public void onClickDebounced(View view) {
        // The network check comes before validation. Its dismissProgress call also closes any
        // dialog left over from an earlier attempt.
        if (!NetworkUtil.isNetworkAvailable(context)) {
          Toast.makeText(context, context.getResources().getString(
              R.string.str_network_no_connection), Toast.LENGTH_SHORT).show();
          dismissProgress();
          return;
        }

        // Input is trimmed, so a field containing only spaces counts as empty and is rejected
        // below.
        username = binding.usernameEdit.getText().toString().trim();
        password = binding.passwordEdit.getText().toString().trim();

        if (username.isEmpty()) {
          Toast.makeText(context, context.getResources().getString(
              R.string.account_is_empty), Toast.LENGTH_SHORT).show();
          return;
        } else if (password.isEmpty()) {
          Toast.makeText(context, context.getResources().getString(
              R.string.password_is_empty), Toast.LENGTH_SHORT).show();
          return;
        }
        // The dialog is created only after validation, so the early returns above never leave a
        // dialog open.
        progressDialog = ProgressDialog.show(context, null, context.getResources().getString(
            R.string.logging_please_wait));

        account.setUsername(username);
        account.setPassword(password);
        // The button is disabled and greyed for the whole request. Each failure path restores it
        // to enabled and blue.
        binding.loginButton.setEnabled(false);
        binding.loginButton.setBackgroundColor(fragment.getResources().getColor(R.color
            .btn_background_grey));
        // Inside this callback, the parameter account hides the field and means the server's
        // response, not the object that was sent.
        accountRepository.login(account, new DefaultSubscriber<Account>() {
          @Override
          public void onNext(final Account account) {
            dismissProgress();
            String access_token = account.getAccess_token();
            Log.d(ApiClient.class.getSimpleName(), "onClickLogin AUTHORIZATION_VALUE received: " + !TextUtil.isBlank(access_token));
            // Success needs both the SUCCESS error id and a non-blank token. A SUCCESS reply with
            // an empty token matches neither INVALID nor NOT_FOUND, so it ends in the last branch
            // and shows the server's error_msg.
            if (account.getError_id() == ErrorCode.SUCCESS.getValue() && !TextUtil.isBlank(access_token)) {
              // login success
              // 账号有效期结束了就去验证用户隐私
              if (account.getAccount_expired_time() != 0) {
                // loginWithToken then runs only if the user reactivates the account in the dialog.
                checkPrivacyForLogin(account);
              } else {
                loginWithToken(account);
              }
            } else {
              if (account.getError_id() == ErrorCode.INVALID.getValue()) {
                Toast.makeText(AndroidApplication.getAppInstance(), R.string.username_password_not_match, Toast.LENGTH_SHORT).show();
              } else if (account.getError_id() == ErrorCode.NOT_FOUND.getValue()) {
                Toast.makeText(AndroidApplication.getAppInstance(), R.string.username_does_not_exist, Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(AndroidApplication.getAppInstance(), account.getError_msg(), Toast.LENGTH_SHORT).show();
              }
              binding.loginButton.setEnabled(true);
              binding.loginButton.setBackgroundColor(fragment.getResources().getColor(R.color.btn_background_blue));
              progressDialog = null;
            }
          }

          @Override
          public void onError(Throwable e) {
            dismissProgress();
            Toast.makeText(AndroidApplication.getAppInstance(), R.string.login_failed, Toast
                .LENGTH_SHORT).show();
            binding.loginButton.setEnabled(true);
            binding.loginButton.setBackgroundColor(fragment.getResources().getColor(R.color.btn_background_blue));
            progressDialog = null;
          }

          @Override
          public void onCompleted() {
            super.onCompleted();
          }
        });
      }
    };
  }

  /**
   * Used by platform logins; onReactivated continues with loginWithAccount. The root URL is the
   * base URL cut before "/v1.0/". For example, "a/b/v1.0/c" becomes "a/b", and a base URL without
   * that segment is used whole.
   */
  private void verifyPrivacy(final Account account) {
    String baseUrl = ApiClient.baseUrl;
    String rootUrl = baseUrl.contains("/v1.0/") ?
        baseUrl.substring(0, baseUrl.indexOf("/v1.0/")) : baseUrl;

    UnregisterRequest cancelPrivacyReq = new UnregisterRequest();
    // Kept in a field so that cancelLogin can dismiss it.
    reactivateDialog = new ReactivateAccountDialog(this.context, rootUrl,
        3, account.getAccess_token(), account.getUid(), cancelPrivacyReq, new ReactivateAccountDialog.ReactivateListener() {
      @Override
      public void onReactivated() {
        // The caller dismissed this dialog but kept the reference, so it can be shown again while
        // the login continues.
        if (progressDialog != null)
          progressDialog.show();

        loginWithAccount(account);
      }

      @Override
      public void onCancelled() {
        // The singleton's token is cleared before logout. The app exits only when logout delivers
        // onNext; onError only logs.
        AccountModel.getInstance().getAccount().setAccess_token("");
        AccountModel.getInstance().logout(AccountModel.getInstance().getAccount(), new DefaultSubscriber<NetStatus>() {
          @Override
          public void onError(Throwable e) {
            Log.i("LoginFragmentViewModel", "onError: " + e.getMessage());
            super.onError(e);
          }

          @Override
          public void onNext(NetStatus netStatus) {
            super.onNext(netStatus);
            Log.i("LoginFragmentViewModel", "onNext: ");
            ActivityTracker.getInstance().exitApp(context);
          }
        });
      }
    });
  }

  /**
   * Copies the server reply into the shared account, then fetches full details. A complete profile
   * goes to initAccountData; otherwise the personal-info screen opens with any nickname and
   * profile already known.
   */
  private void loginWithAccount(Account serverAccount) {
    new AccountMapper();
    AccountMapper.copyAccount(serverAccount, this.account);
    // Only null is rejected here, so an empty token still goes on to the detail fetch.
    if (this.account.getAccess_token() != null) {
      Logger.info("LoginFragmentViewModel", "token != null >>>>>>>>>>>>>>>>> login ... ing");
      AccountModel.getInstance().fetchAccountDetails(serverAccount, new DefaultSubscriber<Account>() {
        @Override
        public void onNext(Account item) {
          super.onNext(item);

          dismissProgress();

          // The check uses the freshly fetched details, not the login reply.
          if (isProfileComplete(item)) {
            Logger.debug("LoginFragmentViewModel", "LoginByThreadAccount >>>>>>>>>>>>>>>>> checkProfileInfoIsCompleted = true -- initAccountData()");
            initAccountData();
          } else {
            Logger.debug("LoginFragmentViewModel", "LoginByThreadAccount >>>>>>>>>>>>>>>>>  checkProfileInfoIsCompleted = false -- go to set up personalInfo");
            Intent intent = new Intent(fragment.getActivity(), WifiWatchPersonalInfoActivity.class);
            if (!TextUtils.isEmpty(item.getNickname())) {
              intent.putExtra("nickName", item.getNickname());
            }
            if (!TextUtils.isEmpty(item.getProfile())) {
              intent.putExtra("profile", item.getProfile());
            }
            ActivityLauncher.startActivityWithIntent(WifiWatchPersonalInfoActivity.class, intent);
          }
        }

        @Override
        public void onError(Throwable e) {
          super.onError(e);
          dismissProgress();
          Toast.makeText(AndroidApplication.getAppInstance(), R.string.login_failed, Toast.LENGTH_SHORT).show();
        }
      });
    } else {
      dismissProgress();
      Toast.makeText(AndroidApplication.getAppInstance(), R.string.login_failed, Toast.LENGTH_SHORT).show();
      Logger.info("LoginFragmentViewModel", "token = null ==================>>>>> login failed");
    }
  }

  /**
   * Used by password login. It builds the same dialog as verifyPrivacy, but onReactivated
   * continues with loginWithToken instead of loginWithAccount.
   */
  final void checkPrivacyForLogin(final Account account) {
    String baseUrl = ApiClient.baseUrl;
    String rootUrl = baseUrl.contains("/v1.0/") ?
        baseUrl.substring(0, baseUrl.indexOf("/v1.0/")) : baseUrl;

    UnregisterRequest cancelPrivacyReq = new UnregisterRequest();
    this.reactivateDialog = new ReactivateAccountDialog(this.context, rootUrl,
        3, account.getAccess_token(), account.getUid(), cancelPrivacyReq, new ReactivateAccountDialog.ReactivateListener() {
      @Override
      public void onReactivated() {
        if (progressDialog != null)
          progressDialog.show();

        loginWithToken(account);
      }

      @Override
      public void onCancelled() {
        AccountModel.getInstance().getAccount().setAccess_token("");
        AccountModel.getInstance().logout(AccountModel.getInstance().getAccount(), new DefaultSubscriber<NetStatus>() {
          @Override
          public void onError(Throwable e) {
            Log.i("LoginFragmentViewModel", "onError: " + e.getMessage());
            super.onError(e);
          }

          @Override
          public void onNext(NetStatus netStatus) {
            super.onNext(netStatus);
            Log.i("LoginFragmentViewModel", "onNext: ");
            ActivityTracker.getInstance().exitApp(context);
          }
        });
      }
    });
  }

  /**
   * On error or on completion the dialog is dismissed and its field cleared. On error the
   * login button is also restored.
   */
  final void loginWithToken(Account account) {
    AccountModel.getInstance().fetchAccountDetails(account, new DefaultSubscriber<Account>() {
      @Override
      public void onNext(final Account item) {
        // initAccountData returns after queueing its work on an io thread, so the dismissal in
        // onCompleted does not wait for that work.
        super.onNext(item);
        // 根据当前值进行初始化，并对小手表用户数据同步
        initAccountData();
      }

      @Override
      public void onError(Throwable e) {
        super.onError(e);
        // Restores the button that the login click disabled.
        binding.loginButton.setEnabled(true);
        binding.loginButton.setBackgroundColor(fragment.getResources().getColor(R.color
            .btn_background_blue));
        Toast.makeText(AndroidApplication.getAppInstance(), R.string.login_failed, Toast
            .LENGTH_SHORT).show();
        dismissProgress();
        progressDialog = null;
      }

      @Override
      public void onCompleted() {
        super.onCompleted();
        dismissProgress();
        progressDialog = null;
      }
    });
  }

  /**
   * Shows its own wait dialog, writes platform, openid and secret onto the shared account, and
   * asks the server to log in. Callers fill the openId and secret slots differently. Facebook
   * passes the Graph id and access token, Twitter passes the token and secret, and the web page
   * passes its openid and token.
   */
  public void loginWithPlatform(String platform, String openId, String secret) {
    progressDialog =
        ProgressDialog.show(context, null, context.getResources().getString(
            R.string.logging_please_wait));

    account.setPlatform(platform);
    account.setOpenid(openId);
    account.setSecret(secret);
    accountRepository.loginByOtherPlatform(account, new DefaultSubscriber<Account>() {
      @Override
      public void onNext(Account item) {
        // Only the error id is checked here. A missing token is caught later by loginWithAccount.
        if (ErrorCode.SUCCESS.getValue() == item.getError_id()) {
          if (item.getAccount_expired_time() != 0) {// 账号有效期结束了就去验证用户隐私
            // The dialog is dismissed but kept, so it can be shown again after reactivation.
            dismissProgress();
            verifyPrivacy(item);
          } else {
            loginWithAccount(item);
          }
        } else {
          dismissProgress();
          Logger.info("LoginFragmentViewModel", "account.getError_id() !=0 ==================>>>>> login failed");
          Toast.makeText(AndroidApplication.getAppInstance(), R.string.login_failed, Toast
              .LENGTH_SHORT).show();
        }

      }

      @Override
      public void onError(Throwable e) {
        dismissProgress();
        Logger.info("LoginFragmentViewModel", "onError==================>>>>> login failed");
        // The error also goes to standard output, in addition to the Logger line.
        System.out.print(e.toString());
        Toast.makeText(AndroidApplication.getAppInstance(), R.string.login_failed, Toast
            .LENGTH_SHORT).show();
      }

      @Override
      public void onCompleted() {
        super.onCompleted();
      }
    });
  }


  /**
   * @param account
   * @return 上传到服务器的用户信息是否完整
   */
  private boolean isProfileComplete(Account account) {
    Logger.debug("LoginFragmentViewModel", "nickname = " + account.getNickname()
        + "\n gender = " + account.getGender() + "\n height = " + account.getHeight()
        + "\n weight = " + account.getWeight() + "\n age = " + account.getAge());

    // All five checks must pass: a non-empty nickname and gender, a nonzero height and weight, and
    // a positive birthday. For example, height 170 with weight 0 returns false, which opens the
    // personal-info screen. Age is logged above but not checked.
    return !(account.getNickname().isEmpty() || account.getGender().isEmpty()
        || account.getHeight() == 0 || account.getWeight() == 0 || account.getBirthday() <= 0);
  }

  /**
   * Marks the account as logged in and copies the uid into the selected device. It then branches
   * on device type off the main thread. KID_WATCH and CONNECT_WATCH both refetch account details
   * and the device list. WIFI_WATCH starts sync services on the UI thread. Any other type, or
   * null, stops after the flag and device id.
   */
  private void initAccountData() {
    AccountModel.getInstance().setLoggedIn(true);
    // The chosen device's id is the uid, as CurrentUidModel sets it when it restores a session.
    AccountModel.getInstance().getAccount().getSelectDevice().setDevice_id(AccountModel.getInstance().getUid());
    // observeOn(Schedulers.io()) runs the lambda on an io thread, so the caller returns at once.
    Observable.just(true).observeOn(Schedulers.io()).subscribe(o -> {
      DeviceType deviceType = AccountModel.getInstance().getDeviceType();

      final CurrentUid currentUid = CurrentUidModel.getInstance().getCurrentUid();

      if (deviceType == DeviceType.KID_WATCH) {
        // Both subscribers here override nothing, so no code in this class reacts to these results
        // or their errors.
        AccountModel.getInstance().fetchAccountDetails(account, new DefaultSubscriber<Account>() {
        });
        DeviceModel.getInstance().loadDeviceList(
            new DefaultSubscriber<List<Device>>() {
            });
      } else if (deviceType == DeviceType.CONNECT_WATCH) {
        AccountModel.getInstance().fetchAccountDetails(account, new DefaultSubscriber<Account>() {
        });
        DeviceModel.getInstance().loadDeviceList(
            new DefaultSubscriber<List<Device>>() {
            });
      } else if (deviceType == DeviceType.WIFI_WATCH) {
        // Moves back to the UI thread because starting services and showing a ProgressDialog
        // happen there.
        fragment.getActivity().runOnUiThread(() -> startWifiWatchServices(currentUid));
      }

    });
  }

  /**
   * Starts both sync services and the post-login sync task. It then replaces progressDialog with a
   * new wait dialog, but only while the activity is neither destroyed nor finishing.
   */
  private void startWifiWatchServices(CurrentUid currentUid) {
    ServiceDataSyncService.startLogin(fragment.getActivity());
    CloudDataSyncService.startLogin(fragment.getActivity());
    executeTask(new LoginSuccessSyncTask(fragment.getActivity()));
    if (!fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing())
      progressDialog = ProgressDialog.show(context, null, context.getResources().getString(
          R.string.login_wait_content));
  }

  @SuppressLint("NewApi")
  private void executeTask(BaseSyncTask task) {
    // An AsyncTask can run only once, so a task that is not PENDING, or a null task, is skipped.
    if (task == null || task.getStatus() != AsyncTask.Status.PENDING) {
      return;
    }
    // From HONEYCOMB on, the thread pool executor lets this task run alongside other AsyncTasks
    // instead of queueing behind them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      task.execute();
    }
  }

  /**
   * Switches the password field to visible text. It also shows the register button and hides the
   * Twitter icon; getHidePasswordListener reverses all three.
   */
  public View.OnClickListener getShowPasswordListener() {
    return view -> {
      binding.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      binding.registerButton.setVisibility(View.VISIBLE);
      binding.twitterIconButton.setVisibility(View.GONE);
    };
  }

  public View.OnClickListener getClearUsernameListener() {
    return view -> binding.usernameEdit.setText("");
  }

  public View.OnClickListener getPrivacyListener() {
    // Request code 0x68 is the one handleActivityResult sends to handleRequestResult. That method
    // acts on result codes 0x65 and 0x66.
    return view -> DataPrivacyActivity.start(fragment, 0x68, 0x65, 0x66, 0x67);
  }

  public View.OnClickListener getForgotPasswordListener() {
    return view -> ActivityLauncher.startActivity(RetrievePasswordActivity.class);
  }

  /**
   * Creates the popup on the first tap, sized to the username box plus the two platform buttons,
   * and toggles it on every later tap. setItems is called only at creation.
   */
  public View.OnClickListener getAccountDropdownListener() {
    return v -> {
      if (menuPopup != null) {
        if (menuPopup.isShowing()) {
          menuPopup.dismiss();
        } else {
          menuPopup.show();
        }
      } else {
        // For example, widths of 600, 80 and 80 px give a popup 760 px wide.
        final int popWidth = binding.usernameEdit.getWidth() + binding.facebookButton.getWidth()
            + binding.googleButton.getWidth();
        menuPopup = new UserListPopup(fragment.getActivity(),
            binding.usernameEdit, binding.passwordEdit, popWidth);
        menuPopup.setItems(accountNames);
        menuPopup.show();
      }
    };
  }

  public View.OnClickListener getHidePasswordListener() {
    return view -> {
      binding.registerButton.setVisibility(View.GONE);
      binding.twitterIconButton.setVisibility(View.VISIBLE);
      binding.passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
    };
  }

  public View.OnClickListener getFacebookLoginListener() {
    return view -> {
      // login with Facebook
      loginPlatform = "facebook";
      LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList
          ("email", "public_profile", "user_friends"));
    };
  }

  public View.OnClickListener getGoogleClickListener() {
    return view -> {
      // Set before the page opens so handleActivityResult hands the page's body to the platform
      // login.
      loginPlatform = "google";
      Intent intent = new Intent(context, CloudThirdWebActivity.class);
      intent.putExtra("url", CloudThirdWebActivity.loginPage(context, "/account/thirdParty?platform=google"));
      fragment.startActivityForResult(intent, 0x69);
    };
  }

  public View.OnClickListener getTwitterLoginListener() {
    return view -> {
      // Only sets the routing value, so later activity results are passed to twitterLoginButton.
      loginPlatform = "twitter";
    };
  }


  /**
   * After Facebook sign-in succeeds, this asks the Graph API for "/me". It uses the returned name
   * as the username, the id as openId and the current access token as the secret. A missing "id"
   * throws JSONException, which is swallowed with no message. A response with no JSON body leads
   * to the NullPointerException branch, which shows a generic error.
   */
  private void requestFacebookProfile() {
    final String accessToken = AccessToken.getCurrentAccessToken().getToken();
    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me",
        null, HttpMethod.GET,
        new GraphRequest.Callback() {
          public void onCompleted(GraphResponse response) {
            JSONObject json = response.getJSONObject();

            try {
              String userName = json.optString("name");
              json.optString("picture");
              account.setUsername(userName);
              loginPlatform = "facebook";
              String uid = json.getString("id");
              loginWithPlatform(loginPlatform, uid, accessToken);

            } catch (JSONException e) {
            } catch (NullPointerException e) {
              MessageUtil.showMessage(context, R.string.exception);
            }
          }
        });

    request.executeAsync();
  }

  private void initFacebookLogin() {
    // The SDK is initialized before the CallbackManager is created. Both happen in the
    // constructor, before any Facebook button can be tapped.
    FacebookSdk.sdkInitialize(context);
    callbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(callbackManager,
        new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);
          }

          @Override
          public void onCancel() {
          }

          @Override
          public void onError(FacebookException error) {
            // Any message containing "CONNECT" counts as a network error. That substring also
            // appears in both other strings, for example "ERR_INTERNET_DISCONNECTED".
            if (error.getMessage().contains("ERR_INTERNET_DISCONNECTED")
                || error.getMessage().contains("CONNECTION_FAILURE")
                || error.getMessage().contains("CONNECT")) {
              MessageUtil.showMessage(context, R.string.version_check_network_err);
            } else
              MessageUtil.showMessage(context, R.string.exception);
            Log.e("LoginFragmentViewModel", "facebookerror:" + error.getMessage());
          }

          public void handleLoginResult(LoginResult loginResult) {
            requestFacebookProfile();
          }

        });
  }

  private void initTwitterLogin() {
    binding.twitterLoginButton.setCallback(new Callback<TwitterSession>() {
      @Override
      public void success(Result<TwitterSession> result) {
        // The session is read from the session manager rather than from result.
        TwitterSession session =
            Twitter.getSessionManager().getActiveSession();

        TwitterAuthToken authToken = session.getAuthToken();
        String token = authToken.token;
        String secret = authToken.secret;
        String tokenPair = token + "|" + secret;
        String account_id = String.valueOf(session.getUserId());

        loginPlatform = "twitter";
        account.setUsername(session.getUserName());
        // The Twitter token takes the openId slot and the token secret takes the secret slot.
        loginWithPlatform(loginPlatform, token, secret);
        Log.v("LoginFragmentViewModel", "Twitter login token received");
      }

      @Override
      public void failure(TwitterException exception) {
        Logger.error("LoginFragmentViewModel", "failure: twitter: " + exception.getMessage());
        // Only a failure whose message contains this phrase shows a notice. Any other failure is
        // only logged.
        if (exception.getLocalizedMessage().contains("unable to complete the action")) {
          MessageUtil.showMessage(fragment.getContext(), R.string.ep_friend_request_cancel);
        }
      }
    });
  }

  /**
   * Results are routed by loginPlatform, which only ever becomes "facebook", "twitter" or "google"
   * and is never reset. A 0x68 result always goes to handleRequestResult, whatever the platform.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d("LoginFragmentViewModel", "onActivityResult ");
    if (requestCode == 0x68) {
      this.handleRequestResult(resultCode);
    } else if (loginPlatform.equals("facebook")) {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    } else if (loginPlatform.equals("twitter")) {
      binding.twitterLoginButton.onActivityResult(requestCode, resultCode, data);
    } else if (loginPlatform.equals("google")) {
      // A null Intent carries no body, so no login is attempted.
      if (data != null) {
        loginWithThirdWebBody(data.getStringExtra("body"));
      }
    } else {
      switch (requestCode) {
        case 0x68:
          this.handleRequestResult(resultCode);
          break;
      }
    }
  }

  /**
   * The body of the cloud's third-party sign-in page: status 1 carries the platform, the user's
   * openid and name and the platform's token. Any other body (a failed or left sign-in) logs no
   * one in; the page has already said so.
   */
  private void loginWithThirdWebBody(String body) {
    try {
      JSONObject json = new JSONObject(body);
      // optInt gives 0 when "status" is missing, so such a body is ignored. If status is 1 but
      // "openid" is missing, getString throws after the username was already set. The exception is
      // logged below and no login happens.
      if (json.optInt("status") == 1) {
        account.setUsername(json.optString("name"));
        loginWithPlatform(json.getString("platform"), json.getString("openid"), json.getString("token"));
      }
    } catch (JSONException e) {
      Log.d("LoginFragmentViewModel", "third-party sign-in left: " + e.getMessage());
    }
  }

  /**
   * Result 0x65 opens registration and 0x66 exits the app. Any other result code does nothing.
   */
  private void handleRequestResult(int resultCode) {
    switch (resultCode) {
      case 0x65: {
        this.context.startActivity(new Intent(this.context, RegisterActivity.class));
        break;
      }

      case 0x66: {
        ActivityTracker.getInstance().exitApp(this.context);
        break;
      }
    }
  }


  /**
   * The only caller of loadAccounts, so the saved-account list stays empty until the host calls
   * this.
   */
  public void refresh() {
    loadAccounts();
  }

  /**
   * Closes and forgets the wait dialog. It leaves the reactivation dialog alone, unlike
   * cancelLogin.
   */
  public void cancelProgress() {
    if (progressDialog != null)
      progressDialog.dismiss();
    progressDialog = null;
  }

  /**
   * Closes both dialogs but does not unsubscribe any pending request. Those callbacks can still
   * run later, and dismissProgress checks for null.
   */
  public void cancelLogin() {
    if (progressDialog != null)
      progressDialog.dismiss();
    progressDialog = null;

    if (this.reactivateDialog != null)
      this.reactivateDialog.dismissDialog();
    this.reactivateDialog = null;
  }

  /**
   * An inner class, so each instance holds a reference to its LoginViewModel. It drops any click
   * that comes within 3000 ms of the previous click.
   */
  public abstract class DebouncedClickListener implements View.OnClickListener {
    public long lastClickTime;

    @Override
    public void onClick(View v) {
      if (isDoubleClick()) return;
      onClickDebounced(v);
    }

    public boolean isDoubleClick() {
      // The time is updated even for dropped clicks, so steady tapping stays blocked. For example,
      // clicks at 10000, 12000 and 14500 ms pass, drop and drop. The first click compares against
      // 0 and always passes.
      long interval = System.currentTimeMillis() - lastClickTime;
      lastClickTime = System.currentTimeMillis();
      return interval < 3000L;
    }

    public abstract void onClickDebounced(View view);
  }

}
