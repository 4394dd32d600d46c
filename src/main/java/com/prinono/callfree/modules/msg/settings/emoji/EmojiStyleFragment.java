/*
 * Lists keyboard emoji styles in a grid and lets the user pick one, saving the choice as a numeric
 * string under "kbd_emoji_style" in SettingsStore. STYLE_ORDER maps each grid position to a style
 * code. StyleGridAdapter draws one cell per entry, and it reuses the prebuilt native header view
 * for position 0. StyleItemClickListener either saves the tapped code or, when that style's plugin
 * app is missing, asks the store to install it. The adapter is refreshed after each tap and on
 * resume, so selection and install marks are recomputed from the stored value.
 */
package com.prinono.callfree.modules.msg.settings.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinono.callfree.external.views.AutoFitGridView;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconTextView;
import com.prinono.callfree.util.EmojiUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextSplitUtils;
import com.textfun.text.free.call.R;

import app.util.SystemUtil;

public class EmojiStyleFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private AutoFitGridView gridView;
    private StyleGridAdapter gridAdapter;
    private View headerView;

    /**
     * Maps grid position to style code: position 0 shows code 2, position 1 shows 5, position 2
     * shows 0 and position 3 shows 3. Its length sets the cell count, so codes 1 and 4 have click
     * branches but no position that reaches them.
     */
    public static final int[] STYLE_ORDER = new int[] {
            2,  //  android
            5,  //  emoji one
            0,  //  default
            3,  //  twitter
    };

    /**
     * Looks up the style code at the tapped position and compares it with the stored style, so
     * most branches skip writing a value that is already saved.
     */
    final class StyleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // "0" is used when no style has been saved yet.
            String emojiStyle = SettingsStore.getInstance().getString("kbd_emoji_style", "0");

            switch (STYLE_ORDER[position]) {
                case 1:
                    // Code 1 can only trigger an install request, and only for users without the
                    // prime flag. It never stores a style.
                    if (!SettingsStore.getInstance().getBoolean("pref_is_prime_user_before_300", false)) {
                        if (!isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.font.colorful")) {
                            StoreLauncher.requestInstall(getContext(), "com.emojifamily.emoji.keyboard.font.colorful", "EmojiPlugin");
                        }
                    }
                    break;
                case 0:
                    // Built-in codes 0 and 2 need no plugin and are stored directly. For example,
                    // tapping position 2 maps to code 0 and writes "0" unless "0" is already
                    // stored.
                    if (!String.valueOf(STYLE_ORDER[position]).equals(emojiStyle)) {
                        SettingsStore.getInstance().putString("kbd_emoji_style", "0");
                    }
                    break;
                case 2:
                    if (!String.valueOf(STYLE_ORDER[position]).equals(emojiStyle)) {
                        SettingsStore.getInstance().putString("kbd_emoji_style", "2");

                        int second = Build.VERSION.SDK_INT;
                    }
                    break;
                case 3:
                    // Plugin codes 3 and 5 are stored only when their package is installed.
                    // Otherwise an install request is sent and the stored style stays unchanged.
                    if (!isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
                        StoreLauncher.requestInstall(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji", "EmojiPlugin");
                    }
                    else {
                        if (!String.valueOf(STYLE_ORDER[position]).equals(emojiStyle)) {
                            SettingsStore.getInstance().putString("kbd_emoji_style", "3");
                        }
                    }
                    break;
                case 4:
                    if (!isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.style.happyemoji")) {
                        StoreLauncher.requestInstall(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji", "EmojiPlugin");
                    }
                    else {
                        // Unlike the other branches, code 4 writes its value even when it is
                        // already stored.
                        SettingsStore.getInstance().putString("kbd_emoji_style", "4");
                    }
                    break;
                case 5:
                    if (!isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                        StoreLauncher.requestInstall(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji", "EmojiPlugin");
                    }
                    else {
                        if (!String.valueOf(STYLE_ORDER[position]).equals(emojiStyle)) {
                            SettingsStore.getInstance().putString("kbd_emoji_style", "5");
                        }
                    }
                    break;
            }

            // Redraws every cell so the indicators follow the stored value. After an install
            // request nothing has changed yet, and onResume refreshes the cells again.
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds cells straight from STYLE_ORDER, and items and ids are just the positions.
     */
    final class StyleGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return STYLE_ORDER.length;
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
            int second = Build.VERSION.SDK_INT;
            SettingsStore settingsStore = SettingsStore.getInstance();
            // The style is read on every call, so each redraw reflects the current stored value.
            String emojiStyle = settingsStore.getString("kbd_emoji_style", "0");

            // The first cell is the native emoji header inflated in onCreateView
            if (position == 0) {
                // Position 0 holds code 2, so its indicator shows as selected only when the stored
                // style decodes to 2. The same header instance is returned each time, and
                // convertView is not used.
                ImageView indicator = (ImageView) headerView.findViewById(R.id.selected_indicator);
                // Integer.decode parses the stored string, so "2" gives 2; a non-numeric value
                // would make it throw NumberFormatException.
                if (2 == Integer.decode(emojiStyle)) {
                    indicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                } else {
                    indicator.setImageResource(R.drawable.ic_con_unselected);
                }
                return headerView;
            }
            int index = position;
            int mode = STYLE_ORDER[index];

            // A new cell is inflated on every call, without a parent, instead of recycling
            // convertView.
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.griditem_emoji_style_setting, null);

            TextView titleText = (TextView) contentView.findViewById(R.id.style_name);
            ImageView indicator = (ImageView)contentView.findViewById(R.id.selected_indicator);
            ImageView previewImage = (ImageView)contentView.findViewById(R.id.preview_img);

            View installIndicator = contentView.findViewById(R.id.superscriptview);

            // Set by a branch whose plugin package is missing. It decides after the switch whether
            // the install badge stays visible.
            boolean needOpen = false;

            // Codes 0 and 1 share the built-in preview. Plugin codes show a download icon instead
            // of a selection mark when their package is not installed. For example, if "3" is
            // stored and its package is installed, position 3 shows the selected circle.
            switch (mode) {
                case 0:
                case 1: {
                    previewImage.setImageResource(R.drawable.emoji_preview_android);
                    if (mode == Integer.decode(emojiStyle)) {
                        indicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                    }
                    else {
                        indicator.setImageResource(R.drawable.ic_con_unselected);
                    }
                    titleText.setText(R.string.android_emoji_title);
                    break;
                }
                case 4: {
                    if (!isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.style.happyemoji")) {
                        previewImage.setImageResource(R.drawable.emoji_preview_emojione);

                        installIndicator.setVisibility(View.VISIBLE);
                        indicator.setImageResource(R.drawable.ic_setting_download_big);
                        needOpen = true;
                    }
                    else {
                        previewImage.setImageResource(R.drawable.emoji_preview_emojione);
                        if (mode == Integer.decode(emojiStyle)) {
                            indicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                        }
                        else {
                            indicator.setImageResource(R.drawable.ic_con_unselected);
                        }
                    }
                    titleText.setText(R.string.emojione_emoji_title);
                }
                case 5: {
                    if (!isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                        previewImage.setImageResource(R.drawable.emoji_preview_emojione);

                        installIndicator.setVisibility(View.VISIBLE);
                        indicator.setImageResource(R.drawable.ic_setting_download_big);
                        needOpen = true;
                    }
                    else {
                        previewImage.setImageResource(R.drawable.emoji_preview_emojione);
                        if (mode == Integer.decode(emojiStyle)) {
                            indicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                        }
                        else {
                            indicator.setImageResource(R.drawable.ic_con_unselected);
                        }
                    }

                    titleText.setText(R.string.emojione_emoji_title);
                    break;
                }
                case 3: {
                    if (!isAppInstalled(getActivity(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
                        previewImage.setImageResource(R.drawable.emoji_preview_twitter);

                        installIndicator.setVisibility(View.VISIBLE);
                        indicator.setImageResource(R.drawable.ic_setting_download_big);

                        needOpen = true;
                    }
                    else {
                        previewImage.setImageResource(R.drawable.emoji_preview_twitter);
                        if (mode == Integer.decode(emojiStyle)) {
                            indicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                        }
                        else {
                            indicator.setImageResource(R.drawable.ic_con_unselected);
                        }
                    }

                    titleText.setText(R.string.twitter_emoji_title);
                    break;
                }
            }

            // The badge's final visibility is set here for every cell. Cells with no missing
            // plugin get INVISIBLE, so they keep the badge's layout space.
            if (needOpen) {
                installIndicator.setVisibility(View.VISIBLE);
            }
            else {
                installIndicator.setVisibility(View.INVISIBLE);
            }

            return contentView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment creation, before onCreateView builds the grid.
        EmojiUtils.syncEmojiStyleVersion(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header must exist before the adapter is attached, because getView returns headerView
        // for position 0.
        populateHeader(inflater);
        View contentView = inflater.inflate(R.layout.fragment_emoji_style_setting, container, false);
        gridView = (AutoFitGridView) contentView.findViewById(R.id.emoji_gridview);
        gridAdapter = new StyleGridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new StyleItemClickListener());

        SettingsStore settingsStore = SettingsStore.getInstance();
        // Both prompt flags are set to true each time the view is created. commit writes them
        // synchronously before the view is returned.
        SharedPreferences.Editor peerEditor = settingsStore.getEditor();
        peerEditor.putBoolean("prefs_twitter_emoji_prompt", true);
        peerEditor.putBoolean("prefs_emojione_color_emoji_prompt", true);
        peerEditor.commit();

        EmojiconTextView firstSampleTextView = (EmojiconTextView) contentView.findViewById(R.id.emoji_setting_sample_art_part_one);
        EmojiconTextView secondSampleTextView = (EmojiconTextView) contentView.findViewById(R.id.emoji_setting_sample_art_part_two);
        // Both sample lines render with style 0 whatever style is stored.
        firstSampleTextView.setmEmojiStyle(0);
        secondSampleTextView.setmEmojiStyle(0);

        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fills the header's twelve text views, tx0 to tx11, which are resolved by name, with entries
     * 0 to 11 of the emoji_faces array after decoding each with TextSplitUtils.decodeCodePoints.
     * The array needs at least twelve entries and the layout all twelve ids, or the loop throws.
     */
    private void populateHeader(LayoutInflater inflater) {
        headerView = inflater.inflate(R.layout.griditem_native_emoji_style, null, false);

        Context context = getActivity();
        String packageName = context.getPackageName();

        for (int i = 0; i < 12; ++i) {
            int resId = SystemUtil.getResourceId(context, "tx" + String.valueOf(i), "id", packageName);
            TextView textView = (TextView) headerView.findViewById(resId);
            // The whole array is fetched again on every pass, and only entry i is used.
            String text = getResources().getStringArray(R.array.emoji_faces)[i];
            String decoded = TextSplitUtils.decodeCodePoints(text);
            textView.setText(decoded);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // gridAdapter stays null until onCreateView has run, so a resume before that point skips
        // the refresh.
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only changes to the style key trigger a redraw; other preference changes are ignored.
        if ("kbd_emoji_style".equals(key)) {
            if (null != gridAdapter) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Delegates to SystemUtil. Both the click listener and getView call it with the activity as
     * context.
     */
    private boolean isAppInstalled(Context context, String packageName)
    {
        return SystemUtil.isAppInstalled(context, packageName);
    }
}
