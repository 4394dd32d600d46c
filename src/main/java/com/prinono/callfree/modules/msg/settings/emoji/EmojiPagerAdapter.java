/*
 * Supplies the pages of the emoji settings pager. The page count equals the number of
 * EmojiPageType constants, and position 0 yields an EmojiStyleFragment titled with the plugin
 * string. Any other position returns null for both title and fragment, so a new enum constant
 * needs a matching case in getItem and getPageTitle.
 */
package com.prinono.callfree.modules.msg.settings.emoji;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.BaseFragmentPagerAdapter;
import com.textfun.text.free.call.R;

import java.util.Locale;

public class EmojiPagerAdapter extends BaseFragmentPagerAdapter {
    public enum EmojiPageType {
        emoji
    }

    public EmojiPagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public int getCount() {
        return EmojiPageType.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale l = Locale.getDefault();

        switch (position) {
            case 0:
                return context.getResources().getString(R.string.emoji_title_plugin);
            default:
                return null;
        }
    }

    @Override
    public BaseFragment getItem(int position) {
        switch (position) {
            case 0:
                return new EmojiStyleFragment();
            default:
                return null;
        }
    }

}
