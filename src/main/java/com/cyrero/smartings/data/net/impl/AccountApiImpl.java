/*
 * Implements the account service by running blocking ApiClient calls inside RxJava Observables.
 * Every public method follows one path: check connectivity, send the request, reject a blank
 * response, parse it with entityJsonMapper, then emit one value and complete; failures arrive
 * through onError. Six of the eight parse the reply to an AccountEntity, merge it into the
 * caller's entity with copyMatchingFields, and copy that again into a fresh Account for the UI, so
 * the caller's AccountEntity is changed as a side effect. The private helpers at the end hold each
 * endpoint path and the HTTP call style used for it.
 */
package com.cyrero.smartings.data.net.impl;

import android.content.Context;

import com.cyrero.smartings.data.exception.ErrorCodeException;
import com.cyrero.smartings.data.exception.MessageException;
import com.cyrero.smartings.data.exception.WrappedException;
import com.cyrero.smartings.data.entity.AccountEntity;
import com.cyrero.smartings.data.entity.mapper.EntityJsonMapper;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.entity.tmp.NetStatus;
import com.cyrero.smartings.data.net.AccountService;
import com.cyrero.smartings.data.net.ApiClient;
import com.cyrero.smartings.data.net.ApiHelper;
import com.cyrero.smartings.data.uiEntity.Account;
import com.cyrero.smartings.util.TextUtil;
import com.google.gson.Gson;

import java.net.MalformedURLException;

import rx.Observable;
import rx.Subscriber;

public class AccountApiImpl extends RestApiImpl<AccountEntity> implements AccountService {

	@SuppressWarnings("unused")
	private static final String TAG = "AccountApiImpl";

	public AccountApiImpl(Context context, EntityJsonMapper<AccountEntity> jsonMapper) {
		super(context, jsonMapper);
	}

	@Override
	public Observable<Account> getAccountById(final AccountEntity accountM) {
		// The body runs again on each subscription, so every subscribe sends a new request on the
		// thread that subscribes.
		return Observable.create(new Observable.OnSubscribe<Account>() {
			@Override
			public void call(Subscriber<? super Account> subscriber) {
				// isThereInternetConnection comes from RestApiImpl; when it reports no connection,
				// no request is made and a MessageException is signalled instead.
				if (isThereInternetConnection()) {
					try {
						String responseEntity = getAccountDetailsFromApi(accountM.getEntityId());
						if(!TextUtil.isBlank(responseEntity)){
							// Any exception thrown while parsing or copying is routed to onError
							// by the catch below.
							AccountEntity entity= entityJsonMapper.transformEntity(responseEntity,AccountEntity.class);

							// Response fields that are null do not overwrite accountM, so values
							// sent in the request survive; the merged entity is then copied into
							// the Account that is emitted, which needs matching setters to receive
							// each value.
							ApiHelper.copyMatchingFields(entity,accountM);
							Account a= new Account();
							ApiHelper.copyMatchingFields(accountM,a);
							subscriber.onNext(a);
							subscriber.onCompleted();
						}else{
							subscriber.onError(new ErrorCodeException("getAccountById: Response is empty!"));
						}
					} catch (Exception e) {
						// The cause of e is wrapped when there is one, otherwise e itself.
						subscriber.onError(new WrappedException(e.getCause() != null ? e.getCause() : e));
					}
				} else {
					subscriber.onError(new MessageException());
				}
			}
		});
	}

	@Override
	public Observable<Account> login(final AccountEntity accountM) {
		return Observable.create(new Observable.OnSubscribe<Account>() {

			@Override
			public void call(Subscriber<? super Account> subscriber) {
				if (isThereInternetConnection()) {
					try {
						// The region lookup uses the email when present, else the username; with
						// neither, login goes ahead without any lookup.
						if(!TextUtil.isBlank(accountM.getEmail())){
							ApiClient.getInstance(ApiClient.baseUrl).requestRegion(accountM.getEmail());
						}else if(!TextUtil.isBlank(accountM.getUsername())){
							ApiClient.getInstance(ApiClient.baseUrl).requestRegion(accountM.getUsername());
						}
						// Gson serializes the whole entity, so every non-null field of accountM
						// goes into the request body, not only the credentials.
						String jsonData = new Gson().toJson(accountM);
						String responseEntity = accountLoginApi(jsonData);
						if(!TextUtil.isBlank(responseEntity)){
							AccountEntity entity= entityJsonMapper.transformEntity(responseEntity,AccountEntity.class);
							ApiHelper.copyMatchingFields(entity,accountM);
							Account a= new Account();
							ApiHelper.copyMatchingFields(accountM,a);

							a.getAccess_token();
							subscriber.onNext(a);
							subscriber.onCompleted();
						}else{
							subscriber.onError(new ErrorCodeException("login: Response is empty!"));
						}
					} catch (Exception e) {
						subscriber.onError(new WrappedException(e.getCause() != null ? e.getCause() : e));
					}
				} else {
					subscriber.onError(new MessageException());
				}
			}});
	}

	@Override
	public Observable<NetStatus> logout(final AccountEntity accountM) {
		return Observable.create(new Observable.OnSubscribe<NetStatus>() {
			@Override
			public void call(Subscriber<? super NetStatus> subscriber) {
				if (isThereInternetConnection()) {
					try {
						String jsonData = new Gson().toJson(accountM);
						String responseEntity = accountLogoutApi(jsonData);
						if(!TextUtil.isBlank(responseEntity)){
							// Logout parses the reply straight into a NetStatus and leaves
							// accountM untouched.
							subscriber.onNext(entityJsonMapper.transformEntity(responseEntity,NetStatus.class));
							subscriber.onCompleted();
						}else{
							subscriber.onError(new ErrorCodeException("logout :Response is empty!"));
						}
					} catch (Exception e) {
						subscriber.onError(new WrappedException(e.getCause() != null ? e.getCause() : e));
					}
				} else {
					subscriber.onError(new MessageException());
				}
			}
		});
	}

	@Override
	public Observable<Account> loginByOtherPlatform(final AccountEntity accountM) {
		return Observable.create(new Observable.OnSubscribe<Account>() {

			@Override
			public void call(Subscriber<? super Account> subscriber) {
				if (isThereInternetConnection()) {
					try {
						// The regional lookup runs only when platform, openid and secret are all
						// non-blank; otherwise the login request is still sent.
						if(!TextUtil.isBlank(accountM.getPlatform()) && !TextUtil.isBlank(accountM
								.getOpenid()) && !TextUtil.isBlank(accountM.getSecret())){
							ApiClient.getInstance(ApiClient.baseUrl).requestRegionAll(
									accountM.getPlatform(), accountM.getOpenid(), accountM.getSecret());
						}
						String jsonData = new Gson().toJson(accountM);
						String responseEntity = accountLoginOtherPlatformApi(jsonData);
						if(!TextUtil.isBlank(responseEntity)){
							AccountEntity entity= entityJsonMapper.transformEntity(responseEntity,AccountEntity.class);
							ApiHelper.copyMatchingFields(entity,accountM);
							Account a= new Account();
							ApiHelper.copyMatchingFields(accountM,a);
							subscriber.onNext(a);
							subscriber.onCompleted();
						}else{
							subscriber.onError(new ErrorCodeException("loginByOtherPlatform: Response is empty!"));
						}
					} catch (Exception e) {
						subscriber.onError(new WrappedException(e.getCause() != null ? e.getCause() : e));
					}
				} else {
					subscriber.onError(new MessageException());
				}
			}});
	}

	@Override
	public Observable<Account> changePassword(final AccountEntity accountM) {
		return Observable.create(new Observable.OnSubscribe<Account>() {

			@Override
			public void call(Subscriber<? super Account> subscriber) {
				if (isThereInternetConnection()) {
					try {
						String jsonData = new Gson().toJson(accountM);
						String responseEntity = accountChangePasswordApi(jsonData);
						if(!TextUtil.isBlank(responseEntity)){
							AccountEntity entity= entityJsonMapper.transformEntity(responseEntity,AccountEntity.class);
							ApiHelper.copyMatchingFields(entity,accountM);
							Account a= new Account();
							ApiHelper.copyMatchingFields(accountM,a);
							subscriber.onNext(a);
							subscriber.onCompleted();
						}else{
							subscriber.onError(new ErrorCodeException("FindPassword: Response is empty!"));
						}
					} catch (Exception e) {
						subscriber.onError(new WrappedException(e.getCause() != null ? e.getCause() : e));
					}
				} else {
					subscriber.onError(new MessageException());
				}
			}});
	}
	@Override
	public Observable<Account> register(final AccountEntity accountM) {
		return Observable.create(new Observable.OnSubscribe<Account>() {

			@Override
			public void call(Subscriber<? super Account> subscriber) {
				if (isThereInternetConnection()) {
					try {
						// Registration takes the same serialize, send and merge path as login,
						// without any region lookup.
						String jsonData = new Gson().toJson(accountM);
						String responseEntity = accountRegisterApi(jsonData);
						if(!TextUtil.isBlank(responseEntity)){
							AccountEntity entity= entityJsonMapper.transformEntity(responseEntity,AccountEntity.class);
							ApiHelper.copyMatchingFields(entity,accountM);
							Account a= new Account();
							ApiHelper.copyMatchingFields(accountM,a);
							subscriber.onNext(a);
							subscriber.onCompleted();
						}else{
							subscriber.onError(new ErrorCodeException("register: Response is empty!"));
						}
					} catch (Exception e) {
						subscriber.onError(new WrappedException(e.getCause() != null ? e.getCause() : e));
					}
				} else {
					subscriber.onError(new MessageException());
				}
			}});
	}

	@Override
	public Observable<Account> getAccessToken(final AccountEntity accountM) {
		return Observable.create(new Observable.OnSubscribe<Account>() {

			@Override
			public void call(Subscriber<? super Account> subscriber) {
				if (isThereInternetConnection()) {
					try {

						// The request carries no body and is sent with postAuth instead of
						// postJson; accountM serves only as the target the response is merged
						// into.
						String responseEntity = refreshAccessTokenApi();
						if(!TextUtil.isBlank(responseEntity)){
							AccountEntity entity= entityJsonMapper.transformEntity(responseEntity,AccountEntity.class);
							ApiHelper.copyMatchingFields(entity,accountM);
							Account a= new Account();
							ApiHelper.copyMatchingFields(accountM,a);
							subscriber.onNext(a);
							subscriber.onCompleted();
						}else{
							subscriber.onError(new ErrorCodeException("getAccessToken: Response is empty!"));
						}
					} catch (Exception e) {
						subscriber.onError(new WrappedException(e.getCause() != null ? e.getCause() : e));
					}
				} else {
					subscriber.onError(new MessageException());
				}
			}});
	}

	@Override
	public Observable<HaveRegisterEntity> checkEmailOrPhoneRegister(final String mInfo) {

		return Observable.create(new Observable.OnSubscribe<HaveRegisterEntity>() {

			@Override
			public void call(Subscriber<? super HaveRegisterEntity> subscriber) {
				if (isThereInternetConnection()) {
					try {
						// mInfo goes into the URL path through formatUrl; a null mInfo becomes ""
						// and yields "account//registered".
						String responseEntity = getCheckPhoneOrEmailApi(mInfo);
						if(!TextUtil.isBlank(responseEntity)){
							// The reply is parsed to HaveRegisterEntity and emitted as is; no
							// Account is built.
							subscriber.onNext(entityJsonMapper.transformEntity(responseEntity,HaveRegisterEntity.class));
							subscriber.onCompleted();
						}else{
							subscriber.onError(new ErrorCodeException("checkEmailOrPhoneRegister: Response is empty!"));
						}
					} catch (Exception e) {
						subscriber.onError(new WrappedException(e.getCause() != null ? e.getCause() : e));
					}
				} else {
					subscriber.onError(new MessageException());
				}
			}});
	}

	//===============private ===========
	private String getAccountDetailsFromApi(String userId) throws MalformedURLException {
		// A null userId becomes "" in formatUrl, and the trailing slash is then dropped, so the
		// request goes to "account".
		ApiClient apiConnection = ApiClient.getInstance(ApiHelper.formatUrl("account/{$1}", userId));
		return apiConnection.get();
	}
	private String accountChangePasswordApi(String jsonData) throws MalformedURLException {
		// Calls that carry JSON are built with getInstanceWithBody and sent with postJson; lookups
		// without a body use getInstance and get.
		ApiClient apiConnection = ApiClient.getInstanceWithBody("account/modifypassword", jsonData);
		return apiConnection.postJson();
	}
	private String accountLoginApi(String jsonData) throws MalformedURLException {
		ApiClient apiConnection = ApiClient.getInstanceWithBody("account/login", jsonData);
		return apiConnection.postJson();
	}
	private String accountLogoutApi(String jsonData) throws MalformedURLException {
		ApiClient apiConnection = ApiClient.getInstanceWithBody("account/logout", jsonData);
		return apiConnection.postJson();
	}
	private String accountLoginOtherPlatformApi(String jsonData) throws MalformedURLException {
		ApiClient apiConnection = ApiClient.getInstanceWithBody("account/tplogin", jsonData);
		return apiConnection.postJson();
	}
	private String accountRegisterApi(String jsonData) throws MalformedURLException {
		ApiClient apiConnection = ApiClient.getInstanceWithBody("account/register", jsonData);
		return apiConnection.postJson();
	}
	private String refreshAccessTokenApi() throws MalformedURLException {
		// refresh_token is the one endpoint posted through postAuth, with no JSON body.
		ApiClient apiConnection = ApiClient.getInstance("account/refresh_token");
		return apiConnection.postAuth();
	}
	private String getCheckPhoneOrEmailApi(String mInfo) throws MalformedURLException {
		ApiClient apiConnection = ApiClient.getInstance(ApiHelper.formatUrl("account/{$1}/registered",mInfo));
		return apiConnection.get();
	}

}
