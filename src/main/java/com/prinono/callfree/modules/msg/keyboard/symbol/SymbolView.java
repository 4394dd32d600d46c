/*
 * Shows a keyboard panel of text symbols as a ViewPager with one grid page per category. Page 0
 * lists recently used symbols, and the later pages come from an encrypted JSON resource that is
 * decrypted and parsed by Gson. onFinishInflate builds the page list through reloadSymbols, wires
 * the pager to the tab indicator and sets up a preview overlay. setKeyboardActionListener must
 * come after inflation because it uses the tab indicator. Tapping a grid cell sends the symbol to
 * the listener and records it in RecentSymbols, which keeps up to 40 entries saved as one
 * comma-joined preference string.
 */
package com.prinono.callfree.modules.msg.keyboard.symbol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.common.theme.ActivityLife;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.external.widget.pageindicator.PageIconProvider;
import com.prinono.callfree.external.widget.pageindicator.TabPageIndicator;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.util.CollectionFactory;
import com.prinono.callfree.util.EmojiUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class SymbolView extends LinearLayout implements ViewPager.OnPageChangeListener, TabPageIndicator.OnTabReselectedListener, ActivityLife {
    /**
     * Read by page position in getIconResId, with index 0 belonging to the recent page, so the
     * number of pages has to stay within these 8 entries.
     */
    private static final int[] categoryIcons = new int[]{
            R.drawable.ic_emoji_recent_light, R.drawable.ic_symbol_01_light, R.drawable.ic_symbol_02_light,
            R.drawable.ic_symbol_03_light, R.drawable.ic_symbol_04_light, R.drawable.ic_symbol_05_light,
            R.drawable.ic_symbol_06_light, R.drawable.ic_symbol_07_light
    };

    ViewPager pager;
    TabPageIndicator tabIndicator;
    SymbolPagerAdapter pagerAdapter;
    private TextView previewTitleText;
    private View previewTitle;
    private TextView previewText;
    private ImageView newPointIcon;


    /**
     * Created in the constructor, before inflation finishes, so reloadSymbols in onFinishInflate
     * can already read it.
     */
    private RecentSymbols recentSymbols = null;
    /**
     * Set when the pager builds page 0; onPageSelected gives it a fresh list whenever the user
     * moves back to that page.
     */
    private SymbolGridAdapter recentAdapter = null;
    private Context context;
    /**
     * Last selected page, kept so that selecting the same page again does nothing.
     */
    private int currentPage = 0;

    /**
     * Entry 0 is the recent page; the remaining entries come from loadSymbols in the order of the
     * resource.
     */
    private ArrayList<Symbol> symbolPages = null;
    /**
     * Stores the result of shouldShowPreview; when true, onVisibilityChanged hides the preview
     * title, and a change in that result triggers a full rebuild of the pages.
     */
    private boolean shouldHidePreview = true;
    /**
     * Colour of each symbol cell; setKeyboardActionListener replaces it.
     */
    private int textColor = 0x404040;
    /**
     * Receives tapped symbols; while it is null, a tap neither sends nor records anything.
     */
    private AttachmentViewContainer.KeyboardActionListener keyboardActionListener = null;

    public SymbolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The inner class is created with this view as its outer instance, and its constructor
        // loads the saved list straight away.
        recentSymbols = new RecentSymbols(context);
    }

    // Reads the encrypted JSON list of symbol pages from a raw resource of the given package.
    private ArrayList<Symbol> loadSymbols(String pkgName, String fileName) {
        // The key bytes are the raw bytes of the string produced by the two EmojiUtils calls, and
        // the algorithm name used for both the key spec and Cipher.getInstance is built from
        // EmojiUtils.keyBytes.
        String iv = EmojiUtils.extractEmojiId(context, EmojiUtils.encodeEmojiPng(context, 15897));
        String cipherAlgorithm = new String(EmojiUtils.keyBytes);
        SecretKeySpec ks = new SecretKeySpec(iv.getBytes(), cipherAlgorithm);

        StringBuffer sb = new StringBuffer("");
        try {
            Gson gson = new Gson();
            // The package context is created twice: once to resolve the resource id by name and
            // once to open it. getIdentifier gives 0 for an unknown name, and opening id 0 throws,
            // which lands in the catch below.
            Context keyBoardPkg = context.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
            Resources res = keyBoardPkg.getResources();
            int resId = res.getIdentifier("raw/" + fileName, "raw", pkgName);
            InputStream in = context.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY)
                    .getResources().openRawResource(resId);
            Cipher cipher;
            cipher = Cipher.getInstance(cipherAlgorithm);

            // A CipherInputStream decrypts as it is read, so decryption errors come from the read
            // loop or close rather than from this call.
            cipher.init(Cipher.DECRYPT_MODE, ks);
            CipherInputStream cin = new CipherInputStream(in, cipher);

            // All chunks are collected first and turned into a String with the default charset
            // once, so the whole decrypted text is held in memory before parsing.
            byte[] b = new byte[10240];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = cin.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            cin.close();
            sb.append(bos.toString());

            // Gson fills each Symbol by field name (name, contents); the anonymous TypeToken keeps
            // the generic element type that a plain class literal would lose.
            return gson.fromJson(sb.toString(), new TypeToken<ArrayList<Symbol>>() {
            }.getType());
        } catch (Exception e) {
            // Any failure, from a missing resource to malformed JSON, ends here, and the method
            // then returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Refills the existing list in place so the adapters reading symbolPages see the new pages:
     * first a recent page with an empty name, then the decrypted pages.
     */
    private void reloadSymbols() {
        if (symbolPages == null) {
            symbolPages = new ArrayList<Symbol>();
        }
        symbolPages.clear();
        Symbol symbolPage = new Symbol();
        symbolPage.name = "";
        // getSymbols flushes pending taps first and returns a new copy.
        symbolPage.contents = recentSymbols.getSymbols();
        symbolPages.add(symbolPage);

        ArrayList<Symbol> re = loadSymbols(context.getPackageName(), "symbol");
        if (re != null) {
            symbolPages.addAll(re);
        }
    }

    @Override
    public void onTabReselected(int position) {
        // Tapping the current tab again leaves the preview and brings back the pager that the
        // preview title's click hid.
        pager.setVisibility(View.VISIBLE);
        previewText.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float v, int i2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Repeated selection of the current page is ignored, so the recent grid refreshes only on
        // a real move to page 0.
        if (currentPage == position) {
            return;
        }
        // Taps on page 0 are only queued, and getSymbols flushes that queue, so this fresh copy
        // shows those taps in their new order.
        if (position == 0 && recentAdapter != null) {
            recentAdapter.setSymbols(recentSymbols.getSymbols());
            recentAdapter.notifyDataSetChanged();
        }
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @SuppressLint("NewApi")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Recorded so that onVisibilityChanged can notice a later change in shouldShowPreview.
        shouldHidePreview = shouldShowPreview();
        // Must run before the adapter is attached, because getCount and instantiateItem read
        // symbolPages.
        reloadSymbols();
        pager = (ViewPager) findViewById(R.id.emoticons_keyboard_pager);
        // ViewPager raises a limit below 1 to 1, so the pages next to the current one stay built.
        pager.setOffscreenPageLimit(0);
        pager.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
        tabIndicator = (TabPageIndicator) findViewById(R.id.emoticon_indicator);
        pagerAdapter = new SymbolPagerAdapter();
        tabIndicator.setTabTitleSize(18);
        pager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(pager);
        tabIndicator.setTabTitleColor(0xfffff);
        tabIndicator.setOnTabReselectedListener(this);
        // Page changes reach onPageSelected through the indicator's listener setter here, not
        // through a listener on the pager.
        tabIndicator.setOnPageChangeListener(this);
        previewTitle = findViewById(R.id.preview_title);
        // The click swaps the pager for the preview text, hides the new-point badge and records
        // that the preview was seen, which stops the shake in onVisibilityChanged. previewText and
        // newPointIcon are assigned below, before any click can arrive.
        previewTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setVisibility(View.GONE);
                previewText.setVisibility(View.VISIBLE);
                newPointIcon.setVisibility(View.GONE);
                SettingsStore.getInstance().putBoolean("pref_symbol_preview_notified_to_user", true);
            }
        });
        previewText = (TextView) findViewById(R.id.preview_txt);
        newPointIcon = (ImageView) findViewById(R.id.new_point);
        previewText.setText("CLICK TO FREE DOWNLOAD\n\n\u2192 \u21d2 \u27f9 \u21e8 \u21fe \u27be \u21c9 \u21f6 \u27b8 \u27bb \u21f0 \u27a9\n\u21e2 \u261b \u261e \u2794 \u279c \u2799 \u21db \u21cf \u27ba \u27bc \u27ab \u27ac\n\u279b \u279d \u279e \u279f \u27a0 \u27a1 \u27a8 \u219b \u27ae \u27af \u27aa \u27ad\n\u27a2 \u27a3 \u27a4 \u27a5 \u27a6 \u27a7 \u219d \u21c0 \u27b3 \u27b5 \u21a6 \u27fc\n\n");
        // With no recent symbols the empty page 0 is skipped and the first category is shown.
        if (recentSymbols.getSymbols().isEmpty()) {
            pager.setCurrentItem(1);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // While the flag is true the title stays hidden; otherwise the title shakes until the user
        // has opened it once, and after that only the badge is hidden.
        if (shouldHidePreview) {
            previewTitle.setVisibility(View.GONE);
        } else {
            if (!SettingsStore.getInstance().getBoolean("pref_symbol_preview_notified_to_user", false)) {
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake_x_slow);
                if (shake != null) {
                    previewTitle.startAnimation(shake);
                }
            } else {
                newPointIcon.setVisibility(View.GONE);
            }
        }
        // Each visibility change moves queued taps into the recent list and saves it to
        // preferences.
        if (recentSymbols != null) {
            recentSymbols.flushPending();
        }
        // When the preview choice changes, the pages are reloaded and a new adapter is attached so
        // the pager rebuilds its pages from the new list.
        if (shouldHidePreview != shouldShowPreview()) {
            shouldHidePreview = shouldShowPreview();
            reloadSymbols();

            pagerAdapter = new SymbolPagerAdapter();
            pager.setAdapter(pagerAdapter);

            tabIndicator.setViewPager(pager);
            tabIndicator.setOnTabReselectedListener(this);

            pagerAdapter.notifyDataSetChanged();
            tabIndicator.notifyDataSetChanged();
        }
    }

    /**
     * The ActivityLife callbacks are empty; recent symbols are saved on visibility changes
     * instead.
     */
    public void doResume() {

    }

    public void doPause() {

    }

    public void doStart() {

    }

    public void doStop() {

    }

    public void doCreate() {

    }

    public void doDestroy() {

    }

    @Override
    public void doConfigurationChanged(Configuration newConfig) {
        // ignore
    }

    /**
     * Uses tabIndicator, so it needs onFinishInflate to have run. The stored colour applies to
     * cells as they are bound, and cells already on screen keep their old colour until they are
     * bound again.
     */
    public void setKeyboardActionListener(AttachmentViewContainer.KeyboardActionListener keyListener, int textColor) {
        keyboardActionListener = keyListener;
        previewTitleText = (TextView) findViewById(R.id.preview_title_txt);
        previewTitleText.setTextColor(textColor);
        this.textColor = textColor;
        tabIndicator.setTabTitleColor(textColor);
        tabIndicator.setIndicatorColor(textColor);
        tabIndicator.notifyDataSetChanged();
    }

    private boolean shouldShowPreview() {
        return true;
    }

    /**
     * Keeps recent symbols newest first, with no duplicates and at most 40 entries. Taps on the
     * recent page wait in a pending queue until flushPending moves them to the front. Both deques
     * are guarded by lock.
     */
    public class RecentSymbols {
        private final ArrayDeque<String> recentSymbols = CollectionFactory.newArrayDeque();
        private final ArrayDeque<String> pendingSymbols = CollectionFactory.newArrayDeque();
        private final Object lock = new Object();

        public RecentSymbols(Context context) {
            context = context.getApplicationContext();
            loadRecent();
        }

        /**
         * Null is ignored. Every existing copy is removed first, so each symbol appears once. For
         * example, adding b to the front of [a, b, c] gives [b, a, c], and when a 41st distinct
         * entry arrives the oldest one at the end is dropped.
         */
        private void addRecent(String recent, boolean front) {
            if (recent == null) {
                return;
            }
            synchronized (lock) {
                while (recentSymbols.remove(recent)) {
                }
                if (front) {
                    recentSymbols.addFirst(recent);
                } else {
                    recentSymbols.addLast(recent);
                }

                final int emojiMaxRecentPhraseSize = 40;
                while (recentSymbols.size() > emojiMaxRecentPhraseSize) {
                    recentSymbols.removeLast();
                }
            }
        }

        /**
         * The saved order is newest first, so appending each token at the back restores it.
         * StringTokenizer yields no tokens for an empty string, so nothing saved means an empty
         * list.
         */
        private void loadRecent() {
            String recent = SettingsStore.getInstance().getString("prefs_recent_symbols", "");
            StringTokenizer topEmojis = new StringTokenizer(recent, ",");
            while (topEmojis.hasMoreTokens()) {
                final String key = topEmojis.nextToken();
                addRecent(key, false);
            }
        }

        /**
         * Joins the entries with commas and no trailing comma, so [x, y] becomes "x,y";
         * flushPending calls it while holding lock.
         */
        private void saveRecent() {
            StringBuilder builder = new StringBuilder();
            final int size = recentSymbols.size();
            int count = 0;
            for (final String key : recentSymbols) {
                builder.append(key);
                if (count < size - 1) {
                    builder.append(",");
                }
                count++;
            }
            SettingsStore.getInstance().putString("prefs_recent_symbols", builder.toString());
        }

        /**
         * Used for taps on category pages; the symbol moves to the front at once but is saved only
         * at the next flush.
         */
        public void pushRecent(String symbol) {
            addRecent(symbol, true);
        }

        /**
         * Used for taps on the recent page; a queued null is later skipped by addRecent.
         */
        public void queuePending(String symbol) {
            synchronized (lock) {
                pendingSymbols.addLast(symbol);
            }
        }

        /**
         * Drains the queue oldest first, putting each symbol at the front, so queue [x, y] with
         * list [a] gives [y, x, a]. It saves even when the queue was empty. Java locks are
         * reentrant, so the nested lock in addRecent does not block.
         */
        public void flushPending() {
            synchronized (lock) {
                while (!pendingSymbols.isEmpty()) {
                    addRecent(pendingSymbols.pollFirst(), true);
                }
                saveRecent();
            }
        }

        /**
         * Returns a new list on each call, so adapters never hold the deque itself.
         */
        public ArrayList<String> getSymbols() {
            flushPending();
            ArrayList<String> result = CollectionFactory.newArrayList();
            for (String recent : recentSymbols) {
                result.add(recent);
            }
            return result;
        }
    }

    /**
     * Builds each grid page on demand. Page 0 reads the current recent list instead of the copy in
     * symbolPages and keeps its adapter in recentAdapter for later refreshes.
     */
    final class SymbolPagerAdapter extends PagerAdapter implements PageIconProvider {
        @Override
        public int getIconResId(int index) {
            return categoryIcons[index];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem returns the page's root view, so that view is the object passed back
            // here.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return symbolPages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Symbol symbolPage = symbolPages.get(position);
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View root = inflater.inflate(R.layout.symbol_keyboard_page, container, false);
            GridView gv = (GridView) root.findViewById(R.id.gv_symbol);
            if (position == 0) {
                recentAdapter = new SymbolGridAdapter(recentSymbols.getSymbols());
                gv.setAdapter(recentAdapter);
            } else {
                gv.setAdapter(new SymbolGridAdapter(symbolPage.contents));
            }
            container.addView(root);
            return root;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty; the tabs get their icons through getIconResId.
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem uses the root view itself as the key object.
            return view == object;
        }

    }

    /**
     * Shows one symbol per cell and handles taps. It keeps the list it is given, so setSymbols
     * must be followed by notifyDataSetChanged, as onPageSelected does.
     */
    final class SymbolGridAdapter extends BaseAdapter {
        ArrayList<String> symbols;

        public SymbolGridAdapter(ArrayList<String> list) {
            symbols = list;
        }

        public void setSymbols(ArrayList<String> list) {
            symbols = list;
        }

        @Override
        public int getCount() {
            return symbols.size();
        }

        @Override
        public Object getItem(int position) {
            return symbols.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All ids are 0; BaseAdapter reports no stable ids, so the grid does not rely on them.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SymbolHolder holder;
            View itemView;
            // Views are recycled through the holder tag, so text, colour and the click listener
            // are set again on every bind for the new position.
            if (convertView == null) {
                holder = new SymbolHolder();
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.symbol_icon, null, false);
                holder.symbolText = (TextView) itemView.findViewById(R.id.symbol);
                itemView.setTag(holder);
            } else {
                holder = (SymbolHolder) convertView.getTag();
                itemView = convertView;
            }
            holder.symbolText.setText((String) getItem(position));
            holder.symbolText.setTextColor(textColor);
            // The listener captures the position and looks up the symbol only when the tap
            // happens.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyboardActionListener != null) {
                        String symbol = (String) getItem(position);
                        keyboardActionListener.onAction(ContactPermissions.ActionCode.SYMBOL, symbol);
                        // On page 0 the symbol is only queued, leaving the recent list unchanged
                        // until the next flush; on other pages it moves to the front at once.
                        // Neither path saves straight away.
                        if (pager.getCurrentItem() == 0) {
                            recentSymbols.queuePending(symbol);
                        } else {
                            recentSymbols.pushRecent(symbol);
                        }
                    }
                }
            });
            return itemView;
        }
    }

    class SymbolHolder {
        TextView symbolText;
    }
}
