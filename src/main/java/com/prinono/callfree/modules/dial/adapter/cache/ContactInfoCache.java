package com.prinono.callfree.modules.dial.adapter.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.prinono.callfree.modules.dial.adapter.ContactInfo;
import com.prinono.callfree.modules.dial.adapter.ContactInfoLookup;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers what the contact lookup found for each number. A number not looked up yet is queued
 * for a background thread (from start() to stop()), and the listener hears when a result changed
 * what rows should show.
 */
public class ContactInfoCache {

    public interface CacheListener {
        void onCacheChanged();
    }

    private static final class Entry {
        final ContactInfo info;
        volatile boolean expired;

        Entry(ContactInfo info) {
            this.info = info;
        }
    }

    private static final class Request {
        final String number;
        final String countryIso;
        final ContactInfo cachedInfo;

        Request(String number, String countryIso, ContactInfo cachedInfo) {
            this.number = number;
            this.countryIso = countryIso;
            this.cachedInfo = cachedInfo;
        }
    }

    private final ContactInfoLookup lookup;
    private final CacheListener listener;
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();
    private final LinkedList<Request> requests = new LinkedList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable notifyChanged = new Runnable() {
        @Override
        public void run() {
            changePosted = false;
            listener.onCacheChanged();
        }
    };
    private volatile boolean changePosted;
    private QueryThread queryThread;

    public ContactInfoCache(ContactInfoLookup lookup, CacheListener listener) {
        this.lookup = lookup;
        this.listener = listener;
    }

    private static String keyOf(String number, String countryIso) {
        return number + "|" + (countryIso == null ? "" : countryIso);
    }

    /**
     * The best known info for the number: the looked-up one, else the one cached in the call log
     * row (or EMPTY). Unknown and expired numbers are queued for a lookup.
     */
    public ContactInfo lookup(String number, String countryIso, ContactInfo cachedInfo) {
        if (TextUtils.isEmpty(number)) {
            return ContactInfo.EMPTY;
        }
        Entry entry = cache.get(keyOf(number, countryIso));
        if (entry == null || entry.expired) {
            enqueue(new Request(number, countryIso, cachedInfo));
        }
        if (entry != null) {
            return entry.info;
        }
        return cachedInfo != null ? cachedInfo : ContactInfo.EMPTY;
    }

    private void enqueue(Request request) {
        synchronized (requests) {
            for (Request queued : requests) {
                if (TextUtils.equals(queued.number, request.number)
                        && TextUtils.equals(queued.countryIso, request.countryIso)) {
                    return;
                }
            }
            requests.add(request);
            requests.notifyAll();
        }
    }

    /**
     * Starts the background lookups.
     */
    public synchronized void start() {
        if (queryThread == null) {
            queryThread = new QueryThread();
            queryThread.start();
        }
    }

    /**
     * Ends the background lookups (start() begins them again).
     */
    public synchronized void stop() {
        if (queryThread != null) {
            queryThread.interrupt();
            queryThread = null;
        }
    }

    /**
     * Keeps the known results on screen but looks every number up again.
     */
    public void refresh() {
        for (Entry entry : cache.values()) {
            entry.expired = true;
        }
        postChanged();
    }

    /**
     * Drops every result and asks the rows to bind again, which queues fresh lookups.
     */
    public void reload() {
        clearCache();
        postChanged();
    }

    public void clearCache() {
        cache.clear();
        synchronized (requests) {
            requests.clear();
        }
    }

    private void postChanged() {
        if (!changePosted) {
            changePosted = true;
            mainHandler.post(notifyChanged);
        }
    }

    private void process(Request request) {
        ContactInfo info = lookup.lookupByNumber(request.number, request.countryIso);
        if (info == null) {
            return;
        }
        String key = keyOf(request.number, request.countryIso);
        Entry previous = cache.get(key);
        cache.put(key, new Entry(info));
        ContactInfo shown = previous != null ? previous.info : request.cachedInfo;
        if (!info.equals(shown)) {
            postChanged();
        }
    }

    private final class QueryThread extends Thread {
        QueryThread() {
            super("ContactInfoCache");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                Request request;
                synchronized (requests) {
                    while (requests.isEmpty()) {
                        try {
                            requests.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    request = requests.removeFirst();
                }
                process(request);
            }
        }
    }
}
