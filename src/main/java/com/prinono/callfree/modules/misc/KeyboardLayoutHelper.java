/*
 * Tracks soft-keyboard visibility and height for an activity, and edits an Editable around its
 * cursor. addKeyboardListener hooks the decor view's layout pass and compares the visible window
 * frame with the decor height. It subtracts the top inset and, when present, navigation bar space
 * using the screen-size helpers, then reports changes measured against the static keyboardVisible
 * and keyboardHeight fields, which every registered listener shares. The text helpers delete
 * around the selection, widened to the region tagged by spanMarker, or replace the selection after
 * clearing composing spans. deleteCharsFromBuilder and replaceText also trim or empty a companion
 * StringBuilder.
 */
package com.prinono.callfree.modules.misc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.prinono.callfree.CallFreeApplication;

import java.lang.reflect.Method;

public class KeyboardLayoutHelper {
    /**
     * Static, so these hold the last state computed by any registered activity; a listener is
     * called only when the new state differs from them.
     */
    public static boolean keyboardVisible = false;
    public static int keyboardHeight = 0;
    /**
     * The span whose start and end mark the region that getMarkedStart and getMarkedEnd report;
     * clearMarkedSpans removes it.
     */
    static final Object spanMarker = new SpanMarker();

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible, int keyboardHeight);
    }

    /**
     * Each call adds another global-layout listener to the decor view, and the callback runs on
     * every layout pass of the window.
     */
    public static void addKeyboardListener(final Activity activity, final KeyboardVisibilityListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        int displayHeight = r.bottom - r.top;

                        int screenHeight = getScreenHeight();
                        int statusBarHeight = getStatusBarHeight();
                        int realHeight = getDisplayHeight(activity);
                        int height = decorView.getHeight();
                        // Fraction of the decor height still visible. With decor 2340 and visible
                        // 1237, rate is about 0.53, so the keyboard counts as shown; a rate at or
                        // above 0.8, or at or below 0.15, counts as hidden.
                        double rate = (double) displayHeight / height;

                        boolean currentKeyBoardVisible = rate < 0.8 && rate > 0.15;
                        int currentKeyboardHeight;
                        if (hasNavigationBar(activity)) {
                            int navigationBarHeight = getNavigationBarHeight(activity);
                            int virtualKey = 0;
                            // The navigation bar is subtracted when the screen height differs from
                            // display plus bar, or exceeds display plus status bar by more than 10
                            // px. With screen 2340, display 2214, bar 126 and status 63, the first
                            // test is equal, but 2340 - 2277 = 63 > 10, so 126 is subtracted.
                            if (screenHeight != realHeight + navigationBarHeight
                                    || screenHeight - (realHeight + statusBarHeight) > 10) {
                                virtualKey = navigationBarHeight;
                            }
                            Resources res = activity.getResources();
                            try {
                                int navigationBarHeightIdentifier = res.getIdentifier("navigation_bar_height", "dimen", "android");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Continuing that example with a visible frame from 63 to 1300: 2340 -
                            // 1237 - 63 - 126 = 914 px of keyboard.
                            currentKeyboardHeight = height - displayHeight - r.top - virtualKey;
                        } else {
                            currentKeyboardHeight = height - displayHeight - r.top;
                        }

                        if (listener != null) {
                            // Only changes are reported; the static fields below are updated even
                            // when there is no listener.
                            if (currentKeyBoardVisible != keyboardVisible || keyboardHeight != currentKeyboardHeight) {
                                listener.onKeyboardVisibilityChanged(currentKeyBoardVisible, currentKeyboardHeight);
                            }
                        }

                        keyboardHeight = currentKeyboardHeight;
                        keyboardVisible = currentKeyBoardVisible;
                    }
                }
        );
    }

    /**
     * Starts from the framework's config_showNavigationBar bool, or false if it has no id. The
     * system property then overrides it: "1" means no bar and "0" means a bar. Any other value, or
     * a reflection failure, keeps the resource answer.
     */
    public static boolean hasNavigationBar(Context activity) {
        Resources res = activity.getResources();
        boolean hasNavigationBar = false;
        int resourceId = 0;
        try {
            int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
            resourceId = id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resourceId > 0) {
            hasNavigationBar = res.getBoolean(resourceId);
        }
        try {
            // The system property can override the resource value.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * Replace the selection with new text.
     */
    private static void replaceSelection(Editable editableText, CharSequence cs, int defaultPosition) {
        // defaultPosition becomes the cursor offset that doReplaceSelection applies before
        // replacing.
        doReplaceSelection(editableText, cs, defaultPosition);
    }

    /**
     * Deletes characters around the current selection, widened to the marked region if there is one.
     * @param deleteBefore Number of characters before current cursor position.
     * @param deleteAfter Number of characters after current cursor position.
     */
    private static boolean deleteAroundSelection(Editable text, int deleteBefore,
                                                 int deleteAfter) {
        // A null text returns false; otherwise the result is true even when nothing was deleted.
        if (text == null) return false;
        int getSelectionBegin, getSelectionEnd;
        int getMarkedStart, getMarkedEnd;

        getSelectionBegin = Selection.getSelectionStart(text);
        getSelectionEnd = Selection.getSelectionEnd(text);
        if (getSelectionBegin > getSelectionEnd) {
            int temp = getSelectionEnd;
            getSelectionEnd = getSelectionBegin;
            getSelectionBegin = temp;
        }

        // Without the marker both values are -1, so the widening below is skipped.
        getMarkedStart = getMarkedStart(text);
        getMarkedEnd = getMarkedEnd(text);
        if (getMarkedEnd < getMarkedStart) {
            int temp = getMarkedEnd;
            getMarkedEnd = getMarkedStart;
            getMarkedStart = temp;
        }

        if (getMarkedStart != -1 && getMarkedEnd != -1) {
            if (getMarkedStart < getSelectionBegin) {
                getSelectionBegin = getMarkedStart;
            }
            if (getMarkedEnd > getSelectionEnd) {
                getSelectionEnd = getMarkedEnd;
            }
        }
        int deletedBefore = 0;
        if (deleteBefore > 0) {
            // Clamped at 0: with the selection starting at 3 and deleteBefore 5, characters 0 to 3
            // go and deletedBefore is 3.
            int start = getSelectionBegin - deleteBefore;
            if (start < 0) {
                start = 0;
            }
            text.delete(start, getSelectionBegin);
            deletedBefore = getSelectionBegin - start;
        }
        if (deleteAfter > 0) {
            // The earlier deletion shifted the selection end left by deletedBefore. With an end of
            // 7 and deletedBefore 3, deletion starts at 4; with deleteAfter 2 it removes 4 to 6,
            // clamped to the text length.
            int start = getSelectionEnd - deletedBefore;
            int end = start + deleteAfter;
            if (end > text.length()) {
                end = text.length();
            }
            text.delete(start, end);
        }
        return true;
    }

    /**
     * Trims mBackCharLength characters from the builder's end, or empties it if it is shorter. It
     * then deletes that many characters before the cursor, and mForwardCharLength after it, in the
     * editable.
     */
    public static void deleteCharsFromBuilder(Editable mText, StringBuilder mRepresentTextBuilder, int mBackCharLength, int mForwardCharLength) {
        int newLength = mRepresentTextBuilder.length() - mBackCharLength;
        if (newLength >= 0) {
            mRepresentTextBuilder.setLength(newLength);
        } else {
            mRepresentTextBuilder.setLength(0);
        }
        deleteAroundSelection(mText, mBackCharLength, mForwardCharLength);
    }

    /**
     * @return the marked end, -1 if no valid marking
     */
    public static int getMarkedEnd(Spannable sp) {
        return sp.getSpanEnd(spanMarker);
    }
    /**
     * @return the marked start, -1 if no valid marking
     */
    public static int getMarkedStart(Spannable sp) {
        return sp.getSpanStart(spanMarker);
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight() {
        // The application context is used, so no activity is needed. API 17 and later read the
        // real size, including system bars, while older versions use getSize.
        WindowManager wm = (WindowManager) CallFreeApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(point);
        } else {
            wm.getDefaultDisplay().getSize(point);
        }
        return point.y;
    }

    /**
     * 获取屏幕实际高度
     */
    public static int getDisplayHeight(Context activity) {
        // Returns 0 for a null context; otherwise returns the height from the resources' display
        // metrics.
        int height = 0;
        if (activity != null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            height = dm.heightPixels;
        }
        return height;
    }

    private static int getStatusBarHeight() {
        Resources instance = CallFreeApplication.getInstance().getResources();
        // Looks the framework dimension up by name and returns it in pixels.
        int identifier = instance.getIdentifier("status_bar_height","dimen","android");
        return instance.getDimensionPixelSize(identifier);
    }

    /**
     * Real display height minus the height the default display reports, both read through
     * reflection. For example, 2340 - 2214 = 126; a reflection failure leaves 0.
     */
    public static int getNavigationBarHeight(Context activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int h = 0;
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            h = metrics.heightPixels - wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return h;
    }


    /**
     * Clears the represented text and replaces the current selection with the given text.
     */
    public static void replaceText(Editable mText,StringBuilder mRepresentTextBuilder,CharSequence charSequence, final int delStartPos) {
        final StringBuilder temp = new StringBuilder();
        temp.append(charSequence);
        charSequence.length();
        mRepresentTextBuilder.length();
        mRepresentTextBuilder.setLength(0);

        replaceSelection(mText, charSequence,delStartPos);

    }

    /**
     * Removes the marker and every span flagged SPAN_COMPOSING, walking the span array from its
     * end.
     */
    private static final void clearMarkedSpans(Spannable text) {
        text.removeSpan(spanMarker);
        Object[] spans = text.getSpans(0, text.length(), Object.class);
        if (spans != null) {
            int i = spans.length - 1;
            while (i >= 0) {
                Object span = spans[i];
                int flag = text.getSpanFlags(span);
                if ((flag & Spanned.SPAN_COMPOSING) != 0) {
                    text.removeSpan(span);
                }
                i--;
            }

        }
    }


    private static void doReplaceSelection(Editable editable, CharSequence cs, int positionFromStart) {
        Editable content = editable;
        if (content == null){
            return;
        }
        int selectionStart;
        int selectionEnd;

        selectionStart = Selection.getSelectionStart(content);
        selectionEnd = Selection.getSelectionEnd(content);
        // Orders the endpoints so start is not after end.
        if(selectionEnd < selectionStart){
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }

        // 1. Clear any existing composing text.
        if (selectionStart != -1 && selectionEnd != -1) {
            clearMarkedSpans(content);
        } else {
            // With no selection, the endpoints are clamped to 0, so the text is inserted at the
            // start and composing spans are left in place.
            selectionStart = Selection.getSelectionStart(content);
            selectionEnd = Selection.getSelectionEnd(content);
            if(selectionStart < 0){
                selectionStart = 0;
            }

            if(selectionEnd < 0){
                selectionEnd = 0;
            }
            if(selectionEnd < selectionStart){
                int temp = selectionEnd;
                selectionEnd = selectionStart;
                selectionStart = temp;
            }
        }

        // 2. Move cursor to the replacement position.
        int selBegin;
        // Example with selection 5 to 8: an offset of 2 puts the cursor at 9, an offset of -2 puts
        // it at 3, and 0 puts it at 5. The result is clamped to the content length before the
        // replace.
        if (positionFromStart > 0) { // Move relative to selection end.
            selBegin = selectionEnd - 1 + positionFromStart;
        } else { // Move relative to selection start.
            selBegin = selectionStart + positionFromStart;
        }
        if (selBegin < 0)
            selBegin = 0;
        if (selBegin > content.length())
            selBegin = content.length();
        Selection.setSelection(content, selBegin);
        // 3. Replace the selected text
        content.replace(selectionStart, selectionEnd,cs);
    }



}
