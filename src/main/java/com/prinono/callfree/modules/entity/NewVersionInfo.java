/*
 * Carries the store's newest version between components. An instance is filled through setters,
 * written to a Parcel by writeToParcel, and rebuilt by CREATOR through the private Parcel
 * constructor.
 */
package com.prinono.callfree.modules.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The store's newest version, read from the remote config "json_app_version_in_store"
 * (int_versioncode, str_versionname, str_whatsnew). Parcelable, so it can travel as the
 * "upgrade_info" extra.
 */
public class NewVersionInfo implements Parcelable {
    private int versionCode;
    private String versionName;
    private String whatsNew;

    public NewVersionInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes: the int, then the name, then what's new.
     * Changing one order without the other mixes up the fields.
     */
    private NewVersionInfo(Parcel in) {
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.whatsNew = in.readString();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings may be null; writeString and readString carry null through.
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.whatsNew);
    }

    public static final Parcelable.Creator<NewVersionInfo> CREATOR = new Parcelable.Creator<NewVersionInfo>() {
        @Override
        public NewVersionInfo createFromParcel(Parcel source) {
            return new NewVersionInfo(source);
        }

        @Override
        public NewVersionInfo[] newArray(int size) {
            // Lets Parcel create typed arrays of this class.
            return new NewVersionInfo[size];
        }
    };
}
