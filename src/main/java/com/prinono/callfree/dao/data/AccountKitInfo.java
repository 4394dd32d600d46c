package com.prinono.callfree.dao.data;

import android.text.TextUtils;

import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;

/**
 * Login state for one account. The type field separates phone logins from google and facebook
 * logins.
 */
public class AccountKitInfo {
  String Area;
  String AreaNumber;
  String QuickToken;
  String Number;
  String Type; //google| facebook| phone number
  String Uid;
  String Email;

  String subNumber = "";

  String provider = "";

  private String mTextCount = "0";
  private String mCallCount = "0";
  private long mDateExpired = 0;

  public String getArea() {
    return Area;
  }

  public String getAreaNumber() {
    return AreaNumber;
  }

  public String getCallCount() {
    return mCallCount;
  }

  public long getDateExpired() {
    return mDateExpired;
  }

  /**
   * Phone logins show "+" plus the area number, passed through the number formatter. Other logins
   * show the email, which may be null.
   */
  public String getDisplayString() {
    if (isPhoneLogin()) {
      return PhoneNumberUtils2.formatNumber("+" + getAreaNumber());
    }
    return getEmail();
  }

  public String getEmail() {
    return Email;
  }

  /**
   * Phone logins are keyed by number, other logins by uid.
   */
  public String getNumParam() {
    if (isPhoneLogin()) return getNumber();
    return getUid();
  }

  public String getNumber() {
    return Number;
  }

  public String getProvider() {
    return provider;
  }

  /**
   * An empty token falls back to the stored device id and is cached in the field. It stays empty
   * if the store has none, so the store is read again on the next call.
   */
  public String getQuickToken() {
    if (TextUtils.isEmpty(QuickToken)) {
      QuickToken = SettingsStore.getInstance().getString("default_device_id", "");
    }
    return QuickToken;
  }

  public String getSubNumber() {
    return subNumber;
  }

  public String getTextCount() {
    return mTextCount;
  }

  public String getTotalUid() {
    return getNumber();
  }

  public String getType() {
    return Type;
  }

  public String getUid() {
    return Uid;
  }

  /**
   * Any type other than "google" or "facebook" counts as a phone login, including a null type.
   */
  public boolean isPhoneLogin() {
    return !TextUtils.equals(getType(), "google") && !TextUtils.equals(getType(),
      "facebook");
  }

  public boolean isUnlimitedUser() {
	  if (!TextUtils.isEmpty(getArea()) && !TextUtils.isEmpty(getNumber())) {
      return true;
    }
	  if (!TextUtils.isEmpty(getQuickToken())) {
      return true;
    }
    return true;
  }

  public void setArea(String area) {
    Area = area;
  }

  public void setAreaNumber(String areaNumber) {
    AreaNumber = areaNumber;
  }

  public void setCallCount(String mCallCount) {
    this.mCallCount = mCallCount;
  }

  public void setDateExpired(long mDateExpired) {
    this.mDateExpired = mDateExpired;
  }

  public void setEmail(String email) {
    Email = email;
  }

  public void setNumber(String number) {
    Number = number;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public void setQuickToken(String quickToken) {
    QuickToken = quickToken;
  }

  public void setSubNumber(String subNumber) {
    this.subNumber = subNumber;
  }

  public void setTextCount(String mTextCount) {
    this.mTextCount = mTextCount;
  }

  public void setType(String type) {
    Type = type;
  }

  public void setUid(String uid) {
    Uid = uid;
  }

  /**
   * Uid, area, number, type and email are printed. The token, counts, sub number and provider are
   * left out.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("AccountKitInfo{");
    sb.append("Uid='").append(Uid).append('\'');
    sb.append(", Area='").append(Area).append('\'');
    sb.append(", AreaNumber='").append(AreaNumber).append('\'');
    sb.append(", Number='").append(Number).append('\'');
    sb.append(", Type='").append(Type).append('\'');
    sb.append(", Email='").append(Email).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
