package com.prinono.callfree.modules.views.quicksidebarview;

/**
 * Hears touches on a {@link QuickSideBarView}.
 */
public interface OnQuickSideBarTouchListener {

    /** The finger is on letter (index position of the bar), at height y in the bar. */
    void showLetterTip(String letter, int position, float y);

    /** True while the bar is touched, false once the finger leaves it. */
    void setTipsVisible(boolean visible);
}
