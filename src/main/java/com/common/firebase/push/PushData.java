/*
 * Carries one push message's fields between components as a Parcelable, so it can travel in an
 * Intent under EXTRA_PUSH_DATA. Every value is a string except forceShow. The parcel constructor
 * and writeToParcel must read and write the fields in the same order, and CREATOR is how Android
 * rebuilds the object from a parcel.
 */
package com.common.firebase.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a push (or the remote-config upgrade popup) says: texts, the app or page it points to and
 * how it is shown. The KEY_* constants are the field names in push data, intent extras and the
 * popup JSON.
 */
public class PushData implements Parcelable {

    /** Intent extra holding a PushData. */
    public static final String EXTRA_PUSH_DATA = "extra_push_data";

    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_URL = "url";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_EMERGENCY = "emergency";
    public static final String KEY_THEME = "theme";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FORCE_SHOW = "force_show";
    public static final String KEY_ICON_URL = "icon_url";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_BUTTON_TEXT = "button_text";

    public String title;
    public String content;
    public String packageName;
    public String url;
    public String imageUrl;
    public String versionCode;
    public String versionName;
    public String emergency;
    public String theme;
    public String type;
    public String iconUrl;
    public String extra;
    public String buttonText;
    /** A forced popup can't be closed (no close button, back ignored). */
    public boolean forceShow;

    /**
     * Leaves every string null and forceShow false until a caller fills the public fields.
     */
    public PushData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go at the same position in
     * both, or every later field is read from the wrong slot.
     */
    protected PushData(Parcel in) {
        title = in.readString();
        content = in.readString();
        packageName = in.readString();
        url = in.readString();
        imageUrl = in.readString();
        versionCode = in.readString();
        versionName = in.readString();
        emergency = in.readString();
        theme = in.readString();
        type = in.readString();
        iconUrl = in.readString();
        extra = in.readString();
        buttonText = in.readString();
        // The boolean travels as an int: 1 for true, 0 for false, and any non-zero value reads
        // back as true.
        forceShow = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed here: Parcel writes a null marker that readString turns back
        // into null.
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(packageName);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeString(versionCode);
        dest.writeString(versionName);
        dest.writeString(emergency);
        dest.writeString(theme);
        dest.writeString(type);
        dest.writeString(iconUrl);
        dest.writeString(extra);
        dest.writeString(buttonText);
        dest.writeInt(forceShow ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Required by Parcelable: Android finds this static field by name to rebuild PushData objects
     * and arrays from a parcel.
     */
    public static final Creator<PushData> CREATOR = new Creator<PushData>() {
        @Override
        public PushData createFromParcel(Parcel in) {
            return new PushData(in);
        }

        @Override
        public PushData[] newArray(int size) {
            return new PushData[size];
        }
    };

    @Override
    public String toString() {
        // Lists every field; a null string prints as null.
        return "PushData{title=" + title + ", content=" + content + ", packageName=" + packageName
                + ", url=" + url + ", imageUrl=" + imageUrl + ", versionCode=" + versionCode
                + ", versionName=" + versionName + ", emergency=" + emergency + ", theme=" + theme
                + ", type=" + type + ", iconUrl=" + iconUrl
                + ", extra=" + extra + ", buttonText=" + buttonText
                + ", forceShow=" + forceShow + "}";
    }
}
