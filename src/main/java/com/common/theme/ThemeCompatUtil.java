/*
 * Reads typed resources (bool, color, dimen, drawable, fraction, string array, style id) by entry
 * name from another installed package. Each getter gets that package's Resources from the
 * PackageManager and builds a fully qualified identifier such as "pkg:color/name". It returns that
 * value, or a fixed default (true, 0 or null) when the package is not installed or the entry does
 * not exist. The selected theme package name is kept in SettingsStore under keyboard_theme_pkg,
 * and getGoThemePkg and isGoKeyboardTheme read it from there. Two static lists decide which
 * package names count as supported themes.
 */
package com.common.theme;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;

import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;

import java.util.ArrayList;

public class ThemeCompatUtil {

	private static final String TAG = ThemeCompatUtil.class.getSimpleName();
	private static final String TARGET_RESOURCE_NAME = "btn_compose_back";

	/**
	 * Package name substrings that mark a theme package; isSupportedThemePkg matches against
	 * these.
	 */
	private static final ArrayList<String> KEYBOARD_THEME_PACKAGE_PREFIX_LIST  = new ArrayList<String>();

	/**
	 * Exact package names that are excluded from support even when a prefix matches;
	 * removeLocalTheme also walks this list.
	 */
	private static final ArrayList<String> UNCHECK_PACKAGE_LIST = new ArrayList<String>();

	/**
	 * Returns true, not false, both when the package is not installed and when it has no such bool
	 * entry.
	 */
	public static boolean getBoolean(Context ctx, String themePkg, String key) {
		try {
			Resources r = ctx.getPackageManager().getResourcesForApplication(
					themePkg);

			// The name is fully qualified, for example themePkg "a.b" and key "x" give
			// "a.b:bool/x", so the defType and defPackage arguments can be null.
			int id = r.getIdentifier(themePkg + ":" + "bool" + "/" + key, null,
					null);
			if (id != 0)
				return r.getBoolean(id);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns 0 when the entry or package is missing, and callers cannot tell that apart from a
	 * real color whose value is 0.
	 */
	public static int getColor(Context ctx, String themePkg, String key) {
		try {
			Resources r = ctx.getPackageManager().getResourcesForApplication(
					themePkg);

			int id = r.getIdentifier(themePkg + ":" + "color" + "/" + key,
					null, null);
			if (id != 0)
				return r.getColor(id);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * getDimension converts the value to pixels using the theme package's Resources metrics;
	 * returns 0 when missing.
	 */
	public static float getDimen(Context ctx, String themePkg, String key) {
		try {
			Resources r = ctx.getPackageManager().getResourcesForApplication(
					themePkg);

			int id = r.getIdentifier(themePkg + ":" + "dimen" + "/" + key, null,
					null);
			if (id != 0)
				return r.getDimension(id);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns null when the package or entry is missing, or when loading the drawable runs out of
	 * memory.
	 */
	public static Drawable getDrawable(Context ctx, String themePkg, String key) {
		try {
			Resources r = ctx.getPackageManager().getResourcesForApplication(
					themePkg);

			int id = r.getIdentifier(themePkg + ":" + "drawable" + "/" + key,
					null, null);
			if (id != 0)
				return r.getDrawable(id);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns just the id, which is 0 either when getIdentifier finds no entry or when the package
	 * is missing.
	 */
	public static int getDrawableId(Context ctx, String themePkg, String key) {
		try {
			Resources r = ctx.getPackageManager().getResourcesForApplication(
					themePkg);
			return r.getIdentifier(themePkg + ":" + "drawable" + "/" + key,
					null, null);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Same lookup as getDrawable, but it also sets bounds to the minimum size, as some drawing
	 * paths need explicit bounds; a 48x32 minimum gives bounds (0,0,48,32).
	 */
	public static Drawable getDrawableWithMinSize(Context ctx, String themePkg,
			String key) {
		try {
			Resources r = ctx.getPackageManager().getResourcesForApplication(
					themePkg);

			int id = r.getIdentifier(themePkg + ":" + "drawable" + "/" + key,
					null, null);
			if (id != 0) {
				Drawable drawable = r.getDrawable(id);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				return drawable;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}
		return null;
	}

	/**
	 * base scales plain fractions and pbase scales parent-relative ones: "50%" with base 200 gives
	 * 100, and "50%p" with pbase 300 gives 150. Returns 0 when missing.
	 */
	public static float getFraction(Context ctx, String themePkg, String key,
			int base, int pbase) {
		try {
			Resources r = ctx.getPackageManager().getResourcesForApplication(
					themePkg);

			int id = r.getIdentifier(themePkg + ":" + "fraction" + "/" + key,
					null, null);
			if (id != 0)
				return r.getFraction(id, base, pbase);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The context argument is not used; the value comes from SettingsStore under
	 * keyboard_theme_pkg.
	 */
	public static String getGoThemePkg(Context context) {
		return SettingsStore.getInstance().getString(
				"keyboard_theme_pkg", "");
	}

	public static String[] getStringArray(Context ctx, String themePkg,
			String key) {
		try {
			Resources r = ctx.getPackageManager().getResourcesForApplication(
					themePkg);

			int id = r.getIdentifier(themePkg + ":" + "array" + "/" + key, null,
					null);
			if (id != 0)
				return r.getStringArray(id);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the style's resource id, not a resolved value; the id only has meaning with the
	 * theme package's Resources.
	 */
	public static int getStyle(Context context, String themePkg, String key) {
		try {
			Resources r = context.getPackageManager()
					.getResourcesForApplication(themePkg);
			int id = r.getIdentifier(themePkg + ":" + "style" + "/" + key,
					null, null);
			if (id != 0)
				return id;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * True exactly when the stored keyboard_theme_pkg setting is a non-empty string.
	 */
	public static boolean isGoKeyboardTheme(Context ctx) {
		return !SettingsStore.getInstance()
				.getString("keyboard_theme_pkg", "")
				.equalsIgnoreCase("");
	}

	/**
	 * Matches by substring, so any package whose name contains a listed prefix qualifies unless it
	 * is named exactly in the excluded list; while the prefix list is empty, every name returns
	 * false.
	 */
	public static boolean isSupportedThemePkg(String pkgName) {
		for(String prex : KEYBOARD_THEME_PACKAGE_PREFIX_LIST){
			if(pkgName.contains(prex) && !UNCHECK_PACKAGE_LIST.contains(pkgName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls CallUtils.removeFromPref on keyboard_theme_pkgs_installed once per excluded package,
	 * passing the name with a trailing comma.
	 */
	public static void removeLocalTheme(Context context){
		for (String pkgName :UNCHECK_PACKAGE_LIST ) {
			CallUtils.removeFromPref("keyboard_theme_pkgs_installed",
					pkgName + ",");
		}
	}

	/**
	 * A package counts as valid when its textfun_preview_img drawable can be loaded; this loads
	 * the whole drawable just to test for it.
	 */
	public static boolean validThemePackage(Context ctx, String themePkg) {
		String target = "textfun_preview_img";
		return ThemeCompatUtil.getDrawable(ctx, themePkg, target) != null;
	}

	/**
	 * Decodes the raw bitmap with the caller's Options. If opts sets inJustDecodeBounds,
	 * BitmapFactory returns null and fills in only the size fields.
	 */
	public static Bitmap getDrawable(Context context, String themePkg,
			String key, Options opts) {
		try {
			Resources r = context.getPackageManager()
					.getResourcesForApplication(themePkg);
			int id = r.getIdentifier(themePkg + ":" + "drawable" + "/" + key,
					null, null);
			if (id != 0) {
				return BitmapFactory.decodeResource(r, id, opts);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets a bitmap sampled down toward reqWidth by reqHeight through
	 * CallUtils.decodeSampledResource, and returns null on a missing entry or out-of-memory error.
	 */
	public static Bitmap getDrawable(Context context, String themePkg,
			String key, int reqWidth, int reqHeight) {
		try {
			Resources r = context.getPackageManager()
					.getResourcesForApplication(themePkg);
			int id = r.getIdentifier(themePkg + ":" + "drawable" + "/" + key,
					null, null);
			if (id != 0) {
				return CallUtils.decodeSampledResource(r, id, reqWidth, reqHeight);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}
		return null;
	}
}
