/*
 * Declares the Retrofit endpoints of the remote service, and each one returns an RxJava Observable
 * of the raw response body for callers to parse themselves. Every call takes its own header map.
 * Form-encoded POSTs send their parameters as fields, and the GET calls send them as query
 * parameters, all resolved against the base URL the Retrofit instance is built with.
 */
package com.prinono.callfree.network.api;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit builds the implementation; with an RxJava call adapter, each request runs when its
 * Observable is subscribed, not when the method is called.
 */
public interface ApiService {
    /**
     * Field and query map values are sent as their string forms, and Retrofit rejects null keys or
     * values in these maps.
     */
    @FormUrlEncoded
    @POST("login.php")
    Observable<ResponseBody> login(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("get_token.php")
    Observable<ResponseBody> getToken(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("judge_users.php")
    Observable<ResponseBody> judgeUsers(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("get_receive_sms.php")
    Observable<ResponseBody> getReceiveSms(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("getPackageLeft.php")
    Observable<ResponseBody> getPackageLeft(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("hangup_call.php")
    Observable<ResponseBody> hangupCall(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("get_miss_call.php")
    Observable<ResponseBody> getMissCall(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    /**
     * Unlike most calls here, params go into the URL query string, so their values appear in the
     * request URL rather than in the body.
     */
    @GET("tw_send_sms.php")
    Observable<ResponseBody> sendSms(@HeaderMap Map<String, String> headers, @QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("iap_new.php")
    Observable<ResponseBody> iapPurchase(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("subscription.php")
    Observable<ResponseBody> subscription(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("invite_frd.php")
    Observable<ResponseBody> inviteFriend(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("renew_num.php")
    Observable<ResponseBody> renewNumber(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("check_DB_version.php")
    Observable<ResponseBody> checkDbVersion(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("login_acct.php")
    Observable<ResponseBody> loginAccount(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("credit_record.php")
    Observable<ResponseBody> creditRecord(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("device_loginacct_new.php")
    Observable<ResponseBody> deviceLoginAcct(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    /**
     * No path is given, so the address comes from test_url, which takes the place of a path
     * resolved against the base URL.
     */
    @POST
    @Deprecated
    @FormUrlEncoded
    Observable<ResponseBody> postToUrl(@Url String test_url, @HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    /**
     * Posts to the same path as deviceLoginAcct, so the two differ only in the maps that callers
     * pass.
     */
    @Deprecated
    @FormUrlEncoded
    @POST("device_loginacct_new.php")
    Observable<ResponseBody> deviceLoginAcctV2(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    /**
     * Another GET call, so params travel as query parameters.
     */
    @GET("tw_search_num.php")
    Observable<ResponseBody> searchNumber(@HeaderMap Map<String, String> headers, @QueryMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("tw_create_num.php")
    Observable<ResponseBody> createNumber(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("number_supplement.php")
    Observable<ResponseBody> supplementNumber(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);
}
