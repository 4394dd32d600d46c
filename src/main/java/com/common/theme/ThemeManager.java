/*
 * Applies theme styling to views, menu items and the status bar from one lazily created shared
 * instance. The constructor inflates a preference tree from an XML resource. The refresh methods
 * read the chosen theme package and local theme id from SettingsStore and look up the preference
 * matching each AdSettings key. That preference then pulls resources from the external package, or
 * local resource ids picked by theme id are applied instead, and for views the setting's own
 * overrides are applied last. Helpers also fetch colors, drawables and bitmaps from another
 * installed package by resource name, and broadcast refreshes to registered listeners.
 */
package com.common.theme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.theme.config.MenuItemPreference;
import com.common.theme.config.PreferenceGroup;
import com.common.theme.config.PreferenceInflater;
import com.common.theme.config.TextViewPreference;
import com.common.theme.config.ViewPreference;
import com.common.theme.font.FontCache;
import com.prinono.callfree.modules.ads.AdSettings;
import com.prinono.callfree.modules.settings.wallpaper.MenuPrefKeys;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.StatusBarUtils;
import com.textfun.text.free.call.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeManager {
    private static final String TAG = "ThemeManager";
    /**
     * The single shared instance; getInstance creates it on first use and keeps the context from
     * that first call.
     */
    private static ThemeManager mThemeManager = null;
    /**
     * Inflated once in the constructor; each AdSettings key is resolved against it through
     * findPreference.
     */
    protected PreferenceGroup mPreferenceGroup = null;
    private static final int PERFERENCE_RES_ID = R.xml.theme_preferences;

    /**
     * Reloaded from "keyboard_theme_id" at the start of refreshMenu, refreshView and
     * refreshStatusBarColor, then read by the reset helpers, so those helpers only see the current
     * theme when called after that reload.
     */
    private int mLocalThemeId = 0;
    private Resources mResources;
    /**
     * Used in resetUIAsCostumer to turn a pixel size into the value passed to setTextSize.
     */
    private float mDensity;
    protected Context mContext;

    /**
     * Each listener is held at most once, because addThemeUpdateListener checks before adding.
     */
    private List<ThemeUpdateListener> mThemeUpdateListeners = new ArrayList<>();

    public interface ThemeUpdateListener {
        void refreshThemeUI();
    }

    /**
     * The inflated root is cast to PreferenceGroup, so the XML's top element must inflate to that
     * type or construction throws.
     */
    protected ThemeManager(Context context) {
        mContext = context;
        mResources = mContext.getResources();
        DisplayMetrics displayMetrics = mResources.getDisplayMetrics();
        mDensity = displayMetrics.density;

        PreferenceInflater inflater = new PreferenceInflater(mContext);
        mPreferenceGroup = (PreferenceGroup) inflater.inflate(PERFERENCE_RES_ID);
    }

    /**
     * Called once from the application's onCreate so the theme config is inflated at startup.
     */
    public static void init(Context context) {
        // getInstance keeps whatever context it first receives, so passing the application context
        // here keeps the singleton from holding an activity.
        getInstance(context.getApplicationContext());
    }

    /**
     * Once the instance exists, the context argument is ignored.
     */
    public static ThemeManager getInstance(Context context) {
        if (mThemeManager == null) {
            synchronized (ThemeManager.class) {
                if (mThemeManager == null) {
                    mThemeManager = new ThemeManager(context);
                }
            }
        }
        return mThemeManager;
    }

    /**
     * Builds a fully qualified name, e.g. package "a.b" and name "bg" give "a.b:color/bg". Returns
     * 0 when the package is not installed or the name is unknown, which callers cannot tell apart
     * from a color whose value is 0.
     */
    public int getColor(String packageName, String str) {
        try {
            PackageManager packageManager = mContext.getPackageManager();
            Resources res = packageManager.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":color/" + str, null, null);
            if (resId != 0) {
                return res.getColor(resId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * An empty string means no external theme package is selected.
     */
    public String getThemePkg() {
        SettingsStore sp = SettingsStore.getInstance();
        return sp.getString("keyboard_theme_pkg", "");
    }

    /**
     * Any non-empty stored package name counts as external, whether or not it is still installed.
     */
    public boolean isExternalTheme() {
        SettingsStore sp = SettingsStore.getInstance();
        String themePkg = sp.getString("keyboard_theme_pkg", "");
        return !themePkg.equals("");
    }

    /**
     * Returns null when the package is missing, the name is not found, or loading runs out of
     * memory.
     */
    public Drawable getDrawable(String packageName, String str) {
        Drawable drawable = null;

        try {
            PackageManager packageManager = mContext.getPackageManager();
            Resources res = packageManager.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":drawable/" + str, null, null);
            if (resId != 0) {
                drawable = res.getDrawable(resId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Decodes a downsampled bitmap through CallUtils.decodeSampledResource for the requested size;
     * returns null on the same failures as the Drawable overload.
     */
    public Bitmap getDrawable(String packageName, String str, int reqWidth, int reqHeight) {
        Bitmap bmp = null;

        try {
            PackageManager packageManager = mContext.getPackageManager();
            Resources res = packageManager.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":drawable/" + str, null, null);
            if (resId != 0) {
                bmp = CallUtils.decodeSampledResource(res, resId, reqWidth, reqHeight);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }


    /**
     * The caller's options object is shared by both decodes, so anything the first pass writes
     * into it is seen by the second. An OutOfMemoryError is not caught here and passes on to the
     * caller.
     */
    public Bitmap getDrawable(String packageName, String str, BitmapFactory.Options options) {
        Bitmap bmp = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            Resources res = packageManager.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":drawable/" + str, null, null);
            if (resId != 0) {
                BitmapFactory.decodeStream(res.openRawResource(resId), null, options);
                bmp = BitmapFactory.decodeResource(res, resId, options);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * The package name is read once and applied to every setting against the same menu.
     */
    public void refreshUIFromConfig(Menu menu, AdSettings[] settings) {
        SettingsStore sp = SettingsStore.getInstance();
        String themePackage = sp.getString("keyboard_theme_pkg", "");

        for (AdSettings uiSetting : settings) {
            refreshMenu(menu, uiSetting, themePackage);
        }
    }

    public void refreshUIFromConfig(View view, AdSettings[] settings) {
        SettingsStore sp = SettingsStore.getInstance();
        String themePackage = sp.getString("keyboard_theme_pkg", "");

        for (AdSettings uiSetting : settings) {
            refreshView(view, uiSetting, themePackage);
        }
    }

    public void refreshSingleView(View rootView, AdSettings setting) {
        SettingsStore sp = SettingsStore.getInstance();
        String themePackage = sp.getString("keyboard_theme_pkg", "");
        refreshView(rootView, setting, themePackage);
    }

    /**
     * The setting's getTimeout value is used as a menu position, and it is compared with the menu
     * size before getItem is called.
     */
    private void refreshMenu(Menu menu, AdSettings settings, String themePackage) {
        SettingsStore sp = SettingsStore.getInstance();
        // parseInt throws if the stored theme id is not numeric.
        mLocalThemeId = Integer.parseInt(sp.getString("keyboard_theme_id", "0"));
        String key = settings.getKey();
        int id = settings.getTimeout();
        MenuItemPreference uiPrefer = (MenuItemPreference) mPreferenceGroup.findPreference(key);
        if (id >= menu.size()) {
            return;
        }
        MenuItem item = menu.getItem(id);
        if (uiPrefer == null || item == null || themePackage == null) {
            return;
        }
        // A non-empty package lets the preference load from that package; an empty one falls back
        // to local resource ids for the current theme id.
        if (!themePackage.equals("")) {
            uiPrefer.updateView(item, themePackage);
        } else {//reset the item
            resetItemAsDefault(item, settings);
        }
        // The red point is only considered for keys listed in MenuPrefKeys.prefKeyMap.
        if (MenuPrefKeys.prefKeyMap.keySet().contains(settings.getKey())) {
            addMenuRedPoint(item, settings.getKey());
        }
    }

    private void refreshView(View rootView, AdSettings settings, String themePackage) {
        SettingsStore sp = SettingsStore.getInstance();
        mLocalThemeId = Integer.parseInt(sp.getString("keyboard_theme_id", "0"));
        String key = settings.getKey();
        int id = settings.getTimeout();
        ViewPreference uiPrefer = (ViewPreference) mPreferenceGroup.findPreference(key);
        // Here getTimeout is used as a view id, not a position as in refreshMenu.
        View view = rootView.findViewById(id);
        if (uiPrefer == null || view == null || themePackage == null) {
            return;
        }
        if (!themePackage.equals("")) {//refresh by costumer
            uiPrefer.updateView(view, themePackage);
        } else {//reset the item
            resetLocalTheme(view, settings);
        }
        // This runs after either branch, so the setting's own overrides take precedence over theme
        // styling.
        resetUIAsCostumer(uiPrefer, view, settings);
    }

    public void addThemeUpdateListener(ThemeUpdateListener listener) {
        if (!mThemeUpdateListeners.contains(listener)) {
            mThemeUpdateListeners.add(listener);
        }
    }

    public void removeThemeUpdateListener(ThemeUpdateListener listener) {
        if (mThemeUpdateListeners.contains(listener)) {
            mThemeUpdateListeners.remove(listener);
        }
    }

    public void clearThemeUpdateListener() {
        mThemeUpdateListeners.clear();
    }

    /**
     * Listeners are called in the order they were added.
     */
    public void refreshThemeUI() {
        for (ThemeUpdateListener themeUpdateListener : mThemeUpdateListeners) {
            themeUpdateListener.refreshThemeUI();
        }
    }

    /**
     * Runs only on Lollipop and later. With no external package, the color comes from
     * getLimitFor(theme id); otherwise it is "msg_color_primary_dark" from that package. A 0
     * result, such as a package lacking that color, falls back to theme 0's color.
     */
    public void refreshStatusBarColor(Activity activity, AdSettings setting) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SettingsStore sp = SettingsStore.getInstance();
            mLocalThemeId = Integer.parseInt(sp.getString("keyboard_theme_id", "0"));

            String packageName = SettingsStore.getInstance().getString("keyboard_theme_pkg", "");

            int color = 0;
            if (packageName.equals("")) {
                int colorID = setting.getLimitFor(mLocalThemeId);
                color = mResources.getColor(colorID);
            } else {
                color = ThemeCompatUtil.getColor(activity, packageName, "msg_color_primary_dark");
            }
            if (color == 0) {
                color = mResources.getColor(setting.getLimitFor(0));
            }
            StatusBarUtils.setStatusBarColor(activity, color);
        }
    }

    /**
     * When the mapped flag is true, the red drawable is layered above the current icon, since
     * LayerDrawable draws higher indices on top.
     */
    private void addMenuRedPoint(MenuItem item, String menuKey) {
        String key = MenuPrefKeys.prefKeyMap.get(menuKey);
        if (SettingsStore.getInstance().getBoolean(key, false)) {
            Drawable[] layers = new Drawable[2];
            layers[0] = item.getIcon();
            layers[1] = mResources.getDrawable(R.drawable.ic_search_red);
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            item.setIcon(layerDrawable);
        }
    }

    /**
     * -1 means no value for this theme. The icon is replaced before tinting so the filter lands on
     * the new icon.
     */
    private void resetItemAsDefault(MenuItem item, AdSettings setting) {
        if (setting.getRateFor(mLocalThemeId) != (-1)) {
            item.setIcon(setting.getRateFor(mLocalThemeId));
        }
        if (setting.getIntervalFor(mLocalThemeId) != (-1)) {
            item.getIcon().setColorFilter(mResources.getColor(setting.getIntervalFor(mLocalThemeId)), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The order matters: a background color set after a background resource replaces it, and the
     * delay tint then applies to whichever background is left.
     */
    private void resetLocalTheme(View view, AdSettings setting) {
        if (setting.getCapFor(mLocalThemeId) != (-1)) {
            view.setBackgroundResource(setting.getCapFor(mLocalThemeId));
        }
        if (setting.getLimitFor(mLocalThemeId) != (-1)) {
            view.setBackgroundColor(mResources.getColor(setting.getLimitFor(mLocalThemeId)));
        }
        if (setting.getRetryFor(mLocalThemeId) != (-1) && view instanceof ImageView) {
            ((ImageView) view).setColorFilter(mResources.getColor(setting.getRetryFor(mLocalThemeId)));
        }
        if (setting.getDelayFor(mLocalThemeId) != (-1)) {
            Drawable drawable = view.getBackground();
            if (drawable != null)
                drawable.setColorFilter(mResources.getColor(setting.getDelayFor(mLocalThemeId)), PorterDuff.Mode.SRC_IN);
        }
        if (setting.getCountFor(mLocalThemeId) != (-1) && view instanceof ImageView) {
            ((ImageView) view).setImageResource(setting.getCountFor(mLocalThemeId));
        }

        if (setting.getPriorityFor(mLocalThemeId) != (-1) && view instanceof TextView) {
            ((TextView) view).setTextColor(mResources.getColor(setting.getPriorityFor(mLocalThemeId)));
        }

        if (setting.getFloorFor(mLocalThemeId) != (-1) && view instanceof TextView) {
            ((TextView) view).setLinkTextColor(mResources.getColor(setting.getFloorFor(mLocalThemeId)));
        }

        if (setting.getOrderFor(mLocalThemeId) != (-1) && view instanceof TextView) {
            TextView tv = (TextView) view;
            Drawable drawable = mResources.getDrawable(setting.getOrderFor(mLocalThemeId));
            if (drawable != null) {
                // setCompoundDrawables uses the drawable's existing bounds, so they are set to its
                // minimum size first; the drawable is placed below the text.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tv.setCompoundDrawables(null, null, null, drawable);
            }
        }
        // getDimension already returns pixels, so the PX unit avoids scaling the size a second
        // time.
        if (setting.getWeightFor(mLocalThemeId) != (-1) && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimension(setting.getWeightFor(mLocalThemeId)));
        }
    }

    /**
     * Applies the setting's own overrides to the view and returns true only when a background
     * bitmap was set.
     */
    private boolean resetUIAsCostumer(ViewPreference uiConfig, View view, AdSettings settings) {
        boolean getRes = false;
        String bgImgPath;

        settings.getLayout();
        settings.getVersion();

        // When not -1, getMinCount holds a color for the text. The preference is told false so it
        // does not set a text color itself, and true in the other case.
        if (settings.getMinCount() != (-1)) {
            if (view instanceof TextView) {
                int color = settings.getMinCount();
                ((TextView) view).setTextColor(color);
            }
            if (uiConfig instanceof TextViewPreference) {
                ((TextViewPreference) uiConfig).setTextColor(false);
            }
        } else {
            if (uiConfig instanceof TextViewPreference) {
                ((TextViewPreference) uiConfig).setTextColor(true);
            }
        }

        // getPlacement is treated as a font path and loaded through FontCache with a null first
        // argument.
        if (settings.getPlacement() != null && view instanceof TextView) {
            TextView tv = (TextView) view;
            String typePath = settings.getPlacement();
            Typeface typeFace = FontCache.get(mContext, null, typePath);
            tv.setTypeface(typeFace);
        }

        if (settings.getMaxCount() != (-1) && view instanceof TextView) {
            int bgResId = settings.getMaxCount();
            ((TextView) view).setBackgroundResource(bgResId);
        }

        if (settings.getTitle() != null && view instanceof TextView) {
            TextView tv = (TextView) view;
            String fontTag = settings.getTitle();
            // Only a value with exactly two parts is used: "x:y" calls FontCache.get(context, "x",
            // "y"), while "x" or "x:y:z" is skipped.
            String[] resource = TextUtils.split(fontTag, ":");
            if (resource.length == 2) {
                Typeface typeFace = FontCache.get(mContext, resource[0], resource[1]);
                tv.setTypeface(typeFace);
            }
        }

        // The pixel value is divided by density and passed in setTextSize's default unit, e.g. 42
        // at density 2.0 gives 21.
        if (settings.getPriceRatio() != (-1.0f) && view instanceof TextView) {
            ((TextView) view).setTextSize(settings.getPriceRatio() / mDensity);
        }

        Bitmap bitmap = null;
        if (settings.getTriggerMethod() != null) {
            bgImgPath = settings.getTriggerMethod();
            // A value with this prefix names a drawable in the app's own package; any other value
            // is treated as a file path and is only decoded if the file exists. Both are decoded
            // to the banner size from CallUtils.getBannerSize.
            if (bgImgPath.contains("kk_build_in_wallpaper_url:")) {
                // The resource name is the second part, e.g. "kk_build_in_wallpaper_url:wall"
                // gives "wall"; an unknown name yields identifier 0.
                String[] resource = bgImgPath.split(":");
                int drawableId = mResources.getIdentifier(resource[1], "drawable", mContext.getPackageName());
                int imageWidth;
                int imageHeight;
                int[] bannerSize = CallUtils.getBannerSize(mContext);
                imageWidth = bannerSize[0];
                imageHeight = bannerSize[1];
                bitmap = CallUtils.decodeSampledResource(mResources, drawableId, imageWidth, imageHeight);
            } else {
                File bgImg = new File(bgImgPath);
                if (bgImg.exists()) {
                    int imageWidth;
                    int imageHeight;
                    int[] bannerSize = CallUtils.getBannerSize(mContext);
                    imageWidth = bannerSize[0];
                    imageHeight = bannerSize[1];
                    bitmap = CallUtils.decodeSampledFile(bgImgPath, imageWidth, imageHeight);
                }
            }
            if (bitmap != null) {
                view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                getRes = true;
            }
        }

        // This tint runs after any bitmap background is set, so it colors the new background.
        if (settings.getRefreshInterval() != (-1)) {
            int filterColor = settings.getRefreshInterval();
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                drawable.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            }
        }

        return getRes;
    }
}
