/*
 * Describes a promoted app and can cross process or component boundaries as a Parcelable:
 * writeToParcel writes five strings and the private constructor reads them back in the same order,
 * with CREATOR tying that constructor to the Android framework.
 */
package com.prinono.callfree.modules.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PushAppInfo implements Parcelable {
    public String mPackageName;
    public String mMarketUri;
    public String mAppIcon;
    public String mApptitle;
    public String mAppDetail;
    public String mCacheUri;

    @Override
    public String toString() {
        return "PushAppInfo{" +
                "mPackageName='" + mPackageName + '\'' +
                ", mMarketUri='" + mMarketUri + '\'' +
                ", mAppIcon='" + mAppIcon + '\'' +
                ", mApptitle='" + mApptitle + '\'' +
                ", mAppDetail='" + mAppDetail + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private constructor; swapping two
        // lines would put values in the wrong fields. mCacheUri is neither written nor read, so it
        // is null in an unparcelled copy.
        dest.writeString(this.mPackageName);
        dest.writeString(this.mMarketUri);
        dest.writeString(this.mAppIcon);
        dest.writeString(this.mApptitle);
        dest.writeString(this.mAppDetail);
    }

    public PushAppInfo() {
    }

    private PushAppInfo(Parcel in) {
        this.mPackageName = in.readString();
        this.mMarketUri = in.readString();
        this.mAppIcon = in.readString();
        this.mApptitle = in.readString();
        this.mAppDetail = in.readString();
    }

    public static final Parcelable.Creator<PushAppInfo> CREATOR = new Parcelable.Creator<PushAppInfo>() {
        @Override
        public PushAppInfo createFromParcel(Parcel source) {
            return new PushAppInfo(source);
        }

        @Override
        public PushAppInfo[] newArray(int size) {
            return new PushAppInfo[size];
        }
    };
}
