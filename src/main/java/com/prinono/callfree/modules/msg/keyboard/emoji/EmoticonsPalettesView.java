/*
 * Shows text emoticons in a tabbed pager: tab 0 lists recently used emoticons, and each later tab
 * fills a grid from a string-array resource. A tap sends an EMOTICON action to the keyboard
 * listener and is recorded in RecentEmoticons, which saves up to 20 unique entries, newest first,
 * in the prefs_recent_emoticons preference as a comma-joined string. Taps made on the recents tab
 * are queued rather than applied, so that tab's order stays fixed until the queue is flushed. The
 * queue is flushed when the view's visibility changes or the recents list is next read.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.common.theme.ActivityLife;
import com.common.theme.GoKeyboard;
import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.external.widget.pageindicator.TabPageIndicator;
import com.prinono.callfree.external.widget.pageindicator.PageIconProvider;
import com.prinono.callfree.modules.ads.ContactPermissions.ActionCode;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.util.CollectionFactory;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EmoticonsPalettesView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener, ActivityLife {
	/**
	 * Index 0 is a placeholder for the recents tab, which instantiateItem fills from
	 * RecentEmoticons instead of a resource; tabs 1 to 7 follow this array's order, not the list
	 * numbers.
	 */
	final int[] emoticonListIds = new int[] { 
			0, 
			R.array.emoticon_list1,
			R.array.emoticon_list5,
			R.array.emoticon_list2,
			R.array.emoticon_list7,
			R.array.emoticon_list3,
			R.array.emoticon_list4,
			R.array.emoticon_list6 };
	/**
	 * Tab icons by page index; this array needs at least as many entries as emoticonListIds,
	 * because getIconResId is called for every page.
	 */
	final int[] paletteIconIds = new int[] {
		R.drawable.ic_emoji_recent_light,
		R.drawable.ic_emoticon_face_light,
		R.drawable.ic_emoticon_hot_light,
		R.drawable.ic_emoticon_happy_light,
		R.drawable.ic_emoticon_sad_light,
		R.drawable.ic_emoticon_eyebrow_light,
		R.drawable.ic_emoticon_pickup_light,
		R.drawable.ic_emoticon_sorry_light
	};
			
	/**
	 * These defaults apply until setKeyboardActionListener sets both to its icon color.
	 */
	private int textColor = 0x404040;
	private int indicatorColor = 0x404040;
	
	private int keyBackgroundRes;
	
	public EmoticonsPalettesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The saved recents are read at once, so onFinishInflate can check whether the list is
		// empty.
		recentEmoticons = new RecentEmoticons(context);
		keyBackgroundRes = R.drawable.btn_keyboard_key_regular;
	}

	/**
	 * The null initializer runs before the constructor body, so the instance created in the
	 * constructor is the one kept.
	 */
	private RecentEmoticons recentEmoticons = null;
	private EmoticonGridAdapter gridAdapter = null;	
	/**
	 * Last selected page; it starts at 0, which matches the pager's first page.
	 */
	private int currentPage = 0;
	private AttachmentViewContainer.KeyboardActionListener actionListener = null;
	
	@Override
	public void onPageScrollStateChanged(int position) {
	}

	/**
	 * Notify when page is scrolled.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * Notify when a new page selected.
	 */
	@Override
	public void onPageSelected(int position) {
		if (currentPage == position) {
			return;
		}
		
		// Returning to the recents tab reloads its grid, and getRecent also flushes taps queued
		// while on that tab. gridAdapter refers only to the most recently created recents page.
		if (0 == position && null != gridAdapter) {	
			gridAdapter.setItems(recentEmoticons.getRecent().toArray(new String[0]));
			gridAdapter.notifyDataSetChanged();
		}
		currentPage = position;
	}

	class EmoticonViewHolder {
		TextView emoticonText;
	}
	
	/**
	 * Backs one grid page with an array; after setItems, notifyDataSetChanged must be called
	 * before the grid shows the new items.
	 */
	final class EmoticonGridAdapter extends BaseAdapter {
		String[] items;
		
		public EmoticonGridAdapter(String[] items) {
			this.items = items;
		}
		
		public void setItems(String[] items) {
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			EmoticonViewHolder holder;
			// A recycled row is reused when the grid offers one; its tag holds the TextView, so
			// findViewById runs only once per row.
			if (null == convertView) {
				holder = new EmoticonViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.emoticon, null, false);
				holder.emoticonText = (TextView)convertView.findViewById(R.id.emoticon);
				convertView.setTag(holder);
			} else {
				holder = (EmoticonViewHolder)convertView.getTag();
			}

			// setBackground exists only from API 16 (Jelly Bean); older devices use
			// setBackgroundDrawable.
			if (ThemeCompatUtil.isGoKeyboardTheme(getContext())) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					convertView.setBackground(GoKeyboard.getKeyBackground(getContext()));
				} else {
					convertView.setBackgroundDrawable(GoKeyboard.getKeyBackground(getContext()));
				}
			} else {
				convertView.setBackgroundResource(keyBackgroundRes);
			}
			holder.emoticonText.setText((String)getItem(position));
			holder.emoticonText.setTextColor(textColor);
			// A listener on the row view itself handles the tap, recording the emoticon as well as
			// sending it.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (null != actionListener) {
						String str = (String) getItem(position);
						actionListener.onAction(ActionCode.EMOTICON, str);
						// On the recents tab the tap is only queued, leaving that grid's order
						// unchanged; on other tabs it goes straight to the front of the list.
						if (emoticonPager.getCurrentItem() == 0) {
							recentEmoticons.deferRecord(str);
						} else {
							recentEmoticons.recordRecent(str);
						}
					}
				}
			});
			return convertView;
		}
		
	}
		
	final class PalettePagerAdapter extends PagerAdapter implements PageIconProvider {
		@Override
		public int getCount() {
			return emoticonListIds.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated on demand and removed in destroyItem; the page view is its own
			// key object, matching isViewFromObject.
			View emoticonPage = LayoutInflater.from(container.getContext()).inflate(R.layout.emoticons_keyboard_page, container, false);
			GridView gv = (GridView)emoticonPage.findViewById(R.id.gv_emoticon);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (null != actionListener) {
						actionListener.onAction(ActionCode.EMOTICON, parent.getItemAtPosition(position));
					}
				}
			});
			
			/**
			 * the first tab is recently-use emoticon list; the other tabs are default emoticon list.
			 */ 
			if (position == 0) {
				// The reference lets onPageSelected refresh this page later; creating the recents
				// page again replaces it.
				gridAdapter =  new EmoticonGridAdapter(recentEmoticons.getRecent().toArray(new String[0]));
				gv.setAdapter(gridAdapter);
			} else {
				// Only positions 1 and up reach this branch, so the placeholder 0 is never used as
				// a resource id.
				String[] emoticons = getContext().getResources().getStringArray(emoticonListIds[position]);
				gv.setAdapter(new EmoticonGridAdapter(emoticons));
			}
			
			container.addView(emoticonPage);
			return emoticonPage;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof View) {
				container.removeView((View)object);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public int getIconResId(int index) {
			return paletteIconIds[index];
		}
		
	}
	
	ViewPager emoticonPager;
	TabPageIndicator tabIndicator;
	PalettePagerAdapter pagerAdapter;
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		emoticonPager = (ViewPager)findViewById(R.id.emoticons_keyboard_pager);
		// ViewPager raises a limit below 1 to 1, so neighbouring pages are still kept alive.
		emoticonPager.setOffscreenPageLimit(0);
		emoticonPager.setPersistentDrawingCache(ViewPager.PERSISTENT_NO_CACHE);
		
		tabIndicator = (TabPageIndicator)findViewById(R.id.emoticon_indicator);
		pagerAdapter = new PalettePagerAdapter();
		emoticonPager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(emoticonPager);
		tabIndicator.setOnPageChangeListener(this);
		
		
		// With no recents yet, the view opens on the first resource tab instead of an empty grid.
		if (recentEmoticons.getRecent().isEmpty()) {
			emoticonPager.setCurrentItem(1);
		}
		
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// Every visibility change flushes queued recents and writes the list to preferences. The
		// null check covers calls made before the constructor body has set the field.
		if (null != recentEmoticons) {
			recentEmoticons.flushDeferred();
		}
	}

	/**
	 * One color is used for emoticon text, tab titles and the indicator; tabIndicator is set in
	 * onFinishInflate, so this must be called after inflation.
	 */
	public void setKeyboardActionListener(AttachmentViewContainer.KeyboardActionListener listener, int iconColor) {
		this.actionListener = listener;
		
		this.indicatorColor = iconColor;
		this.textColor = iconColor;
		tabIndicator.setTabTitleColor(textColor);
		tabIndicator.setIndicatorColor(indicatorColor);
		tabIndicator.notifyDataSetChanged();
	}

	/**
	 * Both deques are changed only while holding lock. pendingQueue holds taps that are not yet
	 * applied, and recentList holds the ordered, de-duplicated history.
	 */
	public class RecentEmoticons {
		private final ArrayDeque<String> recentList = CollectionFactory.newArrayDeque();
		private final ArrayDeque<String> pendingQueue = CollectionFactory.newArrayDeque();
		private final Object lock = new Object();
		
		public RecentEmoticons(Context context) {
			// Only the parameter is reassigned; the context is not stored.
			context = context.getApplicationContext();
			loadFromPrefs();
		}
		
		private void insertRecent(String emoticon, boolean first) {
			if (null == emoticon) {
				return;
			}

			synchronized (lock) {
				// Every existing copy is removed first, so each emoticon appears once; for
				// example, inserting a new entry at the front of a full 20-entry list drops the
				// oldest from the end.
				while (recentList.remove(emoticon)) {
				}
				if (first) {
					recentList.addFirst(emoticon);
				} else {
					recentList.addLast(emoticon);
				}

				while (recentList.size() > 20) {
					recentList.removeLast();
				}
			}
			
		}
		
		private void loadFromPrefs() {
			String str = SettingsStore.getInstance().getString("prefs_recent_emoticons", "");
			StringTokenizer strTokens = new StringTokenizer(str, ",");
			while (strTokens.hasMoreTokens()) {
				// Entries are appended in saved order, so the saved first entry stays first. A
				// duplicate in the string ends up at the position of its last occurrence, and an
				// empty string gives no tokens.
				insertRecent(strTokens.nextToken(), false);
			}
		}
		
		/**
		 * Joins entries with commas and no trailing comma, so [a, b] becomes "a,b"; it is called
		 * from flushDeferred while the lock is held.
		 */
		private void saveToPrefs() {
			StringBuilder sb = new StringBuilder();
			int size = recentList.size();
			int index = 0;
			for (String emoticon: recentList) {
				sb.append(emoticon);
				if (index < size - 1) {
					sb.append(",");
				}
				index++;
			}
			SettingsStore.getInstance().putString("prefs_recent_emoticons", sb.toString());
		}
		
		public void recordRecent(String emoticon) {
			insertRecent(emoticon, true);
		}
		
		/**
		 * Only queues the emoticon; it reaches recentList at the next flushDeferred.
		 */
		public void deferRecord(String emoticon) {
			synchronized (lock) {
				pendingQueue.addLast(emoticon);
			}
		}
		
		/**
		 * Applies queued taps in tap order, each one to the front, so queue [x, y] ends as y, x,
		 * ... It writes preferences on every call, even when nothing was queued.
		 */
		public void flushDeferred() {
			synchronized (lock) {
				while (!pendingQueue.isEmpty()) {
					this.insertRecent(pendingQueue.pollFirst(), true);
				}
				saveToPrefs();
			}
		}
		
		/**
		 * Flushes first, so deferred taps are included, and returns a copy that the caller may
		 * change freely.
		 */
		public ArrayList<String> getRecent() {
			flushDeferred();
			ArrayList<String> recent = CollectionFactory.newArrayList();
			for (String emoticon: recentList) {
				recent.add(emoticon);
			}
			return recent;
		}
		
	}

	/**
	 * The ActivityLife hooks do nothing here; recents are saved through flushDeferred.
	 */
	@Override
	public void doCreate() {
	}

	@Override
	public void doStart() {
	}

	@Override
	public void doResume() {
	}

	@Override
	public void doPause() {
	}

	@Override
	public void doStop() {
	}

	@Override
	public void doDestroy() {
	}

	@Override
	public void onClick(View v) {
		// Only views tagged with an Integer are handled, and that number is passed as the action
		// payload; other views are ignored.
		if (v.getTag() instanceof Integer) {
			int emoticon = (Integer) v.getTag();
			if (null != actionListener) {
				actionListener.onAction(ActionCode.EMOTICON, emoticon);
			}
		}
	}

	@Override
	public void doConfigurationChanged(Configuration newConfig) {
	}
}
