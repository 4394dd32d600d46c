/*
 * Gathers the Android permission names the screens request, grouped per feature, along with cache
 * folder paths and small enums shared by lists and keyboards. Every field is static and set when
 * the class loads. The API level and the application instance are read once at that moment and
 * never again. Several groups are aliases of one another: they point to the same array object, so
 * a change to an element through one name shows through all of them.
 */
package com.prinono.callfree.modules.ads;

import android.content.Context;
import android.os.Build;

import com.prinono.callfree.CallFreeApplication;

import java.io.File;

/**
 * The app's runtime permission groups, its cache folders, and the modes and codes shared by the
 * list screens and the input keyboards.
 */
public class ContactPermissions {

    /**
     * These are the platform's manifest permission names, kept private so that callers only ever
     * see the groups.
     */
    private static final String READ_CONTACTS = "android.permission.READ_CONTACTS";
    private static final String WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    private static final String CALL_PHONE = "android.permission.CALL_PHONE";
    private static final String READ_SMS = "android.permission.READ_SMS";
    private static final String SEND_SMS = "android.permission.SEND_SMS";
    private static final String RECEIVE_SMS = "android.permission.RECEIVE_SMS";
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /** Reading contacts. */
    public static final String[] CONTACT_PERMISSIONS = {READ_CONTACTS};
    /**
     * This is the same array object as CONTACT_PERMISSIONS, not a copy.
     */
    public static final String[] PERMISSIONS = CONTACT_PERMISSIONS;
    /** Reading and editing contacts. */
    public static final String[] CONTACTS_PERMISSIONS = {READ_CONTACTS, WRITE_CONTACTS};
    /** Placing calls: the microphone. */
    public static final String[] CALL_PERMISSIONS = {RECORD_AUDIO};
    /** Answering calls: the microphone. */
    public static final String[] DIAL_PERMISSIONS = {RECORD_AUDIO};
    /** Phone state and the system call action. */
    public static final String[] PHONE_PERMISSIONS = {READ_PHONE_STATE, CALL_PHONE};
    /**
     * A single-permission group for phone state, without the call action that PHONE_PERMISSIONS
     * adds.
     */
    public static final String[] PHONE_STATE_PERMISSIONS = {READ_PHONE_STATE};
    /**
     * Notification posting is a runtime permission only from API 33.
     */
    public static final String[] NOTIFICATION_PERMISSIONS = {POST_NOTIFICATIONS};
    /** Files: audio recordings and fonts (media audio from API 33). */
    public static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{"android.permission.READ_MEDIA_AUDIO"}
            : new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * This is the same array object as STORAGE_PERMISSIONS.
     */
    public static final String[] storagePermissions = STORAGE_PERMISSIONS;
    /** A call's screen and its recordings: the microphone and files (CallingActivity, RecordVoiceListActivity). */
    public static final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{RECORD_AUDIO, "android.permission.READ_MEDIA_AUDIO"}
            : new String[]{RECORD_AUDIO, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /** Phone, microphone and contacts: the rows of the permission screens. */
    public static final String[] MAJOR_PERMISSIONS = {READ_PHONE_STATE, RECORD_AUDIO, READ_CONTACTS};
    /** Everything the permission onboarding asks for. */
    public static final String[] ALL_PERMISSIONS = {READ_PHONE_STATE, CALL_PHONE, RECORD_AUDIO, READ_CONTACTS, WRITE_CONTACTS};

    // The groups PermissionUtils checks.
    public static final String[] REQUIRED_PERMISSIONS = MAJOR_PERMISSIONS;
    public static final String[] SMS_PERMISSIONS = {READ_SMS, SEND_SMS, RECEIVE_SMS};
    public static final String[] CONTACTS_GROUP_PERMISSIONS = CONTACTS_PERMISSIONS;
    public static final String[] EXTRA_PERMISSIONS = {CALL_PHONE};

    /** The image disk cache and the thumbnail folders, in the app's cache folder. */
    public static final String cacheDirPath = cacheDir("image_cache");
    public static final String thumbnailDirPath = cacheDir("thumbnails");

    /**
     * Returns an absolute path for a named subfolder of the cache base. It only builds the path
     * and does not create the folder.
     */
    private static String cacheDir(String name) {
        Context context = CallFreeApplication.getInstance();
        // A null application instance falls back to java.io.tmpdir, so loading this class never
        // fails for lack of a context.
        File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, name).getAbsolutePath();
    }

    /** How a list shows its items. */
    public enum ItemMode {
        /**
         * Lists switch between normal rows, edit rows with selection, and an empty state.
         */
        normal, edit, empty
    }

    /** The selection state of a list in edit mode. */
    public enum SelectMode {
        /**
         * In ConversationListAdapter, select picks every row, unselect clears the picks, and empty
         * leaves single taps to decide.
         */
        empty, select, unselect
    }

    /** What a keyboard panel hands to the input listener. */
    public enum ActionCode {
        ACTION, ATTACHMENT, EMOJI, RESPONSE, EMOTICON, SYMBOL, CLIPBOARD, ART
    }

    /** Attachment-panel actions sent with ActionCode.ATTACHMENT. */
    public enum KeyboardAction {
        SHOW_CLIPBOARD, HIDE_CLIPBOARD, SAVE_CLIP_FILE
    }
}
