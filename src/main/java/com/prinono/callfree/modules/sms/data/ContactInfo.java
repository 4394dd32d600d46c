/*
 * Maps each message address to one cached ContactInfo, always a Contact, keyed by keyOf, so "+1
 * 555-0100" and "15550100" share an entry. get creates the entry and calls ensureLoaded. That
 * either runs load at once or queues it on the single loader thread and then calls notifyListeners
 * there. load fills name, label, personId, lookupKey, photoUri and avatarBytes from the
 * PhoneLookup row, and the getters read those fields, falling back to the address. init registers
 * a contacts observer that only marks entries stale, so each is looked up again at its next
 * ensureLoaded.
 */
package com.prinono.callfree.modules.sms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One message address (a phone number, a short code or a notice sender name) and what the system
 * contacts provider knows about it: name, label, contact id, lookup key and photo. Instances are
 * cached per address; a lookup made without blocking runs in the background and tells the
 * registered listeners when it is done.
 */
public class ContactInfo {

    private static final String TAG = "ContactInfo";

    public interface ContactListener {
        void onUpdate(ContactInfo updated);
    }

    /**
     * The column order here fixes the indexes load reads: 0 id, 1 display name, 2 lookup key, 3
     * type, 4 label, 5 thumbnail uri. Reordering it breaks load.
     */
    private static final String[] PHONE_LOOKUP_PROJECTION = {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.LOOKUP_KEY,
            ContactsContract.PhoneLookup.TYPE,
            ContactsContract.PhoneLookup.LABEL,
            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI
    };

    private static Context appContext;
    /**
     * Guarded by synchronizing on itself. Keys come from keyOf, and an entry stays for the life of
     * the process unless clearCache runs.
     */
    private static final Map<String, ContactInfo> cache = new HashMap<>();
    /**
     * Guarded by synchronizing on itself. It is a HashSet, so adding the same listener twice keeps
     * one registration.
     */
    private static final Set<ContactListener> listeners = new HashSet<>();
    /**
     * One thread runs every background lookup in turn, so background loads never overlap one
     * another.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Observer callbacks are delivered on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by init. The null check there keeps a second init from registering a second
     * observer.
     */
    private static ContentObserver contactsObserver;

    /**
     * The address as given, or "" for null. It is kept untrimmed for getRawNumber.
     */
    private final String rawNumber;
    /**
     * The trimmed address, used for the lookup, for display and for the block and own-number
     * checks.
     */
    protected String number;
    protected String name;
    protected CharSequence label;
    /**
     * The contact id from the lookup. Zero or less means the address is not a saved contact, and
     * every saved-contact test checks for a value above 0.
     */
    protected long personId;
    protected String lookupKey;
    protected String photoUri;
    protected byte[] avatarBytes;
    /**
     * loaded is set by the first load and stale asks for another load. ensureLoaded skips the
     * lookup only when loaded is true and stale is false.
     */
    protected boolean loaded;
    protected boolean stale;

    protected ContactInfo(String address) {
        rawNumber = address == null ? "" : address;
        number = rawNumber.trim();
    }

    /**
     * Keeps the application context and drops cached entries whenever the system contacts
     * change.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        if (contactsObserver == null) {
            // Runs on the main thread through mainHandler and does no lookup itself.
            contactsObserver = new ContentObserver(mainHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    refreshContactCache();
                }
            };
            try {
                // notifyForDescendants is true, so changes below the contacts URI also trigger the
                // observer. If registration fails, the cache is never refreshed automatically.
                appContext.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
            } catch (SecurityException e) {
                Logger2.logDebug(TAG, "cannot observe contacts: " + e.getMessage());
            }
        }
    }

    static Context getAppContext() {
        // Falls back to the application instance when init has not run yet. If neither exists it
        // returns null, and load then does nothing.
        if (appContext == null && CallFreeApplication.getInstance() != null) {
            appContext = CallFreeApplication.getInstance().getApplicationContext();
        }
        return appContext;
    }

    /** Cache key: the digits of a number, or the lower-cased text of any other address. */
    static String keyOf(String address) {
        if (address == null) {
            return "";
        }
        String trimmed = address.trim();
        StringBuilder digits = new StringBuilder();
        // The first letter ends the scan and the whole trimmed text becomes the key, so "Bank 24"
        // becomes "bank 24". Otherwise separators are dropped: " +1 (555) 010-0200" gives
        // "15550100200". Text with neither digits nor letters, such as "*#", is kept as it is, and
        // null gets the same key as "".
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (Character.isLetter(c)) {
                return trimmed.toLowerCase();
            }
        }
        return digits.length() > 0 ? digits.toString() : trimmed.toLowerCase();
    }

    /**
     * Returns the cached entry for the address, creating it. With canBlock the contact is looked
     * up at once on this thread; otherwise a lookup is started in the background.
     */
    public static ContactInfo get(String number, boolean canBlock) {
        ContactInfo info;
        synchronized (cache) {
            // Only the first address seen for a key is stored, so "555-0100" and "5550100" return
            // the same entry, and getNumber keeps the spelling seen first.
            String key = keyOf(number);
            info = cache.get(key);
            if (info == null) {
                info = new Contact(number);
                cache.put(key, info);
            }
        }
        // Runs outside the cache lock, so a blocking lookup does not hold up other threads that
        // are getting entries.
        info.ensureLoaded(canBlock);
        return info;
    }

    public static ContactInfo getContact(String number, boolean canBlock) {
        return get(number, canBlock);
    }

    public static ContactInfo getByNumber(String number, boolean canBlock) {
        return get(number, canBlock);
    }

    /** The entry used for senders without a usable address, such as short codes. */
    public static ContactInfo getUnknownContact(boolean canBlock) {
        // keyOf("") is "", and load skips the lookup for an empty number, so this entry never gets
        // a name.
        return get("", canBlock);
    }

    public static void addListener(ContactListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ContactListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Marks every cached entry stale, so the next use looks it up again. */
    public static void refreshContactCache() {
        // Only sets the flag. Nothing is queried until an entry's next ensureLoaded.
        synchronized (cache) {
            for (ContactInfo info : cache.values()) {
                info.stale = true;
            }
        }
    }

    /** Drops every cached entry. */
    static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    static List<ContactInfo> cachedEntries() {
        synchronized (cache) {
            return new ArrayList<>(cache.values());
        }
    }

    void ensureLoaded(boolean canBlock) {
        // Fast path that reads both flags without a lock.
        if (loaded && !stale) {
            return;
        }
        if (canBlock) {
            // Blocking path: load runs on the caller's thread, and listeners are not notified.
            load();
        } else {
            loader.execute(new Runnable() {
                @Override
                public void run() {
                    // The check is repeated on the loader thread because several requests for the
                    // same entry may be queued, and only the first still finds it unloaded or
                    // stale. notifyListeners then calls every listener on this loader thread, not
                    // on the main thread.
                    if (!loaded || stale) {
                        load();
                        notifyListeners();
                    }
                }
            });
        }
    }

    /**
     * Reads the system contacts provider for this number. Without the contacts permission the
     * entry stays a plain number.
     */
    synchronized void load() {
        Context context = getAppContext();
        if (context == null) {
            return;
        }
        // The flags are set before the query, so a lookup that fails for lack of permission or a
        // provider error is not retried until the entry is marked stale again. A null context
        // returns before this point and leaves the entry unloaded, so the next ensureLoaded tries
        // again.
        stale = false;
        loaded = true;
        // Addresses without a digit, such as sender names, are never looked up and keep the
        // address as their name.
        if (TextUtils.isEmpty(number) || !hasDigits(number)) {
            return;
        }
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Uri.encode escapes characters such as '#' and '/' so they don't break the filter
            // path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = resolver.query(uri, PHONE_LOOKUP_PROJECTION, null, null, null);
            // Only the first matching row is used when several contacts share the number.
            if (cursor != null && cursor.moveToFirst()) {
                personId = cursor.getLong(0);
                name = cursor.getString(1);
                lookupKey = cursor.getString(2);
                // getTypeLabel turns the phone type into its localized label, or uses the LABEL
                // text when the type is custom.
                label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                        cursor.getInt(3), cursor.getString(4));
                photoUri = cursor.getString(5);
                byte[] photo = loadPhoto(resolver);
                // A contact without a photo keeps any avatarBytes already stored.
                if (photo != null) {
                    avatarBytes = photo;
                }
            } else {
                // Clears an earlier match, for example after the contact was deleted. avatarBytes
                // is not touched here; invalidate clears it.
                personId = 0;
                name = null;
                lookupKey = null;
                label = null;
                photoUri = null;
            }
        } catch (SecurityException e) {
            Logger2.logDebug(TAG, "no contacts permission: " + e.getMessage());
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "contact lookup failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private byte[] loadPhoto(ContentResolver resolver) {
        // With no saved contact there is no photo, so the query is skipped.
        if (personId <= 0) {
            return null;
        }
        InputStream in = null;
        try {
            in = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId));
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is copied in 4 KB chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read error gives no photo instead of failing the whole lookup.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    void notifyListeners() {
        // The set is copied under the lock, so callbacks run without holding it and may add or
        // remove listeners without a ConcurrentModificationException.
        final List<ContactListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (ContactListener l : copy) {
            l.onUpdate(this);
        }
    }

    private static boolean hasDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The contact's name, or the address when the number is not in the contacts. */
    public String getName() {
        return TextUtils.isEmpty(name) ? number : name;
    }

    /** "Name <number>" for a known contact, else the address. */
    public String getNameAndNumber() {
        // Example: name "Ann" and number "5550100" give "Ann <5550100>". A name equal to the
        // number gives just the number.
        if (TextUtils.isEmpty(name) || name.equals(number)) {
            return number;
        }
        return name + " <" + number + ">";
    }

    public String getNumber() {
        return number;
    }

    public String getRawNumber() {
        return rawNumber;
    }

    public String getAddress() {
        return number;
    }

    public boolean existsInDatabase() {
        return personId > 0;
    }

    public boolean isRegistered() {
        return existsInDatabase();
    }

    /** A number the platform's block list holds; false when the list cannot be read. */
    public boolean isBlocked() {
        Context context = getAppContext();
        // BlockedNumberContract exists from API 24 (N). On older systems, or with no context or no
        // number, the answer is false.
        if (context == null || TextUtils.isEmpty(number) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        try {
            // isBlocked can throw, for example SecurityException when the app may not read the
            // block list; that counts as not blocked.
            return BlockedNumberContract.isBlocked(context, number);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The user's own number (the app's US number or free number). */
    public boolean isMarked() {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        try {
            CommonUser user = CommonUser.getCurrentUser();
            if (user == null) {
                return false;
            }
            String own = keyOf(user.getTFPhoneNum());
            String free = keyOf(user.getFreeNumber());
            String mine = keyOf(number);
            // The match is a suffix match in both directions, so a country code does not matter.
            // Own "15550100200" and address "5550100200" match because the first ends with the
            // second.
            return (!TextUtils.isEmpty(own) && (own.endsWith(mine) || mine.endsWith(own)))
                    || (!TextUtils.isEmpty(free) && (free.endsWith(mine) || mine.endsWith(free)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** An address with no number to call or save, such as a withheld number or a notice sender. */
    public boolean isHidden() {
        // The same test load uses to skip the lookup, so a hidden address never has contact data.
        return TextUtils.isEmpty(number) || !hasDigits(number);
    }

    public boolean hasLookupKey() {
        // getLookupUri needs both the id and the key.
        return !TextUtils.isEmpty(lookupKey) && personId > 0;
    }

    public Uri getLookupUri() {
        if (!hasLookupKey()) {
            return null;
        }
        return ContactsContract.Contacts.getLookupUri(personId, lookupKey);
    }

    /** The contact's row in the system contacts, or null when the number is not saved. */
    public Uri getPersonUri() {
        if (personId <= 0) {
            return null;
        }
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
    }

    public Uri getUri() {
        return getPersonUri();
    }

    /**
     * What the head drawable shows for this address: the contact's name for a saved contact, null
     * (the default head) otherwise.
     */
    public String getPhotoPath() {
        return existsInDatabase() ? getName() : null;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public CharSequence getLabel() {
        return label == null ? "" : label;
    }

    public byte[] getAvatarBytes() {
        return avatarBytes;
    }

    public void setAvatarBytes(byte[] bytes) {
        avatarBytes = bytes;
    }

    public byte[] getAvatarData() {
        return avatarBytes;
    }

    public void setAvatarData(byte[] bytes) {
        avatarBytes = bytes;
    }

    /** The avatar from the stored bytes, or defaultValue when there are none. */
    public Drawable getAvatar(Context context, Drawable defaultValue) {
        if (avatarBytes != null && avatarBytes.length > 0) {
            // The bytes are decoded again on every call. Bytes that don't decode give
            // defaultValue.
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
            if (bitmap != null) {
                Context ctx = context != null ? context : getAppContext();
                // With no context at all, the drawable is built without resources and so gets no
                // screen-density scaling.
                return ctx != null ? new BitmapDrawable(ctx.getResources(), bitmap) : new BitmapDrawable(bitmap);
            }
        }
        return defaultValue;
    }

    public Drawable resolveAvatar(Context context, Drawable defaultValue) {
        return getAvatar(context, defaultValue);
    }

    /** Forgets the lookup result; the next use reads the contacts provider again. */
    public void invalidate() {
        stale = true;
        // Clearing avatarBytes matters because load keeps old bytes when the contact has no photo.
        avatarBytes = null;
    }

    @Override
    public String toString() {
        return "{ number=" + number + ", name=" + name + ", personId=" + personId + " }";
    }
}
