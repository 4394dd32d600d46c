/*
 * Shows emoji art in a tabbed ViewPager, one tab per category, where each page is a staggered grid
 * RecyclerView. Each page's entries come from a raw resource that is decrypted and then parsed as
 * a JSON list of strings. Tapping an entry sends its text to the KeyboardActionListener as an ART
 * action. onFinishInflate builds the category list, the pager adapter and the tab indicator.
 * setKeyboardActionListener uses those views, so it must be called after inflation.
 */
package com.prinono.callfree.modules.msg.keyboard.art;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.common.theme.ActivityLife;
import com.common.theme.GoKeyboard;
import com.common.theme.ThemeCompatUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.external.widget.pageindicator.TabPageIndicator;
import com.prinono.callfree.modules.entity.ArtPackageItem;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconTextView;
import com.prinono.callfree.util.EmojiUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class ArtView extends LinearLayout implements View.OnClickListener , ActivityLife {
	private AttachmentViewContainer.KeyboardActionListener keyboardListener = null;
	private RecyclerView artRecyclerView;
    private final int mKeyBackgroundRes;
    /**
     * Default text color for art entries until setKeyboardActionListener replaces it.
     */
    private int mTextColor = 0x404040;
    private int mColorFilter = 0x0fffff;
    private TextView refreshButton;
    private Context context;
    private View onlineArtPanel;
    private ViewPager mViewPager;
	private TabPageIndicator mTabIndicator;
	private ImageView backButton;
	private ImageView moreButton;
	private ImageView addButton;
	/**
	 * Provides the pager's page count and tab titles; populateItems clears and refills it with six
	 * categories.
	 */
	private ArrayList<ArtPackageItem> artItems = new ArrayList<ArtPackageItem>();
	private ArtPagerAdapter   mAdapter;

    public ArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mKeyBackgroundRes = R.drawable.btn_keyboard_key_regular;
    }

    /**
     * Builds a type 1 entry that points at a raw resource, named by filename, inside this app's
     * own package.
     */
    private ArtPackageItem createPackageItem(String title, String filename) {
		ArtPackageItem item = new ArtPackageItem();
		item.mPackageName = context.getPackageName();
		item.mTitle = title;
		item.mConfigFile = filename;
		item.mArtPackageType = 1;
		return item;
	}
    /**
     * For type 2 the list holds just the preview text, which onBindViewHolder loads as an image.
     * Otherwise the named raw resource is decrypted and parsed as a JSON string array.
     */
    private ArrayList<String> loadArtList(ArtPackageItem packageItem) {
    	ArrayList<String> artList = new ArrayList<String>();
		if (packageItem.mArtPackageType == 2) {
			artList.add(packageItem.mPreviewText);
		}else {
            // The cipher key and the algorithm name both come from EmojiUtils rather than from
            // this class.
            String raw = EmojiUtils.encodeEmojiPng(context, 15897);
            String key = EmojiUtils.extractEmojiId(context ,raw);
			String algorithm = new String(EmojiUtils.keyBytes);
		    Gson gson = new Gson();
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), algorithm);
		    StringBuffer modeString = new StringBuffer("");
		    try {
		    	// The resource is found by name in the package given by mPackageName, so entries
		    	// can point to another installed package.
		    	Context mContext = context.createPackageContext(packageItem.mPackageName, Context.CONTEXT_IGNORE_SECURITY);
		        int rs=mContext.getResources().getIdentifier("raw/" + packageItem.mConfigFile, "raw", packageItem.mPackageName);
		    	InputStream inputStream = context.createPackageContext(packageItem.mPackageName, Context.CONTEXT_IGNORE_SECURITY).getResources()
		                 .openRawResource(rs);
		
		    	Cipher cipher0 = Cipher.getInstance(algorithm);
		    	cipher0.init(Cipher.DECRYPT_MODE, secretKeySpec);
		    	CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher0);
				byte[] buffer = new byte[10 * 1024];
				ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
				int length = 0;
				// The whole stream is read into memory in 10 KB chunks, then turned into a string
				// with the platform default charset.
				while ((length = cipherInputStream.read(buffer)) != -1) {
					decrypted.write(buffer, 0 , length);
				}
				modeString.append(new String(decrypted.toByteArray()));
		
				cipherInputStream.close();
				Type type = new TypeToken<ArrayList<String>>(){}.getType();
				artList = gson.fromJson(modeString.toString(), type);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException
					| InvalidKeyException | IOException | Resources.NotFoundException | PackageManager.NameNotFoundException e) {
				// the art list stays empty
			}
		}
		return artList;
	}
    
	// reload items
    private void populateItems() {
		artItems.clear();
		artItems.add(createPackageItem(getResources().getString(R.string.emoji_art_title_greeting),"artlist_greeting"));
		artItems.add(createPackageItem(getResources().getString(R.string.emoji_art_title_love),"artlist_love"));
		artItems.add(createPackageItem(getResources().getString(R.string.emoji_art_title_miss),"artlist_miss"));
		artItems.add(createPackageItem(getResources().getString(R.string.emoji_art_title_holiday),"artlist_holiday"));
		artItems.add(createPackageItem(getResources().getString(R.string.emoji_art_title_fun),"artlist_fun"));
		artItems.add(createPackageItem(getResources().getString(R.string.emoji_art_title_life),"artlist_life"));
	}
    
    /**
     * Rebuilds the category list and sets a fresh adapter, so every page is recreated; the
     * indicator is notified so its tabs match.
     */
    public void refreshPager() {
		populateItems();
		mAdapter = new ArtPagerAdapter();
		 mViewPager.setAdapter(mAdapter);
		mTabIndicator.notifyDataSetChanged();
	}
    /**
     * Each page's adapter loads its art list once, in the constructor, so a later change to the
     * resource shows only after the page is recreated.
     */
    final class ArtAdapter extends RecyclerView.Adapter<ArtAdapter.ArtViewHolder> {
        private Context context;
        private ArtPackageItem packageItem;
        private ArrayList<String> artList;

        public ArtAdapter(Context context, ArtPackageItem packageItem) {
            this.context = context;
            this.packageItem = packageItem;
           artList = loadArtList(packageItem);
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(ArtViewHolder holder, int position) {
        	int sdkVersion = Build.VERSION.SDK_INT;
            View view = holder.itemView;
            // A keyboard theme detected by ThemeCompatUtil supplies its own key background;
            // otherwise the regular key drawable is used.
            if (ThemeCompatUtil.isGoKeyboardTheme(getContext())) {// go keyboard
                if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(GoKeyboard.getKeyBackground(getContext()));
                } else {
                    view.setBackgroundDrawable(GoKeyboard.getKeyBackground(getContext()));
                }
            } else {
                view.setBackgroundResource(mKeyBackgroundRes);
            }
            // Download entries show fixed text plus a preview image from mPreviewText, with the
            // same placeholder shown while loading and on error.
            if (packageItem.mArtPackageType == 2) {
                holder.artText.setText(R.string.free_download_art);
                holder.previewImage.setVisibility(View.VISIBLE);
                RequestBuilder<Drawable> imageRequest = Glide.with(getContext())
                        .load(packageItem.mPreviewText);
                imageRequest.placeholder(R.drawable.ic_native_ad_default);
                imageRequest.error(R.drawable.ic_native_ad_default);
                imageRequest.into(holder.previewImage);
            }else {
            	   holder.previewImage.setVisibility(View.GONE);
                   SettingsStore sp = SettingsStore.getInstance();
            	   String style = sp.getString("kbd_emoji_style", "0");
                   // Integer.decode parses the stored style string, for example "0" gives 0, and
                   // applies it before the text is set.
                   holder.artText.setmEmojiStyle(Integer.decode(style));
            	   holder.artText.setText(artList.get(position));
                holder.artText.setTextColor(mTextColor);
            }
            // The click uses the position captured at bind time, and download entries send
            // nothing.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	 if (packageItem.mArtPackageType != 2) {
                		 	if (keyboardListener!= null) {
                		 		String text = artList.get(position);
                		 		keyboardListener.onAction(ContactPermissions.ActionCode.ART, text);
                		 		
                		 	}
                	 }
                }
            });

        }

        @Override
        public ArtViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        	
            View view = LayoutInflater.from(context).inflate(R.layout.art_icon,
                    viewGroup, false);
			return new ArtViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return artList.size();
        }
        public class ArtViewHolder extends RecyclerView.ViewHolder {
        	public final EmojiconTextView artText;
        	public final ImageView previewImage;
			public ArtViewHolder(View itemView) {
				super(itemView);
				artText = (EmojiconTextView)itemView.findViewById(R.id.articon);
				previewImage = (ImageView)itemView.findViewById(R.id.preview_img);
			}

        }
    }
    public class ArtPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return artItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ArtPackageItem packageItem = artItems.get(position);
            boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            // Landscape gives 4 columns and portrait 2; a download entry always uses a single
            // column.
            int spanCount = landscape ? 4 : 2;
            if (packageItem.mArtPackageType == 2) {
                spanCount = 1;
            }
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.art_page, container, false);
            // This field is reassigned on every page creation, so it refers to the page created
            // most recently, not the visible one.
            artRecyclerView = (RecyclerView) view.findViewById(R.id.art_list);
            artRecyclerView.setHasFixedSize(true);

            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(spanCount,
                    StaggeredGridLayoutManager.VERTICAL);
            artRecyclerView.setLayoutManager(manager);
            ArtAdapter adapter = new ArtAdapter(container.getContext(), packageItem);
            artRecyclerView.setAdapter(adapter);
            // The page view itself is returned as the key, which matches the identity check in
            // isViewFromObject.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return artItems.get(pos).mTitle;
        }
    }
    /**
     * Forwards a view's Integer tag as an ART action code; views without an Integer tag are
     * ignored.
     */
    @Override
	public void onClick(final View v) {
    	if (v.getTag() instanceof Integer) {
            final int code = ((Integer) v.getTag());
            if (keyboardListener != null) {
                keyboardListener.onAction(ContactPermissions.ActionCode.ART, code);
            }
        }
		
    	
	}

	@Override
    protected void onDraw(final Canvas canvas) {
        
		super.onDraw(canvas);
    }
	@Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
    	
    	super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Categories must be filled before the adapter is set, or the pager would start with no
        // pages.
        populateItems();
        View artPanel = findViewById(R.id.art_board);
        onlineArtPanel = findViewById(R.id.online_art);
        onlineArtPanel.setVisibility(View.GONE);
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mAdapter = new ArtPagerAdapter();
        mViewPager.setAdapter(mAdapter);

      GridView list =   (GridView)findViewById(R.id.online_art_gridview);
      ProgressBar progressBar = (ProgressBar) findViewById(R.id.refresh_progress);
      refreshButton = (TextView)findViewById(R.id.refresh_btn);
      refreshButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	});
      mTabIndicator = (TabPageIndicator) findViewById(R.id.indicator_tab);
      mTabIndicator.setViewPager(mViewPager);
      backButton = (ImageView)findViewById(R.id.back_to_artview);
      backButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	});
      moreButton = (ImageView)findViewById(R.id.more_btn);
      moreButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	});
      addButton = (ImageView)findViewById(R.id.add_btn);
      addButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	});
        
    }

    /**
     * Needs mTabIndicator, backButton and moreButton from onFinishInflate. The color is applied to
     * the tabs at once, while art entries use it only when they are next bound.
     */
    public void setKeyboardActionListener(final AttachmentViewContainer.KeyboardActionListener listener,
            final int textColor) {
        keyboardListener = listener;
        mColorFilter = textColor;
        mTextColor = textColor;
        mTabIndicator.setTabTitleColor(textColor);
        mTabIndicator.setIndicatorColor(textColor);
        mTabIndicator.notifyDataSetChanged();
        TextView onlineArtTitle = (TextView) findViewById(R.id.online_art_title);
        backButton.setColorFilter(mColorFilter);
        moreButton.setColorFilter(mColorFilter);
        onlineArtTitle.setTextColor(mColorFilter);
    }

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
	public void doConfigurationChanged(Configuration newConfig)  {
	}

    
}
