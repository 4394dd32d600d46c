/*
 * Keyboard attachment panel that shows a grid of Emoji, Signature and Clipboard entries. The
 * constructor builds one item per entry of attachmentTypes, and onFinishInflate binds the grid to
 * an adapter over that list. Every adapter refresh first reloads each item's red-dot flag from
 * SettingsStore. A tap clears the item's flag and then opens the emoji manager, shows the
 * signature editor dialog, or reports a clipboard action to the listener supplied through
 * setInputActionListener. The Signature icon shows whether a signature is saved, so saving one
 * refreshes the grid.
 */
package com.prinono.callfree.modules.msg.keyboard;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinono.callfree.utils.EmojiStyleHelper;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconEditText;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiPagerAdapter;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentPopup extends FrameLayout {
    private static final String TAG = "AttachmentPopup";
    private GridView gridView;
    private AttachmentAdapter adapter;
    private AttachmentItemClickListener itemClickListener =
            new AttachmentItemClickListener();
    private List<AttachmentItem> attachmentItems =
            new ArrayList<>();
    private AttachmentViewContainer.InputActionListener inputActionListener;
    /**
     * The array order sets the grid order, which differs from the enum's declaration order.
     */
    private AttachmentType[] attachmentTypes = {
            AttachmentType.Emoji,
            AttachmentType.Signature,
            AttachmentType.Clipboard,
    };
    private Context context;

    public AttachmentPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Runs in the constructor, before inflation finishes; getContext is already usable once
        // super has run.
        loadAttachmentItems();
    }

    private void loadAttachmentItems() {
        // Red dots start hidden, and refreshRedPoints sets them on the next adapter refresh.
        for (AttachmentType attachmentType : attachmentTypes) {
            AttachmentItem attachmentItem =
                    new AttachmentItem(attachmentType,
                            attachmentType.getIconRes(),
                            getContext().getString(attachmentType.getTitleRes()),
                            false);
            attachmentItems.add(attachmentItem);
        }
    }

    public void setInputActionListener(AttachmentViewContainer.InputActionListener inputActionListener) {
        this.inputActionListener = inputActionListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        gridView = (GridView) findViewById(R.id.top_menu_grid_view);
        adapter = new AttachmentAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The key is the prefix plus the enum name, for example "pref_attach_red_Emoji". A missing key
     * counts as hidden.
     */
    private void refreshRedPoints() {
        for (AttachmentItem item : attachmentItems) {
            item.redDotVisible =
                    SettingsStore.getInstance()
                            .getBoolean("pref_attach_red_" + item.type, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // adapter is created in onFinishInflate, which must run before attachment. This refresh
        // loads the red dots the first time the panel is shown.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a save/cancel dialog whose custom view is an EmojiconEditText. The view is styled,
     * prefilled with the saved signature and given a hint after show.
     */
    public void showSignatureDialog(Context context) {
        CustomDialog dialog = new CustomDialog.Builder(getContext())
                .title(R.string.signature_edit_title)
                .customView(R.layout.text_in_preview_dialog)
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.dialog_cancel)
                .widgetColorRes(R.color.black_87_alpha)
                .callback(new CustomDialog.ButtonListener() {
                    @Override
                    public void onPositive(CustomDialog dialog) {
                        Editable text = ((EditText) dialog.getCustomView()).getText();
                        MessagingPreferenceActivity.saveSignature(AttachmentPopup.this.getContext(), text.toString());
                        dialog.dismiss();
                        // Redraws the grid so the Signature icon switches to the filled variant
                        // when the saved text is non-empty.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNegative(CustomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();
        Window window = dialog.getWindow();

        window.getAttributes().gravity = Gravity.CENTER;
        dialog.show();
        // The same view that onPositive reads as an EditText; here it is cast to EmojiconEditText
        // so the emoji style can be set.
        EmojiconEditText editText = (EmojiconEditText) dialog.getCustomView();
        editText.setmEmojiStyle(EmojiStyleHelper.getStyle(getContext()));
        editText.setText(MessagingPreferenceActivity.getSignature(getContext()));
        editText.setHint(R.string.setting_signature_content);
    }

    /**
     * Each type carries its default icon and title resource. Signature's icon is swapped at render
     * time.
     */
    public enum AttachmentType {
        Clipboard(R.drawable.ic_panel_clipboard, R.string.attachment_clipboard_title),
        Emoji(R.drawable.ic_panel_plugin, R.string.attachment_emoji_title),
        Signature(R.drawable.ic_panel_signature02, R.string.setting_signature_title);

        private int iconRes;
        private int titleRes;

        AttachmentType(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    private class AttachmentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent,
                                View view,
                                int position,
                                long id) {
            // position indexes attachmentItems directly, because the adapter shows that list in
            // order.
            final AttachmentItem attachmentItem = attachmentItems.get(position);
            AttachmentType attachmentType = attachmentItem.type;

            // The flag is cleared before notifying, so the refresh reads false and hides this
            // item's dot.
            SettingsStore.getInstance().putBoolean("pref_attach_red_" + attachmentType, false);
            adapter.notifyDataSetChanged();

            Intent intent = null;
            switch (attachmentType) {
                case Emoji:
                    intent = new Intent();
                    intent.setClassName(getContext(),
                            "com.prinono.callfree.modules.msg.settings.emoji.EmojiManagerActivity");
                    intent.putExtra("target_page_index",
                            EmojiPagerAdapter.EmojiPageType.emoji.ordinal());
                    break;
                case Signature:
                    showSignatureDialog(context);
                    break;
                case Clipboard:
                    // A Clipboard tap requires setInputActionListener to have been called first.
                    inputActionListener.onAttachmentSelected(ContactPermissions.ActionCode.ATTACHMENT,
                            ContactPermissions.KeyboardAction.SHOW_CLIPBOARD);
                    break;
                default:
                    break;
            }
            if (intent != null) {
                // SINGLE_TOP reuses the emoji manager if it is already at the top of its task,
                // instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(intent);
            }
        }
    }

    private static class AttachmentViewHolder {
        ImageView iconView;
        TextView title;
        ImageView redPoint;
    }

    private class AttachmentAdapter extends BaseAdapter {
        public int getCount() {
            return attachmentItems.size();
        }

        public Object getItem(int pos) {
            return attachmentItems.get(pos);
        }

        public long getItemId(int pos) {
            // The icon resource doubles as the item id, and the three types use distinct icons.
            return attachmentItems.get(pos).iconRes;
        }

        public View getView(int pos, View v, ViewGroup parent) {
            AttachmentViewHolder holder;
            // Views are recycled. A new cell is inflated and its subviews cached in a holder only
            // when no view is passed in.
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.attachment_view_grid_item, null,
                        false);
                holder = new AttachmentViewHolder();
                holder.title = (TextView) v.findViewById(R.id.top_menu_title);
                holder.iconView = (ImageView) v.findViewById(R.id.top_menu_icon);
                holder.redPoint = (ImageView) v.findViewById(R.id.top_menu_red_point);
                v.setTag(holder);
            } else {
                holder = (AttachmentViewHolder) v.getTag();
            }

            holder.title.setText(attachmentItems.get(pos).titleText);
            if (attachmentItems.get(pos).type == AttachmentType.Signature) {
                // Icon 01 is used when a signature is saved, and 02 when it is empty or unset.
                if (!TextUtils.isEmpty(MessagingPreferenceActivity.getSignature(getContext()))) {
                    holder.iconView.setImageResource(R.drawable.ic_panel_signature01);
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_panel_signature02);
                }
            } else {
                holder.iconView.setImageResource(attachmentItems.get(pos).iconRes);
            }

            holder.iconView.setTag(attachmentItems.get(pos).type);

            if (attachmentItems.get(pos).redDotVisible) {
                holder.redPoint.setVisibility(View.VISIBLE);
            } else {
                holder.redPoint.setVisibility(View.GONE);
            }

            // Four items per row across the screen width.
            int width = (getResources().getDisplayMetrics().widthPixels - 40) / 4;

            int height = getResources().getDimensionPixelSize(R.dimen.attachment_popup_item_height);

            // Each cell is a quarter of the screen width less 40 pixels; on a 1080-pixel screen
            // that is (1080 - 40) / 4 = 260. The height comes from a dimension resource.
            v.setLayoutParams(new AbsListView.LayoutParams(width, height));
            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            refreshRedPoints();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Per-cell state; after construction only redDotVisible is changed, by refreshRedPoints.
     */
    private class AttachmentItem {
        final AttachmentType type;
        int iconRes;
        String titleText;
        boolean redDotVisible;

        AttachmentItem(AttachmentType type,
                       int iconRes,
                       String titleText,
                       boolean redDotVisible) {
            this.type = type;
            this.iconRes = iconRes;
            this.titleText = titleText;
            this.redDotVisible = redDotVisible;
        }
    }
}
