/*
 * Hosts two font source pages in a ViewPager and starts FontScanTask, which scans the assets of
 * installed apps off the main thread. The scan result and page 1's FontListFragment can appear in
 * either order. For that reason deliverAppFonts is called from both onPostExecute and
 * instantiateItem, and it acts only once both exist. FontPagerAdapter records the fragment shown
 * at each position, so onBackPressed and deliverAppFonts reach the live instance. onDestroy
 * cancels the scan.
 */
package com.prinono.callfree.modules.settings.fontpicker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.common.theme.font.FontItem;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.settings.ContentPagerAdapter;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;
import com.textfun.text.free.call.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Font picker opened by FontSettingFragment (request 2001). Two pages: a .ttf file on storage
 * (FileFontPickerFragment, type 5) and fonts other installed apps ship in their assets
 * (FontListFragment, type 4). The page that picks sets RESULT_OK with the FontItem in "font_item".
 */
public class FontPickerActivity extends BaseActivity {

    private static final String TAG = "FontPickerActivity";

    private ViewPager viewPager;
    private FontPagerAdapter pagerAdapter;
    /**
     * Null until the scan finishes. After that it holds one list per app that ships fonts, and it
     * may be an empty array.
     */
    private ArrayList<FontItem>[] appFontLists;
    private FontScanTask scanTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.dialog_title_to_pick_font);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.font_picker_viewpager);
        pagerAdapter = new FontPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);

        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.font_picker_tab);
        tabLayout.setCustomTabView(R.layout.sliding_tab_indicator_theme, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.primary_color));
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);

        scanTask = new FontScanTask();
        // The thread pool executor lets the scan run alongside other AsyncTasks instead of queuing
        // behind them on the serial default.
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanTask != null) {
            // A cancelled AsyncTask never reaches onPostExecute, so fonts are not delivered to a
            // destroyed activity.
            scanTask.cancel(true);
        }
    }

    /**
     * The page on screen gets the back press first; the file page uses it to climb one folder.
     */
    @Override
    public void onBackPressed() {
        // getPage returns null before the page is created. The instanceof check then fails and
        // back finishes as usual, and it also does so when the page leaves the press unhandled.
        Fragment current = pagerAdapter.getPage(viewPager.getCurrentItem());
        if (current instanceof BackPressHandler && ((BackPressHandler) current).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    private void deliverAppFonts() {
        // Both callers run on the main thread, so no lock is needed. Whichever of the two comes
        // second does the delivery.
        Fragment page = pagerAdapter.getPage(1);
        if (appFontLists != null && page instanceof FontListFragment) {
            ((FontListFragment) page).setFontLists(appFontLists);
        }
    }

    /**
     * One list per installed (non-system) app whose assets hold .ttf or .otf files, at the assets
     * root or in "fonts/".
     */
    @SuppressWarnings("unchecked")
    private ArrayList<FontItem>[] scanAppFonts() {
        List<ArrayList<FontItem>> found = new ArrayList<>();
        List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo app : apps) {
            // This app and system apps are skipped.
            if (app.packageName.equals(getPackageName()) || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            ArrayList<FontItem> fonts = new ArrayList<>();
            try {
                // A failure for one app, such as a package that is gone or assets that can't be
                // read, is logged and that app is passed over. Fonts found before the failure, for
                // example at the assets root, are still kept.
                Context packageContext = createPackageContext(app.packageName, Context.CONTEXT_IGNORE_SECURITY);
                AssetManager assets = packageContext.getAssets();
                addFonts(assets, "", app.packageName, fonts);
                addFonts(assets, "fonts", app.packageName, fonts);
            } catch (Exception e) {
                Log.w(TAG, "cannot read assets of " + app.packageName, e);
            }
            if (!fonts.isEmpty()) {
                found.add(fonts);
            }
        }
        // Java can't create a generic array, so a raw ArrayList[] is built. With no app fonts the
        // result is an empty array, not null.
        return found.toArray(new ArrayList[found.size()]);
    }

    private void addFonts(AssetManager assets, String dir, String packageName, ArrayList<FontItem> out) throws IOException {
        // The directory "" lists the assets root. A missing directory gives no names, so nothing
        // is added.
        String[] names = assets.list(dir);
        if (names == null) {
            return;
        }
        for (String name : names) {
            String lower = name.toLowerCase(Locale.US);
            if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                FontItem item = new FontItem();
                item.mGridType = 4;
                item.mPackageName = packageName;
                // The path is relative to the assets root: "fonts" plus "Lobster.ttf" gives
                // "fonts/Lobster.ttf", while at the root it stays "Lobster.ttf".
                item.mFilePath = dir.length() == 0 ? name : dir + "/" + name;
                // The four-character extension is dropped, so "Lobster.ttf" or "Lobster.OTF"
                // becomes "Lobster".
                item.mFontName = name.substring(0, name.length() - 4);
                out.add(item);
            }
        }
    }

    private class FontScanTask extends AsyncTask<Void, Void, ArrayList<FontItem>[]> {
        @Override
        protected ArrayList<FontItem>[] doInBackground(Void... params) {
            return scanAppFonts();
        }

        @Override
        protected void onPostExecute(ArrayList<FontItem>[] lists) {
            appFontLists = lists;
            deliverAppFonts();
        }
    }

    private class FontPagerAdapter extends ContentPagerAdapter {
        /**
         * Maps each position to the fragment last instantiated there.
         */
        private final SparseArray<Fragment> pages = new SparseArray<>();

        FontPagerAdapter(FragmentManager fm, Context context) {
            super(fm, context);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new FileFontPickerFragment() : new FontListFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return context.getString(position == 0 ? R.string.font_picker_tab_storage : R.string.font_picker_tab_apps);
        }

        /**
         * Also returns pages the fragment manager restored, so the back press and the font lists
         * reach the fragment actually shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            pages.put(position, (Fragment) item);
            if (position == 1) {
                // Page 1 may be created after the scan has finished. This call hands it the lists
                // that are waiting.
                deliverAppFonts();
            }
            return item;
        }

        Fragment getPage(int position) {
            return pages.get(position);
        }
    }
}
