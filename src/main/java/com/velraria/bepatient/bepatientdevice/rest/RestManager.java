/*
 * Sends the app's HTTP requests to the backend with OkHttp. URLs start from an instance base URL:
 * a fixed test host when Constants.isForTest is set, otherwise the one from MainService's instance
 * service. GET and POST insert "/rest/v2" before the endpoint, while the *_DOC methods append the
 * endpoint directly. Each request method first calls setHeaders, which rebuilds mClient from the
 * "userAgent" and "token" stored in default SharedPreferences, then enqueues the call so the given
 * Callback runs asynchronously. mMainService must be set through init or setService before any
 * request or connectivity check, since URLs, preferences and the connectivity callback all go
 * through it.
 */
package com.velraria.bepatient.bepatientdevice.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RestManager {

    private static final String TAG = RestManager.class.getSimpleName();

    /**
     * Applied only by buildURL, that is by GET and POST.
     */
    private static final String REST_VERSION = "/rest/v2";
    /**
     * Content type for JSON request bodies, also used for the multipart file part.
     */
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");


    /**
     * File name
     */
    private static final String FILENAME = "settings.json";

    /**
     * Body key for data
     */
    private static final String DATA = "data";

    /**
     * Source of system services, preferences, the instance URL and the no-connection callback;
     * replaced by init and setService.
     */
    private MainService mMainService;

    /**
     * OkHttp client that will be used to send REST requests
     */
    private OkHttpClient mClient;


    /**
     * Builds a client that adds a Cookie header "iauth=\"<token>\"" and, when given, a User-Agent,
     * with 60 second connect, write and read timeouts. Every request method calls setHeaders
     * before newCall, so requests go through the client setHeaders builds, and this one is what
     * getClient returns only until the first request.
     */
    public void init(final MainService serviceResponses, final String token, final String userAgent){

        BPLogger.i(TAG, "Initialize RestManager - start"
                + "\nUSER AGENT = " + userAgent);

        this.mMainService = serviceResponses;

        //build client
        this.mClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request ;
                        // header() replaces any existing User-Agent value, while addHeader appends
                        // a Cookie header alongside any already present.
                        if (userAgent != null) {
                            request = original.newBuilder().
                                    addHeader("Cookie", "iauth=\"" + token +"\"")
                                    .header("User-Agent", userAgent)
                                    .build();
                        }
                        else {
                            request = original.newBuilder()
                                    .addHeader("Cookie", "iauth=\"" + token +"\"")
                                    .build();

                        }
                        return chain.proceed(request);
                    }
                }).connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        BPLogger.d(TAG, "Initialize RestManager - end");
    }

    /**
     * True only means getActiveNetworkInfo returned a network; no request is made to the backend.
     * On false it also calls onConnectionNotAvailable before returning.
     */
    public boolean checkInternetConnectivity() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mMainService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean status = activeNetworkInfo != null;
        BPLogger.v(TAG, "checkInternetConnectivity - Is internet connectivity ok ? -> " + String.valueOf(status));

        if (!status){
            mMainService.onConnectionNotAvailable();
        }

        return status;
    }

    void GET(String endpoint, Callback callback){
        Request request = new Request.Builder()
                .url(buildURL(endpoint))
                .build();
        setHeaders();
        mClient.newCall(request).enqueue(callback);
    }

    /**
     * Records the body's byte length in ActivitiesLog before enqueueing, so it counts even if the
     * request later fails. An IOException from contentLength is only printed, and the request is
     * still sent.
     */
    public void POST(String endpoint, JSONObject body, Callback callback){
        RequestBody bodyContent = RequestBody.create(JSON, body.toString());
        Request request = new Request.Builder()
                .url(buildURL(endpoint))
                .post(bodyContent)
                .build();
        try {
            ActivitiesLog.updateBodyBytesSent(bodyContent.contentLength());
        } catch (IOException e) {
            e.printStackTrace();
        }
        setHeaders();
        mClient.newCall(request).enqueue(callback);
    }

    void GET_DOC(String endpoint, Callback callback){
        Request request = new Request.Builder()
                .url(getInstanceURL() + endpoint)
                .build();
        setHeaders();
        mClient.newCall(request).enqueue(callback);
    }

    /**
     * Reads preferences on each call and replaces mClient with a new client that adds
     * "Authorization: basic <token>". A missing token gives "basic null" by string concatenation.
     * Calls already enqueued keep the client they were created from.
     */
    void setHeaders(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mMainService.getApplicationContext());
        final String userAgent = sp.getString("userAgent", null);
        final String token = sp.getString("token", null);
        //build client
        this.mClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request ;
                        if (userAgent != null) {
                            request = original.newBuilder().
                                    addHeader("Authorization", "basic " + token)
                                    .header("User-Agent", userAgent)
                                    .build();
                        }
                        else {
                            request = original.newBuilder().
                                    addHeader("Authorization", "basic " + token)
                                    .build();

                        }
                        return chain.proceed(request);
                    }
                }).connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Unlike POST, the body size is not recorded in ActivitiesLog.
     */
    void POST_DOC(String endpoint, JSONObject body, Callback callback){
        RequestBody bodyContent = RequestBody.create(JSON, body.toString());
        Request request = new Request.Builder()
                .url(getInstanceURL() + endpoint)
                .post(bodyContent)
                .build();
        setHeaders();
        mClient.newCall(request).enqueue(callback);
    }

    void DELETE_DOC(String endpoint, Callback callback){
        Request request = new Request.Builder()
                .url(getInstanceURL() + endpoint)
                .delete()
                .build();
        setHeaders();
        mClient.newCall(request).enqueue(callback);
    }

    /**
     * Sends one multipart form part named "data", with file name "settings.json" and a JSON
     * content type, carrying the given bytes unchanged.
     */
    void POST_CONTENT_DOC(String endpoint, byte[] content, Callback callback){
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart(DATA, FILENAME, RequestBody.create(JSON, content))
                .build();

        Request request = new Request.Builder()
                .url(getInstanceURL() + endpoint)
                .post(body)
                .build();
        setHeaders();
        mClient.newCall(request).enqueue(callback);
    }

    private String getInstanceURL() {
        // The test flag takes precedence over any instance URL held by the instance service.
        if(Constants.isForTest){
            return "https://dev.backend.example";
        } else {
            return mMainService.getInstanceService().getInstanceURL();
        }
    }


    private String buildURL(String endpoint) {
        return buildURL(endpoint, getInstanceURL());
    }

    /**
     * Plain concatenation with no slash handling, so the endpoint needs its leading "/", and the
     * full URL is logged at info level.
     */
    private String buildURL(String endpoint, String instanceUrl) {
        String result = instanceUrl + REST_VERSION + endpoint;
        BPLogger.i(TAG, "buildURL - Result:\n" + result);
        return result;
    }

    /**
     * Swaps the service reference only; the client is rebuilt on the next request through
     * setHeaders.
     */
    public void setService(MainService mainService){
        mMainService = mainService;
    }

    /**
     * Returns whatever client is current: the init client until the first request, then the one
     * the latest setHeaders call built.
     */
    public OkHttpClient getClient() {
        return mClient;
    }



}
