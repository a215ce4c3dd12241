/*
 * Runs blocking HTTP calls over one shared OkHttp client, with token, secret, host and language
 * kept in static fields that every instance reads. init builds that client from a Context. Callers
 * then take a fresh instance from getInstance or getInstanceWithBody and call one verb method.
 * Each verb first waits for the token once, then sends Authorization and Accept-Language headers
 * on the calling thread. It returns the body text, or emptyString on failure. execute instead
 * returns the raw Response or null, and TLS setup picks a socket factory by API level.
 */
package com.cyrero.smartings.data.net;

import android.content.Context;
import android.os.Build;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.cyrero.smartings.data.entity.FileEntity;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.util.ConstantsCommon;
import com.cyrero.smartings.util.LoggerInterceptor;
import com.cyrero.smartings.util.MultProcessPrefrecenSharedUtil;
import com.cyrero.smartings.util.SSLSocketFactoryCompat;
import com.cyrero.smartings.util.TextUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.https.HttpsUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Each getInstance call builds its own instance with its own url, and getInstanceWithBody
 * also gives it its own jsonBody, so callers do not share a target.
 */
public class ApiClient {
    public static String signPrefix                  = "sign=";
    public static String timestampPrefix             = "timestamp=";
    public static String newTokenPrefix              = "newtoken=";

    /**
     * Sent as the Accept-Language header value on every request. setLanguage replaces it, and the
     * new value also applies to instances already built, since it is read when the request is
     * assembled.
     */
    public static String language                    = "en";                // language for return message
    /**
     * Relative urls given to the constructors are appended to this. setDomain and setToken replace
     * it, but it is read only at construction, so an instance already built keeps its old target.
     */
    public static String baseUrl                     = "http://www.api-server.example/v1.0//";

    public static String testUserJson                = "{" +
            "\"uid\":\"15545197900932998550\"," +
            "\"username\":\"FactoryTest\"," +
            "\"password\":\"PASSWORD_PLACEHOLDER\"," +
            "\"nickname\":\"Echo\"," +
            "\"profile\":\"7,c47b0c7314\"," +
            "\"email\":\"user@mail.example\"," +
            "\"phone\":\"10000000000\"," +
            "\"gender\":\"male\"," +
            "\"height\":171," +
            "\"weight\":70," +
            "\"unit_value\":0," +
            "\"birthday\":476985600000," +
            "\"mtime\":1473417279," +
            "\"access_token\":\"ACCESS_TOKEN_PLACEHOLDER\"," +
            "\"expired_at\":1576009013," +
            "\"expired_time\":\"2017-10-09T18:30:13.142861535+08:00\"" +
            "}\n";

    public static String errorResponseJson           = "{" +
            "\"error_id\":\"99\"," +
            "\"error_msg\":\"Http request error!ApiConnection may be is failed or http timeout!\"," +
            "\"error_field\":\"ApiConnection\"" +
            "}\n";

    /**
     * Value every String verb returns when the call throws or the body is blank.
     */
    public static String emptyString                 = "";
    private static ApiClient instance                = null;
    /**
     * Set only by init. getHttpClient reuses it to rebuild the client, and the region methods read
     * preferences with it.
     */
    private static Context appContext                =null;

    /**
     * Holds the NOT_INIT sentinel until setToken runs. awaitTokenInit waits on this value and
     * clears it to an empty string if it is still unset after the wait.
     */
    private static String tokenState                 = "NOT_INIT";

    /**
     * Passed to ApiHelper.buildAuthHeaders by buildAuthHeader on every request except doPostAuth.
     */
    private static String secret                     = "";
    private static String acceptLanguageHeader       = "Accept-Language";
    /**
     * Built from tokenState when the class loads, so it carries the NOT_INIT text until setToken
     * or setTokenType rebuilds it. awaitTokenInit changes tokenState but does not rebuild this
     * header.
     */
    private static String authHeader                 = "key=API_KEY_PLACEHOLDER;token="+tokenState;
    /**
     *      JSON media type for request bodies.
     */
    public static final MediaType jsonMediaType = MediaType
            .parse("application/json; charset=utf-8");

    /**
     * Absolute target, fixed at construction and never changed afterwards.
     */
    private String url             = "";
    /**
     * Null for instances from getInstance. Each body-carrying verb handles a null value in its own
     * way.
     */
    private String jsonBody;

    public static void setDomain(String target){
        baseUrl =  "https://" + target + "/v1.0/";
    }
    /**
     * A null or blank token also resets baseUrl to the default host (the PREFERENCE_DEFAULT_DOMAIN
     * setting, by default the code's host) and writes that host under PREFERENCE_CURRENT_DOMAIN.
     */
    public static void setToken(String target){
        // Stored before the blank check, so a null or blank token is still kept and written into
        // authHeader.
        tokenState = target;
        authHeader                 = "key=API_KEY_PLACEHOLDER;token="+tokenState;
        if(null == target || TextUtil.isBlank(target)){
            // Reads preferences through AccountModel's Context rather than appContext, so this
            // works even before init.
            Context context = AccountModel.getInstance().getContext();
            String host = MultProcessPrefrecenSharedUtil.read(context, ConstantsCommon.PREFERENCE_DEFAULT_DOMAIN, "www.api-server.example");
            setDomain(host);
            MultProcessPrefrecenSharedUtil.write(context , ConstantsCommon.PREFERENCE_CURRENT_DOMAIN  ,  host);
        }
    }
    /**
     * Builds the region lookup address from the PREFERENCE_REGION_DOMAIN setting and fills {$1}
     * with userName through ApiHelper.formatUrl. appContext, which only init sets, is used for the
     * preference read.
     */
    public void  requestRegion(String userName ){
        ApiHelper.formatUrl ("https://" + MultProcessPrefrecenSharedUtil.read(appContext,
                ConstantsCommon.PREFERENCE_REGION_DOMAIN, "www.region-server.example") + "/v1.0/account/{$1}/region", userName);
    }

    /**
     * Uses the same region address as requestRegion, but passes platform, openid and
     * platformSecret to formatUrl against the one {$1} placeholder.
     */
    public void  requestRegionAll(String platform ,String openid,String platformSecret ){
        ApiHelper.formatUrl ("https://" + MultProcessPrefrecenSharedUtil.read(appContext,
                ConstantsCommon.PREFERENCE_REGION_DOMAIN, "www.region-server.example") + "/v1.0/account/{$1}/region", platform,openid,platformSecret);
    }

    public static void setTokenType(int target){
        if(target == 0){
            authHeader                 = "key=API_KEY_PLACEHOLDER;token="+tokenState;
        } else if(target == 1){
            authHeader                 = "key=API_KEY_PLACEHOLDER;token="+tokenState;
        }else if(target == 2){
            authHeader                 = "key=API_KEY_PLACEHOLDER;token="+tokenState;
        }else{
            authHeader                 = "key=API_KEY_PLACEHOLDER;token="+tokenState;
        }
    }
    /**
     * Takes effect on the next request built through buildAuthHeader.
     */
    public static void setSecret(String target){
        secret = target;
    }

    private ApiClient(String urlTarget) throws MalformedURLException {
        if ( urlTarget.startsWith("http://") || urlTarget.startsWith("https://") ){
            this.url = urlTarget;
        }else{
            // relative paths are resolved against baseUrl
            this.url = baseUrl + urlTarget;
        }

    }
    /**
     * Uses the same url rule as the one-argument constructor, and also keeps the body for the
     * body-carrying verbs.
     */
    private ApiClient(String urlTarget , String jsonBody) throws MalformedURLException {
        if ( urlTarget.startsWith("http://") || urlTarget.startsWith("https://") ){
            this.url = urlTarget;
        }else{
            // relative paths are resolved against baseUrl
            this.url = baseUrl + urlTarget;
        }
        this.jsonBody            = jsonBody;
    }

    /**
     * Creates a new instance for each call. Its jsonBody is not set.
     */
    public static ApiClient getInstance(String url) throws MalformedURLException {
        return new ApiClient(url);
    }
    /**
     *   Variant that also stores a JSON body for the request.
    */
    public static ApiClient getInstanceWithBody(String url , String jsonBody) throws MalformedURLException {
        // Each call gets its own instance with its own url and jsonBody.
        return new ApiClient(url , jsonBody);
    }

    public String get(){
        return doGet();
    }
    public String delete(){
        return doDelete();
    }
    public String postJson(){
        return doPostJson();
    }
    public String postAuth(){
        return doPostAuth();
    }
    /**
     * Sends the file as multipart form data and ignores jsonBody.
     */
    public String uploadFile(FileEntity file){
        return postMultipart(file);
    }
    /**
     * Only this method hands back the live Response. The caller owns it and must close it, or the
     * connection stays held.
     */
    public Response execute() {
        return executeRaw();
    }
    public String put(){
        return doPut();
    }
    public String patch(){
        return doPatch();
    }
    private String doGet(){
        // Runs before buildAuthHeader, so a token that setToken stores during the wait is already
        // in the header.
        awaitTokenInit();
        String result           = emptyString;
        String url              = this.url;
        OkHttpClient okHttpClient = getHttpClient();
        // Combines the token header with the ApiHelper parts derived from secret.
        String authHeader             = buildAuthHeader();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Authorization", authHeader)
                .addHeader(acceptLanguageHeader , language)
                .get()
                .build();
        try {
            // Runs synchronously on the current thread. On Android the main thread may not do
            // network I/O, so callers must use a background thread.
            Response response = okHttpClient.newCall(request).execute();
            // Any status code, including an error, yields its body text. Only an exception leaves
            // the empty result.
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            // Runs on every path, so callers get emptyString rather than a blank body whether the
            // call failed or the server sent nothing.
            if (TextUtil.isBlank(result)){
                result             = emptyString;
            }
        }
        return result;
    }
    private String doDelete(){
        awaitTokenInit();
        String result               = emptyString;
        String url                  = this.url;
        OkHttpClient okHttpClient     = getHttpClient();
        String authHeader = buildAuthHeader();
        Request request = null;
        // Only a non-empty jsonBody is attached. Otherwise DELETE goes out without a body, so
        // instances from getInstance also work here.
        if ( jsonBody != null && !jsonBody.isEmpty() ) {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .addHeader("Authorization", authHeader)
                    .addHeader(acceptLanguageHeader , language)
                    .delete(RequestBody.create(jsonMediaType, jsonBody))
                    .build();
        }else{
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .addHeader("Authorization", authHeader)
                    .addHeader(acceptLanguageHeader , language)
                    .delete()
                    .build();
        }
        try {
            Response response = okHttpClient.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            if (TextUtil.isBlank(result)){
                result             = emptyString;
            }
        }
        return result;
    }
    /**
     * Unlike delete(), this sends jsonBody without checking it for null or empty.
     */
    private String doPostJson(){
        awaitTokenInit();
        String result               = emptyString;
        String url                  = this.url;
        String bodyJson             = this.jsonBody;        // get the input json from internal member.
        OkHttpClient okHttpClient     = getHttpClient();
        String authHeader             = this.buildAuthHeader();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Authorization", authHeader)
                .addHeader(acceptLanguageHeader , language)
                .post(RequestBody.create(jsonMediaType, bodyJson))
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            if (TextUtil.isBlank(result)){
                result             = emptyString;
            }
        }
        return result;
    }
    private String doPostAuth(){
        awaitTokenInit();
        String result               = emptyString;
        String url                  = this.url;
        String bodyJson             = this.jsonBody;        // get the input json from internal member.
        OkHttpClient okHttpClient     = getHttpClient();
        // Uses the bare token header without the ApiHelper parts built from secret, unlike the
        // other verbs, which go through buildAuthHeader.
        String authHeader             = ApiClient.authHeader;
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Authorization", authHeader)
                .addHeader(acceptLanguageHeader , language )
                .post(RequestBody.create(jsonMediaType, bodyJson == null ? emptyString : bodyJson))
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            if (TextUtil.isBlank(result)){
                result             = emptyString;
            }
        }
        return result;
    }
    private String doPut(){
        awaitTokenInit();
        String result               = emptyString;
        String url                  = this.url;
        String bodyJson             = this.jsonBody;        // get the input json from internal member.
        OkHttpClient okHttpClient     = getHttpClient();
        String authHeader             = buildAuthHeader();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Authorization", authHeader)
                .addHeader(acceptLanguageHeader , language)
                .put(RequestBody.create(jsonMediaType, bodyJson == null ? emptyString : bodyJson))
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            if (TextUtil.isBlank(result)){
                result             = emptyString;
            }
        }
        return result;
    }
    private String doPatch(){
        awaitTokenInit();
        String result               = emptyString;
        String url                  = this.url;
        // Sends the body given to getInstanceWithBody; an instance from getInstance sends an empty one.
        String bodyJson             = this.jsonBody;
        OkHttpClient okHttpClient     = getHttpClient();
        String authHeader             = buildAuthHeader();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Authorization", authHeader)
                .addHeader(acceptLanguageHeader , language)
                .patch(RequestBody.create(jsonMediaType, bodyJson == null ? emptyString : bodyJson))
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            if (TextUtil.isBlank(result)){
                result             = emptyString;
            }
        }
        return result;
    }
    /**
     *    Executes the request and returns the raw response, or null on failure.
     */
    private Response executeRaw() {
        // Waits for the token like the String verbs, but sends a GET and reports failure as null
        // instead of an empty string.
        awaitTokenInit();
        String url              = this.url;
        OkHttpClient okHttpClient = getHttpClient();
        String authHeader             = buildAuthHeader();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Authorization", authHeader)
                .addHeader(acceptLanguageHeader , language)
                .get()
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            // A response that is not successful is turned into an IOException, so it reaches the same null return as the
            // other failures.
            if (!response.isSuccessful()) {
                // Closed before throwing because this response never reaches the caller.
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            // Only a successful response, status 200 to 299, is returned, and it is still open.
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    private String postMultipart(FileEntity file) {
        awaitTokenInit();
        String result               = emptyString;
        String url                  = this.url;
        // The part's media type is file.getType() plus the suffix. For example, type "image" and
        // name "a.png" give "image/png", while a name without a dot gives just "image".
        final  MultipartBody requestBody =new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("Content-Disposition", "form-data")
                .addFormDataPart("file",file.getFile().getName(),RequestBody.create(
                        MediaType.parse(file.getType()+getFileSuffix(file.getFile().getName())),
                        file.getFile()))
                .build();
        // Uses the same shared client and the secret-based auth header as the JSON verbs.
        OkHttpClient okHttpClient     = getHttpClient();
        String authHeader             = buildAuthHeader();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "multipart/form-data")
                .addHeader("Authorization", authHeader)
                .addHeader(acceptLanguageHeader , language)
                .post(requestBody)
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            if (TextUtil.isBlank(result)){
                result             = emptyString;
            }
        }
        return result;
    }


    /**
     * Takes the text after the last dot with a leading slash. "a.tar.gz" gives "/gz", "a." gives
     * "/", and "a" gives "".
     */
    private  String getFileSuffix(String fileName) {
        int index = fileName.lastIndexOf(".");
        String suffix="";
        if (index < 0) {
            suffix="";
        } else {
            suffix="/"+fileName.substring(index + 1, fileName.length());
        }
        return suffix;
    }
    /**
     * Falls back to init(appContext) when the shared client is missing. If appContext is null,
     * init builds nothing and the second lookup gives the same result as the first.
     */
    private OkHttpClient getHttpClient(){
        OkHttpClient oKhttpClient =  OkHttpUtils.getInstance().getOkHttpClient();
        if(null == oKhttpClient){
            init(appContext);
            oKhttpClient =  OkHttpUtils.getInstance().getOkHttpClient();
            return oKhttpClient;
        }
        return  oKhttpClient;
    }
    /**
     * Joins with no separator: the token text is followed directly by whatever
     * ApiHelper.buildAuthHeaders returns for secret.
     */
    private String buildAuthHeader(){
        return authHeader+ApiHelper.buildAuthHeaders(secret);
    }

    /**
     *    Builds the shared OkHttp client. Global interceptors are added here.
     */
    public static void init(Context context) {
        // Stored before the null check, so init(null) also clears appContext and then builds no
        // client.
        appContext =  context;
        if(null == appContext){
            return;
        }

        // Starts from the library's default SSL params, which one of the two helpers then
        // overwrites.
        HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(null, null, null);
        // Above API 19 a TLSv1.2 context is requested directly. API 19 and below go through
        // SSLSocketFactoryCompat instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            configureTls(sslParams);
        } else {
            configureLegacySsl(sslParams);
        }
        // The 60-second connect, read and write timeouts apply to every verb, since all requests
        // share this client.
        OkHttpClient OKhttp = new OkHttpClient.Builder()
                .addInterceptor(new LoggerInterceptor("API", true)) //自己封装的打印Interceptor
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                .build();
        // Replaces the library's global client, so later getHttpClient calls from any instance get
        // this one.
        OkHttpUtils.initClient(OKhttp);
    }
    /**
     * Checks the token once per request. If tokenState is still NOT_INIT, it sleeps 2000 ms. If
     * the token is still unset after that, it sets tokenState to empty so later calls skip the
     * wait, and a token set during the sleep is kept. An interrupt is printed and leaves
     * tokenState unchanged.
     */
    private void awaitTokenInit(){
        if("NOT_INIT".equals(tokenState)){
            try {
                int interval = 2000;
                Thread.currentThread().sleep(interval);
                if("NOT_INIT".equals(tokenState)){
                    tokenState = "";
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public static void setLanguage(String lang){
        language = lang ;
    }

    /**
     * Errors are only printed and sslParams is left as it was. configureLegacySsl instead rethrows,
     * which makes init fail.
     */
    public static void configureTls(HttpsUtils.SSLParams sslParams){
        try {
            // Builds a TLSv1.2 context with the default trust manager and no client key managers.
            SSLContext sc                      = SSLContext.getInstance("TLSv1.2");
            X509TrustManager trustManager      = defaultTrustManager();
            sc.init(null, new TrustManager[] { trustManager },new SecureRandom());
            sslParams.sSLSocketFactory = sc.getSocketFactory();
            sslParams.trustManager = trustManager;
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (KeyManagementException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void configureLegacySsl(HttpsUtils.SSLParams sslParams){
        try {
            X509TrustManager trustManager      = defaultTrustManager();
            // SSLSocketFactoryCompat receives the same trust manager that is stored beside it in
            // sslParams.
            sslParams.sSLSocketFactory = new SSLSocketFactoryCompat(trustManager);
            sslParams.trustManager = trustManager;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Trust manager backed by the platform's default trust store.
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        // Passing a null KeyStore makes the factory load the platform's default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // Returns the first X509 manager found. If the factory offers none, the exception below
        // propagates to the caller.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }


}
