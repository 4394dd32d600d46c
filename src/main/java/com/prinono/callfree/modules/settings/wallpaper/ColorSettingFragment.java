/*
 * Lets the user restyle message bubbles. A list of sample messages alternates primary and
 * secondary items, and the row the user picks decides whether the bubble-colour and text-colour
 * buttons edit the received key or the sent key. Those two buttons open a colour picker that
 * writes the picked colour or a default marker through SettingsStore. The bubble-style button
 * opens a grid dialog that writes a style index. Each write is followed by notifyDataSetChanged on
 * the sample list adapter so the samples redraw, and colour writes also log an analytics event
 * whose name comes from the same row parity.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.theme.color.ColorPickerDialog;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class ColorSettingFragment extends BaseFragment {

    /**
     * Marker that means no custom value; every Default action writes it, and so does choosing
     * style 0 in the style dialog.
     */
    private static final int DEFAULT_COLOR = -1;

    private ListView listView;
    /**
     * Index of the highlighted sample row. The constructor sets it to 1, a sent row. Only its
     * parity matters to getPrefKey and buildColorChangedKey, and setupColorList uses it to
     * pre-select that row.
     */
    private int selectedPosition;
    private MessageBubbleAdapter colorAdapter;
    private ColorClickListener clickListener = new ColorClickListener();
    /**
     * Indexed by getPrefKey: 0 and 1 are the received and sent bubble colours, 2 and 3 the
     * received and sent text colours, and 4 the bubble style index. This order must stay in step
     * with that method.
     */
    private String[] prefKeys = new String[]{"pref_rece_bubble_background_color", "pref_bubble_background_color", "pref_compose_rece_text_sms_color", "pref_compose_send_text_sms_color", "pref_bubble_style_index"};
    private Activity activity;
    /**
     * pref_type and pref_target supply the parts of the analytics event name built in
     * buildColorChangedKey, for example "send_text_color_changed".
     */
    private String[] pref_type = new String[]{"bubble", "text"};
    private String[] pref_target = new String[]{"rece", "send"};

    public ColorSettingFragment() {
        this.selectedPosition = 1;
    }

    /**
     * Style index marked in the style dialog. It is reloaded from BubbleStyleResources each time
     * that dialog opens and is changed by grid taps before OK is pressed.
     */
    private int selectedStyle = 0;

    /**
     * Shared by the three setting buttons wired in onCreateView. The view id decides both which
     * dialog is shown and, through getPrefKey, which key it writes.
     */
    private class ColorClickListener implements View.OnClickListener {
        public void onClick(View view) {
            int id = view.getId();
            // The key is resolved once per click, so every callback of this dialog writes to the
            // side whose row was selected when the dialog opened.
            final String prefKey = getPrefKey(id);
            switch (id) {
                case R.id.bubble_color_setting_text:
                case R.id.text_color_setting_text: {
                    int color = SettingsStore.getInstance().getInt(prefKey, 16777215);
                    final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), color);
                    dialog.setAlphaSliderVisible(true);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // OK writes the colour and the custom flag through one editor, commits
                            // synchronously, and then refreshes the samples.
                            SharedPreferences.Editor edit = SettingsStore.getInstance().getEditor();
                            int newColor = dialog.getColor();
                            // Pure white is stored as -2 so it is not read back as DEFAULT_COLOR
                            if (dialog.getColor() == Color.WHITE) {
                                newColor = -2;
                            }
                            edit.putInt(prefKey, newColor);
                            // An explicit colour choice always turns custom settings on, while the
                            // Default paths instead hand the flag to
                            // CustomSettingsHelper.updateCustomSettingsFlag.
                            edit.putBoolean("pref_key_use_custom_settings", true);
                            edit.commit();
                            AnalyticsTracker.logEvent(activity, buildColorChangedKey(id));
                            colorAdapter.notifyDataSetChanged();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.pref_color_default), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Default writes the marker straight through SettingsStore rather than
                            // through an editor, then lets CustomSettingsHelper update the custom
                            // flag.
                            SettingsStore.getInstance().putInt(prefKey, DEFAULT_COLOR);
                            AnalyticsTracker.logEvent(activity, buildColorChangedKey(id));
                            CustomSettingsHelper.updateCustomSettingsFlag(activity, null);
                            colorAdapter.notifyDataSetChanged();
                        }
                    });
                    dialog.show();
                    // Button colours are applied after show(), when getButton can return the
                    // dialog's created buttons.
                    int buttonTextColor = getResources().getColor(R.color.primary_color);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonTextColor);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonTextColor);
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(buttonTextColor);
                    break;
                }
                case R.id.bubble_style_setting_text: {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View customView = inflater.inflate(R.layout.bubble_style_dialog_custom_view, null);

                    final TextView receive = (TextView)customView.findViewById(R.id.tv_bubble_style_dialog_receive);
                    final TextView send = (TextView)customView.findViewById(R.id.tv_bubble_style_dialog_send);
                    // Starts from the stored style so the grid mark and both previews show the
                    // current setting; Cancel leaves the stored value untouched.
                    selectedStyle = BubbleStyleResources.getBubbleStyleIndex(getContext());
                    GridView gv = (GridView) customView.findViewById(R.id.gv_bubble_style_dialog);
                    final BubbleStyleAdapter adapter = new BubbleStyleAdapter();
                    gv.setAdapter(adapter);
                    // The grid position also indexes receiveBubbleIds and sendBubbleIds, so those
                    // arrays need at least as many entries as normalBubbleIds, which sizes the
                    // grid.
                    receive.setBackgroundResource(BubbleStyleResources.receiveBubbleIds[selectedStyle]);
                    send.setBackgroundResource(BubbleStyleResources.sendBubbleIds[selectedStyle]);
                    gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedStyle = position;
                            receive.setBackgroundResource(BubbleStyleResources.receiveBubbleIds[selectedStyle]);
                            send.setBackgroundResource(BubbleStyleResources.sendBubbleIds[selectedStyle]);
                            // Redraws the grid so the selected mark moves to the tapped cell.
                            adapter.notifyDataSetChanged();
                        }
                    });

                    CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
                    builder.title(R.string.color_text_list_content3);
                    builder.customView(customView);

                    builder.backgroundColor(Color.WHITE);
                    builder.positiveText(R.string.ok);
                    builder.positiveColorRes(R.color.primary_color);
                    builder.negativeText(R.string.cancel);
                    builder.negativeColorRes(R.color.primary_color);
                    builder.neutralText(R.string.pref_color_default);
                    builder.neutralColorRes(R.color.primary_color);
                    builder.contentColorRes(R.color.text_color_main);

                    builder.callback(new CustomDialog.ThemedDialogCallback() {
                        @Override
                        public void onPositive(CustomDialog dialog) {
                            SharedPreferences.Editor edit = SettingsStore.getInstance().getEditor();
                            // Style 0 counts as the default. It stores DEFAULT_COLOR rather than 0
                            // under pref_bubble_style_index and updates the flag through the
                            // helper. Choosing style 3, for example, stores 3 and sets the flag
                            // true.
                            if (selectedStyle != 0) {
                                edit.putBoolean("pref_key_use_custom_settings", true);
                                edit.putInt(prefKey, selectedStyle);
                            } else {
                                edit.putInt(prefKey, DEFAULT_COLOR);
                                CustomSettingsHelper.updateCustomSettingsFlag(activity, null);
                            }
                            edit.commit();
                            colorAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNegative(CustomDialog dialog) {

                        }

                        @Override
                        public void onNeutral(CustomDialog dialog) {
                            SettingsStore.getInstance().putInt(prefKey, DEFAULT_COLOR);
                            CustomSettingsHelper.updateCustomSettingsFlag(activity, null);
                            colorAdapter.notifyDataSetChanged();
                        }
                    });
                    builder.build().show();
                    break;
                }
            }
        }
    }

    /**
     * Names the analytics event for a colour change. Row parity gives "rece" for even rows and
     * "send" for odd ones, and the view id gives "bubble" or "text". Bubble colour on row 1 yields
     * "send_bubble_color_changed"; any other id yields just "_color_changed".
     */
    private String buildColorChangedKey(int id) {
        StringBuilder tmpBuilderString = new StringBuilder();
        boolean tmpIsPosition1 = (selectedPosition % 2 == 0) ? true : false;
        if (id == R.id.bubble_color_setting_text) {
            if (tmpIsPosition1) {
                tmpBuilderString.append(pref_target[0]);
            } else {
                tmpBuilderString.append(pref_target[1]);
            }
            tmpBuilderString.append("_");
            tmpBuilderString.append(pref_type[0]);
        } else if (id == R.id.text_color_setting_text) {
            if (tmpIsPosition1) {
                tmpBuilderString.append(pref_target[0]);
            } else {
                tmpBuilderString.append(pref_target[1]);
            }
            tmpBuilderString.append("_");
            tmpBuilderString.append(pref_type[1]);
        }
        tmpBuilderString.append("_");
        tmpBuilderString.append("color_changed");
        return tmpBuilderString.toString();
    }


    // Even list positions stand for received messages, odd ones for sent messages.
    private String getPrefKey(int viewId) {
        int index = 0;
        boolean tmpIsPosition1 = (selectedPosition % 2 == 0) ? true : false;
        if (viewId == R.id.bubble_color_setting_text) {
            index = tmpIsPosition1 ? 0 : 1;
        } else if (viewId == R.id.text_color_setting_text) {
            index = tmpIsPosition1 ? 2 : 3;
        } else {
            index = 4;
        }

        return prefKeys[index];
    }

    /**
     * Builds the demonstration message list and its adapter.
     */
    private void setupColorList() {

        List<MessageItem> list = new ArrayList<MessageItem>();
        String[] contentList = getResources().getStringArray(R.array.color_content_list);
        MessageItem item;
        for (int i = 0; i < contentList.length; i++) {
            // Even rows get primary items and odd rows secondary items, matching the parity rule
            // that getPrefKey relies on.
            if (i % 2 == 0) {
                item = CustomSettingsHelper.createPrimaryMessageItem(getActivity(), contentList[i]);
            } else {
                item = CustomSettingsHelper.createSecondaryMessageItem(getActivity(), contentList[i]);
            }
            if (i == selectedPosition) {
                item.setSelected(true);
            }
            list.add(item);
        }

        // Needs listView already assigned, so onCreateView must look up the list before calling
        // this method.
        colorAdapter = new MessageBubbleAdapter(getActivity(), list, listView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the analytics and CustomSettingsHelper calls made from dialog callbacks.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_color_setting, container, false);
        listView = (ListView) root.findViewById(R.id.color_demonstration_list);

        setupColorList();
        listView.setAdapter(colorAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row index is stored; the next colour or style click reads its parity.
                selectedPosition = position;

                // Clears every other row's flag so exactly one sample shows as selected.
                for (int i = 0; i < parent.getCount(); i++) {
                    MessageItem item = (MessageItem) parent.getItemAtPosition(i);
                    item.setSelected(i == position);
                }

                colorAdapter.notifyDataSetChanged();
            }
        });

        root.findViewById(R.id.bubble_color_setting_text).setOnClickListener(clickListener);
        root.findViewById(R.id.text_color_setting_text).setOnClickListener(clickListener);
        root.findViewById(R.id.bubble_style_setting_text).setOnClickListener(clickListener);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Both teardown methods null-check because the adapter and list exist only once
        // onCreateView has run.
        if (colorAdapter != null) {
            colorAdapter.clearMessages();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (colorAdapter != null) {
            colorAdapter.clearMessages();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        super.onDetach();
    }

    static class BubbleStyleViewHolder{
        ImageView background;
        ImageView selectedMark;
    }

    /**
     * Grid of bubble styles whose cells show drawables from normalBubbleIds; getItem and getItemId
     * both return that resource id for a position.
     */
    private class BubbleStyleAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return BubbleStyleResources.normalBubbleIds.length;
        }

        @Override
        public Object getItem(int position) {
            return BubbleStyleResources.normalBubbleIds[position];
        }

        @Override
        public long getItemId(int position) {
            return BubbleStyleResources.normalBubbleIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BubbleStyleViewHolder holder;
            // Inflates and tags a holder only for a new cell; recycled cells reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_style_item, null);
                holder = new BubbleStyleViewHolder();
                holder.background = (ImageView)convertView.findViewById(R.id.img_bubble_bg);
                holder.selectedMark = (ImageView) convertView.findViewById(R.id.img_selected);
                convertView.setTag(holder);
            } else{
                holder = (BubbleStyleViewHolder) convertView.getTag();
            }

            // Only the cell matching selectedStyle shows the mark.
            if (position == selectedStyle) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else{
                holder.selectedMark.setVisibility(View.GONE);
            }
            holder.background.setImageResource(BubbleStyleResources.normalBubbleIds[position]);
            return convertView;
        }
    }
}
