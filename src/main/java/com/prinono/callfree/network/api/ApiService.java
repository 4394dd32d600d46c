package com.prinono.callfree.network.api;

import h.a.l_2;

import java.util.Map;

import l.e0;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Relative paths resolve against the base URL configured in Retrofit. Retrofit rejects null keys
 * or values in the header, field and query maps.
 */
public interface ApiService {
    /**
     * Form-encoded POST, so the params map is sent in the request body rather than the URL.
     */
    @FormUrlEncoded
    @POST("login.php")
    l_2<e0> login(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("get_token.php")
    l_2<e0> getToken(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("judge_users.php")
    l_2<e0> judgeUsers(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("get_receive_sms.php")
    l_2<e0> getReceiveSms(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("getPackageLeft.php")
    l_2<e0> getPackageLeft(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("hangup_call.php")
    l_2<e0> hangupCall(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("get_miss_call.php")
    l_2<e0> getMissCall(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    /**
     * A GET, unlike most calls here, so params go into the query string and appear in the URL.
     */
    @GET("tw_send_sms.php")
    l_2<e0> sendSms(@HeaderMap Map<String, String> headers, @QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("iap_new.php")
    l_2<e0> iapPurchase(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("subscription.php")
    l_2<e0> subscription(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("invite_frd.php")
    l_2<e0> inviteFriend(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("renew_num.php")
    l_2<e0> renewNumber(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("check_DB_version.php")
    l_2<e0> checkDbVersion(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("login_acct.php")
    l_2<e0> loginAccount(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("credit_record.php")
    l_2<e0> creditRecord(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("device_loginacct_new.php")
    l_2<e0> deviceLoginAcct(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @POST
    @Deprecated
    @FormUrlEncoded
    l_2<e0> postToUrl(@Url String test_url, @HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    /**
     * Same path as deviceLoginAcct; the two differ only in method name.
     */
    @Deprecated
    @FormUrlEncoded
    @POST("device_loginacct_new.php")
    l_2<e0> deviceLoginAcctV2(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @GET("tw_search_num.php")
    l_2<e0> searchNumber(@HeaderMap Map<String, String> headers, @QueryMap Map<String, Object> params);

    @Deprecated
    @FormUrlEncoded
    @POST("tw_create_num.php")
    l_2<e0> createNumber(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("number_supplement.php")
    l_2<e0> supplementNumber(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);
}
