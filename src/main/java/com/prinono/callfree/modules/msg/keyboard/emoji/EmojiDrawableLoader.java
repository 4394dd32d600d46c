/*
 * Loads emoji images and per-category emoji lists for the keyboard, picking their source from the
 * kbd_emoji_style setting. One lazily created instance listens for preference changes.
 * ensureLoaded fills the category lists, and rebuildNameIndex then maps each decoded emoji string
 * back to its code-point text. getDrawable reads an AES-encrypted PNG from the chosen package's
 * assets, decodes a downsampled bitmap and keeps it in a per-style cache; a failure stores a
 * placeholder, so later calls return null without retrying. A style change clears every cache and
 * reloads the categories.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lorrivel.CipherUtils;
import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.util.BitmapUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextSplitUtils;
import com.textfun.text.free.call.R;

import app.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EmojiDrawableLoader implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Built-in category arrays from this app's resources, with recents first; loadCategories uses
	 * them only when the chosen package has no category-name array.
	 */
	final int[] categoryResIds = new int[] {
		R.array.emoji_recents,
		R.array.emoji_faces,
		R.array.emoji_objects,
		R.array.emoji_nature,
		R.array.emoji_places,
		R.array.emoji_symbols,
		R.array.emoji_emoticons
	};
	
	/**
	 * Cache marker for an emoji whose image could not be loaded; getDrawable stores it to remember
	 * the miss and returns null instead of this object.
	 */
	class PlaceholderDrawable extends Drawable {

		@Override
		public void draw(Canvas canvas) {
			
		}

		@Override
		public void setAlpha(int alpha) {
			
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

	}
	
	private static EmojiDrawableLoader instance;
	/**
	 * One cache per style, keyed by code-point text; a style change clears all four, so images
	 * from an old style are never returned.
	 */
	private HashMap<String, Drawable> defaultCache = new HashMap<String, Drawable>();
	private HashMap<String, Drawable> twitterCache = new HashMap<String, Drawable>();
	private HashMap<String, Drawable> happyCache = new HashMap<String, Drawable>();
	private HashMap<String, Drawable> colorCache = new HashMap<String, Drawable>();
	/**
	 * Maps a decoded emoji string to the code-point text it came from; it is filled only by
	 * rebuildNameIndex.
	 */
	private HashMap<String, String> emojiNames = new HashMap<String, String>();
	private Context context = null;
	
	/**
	 * Mirrors the emoji_one_style_version preference and stays 0 until that preference changes;
	 * for style 4, loadCategories switches package only when this exceeds 16.
	 */
	private int styleVersion = 0;
	
	/**
	 * The instance stays registered as a preference listener for its whole life; getInstance
	 * passes the application context.
	 */
	private EmojiDrawableLoader(Context appContext) {
		this.context = appContext;
		
		SettingsStore settings = SettingsStore.getInstance();
		settings.getDefaultPrefs().registerOnSharedPreferenceChangeListener(this);
	}
	
	public static EmojiDrawableLoader getInstance(Context context) {
		if (null == instance) {
			synchronized (EmojiDrawableLoader.class) {
				if (null == instance) {
					instance = new EmojiDrawableLoader(context.getApplicationContext());
				}
			}
		}
		return instance;
	}
	
	// emoji code lists, one array per category
	private List<String[]> categoryStrings = new ArrayList<String[]>();
	
	
	/**
	 * Rebuilds emojiNames from every loaded category and skips null arrays; when two entries
	 * decode to the same string, the later one overwrites the earlier.
	 */
	private void rebuildNameIndex() {
		emojiNames.clear();
		for (int i = 0; i < categoryStrings.size(); i++) {
			String[] cats = categoryStrings.get(i);
			if (null != cats) {
				for (int j = 0; j < cats.length; j ++) {
					String codePoint = cats[j];
					String code = TextSplitUtils.decodeCodePointsOrNull(codePoint);
					emojiNames.put(code, codePoint);
				}
			}
		}
	}
	
	public void loadCategories() {
		SettingsStore settings = SettingsStore.getInstance();
		// The style is stored as a string, so a non-numeric value makes Integer.parseInt throw
		// NumberFormatException here.
		int theme = Integer.parseInt(settings.getString("kbd_emoji_style", "0"));
		
		String packageName = context.getPackageName();
		String categoryStringArrayName = "emoji_category_name";
		String[] categoryStringArray = null;
		// Style 0 uses this app's six-category name list and 1 the default list; 3 and 5 read from
		// separate installed packages; 4 changes package only when styleVersion > 16; any other
		// value keeps this app's package and the default name.
		switch (theme) {
		case 0: 
			categoryStringArrayName = "emoji_category_name_six";
			break;
		case 1:
			categoryStringArrayName = "emoji_category_name";
			break;
		case 3:
			packageName = "com.emojifamily.emoji.keyboard.font.twitteremoji";
			categoryStringArrayName = "emoji_category_name";
			break;
		case 4:
			if (styleVersion > 16) {
				packageName = "com.emojifamily.emoji.keyboard.style.coloremoji";
				categoryStringArrayName = "emoji_category_name";
			} else {
				categoryStringArrayName = "emoji_category_name";
			}
			break;
		case 5:
			packageName = "com.emojifamily.emoji.keyboard.style.coloremoji";
			categoryStringArrayName = "emoji_category_name";
			break;
		}
		// A null result sends the code below to the built-in categoryResIds fallback.
		categoryStringArray = ThemeCompatUtil.getStringArray(context, packageName, categoryStringArrayName);
		
		this.categoryStrings.clear();

		// Because of this placeholder, the first loaded category sits at index 1.
		this.categoryStrings.add(new String[0]); //always add a empty array for recent category
		
		if (null != categoryStringArray) {
			int len = categoryStringArray.length;
			for (int i = 0; i < len; ++i) {
				String catName = categoryStringArray[i];
				// Each entry of the name array is itself the name of a string array in the same
				// package; a null result is added as is, and rebuildNameIndex skips it.
				String[] stringArray = ThemeCompatUtil.getStringArray(context, packageName, catName);
				this.categoryStrings.add(stringArray);
			}
		} else {
			// This app's own recents array lands at index 1, after the empty placeholder.
			int catLen = this.categoryResIds.length;
			for (int i = 0; i < catLen; ++i) {
				int catId = categoryResIds[i];
				String[] stringArray = context.getResources().getStringArray(catId);
				this.categoryStrings.add(stringArray);
			}
		}
	}
	
	/**
	 * Returns a new drawable for the code point under the current style, or null for an unlisted
	 * style or a failed load. The cached drawable is shared, so each caller gets a new instance
	 * from its constant state, and bounds set by one caller do not affect another.
	 */
	public Drawable getDrawable(String codePoint) {
		SettingsStore settings = SettingsStore.getInstance();
		int theme = Integer.parseInt(settings.getString("kbd_emoji_style", "0"));
		
		String packageName = context.getPackageName();
		Drawable drawable = null;
		HashMap<String, Drawable> cache = null;
		switch(theme) {
		case 0:
		case 1:
			cache = defaultCache;
			break;
		case 3:
			cache = twitterCache;
			packageName = "com.emojifamily.emoji.keyboard.font.twitteremoji";
			break;
		case 4:
			cache = happyCache;
			packageName = "com.emojifamily.emoji.keyboard.style.happyemoji";
			break;
		case 5:
			cache = colorCache;
			packageName = "com.emojifamily.emoji.keyboard.style.coloremoji";
			break;
		// Style 2 and any unlisted value have no image source, so nothing is cached for them.
		default:
			return null;
		}
		
		drawable = cache.get(codePoint);
		if (null != drawable) {
			return drawable instanceof PlaceholderDrawable ? null : drawable.mutate().getConstantState().newDrawable();
		}
		
		InputStream inStream = null;
		try {
			// CONTEXT_IGNORE_SECURITY allows reading another installed package's assets; if that
			// package is not installed, the NameNotFoundException becomes a cached placeholder.
			Context themeContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			AssetManager assets = themeContext.getAssets();
			// Assets are named emoji/<code point>.png but hold AES-encrypted bytes, which the
			// CipherInputStream decrypts as they are read.
			inStream = assets.open("emoji/" + codePoint + ".png");
			
			final SecretKeySpec skeySpec = new SecretKeySpec(CipherUtils.getCipherKeyFromJNI().getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			CipherInputStream cipherInputStream = new  CipherInputStream(inStream, cipher);
			
			// The decrypted stream is read fully, in 4 KB chunks, because both BitmapFactory
			// passes below need the whole byte array.
			byte[] bytes = new byte[4096];
			int length = 0;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while ((length = cipherInputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, length);
			}
			bytes = outputStream.toByteArray();
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass reads only the image dimensions, so the sample size for a 36 dp
			// target is chosen before any pixels are allocated.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length,  opts);
			int reqDim = (int) DeviceUtil.dpToPx(36.0F, context);
			opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, reqDim, reqDim);
			opts.inJustDecodeBounds = false;
			// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, but it has no alpha
			// channel.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			
			inStream.close();
			outputStream.close();
			cipherInputStream.close();
			
			drawable = new BitmapDrawable(bitmap);
		} catch (NoSuchAlgorithmException e) {
			// Every listed failure is cached as a placeholder, so that emoji is not retried until
			// the style changes.
			drawable = new PlaceholderDrawable();
		} catch (NoSuchPaddingException e) {
			drawable = new PlaceholderDrawable();
		} catch (InvalidKeyException e) {
			drawable = new PlaceholderDrawable();
		} catch (IOException e) {
			drawable = new PlaceholderDrawable();
		} catch (PackageManager.NameNotFoundException e) {
			drawable = new PlaceholderDrawable();
		}
		
		cache.put(codePoint, drawable);
		return drawable instanceof PlaceholderDrawable ? null : drawable.mutate().getConstantState().newDrawable();
	}
	
	/**
	 * Loads the categories and the name index only once, on first use; after that, style changes
	 * reload them through onSharedPreferenceChanged.
	 */
	public void ensureLoaded() {
		if (this.categoryStrings.size() == 0) {
			loadCategories();
			rebuildNameIndex();
		}
	}
	
	/**
	 * Only two keys matter here. A style change clears the cached images of every style and
	 * reloads the categories, because their source depends on the style. A change to the version
	 * key only updates styleVersion and takes effect at the next category load.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("kbd_emoji_style".equals(key)) {
			defaultCache.clear();
			twitterCache.clear();
			happyCache.clear();
			colorCache.clear();
			
			loadCategories();
			rebuildNameIndex();
		}
		
		if ("emoji_one_style_version".equals(key)) {
			styleVersion = prefs.getInt("emoji_one_style_version", 0);
		}
	}
}
