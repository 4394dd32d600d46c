/*
 * Shows one conversation as a list row: the joined participant names, a snippet with an optional
 * draft prefix, the date, an error marker, an unread indicator and a contact avatar.
 * onFinishInflate must run before bind() because bind() uses the child views it looks up. bind()
 * stores the Conversation, sets the texts and layout rules, and registers the row as a ContactInfo
 * listener; unbind() removes that listener. Contact changes arrive in onUpdate and are posted to
 * the handler, which rebuilds the name line and avatar. The checked state lives on the
 * Conversation, and the avatar passes through a static drawable shared by every row.
 */
package com.prinono.callfree.modules.msg.adapter.item;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinono.callfree.modules.ads.ContactPermissions.ItemMode;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconTextView;
import com.prinono.callfree.modules.views.LocalQuickContactBadge;
import com.prinono.callfree.util.BitmapUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import app.util.LinkLogger;

public class ConversationListItem extends RelativeLayout implements ContactInfo.ContactListener, Checkable {

    private Context context;
    /**
     * Created with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that built the view; onUpdate relies on it to run view work there.
     */
    private Handler handler;
    private TextView fromView;
    private EmojiconTextView subjectView;
    private TextView dateView;
    private View errorView;
    private View newIndicator;
    private ImageView editIndicator;
    private LocalQuickContactBadge avatarBadge;
    /**
     * Only changes what happens on the next build: buildFromText hides the unread dot in edit
     * mode.
     */
    private ItemMode status = ItemMode.normal;
    private Conversation conversation;
    /**
     * Shared by all rows. updateHeadDrawable overwrites it before each avatar refresh, so it only
     * holds the value chosen for the row refreshed last.
     */
    private static Drawable avatarDrawable;

    public ConversationListItem(Context context) {
        super(context);
        handler = new Handler();
        this.context = context;
    }

    public ConversationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Loaded only once for the process. Later rows reuse it until updateHeadDrawable replaces
        // it.
        if (avatarDrawable == null) {
            avatarDrawable = context.getResources().getDrawable(R.drawable.ic_default_head_big);
        }
        handler = new Handler();
    }

    /**
     * Puts the draft label in front of the snippet and styles only the label range [0, draftLen).
     * For example, a label of length 6 gets the small, red styling on characters 0 to 6, and the
     * snippet starts unstyled at index 6.
     */
    private CharSequence buildDraftText(String snippet) {
        String draft = getResources().getString(R.string.has_draft);
        int draftLen = draft.length();

        int requiredColor = getResources().getColor(R.color.text_color_red);
        SpannableStringBuilder buf = new SpannableStringBuilder(draft+snippet);
        buf.setSpan(new TextAppearanceSpan(getContext(), android.R.style.TextAppearance_Small, 0), 0, draftLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        buf.setSpan(new ForegroundColorSpan(requiredColor), 0, draftLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return buf;
    }
    /**
     * Besides returning the joined names, it also sets the visibility of newIndicator. Every
     * caller that refreshes the name line therefore refreshes the unread dot as well.
     */
    private CharSequence buildFromText() {

        String from = conversation.getContacts().join(", ");
        SpannableStringBuilder buf = new SpannableStringBuilder(from);
        // Unread conversations show the new-message indicator outside edit mode
        if (status != ItemMode.edit && conversation.isUnread()) {
            newIndicator.setVisibility(View.VISIBLE);
        }else {
            newIndicator.setVisibility(View.GONE);
        }
        return buf;
    }
    /**
     * Picks the avatar into the shared static field. If the only contact's address matches the
     * conv_noti_name string (ignoring case), it uses the team head. Two or more contacts get the
     * default head. A single contact gets its photo, or the default head if no photo loads. With
     * zero contacts no branch assigns a value, so the last shared value is kept if it is not null.
     */
    private void updateHeadDrawable() {

        if(conversation.getContacts().size() == 1){
            ContactInfo contactInfo = conversation.getContacts().get(0);
            if(contactInfo != null && getResources().getString(R.string.conv_noti_name).equalsIgnoreCase(contactInfo.getAddress())){
                avatarDrawable = getResources().getDrawable(R.drawable.ic_team_head);
                if(avatarDrawable == null){
                    avatarDrawable = getResources().getDrawable(R.drawable.ic_default_head_big);
                }
                return ;
            }
        }

        ContactType kind = ContactType.DefaultContact;
        if(conversation.getContacts().size() > 1){
            kind = ContactType.GroupContact;
        }
        switch (kind){
            case GroupContact:
                avatarDrawable = getContext().getResources().getDrawable(R.drawable.ic_default_head_big);
                break;
            default:
                if(conversation.getContacts().size() == 1){
                    ContactInfo contactInfo = conversation.getContacts().get(0);
                    if(contactInfo != null){
                        avatarDrawable = CallUtils.loadHeadDrawable(contactInfo.getPhotoPath(),getResources());
                    }
                }
                if(avatarDrawable == null) {
                    avatarDrawable = getContext().getResources().getDrawable(R.drawable.ic_default_head_big);
                }
        }

    }
    private void updateEditIndicator() {
        if (status == ItemMode.edit) {
            editIndicator.setVisibility(View.GONE);
        } else {
            editIndicator.setVisibility(View.GONE);
        }
    }
    /**
     * updateHeadDrawable must run first, because this reads the shared field right after. A
     * checked row shows only the selected-head image. An unchecked single-contact row caches a PNG
     * of the chosen drawable on the contact if it has none, then takes the contact's resolved
     * avatar. It points the badge at the lookup URI, or at the phone number when there is no
     * lookup key. Rows with several contacts clear the badge's contact.
     */
    private void updateAvatar() {
        updateHeadDrawable();
        if (!isChecked()) {

            Drawable avatarResult = avatarDrawable;
            if(conversation.getContacts().size() == 1) {
                ContactInfo contactCount =conversation.getContacts().get(0);
                if(contactCount.getAvatarBytes() == null){
                    Bitmap bitmap = BitmapUtils.drawableToBitmap(avatarDrawable);
                    contactCount.setAvatarBytes(BitmapUtils.toPngBytes(bitmap));
                    // The bitmap is only a temporary for PNG encoding, so it is recycled once the
                    // bytes are stored.
                    if(bitmap != null && !bitmap.isRecycled()){
                        bitmap.recycle();
                    }
                }
                avatarResult = contactCount.resolveAvatar(getContext(),avatarDrawable);
                if(contactCount.hasLookupKey()) {
                    avatarBadge.assignContactUri(contactCount.getLookupUri());
                }else{
                    avatarBadge.assignContactFromPhone(contactCount.getAddress(), true);
                }
            }else{
                avatarResult = avatarDrawable;
                avatarBadge.assignContactUri(null);
            }
            avatarBadge.setImageDrawable(avatarResult);
            avatarBadge.setVisibility(View.VISIBLE);
        } else {
            avatarBadge.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_head_selected));
            avatarBadge.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Run from onUpdate after a contact change. It rebuilds only the name line and avatar; the
     * date and snippet stay as they were bound.
     */
    private void refreshHeader() {

        fromView.setText(buildFromText());
        updateAvatar();
    }

    private void updateSelectionIndicator() {
        if (isChecked()) {
            editIndicator.setImageResource(R.drawable.ic_selected_circle_small);
        } else {
            editIndicator
                    .setImageResource(R.drawable.ic_selected_circle_white_small);
        }
    }
    /**
     * conversation is assigned first because isChecked, buildFromText and updateAvatar all read
     * it. The name and the snippet are both anchored LEFT_OF the error view when the conversation
     * has an error, otherwise LEFT_OF the date, so the text stops before whichever view is on the
     * right.
     */
    public final void bind(Context context, Conversation conv) {
        conversation = conv;
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) fromView.getLayoutParams();
        boolean hasError = conv.isError();
        if (hasError) {
            layoutParams.addRule(LEFT_OF, R.id.error);
        } else {
            layoutParams.addRule(LEFT_OF, R.id.date);
        }
        dateView.setText(MessageUtils.formatTimestamp(context,conv.getDate()));
        fromView.setText(buildFromText());
        conv.getContacts();
        if (LinkLogger.isLoggable("Mms", Log.DEBUG)) {
            LinkLogger.debug("Mms", "bind: contacts.addListeners " + this);
        }
        // The registration is static, so unbind() must remove it. Otherwise a recycled or detached
        // row keeps receiving updates.
        ContactInfo.addListener(this);
        if (conv.hasDraft()) {
            subjectView.setText(buildDraftText(conv.getSnippet()));
        } else  {
            subjectView.setText(conv.getSnippet());
        }
        layoutParams = (LayoutParams) subjectView.getLayoutParams();

        layoutParams.addRule(LEFT_OF, hasError  ? R.id.error : R.id.date);
        errorView.setVisibility(hasError ? View.VISIBLE : View.GONE);

        updateEditIndicator();
        updateSelectionIndicator();
        updateAvatar();
    }

    /**
     * Runs scaleX from -1 to 1 over 500 ms, which plays as a horizontal flip of the given image.
     */
    public void animateScaleX(ImageView dddd ) {
        float objectValues[] = {-1.0f, 1.0f,};
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(dddd, "scaleX", objectValues);
        objectAnimator.setDuration(500).start();
        objectAnimator.setInterpolator(new DecelerateInterpolator());
    }


    /**
     * Clears the badge's contact and removes this row from the static listener list.
     */
    public final void unbind() {
        if (LinkLogger.isLoggable("Mms", Log.DEBUG)) {
            LinkLogger.debug("Mms", "unbind: contacts.removeListeners " + this);
        }
        if(avatarBadge != null){
            avatarBadge.assignContactUri(null);
            avatarBadge.reset();
        }
        ContactInfo.removeListener(this);
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Logs, then posts refreshHeader to the handler instead of touching views directly, so the
     * view changes run on the handler's thread.
     */
    @Override
    public void onUpdate(ContactInfo updated) {
        if (LinkLogger.isLoggable("Mms", Log.DEBUG)) {
            LinkLogger.debug("Mms", "onUpdate: " + this + " contact: " + updated);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshHeader();
            }
        });
    }


    /**
     * Checked state is stored on the bound Conversation, so a conversation must be bound before
     * any of these three methods is called.
     */
    @Override
    public boolean isChecked() {
        return conversation.isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        conversation.setSelected(checked);
    }

    @Override
    public void toggle() {
        conversation.setSelected(!(conversation.isSelected()));
    }

    public void setStatus(ItemMode status) {
        this.status = status;
    }

    /**
     * Starts the flip and at once redraws the avatar, so a newly toggled row shows the selected
     * head, or its normal avatar, while it turns.
     */
    public void playAvatarAnimation() {
        animateScaleX(avatarBadge);
        updateAvatar();
    }

    /**
     * Finds the child views and applies the text colors. The emoji style setting is parsed with
     * Integer.decode, which also accepts hex such as "0x1"; text that is not a number throws
     * NumberFormatException.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        fromView = (TextView) findViewById(R.id.from);
        subjectView = (EmojiconTextView) findViewById(R.id.subject);


        final SettingsStore sp = SettingsStore.getInstance();

        int emojiStyle = Integer.decode (sp.getString("kbd_emoji_style", "0"));
        subjectView.setmEmojiStyle(emojiStyle);


        dateView = (TextView) findViewById(R.id.date);
        errorView = findViewById(R.id.error);
        newIndicator = findViewById(R.id.conversation_item_new_indicator);
        editIndicator = (ImageView) findViewById(R.id.conversation_item_edit_indicator);
        avatarBadge = (LocalQuickContactBadge) findViewById(R.id.avatar);
        fromView.setTextColor(context.getResources().getColor(
                R.color.one_level_textcolor));
        dateView.setTextColor(context.getResources()
                .getColor(R.color.sub_title_color));
        subjectView.setTextColor(context.getResources().getColor(
                R.color.two_level_textcolor));
    }

    /**
     * Only DefaultContact and GroupContact are ever chosen, by updateHeadDrawable.
     */
    private enum ContactType {
        DefaultContact,
        GroupContact,StrangerContact
    }
}
