/*
 * Builds the emoji keyboard panel: a ViewPager of emoji category pages with an icon tab strip, a
 * style-picker page and two dismissible install prompts. The constructor creates the recent-emoji
 * manager and loads the per-page emoji arrays and tab icons from the package that the stored emoji
 * style selects. onFinishInflate then wires the pager, the indicator and the prompt buttons, so
 * setKeyboardActionListener must come after inflation because it touches the indicator.
 * EmojiPagerAdapter turns each array into an EmojiPageView, except at position 2, where a
 * StyleGridAdapter grid appears whose clicks write the style preference or open the store.
 * RecentEmojiManager keeps the recent list as JSON in SettingsStore, is handed to every emoji
 * page, and is flushed on page changes.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.common.theme.ActivityLife;
import com.common.theme.ThemeCompatUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.external.views.AutoFitGridView;
import com.prinono.callfree.external.widget.pageindicator.PageIconProvider;
import com.prinono.callfree.external.widget.pageindicator.TabPageIndicator;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiPagerAdapter.EmojiPageType;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiStyleFragment;
import com.prinono.callfree.util.CollectionFactory;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextSplitUtils;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import app.util.DeviceUtil;
import app.util.SystemUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own page-change listener through the tab indicator, so onPageSelected drives recent
 * flushing and prompt dismissal; of the ActivityLife callbacks only doConfigurationChanged does
 * anything.
 */
public class EmojiView extends LinearLayout implements ActivityLife,
        ViewPager.OnPageChangeListener {
    /**
     * One String[] per pager position, appended by loadCategories; getCount returns its size, so
     * its order fixes the page order, and index 2 holds the people_add array in the fallback path
     * and whenever a themed list has at least three categories.
     */
    private final java.util.List<String[]> emojiArrays = new ArrayList<String[]>(); 
    /**
     * Tab icons parallel to emojiArrays; getPageIcon indexes it by pager position, so it needs at
     * least as many entries as emojiArrays. With the fallback icons, seven entries plus the
     * inserted people_add icon give eight, matching the eight fallback arrays.
     */
    private final java.util.List<Drawable> categoryDrawables = new ArrayList<Drawable>(); 
    private RecentEmojiManager recentManager = null;
    /**
     * Colour handed to each page when it is instantiated and to the tab indicator;
     * setKeyboardActionListener replaces it, but pages already created keep the old value.
     */
    private int emojiColor = 0x000fffff;
    /**
     * Set when a selected page is found in the pager, and set to 1 when the recent list is empty
     * at inflation.
     */
    private int selectedPage = 0;
    
    /**
     * Fallback tab icons, used when the style package yields no icon array; loadCategories inserts
     * a people_add icon before the third entry.
     */
    private static final int[] categoryIcons = { R.drawable.ic_emoji_recent_light,
    	R.drawable.ic_emoji_people_light, R.drawable.ic_emoji_objects_light,
    	R.drawable.ic_emoji_nature_light, R.drawable.ic_emoji_places_light,
    	R.drawable.ic_emoji_symbols_light, R.drawable.ic_emoji_text_light
    };

    private View twitterHintView;
    private ImageView twitterBackButton;
    private Button twitterOkButton;
    private View emojioneHintView;
    private ImageView emojioneBackButton;
    private Button emojioneOkButton;

    ViewPager viewPager;
    EmojiPagerAdapter pagerAdapter;
    TabPageIndicator tabIndicator;
    private Context context;

    /**
     * Fallback page arrays in pager order, used when the style package yields no category list;
     * entry 1 also feeds the twelve labels in fillFaceLabels.
     */
    final int[] categoryArrayIds = {
            R.array.emoji_recents, R.array.emoji_faces, R.array.emoji_people_add,
            R.array.emoji_objects, R.array.emoji_nature, R.array.emoji_places,
            R.array.emoji_symbols, R.array.emoji_emoticons
    };
    /**
     * Builds pages on demand from emojiArrays; positions 0 and 2 are special-cased and every other
     * position becomes a plain emoji page.
     */
    final class EmojiPagerAdapter extends PagerAdapter implements PageIconProvider {
        @Override
        public Drawable getPageIcon(int position) {
            return categoryDrawables.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem only ever returns views, so only views are removed; a page that
            // implements PageDestroyListener gets onDestroy after leaving the container.
            if(object instanceof View) {
                container.removeView((View) object);
                if(object instanceof PageDestroyListener) {
                    ((PageDestroyListener) object).onDestroy();
                }
            }
        }

        @Override
        public int getCount() {
            return emojiArrays.size();
        }

        @Override
        public int getIconResId(int position) {
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * Inflates the shared tile that StyleGridAdapter returns for grid position 0 and fills its
         * twelve TextViews, looked up by the resource names tx0 through tx11, with the first
         * twelve decoded entries of categoryArrayIds[1]; that array needs at least twelve entries.
         * Each call replaces styleSettingView.
         */
        private void fillFaceLabels(LayoutInflater inflater) {
        	styleSettingView = inflater.inflate(R.layout.griditem_native_emoji_style, null, false);
        	Context context = getContext();
    		String pkgname = context.getPackageName();
    		for (int i = 0; i < 12; i++) {
    			int id = SystemUtil.getResourceId(context, "tx" + String.valueOf(i), "id", pkgname);
    			((TextView)styleSettingView.findViewById(id)).setText(TextSplitUtils.decodeCodePoints(getResources().getStringArray(categoryArrayIds[1])[i]));
    		}
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // The recent page alone hides its download view and uses page type 0; like the other
            // emoji pages it gets the listener, recent manager and colour current at this moment,
            // and its position as view id so onPageSelected can find it with findViewById.
            if(position == 0) { 
                EmojiPageView pageView = (EmojiPageView) inflater.inflate(R.layout.emoji_page_recent, container, false);
                pageView.findViewById(R.id.download_emoji_view).setVisibility(View.GONE);
                pageView.setPageType(0);
                pageView.setKeyboardActionListener(keyboardActionListener);
                pageView.setRecentManager(recentManager);
                pageView.setEmojiArray(emojiArrays.get(position));
                pageView.setId(position);
                pageView.setEmojiColor(emojiColor);
                container.addView(pageView);
                return pageView;
            } else if(position == 2) {
            	fillFaceLabels(inflater);
            	View view = inflater.inflate(R.layout.fragment_emoji_style_setting, container, false);
            	view.findViewById(R.id.emoji_plugin_intro_content_layout).setVisibility(View.GONE);
            	GridView gridView = (AutoFitGridView) view.findViewById(R.id.emoji_gridview);
            	styleAdapter = new StyleGridAdapter();
            	gridView.setAdapter(styleAdapter);
                gridView.setOnItemClickListener(new StyleItemClickListener());
                container.addView(view);
                return view;
            } else {
                EmojiPageView pageView = (EmojiPageView) inflater.inflate(R.layout.emoji_page, container, false);
                // The last position gets page type 2 and the rest type 1; with the eight fallback
                // arrays, position 7 is type 2 and positions 1 and 3 to 6 are type 1.
                if (position == emojiArrays.size() - 1) {
                    pageView.setPageType(2);
                } else {
                    pageView.setPageType(1);
                }
                pageView.setKeyboardActionListener(keyboardActionListener);
                pageView.setRecentManager(recentManager);
                pageView.setEmojiArray(emojiArrays.get(position));
                pageView.setId(position);
                pageView.setEmojiColor(emojiColor);
                container.addView(pageView);
                return pageView;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, as returned by instantiateItem.
            return view == object;
        }
    }
    
    /**
     * Both fields are replaced by instantiateItem at position 2 and read by the grid adapter and
     * the click listener, so they stay null until that page has been built.
     */
    private StyleGridAdapter styleAdapter;
    private View styleSettingView;
    
    /**
     * One tile per STYLE_ORDER entry; apart from position 0, tiles are inflated anew on each
     * getView call without reusing convertView, so notifyDataSetChanged redraws every indicator
     * from the current preference.
     */
    final class StyleGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return EmojiStyleFragment.STYLE_ORDER.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
        	SharedPreferences pref = SettingsStore.getInstance().getDefaultPrefs();
        	int apiVersion = Build.VERSION.SDK_INT;
			// Read with default "0"; Integer.decode below throws NumberFormatException on a
			// non-numeric stored value.
			String prefStyle = pref.getString("kbd_emoji_style", "0");
			// Grid position 0 returns the shared styleSettingView tile rather than a fresh
			// inflation, and it is marked selected only when the stored style is 2, whatever
			// STYLE_ORDER[0] holds.
			if (position == 0) {
				ImageView indicator = (ImageView)styleSettingView.findViewById(R.id.selected_indicator);

				if (2 == Integer.decode(prefStyle)) {
					indicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);

				} else {
					indicator.setImageResource(R.drawable.ic_con_unselected);
				}
				return styleSettingView;
			}

			int style = EmojiStyleFragment.STYLE_ORDER[position];
            View pageView = LayoutInflater.from(context).inflate(R.layout.griditem_emoji_style_setting, null);
            TextView styleNameText = (TextView) pageView.findViewById(R.id.style_name);
            ImageView selectedIndicator = (ImageView) pageView.findViewById(R.id.selected_indicator);
            ImageView previewImg = (ImageView) pageView.findViewById(R.id.preview_img);
            View superscriptView = pageView.findViewById(R.id.superscriptview);
            boolean hasNewSuperscript = false;
            // For styles 3, 4 and 5 the tile shows a download icon and a superscript while the
            // style's package is missing, and a selected or unselected indicator once it is
            // installed; styles 0 and 1 never get the superscript. Any other style leaves the
            // inflated tile's defaults.
            switch (style) {
				case 0:
				case 1:
					previewImg.setImageResource(R.drawable.emoji_preview_android);
					if (style == Integer.decode(prefStyle)) {
						selectedIndicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
					} else {
						selectedIndicator.setImageResource(R.drawable.ic_con_unselected);
					}
					styleNameText.setText(R.string.android_emoji_title);
					break;

                case 3:
                    if (isAppInstalled(getContext(), TWITTER_DEMO_PKG_NAME)) {
                    	previewImg.setImageResource(R.drawable.emoji_preview_twitter);
                    	if (style == Integer.decode(prefStyle)) {
                    		selectedIndicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
						} else {
							selectedIndicator.setImageResource(R.drawable.ic_con_unselected);
						}
                    } else {
                    	previewImg.setImageResource(R.drawable.emoji_preview_twitter);
                    	superscriptView.setVisibility(View.VISIBLE);
						selectedIndicator.setImageResource(R.drawable.ic_setting_download_big);
                        hasNewSuperscript = true;
                    }
                    styleNameText.setText(R.string.twitter_emoji_title);
                    break;

                case 4:
                    if (isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji")) {
                    	previewImg.setImageResource(R.drawable.emoji_preview_emojione);
                    	if (style == Integer.decode(prefStyle)) {
                    		selectedIndicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                    	} else {
                    	    selectedIndicator.setImageResource(R.drawable.ic_con_unselected);
                    	}
                    } else {
                    	previewImg.setImageResource(R.drawable.emoji_preview_emojione);
                    	superscriptView.setVisibility(View.VISIBLE);
                	    selectedIndicator.setImageResource(R.drawable.ic_setting_download_big);
                        hasNewSuperscript = true;
                    }
                    styleNameText.setText(R.string.emojione_emoji_title);
                    break;
                case 5:
                	if(isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                		previewImg.setImageResource(R.drawable.emoji_preview_emojione);
                		if(style == Integer.decode(prefStyle)) {
                			selectedIndicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                		} else {
                			selectedIndicator.setImageResource(R.drawable.ic_con_unselected);
                		}
                	}else {
                		previewImg.setImageResource(R.drawable.emoji_preview_emojione);
                		superscriptView.setVisibility(View.VISIBLE);
                		selectedIndicator.setImageResource(R.drawable.ic_setting_download_big);
                 		hasNewSuperscript = true;
                	}
                	styleNameText.setText(R.string.emojione_emoji_title);
                	break;

                default:
                    break;
            }
            // This overrides the VISIBLE set inside the switch, so hasNewSuperscript alone
            // decides, and every tile without it gets INVISIBLE.
            if (hasNewSuperscript) {
                superscriptView.setVisibility(View.VISIBLE);
            } else {
                superscriptView.setVisibility(View.INVISIBLE);
            }
            return pageView;
        }
    }
    

    /**
     * Applies a tapped tile: bundled or installed styles write kbd_emoji_style, missing packages
     * open the store, and the adapter then redraws so indicators follow the new value. Nothing
     * here rebuilds emojiArrays or categoryDrawables.
     */
    final class StyleItemClickListener implements GridView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Read with default "0" and compared as text; styles 0, 2, 3 and 5 show a toast only
        	// when the value actually changes.
        	String prefStyle = SettingsStore.getInstance().getString("kbd_emoji_style", "0");
            int style = EmojiStyleFragment.STYLE_ORDER[position];
            switch (style) {
                case 0: {
                    if (!String.valueOf(style).equals(prefStyle)) {
                        SettingsStore.getInstance().putString("kbd_emoji_style", "0");
                        ToastHelper.makeText(getContext(), getResources().getString(R.string.change_emoji_plugin_toast), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 1:
                    // Style 1 never writes the preference; it only opens the store when its
                    // package is missing and the pref_is_prime_user_before_300 flag is unset.
                    if (!SettingsStore.getInstance().getBoolean("pref_is_prime_user_before_300", false)) {
                        if (!isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.colorful")) {
                            StoreLauncher.launch(getContext(), "com.emojifamily.emoji.keyboard.font.colorful", "TopPanel");
                        }
                    }
                    break;
                case 2: {
                    if (!String.valueOf(style).equals(prefStyle)) {
                        SettingsStore.getInstance().putString("kbd_emoji_style", "2");
                        ToastHelper.makeText(getContext(), getResources().getString(R.string.change_emoji_plugin_toast), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 3: {
                    if (isAppInstalled(getContext(), TWITTER_DEMO_PKG_NAME)) {
                        if (!String.valueOf(style).equals(prefStyle)) {
                            SettingsStore.getInstance().putString("kbd_emoji_style", "3");
                            ToastHelper.makeText(getContext(), getResources().getString(R.string.change_emoji_plugin_toast), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        StoreLauncher.launch(getContext(), TWITTER_DEMO_PKG_NAME, "TopPanel");
                    }
                    break;
                }
                // Unlike the other styles, style 4 writes its value without comparing it with the
                // stored one and shows no toast.
                case 4: {
                    if (isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji")) {
                        SettingsStore.getInstance().putString("kbd_emoji_style", "4");
                    } else {
                        StoreLauncher.launch(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji", "TopPanel");
                    }
                    break;
                }
                case 5: {
                	if(isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
						if(!String.valueOf(style).equals(prefStyle)) {
							SettingsStore.getInstance().putString("kbd_emoji_style", "5");
							ToastHelper.makeText(getContext(),getResources().getString(R.string. change_emoji_plugin_toast), Toast.LENGTH_SHORT).show();
						}
                	} else {
                		StoreLauncher.launch(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji","TopPanel");
                	}
                    break;
                }
				default:
					break;
            }
            // Runs after every branch, including store launches and the default case, so tiles
            // re-check install state in getView.
            styleAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Package checked for installation by style 3 and by the first prompt, and the resource source
     * loadCategories reads for style 3.
     */
    private static final String TWITTER_DEMO_PKG_NAME = "com.emojifamily.emoji.keyboard.font.twitteremoji";

    private boolean isAppInstalled(Context context, String pkgName) {
        return SystemUtil.isAppInstalled(context, pkgName);
    }

    /**
     * Asks the pager to recheck the adapter; with PagerAdapter's default getItemPosition, existing
     * pages are kept rather than rebuilt.
     */
    @Override
    public void doConfigurationChanged(Configuration newConfig) {
        viewPager.getChildAt(1); 
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void doCreate() { }

    @Override
    public void doDestroy() { }

    @Override
    public void doPause() { }

    @Override
    public void doResume() { }

    @Override
    public void doStart() { }

    @Override
    public void doStop() { }

    /**
     * Passed to each page in instantiateItem; setKeyboardActionListener replaces it without
     * updating pages that already exist.
     */
    private AttachmentViewContainer.KeyboardActionListener keyboardActionListener;

    /**
     * Optional hook for page views; destroyItem calls onDestroy after removing a page that
     * implements it.
     */
    public interface PageDestroyListener {
        void onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Position 2 dismisses both install prompts for good and returns before flushing; any other
     * position first persists queued recent emojis, so the recent page shows them when refreshed.
     */
    @Override
    public void onPageSelected(int position) {

        if (position == 2) {
            //显示表情插件页表时，清除两个推广块
            SharedPreferences.Editor edit = SettingsStore.getInstance().getEditor();
            edit.putBoolean("prefs_twitter_emoji_prompt", true);
            edit.putBoolean("prefs_emojione_color_emoji_prompt", true);
            // commit writes synchronously, so both flags are stored before the hint views are
            // hidden.
            edit.commit();
            twitterHintView.setVisibility(View.GONE);

            emojioneHintView.setVisibility(View.GONE);
            return;
        }

        // Flushing moves queued picks into the recent list and saves it; doing it before
        // refreshRecent is what makes new picks appear on page 0.
        if(recentManager != null)
            recentManager.flushQueue();

        // Pages carry their position as view id, so this finds only pages currently attached; a
        // page not yet instantiated leaves selectedPage unchanged.
        EmojiPageView pageView = (EmojiPageView) viewPager.findViewById(position);
        if(pageView != null)
            selectedPage = position;

        if(position == 0 && pageView != null) {
            pageView.refreshRecent();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewPager = (ViewPager) findViewById(R.id.emoji_pager);
        // ViewPager raises limits below 1 to 1, so one neighbour on each side is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setPersistentDrawingCache(ViewPager.PERSISTENT_NO_CACHE);
        pagerAdapter = new EmojiPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        tabIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(this);
        tabIndicator.setUseIconIndicator(true);
        
        // recentManager already exists because the constructor runs before inflation finishes;
        // getRecentList also flushes and saves the queue. An empty list opens on page 1 instead of
        // the recent page.
        if (recentManager.getRecentList().isEmpty()) {
            selectedPage = 1; 
            viewPager.setCurrentItem(1);
        }
        
        twitterHintView = this.findViewById(R.id.tw_emoji_hint);
        twitterOkButton = (Button) this.findViewById(R.id.tw_ok_btn);
        // When the package is missing the store opens; otherwise the emoji manager screen opens on
        // its emoji tab. Either way the hint hides and the prompt flag is stored, which keeps it
        // hidden until the second-showing rule in onVisibilityChanged resets the flag.
        twitterOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAppInstalled(getContext(), TWITTER_DEMO_PKG_NAME)) {
                    StoreLauncher.launch(getContext(), TWITTER_DEMO_PKG_NAME, "EmojiView_dialog");
                } else {
                    Intent emojiManagerIntent = new Intent();
                    emojiManagerIntent.setClassName(context, "com.prinono.callfree.modules.msg.settings.emoji.EmojiManagerActivity");
                    emojiManagerIntent.putExtra("target_page_index", EmojiPageType.emoji.ordinal());
                    emojiManagerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(emojiManagerIntent);
                }
                twitterHintView.setVisibility(View.GONE);
                SettingsStore.getInstance().putBoolean("prefs_twitter_emoji_prompt", true);
            }
        });
        twitterBackButton = (ImageView) this.findViewById(R.id.tw_back_btn);
        // Dismisses without launching anything but stores the same flag as the OK button.
        twitterBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                twitterHintView.setVisibility(View.GONE);
                SettingsStore.getInstance().putBoolean("prefs_twitter_emoji_prompt", true);
            }
        });
        
        emojioneHintView = this.findViewById(R.id.emojione_emoji_hint);
        emojioneOkButton = (Button) this.findViewById(R.id.emojione_ok_btn);
        // Same flow as the first OK button, for the style-5 package and its own prompt flag.
        emojioneOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                    StoreLauncher.launch(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji", "EmojiView_dialog");
                } else {
                    Intent emojiManagerIntent = new Intent();
                    emojiManagerIntent.setClassName(context, "com.prinono.callfree.modules.msg.settings.emoji.EmojiManagerActivity");
                    emojiManagerIntent.putExtra("target_page_index", EmojiPageType.emoji.ordinal());
                    emojiManagerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(emojiManagerIntent);
                }
                emojioneHintView.setVisibility(View.GONE);
                SettingsStore.getInstance().putBoolean("prefs_emojione_color_emoji_prompt", true);
            }
        });
        emojioneBackButton = (ImageView) this.findViewById(R.id.emojione_back_btn);
        emojioneBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                emojioneHintView.setVisibility(View.GONE);
                SettingsStore.getInstance().putBoolean("prefs_emojione_color_emoji_prompt", true);
            }
        });

        // At most one hint is shown: the style-3 prompt wins, and the style-5 prompt appears only
        // when the first is dismissed or its package is installed.
        if(!SettingsStore.getInstance().getBoolean("prefs_twitter_emoji_prompt", false) &&
                !isAppInstalled(getContext(), TWITTER_DEMO_PKG_NAME)) {
            twitterHintView.setVisibility(View.VISIBLE);
        } else if(!SettingsStore.getInstance().getBoolean("prefs_emojione_color_emoji_prompt", false) &&
                !isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
            emojioneHintView.setVisibility(View.VISIBLE);
        } else {
            twitterHintView.setVisibility(View.GONE);
            emojioneHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-evaluates the prompts whenever this view or an ancestor changes visibility, then applies
     * a one-time second showing: a dismissed prompt whose package is still missing reappears once
     * 86400000 ms, 24 hours, have passed since this app's first install. Example: installed at T,
     * a check at T plus 23 hours gives a difference under 86400000, so nothing happens; at T plus
     * 25 hours the hint shows, show_second_time becomes true and the prompt flag goes back to
     * false, so the first block keeps showing it until it is dismissed again.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        SharedPreferences.Editor edit = SettingsStore.getInstance().getEditor();

        // Same priority rule as at inflation, run again because flags and install state can change
        // while the view is hidden.
        if(!SettingsStore.getInstance().getBoolean("prefs_twitter_emoji_prompt", false) &&
                !isAppInstalled(getContext(), TWITTER_DEMO_PKG_NAME)) {
            twitterHintView.setVisibility(View.VISIBLE);
        } else if(!SettingsStore.getInstance().getBoolean("prefs_emojione_color_emoji_prompt", false) &&
                !isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
            emojioneHintView.setVisibility(View.VISIBLE);
        } else {
            twitterHintView.setVisibility(View.GONE);
            emojioneHintView.setVisibility(View.GONE);
        }
        // Show a dismissed prompt once more, a day after install
        if(!SettingsStore.getInstance().getBoolean("prefs_twitter_emoji_show_second_time",false) &&
                SettingsStore.getInstance().getBoolean("prefs_twitter_emoji_prompt", false) &&
                !isAppInstalled(getContext(), TWITTER_DEMO_PKG_NAME)) {

            long time = DeviceUtil.getFirstInstallTime(getContext(), DeviceUtil.getPackageName(getContext()));
            if(System.currentTimeMillis() - time >= 86400000L) {
                twitterHintView.setVisibility(View.VISIBLE);
                edit.putBoolean("prefs_twitter_emoji_show_second_time", true);
                edit.putBoolean("prefs_twitter_emoji_prompt", false);
                edit.commit();
            }
        }else if(!SettingsStore.getInstance().getBoolean("prefs_emojione_color_emoji_show_second_time", false) &&
                SettingsStore.getInstance().getBoolean("prefs_emojione_color_emoji_prompt", false) &&
                !isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
            long time = DeviceUtil.getFirstInstallTime(getContext(), DeviceUtil.getPackageName(getContext()));
            // The second style-5 showing waits while the style-3 hint is visible, keeping one hint
            // on screen; its flags stay untouched so a later check can still show it.
            if(System.currentTimeMillis() - time >= 86400000L && twitterHintView.getVisibility() != View.VISIBLE) {
                emojioneHintView.setVisibility(View.VISIBLE);
                edit.putBoolean("prefs_emojione_color_emoji_show_second_time", true);
                edit.putBoolean("prefs_emojione_color_emoji_prompt", false);
                edit.commit();
            }
        }
    }

    /**
     * Picks the resource package and array names from kbd_emoji_style, default "2", then appends
     * page arrays and tab icons to emojiArrays and categoryDrawables; each call adds a full set to
     * whatever the lists already hold.
     */
    public void loadCategories() {

    	int apiVersion = Build.VERSION.SDK_INT;
		String prefStyle = SettingsStore.getInstance().getString("kbd_emoji_style", "2");
		// Integer.parseInt throws NumberFormatException on a non-numeric stored value.
		int style = Integer.parseInt(prefStyle);
		String category = "emoji_category_name";
		String category_icons = "emoji_category_icons";
		String pkgname = this.context.getPackageName();
    	// Style 0 switches to the _six array names in this app's package, style 3 reads from
    	// TWITTER_DEMO_PKG_NAME and style 4 from the style-4 package, and style 5 uses its package
    	// only when emoji_one_style_version is above 16. Every other value, including the default
    	// 2, keeps this app's package and the default names.
    	switch (style) {
            case 0:
                category = "emoji_category_name_six";
				category_icons = "emoji_category_icons_six";
				pkgname =  this.context.getPackageName();
				break;
            case 1:
				pkgname =  this.context.getPackageName();
				break;
        	case 3:
				pkgname = TWITTER_DEMO_PKG_NAME;
				break;
			case 5:

				if(SettingsStore.getInstance().getInt("emoji_one_style_version", 0) > 16) {
					pkgname = "com.emojifamily.emoji.keyboard.style.coloremoji";
				}
				break;
			case 4:
				pkgname = "com.emojifamily.emoji.keyboard.style.happyemoji";
				break;
    	}
    	{
			// A null result selects the local fallback below; category names come from the chosen
			// package, and each name is then resolved as an array in that same package.
			String[] categorys = ThemeCompatUtil.getStringArray(getContext(), pkgname, category);
			String[] icons = ThemeCompatUtil.getStringArray(getContext(), pkgname, category_icons);
			if (categorys != null) {
				for (int i = 0; i < categorys.length; i++) {
					// Three themed categories A, B, C become A, B, people_add, C; lists shorter
					// than three get no insertion.
					if (i == 2) {
						// Insert the people_add category at index 2
						String[] addPeopleStickerFromCat2 = getResources().getStringArray(R.array.emoji_people_add);
						emojiArrays.add(addPeopleStickerFromCat2);
					}
					String[] category_item = ThemeCompatUtil.getStringArray(getContext(), pkgname, categorys[i]);
					emojiArrays.add(category_item);
				}
			} else {
				// The fallback list already has emoji_people_add at index 2, so nothing is
				// inserted here.
				for (int i = 0; i < categoryArrayIds.length; i++) {
					String[] category_item = getResources().getStringArray(categoryArrayIds[i]);
					emojiArrays.add(category_item);
				}
			}

			// Icons are chosen separately from the arrays, so themed arrays can pair with fallback
			// icons and the reverse. Both icon paths insert a people_add icon at index 2 when the
			// source has at least three entries: the light one for style 2, the dark one for any
			// other style.
			if (icons == null) {
				for (int i = 0; i < categoryIcons.length; i++) {
					if (i == 2) {
						Drawable drawable = style == 2 ? getResources().getDrawable(R.drawable.ic_emoji_people_add_light)
								: getResources().getDrawable(R.drawable.ic_emoji_people_add_holo_dark);
						categoryDrawables.add(drawable);
					}
					Drawable drawable = getResources().getDrawable(categoryIcons[i]);
					categoryDrawables.add(drawable);
				}
			} else {
				for (int i = 0; i < icons.length; i++) {
					if (i == 2) {
						Drawable drawable = style == 2 ? getResources().getDrawable(R.drawable.ic_emoji_people_add_light)
								: getResources().getDrawable(R.drawable.ic_emoji_people_add_holo_dark);
						categoryDrawables.add(drawable);
					}
					Drawable drawable = ThemeCompatUtil.getDrawable(getContext(), pkgname, icons[i]);
					categoryDrawables.add(drawable);
				}
			}
		}
    }

    /**
     * context must be assigned before loadCategories, which reads this.context; the recent manager
     * and category lists are ready before onFinishInflate, which uses both.
     */
    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    	recentManager = new RecentEmojiManager(context);
        loadCategories();
    }

    /**
     * Must run after inflation because it uses tabIndicator; the listener and colour reach only
     * pages instantiated afterwards.
     */
    public void setKeyboardActionListener(AttachmentViewContainer.KeyboardActionListener listener, int emojiColor) {
        this.keyboardActionListener = listener;
        this.emojiColor = emojiColor;
        tabIndicator.setIndicatorColor(emojiColor);
        tabIndicator.setTabTitleColor(this.emojiColor);
        tabIndicator.refreshTabs();
    }

    /**
     * Recent emojis, newest first, capped at 35 and saved as JSON under prefs_recent_emojis. Picks
     * can be added directly or queued and applied in flushQueue; lock guards both deques.
     */
    public class RecentEmojiManager {
        private static final int EMOJI_RECENTS_NUM = 35;

        private ArrayDeque<String> recentEmojis = CollectionFactory.newArrayDeque();

        private ArrayDeque<String> pendingEmojis = CollectionFactory.newArrayDeque();

        private final Object lock = new Object();

        public RecentEmojiManager(Context context) {
            context.getApplicationContext();
            loadRecent();
        }

        /**
         * Removes every copy of item, adds it at the front or the back, then trims from the back.
         * Example: with 35 entries, adding a new item at the front makes 36 and drops the oldest;
         * adding an existing item only moves it, so the size stays 35. A null item is ignored.
         */
        private void addRecentEntry(String item, boolean moveTopTrue) {
            if (item == null) {
                return;
            }
            synchronized (lock) {

                // remove takes out one occurrence per call, so the loop clears duplicates, which a
                // list loaded from JSON may contain.
                while (recentEmojis.remove(item)) {
                    // Keep removing
                }
                if (moveTopTrue) {
                    recentEmojis.addFirst(item);
                } else {
                    recentEmojis.addLast(item);
                }
                while (recentEmojis.size() > EMOJI_RECENTS_NUM) {
                    recentEmojis.removeLast();
                }
            }
        }

        /**
         * An empty string keeps the empty deque; otherwise Gson builds a new ArrayDeque from the
         * JSON, which is not trimmed to 35 until the next add.
         */
        private void loadRecent() {
            String recentDataStr = SettingsStore.getInstance().getString("prefs_recent_emojis", "");
            if (!TextUtils.isEmpty(recentDataStr)) {
                recentEmojis = (new Gson()).fromJson(recentDataStr,
                        new TypeToken<ArrayDeque<String>>() {
                        }.getType());
            }
        }

        private void saveRecent() {
            String recentDataStr = (new Gson()).toJson(recentEmojis);
            SettingsStore.getInstance().putString("prefs_recent_emojis", recentDataStr);
        }

        /**
         * Adds at once but does not save; saveRecent runs only from flushQueue, so the change is
         * written at the next flush.
         */
        public void addRecent(String item) {
            addRecentEntry(item, true);
        }

        /**
         * ArrayDeque rejects null, so a null item throws NullPointerException here rather than
         * being skipped later.
         */
        public void queueRecent(String item) {
            synchronized (lock) {
                pendingEmojis.addLast(item);
            }
        }

        /**
         * Pending items are applied in queue order, each to the front, so the last queued ends up
         * first: queuing a then b gives b, a. Calling addRecentEntry while holding lock works
         * because Java monitors are reentrant. The list is saved even when nothing was pending.
         */
        public void flushQueue() {
            synchronized (lock) {
                while (!pendingEmojis.isEmpty()) {
                    String item = pendingEmojis.pollFirst();
                    addRecentEntry(item, true);
                }
                saveRecent();
            }
        }

        /**
         * Flushes and saves first, then returns a new ArrayList copy in newest-first order, so
         * callers never hold the deque itself.
         */
        public ArrayList<String> getRecentList() {
            flushQueue();
            ArrayList<String> result = CollectionFactory.newArrayList();
            for (String item : recentEmojis) {
                result.add(item);
            }
            return result;
        }
    }
}
