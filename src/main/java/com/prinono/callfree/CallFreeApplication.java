/*
 * Process-wide Application that sets up the app's services at startup, keeps a static reference to
 * itself, and holds settings loaded from Firebase Remote Config. onCreate records the instance,
 * then in any process other than the main one only sets a WebView data-directory suffix and
 * returns. In the main process it initializes the database, billing, receivers, image cache, SDKs
 * and policy maps in a fixed order. Two static maps are filled from remote-config JSON and read by
 * other code, and the verification settings drive checkVerifyLimit and getVerifyLimit. Foreground
 * state comes from a process lifecycle observer added as the last step of onCreate.
 */
package com.prinono.callfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.cysabex.localpreferences.widgets.LocalMultiDexApplication;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.common.twilio.TwilioManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evroria.billing.Billing;
import com.evroria.billing.BillingProducts;
import com.evroria.billing.PurchaseListener;
import com.evroria.billing.PurchaseListenerKt;
import com.prinono.callfree.dao.data.RateDataManager;
import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.modules.entity.NativePolicyChannelData;
import com.prinono.callfree.modules.entity.NativePolicyChannelEntity;
import com.prinono.callfree.modules.entity.NativePolicyData;
import com.prinono.callfree.modules.entity.NativePolicyEntity;
import com.prinono.callfree.modules.sms.AppSettingsUtils;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.modules.plivo.PlivoSession;
import com.prinono.callfree.modules.login.LoginVerifyCodeActivity;
import com.prinono.callfree.modules.msg.keyboard.emoji.EmojiDrawableLoader;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverManager;
import com.prinono.callfree.modules.msg.transaction.TransactionBroadcaster;
import com.prinono.callfree.modules.msg.ui.MessagingUi;
import com.prinono.callfree.modules.receiver.AlarmReceiver;
import com.prinono.callfree.modules.receiver.NotificationReceiver;
import com.prinono.callfree.modules.receiver.PackageReceiver;
import com.prinono.callfree.modules.receiver.SystemEventReceiver;
import com.prinono.callfree.modules.startup.AppStartup;
import com.prinono.callfree.modules.version.VersionChecker;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.ResourcePreloader;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.mike.moshi.AppManager;
import com.common.theme.ThemeManager;
import com.textfun.text.free.call.R;

import app.config.RemoteConfigManager;
import app.common.util.ActivityTracker;
import app.util.FirstOpenTracker;
import app.util.SystemUtil;
import app.sdk.core.SdkModule;
import app.sdk.core.SdkRegistry;
import app.startup.core.StartupInitializer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import lib.net.retrofit.http.RetrofitFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.LitePal;

public class CallFreeApplication extends LocalMultiDexApplication implements LifecycleObserver {
    /**
     * Set in onCreate before the process check, so getInstance returns it in every process of the
     * app; it is null until onCreate runs.
     */
    private static CallFreeApplication instance;
    private boolean smsEnabled;
    private SearchRecentSuggestions searchSuggestions;
    private TelephonyManager telephonyManager;
    /**
     * Starts as "default" and changes only through setRegion.
     */
    private String region = DEFAULT_REGION;
    private static final String DEFAULT_REGION = "default";

    /**
     * Built once in onCreate; the Glide cache factory hands back this same object on every build
     * call.
     */
    private DiskCache diskCache;
    /**
     * Chooses which counters checkVerifyLimit reads: 0 selects the FBS_ keys with
     * firebaseVerifyLimit, 1 the TW_ keys with twilioVerifyLimit, and any other value makes the
     * check return 0. Overwritten, together with both limits, by loadVerifyConfig.
     */
    private long verificationSolutionType = 0L;
    /**
     * The default of 5 holds only until loadVerifyConfig replaces it from remote config.
     */
    private long firebaseVerifyLimit = 5l;
    private long twilioVerifyLimit = 5l;
    public static long firebaseLimitOverride;
    /**
     * Keyed by entity id and rebuilt in place by loadNativePolicy; because the same map object is
     * cleared and refilled, anyone holding a reference sees the new contents.
     */
    public static Map<String, NativePolicyEntity> nativePolicyMap = new HashMap<>();
    /**
     * Same contract as nativePolicyMap, filled by loadChannelPolicy from the channel-policy JSON.
     */
    public static Map<String, NativePolicyChannelEntity> nativePolicyChannelMap = new HashMap<>();
    public static String lastRegion;
    /**
     * Written by the process lifecycle callbacks below; false until the first ON_START arrives.
     */
    public boolean inForeground = false;

    /**
     * Registers the product IDs with the Billing wrapper and a listener whose callbacks all pass
     * through to the PurchaseListenerKt handlers first; only onPurchasesUpdated adds work of its
     * own.
     */
    private void setupBilling() {
        BillingProducts.Builder builder = new BillingProducts.Builder();
        builder.setInAppProducts("subscription_textfun_300", "subscription_textfun_4200");
        builder.setPurchasedProducts("textfun_400minutes", "textfun_400text");
        BillingProducts billingProducts = builder.build();
        Billing.INSTANCE.initialize(this, billingProducts, new PurchaseListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<? extends Purchase> list) {
                PurchaseListenerKt.onPurchasesUpdated(this,result, list);
                // A null list returns before the clearing step, so stored subscription details
                // stay as they were; an empty list falls through and clears them.
                if (list == null) {
                    return;
                }
                boolean hasSub = false;
                // Handle the purchase updates
                for (Purchase purchase : list) {
                    // Only the first product ID of each purchase is checked. When several
                    // subscription purchases arrive, each overwrites the stored values, so the
                    // last one in the list is what remains.
                    String sku = purchase.getProducts().get(0);
                    String token = purchase.getPurchaseToken();// Get the purchase token
                    if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(token)) {
                        if (TextUtils.equals(sku, "subscription_textfun_300") || sku.equals("subscription_textfun_4200")) {
                            hasSub = true;
                            SettingsStore.getInstance().putString("pref_google_sub_orderid", purchase.getOrderId());
                            SettingsStore.getInstance().putString("pref_google_sub_purchase_token", token);
                            SettingsStore.getInstance().putString("pref_google_sub_sku", sku);
                            SettingsStore.getInstance().putString("pref_google_sub_time", purchase.getPurchaseTime() + "");
                        }
                    }
                }
                // With no subscription product in the update, the four stored values are reset to
                // empty strings, e.g. an update holding only textfun_400minutes clears them.
                if (!hasSub) {
                    SettingsStore.getInstance().putString("pref_google_sub_orderid", "");
                    SettingsStore.getInstance().putString("pref_google_sub_purchase_token", "");
                    SettingsStore.getInstance().putString("pref_google_sub_sku", "");
                    SettingsStore.getInstance().putString("pref_google_sub_time", "");
                }
            }

            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {
                PurchaseListenerKt.onProductDetailsResponse(this,result, productDetailsList);
            }

            @Override
            public void onPurchaseConsumed(Purchase purchase) {
                PurchaseListenerKt.onPurchaseConsumed(this,purchase);
            }

            @Override
            public void onPurchaseAcknowledged(Purchase purchase) {
                PurchaseListenerKt.onPurchaseAcknowledged(this, purchase);
            }

            @Override
            public void onPurchasePending(Purchase purchase) {
                PurchaseListenerKt.onPurchasePending(this, purchase);
            }

            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<? extends Purchase> purchases) {
                PurchaseListenerKt.onQueryPurchasesResponse(this, result, purchases);
            }
        });
    }

    /**
     * Does nothing unless FirstOpenTracker reports a first open; then the callback acts on the
     * first activity creation only, because it unregisters itself right after tracking.
     */
    private void registerLifecycleCallbacks(final Application application) {
        if (!FirstOpenTracker.isFirstOpenActivity()) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                FirstOpenTracker.trackFirstActivityOpen(getApplicationContext());
                // Without this, every later activity creation would call trackFirstActivityOpen
                // again.
                application.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }
        });
    }

    private void registerReceivers() {
        // On API 26 and above the receivers are registered at runtime here; below 26 this method
        // registers nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//>=26
            registerReceiver(new SmsReceiverManager(), buildIntentFilter(Intent.ACTION_BOOT_COMPLETED,
                    "com.prinono.callfree.transaction.MESSAGE_SENT", "com.prinono.callfree.transaction.SEND_MESSAGE"));
            registerReceiver(new AlarmReceiver(), buildIntentFilter("com.prinono.messages.external.receiver.UPDATE_AD",
                    "com.prinono.callfree.action.ALARM_CHECK_IN"));
            registerReceiver(new SystemEventReceiver(), buildIntentFilter(Intent.ACTION_BOOT_COMPLETED));

            final NotificationReceiver notificationReceiver = new NotificationReceiver();
            registerReceiver(notificationReceiver, buildIntentFilter());
            // register app & uninstall listener
            PackageReceiver packageReceiver = new PackageReceiver();
            IntentFilter pif = new IntentFilter();
            pif.addAction(Intent.ACTION_PACKAGE_ADDED);    // new
            pif.addAction(Intent.ACTION_PACKAGE_REMOVED);  // removed
            pif.addAction(Intent.ACTION_PACKAGE_REPLACED); // update
            // Package added, removed and replaced broadcasts carry a package: data URI, so the
            // filter needs this scheme or it would match none of them.
            pif.addDataScheme("package");
            registerReceiver(packageReceiver, pif);
        }
    }

    /**
     * From API 28, gives WebView in a non-main process its own data directory, suffixed with the
     * process name; in the main process the name equals the package name and nothing is set.
     * Exceptions from the lookup or the call are swallowed.
     */
    private void setWebViewDataSuffix() {
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            try {
                String processName = getProcessName(this);
                if (!getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    private void sendInactiveMessageBroadcast() {
        // Runs below API 31 only; the intent is explicit, aimed at SmsReceiverManager in this app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {//31
            Intent intent = new Intent("com.prinono.callfree.transaction.SEND_INACTIVE_MESSAGE");
            intent.setClass(this, SmsReceiverManager.class);
            sendBroadcast(intent);
        }
    }

    /**
     * With no arguments the returned filter has no actions.
     */
    private IntentFilter buildIntentFilter(String... actions) {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * Static and synchronized; returns null until onCreate has run.
     */
    public static synchronized CallFreeApplication getInstance() {
        return instance;
    }

    /**
     * Parses the json_native_channel_policy remote-config string with Gson and rebuilds
     * nativePolicyChannelMap; an empty string leaves the map untouched.
     */
    private void loadChannelPolicy() {
        FirebaseRemoteConfig remoteConfig = RemoteConfigManager.getInstance().getRemoteConfig();
        String json = remoteConfig.getString("json_native_channel_policy");
        if (!TextUtils.isEmpty(json)) {
            try {
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<NativePolicyChannelData>() {
                }.getType();
                NativePolicyChannelData channelData = gson.fromJson(json, type);
                if (channelData != null) {
                    List<NativePolicyChannelEntity> dataEntities = channelData.entities;
                    Map<String, NativePolicyChannelEntity> newMap = CallFreeApplication.nativePolicyChannelMap;
                    // The map is cleared before the loop, so if the entity list is null the loop
                    // throws, the catch logs it, and the map stays empty. Null entities are
                    // skipped, and a repeated id keeps the later entity.
                    newMap.clear();
                    for (NativePolicyChannelEntity e : dataEntities) {
                        if (e != null)
                            newMap.put(e.id, e);
                    }
                }
            } catch (Exception ex) {
                Log.w("CallFreeApplication", " get config exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Mirror of loadChannelPolicy for the json_native_policy key and nativePolicyMap, with the
     * same empty-string, null-entry and duplicate-id behavior.
     */
    private void loadNativePolicy() {
        FirebaseRemoteConfig remoteConfig = RemoteConfigManager.getInstance().getRemoteConfig();
        String json = remoteConfig.getString("json_native_policy");
        if (!TextUtils.isEmpty(json)) {
            try {
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<NativePolicyData>() {
                }.getType();
                NativePolicyData nativeData = gson.fromJson(json, type);
                if (nativeData != null) {
                    List<NativePolicyEntity> dataEntities = nativeData.entities;
                    Map<String, NativePolicyEntity> newMap = CallFreeApplication.nativePolicyMap;
                    newMap.clear();
                    for (NativePolicyEntity e : dataEntities) {
                        if (e != null)
                            newMap.put(e.id, e);
                    }
                }
            } catch (Exception ex) {
                Log.w("QRScannerApplication", " get config exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Matches this process's pid against the running app processes; returns null for a null
     * context or when no entry matches.
     */
    private String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }

        return null;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }

    /**
     * Returns 0 when another verification attempt is allowed, 1 when today's count has reached the
     * limit, and 2 when the count is one below the limit and the last recorded attempt was under
     * an hour ago. Count, day and time live in SettingsStore under a prefix plus calling code plus
     * number.
     */
    public int checkVerifyLimit(String callingCode, String pNumber) {
        int returnValue = 0;

        if (verificationSolutionType == 0) {
            String fbsDay = SettingsStore.getInstance().getString(
                    (LoginVerifyCodeActivity.FBS_DAY_PREFIX + callingCode + pNumber), "");
            long fbsTime = SettingsStore.getInstance().getLong(LoginVerifyCodeActivity.FBS_TIME_PREFIX + callingCode + pNumber, 0L);

            // A stored day other than today's yyyyMMdd, including the empty default, resets the
            // count to 0 and returns 0, so the limit applies per calendar day.
            if (!fbsDay.equals(CallUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd"))) {
                //init
                SettingsStore.getInstance().putInt((LoginVerifyCodeActivity.FBS_COUNT_PREFIX + callingCode + pNumber), 0);
                returnValue = 0;
            } else {
                // With a limit of 5: a count of 5 or more gives 1, a count of 4 gives 2 if fbsTime
                // is within 3,600,000 ms of now and 0 otherwise, and counts 0 to 3 give 0.
                if (SettingsStore.getInstance().getInt((LoginVerifyCodeActivity.FBS_COUNT_PREFIX + callingCode + pNumber))
                        > firebaseVerifyLimit - 1) {
                    returnValue = 1;
                } else if (SettingsStore.getInstance().getInt((LoginVerifyCodeActivity.FBS_COUNT_PREFIX + callingCode + pNumber))
                        == firebaseVerifyLimit - 1) {
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - fbsTime) < (1 * 60 * 60 * 1000)) {
                        returnValue = 2;
                    }
                }
            }
        } else if (verificationSolutionType == 1) {
            // Same rule with the TW_ keys and twilioVerifyLimit.
            String twDay = SettingsStore.getInstance().getString(
                    (LoginVerifyCodeActivity.TW_DAY_PREFIX + callingCode + pNumber), "");
            long twTime = SettingsStore.getInstance().getLong(LoginVerifyCodeActivity.TW_TIME_PREFIX + callingCode + pNumber, 0L);
            if (!twDay.equals(CallUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd"))) {
                //init
                SettingsStore.getInstance().putInt((LoginVerifyCodeActivity.TW_COUNT_PREFIX + callingCode + pNumber), 0);
                returnValue = 0;
            } else {
                if (SettingsStore.getInstance().getInt((LoginVerifyCodeActivity.TW_COUNT_PREFIX + callingCode + pNumber))
                        > twilioVerifyLimit - 1) {
                    returnValue = 1;
                } else if (SettingsStore.getInstance().getInt((LoginVerifyCodeActivity.TW_COUNT_PREFIX + callingCode + pNumber))
                        == twilioVerifyLimit - 1) {
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - twTime) < (1 * 60 * 60 * 1000)) {
                        returnValue = 2;
                    }
                }
            }
        }
        return returnValue;
    }


    /**
     * Replaces the solution type and both limits from remote config; when RemoteConfigManager
     * returns no config, the defaults (type 0, limits 5) or earlier values stay.
     */
    public void loadVerifyConfig() {
        FirebaseRemoteConfig remoteConfig = RemoteConfigManager.getInstance().getRemoteConfig();
        if (null != remoteConfig) {
            verificationSolutionType = remoteConfig.getLong("long_verification_solution_type");
            firebaseVerifyLimit = remoteConfig.getLong("long_firebase_verify_limit");
            twilioVerifyLimit = remoteConfig.getLong("long_twilio_verify_limit");
        }
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSmsEnabled(boolean smsEnabled) {
        this.smsEnabled = smsEnabled;
    }

    /**
     * Goes through getInstance, so it acts on the instance recorded in onCreate.
     */
    public void reloadPolicies() {
        getInstance().loadChannelPolicy();
        getInstance().loadNativePolicy();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before AppManager.init
        // and onCreate, so classes in secondary dex files can load during the rest of startup.
        androidx.multidex.MultiDex.install(this);
        AppManager.init(CallFreeApplication.this);
    }

    private com.prinono.callfree.modules.plivo.PlivoManager nativeManager;

    public com.prinono.callfree.modules.plivo.PlivoManager getNativeManager() {
        return nativeManager;
    }

    /**
     * Called by ProcessLifecycleOwner once this observer is added at the end of onCreate; ON_STOP
     * arrives after all of the app's activities have stopped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackground() {
        inForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForeground() {
        inForeground = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // MessagingUi.getInstance throws until create has run. Non-main processes return from
        // onCreate before MessagingUi.create, so this path creates it there before forwarding the
        // new configuration.
        try {
            MessagingUi.getInstance();
        } catch (IllegalStateException e) {
            // MessagingUi isn't created yet
            MessagingUi.create(this.getApplicationContext());
        }

        final MessagingUi msggingUi = MessagingUi.getInstance();
        if (msggingUi != null) {
            msggingUi.onConfigChanged(newConfig);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Recorded first so getInstance works in every process, including those that return early
        // below.
        CallFreeApplication.instance = this;

        String processName = SystemUtil.getProcessName(this, android.os.Process.myPid());
        // An empty process name counts as the main process, and full initialization continues.
        if (!TextUtils.isEmpty(processName) && !processName.equals(getPackageName())) {
            setWebViewDataSuffix();
            // only initialize in the main process
            return;
        }

        PlivoSession.config.put("context", getApplicationContext());
        PlivoSession.config.put("sharedContext", getApplicationContext());
        nativeManager = com.prinono.callfree.modules.plivo.PlivoManager.getInstance();
        nativeManager.setEnabled(false);
        LitePal.initialize(this);
        TextFunUtils.startCallManagerService(getApplicationContext());
        TextFunUtils.startPopupService(getApplicationContext());
        TransactionBroadcaster.sendClearList(this);

        setupBilling();
        AppStartup.prepare();
        RetrofitFactory.init(getApplicationContext(),"https://service.example/");
        registerReceivers();
        VersionChecker.handleVersionChange(getApplicationContext());
        MessagingUi.create(this);
        // Setting the default values in the shared preferences. Third parameter specifies
        // whether we should be initializing previously initialized preferences, false in our case.
        PreferenceManager.setDefaultValues(this, R.xml.msg_preferences, false);
        registerLifecycleCallbacks(this);
        AppSettingsUtils.init(this);
        ContactInfo.init(this);
        ThemeManager.init(this);
        Conversation.init(getApplicationContext());
        MessagingNotification.registerDeletedReceiver(this);
        StartupInitializer.init(this);

        // Cache size is the smaller of 100 MiB and a quarter of SmsProviderHelper.getStorageSize,
        // in bytes: 200,000,000 gives 50,000,000, while 2 GiB hits the 104,857,600 cap, which also
        // keeps the int cast in range.
        final File cacheDir = new File(ContactPermissions.cacheDirPath);
        cacheDir.mkdirs();
        long cacheSize = Math.min((long) (100 * 1024 * 1024),
                SmsProviderHelper.getStorageSize(getApplicationContext()) / 4);
        diskCache = DiskLruCacheWrapper.create(cacheDir, (int) cacheSize);

        GlideBuilder re = new GlideBuilder();
        // The factory returns the shared diskCache field instead of building a new cache, so Glide
        // uses the directory and size chosen above.
        re.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                return diskCache;
            }
        });
        Glide.init(this, re);
        sendInactiveMessageBroadcast();
        // Guarded so an SDK that is already initialized is not set up a second time.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        // The context is handed over before the first getInstance call, which creates the manager
        // here.
        TwilioManager.setApplicationContext(this);
        TwilioManager.getInstance();//init;
        // Directory creation and emoji and resource preloading run on a minimum-priority
        // background thread, so onCreate does not wait for them.
        Thread thumbnails = new Thread() {
            @Override
            public void run() {
                File thumbDir = new File(ContactPermissions.thumbnailDirPath);
                if (!thumbDir.exists()) thumbDir.mkdirs();
                EmojiDrawableLoader.getInstance(CallFreeApplication.this.getApplicationContext()).ensureLoaded();
                ResourcePreloader.getInstance(CallFreeApplication.this.getApplicationContext()).preload();
            }
        };
        thumbnails.setPriority(Thread.MIN_PRIORITY);
        thumbnails.start();
        RateDataManager.getInstance();

        AppEventsLogger.activateApp(CallFreeApplication.getInstance());
        // Firebase is initialized before reloadPolicies and loadVerifyConfig, which read
        // remote-config values.
        FirebaseApp.initializeApp(this);
        SdkRegistry.register(new SdkModule());
        reloadPolicies();
        loadVerifyConfig();
        // In the main process the suffix check finds the package name and sets nothing.
        setWebViewDataSuffix();
        ActivityTracker.getInstance().register(this);
        // Added last, so inForeground only starts tracking once startup has finished.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public String getRegion() {
        return region;
    }

    /**
     * Uppercases the SIM country ISO code, falling back to "US" when there is no TelephonyManager
     * or the code is empty; e.g. "gb" gives "GB".
     */
    public String getSimCountry() {
        TelephonyManager _tm = getTelephonyManager();
        String simCountry = "";
        if (_tm != null) {
            simCountry = _tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(simCountry)) simCountry = "us";
        return simCountry.toUpperCase();
    }

    public long getVerificationSolutionType() {
        return verificationSolutionType;
    }

    /**
     * Returns twilioVerifyLimit for type 1 and firebaseVerifyLimit for 0 or any other type, so an
     * unknown type still yields a limit, while checkVerifyLimit returns 0 for it.
     */
    public long getVerifyLimit() {
        long limit = firebaseVerifyLimit;
        if (verificationSolutionType == 0) {
            limit = firebaseVerifyLimit;
        } else if (verificationSolutionType == 1) {
            limit = twilioVerifyLimit;
        }
        return limit;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public SearchRecentSuggestions getSearchSuggestions() {
        if (searchSuggestions == null) {
            searchSuggestions = new SearchRecentSuggestions(this,
                    "com.prinono.textfun.sms_suggestions", 3);
        }
        return searchSuggestions;
    }

    /**
     * Looked up once from the system service and cached.
     */
    public TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    @Override
    protected boolean isLocalStorageRequired() {
        return false;
    }
}
