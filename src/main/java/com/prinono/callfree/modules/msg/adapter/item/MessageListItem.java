/*
 * Draws one message of a thread as a row: body text with links, timestamp, lock and delivery
 * icons, edit-mode selection marks and the sender's avatar. bind() stores the MessageItem, its
 * list position and the group-chat flag, then calls updateContent and updateDateVisibility.
 * updateContent formats the body only once per MessageItem and caches it there. When the same
 * message id is bound again, it resets the avatar, text and time only for sent messages. Clicks
 * are not handled in place: handleClick opens a single link or posts ITEM_CLICK, and onClick posts
 * IMAGE_CLICK, both to the handler given by setMsgListItemHandler.
 */
package com.prinono.callfree.modules.msg.adapter.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinono.callfree.calllog.util.AddressUtils;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.modules.msg.ui.QuickContactDivot;
import com.prinono.callfree.modules.views.CustomImageView;
import com.prinono.callfree.modules.views.UrlSpanTextView;
import com.prinono.callfree.util.BitmapUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageListItem extends LinearLayout implements
        View.OnClickListener {

    // Event codes sent to the item handler
    private static final int ITEM_CLICK = 1;
    private static final int IMAGE_CLICK = 2;

    private enum ContactKind {
        DefaultContact,
        GroupContact,StrangerContact
    }

    /**
     * Only passes the click to URLSpan. linkifyText replaces every URL span in the body with one
     * of these, over the same range.
     */
    private class ItemUrlSpan extends URLSpan {

        public ItemUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }
    }

    /**
     * Sent as arg1 with every handler event, so the receiver knows which row raised it.
     */
    private int position;
    private Handler handler;
    private MessageItem messageItem;

    private UrlSpanTextView messageText;
    private TextView dateView;
    private ImageView lockIndicator;
    private ImageView deliveredIndicator;
    private QuickContactDivot contactDivot;
    private CustomImageView thumbnailView;

    /**
     * Shared by all rows and overwritten on each updateAvatar call. It is only meaningful right
     * after that assignment.
     */
    private static Drawable defaultAvatar;

    // add for edit mode
    private ImageView composeEditIndicator;
    private ImageView composeSelectIndicator;

    /**
     * Read by updateSelectionState to switch between the normal and edit-mode indicators.
     */
    private ContactPermissions.ItemMode status = ContactPermissions.ItemMode.normal;

    private TextAppearanceSpan mTextSmallSpan = new TextAppearanceSpan(
            getContext(), android.R.style.TextAppearance_Small);

    private ForegroundColorSpan mDateSpan;

    /**
     * Set on each bind. formatTimestamp uses it to decide whether to add the sender's label to the
     * time.
     */
    private boolean isGroup;

    public MessageListItem(Context context) {
        super(context);

        // Loaded once per process; later rows reuse the shared drawable.
        if (defaultAvatar == null) {
            defaultAvatar = context.getResources().getDrawable(
                    R.drawable.ic_default_head_big);
        }
        int size = context.getResources().getDimensionPixelSize(
                R.dimen.msg_item_mms_image_size);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        int date_color = getContext().getResources().getColor(
                R.color.timestamp_color);
        mDateSpan = new ForegroundColorSpan(date_color);
        if (defaultAvatar == null) {
            defaultAvatar = context.getResources().getDrawable(
                    R.drawable.ic_default_head_big);
        }
    }

    /**
     * sameItem is true when the message id matches the one bound before. In that case the avatar,
     * text and time are kept unless the message is a sent one. The icons, selection marks, link
     * spans and text visibility are refreshed on every call.
     */
    private void updateContent(boolean sameItem) {
        messageText.setTransformationMethod(HideReturnsTransformationMethod
                .getInstance());
        boolean isItemSend = messageItem.isSent();
        if (!sameItem || isItemSend) {
            // Short-code senders are treated as unknown: no sender key is passed, and the avatar
            // falls back to the generic head.
            boolean shortCode = AddressUtils.isShortCode(messageItem.address);
            updateAvatar(shortCode ? null : messageItem.senderKey, shortCode);
        }

        // Lazily build the formatted message and cache it on the MessageItem.
        CharSequence formattedMessage = messageItem.getCachedText();
        if (formattedMessage == null) {
            formattedMessage = buildBodyText(messageItem, messageItem.body,
                    messageItem.highlightPattern, messageItem.contentType);
            messageItem.setCachedText(formattedMessage);
        }

        if (!sameItem || isItemSend) {
            messageText.setText(formattedMessage);
        }

        // show or hide message
        if (TextUtils.isEmpty(formattedMessage)) {
            // An empty body, such as an attachment-only message, hides the bubble text.
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.VISIBLE);
        }
        // set message time
        if (!sameItem || isItemSend) {
            String time = formatTimestamp(messageItem.timestamp);
            dateView.setText(time);
        }
        // set message status
        updateStatusIcons(messageItem);
        updateSelectionState();
        linkifyText();

        requestLayout();
    }

    /**
     * Adds the sender's label only in group chats whose sender is known and has a non-empty label.
     * With label L and time T it returns message_timestamp_format filled with L and T; otherwise
     * it returns T unchanged.
     */
    private String formatTimestamp(String timestamp) {
        if (isGroup && !messageItem.isUnknownSender()
                && !TextUtils.isEmpty(messageItem.senderLabel)) {
            return getContext().getString(R.string.message_timestamp_format,
                    messageItem.senderLabel, timestamp);
        }
        return timestamp;
    }


    /**
     * For styled text, each URL span is rebuilt as an ItemUrlSpan on a copy of the text. The start
     * and end are read from the original, which gives the same indices because the copy has the
     * same characters. The text view then handles links with its own movement method. Plain text
     * with no spans goes back to the view's local touch handling.
     */
    private void linkifyText() {
        CharSequence text = messageText.getText();
        if (text instanceof Spannable) {
            messageText.setUseLocalTouchEvent(false);
            Spannable span = (Spannable) text;
            URLSpan[] spans = messageText.getUrls();
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            for (URLSpan url : spans) {
                ssb.removeSpan(url);
                ssb.setSpan(new ItemUrlSpan(url.getURL()), span.getSpanStart(url), span.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            messageText.setText(ssb);
            try {
                messageText.setMovementMethod(UrlSpanTextView.LinkTouchMovementMethod
                        .getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            messageText.setUseLocalTouchEvent(true);
        }
    }

    private void updateStatusIcons(MessageItem msginfo) {
        if (msginfo.locked) {
            lockIndicator.setImageResource(R.drawable.ic_sms_mms_lock);
            lockIndicator.setVisibility(View.VISIBLE);
        } else {
            lockIndicator.setVisibility(View.GONE);
        }
        // && binds tighter than ||. The red warning shows for an outgoing message with an
        // attachment, or for any FAILED message. Otherwise a sent message from an unknown sender
        // gets the delivered icon, and every other case hides the icon.
        if (msginfo.isOutgoing() && msginfo.hasAttachment()
                || msginfo.status == MessageItem.MessageStatus.FAILED) {
            deliveredIndicator.setImageResource(R.drawable.ic_warning_red_small);
            deliveredIndicator.setVisibility(View.VISIBLE);
        } else if (msginfo.isSent() && msginfo.isUnknownSender()) {
            deliveredIndicator
                    .setImageResource(R.drawable.ic_sms_mms_delivered);
            deliveredIndicator.setVisibility(View.VISIBLE);
        } else {
            deliveredIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * An HTML body is parsed with Html.fromHtml after a leading newline; any other body is added
     * as is. Highlighting matches against the built text itself, so match indices line up with the
     * spans. For example, the pattern "ab" over "xabab" bolds the ranges 1–3 and 3–5.
     */
    private CharSequence buildBodyText(MessageItem msgItem,
                                       String textBody,
                                       Pattern highlight, String contentType) {
        SpannableStringBuilder buf = new SpannableStringBuilder();

        if (!TextUtils.isEmpty(textBody)) {
            if (contentType != null && "text/html".equals(contentType)) {
                buf.append("\n");
                buf.append(Html.fromHtml(textBody));
            } else {
                buf.append(textBody);
            }
        }
        if (highlight != null) {
            Matcher m = highlight.matcher(buf.toString());
            while (m.find()) {
                buf.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
            }
        }
        return buf;
    }

    /**
     * Events are dropped when no handler has been set. Message.obtain takes a message from the
     * shared pool, and sendToTarget queues it on the handler.
     */
    private void postItemEvent(MessageItem msgItem, int eventType) {
        if (null != handler) {
            Message msg = Message.obtain(handler, eventType);
            msg.obj = msgItem;
            msg.arg1 = position;

            msg.sendToTarget();
        }
    }

    /**
     * Unknown senders use the unknown contact with the default head, and the divot opens the
     * device owner's profile URI. Known senders use their photo, or the default head if none
     * loads. If no PNG is cached on the contact yet, one is stored from that drawable, then the
     * contact's resolved avatar is used. A known sender with an empty number shows the default
     * head and leaves the divot's contact unchanged.
     */
    private void updateAvatar(String number, boolean isunkonwAddress) {


        ContactInfo contactInfo;
        if (isunkonwAddress) {
            contactInfo = ContactInfo.getUnknownContact(false);
        } else {
            contactInfo = ContactInfo.getContact(number, false);
        }

        ContactKind kind = ContactKind.DefaultContact;
        if (isunkonwAddress) {
            kind = ContactKind.GroupContact;
        }
        switch (kind){
            case GroupContact:
                defaultAvatar = getContext().getResources().getDrawable(R.drawable.ic_default_head_big);
                break;
            default:
                if(contactInfo != null){
                    defaultAvatar = CallUtils.loadHeadDrawable(contactInfo.getPhotoPath(),getResources());
                }
                if(defaultAvatar == null) {
                    defaultAvatar = getContext().getResources().getDrawable(R.drawable.ic_default_head_big);
                }
        }

        Drawable avatarResult = defaultAvatar;
        if (!isunkonwAddress) {
            if(contactInfo.getAvatarBytes() == null){
                Bitmap bitmap = BitmapUtils.drawableToBitmap(defaultAvatar);
                contactInfo.setAvatarBytes(BitmapUtils.toPngBytes(bitmap));
            }
            avatarResult = contactInfo.resolveAvatar(getContext(),defaultAvatar);
        }


        if (!isunkonwAddress && TextUtils.isEmpty(number)) {
            avatarResult = defaultAvatar;
        }else if (isunkonwAddress) {
            contactDivot.assignContactUri(ContactsContract.Profile.CONTENT_URI);
        } else {
            if (contactInfo.hasLookupKey()) {
                contactDivot.assignContactUri(contactInfo.getLookupUri());
            }else{
                contactDivot.assignContactFromPhone(contactInfo.getAddress(),true);
            }

        }

        contactDivot.setImageDrawable(avatarResult);
    }

    private void updateDateVisibility() {
        // Either the item's showDate flag or its own shouldShowDate check is enough to show the
        // date.
        if (messageItem.showDate || messageItem.shouldShowDate()) {
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }
    }

    public void bind(MessageItem msginfo, boolean isGroupChat, int position) {
        // Worked out before messageItem is overwritten; doing this after the assignment would make
        // every bind look like the same item.
        boolean sameItem = messageItem != null
                && messageItem.id == msginfo.id;

        this.messageItem = msginfo;
        this.position = position;

        this.isGroup = isGroupChat;

        if (isGroupChat) {
        } else if (msginfo.isUnknownSender()) {
        } else {
        }

        // The row itself takes neither clicks nor long clicks. Link taps go through handleClick,
        // and attachment taps go through onClick.
        setLongClickable(false);
        setClickable(false);
        updateContent(sameItem);
        updateDateVisibility();
    }

    public void setMsgListItemHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * For a message that is not an outgoing one with an attachment, a tap opens the link only when
     * there is exactly one URL; zero or several URLs do nothing. ITEM_CLICK is posted only for an
     * outgoing message with an attachment, or when no message is bound.
     */
    public void handleClick() {
        if (null != messageItem
                && (!messageItem.isOutgoing() || !messageItem.hasAttachment())) {
            URLSpan[] urls = messageText.getUrls();
            int urlCount = urls.length;
            if (urlCount == 0) {
                return;
            } else if (urlCount == 1){
                try {
                    urls[0].onClick(messageText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        postItemEvent(messageItem, ITEM_CLICK);
    }

    public MessageItem getMessageItem() {
        return messageItem;
    }

    public ContactPermissions.ItemMode getStatus() {
        return status;
    }

    /**
     * Finds the child views. The emoji style uses Integer.parseInt, which accepts only decimal,
     * unlike the conversation row's Integer.decode; text that is not a number throws
     * NumberFormatException.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        messageText = (UrlSpanTextView) findViewById(R.id.text_view);

        final SettingsStore sp = SettingsStore.getInstance();

        int emojiStyle = Integer.parseInt (sp.getString("kbd_emoji_style", "0"));
        messageText.setmEmojiStyle(emojiStyle);

        dateView = (TextView) findViewById(R.id.date_view);

        TextView textPrompt = (TextView) findViewById(R.id.text_free_tag);

        lockIndicator = (ImageView) findViewById(R.id.locked_indicator);
        deliveredIndicator = (ImageView) findViewById(R.id.delivered_indicator);
        ImageView detailsIndicator = (ImageView) findViewById(R.id.details_indicator);

        contactDivot = (QuickContactDivot) findViewById(R.id.avatar);
        View textContent = findViewById(R.id.message_block);
        // edit mode indicators
        composeEditIndicator = (ImageView) findViewById(R.id.compose_item_edit_indicator);
        composeSelectIndicator = (ImageView) findViewById(R.id.compose_item_select_indicator);
    }

    /**
     * Needs a bound messageItem. In edit mode it shows a filled or empty circle for the selection
     * and blocks touches on the text so links do not open. Outside edit mode it hides the circle
     * and restores touches. The select indicator follows isSelectable in either mode.
     */
    public void updateSelectionState() {
        if (status == ContactPermissions.ItemMode.edit) {
            composeEditIndicator.setVisibility(View.VISIBLE);
            if(messageItem.isSelected()) {
                composeEditIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_selected_circle_small));
            } else {
                composeEditIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_selected_circle_white_small));
            }
            if(messageText != null) {
                messageText.setBlockTouch(true);
            }
        } else {
            composeEditIndicator.setVisibility(View.GONE);
            if(messageText != null) {
                messageText.setBlockTouch(false);
            }
        }

        if(composeSelectIndicator != null) {
            if(messageItem.isSelectable()) {
                composeSelectIndicator.setVisibility(View.VISIBLE);
            } else {
                composeSelectIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stored only. The indicators change the next time updateSelectionState runs, directly or
     * through bind.
     */
    public void setStatus(ContactPermissions.ItemMode status) {
        this.status = status;
    }

    public void clearThumbnailClickListener() {
        if (null != thumbnailView) {
            thumbnailView.setOnClickListener(null);
        }
    }

    /**
     * Always reports that there are no focusable descendants, so a containing list does not pass
     * focus or item clicks to the child views.
     */
    @Override
    public boolean hasFocusable() {
        return false;
    }

    /**
     * Every click delivered to this listener is posted as IMAGE_CLICK, whichever view v was
     * clicked.
     */
    @Override
    public void onClick(View v) {
        postItemEvent(messageItem, IMAGE_CLICK);
    }
}
