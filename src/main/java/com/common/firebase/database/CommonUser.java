/*
 * Holds the signed-in account's data behind one process-wide instance. The data comes from two
 * records loaded through TextFunUtils, a TFUserInfo and an AccountKitInfo, plus values in the
 * default SharedPreferences. Both records are static and shared by every caller. Each getter
 * reloads a null record and then copies one field into an instance cache, so a getter keeps
 * returning its last value if no record can be loaded. Setters on record fields change only the
 * cached objects until saveUserInfo writes both back. clearCommonUser drops the records and the
 * singleton, so the next getCurrentUser rebuilds them.
 */
package com.common.firebase.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.modules.entity.TFUserInfo;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;

import app.util.TextUtil;

import java.util.List;

public class CommonUser {
    public static final boolean DBG = false;
    /**
     * Zero default; its string form is used when a stored credit or lucky-earn value is missing.
     */
    public static final long UNKONW_VALUE = 0L;

    public static final String TAG = "CommonUser";
    /**
     * Static so that static methods such as checkCallServices and clearCommonUser can reach it
     * without an instance; loaded lazily from TextFunUtils.
     */
    private static TFUserInfo mUserInfo;
    private static AccountKitInfo mAccountKitInfo;


    /**
     * Nulling sCurrentUser makes the next getCurrentUser build a new instance, which reloads both
     * records and fetches the preferences again; a reference to the old instance still works but
     * shares the now-empty records.
     */
    public static void clearCommonUser() {
        mUserInfo = null;
        mAccountKitInfo = null;
        sCurrentUser = null;
    }

    /**
     * Lazily loads the account record; returns null while TextFunUtils has none.
     */
    public AccountKitInfo getAccountInfo() {
        if(mAccountKitInfo == null) {
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        return mAccountKitInfo;
    }

    /**
     * Unlike the lazy getters, this reloads both records unconditionally, discarding unsaved
     * in-memory edits such as those from setCallCount or setTFPhoneNum.
     */
    public void resetCommonUser() {
        mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        mUserInfo = TextFunUtils.getTextFunInfo();
    }

    /**
     * Persists whichever records are loaded. The user record is wrapped in square brackets, so it
     * is stored as a one-element JSON array, the shape parseInfo reads.
     */
    public void saveUserInfo() {
        if(mAccountKitInfo != null){
            TextFunUtils.saveAccountKitInfo(new Gson().toJson(mAccountKitInfo));
        }

        if(mUserInfo != null){
            StringBuilder builder = new StringBuilder();
            builder.append("[")
                    .append(new Gson().toJson(mUserInfo))
                    .append("]");

            TextFunUtils.saveTextFunInfo(builder.toString());
        }
    }

    /**
     * Needs both records, while isLogin needs only the account record.
     */
    public boolean isEnable () {
        return mUserInfo != null && mAccountKitInfo != null;
    }

    public boolean isLogin() {
        return mAccountKitInfo != null;
    }

    /**
     * A null or empty quick token counts as unlimited; the call goes through the singleton, which
     * first reloads any missing record.
     */
    public boolean isUnlimitedUser () {
        return TextUtils.isEmpty(getCurrentUser().getQuickToken());
    }

    /**
     * Expects info as a JSON array whose first element is the user record. The parsed record
     * replaces the cache even when nothing is saved, and a failed parse leaves mUserInfo null.
     */
    public void setUserInfo(String info) {

        TFUserInfo oldUserInfo = TextFunUtils.getTextFunInfo();
        mUserInfo = parseInfo(info);

        // with stored info present, only save when the parsed info differs from it
        // (TFUserInfo.compareTo gives 1 for equal info and 0 otherwise)
        if(oldUserInfo != null) {
            try {
                if(mUserInfo == null || mUserInfo.compareTo(oldUserInfo) != 0) return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Reached when no stored info exists or the parsed record differs from it. The raw string
        // is saved as given, not the re-serialized record.
        try{
            TextFunUtils.saveTextFunInfo(info);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * volatile so the double-checked locking in getCurrentUser publishes a fully built instance to
     * other threads.
     */
    private static volatile CommonUser sCurrentUser = null;
    /**
     * The instance fields below cache the value each getter last read. Each call overwrites its
     * field whenever the backing record or preference can be read.
     */
    private double mDollars = 0.0;
    private String mFreeNumber = null;
    private String mTFPhoneNumber = null;
    private String mTFCallNum = null;

    private String mTFVerifyNum = null;

    private String mTFDateExpired = null;

    private String mRegUsername = null;
    private String mRegPasswd = null;
    private String mRegAreaCode = null;
    private String mRegPhoneNum = null;

    private String mUid = null;
    private Uri mUserPhotoUri = null;

    private String mLoginTime = null;
    private String mCheckTimes = "";
    private String mCheckCredit = "";
    private String mCurrentCredit = "";
    private boolean mCheckEnable = false;
    private String mInviteQquantity = "";
    private int mSustainedCount = 0;
    private String mInviteCredit = "";
    private String mInviteCode = "";
    private String mNumParam = "";
    private String mDisplayString = "";
    private String mQuickToken = "";
    private String mLoginType = "";
    private String mCallCount = "0";
    private long mDateExpired = 0L;
    private String mTextCount = "0";

    private SharedPreferences mSharedPreferences;

    /**
     * Private, so getCurrentUser is the only way to get an instance; it overwrites the shared
     * static records with freshly loaded ones.
     */
    private CommonUser() {
        mSharedPreferences = SettingsStore.getInstance().getDefaultPrefs();
        mUserInfo = TextFunUtils.getTextFunInfo();
        mAccountKitInfo = TextFunUtils.getAccountKitInfo();
    }

    /**
     * Even after the singleton exists, every call also reloads either record if it is null, for
     * example after setUserInfo stored a null parse result.
     */
    public static CommonUser getCurrentUser() {
        if(sCurrentUser == null) {
            synchronized (CommonUser.class) {
                // The second check inside the lock stops two threads that both saw null from
                // building two instances.
                if(sCurrentUser == null)
                    sCurrentUser = new CommonUser();
            }
        }
        if(mUserInfo == null)
            mUserInfo = TextFunUtils.getTextFunInfo();
        if(mAccountKitInfo == null)
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        return sCurrentUser;
    }

    public static String getTimestampStr(long timeInMillis){
        return TextUtil.formatTimestamp(timeInMillis);
    }

    public static String getTimestampStr(){
        long current = System.currentTimeMillis();
        return TextUtil.formatTimestamp(current);
    }

    /**
     * Refreshes the cached token from the account record on every call. With no record, it returns
     * the value last read or set through setQuickToken, which starts out empty.
     */
    public String getQuickToken() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mQuickToken = mAccountKitInfo.getQuickToken();
        }
        return mQuickToken;
    }

    /**
     * Only the instance copy changes; the next getQuickToken overwrites it whenever an account
     * record exists.
     */
    public void setQuickToken(String quickToken) {
        mQuickToken = quickToken;
    }

    /**
     * Reads the stored credit string, "0" by default. An unparsable value leaves mDollars at its
     * previous value, which starts at 0.0.
     */
    public double getDollars() {
        String price = mSharedPreferences.getString("textfun_account_credit", String.valueOf(UNKONW_VALUE));
        try {
            mDollars = Double.valueOf(price);
        }catch (NumberFormatException e) {
            // just ignore
        }
        return mDollars;
    }

    /**
     * Unlike getDollars, a parse failure returns 0.0 rather than a previously read value.
     */
    public double getLuckEarnToday() {
        String price = mSharedPreferences.getString("pref_textfun_account_lucky_earn_today", String.valueOf(UNKONW_VALUE));
        double earned = 0.0;
        try {
            earned = Double.valueOf(price);
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return earned;
    }

    public String getFreeNumber() {
        if(mUserInfo == null)
            mUserInfo = TextFunUtils.getTextFunInfo();
        if(mUserInfo != null){
            mFreeNumber = mUserInfo.getFreeNumber();
        }
        return mFreeNumber;
    }

    /**
     *
     * 1. call number(buy and vfy)
     * 2. tf number
     * 3. vfy number
     * 4. anonymous
     */
    public String getCallNum(Context mContext){
        // A non-empty call type picks exactly one source. For "buy", an empty phone number falls
        // back to the free number; the "verify" branch takes no fallback.
        String callType = CallUtils.getCallType(mContext);
        if(!TextUtils.isEmpty(callType)){
            if(TextUtils.equals(callType, "buy")){
                mTFCallNum = getTFPhoneNum();
                if(TextUtils.isEmpty(mTFCallNum)){
                    mTFCallNum = getFreeNumber();
                }
            }else if(TextUtils.equals(callType, "verify")){
                mTFCallNum = getTFVerifyNum();
            }else{
                mTFCallNum = "anonymous";
            }
        }else{

            // Without a call type, the first non-empty value among phone, verify and free number
            // wins; for example, an empty phone number with verify number "123" gives "123". Each
            // getter is called again to fetch the value it just checked.
            if(!TextUtils.isEmpty(getTFPhoneNum())){
                mTFCallNum = getTFPhoneNum();
            }else if(!TextUtils.isEmpty(getTFVerifyNum())){
                mTFCallNum = getTFVerifyNum();
            }else if(!TextUtils.isEmpty(getFreeNumber())){
                mTFCallNum = getFreeNumber();
            }else{
                mTFCallNum = "anonymous";
            }
        }

        return mTFCallNum;
    }

    /**
     * Prefers the user record's phone number and falls back to the account record's sub-number
     * when that is empty. If neither record can be loaded, the result is the last value, possibly
     * one set by setTFPhoneNum.
     */
    public String getTFPhoneNum() {
        if(mUserInfo == null)
            mUserInfo = TextFunUtils.getTextFunInfo();
        if(mUserInfo != null){
            mTFPhoneNumber = mUserInfo.getPhone_number();
        }

        if(TextUtils.isEmpty(mTFPhoneNumber)){
            if(mAccountKitInfo == null){
                mAccountKitInfo = TextFunUtils.getAccountKitInfo();
            }
            if(mAccountKitInfo != null){
                mTFPhoneNumber = mAccountKitInfo.getSubNumber();
            }
        }

        return mTFPhoneNumber;
    }

    public String getTFPhoneNum(boolean forcery) {
        if(mUserInfo == null)
            mUserInfo = TextFunUtils.getTextFunInfo();
        if(mUserInfo != null){
            mTFPhoneNumber = mUserInfo.getPhone_number();
        }
        if(TextUtils.isEmpty(mTFPhoneNumber)){
            if(mAccountKitInfo == null){
                mAccountKitInfo = TextFunUtils.getAccountKitInfo();
            }
            if(mAccountKitInfo != null){
                mTFPhoneNumber = mAccountKitInfo.getSubNumber();
            }
        }
        return mTFPhoneNumber;
    }

    /**
     * Writes the number into both cached records. With an existing user record, the change stays
     * in memory until saveUserInfo runs.
     */
    public void setTFPhoneNum(String tfPhoneNumber) {
        mTFPhoneNumber = tfPhoneNumber;
        if(mUserInfo == null)
            mUserInfo = TextFunUtils.getTextFunInfo();
        if(mUserInfo != null){
            mUserInfo.setPhone_number(mTFPhoneNumber);
        }else{
            // No user record could be loaded, so a new record holding only the number is built. It
            // goes through setUserInfo as a one-element array, which saves it because no earlier
            // stored info exists, and the cache is replaced by the parsed copy.
            mUserInfo = new TFUserInfo();
            mUserInfo.setPhone_number(mTFPhoneNumber);
            getCurrentUser().setUserInfo("[" + new Gson().toJson(mUserInfo) + "]");
        }
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mAccountKitInfo.setSubNumber(mTFPhoneNumber);
        }
    }

    /**
     * Same lazy pattern as the other user-record getters: reload the record if it is null, then
     * copy one field into the instance cache.
     */
    public String getSipUsername() {
        if(mUserInfo == null)
            mUserInfo = TextFunUtils.getTextFunInfo();
        if(mUserInfo != null){
            mRegUsername = mUserInfo.getUsername();
        }
        return mRegUsername;
    }

    public String getSipPasswd() {
        if(mUserInfo == null)
            mUserInfo = TextFunUtils.getTextFunInfo();
        if(mUserInfo != null){
            mRegPasswd = mUserInfo.getPassword();
        }
        return mRegPasswd;
    }

    public String getTFDateExpired() {
        if(mUserInfo == null)
            mUserInfo = TextFunUtils.getTextFunInfo();
        if(mUserInfo != null){
            mTFDateExpired = mUserInfo.getDate_expired();
        }
        return mTFDateExpired;
    }

    public String getUid() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mUid = mAccountKitInfo.getUid();
        }
        return mUid;
    }

    /**
     * Cached after the first read, so later calls return the same Uri until setUserPhotoUri
     * replaces it.
     */
    public Uri getUserPhotoUri() {
        if (mUserPhotoUri == null)
            mUserPhotoUri = Uri.parse(mSharedPreferences.getString("textfun_account_avartar", ""));
        return mUserPhotoUri;
    }

    /**
     * Sets the tap-to-get-credit flag only when the balance crosses from above 0.05 to 0.05 or
     * below. For example, stored 0.10 and new 0.03 set it; stored 0.03 and new 0.01 do not.
     */
    public void setDollars(final double dollars) {
        // check whether turn on show tap to get credit indicator
        if(getDollars() > 0.05 && dollars <= 0.05) {
            SettingsStore.getInstance().putBoolean("pref_dial_show_tap_to_get_credit", true);
        }
        // Stored as the double's string form, for example 0.03 becomes "0.03", which getDollars
        // parses back.
        setDollars(String.valueOf(dollars));
    }

    public void setLuckEarnToday(double dollars) {
        setLuckEarnToday(String.valueOf(dollars));
    }

    public void setUserPhotoUri(final Uri uri) {
        // commit writes synchronously before the cache is updated; a null uri throws at toString
        // before anything is stored.
        mSharedPreferences.edit().putString("textfun_account_avartar", uri.toString()).commit();
        mUserPhotoUri = uri;
    }

    /**
     * Check-in and invite values are written through SettingsStore but read from
     * mSharedPreferences on every call, never from the cached field alone.
     */
    public String getCheckTimes() {
        mCheckTimes = mSharedPreferences.getString("pref_textfun_check_time", "");
        return mCheckTimes;
    }

    public void setCheckTimes(String times) {
        SettingsStore.getInstance().putString("pref_textfun_check_time", times);
    }

    public String getCheckCredit() {
        mCheckCredit = mSharedPreferences.getString("pref_textfun_check_credit", "");
        return mCheckCredit;
    }

    public void setCheckCredit(String credit) {
        SettingsStore.getInstance().putString("pref_textfun_check_credit", credit);
    }

    public boolean getCheckEnable() {
        // Defaults to true when the flag has never been set.
        mCheckEnable = mSharedPreferences.getBoolean("pref_textfun_check_enable",true);
        return mCheckEnable;
    }

    public void setCheckEnable(boolean isEnable) {
        SettingsStore.getInstance().putBoolean("pref_textfun_check_enable", isEnable);
    }

    public String getInviteTotal() {
        mInviteQquantity = mSharedPreferences.getString("tf_account_friends_total", "");
        return mInviteQquantity;
    }

    public void setInviteTotal(String total) {
        SettingsStore.getInstance().putString("tf_account_friends_total", total);
    }

    public int getSustainedCount() {
        mSustainedCount = mSharedPreferences.getInt("pref_textfun_check_sustained_time", 0);
        return mSustainedCount;
    }

    public void setSustainedCount(int count) {
        SettingsStore.getInstance().putInt("pref_textfun_check_sustained_time", count);
    }

    public String getInviteCredit() {
        mInviteCredit = mSharedPreferences.getString("tf_account_friends_credits", "");
        return mInviteCredit;
    }

    public void setInviteCredit(String credit) {
        SettingsStore.getInstance().putString("tf_account_friends_credits", credit);
    }

    public String getInviteCode() {
        mInviteCode = mSharedPreferences.getString("tf_account_invite_fri_code", "");
        return mInviteCode;
    }

    public void setInviteCode(String code) {
        SettingsStore.getInstance().putString("tf_account_invite_fri_code", code);
    }

    /**
     * Static and reads only the static account record. It returns true when no record can be
     * loaded; otherwise it returns true only for the one provider string compared here.
     */
    public static boolean checkCallServices() {

        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            return mAccountKitInfo.getProvider().equals("twilio");
        }else{
            return true;
        }
    }
    public String getCallProvider(){
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mCallCount = mAccountKitInfo.getProvider();
        }
        return mCallCount;
    }
    /**
     * Changes only the in-memory account record; saveUserInfo persists it.
     */
    public void setCallProvider(String type){
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mAccountKitInfo.setProvider(type);
        }
    }

    public String getLoginType() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mLoginType = mAccountKitInfo.getType();
        }
        return mLoginType;
    }
    public String getCallCount() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mCallCount = mAccountKitInfo.getCallCount();
        }
        return mCallCount;
    }
    /**
     * When no account record can be loaded, nothing changes, not even the instance copy.
     */
    public void setCallCount(String callCount) {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mCallCount = callCount;
            mAccountKitInfo.setCallCount(callCount);
        }
    }

    /**
     * Returns 0 until some account record has been read.
     */
    public long getDateExpired() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mDateExpired = mAccountKitInfo.getDateExpired();
        }
        return mDateExpired;
    }
    /**
     * Like setCallCount, this is a no-op without an account record and stays in memory until
     * saveUserInfo.
     */
    public void setDateExpired(long mDateExpired) {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            this.mDateExpired = mDateExpired;
            mAccountKitInfo.setDateExpired(mDateExpired);
        }
    }
    public String getTextCount() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mTextCount = mAccountKitInfo.getTextCount();
        }
        return mTextCount;
    }
    /**
     * Same rule as the other account setters: no record means no change.
     */
    public void setTextCount(String textCount) {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            this.mTextCount = textCount;
            mAccountKitInfo.setTextCount(textCount);
        }
    }
    /**
     * Falls back to the quick token when the record gives no num param, so the result can be empty
     * only if the quick token is also empty.
     */
    public String getNumParam() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mNumParam = mAccountKitInfo.getNumParam();
        }
        if(TextUtils.isEmpty(mNumParam)){
            return getQuickToken();
        }
        return mNumParam;
    }
    public String getDisplayString() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mDisplayString = mAccountKitInfo.getDisplayString();
        }
        return mDisplayString;
    }
    public String getRegArea() {
        if(mAccountKitInfo == null){
            mAccountKitInfo = TextFunUtils.getAccountKitInfo();
        }
        if(mAccountKitInfo != null){
            mRegAreaCode = mAccountKitInfo.getArea();
        }
        return mRegAreaCode;
    }
    /**
     * The source depends on login type. The two social login types read the user record's verify
     * number; any other type, including an empty one, reads the account record's area number.
     */
    public String getTFVerifyNum() {
        if(TextUtils.equals(getLoginType(),"google") || TextUtils.equals(getLoginType(),"facebook")){
            if(mUserInfo == null)
                mUserInfo = TextFunUtils.getTextFunInfo();
            if(mUserInfo != null){
                mTFVerifyNum = mUserInfo.getVerify_num();
            }
        }else{
            if(mAccountKitInfo == null){
                mAccountKitInfo = TextFunUtils.getAccountKitInfo();
            }
            if(mAccountKitInfo != null){
                mTFVerifyNum = mAccountKitInfo.getAreaNumber();
            }
        }
        return mTFVerifyNum;
    }

    /**
     * Returns the first element of a JSON array of user records. It returns null for empty input,
     * an empty array, or text Gson cannot parse; a parse failure is only logged.
     */
    private TFUserInfo parseInfo(String info) {
        TFUserInfo userInfo = null;

        try {
            if (!TextUtils.isEmpty(info)) {

                // The anonymous TypeToken subclass keeps the List element type, which Gson needs
                // to build TFUserInfo objects instead of generic maps.
                List<TFUserInfo> userInfos = new Gson()
                        .fromJson(info,
                                new TypeToken<List<TFUserInfo>>() {
                                }.getType());
                if (null != userInfos && userInfos.size() > 0) {
                    userInfo = userInfos.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userInfo;
    }

    /**
     * Writes the raw string without the threshold check that setDollars(double) performs.
     */
    public void setDollars(String dollars) {
        SettingsStore.getInstance().putString("textfun_account_credit", dollars);
    }

    public void setLuckEarnToday(String dollars) {

        SettingsStore.getInstance().putString("pref_textfun_account_lucky_earn_today", dollars);
    }
}
