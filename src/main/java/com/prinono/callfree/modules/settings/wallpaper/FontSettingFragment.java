/*
 * Lets the user pick the font for chat bubbles. A preview list of sample messages sits above a
 * horizontal grid of font tiles backed by fontItems. The grid is built with the add tile at index
 * 0 and the built-in font at index 1, then the fonts from the saved JSON file, and new fonts are
 * inserted just after the built-in tile. Each tap marks one tile selected, writes the choice to
 * two preference keys, rebinds both lists and rewrites the file. A long press turns editMode on:
 * deletable tiles then show a delete icon, and tapping one removes it.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.common.theme.font.FontCache;
import com.common.theme.font.FontItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.external.widget.twowayviews.TwoWayView;
import com.prinono.callfree.external.widget.twowayviews.core.ItemClickSupport;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.modules.settings.fontpicker.FontPickerActivity;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FontSettingFragment extends BaseFragment {
    private ListView listView;
    private MessageBubbleAdapter adapter;
    private TwoWayView bottomList;

    /**
     * The host activity, captured in onAttach. The adapter's inflater and createDefaultFontItems
     * read it.
     */
    private Activity activity;
    /**
     * Backing list for the bottom grid, shared by the adapter, both listeners and the load and
     * save methods. Its order, selection flags included, is exactly what gets written to
     * font_list_file.
     */
    private ArrayList<FontItem> fontItems = new ArrayList<FontItem>();
    private FontGridAdapter gridAdapter = new FontGridAdapter();
    private BottomItemClickListener bottomClickListener = new BottomItemClickListener();
    private BottomItemLongClickListener bottomLongClickListener = new BottomItemLongClickListener();
    /**
     * True while deletable tiles show a delete icon. It is cleared by a tap on a fixed or type 3
     * tile, by shouldKeepAlive, and by clearEditModeIfEmpty once no type 4 or 5 tile remains.
     */
    private boolean editMode = false;

    /**
     * 打开字体选择器
     */
    private void openFontPicker() {
        Intent intent = new Intent(getActivity(), FontPickerActivity.class);
        // Request code 2001 is matched in onActivityResult to receive the chosen FontItem.
        startActivityForResult(intent, 2001); // 请求码
    }

    /**
     * 加载字体列表
     */
    private void loadFontList() {
        Gson gson = new Gson();
        // Rebuilds fontItems from scratch, so the two fixed tiles come first and saved entries
        // then overwrite or extend them.
        fontItems.clear();
        //添加默认（原字体）与【添加】两个控件
        ArrayList<FontItem> itemList = createDefaultFontItems();
        for (int i = 0; i < itemList.size(); i++) {
            FontItem dateItem = itemList.get(i);
            fontItems.add(dateItem);
        }
        try {
            // Throws on first run, before any file has been written. The catch below then leaves
            // only the two fixed tiles.
            FileInputStream in = getActivity().openFileInput("font_list_file");
            StringBuffer sb = new StringBuffer("");
            byte[] buffers = new byte[1024 * 10];
            int n = 0;
            // Reads the whole file in 10 KB chunks into one string before parsing it as a list.
            while ((n = in.read(buffers)) != -1) {
                String str = new String(buffers, 0, n);
                sb.append(str);
            }
            List<FontItem> list = gson
                    .fromJson(sb.toString(), new TypeToken<List<FontItem>>() {
                    }.getType());
            if (list != null) {
                // 添加自定义字体列表
                for (int j = 0; j < list.size(); j++) {
                    FontItem FontItem = list.get(j);

                    // Saved copies of the fixed tiles replace the fresh ones in place instead of
                    // being appended twice. For example, a saved [add, default, A] restores the
                    // default's mIsSelected flag. The built-in tile is recognised by its localized
                    // name, the add tile by grid type 1.
                    boolean isDefault = !TextUtils.isEmpty(FontItem.mFontName)
                            && FontItem.mFontName.equals(getResources().getString(R.string.default_name));
                    boolean isAdd = FontItem.mGridType == 1;
                    if (isDefault) {
                        fontItems.set(1, FontItem);
                    } else if (isAdd) {
                        fontItems.set(0, FontItem);
                    } else {
                        fontItems.add(FontItem);
                    }
                }
                list.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the preview messages: even indices become primary items, odd indices secondary items.
     * The adapter is handed listView, so this must run after listView is looked up.
     */
    private void loadPreviewAdapter() {
        List<MessageItem> messageItems = new ArrayList<MessageItem>();
        String[] chatContentArray = getResources()
                .getStringArray(R.array.font_content_list);
        for (int i = 0; i < chatContentArray.length; i++) {
            boolean incoming = i % 2 == 0;
            MessageItem message = incoming ? CustomSettingsHelper.createPrimaryMessageItem(getActivity(),
                    chatContentArray[i]) : CustomSettingsHelper.createSecondaryMessageItem(getActivity(), chatContentArray[i]);
            messageItems.add(message);
        }

        adapter = new MessageBubbleAdapter(getActivity(), messageItems, listView);
    }

    @Override
    public boolean shouldKeepAlive() {
        // While edit mode is on, the first call only leaves edit mode and reports true. Otherwise
        // it reports false.
        if (editMode) {
            editMode = false;
            refreshBottomList();
            return true;
        }
        return false;
    }

    private void handlePermissionResult(int requestCode, String[] permissions) {
        // Rechecks every requested permission rather than reading grantResults. If any is still
        // missing, the app's system settings page opens so the user can grant it there.
        boolean allGranted = PermissionUtils.hasPermissions(getActivity(), permissions);

        if (allGranted) {
            openFontPicker();
        } else {
            openStoragePermissionSettings();
        }
    }


    /**
     * Binds each fontItems entry to a tile. The grid type decides whether the name or the add
     * layout shows, which typeface is loaded and whether the tile may be deleted.
     */
    final class FontGridAdapter extends RecyclerView.Adapter<FontItemViewHolder> {

        @Override
        public FontItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.font_setting_custom_list_item, parent, false);
            FontItemViewHolder holder = new FontItemViewHolder(view);
            return holder;

        }

        @Override
        public void onBindViewHolder(FontItemViewHolder holder, int position) {
            FontItem FontItem = fontItems.get(position);
            // Runs on every bind, so editMode is dropped as soon as no custom font remains.
            clearEditModeIfEmpty();

            boolean isDeletable = false;
            TextView textView = holder.nameText;
            RelativeLayout addItemView = holder.addLayout;
            ImageView deleteImageView = holder.deleteButton;

            switch (FontItem.mGridType) {
                case 0:
                    textView.setVisibility(View.VISIBLE);
                    addItemView.setVisibility(View.GONE);
                    isDeletable = false;
                    break;
                case 1:
                    textView.setVisibility(View.GONE);
                    addItemView.setVisibility(View.VISIBLE);
                    isDeletable = false;
                    break;
                // Type 3 fonts load by package and file path and are never deletable. Type 4 loads
                // the same way but can be deleted. Type 5 loads from a file path alone.
                case 3:
                    Typeface typeface2 = FontCache.get(getActivity(), FontItem.mPackageName, FontItem.mFilePath);
                    // A null typeface leaves whatever typeface the view already had.
                    if (typeface2 != null) {
                        textView.setTypeface(typeface2);
                    }
                    textView.setVisibility(View.VISIBLE);
                    addItemView.setVisibility(View.GONE);
                    isDeletable = false;
                    break;
                case 4:
                    Typeface typeface3 = FontCache.get(getActivity(), FontItem.mPackageName, FontItem.mFilePath);
                    if (typeface3 != null) {
                        textView.setTypeface(typeface3);
                    }
                    textView.setVisibility(View.VISIBLE);
                    addItemView.setVisibility(View.GONE);
                    isDeletable = true;
                    break;
                case 5:
                    Typeface typeface = FontCache.get(getActivity(), null, FontItem.mFilePath);
                    if (typeface != null) {
                        textView.setTypeface(typeface);
                    }
                    textView.setVisibility(View.VISIBLE);
                    addItemView.setVisibility(View.GONE);
                    isDeletable = true;
                    break;
                // Unknown types only count as deletable; their visibility stays as the recycled
                // view left it.
                default:
                    isDeletable = true;
                    break;
            }

            if (editMode && isDeletable) {
                deleteImageView.setImageResource(R.drawable.ic_setting_delete_small);
                deleteImageView.setVisibility(View.VISIBLE);
            } else {
                deleteImageView.setVisibility(View.GONE);
            }

            if (FontItem.mIsSelected) {
                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edge_selected));
            } else {
                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.edge_normal));
            }
            textView.setText(FontItem.mFontName);

            // The cast requires the name view's parent in font_setting_custom_list_item to be a
            // FrameLayout. The last tile gets padding_medium as its right margin and every other
            // tile minor_spacing; with 5 tiles, only position 4 gets the wider gap.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
            int rightMarginId = position == fontItems.size() - 1 ? R.dimen.padding_medium : R.dimen.minor_spacing;
            params.setMargins(0, 0, getResources().getDimensionPixelOffset(rightMarginId), 0);
            textView.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return fontItems.size();
        }
    }

    /**
     * Caches a tile's three child views so binding does not look them up again.
     */
    public static class FontItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final RelativeLayout addLayout;
        public final ImageView deleteButton;

        public FontItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.font_setting_text);
            addLayout = (RelativeLayout) itemView.findViewById(R.id.font_setting_add);
            deleteButton = (ImageView) itemView.findViewById(R.id.font_setting_delete);
        }
    }

    /**
     * Routes a tap by grid type. Outside edit mode, a tap selects the font and persists the
     * choice. Inside edit mode, a tap on a fixed or type 3 tile only leaves edit mode, while a tap
     * on a type 4 or 5 tile deletes it. Any other grid type does nothing.
     */
    final class BottomItemClickListener implements ItemClickSupport.OnItemClickListener {
        @Override
        public void onItemClick(RecyclerView parent, View view, int position, long id) {
            // Positions outside fontItems, such as -1, are dropped so get() cannot throw.
            if (position < 0 || position >= fontItems.size()) {
                return;
            }
            FontItem FontItem = fontItems.get(position);

            switch (FontItem.mGridType) {
                case 0:
                    if (editMode) {
                        editMode = false;
                        refreshBottomList();
                    } else {
                        selectFont(position);
                        // Passing null for both keys removes them from the preferences.
                        saveFontPreference(null, null);
                        refreshBottomList();
                        saveFontList();
                    }
                    break;
                case 1:
                    if (editMode) {
                        editMode = false;
                        refreshBottomList();
                    } else {
                        // Only type 4 and 5 tiles count toward the 30-font cap; type 3 tiles do
                        // not.
                        if (countCustomFonts() >= 30) {
                            ToastHelper.makeText(getActivity(), R.string.font_max_size_warning, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Goes straight to the picker when storage access is already held;
                        // otherwise the system is asked first.
                        requestStoragePermission();
                    }
                    break;
                case 3:
                    if (editMode) {
                        editMode = false;
                        refreshBottomList();
                    } else {
                        selectFont(position);
                        // Type 3 and 4 fonts are stored as their whole FontItem in JSON with no
                        // file path. Type 5 is stored as a file path with no JSON.
                        saveFontPreference(null, new Gson().toJson(FontItem));
                        refreshBottomList();
                        saveFontList();
                    }
                    break;
                case 5:
                    if (editMode) {
                        // Deleting the selected font first moves selection to index 1, the
                        // built-in tile. Custom tiles sit after it, so the removal does not shift
                        // it: [add, default, A, B] with B selected at 3 becomes [add, default, A]
                        // with default selected.
                        if (FontItem.mIsSelected) {
                            selectFont(1);
                            saveFontPreference(null, null);
                        }
                        fontItems.remove(position);
                        // Leaves edit mode once the last custom font is gone, since no tile would
                        // still show a delete icon.
                        if (!hasCustomFonts()) {
                            editMode = false;
                        }
                        refreshBottomList();
                        saveFontList();
                    } else {
                        selectFont(position);
                        saveFontPreference(FontItem.mFilePath, null);
                        refreshBottomList();
                        saveFontList();
                    }
                    break;

                case 4:
                    if (editMode) {
                        if (FontItem.mIsSelected) {
                            selectFont(1);
                            saveFontPreference(null, null);
                        }
                        fontItems.remove(position);
                        if (!hasCustomFonts()) {
                            editMode = false;
                        }
                        refreshBottomList();
                        saveFontList();
                    } else {
                        selectFont(position);
                        saveFontPreference(null, new Gson().toJson(FontItem));
                        refreshBottomList();
                        saveFontList();
                    }
                    break;
            }
        }
    }

    /**
     * A long press only turns edit mode on. Returning false while it is already on leaves the
     * event unconsumed.
     */
    final class BottomItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id) {
            if (!editMode) {
                editMode = true;
                refreshBottomList();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_font_setting, container, false);

        listView = (ListView) view.findViewById(R.id.font_demonstration_list);
        loadPreviewAdapter();
        listView.setAdapter(adapter);

        //设置底部RecyclerView
        bottomList = (TwoWayView) view.findViewById(R.id.font_bottom_list);
        bottomList.setHasFixedSize(true);
        bottomList.setLongClickable(true);

        // ItemClickSupport adds tap and long-press handling to the grid and passes the adapter
        // position to the two listeners.
        final ItemClickSupport itemClick = ItemClickSupport.attach(bottomList);
        itemClick.setOnItemClickListener(bottomClickListener);
        itemClick.setOnItemLongClickListener(bottomLongClickListener);

        bottomList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });


        //设置RecyclerView的数据源，需要加载完一次
        loadFontList();
        bottomList.setAdapter(gridAdapter);
        //更新RecyclerView
        refreshBottomList();

        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent fontData) {
        // Only a successful return from request 2001 that carries data is handled.
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK && fontData != null) {
            FontItem fontItem = (FontItem) fontData.getSerializableExtra("font_item");

            // New fonts go right after the built-in tile, so the newest appears first: [add,
            // default, A] becomes [add, default, N, A] with N selected.
            int index = getInsertPosition();
            fontItems.add(index, fontItem);
            selectFont(index);

            // Types other than 4 and 5 are still inserted and selected, but the stored preferences
            // stay unchanged.
            if (fontItem.mGridType == 4) {
                saveFontPreference(null, new Gson().toJson(fontItem));
            } else if (fontItem.mGridType == 5) {
                saveFontPreference(fontItem.mFilePath, null);
            }

            refreshBottomList();
            saveFontList();
        }
        super.onActivityResult(requestCode, resultCode, fontData);
    }

    /**
     * Returns the index after the first type 0 tile, or 0 when the list is empty or has no such
     * tile.
     */
    private int getInsertPosition() {
        if (fontItems == null || fontItems.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < fontItems.size(); i++) {
            FontItem FontItem = fontItems.get(i);
            if (FontItem.mGridType == 0) {
                return i + 1; // 原字体之后
            }
        }
        return 0;
    }

    /**
     * Builds the two fixed tiles: the add tile first, then the built-in font, which starts
     * selected. loadFontList's set(0) and set(1) and the delete path's selectFont(1) depend on
     * this order.
     */
    private ArrayList<FontItem> createDefaultFontItems() {
        ArrayList<FontItem> defFontItemList = new ArrayList<FontItem>();

        FontItem defItem = new FontItem();
        defItem.mGridType = 0;
        defItem.mFontName = activity.getResources().getString(
                R.string.default_name);
        defItem.mIsSelected = true;
        defItem.mFilePath = "";
        defItem.mPackageName = getActivity().getPackageName();


        FontItem addItem = new FontItem();
        addItem.mGridType = 1;
        addItem.mFontName = "";
        addItem.mIsSelected = false;
        addItem.mFilePath = "R.drawable.icon_add";
        addItem.mPackageName = "";


        defFontItemList.add(addItem);//添加图标在前
        defFontItemList.add(defItem);

        return defFontItemList;
    }

    /**
     * Rebinds every tile, so each bind rereads editMode and the selection flags.
     */
    private void refreshBottomList() {
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    private void clearEditModeIfEmpty() {
        if (editMode && !hasCustomFonts()) {
            editMode = false;
        }
    }

    /**
     * Writes all of fontItems as JSON, fixed tiles and selection flags included, replacing the
     * earlier file contents. loadFontList reads it back on the next view creation.
     */
    private void saveFontList() {
        Gson gson = new Gson();
        String str = gson.toJson(fontItems);
        try {
            FileOutputStream out = getActivity().openFileOutput("font_list_file",
                    Context.MODE_PRIVATE);
            out.write(str.getBytes());
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Commits both keys synchronously; a null value removes its key. It then rebinds the preview
     * list and updates the custom-settings flag. adapter is created in onCreateView, so this must
     * not run before the view exists.
     */
    private void saveFontPreference(String fontPath, String json) {
        SettingsStore store = SettingsStore.getInstance();
        SharedPreferences.Editor editor = store.getEditor();
        editor.putString("pref_key_select_font_file", fontPath);
        editor.putString("pref_key_use_app_font", json);
        editor.commit();
        adapter.notifyDataSetChanged();
        CustomSettingsHelper.updateCustomSettingsFlag(getActivity(), null);
    }

    /**
     * Counts type 4 and 5 tiles, the kinds that can be deleted, for the 30-font cap.
     */
    private int countCustomFonts() {
        if (fontItems == null || fontItems.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < fontItems.size(); i++) {
            int fontMode = fontItems.get(i).mGridType;
            if (fontMode == 4 || fontMode == 5) {
                count++;
            }
        }
        return count;
    }

    private boolean hasCustomFonts() {
        if (fontItems == null || fontItems.isEmpty()) {
            return false;
        }
        for (int i = 0; i < fontItems.size(); i++) {
            int fontMode = fontItems.get(i).mGridType;
            if (fontMode == 4 || fontMode == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves exactly the tile at index selected and clears the others. An index past the end
     * changes nothing, while a negative one clears every flag.
     */
    private void selectFont(int index) {
        if (fontItems == null || fontItems.isEmpty() || index >= fontItems.size()) {
            return;
        }
        for (int i = 0; i < fontItems.size(); i++) {
            FontItem fontItem = fontItems.get(i);
            fontItem.mIsSelected = (i == index);
        }
    }

    /**
     * Logs whether access was already held. A missing permission is requested with code 88, and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {

        if (PermissionUtils
                .hasPermissions(getActivity(), ContactPermissions.storagePermissions)) {
            AnalyticsTracker.logEvent(getActivity(), "font_storage_allow");
            openFontPicker();
        } else {
            AnalyticsTracker.logEvent(getActivity(), "font_storage_no");
            requestPermissions(ContactPermissions.storagePermissions, 88);
        }

    }

    private void openStoragePermissionSettings() {
        AppSettingsHelper.openAppSettings(getActivity());
    }

    @Override
    public void onDestroy() {
        // Releases the preview messages, detaches both adapters and empties fontItems. Each step
        // is null-guarded, so the same teardown in onDetach can run again.
        if (adapter != null) {
            adapter.clearMessages();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (fontItems != null) {
            fontItems.clear();
        }
        if (bottomList != null) {
            bottomList.setAdapter(null);
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (adapter != null) {
            adapter.clearMessages();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (fontItems != null) {
            fontItems.clear();
        }
        if (bottomList != null) {
            bottomList.setAdapter(null);
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(requestCode, permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the grid on every resume.
        refreshBottomList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
